/*
 * Tests the phone barometer path end to end. A shadow pressure sensor is added, then MainService
 * is started through VarioLinkFixture with only the internal vario enabled. Pressure events go out
 * at 10 Hz, and the main looper advances 100 ms after each one. The test then polls the
 * controller's lastTelemetrySample for climb rate and pressure altitude. A second test checks that
 * readings out of range turn the climb rate into NaN, and that good readings afterwards restore
 * it.
 */
package app.sensor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import app.ballistics.FlightController;
import app.bluetooth2.VarioLinkFixture;
import app.math.VarioUtils;
import com.rennevik.totalvario.MainService;

/** The phone barometer, as MainService wires PressureVario to the flight computer. */
@RunWith(RobolectricTestRunner.class)
public class PressureVarioTest {

    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);

    VarioLinkFixture f;

    FlightController start() {
        shadowOf(sensors).addSensor(baro);
        f = new VarioLinkFixture();
        f.prefs.setEnableExternal(false);
        f.prefs.setEnableInternal(true);
        MainService service = f.startService();
        return service.flightDataHub;
    }

    /** 10 Hz readings for the given seconds, pressure falling by hPaPerSec; returns the last one. */
    float feed(float hPa, float hPaPerSec, int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            // The pressure steps before each event is sent, so 12 s at -0.24 hPa/s sends 120
            // events and the last one is 1000 - 28.8 = 971.2 hPa.
            hPa += hPaPerSec / 10;
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(baro).setValues(new float[] {hPa}).build());
            // Advancing the looper 100 ms per event keeps the events 0.1 s apart in the looper's
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return hPa;
    }

    @Test
    public void pressureEventsReachTheFlightSampleAsVarioAndAltitude() throws Exception {
        FlightController fc = start();
        // about -0.12 hPa per metre near 1000 hPa: -0.24 hPa/s is a 2 m/s climb
        float last = feed(1000f, -0.24f, 12);
        // The expected altitude is computed from the last pressure sent against the 1013.25 hPa
        // standard reference, within 5 m.
        double altitude = VarioUtils.pressureAltitude(1013.25, last);
        assertTrue(VarioLinkFixture.await(() -> Math.abs(fc.lastTelemetrySample.climbRate - 2f) < 0.5f
                && Math.abs(fc.lastTelemetrySample.pressureAltitude - altitude) < 5.0));
        f.stopService();
    }

    @Test
    public void readingsOutsideTheBarometerRangeBlankTheVarioUntilTheNextGoodOne() throws Exception {
        FlightController fc = start();
        feed(1000f, 0f, 8);
        // One second of constant 200 hPa readings, which is ten events, between good readings on
        // either side.
        feed(200f, 0f, 1);
        assertTrue(VarioLinkFixture.await(() -> Float.isNaN(fc.lastTelemetrySample.climbRate)));
        // good readings again, a 1.5 m/s climb
        feed(1000f, -0.18f, 12);
        assertTrue(VarioLinkFixture.await(() -> Math.abs(fc.lastTelemetrySample.climbRate - 1.5f) < 0.4f));
        f.stopService();
    }
}
