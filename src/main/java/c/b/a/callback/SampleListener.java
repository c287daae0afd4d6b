package c.b.a.callback;

import app.ballistics.FlightSample;

public interface SampleListener {
    /**
     * @param s current State
     * @param x block of sample values
     */
    void onSamples(FlightSample s, short[] x);
}
