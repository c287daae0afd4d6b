package app.ballistics;

/**
 * Result of the wind detectors in app.flight: the centre of the ground-velocity circle (the wind,
 * east and north in m/s) with the fix it was found at.
 */
public class DetectionResult
{
    public static final DetectionResult EMPTY = new DetectionResult();

    public int stage = 0;                       // detector: 1 ThermalFinder, 2 MarkerDetector, 3 CurveTracker
    public float centerEast = Float.NaN;        // wind east component in m/s
    public float centerNorth = Float.NaN;       // wind north component in m/s
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    public float vario = Float.NaN;             // altitude of the fix
    public long timeMs = 0;
    public float heading = Float.NaN;
    public float radius = Float.NaN;            // fitted airspeed in m/s
    public float fitError = Float.NaN;
    public float startEast = Float.NaN;
    public float startNorth = Float.NaN;

    public void set(DetectionResult other)
    {
        stage = other.stage;
        centerEast = other.centerEast;
        centerNorth = other.centerNorth;
        latitude = other.latitude;
        longitude = other.longitude;
        vario = other.vario;
        timeMs = other.timeMs;
        heading = other.heading;
        radius = other.radius;
        fitError = other.fitError;
        startEast = other.startEast;
        startNorth = other.startNorth;
    }
}
