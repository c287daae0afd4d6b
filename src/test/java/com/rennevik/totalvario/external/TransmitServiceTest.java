/*
 * Runs MainService in Robolectric with a granted location permission and a shadow pressure sensor.
 * It feeds the service GPS fixes and falling pressure, and collects each text line that a loopback
 * TCP or UDP listener receives into received. The listener runs on a daemon thread while fly()
 * drives the sensors on the test thread, and line() and climb() read the lines it has gathered.
 * assertFlightSent() then checks the newest GPRMC position and vario value. A third test sends a
 * boot intent to BootReceiver and checks that a TransmitService is started only when following
 * XCSoar, and that it watches the stored TCP port.
 */
package com.rennevik.totalvario.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.settings2.SettingsStore;
import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.StartApp;

/** The flight's NMEA sentences reach a TCP or UDP client on this machine; BootReceiver restarts the output. */
@RunWith(RobolectricTestRunner.class)
public class TransmitServiceTest {

  final Application app = RuntimeEnvironment.getApplication();
  final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
  final Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
  /**
   * Written by the listener thread while the test thread reads it; a copy-on-write list lets
   * line() iterate without a ConcurrentModificationException.
   */
  final List<String> received = new CopyOnWriteArrayList<>();
  SettingsStore prefs;
  ServiceController<MainService> flightService;

  @Before
  public void device() {
    // Each test starts from a fresh device state, then stores the switches the flight tests need:
    // internal sensors, XCSoar output and GPS sentences.
    StartApp.newDevice();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(sensors).addSensor(baro);
    prefs = SettingsStore.open(app, "test");
    prefs.setFirstStartDone(true);
    prefs.setEnableInternal(true);
    prefs.setEnableXCSoar(true);
    prefs.setSendGps(true);
  }

  @After
  public void off() {
    // Null when a test never started the flight service, as in the boot test.
    if (flightService != null) flightService.destroy();
    System.clearProperty("robolectric.bindRealServices");
  }

  /** Flies a steady climb (2 m/s, pressure falling) at a fixed position until a GPRMC and a vario line came. */
  void fly(int protocol, int port) {
    prefs.setInterfaceProtocol(protocol);
    // Both port slots get the listener's port, so whichever one the output uses reaches the
    // listener.
    prefs.setTcpPort1(port);
    prefs.setTcpPort2(port);
    flightService = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // Held in a one-element array so the lambda below can lower it on each step.
    float[] hPa = {1000f};
    StartApp.run(() -> {
      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(47.5);
      fix.setLongitude(11.25);
      fix.setAltitude(1200);
      fix.setTime(System.currentTimeMillis());
      fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      shadowOf(lm).simulateLocation(fix);
      // Pressure falls 0.012 hPa per step; falling pressure means rising altitude, so the vario
      // should report a climb.
      hPa[0] -= 0.012f;
      shadowOf(sensors).sendSensorEventToListeners(
          SensorEventBuilder.newBuilder().setSensor(baro).setValues(new float[] {hPa[0]}).build());
      // Stops once a GPRMC with status A (valid fix) and a climb above 100 cm/s have both arrived;
      // 20000 is the time limit passed to StartApp.run.
      return line("$GPRMC") != null && line("$GPRMC").contains(",A,") && climb() > 100;
    }, 20000);
  }

  /** The newest line that starts so. */
  String line(String start) {
    // Keeps overwriting last, so the result is the latest match, or null when none has arrived
    // yet.
    String last = null;
    for (String l : received) if (l.startsWith(start)) last = l;
    return last;
  }

  /** The vario field (cm/s) of the newest $PDGFTL1 sentence. */
  int climb() {
    String last = line("$PDGFTL1,");
    // Takes field index 3 after splitting on commas; an empty field or no sentence yet counts as
    // 0, so the loop in fly() keeps waiting.
    if (last == null || last.split(",")[3].isEmpty()) return 0;
    return Integer.parseInt(last.split(",")[3]);
  }

  void assertFlightSent() {
    String rmc = line("$GPRMC");
    assertNotNull("GPRMC " + received, rmc);
    // 47.5° is 47° 30.000' and 11.25° is 11° 15.000', which gives the NMEA ddmm.mmm and dddmm.mmm
    // forms 4730.000 and 01115.000.
    assertTrue(rmc, rmc.contains(",4730.000,N,01115.000,E,"));
    // The 2 m/s climb is 200 cm/s, and the test accepts any value from 100 to 300.
    assertTrue("vario " + received, climb() > 100 && climb() < 300);
  }

  @Test
  public void tcpClientReceivesPositionAndVario() throws Exception {
    // Port 0 picks a free port on loopback, and a backlog of 1 is enough for the single client.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      Thread reader = new Thread(() -> {
        try (Socket s = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
          // Reads until the client closes; leaving the try block closes the server, and an accept
          // still waiting then fails and is swallowed.
          for (String l; (l = in.readLine()) != null; ) received.add(l);
        } catch (Exception ignored) {
        }
      });
      // As a daemon, the thread cannot keep the JVM alive if the connection stays open.
      reader.setDaemon(true);
      reader.start();
      fly(0, server.getLocalPort());
    }
    // Runs after the server is closed; received keeps the lines read before that.
    assertFlightSent();
  }

  @Test
  public void udpSocketReceivesPositionAndVario() throws Exception {
    try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
      Thread reader = new Thread(() -> {
        byte[] buf = new byte[512];
        try {
          while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            // Each datagram becomes one entry, and trim() drops the line ending; the string is
            // built before buf is reused for the next packet.
            received.add(new String(p.getData(), 0, p.getLength()).trim());
          }
        } catch (Exception ignored) {
        }
      });
      reader.setDaemon(true);
      reader.start();
      // Protocol 1 selects UDP here, where the test above used 0 for TCP.
      fly(1, socket.getLocalPort());
    }
    assertFlightSent();
  }

  @Test
  public void bootStartsTheOutputOnlyWhenFollowingXcsoarOverTcp() {
    prefs.setTcpPort1(4352);
    prefs.setInterfaceProtocol(0);
    prefs.setFollowXCSoar(false);
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // With following XCSoar off, the boot broadcast starts no service.
    assertNull(shadowOf(app).getNextStartedService());

    prefs.setFollowXCSoar(true);
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // getNextStartedService removes what it returns, and the first broadcast started nothing, so
    // this is the start made by the second broadcast.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(TransmitService.class.getName(), started.getComponent().getClassName());

    // Built from the started intent so the service sees what BootReceiver put in it.
    TransmitService output = Robolectric.buildService(TransmitService.class, started).create().startCommand(0, 1).get();
    assertNotNull("port 4352 monitored for auto start", output.tcpConnection);
    assertEquals(4352, output.tcpConnection.getPort());
    // Releases the port watch so it does not outlive the test.
    output.stopTcp();
  }
}
