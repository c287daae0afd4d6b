/*
 * Immutable position fix queued for upload. The no-argument constructor sets every measured field
 * to NaN and time to 0. The other constructor copies a FlightSample, taking pressureAltitude as
 * altitude and gpsTimeMs as time.
 */
package app.tracking;

import app.ballistics.FlightSample;

public class TrackPoint {
    public final float pressure;
    public final double longitude;
    public final double latitude;
    public final float altitude;
    public final float speed;
    public final float course;
    public final long time;

    public TrackPoint() {
        this.pressure = Float.NaN;
        this.longitude = Double.NaN;
        this.latitude = Double.NaN;
        this.altitude = Float.NaN;
        this.speed = Float.NaN;
        this.course = Float.NaN;
        this.time = 0L;
    }

    public TrackPoint(FlightSample sample) {
        this.pressure = sample.pressure;
        this.longitude = sample.longitude;
        this.latitude = sample.latitude;
        this.altitude = sample.pressureAltitude;
        this.speed = sample.groundSpeed;
        this.course = sample.course;
        this.time = sample.gpsTimeMs;
    }
}
