/*
 * Holds the three flight samples that MarkerDetector picked as the corners of a triangle.
 */
package app.flight;

import app.ballistics.FlightSample;

public class Triangle {
    public final FlightSample first;
    public final FlightSample second;
    public final FlightSample third;

    public Triangle(FlightSample first, FlightSample second, FlightSample third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
