package app.math;

/**
 * Mutable latitude/longitude pair held in double precision.
 */
public class DoublePoint
{
    public double latitude;
    public double longitude;

    public DoublePoint(double lat, double lon)
    {
        this.latitude = lat;
        this.longitude = lon;
    }
}
