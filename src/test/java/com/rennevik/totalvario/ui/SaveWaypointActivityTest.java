/*
 * Checks SaveWaypointActivity against a .cup file that holds only the header line, with settings
 * pointing at it and heights shown in feet. Real service binding is switched on so the activity
 * gets its service, and open() waits for that. The file is written asynchronously, so run()
 * advances the main looper and real time until the expected text appears or a deadline passes.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import app.settings2.AppState;
import app.settings2.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** A new waypoint saved into the .cup file, as the waypoint list's add button starts the editor. */
@RunWith(RobolectricTestRunner.class)
public class SaveWaypointActivityTest {

  static final String HEADER = "name,code,country,lat,lon,elev,style,rwdir,rwlen,freq,desc\n";

  Application app;
  File cup;

  @Before
  public void device() throws Exception {
    app = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // This Robolectric property lets bindService connect to the real service; it is cleared after
    // each test so other tests are not affected.
    System.setProperty("robolectric.bindRealServices", "true");
    cup = new File(AppState.getInstance(app).getWaypointsDir(), "mine.cup");
    cup.getParentFile().mkdirs();
    Files.write(cup.toPath(), HEADER.getBytes(StandardCharsets.UTF_8));
    SettingsStore settings = SettingsStore.open(app, "test");
    settings.setFirstStartDone(true);
    settings.setWaypointFile(cup.getPath());
    settings.setHeightUnit(1); // feet
  }

  @After
  public void off() {
    System.clearProperty("robolectric.bindRealServices");
  }

  SaveWaypointActivity open() {
    // The extras give the position 46.5°, 7.25° and an altitude of 609.6 m.
    Intent intent = new Intent(app, SaveWaypointActivity.class).putExtra("Filename", cup.getPath())
        .putExtra("LatiDeg", 46.5).putExtra("LongDeg", 7.25).putExtra("AltiM", 609.6f);
    SaveWaypointActivity a = Robolectric.buildActivity(SaveWaypointActivity.class, intent).setup().get();
    run(() -> a.service != null, 10000);
    return a;
  }

  @Test
  public void savesTheWaypointWithItsElevationInMetres() throws Exception {
    SaveWaypointActivity a = open();
    assertEquals("2000", a.elevText.getText().toString()); // 609.6 m shown in feet
    a.nameText.setText("Top");
    // 1000 ft × 0.3048 = 304.8 m, which is written rounded as 305m.
    a.elevText.setText("1000");
    a.confirmButton.performClick();
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    // 46.5° is written as 46°30.000', i.e. 4630.000N; 7.25° becomes 00715.000E with three degree
    // digits. The code is taken from the field the activity filled in.
    String line = "\"Top\",\"" + a.codeText.getText() + "\",\"\",4630.000N,00715.000E,305m,3,,,,\"\"";
    run(() -> read().contains(line), 10000);
    // The file ends up as the header plus exactly one new line.
    assertEquals(HEADER + line + "\n", read());
  }

  @Test
  public void refusesAnEmptyName() throws Exception {
    SaveWaypointActivity a = open();
    a.nameText.setText("");
    a.confirmButton.performClick();
    assertFalse(a.isFinishing());
    AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(warning.isShowing());
    assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString().contains("Waypoint name is empty."));
    // A condition that never holds just runs the looper for about half a second, giving any write
    // time to appear.
    run(() -> false, 500);
    assertEquals(HEADER, read());
  }

  String read() {
    try {
      return new String(Files.readAllBytes(cup.toPath()), StandardCharsets.UTF_8);
    } catch (Exception e) {
      // A read failure returns an empty string, so a polling caller keeps waiting.
      return "";
    }
  }

  static void run(BooleanSupplier done, long ms) {
    long end = System.currentTimeMillis() + ms;
    // Each round advances the looper clock 50 ms and sleeps 50 ms of real time; on timeout it
    // returns quietly and leaves the check to the caller.
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try { Thread.sleep(50); } catch (InterruptedException e) { return; }
    }
  }
}
