package app.ballistics;

import app.geo.Waypoint;

/**
 * Unset floats are NaN rather than zero, and readers test them with isNaN.
 */
public class FlightSample extends TelemetryRecord implements Cloneable
{
public long timeMillis = 0;
public long lastTime = 0;

public boolean valid = false;
public boolean hasTrack = false;

public float baseVario = Float.NaN;

/**
 * ThermalDetector.applyTo sets thermalFlag on the start edge and thermalActive on the end edge.
 * thermalStart and thermalTime are the matching times.
 */
public boolean thermalFlag = false;
public boolean thermalActive = false;
public long thermalStart = 0;
public long thermalTime = 0;
public long sessionTime = 0;
public boolean recording = false;

public Waypoint location = null;
public float pressureAlt = Float.NaN;
public float accel = Float.NaN;
public float speed = Float.NaN;

/**
 * When this is NaN, ThermalDetector uses GPS altitude plus its offset instead.
 */
public float targetAltitude = Float.NaN;
public float altitude = Float.NaN;
public boolean locValid = false;

/**
 * sinkFlag is set from ThermalDetector.ongoing, and climbFlag from its inThermal.
 */
public boolean sinkFlag = false;
public boolean climbFlag = false;
/**
 * GpsFilter clears inFlight whenever this sample or its reference sample fails isValid.
 */
public boolean inFlight = false;
public boolean circling = false;

public float minClimbRate = Float.NaN;
public float maxClimbRate = Float.NaN;
public float minSpeed = Float.NaN;
/**
 * When NaN, this counts as low for stopping and never as high for starting.
 */
public float maxSpeedLimit = Float.NaN;

public float maxVert = Float.NaN;
public float maxVar = Float.NaN;
public float maxTurnRate = Float.NaN;

public float lowPass = Float.NaN;
public float filterA = Float.NaN;
public float filterB = Float.NaN;
public boolean smoothed = false;

public float windSpeed = Float.NaN;
public float windDir = Float.NaN;
public float trackAngle = Float.NaN;
public float heading = Float.NaN;
public float turnRate = Float.NaN;

public float lift = Float.NaN;
public float energy = Float.NaN;
public float sinkRate = Float.NaN;
public float accelLimit = Float.NaN;
public float glideRatio = Float.NaN;

public float groundSpeed = Float.NaN;
public float verticalVel = Float.NaN;
public float slope = Float.NaN;
public float inverseSlope = Float.NaN;
public float ratio = Float.NaN;
/**
 * ratioFiltered is the smoothed altitude-to-distance slope, and ratio is its reciprocal.
 */
public float ratioFiltered = Float.NaN;

public float trackBearing = Float.NaN;
public float trackDist = Float.NaN;
public boolean fixed = false;
public float avgX = Float.NaN;
public float avgY = Float.NaN;
public float avgZ = Float.NaN;
public float varX = Float.NaN;
public float varY = Float.NaN;
public long startMs = 0;
public float varZ = Float.NaN;
public double latDeg = Double.NaN;
public double lonDeg = Double.NaN;
public float latRad = Float.NaN;
public float lonRad = Float.NaN;
public float northing = Float.NaN;
public float easting = Float.NaN;
public float dLat = Float.NaN;
public float dLon = Float.NaN;

public boolean airborne = false;
public boolean landed = false;
public boolean calibrated = false;
public boolean gpsLost = false;
public boolean paused = false;

public int modeA = 0;
public int modeB = 0;
public int modeC = 0;
public int modeD = 0;

public boolean soundOn = false;
public boolean vibrate = false;
public String unitLabel = "";
public int unitIndex = 1;

public boolean altitudeHold = false;
public boolean autoZero = false;
public boolean inverted = false;
public float zeroOffset = Float.NaN;
public int displayMode = 0;

public boolean showTrail = false;
public boolean showGrid = false;
public boolean showLabels = false;
public boolean dirty = false;
public long lastUpdateMs = 0;

public float bias = Float.NaN;
public int sampleRate = 2;
public int countA = 0;
public int countB = 0;
public int gpsMode = 2;

public int cycles = 0;
public int retries = 0;
public int stage = 0;
public int level = 1;

public boolean lockedOut = false;
public boolean pendingReset = false;
public boolean pendingSave = false;
public boolean pendingLoad = false;
public boolean needsRedraw = false;

public boolean hasAlarm = false;
public boolean hasWarning = false;
public boolean muted = false;
public boolean logging = false;
public float scale = 0.0f;

public FlightSample()
{
    super();
}

public FlightSample copy()
{
    try
    {
        return (FlightSample) clone();
    }
    catch (CloneNotSupportedException e)
    {
        // On failure the caller gets a blank sample with default values instead of a copy, and
        // cannot tell the two apart.
        e.printStackTrace();
        return new FlightSample();
    }
}
}
