/*
 * Checks the app's shutdown path under Robolectric: a shutdown broadcast on the in-process bus
 * must finish every open screen and start ExitActivity as a fresh task, which then ends itself.
 * StartApp prepares a new device before each test and closes everything after it.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings2.SettingsStore;
import com.rennevik.totalvario.StartApp;

/** The shutdown broadcast finishes the open activities and ExitActivity closes the task. */
@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {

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
  public void shutdownFinishesTheActivities() {
    SettingsStore.open(app, "test").setFirstStartDone(true);
    InfoActivity info = StartApp.open(InfoActivity.class, null);
    AboutActivity about = StartApp.open(AboutActivity.class, null);

    // The action is sent through LocalBroadcastManager, so only receivers registered in this
    // process see it.
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.rennevik.totalvario/.ShutDown"));
    // Local broadcasts are delivered through the main looper, so nothing is finished until it
    // idles here.
    StartApp.idle();
    assertTrue(info.isFinishing());
    assertTrue(about.isFinishing());
    Intent exit = shadowOf(app).getNextStartedActivity();
    assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
    // The clear-task flag makes ExitActivity replace whatever remains in the task.
    assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

    // The recorded intent itself is used to open ExitActivity, as the system would.
    ExitActivity last = StartApp.open(ExitActivity.class, exit);
    assertTrue(last.isFinishing());
  }
}
