/*
 * Opens BlackActivity with the smart-click count set to 3 and waits for its service to bind in the
 * paused state. It then checks that MainActivity is started on the third logo tap and not before.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings2.SettingsStore;
import com.rennevik.totalvario.MainActivity;
import com.rennevik.totalvario.StartApp;
import de.deacbwing.totalvario.beta.R;

/** The screen saver the service starts ends with the set number of taps on the logo. */
@RunWith(RobolectricTestRunner.class)
public class BlackActivityTest {

  final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void device() {
    StartApp.newDevice();
  }

  @After
  public void off() {
    StartApp.closeAll();
  }

  @Test
  public void tapsOnTheLogoBringTheFlightScreenBack() {
    SettingsStore s = SettingsStore.open(app, "test");
    s.setFirstStartDone(true);
    // Sets the number of taps the logo needs: with 3, two taps start nothing and the third brings
    // MainActivity back.
    s.setSmartClicks(3);
    BlackActivity black = StartApp.open(BlackActivity.class, null);
    StartApp.run(() -> black.service != null, 5000);
    assertTrue("service paused while black", black.service.paused);

    black.logoView1.performClick();
    black.logoView1.performClick();
    // peek reads the queue without removing anything; null here means the first two taps started
    // no activity.
    assertEquals(null, shadowOf(app).peekNextStartedActivity());
    black.logoView1.performClick();
    Intent main = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
  }
}
