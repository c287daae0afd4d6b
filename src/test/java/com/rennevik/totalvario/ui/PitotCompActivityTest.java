package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.ballistics.FlightController;
import app.ballistics.SensorState;
import app.settings2.AppState;
import app.settings2.SettingsStore;
import com.rennevik.totalvario.StartApp;
import de.deacbwing.totalvario.beta.R;

/**
 * Pitot readings of an internal (Bluefly) pitot at rising temperatures, recorded by the flight
 * computer while the screen analyses, are accepted into cfg/pit.db and change the compensated pressure.
 */
@RunWith(RobolectricTestRunner.class)
public class PitotCompActivityTest {

  final SensorState probe = new SensorState();
  FlightController fc;

  @Before
  public void device() {
    StartApp.newDevice();
    SettingsStore prefs = SettingsStore.open(RuntimeEnvironment.getApplication(), "");
    prefs.setFirstStartDone(true);
    prefs.setEnableAirSpeed(true);
    prefs.setSpeedSensorType(2);
  }

  @After
  public void off() {
    StartApp.closeAll();
  }

  /** The device sends a reading; the flight computer runs a frame; the screen gets the sample. */
  void reading(float temperature, float pitotPa) {
    probe.pitotTemperature = temperature;
    probe.rawPitotPressure = pitotPa;
    fc.onExternalSensor(probe, null);
    fc.update();
    StartApp.idle();
  }

  void ok() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StartApp.idle();
  }

  /** The screen opens with its service; a Bluefly pitot vario is connected (the device link sets these), zeroed at 15 °C. */
  AppState connect(PitotCompActivity a) {
    StartApp.run(() -> a.service != null && a.service.flightDataHub != null, 5000);
    fc = a.service.flightDataHub;
    AppState link = a.getAppState();
    link.setDeviceConnected(true);
    link.setDeviceType(2);
    probe.sensorType = 2;
    probe.pressure = 1013.25f;
    probe.pitotZeroTemperature = 15f;
    for (int i = 0; i < 10; i++) reading(25f, 20f); // the first frames work out the air density
    return link;
  }

  @Test
  public void curveRecordedAtRisingTemperaturesIsStoredAndApplied() {
    PitotCompActivity a = StartApp.open(PitotCompActivity.class, null);
    AppState link = connect(a);
    assertEquals("no curve yet: raw pressure", 20f, fc.lastTelemetrySample.pitotPressure, 0.01f);

    a.findViewById(R.id.start).performClick();
    link.removeActiveItem("PitotZeroing"); // the device reports its zeroing done
    StartApp.idle();
    // the sensor warms up: its offset rises 2 Pa per degree
    for (float t = 15f; t <= 30f; t += 0.5f) reading(t, (t - 15f) * 2f);
    assertTrue("enough range", a.curveReady);
    a.findViewById(R.id.close).performClick(); // "Confirm"
    ok();
    a.findViewById(R.id.accept).performClick();
    ok();

    assertTrue(new File(link.getCfgDir(), "pit.db").isFile());
    // the same reading at 25 °C is now compensated by the 20 Pa offset
    reading(25f, 20f);
    assertEquals(0f, fc.lastTelemetrySample.pitotPressure, 0.5f);
  }

  @Test
  public void storedCurveWithAnIncompleteLineIsLoadedAtStartAndApplied() throws Exception {
    // cfg/pit.db from an earlier session: 2 Pa per degree from 15 °C, with two incomplete lines among the good ones
    File cfg = AppState.getInstance(RuntimeEnvironment.getApplication()).getCfgDir();
    cfg.mkdirs();
    StringBuilder db = new StringBuilder();
    for (int t = 10; t <= 40; t++) {
      db.append(t).append(".0|").append(2 * (t - 15)).append(".0\n");
      if (t == 20) db.append("20.5|\n21.5\n");
    }
    Files.write(new File(cfg, "pit.db").toPath(), db.toString().getBytes());
    connect(StartApp.open(PitotCompActivity.class, null));
    // the reading at 25 °C is compensated by the stored 20 Pa offset
    assertEquals(0f, fc.lastTelemetrySample.pitotPressure, 0.5f);
  }
}
