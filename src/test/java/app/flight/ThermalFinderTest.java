/*
 * Checks the wind that ThermalFinder derives while circling. Each synthetic fix's ground velocity
 * is the wind plus a 10 m/s airspeed vector at the current heading, so all the fixes lie on a
 * circle of radius 10 whose centre is the wind. The fixes go one at a time into update, which
 * returns whether a result is found, and the test then reads finder.thermal. A second test turns
 * 40 degrees per fix, to the right and to the left, and expects update never to report a result.
 */
package app.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ballistics.FlightSample;
import app.ballistics.RatioFilter;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThermalFinderTest {

  /**
   * Each call builds a new finder over the settings store named for this test, the flight settings
   * read from the application and a RatioFilter.
   */
  static ThermalFinder finder() {
    return new ThermalFinder(SettingsStore.open(RuntimeEnvironment.getApplication(), "ThermalFinderTest"),
        new FlightSettings(RuntimeEnvironment.getApplication()), new RatioFilter(200, 10f, 20));
  }

  /** One fix a second at 10 m/s airspeed, turning turnDeg per fix, in a wind of (5 E, -3 N) m/s. */
  static FlightSample fix(int k, double turnDeg) {
    FlightSample f = new FlightSample();
    double heading = Math.toRadians(turnDeg * k);
    // The ground velocity is the wind (5, -3) plus the airspeed vector, so at k = 0 the heading is
    // 0 and the velocity is (5 east, 7 north).
    f.groundVelocityEast = (float) (5 + 10 * Math.sin(heading));
    f.groundVelocityNorth = (float) (-3 + 10 * Math.cos(heading));
    f.groundVelocityValid = true;
    f.groundSpeed = (float) Math.hypot(f.groundVelocityEast, f.groundVelocityNorth);
    // atan2(east, north) gives degrees clockwise from north, and adding 360 before the modulo maps
    // them to [0, 360): at k = 0 this is atan2(5, 7), about 35.5 degrees.
    f.course = (float) ((Math.toDegrees(Math.atan2(f.groundVelocityEast, f.groundVelocityNorth)) + 360.0) % 360.0);
    f.averagedAirspeed = 10f;
    f.speedCalibration = 1f;
    f.averagedVario = 1f;
    f.gpsAltitude = 1000f;
    f.timeMs = 1000L * k;
    return f;
  }

  @Test
  public void airspeedCirclesOfFixesIntersectAtTheWind() {
    ThermalFinder finder = finder();
    boolean found = false;
    // At 10 degrees per fix, k = 0..29 turns the heading through 290 degrees; only the return
    // value of the last update is kept and asserted.
    for (int k = 0; k < 30; k++) {
      found = finder.update(fix(k, 10));
    }
    assertTrue(found);
    assertEquals(5f, finder.thermal.centerEast, 0.1f);
    assertEquals(-3f, finder.thermal.centerNorth, 0.1f);
  }

  @Test
  public void courseJumpsBeyondTheSpreadAreUnstableInEitherTurnDirection() {
    // prcGpsVarDeg is 30: fixes 40 degrees apart never count as stable, turning right or left.
    ThermalFinder right = finder();
    ThermalFinder left = finder();
    for (int k = 0; k < 30; k++) {
      // Both finders get the same 40-degree steps, one with a positive sign and one with a
      // negative sign, so a failure shows which turn direction is affected.
      assertFalse(right.update(fix(k, 40)));
      assertFalse(left.update(fix(k, -40)));
    }
  }
}
