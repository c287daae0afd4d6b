/*
 * Reaches StatisticsActivity in two ways: by replaying the bundled demo recording through a
 * running MainService and its flight controller, and by passing a hand-built FlightSnapshot
 * straight to showStatistics. Both check formatted lines of informationView; the second also
 * checks that sharing sends statisticsText as plain text.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ballistics.FlightSnapshot;
import app.bluetooth2.VarioLinkFixture;
import com.rennevik.totalvario.MainService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The flight statistics screen as the flight settings start it. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {

  @Test
  public void showsAFlightReplayedThroughTheFlightController() throws Exception {
    VarioLinkFixture f = new VarioLinkFixture();
    f.prefs.setEnableExternal(false);
    MainService service = f.startService();
    // With the external link off, the fixture starts the service and serves bindings so the
    // activity can reach it.
    f.serveBindings();
    File fdr = new File(service.appState.getFdrDir(), "demo.fdr");
    fdr.getParentFile().mkdirs();
    try (InputStream in = f.app.getAssets().open("demo.fdr")) { Files.copy(in, fdr.toPath()); }

    ActivityController<StatisticsActivity> controller =
        Robolectric.buildActivity(StatisticsActivity.class).setup();
    StatisticsActivity a = controller.get();
    a.onWindowFocusChanged(true);
    // Setting the replay file in the shared app state starts the replay; the test waits until the
    // controller reports it is replaying.
    service.appState.setReplayFile(fdr.getAbsolutePath());
    assertTrue(VarioLinkFixture.await(() -> service.flightDataHub.replaying));
    // A faster replay speed lets the statistics fill in within the wait.
    service.appState.setReplaySpeed(20);

    // Waits until the statistics include the ground speed line, so the text below is complete.
    assertTrue(VarioLinkFixture.await(() -> a.statisticsText.contains("GND Speed")));
    String text = a.informationView.getText().toString();
    assertTrue(text, text.startsWith("\nFlying (Replay)"));
    assertTrue(text, text.contains("GPS 47\u00b015.000' N 11\u00b018."));
    assertTrue(text, text.contains(" GND Speed: max 32.4 km/h"));
    f.stopService();
  }

  @Test
  public void showsTheLastFlightAndSharesItAsText() throws Exception {
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("text/plain");
    ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);

    ActivityController<StatisticsActivity> controller =
        Robolectric.buildActivity(StatisticsActivity.class).setup();
    controller.get().onWindowFocusChanged(true);
    StatisticsActivity a = controller.get();

    FlightSnapshot s = new FlightSnapshot();
    s.cycleTickMs = 1700000000L;      // takeoff, s
    s.switchOnMs = 5400;              // duration, s
    s.timestampMs = 1700005400000L;
    s.latDeg = 46.5; s.longDeg = 7.25; s.altM = 1500;
    s.latDegB = 46.25; s.longDegB = 7.5; s.altMB = 600;
    s.tempSensorC = 15f;              // max ground speed, m/s
    s.tasMpS = 2500f;                 // max GPS altitude, m
    s.pitotValueA = 3.5f; s.pitotValueB = -2.5f; s.pitotValueC = 2f; s.pitotValueD = -1f;
    // Expected from these values: 5400 s shows as 01:30:00; 600 − 1500 gives Alt Toff −900 m; 15
    // m/s × 3.6 = 54.0 km/h; 46.5° shows as 46°30.000'; pitotValueA 3.5 appears as the maximum
    // vario.
    a.showStatistics(s);
    // The view is updated through the main looper, so it is idled before the text is read.
    shadowOf(Looper.getMainLooper()).idle();

    String text = a.informationView.getText().toString();
    assertTrue(text, text.contains("Last flight"));
    assertTrue(text, text.contains("GPS 46\u00b030.000' N 7\u00b015.000' E 1500 m"));
    assertTrue(text, text.contains("GPS 46\u00b015.000' N 7\u00b030.000' E 600 m"));
    assertTrue(text, text.contains("  Duration: 01:30:00"));
    assertTrue(text, text.contains("  Alt Toff: -900 m"));
    assertTrue(text, text.contains(" GND Speed: max 54.0 km/h"));
    assertTrue(text, text.contains("   GPS Alt: max 2500 m"));
    assertTrue(text, text.contains("     Vario: max 3.5 m/s"));

    a.shareView.performClick();
    // The third share row sends the text inside a chooser; the wrapped intent carries
    // statisticsText unchanged.
    shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
    shadowOf(Looper.getMainLooper()).idle();
    Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(a.statisticsText, send.getStringExtra(Intent.EXTRA_TEXT));
  }
}
