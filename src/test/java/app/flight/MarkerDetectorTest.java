package app.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ballistics.FlightSample;
import app.settings2.FlightSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarkerDetectorTest {

  /** A fix every 2 s while turning 8 degrees per fix at 10 m/s airspeed in a wind of (5 E, -3 N) m/s. */
  static FlightSample fix(int k) {
    FlightSample f = new FlightSample();
    double heading = Math.toRadians(8.0 * k);
    f.groundVelocityEast = (float) (5 + 10 * Math.sin(heading));
    f.groundVelocityNorth = (float) (-3 + 10 * Math.cos(heading));
    f.groundVelocityValid = true;
    f.course = (float) ((Math.toDegrees(Math.atan2(f.groundVelocityEast, f.groundVelocityNorth)) + 360.0) % 360.0);
    f.gpsAltitude = 1000f;
    f.averagedVario = 1f;
    f.latitude = 47.0;
    f.longitude = 11.0;
    f.timeMs = 2000L * k;
    f.timeSec = 2L * k;
    return f;
  }

  @Test
  public void straightLegsAtSeveralHeadingsGiveTheWind() {
    MarkerDetector detector = new MarkerDetector(new FlightSettings(RuntimeEnvironment.getApplication()));
    boolean found = false;
    // 60 fixes cover 120 s, longer than the 90 s the markers live (cftDiffSec).
    for (int k = 0; k < 60; k++) {
      found = detector.addPoint(fix(k));
    }
    assertTrue(found);
    assertEquals(5f, detector.state.centerEast, 0.1f);
    assertEquals(-3f, detector.state.centerNorth, 0.1f);
    assertEquals(10f, detector.state.radius, 0.1f);
  }
}
