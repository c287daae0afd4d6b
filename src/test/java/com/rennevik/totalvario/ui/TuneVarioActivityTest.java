/*
 * Robolectric tests of the tune-vario screen. One feeds a simulated pressure sensor an alternating
 * stream until the screen offers a result, accepts it, and checks the stored variance falls in a
 * range. The other checks that an unreadable typed value and a NaN result each raise their own
 * warning dialog. Every test starts from a new device that has only the internal sensor enabled,
 * and the test closes that device afterwards.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import app.settings2.SettingsStore;
import app.ui.actions.TuneVarioUpdateTask;
import com.rennevik.totalvario.StartApp;
import de.deacbwing.totalvario.beta.R;

/** Tune vario measures the noise of the phone's pressure sensor and stores it as the filter variance. */
@RunWith(RobolectricTestRunner.class)
public class TuneVarioActivityTest {

  SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
  /**
   * A shadow pressure sensor, registered with the sensor manager before each test so the screen
   * finds a barometer to listen to.
   */
  Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
  SettingsStore settings;

  @Before
  public void device() {
    StartApp.newDevice();
    shadowOf(sensors).addSensor(baro);
    settings = SettingsStore.open(RuntimeEnvironment.getApplication(), "test");
    settings.setFirstStartDone(true);
    settings.setEnableInternal(true);
    settings.setEnableExternal(false);
  }

  @After
  public void off() {
    StartApp.closeAll();
  }

  @Test
  public void aSteadyNoisyStreamIsMeasuredAndStored() {
    TuneVarioActivity a = StartApp.open(TuneVarioActivity.class, null);
    // Waits up to 5000 ms for the binding. The assert that follows turns a timeout into a clear
    // failure instead of a null pointer later.
    StartApp.run(() -> a.service != null, 5000);
    assertNotNull("service bound", a.service);
    // 0.9 lies outside the 0.01–0.3 range checked at the end, so that check can only pass if the
    // run's result replaced it.
    a.getSettingsManager().setInternalVarioVariance(0.9f);

    a.findViewById(R.id.StartButton).performClick();
    // Stops as soon as the result dialog appears, and otherwise after at most 150 samples.
    for (int i = 0; i < 150 && a.configDialog == null; i++) {
      // Even and odd samples differ by 0.03 hPa, which gives a steady noise of known size.
      float hPa = (i % 2 == 0) ? 1000.00f : 1000.03f;
      shadowOf(sensors).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder().setSensor(baro).setValues(new float[] {hPa}).build());
      // Lets about 100 ms pass per sample, so 150 samples span roughly 15 seconds.
      StartApp.run(() -> false, 100);
    }
    // Gives the dialog up to 2 more seconds if it comes after the last sample.
    StartApp.run(() -> a.configDialog != null, 2000);
    assertNotNull("result offered", a.configDialog);
    a.configDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StartApp.idle();

    float stored = a.getSettingsManager().getInternalVarioVariance();
    assertTrue("stored " + stored, stored > 0.01f && stored <= 0.3f);
  }

  @Test
  public void anUnreadableValueAndAResultWithoutDataAreWarnedAbout() {
    TuneVarioActivity a = StartApp.open(TuneVarioActivity.class, null);
    StartApp.run(() -> a.service != null, 5000);
    assertNotNull("service bound", a.service);
    // The value the bad entry must leave untouched.
    a.getSettingsManager().setInternalVarioVariance(0.2f);

    a.findViewById(R.id.ModifyButton).performClick();
    ((EditText) a.modifyDialog.findViewById(R.id.inputText)).setText(".");
    a.modifyDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StartApp.idle();
    assertEquals("Bad Data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    // A delta of 0 demands the exact old value.
    assertEquals(0.2f, a.getSettingsManager().getInternalVarioVariance(), 0f);

    // a run that got no deviation (NaN), handed to the screen as the sensors hand their result
    a.runOnUiThread(new TuneVarioUpdateTask(a, Float.NaN, 100L));
    StartApp.idle();
    // The NaN result must end in the no-data warning rather than in a result offer.
    assertEquals("No Data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
  }
}
