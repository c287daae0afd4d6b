/*
 * Feeds KalmanFilter 301 altitudes rising 0.2 per call from 1000 to 1060, expects position 1060
 * and velocity 2, then expects a NaN altitude to zero both.
 */
package app.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KalmanFilterTest {

    @Test
    public void steadyClimbGivesItsRateAndNanResets() {
        KalmanFilter filter = new KalmanFilter(1.0);
        for (int i = 0; i <= 300; i++) {
            filter.update(1000.0 + 2.0 * i * 0.1, 0.05, 100);
        }
        assertEquals(1060.0, filter.position, 0.1);
        assertEquals(2.0, filter.velocity, 0.05);

        filter.update(Double.NaN, 0.05, 100);
        assertEquals(0.0, filter.position, 0.0);
        assertEquals(0.0, filter.velocity, 0.0);
    }
}
