package app.ballistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.os.Looper;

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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.flight.log.RecordReader;
import app.settings2.AppState;
import app.settings2.SettingsStore;
import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.StartApp;

/** A flight from takeoff to landing leaves a signed FDR, an IGC with security record, a GPX and a flight book entry. */
@RunWith(RobolectricTestRunner.class)
public class FlightControllerRecordingTest {

  final Application app = RuntimeEnvironment.getApplication();
  final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
  final Sensor baro = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
  final File root = new File(android.os.Environment.getExternalStorageDirectory(), "TotalVario");
  SettingsStore prefs;
  FlightController fc;
  ServiceController<MainService> flightService;
  int fixes = 0;
  static final long T0 = System.currentTimeMillis();

  @Before
  public void device() {
    StartApp.newDevice();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    shadowOf(sensors).addSensor(baro);
    prefs = SettingsStore.open(app, "test");
    prefs.setFirstStartDone(true);
    prefs.setEnableInternal(true);
    prefs.setRecordFlying(true);
    prefs.setEnableFlightBook(true);
    prefs.setAutoQnh(true);
  }

  @After
  public void off() {
    flightService.destroy();
    System.clearProperty("robolectric.bindRealServices");
  }

  static double lat(int i) { return 47.0 + i * 0.0001; }
  static double lon(int i) { return 11.0 + i * 0.0002; }
  static int alt(int i) { return 1000 + i; }

  /** One frame of the flight computer (200 ms of device time) after a GPS fix and a matching barometer reading. */
  void step() {
    fix(fixes++);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    fc.update();
  }

  /** A GPS fix and a matching barometer reading. */
  void fix(int i) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(lat(i));
    fix.setLongitude(lon(i));
    fix.setAltitude(alt(i));
    fix.setTime(T0 + SystemClock.elapsedRealtime());
      fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    float hPa = (float) (1013.25 * Math.pow(1 - alt(i) / 44330.76923076923, 1 / 0.19026650283226176));
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(baro).setValues(new float[] {hPa}).build());
  }

  /** Takeoff (manual flight mode), 40 s of flight, landing. */
  void flight(int format) {
    prefs.setRecorderMode(format);
    prefs.setFlightMode(1);
    for (int i = 0; i < 200; i++) step();
    prefs.setFlightMode(2);
    for (int i = 0; i < 20; i++) step();
  }

  static List<File> files(File dir, String ext) {
    List<File> out = new ArrayList<>();
    File[] list = dir.listFiles();
    if (list != null) for (File f : list) {
      if (f.isDirectory()) out.addAll(files(f, ext));
      else if (f.getName().endsWith(ext)) out.add(f);
    }
    return out;
  }

  static List<String> lines(File f, String prefix) throws Exception {
    List<String> out = new ArrayList<>();
    for (String l : Files.readAllLines(f.toPath())) if (l.startsWith(prefix)) out.add(l);
    return out;
  }

  /** Index of the fed fix at this position, or -1. */
  int fixAt(double latitude, double longitude) {
    for (int i = 0; i < fixes; i++) if (Math.abs(lat(i) - latitude) < 1e-5 && Math.abs(lon(i) - longitude) < 1e-5) return i;
    return -1;
  }

  @Test
  public void flightsLeaveSignedFdrIgcGpxAndFlightBookEntries() throws Exception {
    flightService = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
    fc = flightService.get().flightDataHub;
    for (int i = 0; i < 200; i++) step(); // 40 s on the ground with a fix: auto QNH
    flight(1);
    flight(2);
    flight(3);
    AppState state = AppState.getInstance(app);
    StartApp.run(() -> files(state.getFdrDir(), ".fdr").size() == 1 && files(state.getFdrDir(), ".tmp").isEmpty(), 5000);

    // FDR: gzipped, signed with the project key, rows = the fed fixes
    RecordReader fdr = new RecordReader(files(state.getFdrDir(), ".fdr").get(0).getAbsolutePath());
    fdr.open(true);
    FlightSample row = new FlightSample();
    int rows = 0;
    while (fdr.readRecord(row) > 0) {
      if (row.locValid) {
        int i = fixAt(row.latitude, row.longitude);
        assertTrue(row.latitude + "," + row.longitude, i >= 0);
        assertEquals(alt(i), row.gpsAltitude, 0.01);
        rows++;
      }
    }
    fdr.close();
    assertTrue(rows > 10);
    assertTrue("FDR signature verifies", fdr.verifier.verify(fdr.eofSignature));

    // GPX: one track point a second at the fed positions, elevation = barometric altitude (once QNH is known)
    List<String> trk = lines(files(state.getGpxDir(), ".gpx").get(0), "<trkpt");
    assertTrue(trk.size() > 5);
    for (String p : trk) {
      int i = fixAt(Double.parseDouble(p.replaceAll(".*lat=\"([-0-9.]+)\".*", "$1")), Double.parseDouble(p.replaceAll(".*lon=\"([-0-9.]+)\".*", "$1")));
      assertTrue(p, i >= 0);
      if (p.contains("<ele>")) assertEquals(p, alt(i), Integer.parseInt(p.replaceAll(".*<ele>([-0-9]+)</ele>.*", "$1")), 3);
    }
    assertTrue(trk.get(trk.size() - 1).contains("<ele>"));

    // IGC: header, B records at the fed positions with GNSS altitude, MD5 security record
    File igc = files(state.getIgcDir(), ".igc").get(0);
    assertEquals(1, lines(igc, "AXCS000").size());
    assertEquals(1, lines(igc, "HFDTE").size());
    List<String> b = lines(igc, "B");
    assertTrue(b.size() > 5);
    for (String rec : b) {
      double la = Integer.parseInt(rec.substring(7, 9)) + Integer.parseInt(rec.substring(9, 14)) / 60000.0;
      double lo = Integer.parseInt(rec.substring(15, 18)) + Integer.parseInt(rec.substring(18, 23)) / 60000.0;
      int i = fixAt(la, lo);
      assertTrue(rec, i >= 0);
      assertEquals(rec, String.format(Locale.US, "%05d", alt(i)), rec.substring(30, 35));
    }
    assertEquals(2, lines(igc, "G").size());

    // flight book: one entry per landing
    File book = files(state.getFlightbookDir(), ".ftx").get(0);
    assertEquals("TotalVario/FlightBook-1.0", Files.readAllLines(book.toPath()).get(0));
    assertEquals(3, lines(book, "-----").size());
    // the last entry's landing time and duration are the sample's landing, and landing minus takeoff
    FlightSample last = fc.lastTelemetrySample;
    long d = last.landingSec - last.takeoffSec;
    assertEquals(String.format(Locale.US, "  Duration: %02d:%02d:%02d", d / 3600, d / 60 % 60, d % 60), lines(book, "  Duration").get(2));
    String landing = new java.text.SimpleDateFormat("HH:mm:ss", Locale.US).format(last.landingSec * 1000L);
    assertTrue(lines(book, "   Landing").get(2).startsWith("   Landing: " + landing));
  }

  @Test
  public void anotherFormatAfterAFailedRecordingKeepsTheComputerRunning() throws Exception {
    AppState state = AppState.getInstance(app);
    state.getAppDir().mkdirs();
    assertTrue(state.getGpxDir().createNewFile()); // a file where the GPX folder belongs: GPX can't be written
    flightService = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
    fc = flightService.get().flightDataHub;
    for (int i = 0; i < 25; i++) step();
    prefs.setRecorderMode(2);
    prefs.setFlightMode(1);
    for (int i = 0; i < 200 && !fc.recordingFailed; i++) step();
    assertTrue(fc.recordingFailed);
    prefs.setRecorderMode(1); // the pilot picks FDR instead
    StartApp.run(() -> !state.isRecordingActive(), 5000); // the flight computer's timer took the switch
    // the flight computer's own timer still takes new fixes
    int i = fixes++;
    fix(i);
    StartApp.run(() -> fc.lastTelemetrySample.latitude == lat(i), 5000);
    assertEquals(lat(i), fc.lastTelemetrySample.latitude, 1e-9);
  }
}
