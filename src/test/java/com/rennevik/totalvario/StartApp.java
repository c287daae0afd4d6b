package com.rennevik.totalvario;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.settings2.AppState;
import app.settings2.DeviceCapabilities;
import app.settings2.FlightSettings;
import com.rennevik.totalvario.ui.AboutActivity;
import de.deacbwing.totalvario.beta.R;

/**
 * The app's start (README: mvn -q test -Dtest=StartApp). Robolectric plays Android: it starts MainActivity
 * from the launcher, binds the services the app binds and starts the activities it starts. The user accepts
 * the terms, allows the permissions and reads the first-start notes. The flight screen is then drawn to
 * target/screen.png and the visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Before
  public void device() {
    newDevice();
  }

  /**
   * The device: storage mounted, services bound as Android binds them, and (tests share one JVM) none of
   * the app's process-wide objects left from an earlier run.
   */
  public static void newDevice() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    System.setProperty("robolectric.bindRealServices", "true");
    AppState.instance = null;
    DeviceCapabilities.instance = null;
    FlightSettings.instance = null;
  }

  @After
  public void off() {
    closeAll();
  }

  static final java.util.ArrayList<ActivityController<? extends Activity>> opened = new java.util.ArrayList<>();

  /** Android starts an activity (the app asked for it, or the launcher). */
  public static <T extends Activity> T open(Class<T> type, Intent intent) {
    ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
    opened.add(c);
    return c.get();
  }

  /**
   * The user leaves: every activity opened is finished and destroyed, so the services they bound stop
   * (and their timer threads with them) before the next test.
   */
  public static void closeAll() {
    for (int i = opened.size() - 1; i >= 0; i--) {
      ActivityController<? extends Activity> c = opened.get(i);
      try {
        c.get().finish();
        c.pause().stop().destroy();
      } catch (RuntimeException e) {
        // already gone
      }
    }
    opened.clear();
    idle();
    System.clearProperty("robolectric.bindRealServices");
  }

  @Test
  public void start() throws Exception {
    MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    ShadowActivity.IntentForResult terms = shadowOf(main).getNextStartedActivityForResult();
    if (terms != null) { // first start
      AboutActivity about = open(AboutActivity.class, terms.intent);
      print("First screen", about);
      save(about, "target/screen-terms.png");
      acceptTerms(main, about, terms);
    }
    run(() -> main.service != null, 5000);
    run(() -> false, 3000); // a few seconds of the running app
    System.out.println("MainService " + (main.service != null ? "running and bound" : "not bound"));
    print("Flight screen", main);
    save(main, "target/screen.png");
  }

  /** The user closes the terms note, taps Confirm, allows the permissions and OKs the first-start notes. */
  public static void acceptTerms(MainActivity main, AboutActivity about, ShadowActivity.IntentForResult terms) {
    okDialogs();
    about.findViewById(R.id.ConfirmButton).performClick();
    shadowOf(main).receiveResult(terms.intent, shadowOf(about).getResultCode(), shadowOf(about).getResultIntent());
    String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
    main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked, new int[]{0, 0});
    // AssetCopyTask runs on its own thread, then the notes come one by one until the settings are set up
    run(() -> { okDialogs(); return main.service != null; }, 10000);
  }

  /** Taps OK on every alert dialog that shows. */
  public static void okDialogs() {
    Dialog d;
    while ((d = ShadowDialog.getLatestDialog()) instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
      View b = ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
      if (b == null || b.getVisibility() != View.VISIBLE) b = ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE);
      if (b == null || b.getVisibility() != View.VISIBLE) return;
      b.performClick();
      idle();
    }
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the main looper run (its clock in step with real time, for the app's own threads) until done. */
  public static void run(BooleanSupplier done, long ms) {
    long end = System.currentTimeMillis() + ms;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try { Thread.sleep(50); } catch (InterruptedException e) { return; }
    }
  }

  static void print(String title, Activity a) {
    idle();
    StringBuilder sb = new StringBuilder("== " + title + ": " + a.getClass().getSimpleName() + "\n");
    texts(a.getWindow().getDecorView(), sb);
    Dialog d = ShadowDialog.getLatestDialog();
    if (d != null && d.isShowing()) texts(d.getWindow().getDecorView(), sb);
    System.out.print(sb);
  }

  static void texts(View v, StringBuilder sb) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append("  ").append(((TextView) v).getText()).append('\n');
    else if (v.getClass().getName().startsWith("com.rennevik")) sb.append("  [").append(v.getClass().getSimpleName()).append("]\n");
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
  }

  static void save(Activity a, String path) throws Exception {
    View root = a.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File f = new File(path);
    f.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(f)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
