package app.math;

/**
 * Mutable x/y pair held in double precision.
 */
public class DoublePoint
{
    public double x;
    public double y;

    public DoublePoint(double x, double y)
    {
        this.x = x;
        this.y = y;
    }
}
