/*
 * Holds two flight samples, each with its own distance value, in final fields that the constructor
 * sets once.
 */
package app.flight;

import app.ballistics.FlightSample;

public class PointPair {
    public final FlightSample first;
    public final FlightSample second;
    public final float firstDistance;
    public final float secondDistance;

    public PointPair(float firstDistance, FlightSample first, float secondDistance, FlightSample second, float unused) {
        this.first = first;
        this.second = second;
        this.firstDistance = firstDistance;
        this.secondDistance = secondDistance;
    }
}
