/*
 * Opens MainActivity and AboutActivity through StartApp on a fresh device and closes them after
 * each test. The first test follows the first-start path: MainActivity launches the terms screen
 * for a result, and that intent opens AboutActivity. Cancelling is passed back by hand, so
 * MainActivity finishes with first start still not done. The second test marks first start done,
 * then uses enter() to try two developer passwords, checking the dialog title, the activity state
 * and AppState.recording.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.settings2.AppState;
import app.settings2.SettingsStore;
import com.rennevik.totalvario.MainActivity;
import com.rennevik.totalvario.StartApp;
import de.deacbwing.totalvario.beta.R;

/** The terms on first start and the developer-mode password. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

  @Before
  public void device() {
    StartApp.newDevice();
  }

  @After
  public void off() {
    StartApp.closeAll();
  }

  @Test
  public void decliningTheTermsLeavesTheApp() {
    MainActivity main = StartApp.open(MainActivity.class, null);
    ShadowActivity.IntentForResult terms = shadowOf(main).getNextStartedActivityForResult();
    AboutActivity about = StartApp.open(AboutActivity.class, terms.intent);
    // Confirms any dialogs shown on open before the button is checked.
    StartApp.okDialogs();
    assertEquals(View.VISIBLE, about.findViewById(R.id.CancelButton).getVisibility());

    about.findViewById(R.id.CancelButton).performClick();
    assertTrue(about.isFinishing());
    // Robolectric does not route activity results by itself, so the result code and data are
    // handed to MainActivity here.
    shadowOf(main).receiveResult(terms.intent, shadowOf(about).getResultCode(), shadowOf(about).getResultIntent());
    assertTrue(main.isFinishing());
    assertFalse(main.getSettingsManager().isFirstStartDone());
  }

  @Test
  public void developerModeNeedsTheRightPassword() {
    SettingsStore.open(RuntimeEnvironment.getApplication(), "test").setFirstStartDone(true);
    AppState.getInstance(RuntimeEnvironment.getApplication()).setDeveloperMode(false);
    AboutActivity about = StartApp.open(AboutActivity.class, null);
    // With first start done, the confirm button is hidden.
    assertEquals(View.GONE, about.findViewById(R.id.ConfirmButton).getVisibility());

    enter(about, "12345678901234");
    assertEquals("Wrong Password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    // A wrong password leaves the activity open and developer mode off.
    assertFalse(about.isFinishing());
    assertFalse(AppState.recording);

    enter(about, "00000000000000");
    assertTrue(about.isFinishing());
    assertTrue("developer mode", AppState.recording);
  }

  /** Five taps on the logo, then the password and OK. */
  static void enter(AboutActivity about, String password) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // a pause between two tries
    View developer = about.findViewById(R.id.developer);
    // Five taps in a row open the password dialog.
    for (int i = 0; i < 5; i++) developer.performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) dialog.findViewById(R.id.inputText)).setText(password);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the work posted by OK before the caller checks the result.
    StartApp.idle();
  }
}
