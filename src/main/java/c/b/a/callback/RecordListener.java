package c.b.a.callback;

import app.ballistics.FlightSample;

public interface RecordListener {
    /**
     * @param s current State
     */
    void onRecord(FlightSample s);
}
