/*
 * Carries the values of one flight frame as public fields. Floats and doubles start at NaN to mean
 * not yet known, and counters, times and flags start at 0 or false. GpsFilter writes the circling,
 * slope, glide and track fields. ThermalDetector.applyTo writes the takeoff, landing and motion
 * flags. The later groups hold values derived each frame, gauge inputs and settings copied into
 * the frame. copy wraps clone() and falls back to a fresh default sample if cloning throws.
 */
package app.ballistics;

import app.waypoint.Waypoint;

public class FlightSample extends TelemetryRecord implements Cloneable
{
public long timeMillis = 0;
public long lastTime = 0;

public boolean hasTrack = false;

public float baseVario = Float.NaN;

/**
 * ThermalDetector.applyTo sets takeoffEvent on the start edge and landingEvent on the end edge.
 * takeoffSec and landingSec are the matching times.
 */
public boolean takeoffEvent = false;
public boolean landingEvent = false;
/**
 * takeoffSec gets ThermalDetector.enterTime, which automatic detection backdates by
 * takeoffDetectSec. landingSec gets cycleTime, which is 0 while a flight is active and is
 * backdated by landingDetectSec when landing is detected automatically.
 */
public long takeoffSec = 0;
public long landingSec = 0;
public long sessionTime = 0;
/**
 * Taken off: the takeoff position is known (ThermalDetector.hasPosition).
 */
public boolean recording = false;

public Waypoint nearWaypoint = null;
public float pressureAlt = Float.NaN;
public float accel = Float.NaN;
public float speed = Float.NaN;

public float targetAltitude = Float.NaN;
public float altitude = Float.NaN;

/**
 * sinkFlag gets ThermalDetector.ongoing. It is true when any takeoff motion test passed on that
 * update while the detector was not circling.
 */
public boolean sinkFlag = false;
/**
 * climbFlag gets ThermalDetector.inThermal. It is true only when all three landing stillness tests
 * passed while the detector was circling.
 */
public boolean climbFlag = false;
/**
 * GpsFilter sets this once the course stays within cruiseStartDeg of the bearing from the
 * reference fix for longer than cruiseStartMillis. Any failed glide check clears it.
 */
public boolean inFlight = false;
/**
 * GpsFilter sets this when the course differs from the older history sample by less than
 * startStraightDeg. It is cleared only after a larger difference lasts beyond stopStraightMillis,
 * or when that sample is invalid.
 */
public boolean circling = false;

public float minClimbRate = Float.NaN;
public float maxClimbRate = Float.NaN;
public float minSpeed = Float.NaN;
public float maxSpeedLimit = Float.NaN;

public float maxVert = Float.NaN;
public float maxVar = Float.NaN;
public float maxTurnRate = Float.NaN;

public float lowPass = Float.NaN;
public float filterA = Float.NaN;
public float filterB = Float.NaN;
public boolean smoothed = false;

public float windSpeed = Float.NaN;
public float windDirection = Float.NaN;
public float trackAngle = Float.NaN;
public float heading = Float.NaN;
public float turnRate = Float.NaN;

public float lift = Float.NaN;
public float energy = Float.NaN;
public float sinkRate = Float.NaN;
public float accelLimit = Float.NaN;
/**
 * NaN whenever GpsFilter drops its glide estimate. Otherwise it is 1 / ratioFiltered; a settled
 * slope of 0.05 gives 20.
 */
public float glideRatio = Float.NaN;

public float verticalVel = Float.NaN;
/**
 * slope is -groundSpeedAverage / climbAverage. Ground speed 10 m/s with climb -1 m/s gives slope
 * 10 and inverseSlope 0.1. Both are NaN if an input is NaN or ground speed is below
 * minTrustedGpsMpS.
 */
public float slope = Float.NaN;
public float inverseSlope = Float.NaN;
/**
 * ratioFiltered is the smoothed altitude-to-distance slope, and glideRatio is its reciprocal.
 */
public float ratioFiltered = Float.NaN;

/**
 * These are the bearing in degrees and distance in metres from the glide reference fix to the
 * current fix. They are filled only while inFlight is true, and the distance is clamped to
 * 0.1..100000 m.
 */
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

/**
 * Flying backwards: the air heading points more than 90 degrees away from the ground course.
 */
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
/**
 * A track file (FDR, GPX or IGC) is being written.
 */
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
/**
 * Wind gauge: direction as compass points (setting displayWindDir); muted shows it in degrees.
 */
public boolean logging = false;
public float scale = 0.0f;

// Values FlightController derives in each frame (times in s unless named Ms)
public long timeSec = 0;
public long gpsTimeSec = 0;
public boolean newSecond = false;
public float courseRate = Float.NaN;
public boolean groundVelocityValid = false;
public float pressureAltitude = Float.NaN;
public float baroAltitude = Float.NaN;
public float densityFactor = Float.NaN;
public float inverseDensityFactor = Float.NaN;
public float totalEnergyCompensation = 0.0f;
public float totalEnergyVario = Float.NaN;
public float averagedVario = Float.NaN;
public float integratedVario = Float.NaN;
public float climbAverage = Float.NaN;
public float groundSpeedAverage = Float.NaN;
public float airspeedAverage = Float.NaN;
public float polarClimbAverage = Float.NaN;
public float polarAirspeedAverage = Float.NaN;
public float rawTas = Float.NaN;
public float trueAirspeed = Float.NaN;
public float indicatedAirspeed = Float.NaN;
public float averagedAirspeed = Float.NaN;
public float airspeedRate = Float.NaN;
public float filteredPitotPressure = Float.NaN;
public long lastPitotCheckMs = 0;
public float lastPitotTemperature = Float.NaN;
public boolean windValid = false;
public float airHeading = Float.NaN;
public float airSpeedFromWind = Float.NaN;
public float speedToFly = Float.NaN;
public float bestGlideSpeed = Float.NaN;
public float mcCreadySpeed = Float.NaN;
public float nettoVario = Float.NaN;
public float polarSinkOffset = Float.NaN;
public float polarSinkAverage = Float.NaN;
public float polarSinkCurrent = Float.NaN;
public boolean polarWindEnabled = false;
public boolean stallAlarm = false;
/**
 * True while flying (ThermalDetector, or the manual flight mode).
 */
public boolean flying = false;
public long flightDurationSec = 0;
public boolean landingSpotValid = false;
/**
 * Glide ratio needed to reach the target (LandingCalculator.computeGlide).
 */
public float instGlideRatio = Float.NaN;
public float trimValue = Float.NaN;
public boolean isReplay = false;
public boolean replayRequested = false;
public boolean replayPaused = false;
public int replaySpeed = 1;
public float replayProgress = 0.0f;
public boolean limitedData = false;
public String recordFileName = "";
public int recordFormat = 0;
public boolean recordingEnabled = false;

// Read by the gauges; FlightController does not set them
public boolean externalBatteryWarning = false;
public boolean sinkCircle = false;
public boolean sinkCircleSteady = false;

// Settings copied into each frame
public int speedUnit = 0;
public int altitudeUnit = 0;
public int varioUnit = 0;
public int distanceUnit = 0;
public String screenOrientation = "-1";
public int operationMode = 0;
public boolean iasPreferred = false;
public boolean airspeedEnabled = false;
public float totalEnergyFactor = 0.0f;
public boolean showLift = false;
public boolean showSink = false;
public boolean showStall = false;
public boolean externalSensorEnabled = false;
public boolean externalGpsEnabled = false;
public boolean recordFlying = false;
public boolean trackFlying = false;
public boolean autoSpeedCalibration = false;
public boolean nmeaToPhone = false;
public boolean liveTrackingEnabled = false;

public FlightSample()
{
    super();
}

/**
 * If clone() throws, prints the trace and returns a new sample holding only default values, not
 * the source's.
 */
public FlightSample copy()
{
    try
    {
        return (FlightSample) clone();
    }
    catch (CloneNotSupportedException e)
    {
        e.printStackTrace();
        return new FlightSample();
    }
}
}
