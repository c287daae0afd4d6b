package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.settings2.SettingsStore;
import com.rennevik.totalvario.StartApp;
import de.deacbwing.totalvario.beta.R;

/** Job 18: a pitot temperature curve recorded into the service's trainer is accepted into cfg/pit.db and applied. */
@RunWith(RobolectricTestRunner.class)
public class PitotCompActivityTest {

  @Before
  public void device() {
    StartApp.newDevice();
    SettingsStore.open(RuntimeEnvironment.getApplication(), "test").setFirstStartDone(true);
  }

  @After
  public void off() {
    System.clearProperty("robolectric.bindRealServices");
  }

  @Test
  public void acceptedCurveIsStoredAndApplied() {
    PitotCompActivity a = Robolectric.buildActivity(PitotCompActivity.class).setup().get();
    StartApp.run(() -> a.service != null && a.pitotCurve != null, 5000);
    assertNotNull("service bound", a.service);
    // the flight computer feeds the trainer while the sensor warms: pressure offset rises 2 Pa per degree
    for (float t = 15f; t <= 30f; t += 0.5f) {
      a.pitotCurve.addPoint(t, (t - 15f) * 2f);
    }
    assertTrue(a.pitotCurve.hasSufficientRange());

    a.findViewById(R.id.accept).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StartApp.idle();

    assertTrue(new File(a.getAppPreferences().getCfgDir(), "pit.db").isFile());
    // the service's applied curve now corrects a sensor at 25 °C zeroed at 20 °C by 10 Pa
    assertEquals(10f, a.service.inputBuffer.deltaBetween(25f, 20f), 0.01f);
  }
}
