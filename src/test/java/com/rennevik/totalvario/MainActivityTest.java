/*
 * Launches MainActivity under Robolectric through the StartApp helpers. Before each test a new
 * device is set up, and after each test every opened activity is closed. The tests cover the first
 * start: the terms, installing the data files and binding the service, then a second start that
 * skips all of this. They also cover the flight screen's gauges, screen saver and quick menu, the
 * smartMenu rule for when settings may open, and replay of demo.fdr with pause.
 */
package com.rennevik.totalvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.ballistics.FlightSample;
import app.settings2.SettingsStore;
import com.rennevik.totalvario.preferences.PreferenceActivity;
import com.rennevik.totalvario.ui.AboutActivity;
import com.rennevik.totalvario.ui.BlackActivity;

/** Jobs 1, 2 and 6: MainActivity and MainService as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * The first start installs its data here, on the external storage that newDevice marks as
   * mounted.
   */
  final File appDir = new File(Environment.getExternalStorageDirectory(), "TotalVario");

  @Before
  public void device() {
    // Tests share one JVM, so the storage state and the process-wide singletons are reset before
    // each test.
    StartApp.newDevice();
  }

  @After
  public void off() {
    // Finishing and destroying every opened activity unbinds the services, so their threads do not
    // reach into the next test.
    StartApp.closeAll();
  }

  MainActivity launch(Intent intent) {
    return StartApp.open(MainActivity.class, intent);
  }

  /** A user who went through the first start before, with the quick menus always allowed. */
  SettingsStore returningUser() {
    // With both permissions granted in advance, nothing is asked at launch; smartMenu 3 allows the
    // quick menus whether flying or not.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    SettingsStore s = SettingsStore.open(app, "test");
    s.setFirstStartDone(true);
    s.setSmartMenu(3);
    return s;
  }

  @Test
  public void firstStartInstallsTheDataAndASecondStartSkipsIt() {
    MainActivity main = launch(null);
    // On a first start MainActivity opens AboutActivity for a result, and no service is bound
    // until the terms are accepted.
    ShadowActivity.IntentForResult terms = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(AboutActivity.class.getName(), terms.intent.getComponent().getClassName());
    assertNull(main.service);

    // acceptTerms confirms the terms, grants the permissions and OKs the first-start dialogs until
    // the service is bound, or until 10 s pass.
    StartApp.acceptTerms(main, StartApp.open(AboutActivity.class, terms.intent), terms);

    assertNotNull("service bound", main.service);
    assertTrue(new File(appDir, "FDR/demo.fdr").length() > 1000);
    assertTrue(new File(appDir, "Waypoints/mywaypoints.cup").isFile());
    // The Polars folder ends up with eight entries.
    assertEquals(8, new File(appDir, "Polars").list().length);
    assertTrue(new File(appDir, "cfg/pit.db").isFile());
    SettingsStore s = main.getSettingsManager();
    assertTrue(s.isFirstStartDone());
    assertEquals(new File(appDir, "Waypoints/mywaypoints.cup").getAbsolutePath(), s.getWaypointFile());

    // Draining the activities the first start queued means the assertion below sees only what the
    // second launch starts.
    while (shadowOf(main).getNextStartedActivityForResult() != null) { } // what the first start opened
    MainActivity again = launch(null);
    assertNull("no terms again", shadowOf(again).getNextStartedActivityForResult());
    StartApp.run(() -> again.service != null, 5000);
    assertNotNull(again.service);
  }

  @Test
  public void flightScreenDrawsTheSamplesOpensQuickMenusAndTheScreenSaver() {
    SettingsStore s = returningUser();
    // The screen saver is switched on with a one-second delay, so BlackActivity should start
    // within the 3 s wait below.
    s.setAutoBlackSwitch(3);
    s.setAutoBlackSec(1);
    MainActivity main = launch(null);
    // Polls the looper for up to 5 s until the height gauge has received a sample.
    StartApp.run(() -> main.heightView.unitModel != null, 5000);
    assertNotNull("vario gauge fed", main.varioView.unitModel);
    assertNotNull("height gauge fed", main.heightView.unitModel);
    assertTrue(main.clockView.unitModel.timeMs > 0);

    StartApp.run(() -> shadowOf(app).peekNextStartedActivity() != null, 3000);
    Intent black = shadowOf(app).getNextStartedActivity();
    assertEquals("screen saver after autoBlackSec", BlackActivity.class.getName(), black.getComponent().getClassName());

    // With smartMenu 3, tapping the height gauge opens PreferenceActivity on the QuickPrepare
    // screen.
    main.heightView.performClick();
    Intent quick = shadowOf(app).getNextStartedActivity();
    assertEquals(PreferenceActivity.class.getName(), quick.getComponent().getClassName());
    assertEquals("QuickPrepare", quick.getStringExtra("FRAGMENT_TAG"));
  }

  @Test
  public void quickMenusFollowTheSmartMenuSetting() {
    // Without the permissions no service runs, so isSettingsAllowed depends only on smartMenu and
    // the flying flag set in each case.
    SettingsStore.open(app, "test").setFirstStartDone(true); // permissions not granted yet: no service runs
    MainActivity main = launch(null);
    // smartMenu: 0 never, 1 only in flight, 2 only on the ground, 3 always
    int[][] cases = {{0, 0, 0}, {0, 1, 0}, {1, 0, 0}, {1, 1, 1}, {2, 0, 1}, {2, 1, 0}, {3, 0, 1}, {3, 1, 1}};
    for (int[] c : cases) {
      main.getSettingsManager().setSmartMenu(c[0]);
      main.getAppState().setFlying(c[1] == 1);
      assertEquals("smartMenu " + c[0] + " ready " + c[1], c[2] == 1, main.isSettingsAllowed());
    }
  }

  @Test
  public void replayOfDemoFdrMovesVarioAndHeightAndPauseHoldsThem() throws Exception {
    returningUser();
    File demo = new File(appDir, "FDR/demo.fdr");
    demo.getParentFile().mkdirs();
    // The asset is copied to storage so that the VIEW intent can point at a file Uri, the way a
    // file manager would open it.
    try (InputStream in = app.getAssets().open("demo.fdr"); FileOutputStream out = new FileOutputStream(demo)) {
      in.transferTo(out);
    }
    MainActivity main = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(demo)));
    StartApp.run(() -> main.replayDialog != null && main.replayDialog.isShowing(), 5000);
    assertTrue("replay dialog", main.replayDialog.isShowing());

    main.playButton.performClick();
    // Waits up to 10 s for replayed samples whose averaged vario has passed 1.5 m/s.
    StartApp.run(() -> main.varioView.unitModel != null && main.varioView.unitModel.isReplay
        && main.varioView.unitModel.averagedVario > 1.5f, 10000);
    FlightSample shown = main.heightView.unitModel;
    // demo.fdr climbs at 2.0 m/s from 1000 m (QNH 1013.25 hPa) for 60 s
    assertEquals(2.0f, main.varioView.unitModel.averagedVario, 0.3f);
    // The window from 995 to 1125 m brackets the 1000 m start and the 1120 m reached after 60 s at
    // 2 m/s.
    assertTrue("altimeter " + shown.baroAltitude, shown.baroAltitude > 995f && shown.baroAltitude < 1125f);

    main.pauseButton.performClick();
    // A condition that is never true makes run wait the full time; the altitude is read after 1 s,
    // then compared again after a further 1.5 s.
    StartApp.run(() -> false, 1000);
    float held = main.heightView.unitModel.baroAltitude;
    StartApp.run(() -> false, 1500);
    assertEquals("paused", held, main.heightView.unitModel.baroAltitude, 0.01f);
    // The pause button turns disabled once the replay is paused.
    assertFalse(main.pauseButton.isEnabled());
  }
}
