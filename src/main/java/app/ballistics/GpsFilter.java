/*
 * Updates a sample's straight-course flag, instantaneous slope and glide ratio from the sample and
 * older entries of an ObjectHistory. The turn timer, the cruise timers and the smoothing filter
 * live in this object and carry over between update calls, so one instance should follow one
 * sample stream in time order. The glide window length is read from session under its lock. Any
 * failed glide check blanks the glide outputs and resets filter.output to NaN.
 */
package app.ballistics;

import android.location.Location;
import app.math.ObjectHistory;
import app.math.SmoothingFilter;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;
import app.geometry.AngleMath;

public class GpsFilter
{
public final FlightSettings settings;
public final SettingsStore session;
public final SmoothingFilter filter;

/**
 * Sample timeMs at which a large course change was first seen; 0 means no change is being timed.
 */
public long turnStartTime = 0;
/**
 * Start times of the inFlight enter and exit timers. 0 means the timer is idle, and both return to
 * 0 when the glide reference is invalid.
 */
public long thermalStartTime = 0;
public long exitStartTime = 0;

public float distanceMeters = Float.NaN;
public float bearing = Float.NaN;

public GpsFilter(FlightSettings settings, SettingsStore session)
{
    this.settings = settings;
    this.session = session;
    this.filter = new SmoothingFilter(settings.glideDamping);
}

public void update(FlightSample m, ObjectHistory history)
{
    if (m.locValid)
    {
        FlightSample offsetSample = history.get(settings.straightOffsetSec);
        if (isValid(offsetSample))
        {
            long ts = m.timeMs;
            // Course 95 against 85 degrees gives 10. If that is below startStraightDeg, circling
            // is set at once.
            float diff = Math.abs(AngleMath.angleDiff(m.course, offsetSample.course));
            if (diff < settings.startStraightDeg)
            {
                m.circling = true;
                turnStartTime = 0;
            }
            else if (turnStartTime == 0)
            {
                turnStartTime = ts;
            }
            else
            {
                // circling becomes false only after the change has lasted longer than
                // stopStraightMillis, so a short swing leaves it untouched.
                if (ts - turnStartTime > settings.stopStraightMillis)
                {
                    m.circling = false;
                    turnStartTime = 0;
                }
            }
        }
        else
        {
            m.circling = false;
            turnStartTime = 0;
        }
    }

    float dz = m.climbAverage;
    float dx = m.groundSpeedAverage;
    if (Float.isNaN(dx) || Float.isNaN(dz) ||
        Float.isNaN(m.groundSpeed) || Float.isNaN(m.climbRate) ||
        (dx < settings.minTrustedGpsMpS))
    {
        m.slope = Float.NaN;
        m.inverseSlope = Float.NaN;
    }
    else
    {
        // Keeps the divisor away from zero
        if ((dz >= 0) && (dz < 0.001f))
        {
            // A value within ±0.001 is pushed out to ±0.001 with its sign kept, and an exact 0
            // becomes +0.001.
            dz = 0.001f;
        }
        else if ((dz <= 0) && (dz > -0.001f))
        {
            dz = -0.001f;
        }
        dx = (dx > 1000.0f) ? 1000.0f : dx;
        // Ground speed is capped at 1000 first. Ground speed 10 with climb -1 gives slope 10 and
        // inverseSlope 0.1.
        m.slope = -dx / dz;
        m.inverseSlope = 1.0f / m.slope;
    }

    int offset;
    synchronized (session)
    {
        offset = session.avgGlideWindowSec;
    }

    FlightSample ref = history.get(offset);
    // Returns before the glide step with both timers reset. The circling and slope values set
    // above stay on the sample.
    if (!isValid(m) || !isValid(ref))
    {
        thermalStartTime = 0;
        exitStartTime = 0;
        m.inFlight = false;
        m.glideRatio = Float.NaN;
        m.ratioFiltered = Float.NaN;
        m.trackBearing = Float.NaN;
        m.trackDist = Float.NaN;
        filter.output = Float.NaN;
        return;
    }

    if (m.locValid)
    {
        long ts = m.timeMs;
        float[] result = new float[2];
        // result[0] is the distance in metres and result[1] the initial bearing in degrees from
        // the reference fix to the current fix.
        Location.distanceBetween(ref.latitude, ref.longitude, m.latitude, m.longitude, result);
        distanceMeters = result[0];
        bearing = result[1];

        if (distanceMeters > 100000.0f)
        {
            distanceMeters = 100000.0f;
        }
        else if (distanceMeters < 0.1f)
        {
            distanceMeters = 0.1f;
        }

        float angle = Math.abs(AngleMath.angleDiff(m.course, bearing));
        // Between cruiseStartDeg and cruiseStopDeg neither timer moves, which gives a hysteresis
        // band. Entry also needs circling to be true.
        if (angle <= settings.cruiseStartDeg && m.circling)
        {
            if (thermalStartTime == 0)
            {
                thermalStartTime = ts;
            }
            else if (ts - thermalStartTime > settings.cruiseStartMillis)
            {
                m.inFlight = true;
                exitStartTime = 0;
            }
        }
        else if (angle > settings.cruiseStopDeg)
        {
            if (exitStartTime == 0)
            {
                exitStartTime = ts;
            }
            else if (ts - exitStartTime > settings.cruiseStopMillis)
            {
                m.inFlight = false;
                thermalStartTime = 0;
            }
        }

        if (m.inFlight)
        {
            m.trackBearing = bearing;
            m.trackDist = distanceMeters;
        }
        else
        {
            m.trackBearing = Float.NaN;
            m.trackDist = Float.NaN;
        }
    }

    float errX;
    // Uses the worse of the two fix accuracies, or defaultGlideGpsAccuracyM when either is
    // unknown.
    if (Float.isNaN(ref.gpsAccuracy) || Float.isNaN(m.gpsAccuracy))
    {
        errX = settings.defaultGlideGpsAccuracyM;
    }
    else
    {
        errX = Math.max(ref.gpsAccuracy, m.gpsAccuracy);
    }

    // A NaN distance also fails this check
    if (!((m.trackDist >= settings.glideMinDistanceM) &&
            (m.trackDist >= (settings.glideAccuracy * errX))))
    {
        // With errX 8 m and glideAccuracy 5, at least 40 m of track is needed, as well as
        // glideMinDistanceM.
        m.inFlight = false;
        m.glideRatio = Float.NaN;
        m.ratioFiltered = Float.NaN;
        m.trackBearing = Float.NaN;
        m.trackDist = Float.NaN;
        filter.output = Float.NaN;
        return;
    }

    // dy is positive when the current altitude is below the reference. Values within ±0.01 m are
    // pushed out to ±0.01 with their sign, and 0 becomes +0.01.
    float dy = ref.pressureAltitude - m.pressureAltitude;
    if ((dy >= 0) && (dy < 0.01f))
    {
        dy = 0.01f;
    }
    else if ((dy <= 0) && (dy > -0.01f))
    {
        dy = -0.01f;
    }

    // A 400 m track with 20 m lost gives slope 0.05. Once the filter settles there, glideRatio is
    // 20.
    float slope = dy / m.trackDist;
    filter.update(slope);
    m.ratioFiltered = filter.output;
    m.glideRatio = 1.0f / m.ratioFiltered;
}

/**
 * Any null, unlocated or NaN-position sample is rejected. A NaN groundSpeed passes the last test,
 * because comparing NaN with anything is false.
 */
public final boolean isValid(FlightSample s)
{
    if (s == null)
        return false;

    if (!s.locValid)
        return false;

    if (Double.isNaN(s.latitude) || Double.isNaN(s.longitude))
        return false;

    if (Float.isNaN(s.pressureAltitude))
        return false;

    return !(s.groundSpeed < settings.minTrustedGpsMpS);
}
}
