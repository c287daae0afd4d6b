package app.ballistics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stall warning FlightController runs on the indicated airspeed. */
public class TakeoffDetectorTest {

    static TakeoffDetector warning() {
        TakeoffDetector w = new TakeoffDetector();
        w.enabled = true;
        w.highThreshold = 7f;       // stall speed
        w.lowThreshold = 8.1f;      // stall speed + 4 km/h
        w.armTimeoutMs = 5000;
        w.settleMs = 1000;
        return w;
    }

    /** Feeds speed once a second from t (s) for n seconds; true if the last call warned. */
    static boolean fly(TakeoffDetector w, float speed, int t, int n) {
        boolean alarm = false;
        for (int i = 0; i < n; i++) {
            alarm = w.detect(speed, 1000L * (t + i));
        }
        return alarm;
    }

    @Test
    public void warnsOnlyAfterFlyingFastEnoughFirstAndThenStayingSlow() {
        TakeoffDetector w = warning();
        // slow from the start (launch run): never armed
        assertFalse(fly(w, 6f, 0, 10));
        // armed after more than 5 s above the recovery speed
        assertFalse(fly(w, 10f, 10, 7));
        // one slow second is not enough, the settle time must pass
        assertFalse(fly(w, 6f, 17, 1));
        assertTrue(fly(w, 6f, 18, 2));
    }

    @Test
    public void aBadReadingOrASwitchedOffWarningCancelsIt() {
        TakeoffDetector w = warning();
        fly(w, 10f, 0, 7);
        assertFalse(w.detect(Float.NaN, 7000));
        assertFalse(fly(w, 6f, 8, 3));
        TakeoffDetector off = warning();
        off.enabled = false;
        fly(off, 10f, 0, 7);
        assertFalse(fly(off, 6f, 7, 3));
    }
}
