/*
 * Opens activities through StartApp with first start marked done, and waits with StartApp.run for
 * each to bind to the running service before acting. The vane wheel test picks a clip level from a
 * list dialog and checks that the stored factor, the label and the sampler's gain all become 0.20.
 * The debug test feeds a barometer reading into the flight data hub and waits for it to appear on
 * screen. enter() types a value into an input dialog and returns the dialog shown after OK. The
 * calibration test uses it to see a preset refused and then one stored.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.settings2.SettingsStore;
import app.settings3.BaseSettingsFragment;
import com.rennevik.totalvario.StartApp;
import com.rennevik.totalvario.preferences.PreferenceActivity;
import de.deacbwing.totalvario.beta.R;

/** The vane wheel check and the debug screen, bound to the running service. */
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
    StartApp.closeAll();
  }

  @Test
  public void clipLevelPickedOnTheVaneWheelScreenReachesTheSensor() {
    settings.setSpeedSensorType(1);
    VaneWheelActivity a = StartApp.open(VaneWheelActivity.class, null);
    // Waits up to 5000 ms for the binding and for the sampler that the clip level goes to.
    StartApp.run(() -> a.service != null && a.service.brightnessController.sampler != null, 5000);
    assertNotNull("service bound", a.service);

    a.findViewById(R.id.TextViewClip).performClick();
    // Item 3 of the list is the 20 % level, as the factor and label below show.
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
    StartApp.idle();

    assertEquals(0.20f, settings.getClipFactor(), 1e-6f);
    assertEquals("Clip Level:  20 %", ((TextView) a.findViewById(R.id.TextViewClip)).getText().toString());
    // The gain may change after the dialog closes, so it is polled for up to 2000 ms before the
    // exact check.
    StartApp.run(() -> a.service.brightnessController.sampler.gain == 0.20f, 2000);
    assertEquals(0.20f, a.service.brightnessController.sampler.gain, 1e-6f);
  }

  @Test
  public void debugScreenShowsThePressureFedToTheFlightComputer() {
    DebugActivity a = StartApp.open(DebugActivity.class, null);
    StartApp.run(() -> a.service != null && a.service.flightDataHub != null, 5000);
    // Only the 1000.0 hPa argument is checked; the screen shows it with two decimals.
    a.service.flightDataHub.onBarometer(0.5f, 1000.0f, 2, 1);
    TextView baro = a.findViewById(R.id.TextView6);
    // The text is polled rather than read once, since the screen may update later.
    StartApp.run(() -> baro.getText().toString().contains("1000.00 hPa"), 5000);
    assertEquals(true, baro.getText().toString().contains("1000.00 hPa"));
  }

  static AlertDialog enter(Preference pref, String value) {
    pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.inputText)).setText(value);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StartApp.idle();
    // Returns the latest dialog after OK, which is the error dialog if the value was refused.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void speedCalibrationPresetOutsideItsRangeIsRefused() {
    settings.setEnableAirSpeed(true);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceActivity.class).putExtra("FRAGMENT_TAG", "ConfigPreferences");
    PreferenceActivity screen = StartApp.open(PreferenceActivity.class, intent);
    StartApp.idle();
    BaseSettingsFragment config = (BaseSettingsFragment) screen.getFragmentManager().findFragmentByTag("ConfigPreferences");
    Preference preset = config.findPreference("pref_calibPreset");

    // 2.0 lies above the 0.7 to 1.5 range, so it is refused with this message.
    AlertDialog error = enter(preset, "2.0");
    assertEquals("Enter a value between 0.7 and 1.5", shadowOf(error).getMessage().toString());
    enter(preset, "1.2");
    // 1.2 lies inside the range and is stored as the speed calibration.
    assertEquals(1.2f, config.preferenceStore.getSpeedCalibration(), 1e-6f);
  }
}
