/*
 * Drives the companion-app picker and then the flight screen in one test. Two launcher activities
 * are registered with the package manager, and the picker lists only the one it matches. A tap on
 * that row stores its component and finishes the picker. MainActivity, once its service is bound,
 * then starts that stored component. StartApp.newDevice and StartApp.closeAll run around each
 * test.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import app.settings2.SettingsStore;
import com.rennevik.totalvario.MainActivity;
import com.rennevik.totalvario.StartApp;
import de.deacbwing.totalvario.beta.R;

/** The companion app picked from the list is stored and launched from the flight screen. */
@RunWith(RobolectricTestRunner.class)
public class AppSelectActivityTest {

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
  public void pickedCompanionIsStoredAndLaunchedFromTheFlightScreen() {
    ComponentName companion = new ComponentName("org.xcsoar", "org.xcsoar.XCSoar");
    // Both components get the same MAIN/LAUNCHER filter, so the picker showing a single row means
    // it filters on more than being launchable; the second component is the one that must be left
    // out.
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    pm.addActivityIfNotPresent(companion);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    pm.addIntentFilterForActivity(companion, launcher);
    pm.addActivityIfNotPresent(new ComponentName("com.example.other", "com.example.other.Main"));
    pm.addIntentFilterForActivity(new ComponentName("com.example.other", "com.example.other.Main"), launcher);
    SettingsStore s = SettingsStore.open(app, "test");
    s.setFirstStartDone(true);

    AppSelectActivity select = StartApp.open(AppSelectActivity.class, null);
    ListView list = select.findViewById(R.id.item_list);
    // populateItems lays out the ListView's rows, so the adapter count and the item click below
    // act on real rows.
    shadowOf(list).populateItems();
    assertEquals("only the matching app", 1, list.getAdapter().getCount());
    shadowOf(list).performItemClick(0);
    assertTrue(select.isFinishing());
    // The choice is kept as package and class name joined by one space, and it is read back
    // through the same store the picker wrote to.
    assertEquals("org.xcsoar org.xcsoar.XCSoar", s.getCompanionApp());

    s.setEnableCompanion(true);
    // The key is written straight into the preferences; commit completes the write before
    // MainActivity starts and reads it.
    s.prefs.edit().putBoolean("pref_launchParallel", true).commit();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    MainActivity main = StartApp.open(MainActivity.class, null);
    // Polls for up to 5000 ms until the activity holds its service, and the companion launch is
    // checked only after that.
    StartApp.run(() -> main.service != null, 5000);
    // getNextStartedActivity removes and returns the earliest intent recorded on the application.
    Intent launched = shadowOf(app).getNextStartedActivity();
    assertEquals(companion, launched.getComponent());
  }
}
