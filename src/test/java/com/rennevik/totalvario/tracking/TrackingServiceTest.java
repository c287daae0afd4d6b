/*
 * Runs MainService with a pressure sensor and GPS fixes against a local HttpServer that the
 * settings name as the live tracking server. The server records each request URI, answers paths
 * ending in client.php with loginReply and everything else with "ok". takeOff() starts the service
 * and sets the flight mode, fly() feeds fixes until a condition holds, and thirtySecondsLater()
 * advances the clock and wakes the tracking worker so it opens a session. The tests check the
 * login and position requests, a refused login reported in a notification with nothing sent, and
 * that aborting in ClearTrackingActivity empties the recorder's queue.
 */
package com.rennevik.totalvario.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.settings2.SettingsStore;
import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.StartApp;
import com.rennevik.totalvario.ui.ClearTrackingActivity;
import de.deacbwing.totalvario.beta.R;

/** Live tracking to the server in settings (a local HTTP server here); ClearTrackingActivity aborts. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

  final Application app = RuntimeEnvironment.getApplication();
  final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
  final Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
  /**
   * Filled on the server's handler thread and read by the test thread.
   */
  final List<String> requests = new CopyOnWriteArrayList<>();
  HttpServer server;
  /**
   * Body of the login reply; null makes the handler answer 403.
   */
  String loginReply = "4711";
  MainService service;
  ServiceController<MainService> flightService;

  @Before
  public void device() throws Exception {
    StartApp.newDevice();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(sensors).addSensor(baro);
    // Binds to loopback on port 0 for a free port, with backlog 0 for the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().toString());
      String reply = exchange.getRequestURI().getPath().endsWith("client.php") ? loginReply : "ok";
      // A null reply sends 403 with length -1, meaning no body; otherwise it sends 200 with the
      // reply's length.
      exchange.sendResponseHeaders(reply == null ? 403 : 200, reply == null ? -1 : reply.length());
      try (OutputStream out = exchange.getResponseBody()) {
        if (reply != null) out.write(reply.getBytes());
      }
    });
    server.start();
    SettingsStore prefs = SettingsStore.open(app, "test");
    prefs.setFirstStartDone(true);
    prefs.setEnableInternal(true);
    prefs.generateInstallRandom();
    // Points tracking at the port the local server picked.
    prefs.setLiveTrackServer("http://127.0.0.1:" + server.getAddress().getPort());
    prefs.setLiveTrackUser("pilot");
    prefs.setLiveTrackSecurePass("secret");
    // A 1 s interval lets points queue quickly.
    prefs.setLiveTrackIntervalSec(1);
    prefs.setTrackFlying(true);
  }

  @After
  public void off() {
    TrackingService tracking = service.trackingService;
    // Signals the worker to stop; the null checks cover tests where tracking never started or has
    // already ended.
    if (tracking != null && tracking.trackingThread != null) tracking.trackingThread.stopRequested = true;
    flightService.destroy();
    System.clearProperty("robolectric.bindRealServices");
    // Stops at once, with no delay for open exchanges.
    server.stop(0);
  }

  /** Starts the flight service as the app does and takes off by hand. */
  void takeOff() {
    flightService = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
    service = flightService.get();
    SettingsStore.open(app, "test").setFlightMode(1);
  }

  /** Flies at a fixed position and pressure until done. */
  void fly(BooleanSupplier done) {
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    StartApp.run(() -> {
      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(47.5);
      fix.setLongitude(11.25);
      fix.setAltitude(1200);
      fix.setTime(System.currentTimeMillis());
      fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      shadowOf(lm).simulateLocation(fix);
      shadowOf(sensors).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder().setSensor(baro).setValues(new float[] {900f}).build());
      return done.getAsBoolean();
    }, 15000);
  }

  boolean queued() {
    // True once the recorder holds at least one pending point and the tracking service is bound.
    return service.recorder != null && service.recorder.pendingCount() > 0 && service.trackingService != null;
  }

  /** The worker opens a session only 30 s after its last check: let that time pass and wake it. */
  void thirtySecondsLater() {
    // 31 s rather than 30 puts the clock past the threshold; idleFor also runs main-looper tasks
    // that fall due in that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    // Wakes the worker so it checks at once.
    service.trackingService.wakeThread();
  }

  String request(String part) {
    // Returns the first matching URI in arrival order, or null.
    for (String r : requests) if (r.contains(part)) return r;
    return null;
  }

  @Test
  public void logsInAndSendsTheFlightsPositions() {
    takeOff();
    fly(this::queued);
    thirtySecondsLater();
    // The first fly() only waits for a queued point; the second waits for a position request after
    // the session has opened.
    fly(() -> request("leolive=4") != null);

    // The login comes first and carries the user and password from settings.
    assertEquals("/client.php?op=login&user=pilot&pass=secret", requests.get(0));
    String open = request("leolive=2");
    assertTrue(open, open.contains("&user=pilot&pass=secret&trk1=1&"));
    String point = request("leolive=4");
    assertTrue(point, point.contains("&lat=47.500000&lon=11.250000&alt="));
    // Pulls the digits after &alt= and compares them with the last pressure altitude, allowing 2 m
    // either way.
    float alt = Float.parseFloat(point.replaceAll(".*&alt=([-0-9]+)&.*", "$1"));
    assertEquals(service.flightDataHub.lastTelemetrySample.pressureAltitude, alt, 2f);
  }

  @Test
  public void aRefusedLoginIsReportedAndNothingIsSent() {
    loginReply = null; // HTTP 403
    takeOff();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    fly(this::queued);
    thirtySecondsLater();
    // Waits until notification 3 reports the 403.
    fly(() -> text(nm).startsWith("HTTP Server Error 403"));

    assertTrue(text(nm), text(nm).startsWith("HTTP Server Error 403"));
    // Only login requests were made, so there is no track.php request.
    assertEquals("only logins", null, request("track.php"));
  }

  static String text(NotificationManager nm) {
    android.app.Notification n = shadowOf(nm).getNotification(3);
    // Returns an empty string while notification 3 is not yet posted, so startsWith works during
    // the wait.
    return n == null ? "" : String.valueOf(shadowOf(n).getContentText());
  }

  @Test
  public void abortInClearTrackingEmptiesTheQueue() {
    takeOff();
    fly(this::queued);
    TrackingService tracking = service.trackingService;
    // Indexes 2 and 3 of the stats go into the sessions and total extras.
    int[] stats = tracking.trackingThread.collectStats();
    Intent tap = new Intent(app, ClearTrackingActivity.class).putExtra("sessions", stats[2]).putExtra("total", stats[3]);
    ClearTrackingActivity clear = Robolectric.buildActivity(ClearTrackingActivity.class, tap).setup().get();
    // Lets the activity fill in its note before it is read.
    StartApp.idle();
    assertTrue(clear.noteText.getText().toString(), clear.noteText.getText().toString().startsWith("There is one open session."));

    clear.findViewById(R.id.abortAllButton).performClick();
    // The abort counts as done once the worker thread is cleared, waited for up to 10000 ms.
    StartApp.run(() -> tracking.trackingThread == null, 10000);
    assertTrue(clear.isFinishing());
    assertEquals(0, service.recorder.pendingCount());
    assertEquals("no session left", null, tracking.trackingThread);
    // The clock was never advanced past 30 s here, so no session request was made.
    assertEquals(null, request("track.php"));
  }
}
