package app.ballistics;

/**
 * A GPS fix: the phone's own (GpsLocationSource), an external device's (the XCTracer state of
 * BlueflyVarioParser), or the fix part of a telemetry row (the g* columns of TelemetryRecord).
 */
public class BaseState
{
/**
 * The mode that clears the fix (SetModeTask, when no fix came for too long).
 */
public static final int DEFAULT_MODE = 0;
public static final BaseState EMPTY = new BaseState();

public double latitude = Double.NaN;
public double longitude = Double.NaN;
public float gpsAltitude = Float.NaN;
public float groundSpeed = Float.NaN;
public float course = Float.NaN;
public float gpsAccuracy = Float.NaN;
public long gpsTimeMs = 0;
/**
 * -1 when the count is unknown.
 */
public int satellites = 0;
public String satelliteInfo = "";
public boolean locValid = false;
/**
 * A fix from the phone's own GPS with both coordinates; an external fix is never valid, so a log
 * that holds one is not signed.
 */
public boolean valid = false;

public BaseState()
{
    super();
}

public void assign(BaseState src)
{
    this.latitude = src.latitude;
    this.longitude = src.longitude;
    this.gpsAltitude = src.gpsAltitude;
    this.groundSpeed = src.groundSpeed;
    this.course = src.course;
    this.gpsAccuracy = src.gpsAccuracy;
    this.gpsTimeMs = src.gpsTimeMs;
    this.satellites = src.satellites;
    this.satelliteInfo = src.satelliteInfo;
    this.locValid = src.locValid;
    this.valid = src.valid;
}

public void setMode(int mode)
{
    if (mode == DEFAULT_MODE)
    {
        assign(EMPTY);
    }
}
}
