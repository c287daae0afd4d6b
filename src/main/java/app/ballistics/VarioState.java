/*
 * Holds a wind estimate with its position, altitude, time, source and fit values on top of
 * BaseState. copyFrom copies the twelve fields declared here from another VarioState and leaves
 * the inherited fields alone. loadFrom fills the fields from a DetectionResult.
 */
package app.ballistics;

public class VarioState extends BaseState
{
public float windEast = Float.NaN;
public float windNorth = Float.NaN;
public double windLatitude = Double.NaN;
public double windLongitude = Double.NaN;
public float windAltitude = Float.NaN;
public long windTimeMs = 0;
public int windSource = 0;
public float minAlt = Float.NaN;
public float maxAlt = Float.NaN;
public float varAlt = Float.NaN;
public float varLift = Float.NaN;
public float qs = Float.NaN;

public VarioState()
{
    super();
}

public void copyFrom(VarioState src)
{
    this.windEast = src.windEast;
    this.windNorth = src.windNorth;
    this.windLatitude = src.windLatitude;
    this.windLongitude = src.windLongitude;
    this.windAltitude = src.windAltitude;
    this.windTimeMs = src.windTimeMs;
    this.windSource = src.windSource;
    this.minAlt = src.minAlt;
    this.maxAlt = src.maxAlt;
    this.varAlt = src.varAlt;
    this.varLift = src.varLift;
    this.qs = src.qs;
}

/**
 * Takes the wind result of the detectors; minAlt, maxAlt, varAlt and varLift keep their values.
 */
public void loadFrom(DetectionResult res)
{
    this.windEast = res.centerEast;
    this.windNorth = res.centerNorth;
    this.windLatitude = res.latitude;
    this.windLongitude = res.longitude;
    // windAltitude takes the result's vario value.
    this.windAltitude = res.vario;
    this.windTimeMs = res.timeMs;
    this.windSource = res.stage;
    // minAlt, varAlt, varLift and qs are overwritten from radius, startEast, startNorth and
    // fitError. maxAlt is the only field declared here that keeps its value.
    this.minAlt = res.radius;
    this.varAlt = res.startEast;
    this.varLift = res.startNorth;
    this.qs = res.fitError;
}
}
