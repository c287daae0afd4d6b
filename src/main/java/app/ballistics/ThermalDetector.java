/*
 * Tracks whether a flight is active, one sample per update call, and is followed by applyTo to
 * copy the result into the sample. A motion layer turns circling on after takeoff tests pass for
 * enough consecutive updates, and off after landing tests pass for enough updates. flightMode 1 or
 * 2 starts or stops the active state by hand; mode 0 makes it follow circling and may launch
 * screens through the service. The start position is captured once GPS data allows, an end
 * snapshot is taken on stopping, and one-update edge flags are published.
 */
package app.ballistics;

import app.waypoint.Waypoint;
import app.settings2.FlightSettings;
import com.rennevik.totalvario.MainService;

public class ThermalDetector
{
public final FlightSettings settings;
public final MainService service;

/**
 * Consecutive updates passing the landing tests while circling; a failed test resets it to 0.
 */
public long circleTicks = 0;
/**
 * Consecutive updates passing any takeoff test while not circling; a failed update resets it to 0.
 */
public long glideTicks = 0;

/**
 * Flipping needs one update more than the limit. With takeoffDetectSec 3, updates 1 to 3 count up
 * to 3 and the fourth sets circling.
 */
public boolean circling = false;
public boolean justStarted = false;
public boolean justEnded = false;
public boolean wasActive = false;
/**
 * enterTime is the start time of the active state. cycleTime is its end time, and is 0 while
 * active.
 */
public long enterTime = 0;
public long cycleTime = 0;
public Waypoint startPoint = null;
public Waypoint endPoint = null;
/**
 * Start position, set together once the start capture succeeds; hasPosition reports whether all
 * four are known.
 */
public double latitude = Double.NaN;
public double longitude = Double.NaN;
public float altitude = Float.NaN;
public float endAltitude = Float.NaN;
/**
 * End snapshot, NaN from each new start capture until the next stop.
 */
public double snapLat = Double.NaN;
public double snapLon = Double.NaN;
public float snapAlt = Float.NaN;
/**
 * snapPending keeps asking for the start capture on every update until GPS data allows it.
 * snapRequested asks for the end snapshot.
 */
public boolean snapPending = false;
public boolean snapRequested = false;

public boolean active = false;
public boolean inThermal = false;
public boolean ongoing = false;

public int previousMode = 0;

/**
 * With no service, automatic transitions never launch activities.
 */
public ThermalDetector(FlightSettings settings)
{
    this.settings = settings;
    this.service = null;
}

public ThermalDetector(FlightSettings settings, MainService mainService)
{
    this.settings = settings;
    this.service = mainService;
}

public float getSnapAlt()
{
    return snapAlt;
}

public double getSnapLat()
{
    return snapLat;
}

public double getSnapLon()
{
    return snapLon;
}

public Waypoint getEndPoint()
{
    return endPoint;
}

public float getAltitude()
{
    return altitude;
}

public double getLatitude()
{
    return latitude;
}

public double getLongitude()
{
    return longitude;
}

public Waypoint getStartPoint()
{
    return startPoint;
}

public float getEndAltitude()
{
    return endAltitude;
}

public boolean hasPosition()
{
    return !Double.isNaN(latitude) && !Double.isNaN(longitude) &&
            !Float.isNaN(endAltitude) && !Float.isNaN(altitude);
}

public boolean getCircling()
{
    return circling;
}

public boolean getActive()
{
    return active;
}

public void update(FlightSample sample, float altOffset)
{
    int modeCode = sample.flightMode;
    // modeChanged blocks activity launches on the update where the mode switched.
    boolean modeChanged = (modeCode != previousMode);
    previousMode = modeCode;
    boolean isInactive = (modeCode == 0);
    boolean isStarting = (modeCode == 1);
    // A mode code other than 0, 1 or 2 counts as manual but matches neither branch, so active
    // stays as it is.
    boolean isStopping = (modeCode == 2);

    // Circling detection
    ongoing = false;
    inThermal = false;
    if (circling)
    {
        // A missing airspeed counts as low, so an absent sensor does not block landing detection.
        boolean speedLow = Float.isNaN(sample.indicatedAirspeed) ||
                sample.indicatedAirspeed < settings.landingDetectIasMpS;
        // Needs a located fix below landingDetectGpsMpS. An unknown accuracy is accepted; a known
        // one must be within motionDetectMinAccuracyM.
        boolean positionOk =
                sample.locValid &&
                !Float.isNaN(sample.groundSpeed) &&
                sample.groundSpeed < settings.landingDetectGpsMpS &&
                (Float.isNaN(sample.gpsAccuracy) ||
                        sample.gpsAccuracy <= settings.motionDetectMinAccuracyM);
        // A missing pressure or climb rate counts as still.
        boolean varioLow = Float.isNaN(sample.pressure) || Float.isNaN(sample.climbRate)
                || Math.abs(sample.climbRate) < settings.landingDetectVarioMpS;
        inThermal = positionOk && speedLow && varioLow;
        if (!inThermal)
            circleTicks = 0;
        else if (circleTicks < settings.landingDetectSec)
            circleTicks++;
        else
        {
            glideTicks = 0;
            circling = false;
        }
    }
    else
    {
        // Here missing values count as no motion, and any one of the three tests is enough.
        boolean speedHigh = !Float.isNaN(sample.indicatedAirspeed) &&
                sample.indicatedAirspeed > settings.takeoffDetectIasMpS;
        boolean positionOk =
                sample.locValid &&
                !Float.isNaN(sample.groundSpeed) &&
                sample.groundSpeed > settings.takeoffDetectGpsMpS &&
                (Float.isNaN(sample.gpsAccuracy) ||
                        sample.gpsAccuracy <= settings.motionDetectMinAccuracyM);
        boolean varioActive = (!Float.isNaN(sample.pressure) &&
                        !Float.isNaN(sample.climbRate) &&
                        Math.abs(sample.climbRate) > settings.takeoffDetectVarioMpS);
        ongoing = positionOk || speedHigh || varioActive;
        if (!ongoing)
            glideTicks = 0;
        else if (glideTicks < settings.takeoffDetectSec)
            glideTicks++;
        else
        {
            circleTicks = 0;
            circling = true;
        }
    }

    // Active flag transitions
    boolean fromOff = !isInactive;
    // In manual modes circling is ignored. Stopping acts only when active, and starting only when
    // inactive.
    if (fromOff)
    {
        if (active && isStopping)
        {
            cycleTime = sample.timeSec;
            active = false;
            snapPending = false;
            snapRequested = true;
        }
        else if (!active && isStarting)
        {
            cycleTime = 0;
            enterTime = sample.timeSec;
            active = true;
            snapPending = true;
            snapRequested = false;
        }
    }
    else
    {
        if (active && !circling)
        {
            // Backdated by landingDetectSec: timeSec 1000 with a limit of 30 gives 970.
            cycleTime = sample.timeSec - settings.landingDetectSec;
            active = false;
            snapPending = false;
            snapRequested = true;
            // Launches only in live, unchanged-mode operation. The setting is read under the
            // systemSettings lock.
            if (!modeChanged && service != null && !service.flightDataHub.replaying)
            {
                boolean shouldLand = false;
                synchronized (service.systemSettings)
                {
                    shouldLand = service.systemSettings.autoBlackLanding;
                }
                if (shouldLand)
                {
                    service.startBlackActivity();
                }
            }
        }
        else if (!active && circling)
        {
            cycleTime = 0;
            // Backdated by takeoffDetectSec, the same way as cycleTime on landing.
            enterTime = sample.timeSec - settings.takeoffDetectSec;
            active = true;
            snapPending = true;
            snapRequested = false;
            if (!modeChanged && service != null && !service.flightDataHub.replaying)
            {
                boolean shouldTakeoff = false;
                synchronized (service.systemSettings)
                {
                    shouldTakeoff = service.systemSettings.autoMainTakeoff;
                }
                // The main screen is also not launched while service.resumed is true.
                if (shouldTakeoff && !service.resumed)
                {
                    service.startMainActivity();
                }
            }
        }
    }

    // Resets the position on the transition
    if (snapPending && !Float.isNaN(sample.gpsAltitude) &&
            !Double.isNaN(sample.latitude) && !Double.isNaN(sample.longitude))
    {
        // endAltitude prefers baroAltitude and otherwise uses gpsAltitude plus altOffset. The
        // start waypoint is copied, and the previous end snapshot is cleared.
        latitude = sample.latitude;
        longitude = sample.longitude;
        altitude = sample.gpsAltitude;
        endAltitude = Float.isNaN(sample.baroAltitude) ? sample.gpsAltitude + altOffset : sample.baroAltitude;
        startPoint = (sample.nearWaypoint != null) ? sample.nearWaypoint.copy() : null;
        snapLat = Double.NaN;
        snapLon = Double.NaN;
        snapAlt = Float.NaN;
        endPoint = null;
        snapPending = false;
    }

    // Uses the snapshot values when requested
    if (snapRequested)
    {
        // Taken in the same update as the stop, even if these values are NaN.
        snapLat = sample.latitude;
        snapLon = sample.longitude;
        snapAlt = sample.gpsAltitude;
        endPoint = (sample.nearWaypoint != null) ? sample.nearWaypoint.copy() : null;
        snapRequested = false;
    }

    // Publishes edge flags
    boolean prevActive = wasActive;
    justStarted = !prevActive && active;
    // justStarted and justEnded are each true for only one update, because wasActive follows
    // active immediately.
    justEnded = active ? false : (prevActive);
    wasActive = active;
}

/**
 * Reflects the last update call. takeoffSec keeps the last enterTime even after landing.
 */
public void applyTo(FlightSample sample)
{
    sample.takeoffEvent = justStarted;
    sample.takeoffSec = enterTime;
    sample.landingEvent = justEnded;
    sample.landingSec = cycleTime;
    sample.sinkFlag = ongoing;
    sample.climbFlag = inThermal;
}
}
