package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.settings2.SettingsStore;
import com.rennevik.totalvario.StartApp;
import de.deacbwing.totalvario.beta.R;

/** Job 18: the vane wheel check and the debug screen, bound to the running service. */
@RunWith(RobolectricTestRunner.class)
public class AirspeedScreensTest {

  SettingsStore settings;

  @Before
  public void device() {
    StartApp.newDevice();
    settings = SettingsStore.open(RuntimeEnvironment.getApplication(), "test");
    settings.setFirstStartDone(true);
  }

  @After
  public void off() {
    System.clearProperty("robolectric.bindRealServices");
  }

  @Test
  public void clipLevelPickedOnTheVaneWheelScreenReachesTheSensor() {
    settings.setSpeedSensorType(1);
    VaneWheelActivity a = Robolectric.buildActivity(VaneWheelActivity.class).setup().get();
    StartApp.run(() -> a.service != null && a.service.brightnessController.sampler != null, 5000);
    assertNotNull("service bound", a.service);

    a.findViewById(R.id.TextViewClip).performClick();
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
    StartApp.idle();

    assertEquals(0.20f, settings.getClipFactor(), 1e-6f);
    assertEquals("Clip Level:  20 %", ((TextView) a.findViewById(R.id.TextViewClip)).getText().toString());
    StartApp.run(() -> a.service.brightnessController.sampler.gain == 0.20f, 2000);
    assertEquals(0.20f, a.service.brightnessController.sampler.gain, 1e-6f);
  }

  @Test
  public void debugScreenShowsThePressureFedToTheFlightComputer() {
    DebugActivity a = Robolectric.buildActivity(DebugActivity.class).setup().get();
    StartApp.run(() -> a.service != null && a.service.flightDataHub != null, 5000);
    a.service.flightDataHub.onBarometer(0.5f, 1000.0f, 2, 1);
    TextView baro = a.findViewById(R.id.TextView6);
    StartApp.run(() -> baro.getText().toString().contains("1000.00 hPa"), 5000);
    assertEquals(true, baro.getText().toString().contains("1000.00 hPa"));
  }
}
