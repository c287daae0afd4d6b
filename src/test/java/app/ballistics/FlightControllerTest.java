package app.ballistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.rennevik.totalvario.MainService;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import app.math.VarioUtils;
import app.settings2.AppState;
import app.settings2.SettingsStore;

/**
 * The flight computer as MainService builds and starts it, fed through the phone barometer
 * and GPS shadows. The test runs FlightController's frames itself (update(), 200 ms apart on the
 * looper clock) instead of its timer, so every run sees the same frames.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightControllerTest {

    final Application app = RuntimeEnvironment.getApplication();
    final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    final Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
    final SettingsStore prefs = SettingsStore.open(app, "");
    ServiceController<MainService> controller;
    FlightController fc;

    // the simulated flight: position (m east/north of the start), altitude, GPS time
    static final double LAT = 46.0, LON = 8.0;
    double east, north;
    float altitude = 1000f;
    float gpsError = 0f;
    long gpsTime = 1700000000000L;

    @Before
    public void setUp() {
        AppState.instance = null;
        shadowOf(sensors).addSensor(baro);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs.setFirstStartDone(true);
        prefs.setEnableExternal(false);
        prefs.setUseExternalGps(false);
        prefs.setEnableInternal(true);
        prefs.setEnableAirSpeed(false);
        prefs.setEnableCftEstimator(false);
    }

    void startService() {
        // MainService binds these two; Robolectric hands out a null binder unless one is given
        serve(com.rennevik.totalvario.tracking.TrackingService.class,
                Robolectric.buildService(com.rennevik.totalvario.tracking.TrackingService.class).create().get());
        serve(com.rennevik.totalvario.external.TransmitService.class,
                Robolectric.buildService(com.rennevik.totalvario.external.TransmitService.class).create().get());
        controller = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        fc = controller.get().flightDataHub;
        // the frames come from the test, not from the 200 ms timer
        fc.timer.cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void serve(Class<?> type, android.app.Service instance) {
        android.content.Intent intent = new android.content.Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new android.content.ComponentName(app, type), instance.onBind(intent));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    FlightSample sample() {
        return fc.lastTelemetrySample;
    }

    /**
     * One second of flight at the given velocity over ground and climb rate: ten barometer
     * readings, one GPS fix and five frames.
     */
    void second(double groundEast, double groundNorth, float climb) {
        east += groundEast;
        north += groundNorth;
        gpsTime += 1000;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT + north / 111195.0);
        fix.setLongitude(LON + east / (111195.0 * Math.cos(Math.toRadians(LAT))));
        fix.setAltitude(altitude + gpsError);
        fix.setAccuracy(4f);
        fix.setSpeed((float) Math.hypot(groundEast, groundNorth));
        fix.setBearing((float) ((Math.toDegrees(Math.atan2(groundEast, groundNorth)) + 360.0) % 360.0));
        fix.setTime(gpsTime);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        for (int i = 0; i < 10; i++) {
            altitude += climb / 10;
            float hPa = (float) (1013.25 * Math.pow(1 - altitude * 2.2557695644629534e-05, 5.255785885136052));
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(baro).setValues(new float[] {hPa}).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (i % 2 == 1) {
                fc.update();
            }
        }
    }

    void seconds(int n, double groundEast, double groundNorth, float climb) {
        for (int i = 0; i < n; i++) {
            second(groundEast, groundNorth, climb);
        }
    }

    @Test
    public void fallingPressureGivesTheClimbRateAndQnhAltitude() {
        startService();
        fc.appState.setQnh(1020f);
        // standing still, climbing 1.5 m/s: the pressure falls about 0.18 hPa per second
        seconds(20, 0, 0, 1.5f);
        assertEquals(1.5f, sample().averagedVario, 0.2f);
        assertEquals(1020f, sample().qnh, 0.001f);
        double expected = VarioUtils.pressureAltitude(1020.0, sample().pressure);
        assertEquals(expected, sample().baroAltitude, 1.0);
        // 6.75 hPa above the standard atmosphere lift the altimeter by about 57 m
        assertEquals(57f, sample().baroAltitude - sample().pressureAltitude, 5f);
    }

    @Test
    public void autoQnhSetsTheAltimeterToTheGpsAltitudeOnceTheFixHasSettled() {
        prefs.setAutoQnh(true);
        prefs.setGpsHeightCorr(0f);
        startService();
        // the GPS reads 100 m above the standard atmosphere's altitude for this pressure
        gpsError = 100f;
        seconds(20, 0, 0, 0f);
        assertTrue(Float.isNaN(sample().qnh));
        assertTrue(Float.isNaN(sample().baroAltitude));
        // QNH waits for 30 s of fix and 30 s of running
        seconds(15, 0, 0, 0f);
        assertEquals(1100f, sample().baroAltitude, 2f);
        assertEquals(sample().qnh, fc.appState.getQnh(), 0.001f);
        float qnh = sample().qnh;
        // set once: a later GPS jump does not move it
        gpsError = 300f;
        seconds(5, 0, 0, 0f);
        assertEquals(qnh, sample().qnh, 0.001f);
    }

    @Test
    public void circlesInASteadyWindGiveTheWind() throws Exception {
        startService();
        // 10 m/s through the air, a full turn in 24 s, in a wind blowing 3 m/s east and 4 m/s south
        for (int k = 0; k < 120 && Float.isNaN(sample().windSpeed); k++) {
            double heading = Math.toRadians(15.0 * k);
            second(3 + 10 * Math.sin(heading), -4 + 10 * Math.cos(heading), 0f);
            Thread.sleep(20);
        }
        assertEquals(5f, sample().windSpeed, 0.5f);
        // the wind comes from the north-west: 323 degrees
        assertEquals(323.1f, sample().windDirection, 6f);
    }

    @Test
    public void climbOutAtFlyingSpeedIsATakeoffAndAStopALanding() {
        startService();
        seconds(5, 0, 0, 0f);
        assertFalse(sample().flying);
        boolean takeoff = false;
        for (int i = 0; i < 15; i++) {
            second(12, 0, 3f);
            takeoff |= sample().takeoffEvent;
        }
        assertTrue(takeoff);
        assertTrue(sample().flying);
        assertTrue(fc.appState.isFlying());
        seconds(20, 12, 0, -1f);
        assertTrue(sample().flying);
        boolean landing = false;
        for (int i = 0; i < 40; i++) {
            second(0, 0, 0f);
            landing |= sample().landingEvent;
        }
        assertTrue(landing);
        assertFalse(sample().flying);
        assertTrue(sample().flightDurationSec >= 30);
    }

    @Test
    public void tooLittleAirspeedWarnsOfAStall() {
        prefs.setEnableAirSpeed(true);
        prefs.setSpeedSensorType(1);
        prefs.setCalibActive(false);
        prefs.setSpeedCalibration(1f);
        prefs.setEnableStall(true);
        prefs.setStallSpeedMpS(7f);
        prefs.setStallWaitMs(0);
        startService();
        // the vane wheel reports 15 m/s: takeoff on airspeed, then the stall warning arms
        for (int i = 0; i < 15; i++) {
            fc.onVaneWheel(15f, 1, SystemClock.elapsedRealtime(), null);
            second(0, 0, 0f);
        }
        assertTrue(sample().flying);
        assertFalse(sample().stallAlarm);
        boolean stall = false;
        for (int i = 0; i < 8 && !stall; i++) {
            fc.onVaneWheel(4f, 1, SystemClock.elapsedRealtime(), null);
            second(0, 0, 0f);
            stall = sample().stallAlarm;
        }
        assertTrue(stall);
    }

    @Test
    public void pitotPressureFromTheExternalSensorGivesTheAirspeed() {
        prefs.setEnableAirSpeed(true);
        prefs.setSpeedSensorType(2);
        prefs.setCalibActive(false);
        prefs.setSpeedCalibration(1f);
        startService();
        SensorState probe = new SensorState();
        probe.sensorType = 10;
        probe.rawPitotPressure = 100f;
        for (int i = 0; i < 10; i++) {
            fc.onExternalSensor(probe, null);
            second(0, 0, 0f);
        }
        // 100 Pa of dynamic pressure is 12.78 m/s indicated; the true airspeed is higher up here
        assertEquals(12.78f, sample().indicatedAirspeed, 0.2f);
        assertEquals(12.78f * sample().densityFactor, sample().trueAirspeed, 0.2f);
        // the probe stops sending: the pitot timeout drops the reading and the airspeed
        seconds(5, 0, 0, 0f);
        assertTrue(Float.isNaN(sample().indicatedAirspeed));
    }

    @Test
    public void liveTrackingStatisticsReachTheRecorderScreensSamples() {
        startService();
        final FlightSample[] received = new FlightSample[1];
        // the recorder settings screen listens as the speed listener; the tracking service reports
        // [status, HTTP code, sessions, queued positions]
        controller.get().setSpeedListener(s -> received[0] = s);
        second(0, 0, 0f);
        controller.get().onIndices(new int[] {6, 503, 2, 120});
        // it hears every 4th frame
        for (int i = 0; i < 4; i++) {
            fc.update();
        }
        assertEquals(6, received[0].modeC);
        assertEquals(503, received[0].modeD);
        assertEquals(2, received[0].modeA);
        assertEquals(120, received[0].modeB);
    }

    @Test
    public void straightGlideTowardsATargetGivesGlideRatioAndArrivalHeight() {
        // polar: minimum sink 1 m/s at 10 m/s, 3 m/s at 20 m/s, for 100 kg; best glide at 12.25 m/s
        prefs.setPolarData("\"test\",10,-1,20,-3,100");
        prefs.setFlightMassKg(100f);
        prefs.setMcCreadyMpS(0f);
        // the target lies 5 km east, at 200 m
        prefs.setHomeName("Target");
        prefs.setHomeLatDeg(LAT);
        prefs.setHomeLongDeg(LON + 5000 / (111195.0 * Math.cos(Math.toRadians(LAT))));
        prefs.setHomeElevM(200f);
        prefs.setTakeoffAsHome(false);
        startService();
        fc.appState.setQnh(1013.25f);
        seconds(10, 0, 0, 0f);
        // true airspeed: the polar's speeds grow with the density factor (about 1.05 at 1000 m)
        assertTrue(sample().densityFactor > 1.03f);
        assertEquals(12.25f * sample().densityFactor, sample().bestGlideSpeed, 0.05f);
        // glide east at 12 m/s, sinking 1.2 m/s: 10 to 1
        seconds(80, 12, 0, -1.2f);
        FlightSample s = sample();
        assertEquals(10f, s.glideRatio, 0.5f);
        float distance = s.avgY;
        assertEquals(5000 - east, distance, 30);
        float height = s.baroAltitude - 200f;
        assertEquals(height, s.avgX, 1f);
        assertEquals(distance / height, s.instGlideRatio, 0.5f);
        assertEquals(height - distance / 10f, s.varY, 25f);
    }
}
