/*
 * Robolectric tests of the waypoint list, run with real services bound and a four-waypoint .cup
 * file written into the app's waypoint directory before each test. A simulated GPS fix at 46.5 N
 * 7.0 E drives distance sorting. One test covers sorting, the landable and name filters, and
 * setting a target whose distance then shows in the service's telemetry. Others cover delete and
 * undo rewriting the file, and reading rows without a description column. Waits go through run,
 * which advances the main looper while real time passes.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import app.geometry.AngleMath;
import app.settings2.AppState;
import app.settings2.SettingsStore;
import app.waypoint.Waypoint;
import com.rennevik.totalvario.MainService;
import de.deacbwing.totalvario.beta.R;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The waypoint list as the waypoint settings start it, on a .cup file of four waypoints. */
@RunWith(RobolectricTestRunner.class)
public class WaypointSelectActivityTest {

  /**
   * Rows are in alphabetical order; latitude and longitude are degrees followed by minutes. From
   * the fix, Near Hill is 1' north (about 1853 m), Field East 5' east (about 6.4 km), Alp Pass 5'
   * south and 5' west (about 11.3 km), and Far Strip 10' north (about 18.5 km). Only the rows with
   * style 5 and 3 survive the landable filter.
   */
  static final String CUP = "name,code,country,lat,lon,elev,style,rwdir,rwlen,freq,desc\n"
      + "\"Alp Pass\",\"AP\",\"CH\",4625.000N,00655.000E,2000m,6,,,,\"\"\n"
      + "\"Far Strip\",\"FS\",\"CH\",4640.000N,00700.000E,500m,5,,,,\"\"\n"
      + "\"Field East\",\"FE\",\"CH\",4630.000N,00705.000E,450m,3,,,,\"\"\n"
      + "\"Near Hill\",\"NH\",\"CH\",4631.000N,00700.000E,900m,1,,,,\"\"\n";

  Application app;
  File cup;
  SettingsStore settings;

  @Before
  public void device() throws Exception {
    app = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Makes the activity bind a real MainService, whose telemetry the target check reads.
    System.setProperty("robolectric.bindRealServices", "true");
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // GPS must be enabled for the simulated fixes to be delivered.
    shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    cup = new File(AppState.getInstance(app).getWaypointsDir(), "alps.cup");
    cup.getParentFile().mkdirs();
    Files.write(cup.toPath(), CUP.getBytes(StandardCharsets.UTF_8));
    settings = SettingsStore.open(app, "test");
    settings.setFirstStartDone(true);
    // Points the list at the file just written.
    settings.setWaypointFile(cup.getPath());
  }

  @After
  public void off() {
    // Cleared so real-service binding does not carry over into other test classes in the same JVM.
    System.clearProperty("robolectric.bindRealServices");
  }

  WaypointSelectActivity open() {
    Intent intent = new Intent(app, WaypointSelectActivity.class).putExtra("MODE", "manage").putExtra("HINT", "Waypoints");
    WaypointSelectActivity a = Robolectric.buildActivity(WaypointSelectActivity.class, intent).setup().get();
    // The list fills after setup, so this waits up to 10 s for all four rows.
    run(() -> a.adapter.getCount() == 4, 10000);
    return a;
  }

  @Test
  public void sortsByDistanceFromTheFixFiltersAndSetsTheTarget() {
    WaypointSelectActivity a = open();
    // Unsorted, rows keep file order.
    assertEquals(Arrays.asList("Alp Pass", "Far Strip", "Field East", "Near Hill"), names(a));

    // gps() always returns true, so each poll sends a new fix until sorting becomes possible.
    run(() -> gps() && a.sortCheckBox.isEnabled(), 20000);
    assertTrue(a.sortCheckBox.isEnabled());

    a.sortCheckBox.performClick();
    run(() -> names(a).get(0).equals("Near Hill"), 5000);
    // Ascending distance, as derived for the file's rows.
    assertEquals(Arrays.asList("Near Hill", "Field East", "Alp Pass", "Far Strip"), names(a));
    assertEquals(1853f, a.adapter.getItem(0).distance, 5f); // one minute of latitude

    a.onlyLandableCheckBox.performClick();
    run(() -> names(a).size() == 2, 5000);
    assertEquals(Arrays.asList("Field East", "Far Strip"), names(a));

    a.filterButton.performClick();
    AlertDialog find = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) find.findViewById(R.id.inputText)).setText("fi");
    find.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Of Field East and Far Strip, only Field East contains "fi" (ignoring case).
    run(() -> names(a).size() == 1, 5000);
    assertEquals(Arrays.asList("Field East"), names(a));

    MainService service = a.service;
    shadowOf(a.listView).performItemClick(0);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Set Target
    // A store opened under another name still sees the chosen target.
    assertEquals("Field East", SettingsStore.open(app, "check").getHomeName());
    // The fix-to-Field East distance: 5' of longitude at 46.5 N, about 6.4 km.
    float distance = AngleMath.distance(46.5, 7.0, 46.5, 7.0 + 5.0 / 60.0);
    // Fixes keep being sent until the telemetry reflects the new target, to within 20 m.
    run(() -> gps() && Math.abs(service.flightDataHub.lastTelemetrySample.avgY - distance) < 20f, 10000);
    assertEquals(distance, service.flightDataHub.lastTelemetrySample.avgY, 20f);
  }

  @Test
  public void deleteThenUndoKeepsTheFile() throws Exception {
    WaypointSelectActivity a = open();
    // Position 1 in the unsorted list.
    a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, null, 1, 1); // Far Strip
    a.deleteButton.performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Header plus three rows makes four lines; waits for both the file and the list to drop the
    // row.
    run(() -> lines().size() == 4 && a.adapter.getCount() == 3, 10000);
    assertTrue(!lines().contains("\"Far Strip\",\"FS\",\"CH\",4640.000N,00700.000E,500m,5,,,,\"\""));

    // 0 is View.VISIBLE.
    assertEquals(0, a.undoButton.getVisibility());
    a.undoButton.performClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Back to the header plus four rows.
    run(() -> lines().size() == 5, 10000);
    // Compared as sets, so the order of the restored rows is not checked.
    assertEquals(new HashSet<>(Arrays.asList(CUP.split("\n"))), new HashSet<>(lines()));
  }

  @Test
  public void readsAFileWithoutDescriptionColumnWhoseLastFieldIsEmpty() throws Exception {
    // name,...,freq: every line ends with the empty frequency field
    Files.write(cup.toPath(), CUP.replace(",desc", "").replace(",\"\"\n", "\n").getBytes(StandardCharsets.UTF_8));
    // With the header shortened and the trailing "" removed, each row ends on an empty field, and
    // all four names must still load in file order.
    assertEquals(Arrays.asList("Alp Pass", "Far Strip", "Field East", "Near Hill"), names(open()));
  }

  /** The phone's GPS reports the pilot at 46.5 N 7.0 E. */
  boolean gps() {
    // A new fix is built on each call with the current wall and elapsed time, so every poll
    // delivers a fresh location.
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(46.5);
    fix.setLongitude(7.0);
    fix.setAltitude(700);
    fix.setAccuracy(5);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    return true;
  }

  List<String> lines() {
    try {
      // A missing or unreadable file reads as no lines, so wait loops keep polling instead of
      // throwing.
      return Files.readAllLines(cup.toPath(), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return new ArrayList<>();
    }
  }

  static List<String> names(WaypointSelectActivity a) {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < a.adapter.getCount(); i++) {
      names.add(a.adapter.getItem(i).name);
    }
    return names;
  }

  /** Lets the main looper run, in step with real time for the app's own threads, until done. */
  static void run(BooleanSupplier done, long ms) {
    // On timeout it just returns; callers assert afterwards to report the failure.
    long end = System.currentTimeMillis() + ms;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      // Each step advances the looper by 50 ms and sleeps 50 ms, keeping looper time in step with
      // the app's own threads.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      // An interrupt ends the wait early.
      try { Thread.sleep(50); } catch (InterruptedException e) { return; }
    }
  }
}
