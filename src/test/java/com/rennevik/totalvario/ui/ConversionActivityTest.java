/*
 * Writes small signed flight logs with SignedFdrWriter, runs ConversionActivity on them through an
 * intent carrying the path and a format code, and then reads the written files. As the checked
 * output folders show, code 3 gives IGC, 2 gives GPX and 1 a migrated FDR. record writes three
 * fixed points one second apart, and convert waits until the activity finishes or shows a new
 * dialog. output and lines locate the results and filter their lines. The tests cover point
 * values, security records, overwrite refusal, degree carry, header migration, a tampered log and
 * an empty path.
 */
package com.rennevik.totalvario.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.ballistics.FlightSample;
import app.ballistics.TelemetryRecord;
import app.flight.log.FlightHeader;
import app.flight.log.RecordReader;
import app.flight.log.SignedFdrWriter;
import app.settings2.AppState;
import app.settings2.SettingsStore;
import com.rennevik.totalvario.StartApp;

/** ConversionActivity turns a signed FDR into IGC and GPX or migrates it, checks the signature, never overwrites. */
@RunWith(RobolectricTestRunner.class)
public class ConversionActivityTest {

  final Application app = RuntimeEnvironment.getApplication();
  static final long T0 = 1767225600000L; // 2026-01-01 00:00 UTC
  /**
   * Latitude, longitude and GPS altitude of the three rows; a test may change an entry before
   * calling record, since JUnit makes a new instance for each test.
   */
  final double[][] points = {{47.1000, 11.2000, 1500}, {47.1010, 11.2015, 1520}, {47.1020, 11.2030, 1541}};

  @Before
  public void device() {
    StartApp.newDevice();
    SettingsStore.open(app, "test").setFirstStartDone(true);
  }

  @After
  public void off() {
    // System properties outlive a single test in the JVM, so this one is cleared after each test.
    System.clearProperty("robolectric.bindRealServices");
  }

  /** A flight log as the recorder writes it: header, column line, one signed row a second, signature. */
  File record(String name) throws Exception {
    FlightHeader header = new FlightHeader();
    header.pilot = "Pilot";
    return record(name, header);
  }

  File record(String name, FlightHeader header) throws Exception {
    SignedFdrWriter fdr = new SignedFdrWriter();
    // The yyyy pattern names the log's folder, and output expects the same folder name under the
    // IGC and GPX directories.
    fdr.start(AppState.getInstance(app).getFdrDir(), T0, name, "yyyy");
    fdr.writeMetadata(header);
    // The column line comes from TelemetryRecord.fieldKeys and is written as a record before any
    // sample.
    fdr.writeRecord(TelemetryRecord.fieldKeys);
    for (int i = 0; i < points.length; i++) {
      FlightSample s = new FlightSample();
      // Rows are one second apart starting at T0, with GPS time equal to row time.
      s.timeMs = T0 + i * 1000L;
      s.gpsTimeMs = s.timeMs;
      s.latitude = points[i][0];
      s.longitude = points[i][1];
      s.gpsAltitude = (float) points[i][2];
      s.qnh = 1013.25f;
      // Pressure is derived from altitude by the standard-atmosphere formula with QNH 1013.25, so
      // the pressure altitude read back equals the GPS altitude; for example, 1500 m gives about
      // 845.6 hPa.
      s.pressure = (float) (1013.25 * Math.pow(1 - points[i][2] / 44330.76923076923, 1 / 0.19026650283226176));
      s.locValid = true;
      s.valid = true;
      fdr.writeRecord(s);
    }
    fdr.finish();
    fdr.close(false);
    File file = new File(AppState.getInstance(app).getFdrDir(), fdr.folderName + "/" + fdr.baseName + ".fdr");
    // Waits up to 5 s until the log has bytes and the writer's temporary file is gone before the
    // path is used.
    StartApp.run(() -> file.length() > 0 && !fdr.tmpFile.exists(), 5000);
    return file;
  }

  ConversionActivity convert(File fdr, int format) {
    return convert(fdr.getAbsolutePath(), format);
  }

  ConversionActivity convert(String path, int format) {
    Intent intent = new Intent(app, ConversionActivity.class).putExtra("absolutePath", path).putExtra("format", format);
    // The newest dialog before launch is kept, so a dialog left by an earlier convert does not
    // count as this one's.
    Dialog before = ShadowDialog.getLatestDialog();
    ConversionActivity activity = Robolectric.buildActivity(ConversionActivity.class, intent).setup().get();
    // Allows up to 10 s for either outcome: in these tests finishing goes with a written file, and
    // a new dialog with a conflict or an error.
    StartApp.run(() -> activity.isFinishing() || ShadowDialog.getLatestDialog() != before, 10000);
    return activity;
  }

  File output(File dir, File fdr, String ext) {
    // Outputs keep the log's file name with the new extension, under the year folder.
    return new File(dir, "2026/" + fdr.getName().replace(".fdr", ext));
  }

  static List<String> lines(File f, String prefix) throws Exception {
    List<String> out = new ArrayList<>();
    // Keeps only the lines starting with prefix, such as B fixes, G security lines or trkpt
    // elements.
    for (String l : Files.readAllLines(f.toPath())) if (l.startsWith(prefix)) out.add(l);
    return out;
  }

  @Test
  public void convertsToIgcAndGpxWithTheFlightsPointsAndRefusesToOverwrite() throws Exception {
    File fdr = record("-flight");
    // Format 3 and then format 2 run on the same log; both finish, writing the IGC and the GPX.
    assertTrue(convert(fdr, 3).isFinishing());
    assertTrue(convert(fdr, 2).isFinishing());

    File igc = output(AppState.getInstance(app).getIgcDir(), fdr, ".igc");
    List<String> b = lines(igc, "B");
    assertEquals(points.length, b.size());
    // 47.1000 is 47 degrees 6.000 minutes, written 4706000N; 11.2000 is 011 degrees 12.000
    // minutes, written 01112000E; both altitude fields show 1500.
    assertEquals("B000000" + "4706000N" + "01112000E" + "A" + "01500" + "01500", b.get(0).substring(0, 35));
    // Characters 25 to 30 of a B line hold the pressure altitude, so the third point's 1541 m
    // gives 01541.
    assertEquals(String.format(Locale.US, "%05d", Math.round(points[2][2])), b.get(2).substring(25, 30));
    assertEquals("MD5 security record", 2, lines(igc, "G").size());
    assertEquals(1, lines(igc, "HFPLTPILOT:Pilot").size());

    File gpx = output(AppState.getInstance(app).getGpxDir(), fdr, ".gpx");
    List<String> trk = lines(gpx, "<trkpt");
    assertEquals(points.length, trk.size());
    // The second point is one second after T0, with lat and lon to six decimals and the elevation
    // in whole metres.
    assertTrue(trk.get(1), trk.get(1).startsWith("<trkpt lat=\"47.101000\" lon=\"11.201500\"><time>2026-01-01T00:00:01Z</time><ele>1520</ele>"));

    byte[] before = Files.readAllBytes(gpx.toPath());
    // A second GPX run on the same log stops at a Name Conflict dialog, and the earlier file must
    // stay identical byte for byte.
    ConversionActivity again = convert(fdr, 2);
    assertFalse(again.isFinishing());
    AlertDialog conflict = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Name Conflict", shadowOf(conflict).getTitle());
    assertArrayEquals(before, Files.readAllBytes(gpx.toPath()));
  }

  @Test
  public void aLatitudeJustBelowAWholeDegreeCarriesIntoTheDegreesAndTheIgcEndsWithCrlf() throws Exception {
    points[0][0] = 47.9999999; // 59.999994 minutes round to 60.000
    File fdr = record("-north");
    assertTrue(convert(fdr, 3).isFinishing());
    File igc = output(AppState.getInstance(app).getIgcDir(), fdr, ".igc");
    // Characters 7 to 15 hold the latitude, where the rounded 60 minutes carry into 48 degrees and
    // 00.000 minutes.
    assertEquals("4800000N", lines(igc, "B").get(0).substring(7, 15));
    // The file is read as ASCII and must end with CR LF after the last G line.
    assertTrue("last G line ends with CRLF", new String(Files.readAllBytes(igc.toPath()), "US-ASCII").endsWith("\r\n"));
  }

  /** Migrate FDR writes the flight again, signed, under FDR/converted, with the header it read. */
  void migrates(File fdr, String home) throws Exception {
    assertTrue(convert(fdr, 1).isFinishing());
    File out = new File(AppState.getInstance(app).getFdrDir(), "converted/" + fdr.getName());
    StartApp.run(() -> out.length() > 0, 5000);
    RecordReader reader = new RecordReader(out.getAbsolutePath());
    reader.open(true);
    int rows = 0;
    while (reader.readRecord(new FlightSample()) > 0) rows++;
    reader.close();
    assertEquals(points.length, rows);
    // eofSignature comes from the end of the file, so the check runs only after every row has been
    // read.
    assertTrue(reader.verifier.verify(reader.eofSignature));
    assertEquals("Pilot", reader.metadata.pilot);
    // home may be null, and its name is compared only when it is set.
    assertEquals(home, reader.metadata.home == null ? null : reader.metadata.home.name);
  }

  @Test
  public void migratesAnFdrWithEveryHeaderLineAndTheRecordersOwn() throws Exception {
    FlightHeader header = new FlightHeader();
    header.setHome("Hill", 47.0, 11.0, 900f);
    header.setPosition(47.1, 11.2, 1500f);
    header.setNextWaypoint(header.home);
    header.location = "2026-01-01 00:00:00";
    header.timeZone = "UTC";
    header.manufacturer = "90";
    header.pilot = "Pilot";
    header.gliderId = "D-1";
    header.gliderType = "Paraglider";
    header.fileType = "Total Vario Beta";
    header.firmwareVersion = "Android";
    header.hardwareVersion = "Phone";
    // A header with every field set keeps its home name through migration.
    migrates(record("-old", header), "Hill");
    // the recorder's own log of a new install has neither #HOM nor #NWP, and no home is set
    migrates(record("-new"), null);
    // a log without #HOM gets the home of the settings
    SettingsStore settings = SettingsStore.open(app, "test");
    settings.setHomeName("Home");
    settings.setHomeLatDeg(47.0);
    settings.setHomeLongDeg(11.0);
    settings.setHomeElevM(900f);
    migrates(record("-own"), "Home");
  }

  @Test
  public void aChangedByteLeavesTheIgcWithoutSecurityRecord() throws Exception {
    File fdr = record("-changed");
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(fdr))) {
      in.transferTo(text);
    }
    // The log is gzip text with fields between bars; changing one longitude digit still leaves
    // rows that parse, but the signature no longer matches.
    String changed = text.toString("UTF-8").replace("|11.2015|", "|11.2016|");
    try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(fdr))) {
      out.write(changed.getBytes("UTF-8"));
    }
    assertTrue(convert(fdr, 3).isFinishing());
    File igc = output(AppState.getInstance(app).getIgcDir(), fdr, ".igc");
    assertEquals(points.length, lines(igc, "B").size());
    assertEquals("bad signature: no security record", 0, lines(igc, "G").size());
  }

  @Test
  public void anEmptyPathShowsTheConversionError() {
    // An empty path gives no file to read, so the activity stays open behind an Error dialog.
    ConversionActivity a = convert("", 3);
    assertFalse(a.isFinishing());
    Dialog error = ShadowDialog.getLatestDialog();
    assertNotNull("error dialog", error);
    assertEquals("Error", shadowOf((AlertDialog) error).getTitle());
  }
}
