/*
 * Mutable float x/y pair that can be built from a DoublePoint and gives the squared distance to
 * another point.
 */
package app.math;

public class Point2
{
    public float x;
    public float y;

    public Point2(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Both coordinates are narrowed to float.
     */
    public Point2(DoublePoint point)
    {
        this.x = (float)point.x;
        this.y = (float)point.y;
    }

    /**
     * No square root is taken, which suits comparing distances; (0,0) to (3,4) gives 25.
     */
    public float squaredDistance(Point2 other)
    {
        float dx = other.x - this.x;
        float dy = other.y - this.y;
        return dy * dy + dx * dx;
    }
}
