/*
 * Computes targeting values on a FlightSample. computeGlide writes the range, bearing and height
 * to the target, plus the instantaneous glide ratio. computeLanding turns those values into a
 * predicted arrival height in varY. computeLanding reads the avgX, avgY and avgZ that computeGlide
 * writes, so computeGlide has to run first in each cycle. A reference remembered on the sample
 * lets a recent good ratio stand in while the live filters disagree.
 */
package app.ballistics;

import android.location.Location;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;
import app.geometry.AngleMath;

public class LandingCalculator {

    public final String tag = LandingCalculator.class.getSimpleName();

    public final FlightSettings settings;
    public final SettingsStore buffer;

    public LandingCalculator(FlightSettings settings, SettingsStore buffer) {
        this.settings = settings;
        this.buffer = buffer;
    }

    /**
     * A waypoint is usable only with a non-empty key and numeric coordinates. Without one, or when
     * isTakeoffTarget is set, the caller's reference point is used only if both recording and
     * isTakeoffTarget hold; otherwise avgX, avgY and avgZ become NaN. avgY is in metres, avgZ is
     * the initial bearing in degrees and avgX is the height above the target.
     */
    public void computeGlide(FlightSample data, double refLat, double refLon, float refAlt) {
        float glide;
        boolean hasTarget = true;
        if (data.wpKey.isEmpty()
                || Double.isNaN(data.wpLatiDeg)
                || Double.isNaN(data.wpLongDeg)
        ) {
            hasTarget = false;
        }

        if (Double.isNaN(data.latitude) || Double.isNaN(data.longitude)) {
            data.avgX = Float.NaN;
            data.avgY = Float.NaN;
            data.avgZ = Float.NaN;
        } else if (!hasTarget || data.isTakeoffTarget) {
            if (!data.recording || !data.isTakeoffTarget) {
                data.avgX = Float.NaN;
                data.avgY = Float.NaN;
                data.avgZ = Float.NaN;
            } else {
                float[] result = new float[2];
                Location.distanceBetween(data.latitude, data.longitude, refLat, refLon, result);
                data.avgY = result[0];
                data.avgZ = result[1];
                data.avgX = (data.baroAltitude - refAlt);
            }
        } else {
            float[] result = new float[2];
            Location.distanceBetween(data.latitude, data.longitude, data.wpLatiDeg, data.wpLongDeg, result);
            data.avgY = result[0];
            data.avgZ = result[1];
            data.avgX = (data.baroAltitude - data.wpElevM);
        }
        float dist = data.avgY;
        float negativeAlt;
        // The range must reach both glideMinDistanceM and glideAccuracy times gpsAccuracy; a NaN
        // on either side fails the test and yields NaN. A height within 0.01 m of zero becomes
        // ±0.01, with zero counted as positive: 1000 m at 0.004 m gives 100000, and 1500 m at 150
        // m gives 10.
        if (dist >= settings.glideMinDistanceM
                && dist >= (settings.glideAccuracy * data.gpsAccuracy)
        ) {
            negativeAlt = data.avgX;
            // avoid a division by (almost) zero
            if (negativeAlt >= 0 && negativeAlt < 0.01f)
                negativeAlt = 0.01f;
            else if (negativeAlt <= 0 && negativeAlt > -0.01F)
                negativeAlt = -0.01f;

            glide = dist / negativeAlt;
        } else {
            glide = Float.NaN;
        }
        data.instGlideRatio = glide;
    }

    /**
     * The predicted height is avgX minus avgY times a ratio, so 300 m above a target 2000 m away
     * with ratio 0.1 gives 100 m. The ratio is ratioFiltered when it and inverseSlope both lie
     * strictly inside the arrival window and the sample is inFlight and fixed. Otherwise the
     * remembered ratio is used.
     */
    public void computeLanding(FlightSample data) {
        float diffFilt;
        float diffTrack;
        float finalRatio = Float.NaN;
        float finalAltitude = Float.NaN;
        int windowAge;
        boolean filtered;

        if (!data.locValid || data.airborne) {
            data.fixed = false;
            data.varY = Float.NaN;
            data.startMs = 0;
            data.varZ = Float.NaN;
            data.latDeg = Double.NaN;
            data.lonDeg = Double.NaN;
            data.latRad = Float.NaN;
            data.lonRad = Float.NaN;
            return;
        }

        // Hysteresis: fixed turns on within onTargetSetDeg of trackBearing and turns off only
        // beyond onTargetResetDeg; between the two limits it keeps its previous value.
        if (!data.inFlight
                || Float.isNaN(data.trackBearing)
                || Float.isNaN(data.avgZ)
        ) {
            data.fixed = false;
            diffFilt = Float.NaN;
        } else {
            diffFilt = AngleMath.angleDiff(data.avgZ, data.trackBearing);
            diffFilt = Math.abs(diffFilt);
            if (diffFilt <= settings.onTargetSetDeg) {
                data.fixed = true;
            } else if (diffFilt > settings.onTargetResetDeg) {
                data.fixed = false;
            }
        }

        if (Float.isNaN(data.course)
                || Float.isNaN(data.avgZ)
        ) {
            diffTrack = Float.NaN;
        } else {
            diffTrack = AngleMath.angleDiff(data.avgZ, data.course);
            diffTrack = Math.abs(diffTrack);
        }

        float verticalFilt;
        boolean inRange;
        boolean bearingValid = false;
        long elapsed = 0;
        float horizontalDist = 0;
        float horizontalElev = 0;
        boolean filtersAligned;

        if (data.avgY >= data.stage && !Float.isNaN(data.avgZ)) {
            verticalFilt = data.ratioFiltered;
            inRange = (verticalFilt > settings.targetArrivalInverseGlideMin
                    && verticalFilt < settings.targetArrivalInverseGlideMax);
            verticalFilt = data.inverseSlope;
            filtered = inRange;
            inRange = (verticalFilt > settings.targetArrivalInverseGlideMin
                    && verticalFilt < settings.targetArrivalInverseGlideMax);

            // When both estimates lie outside the window, filtersAligned is still true but inRange
            // is false, so the fallback runs.
            filtersAligned = (filtered == inRange);

            if (!(
                    filtersAligned
                            && inRange
                            && data.inFlight
                            && data.fixed
            )) {
                // The fallback reuses lonRad only when the bearing is within onTargetSetDeg of the
                // stored latRad. The position must also lie within the buffer's wind distance and
                // wind height of the stored point, and at most windAge may have passed since
                // startMs.
                verticalFilt = Math.abs(AngleMath.angleDiff(data.avgZ, data.latRad));
                bearingValid = (verticalFilt <= settings.onTargetSetDeg);
                if (bearingValid) {
                    horizontalDist = AngleMath.distance(data.latitude, data.longitude, data.latDeg, data.lonDeg);
                    horizontalElev = data.baroAltitude - data.varZ;
                    elapsed = data.timeSec - data.startMs;
                    inRange = (horizontalDist <= buffer.getWindDistance())
                            && (horizontalElev <= buffer.getWindHeight());
                    if (inRange) {
                        synchronized (buffer) {
                            windowAge = buffer.windAge;
                        }
                        inRange = (elapsed <= windowAge);
                        if (inRange) {
                            finalRatio = data.lonRad;
                            finalAltitude = data.avgX - finalRatio * data.avgY;
                        }
                    }
                }
            } else {
                finalRatio = data.ratioFiltered;
                finalAltitude = data.avgX - data.avgY * finalRatio;
                // remember the reference only while both bearings point at the target
                if (diffFilt <= settings.onTargetSetDeg && diffTrack <= settings.onTargetSetDeg) {
                    // A NaN difference compares false, so nothing is stored unless both bearings
                    // are known and on target.
                    data.startMs = data.timeSec;
                    data.varZ = data.baroAltitude;
                    data.latDeg = data.latitude;
                    data.lonDeg = data.longitude;
                    data.latRad = data.trackBearing;
                    data.lonRad = finalRatio;
                }
            }
        }

        // Writing the test as a negated <= also drops the prediction when avgY is NaN.
        if (Float.isNaN(finalAltitude)
                || !(data.avgY <= settings.targetArrivalAboveMaxDistanceM)
        ) {
            data.varY = Float.NaN;
        } else {
            data.varY = finalAltitude;
        }
    }

    /**
     * Unlike the early return in computeLanding, this leaves fixed and varY untouched.
     */
    public void resetLanding(FlightSample data) {
        data.startMs = 0;
        data.varZ = Float.NaN;
        data.latDeg = Double.NaN;
        data.lonDeg = Double.NaN;
        data.latRad = Float.NaN;
        data.lonRad = Float.NaN;
    }
}
