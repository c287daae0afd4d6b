/*
 * Robolectric tests of the vario profile screen against the tone that DialState computes from
 * stored settings. The first test presses the up zone's plus button until the zone passes 0.6 m/s.
 * It then checks that the fast-up zone was kept above the up zone and that a 0.5 m/s climb goes
 * from tone state 2 to 0. The second test opens the screen once for each lift unit value the
 * settings screen lists.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.audio.tone.DialState;
import app.settings2.SettingsStore;
import com.rennevik.totalvario.StartApp;
import com.rennevik.totalvario.preferences.PreferenceActivity;

/** Moving a zone of the vario profile changes the tone the sound controller plays for a climb. */
@RunWith(RobolectricTestRunner.class)
public class VarioProfileActivityTest {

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

  /**
   * Builds a new DialState from the stored settings on each call, so it reflects every change made
   * since the last call. It returns the state after a single update with the given climb.
   */
  static int toneStateFor(SettingsStore settings, float climb) {
    DialState tone = new DialState();
    tone.load(settings);
    tone.update(climb);
    return tone.state;
  }

  @Test
  public void raisingTheUpZoneAboveAClimbSilencesItsUpTone() {
    VarioProfileActivity a = StartApp.open(VarioProfileActivity.class, null);
    // Precondition: with the starting settings, 0.5 m/s already sounds the up tone.
    assertEquals("up tone for 0.5 m/s", 2, toneStateFor(settings, 0.5f));

    // Capped at 200 clicks, so the loop ends even if a click stops moving the zone.
    for (int i = 0; i < 200 && settings.getUpOn() <= 0.6f; i++) {
      a.upControl.plusButton.performClick();
    }
    assertTrue("up zone moved to " + settings.getUpOn(), settings.getUpOn() > 0.6f);
    assertTrue("fast up kept above up", settings.getSharpUpOn() >= settings.getUpOn());
    assertEquals("no tone for 0.5 m/s", 0, toneStateFor(settings, 0.5f));
  }

  @Test
  public void opensInEveryLiftUnitTheSettingsOffer() {
    // The extra selects which preference screen the activity shows, and the same tag finds it as a
    // fragment.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceActivity.class)
        .putExtra("FRAGMENT_TAG", "SettingsPreferences");
    PreferenceFragment screen = (PreferenceFragment) StartApp.open(PreferenceActivity.class, intent)
        .getFragmentManager().findFragmentByTag("SettingsPreferences");
    // Each entry value is parsed as an int. A non-numeric entry would throw NumberFormatException
    // and fail the test.
    for (CharSequence unit : ((ListPreference) screen.findPreference("pref_liftUnit")).getEntryValues()) {
      settings.setLiftUnit(Integer.parseInt(unit.toString()));
      // A new screen is opened for each unit. The only check is that its up control was built.
      assertNotNull("lift unit " + unit, StartApp.open(VarioProfileActivity.class, null).upControl);
    }
  }
}
