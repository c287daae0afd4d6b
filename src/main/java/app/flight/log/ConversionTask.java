/*
 * Converts a gzip-compressed text flight log into an IGC, GPX or signed FDR file on a background
 * thread. run() opens a RecordReader, fills one FlightSample per line, derives seconds, GPS-based
 * time, pressure altitudes and flying state, and hands each sample to the writer picked by format,
 * creating the output file on the first record. Progress, name conflicts, failures and completion
 * are posted through runOnUiThread on target, which must be a ConversionActivity before start()
 * because every notification casts it. Another thread may set cancelled to stop the loop, and the
 * writer's close receives that flag.
 */
package app.flight.log;

import app.ui.actions.ConversionCreatingNotifier;
import app.ui.actions.ConversionFinishTask;
import app.ui.actions.ConversionNameConflictNotifier;
import app.ui.actions.ConversionProgressUpdater;
import app.ballistics.FlightSample;
import app.ballistics.TelemetryRecord;
import app.ballistics.ThermalDetector;
import app.callback.CompanionListener;
import app.math.VarioUtils;
import app.waypoint.Waypoint;
import app.settings2.AppState;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;
import app.tracking.TrackConnection;

import com.rennevik.totalvario.ui.ConversionActivity;
import com.rennevik.totalvario.ui.ConversionFailureTask;

import java.io.File;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Each instance runs once as a Thread. The final fields hold the constructor's configuration, and
 * run() creates the one writer that matches format.
 */
public class ConversionTask extends Thread {

    /**
     * These format codes are passed to the constructor. Any other value makes run() report an
     * error and return before the input is opened.
     */
    public final static int FORMAT_FDR = 1;
    public final static int FORMAT_GPX = 2;
    public final static int FORMAT_IGC = 3;
    public final AppState appState;
    public final FlightSettings flightSettings;
    public final SettingsStore settings;
    public final String inputPath;
    public final int format;
    public IgcTrackWriter igcWriter;
    public GpxTrackWriter gpxWriter;
    public SignedFdrWriter fdrWriter;
    /**
     * The field is volatile so a cancel set on another thread is seen by the loop in run(), which
     * checks it once per record.
     */
    public volatile boolean cancelled = false;
    /**
     * run() casts this to ConversionActivity for every UI call and sets it to null on each return
     * path.
     */
    public CompanionListener target;

    /**
     * The input path is checked for null or empty here, before any thread starts. format is
     * checked only in run().
     */
    public ConversionTask(String inPath, int format, AppState appData, FlightSettings prefsIgc, SettingsStore prefsMain) throws Exception {
        this.format = format;
        inputPath = inPath;

        flightSettings = prefsIgc;
        settings = prefsMain;
        appState = appData;

        if (inPath == null) {
            throw new Exception("Input file name is null");
        }
        if (inPath.isEmpty()) {
            throw new Exception("Input file name is empty");
        }
    }

    @Override
    public void run() {
        // The estimate is read before open(). metadata is still null at that point, so it is the
        // file-size based guess and not the header length.
        final RecordReader reader = new RecordReader(inputPath);
        final ThermalDetector detector = new ThermalDetector(flightSettings);
        final long estimatedSize = reader.estimateTotal();
        final String path = reader.fileName;
        // This drops the last four characters, so a name such as flight.abc becomes flight. A name
        // shorter than four characters throws StringIndexOutOfBoundsException.
        final String fileName = path.substring(0, path.length() - 4);

        // Because headerValid starts true, the first record always gets altitudes. After that it
        // reflects the flags of the previous record.
        boolean headerValid = true;
        // createFile stays true until a writer has opened its output, which happens while handling
        // the first record.
        boolean createFile = true;

        switch (format) {
            case ConversionTask.FORMAT_IGC: {
                igcWriter = new IgcTrackWriter();
                break;
            }
            case ConversionTask.FORMAT_GPX: {
                gpxWriter = new GpxTrackWriter();
                break;
            }
            case ConversionTask.FORMAT_FDR: {
                fdrWriter = new SignedFdrWriter();
                break;
            }
            // With an unknown format the error is reported and the thread ends without opening the
            // input.
            default:
                ((ConversionActivity)target).onConversionError(null);
                target = null;
                return;
        }

        /* read the text file and translate each record */
        try {
            // open(true) parses the header lines and sets up the signature verifier that the IGC
            // branch checks after the loop.
            reader.open(true);
        } catch (Exception e1) {
            ((ConversionActivity)target).runOnUiThread(new ConversionFailureTask((ConversionActivity)target));
            target = null;
            return;
        }
        // This is the header parsed by open(). The FDR branch fills its missing fields in place
        // before writing it.
        FlightHeader metadata = reader.getMetadata();

        int count;
        FlightSample state = new FlightSample();
        // The flag stays 1 until a record's GPS time passes the threshold below. While it is
        // nonzero every record is forced valid. After the loop it decides whether the source
        // signature is verified.
        int detectedReportedTimeOverflow = 1;
        // Long.MIN_VALUE means no offset between GPS time and log time is known yet, so gpsTimeSec
        // is left untouched until a record with a valid fix arrives.
        long timeOffset = Long.MIN_VALUE;
        long rSize = 0;
        long lastSec = 0;
        int percent, progress = 0;
        boolean ok = true;
        while (!cancelled) {
            try {
                count = reader.readRecord(state);
            } catch (Exception e) {
                ((ConversionActivity)target).runOnUiThread(new ConversionFailureTask((ConversionActivity)target));
                ok = false;
                break;
            }
            // readRecord returns 0 at end of file and also for a blank, comment or #EOF line. So
            // the first such line ends the conversion, and an #EOF line is captured before the
            // loop stops.
            if (count < 1) {
                break;
            }
            // rSize sums line lengths, without newlines, and is compared against the size estimate
            // for progress.
            rSize += count;

            // Once any record passes this fixed threshold, the flag stays cleared for the rest of
            // the file. Records read earlier were already forced valid.
            if (state.gpsTimeMs > 1616931026000L) {
                /* once a GPS time past this point is seen, records are no longer forced valid */
                detectedReportedTimeOverflow = 0;
            }
            if (detectedReportedTimeOverflow != 0) {
                state.valid = true;
            }

            /* we want time in seconds */
            long reportedTime = state.timeMs / 1000;
            // timeMs 125700 gives timeSec 125. The fraction is dropped.
            state.timeSec = reportedTime;

            /* note whether a new second has started */
            long reportedTimeDelta = (lastSec != reportedTime) ? 1000 : 0;
            // startSec is taken from the first record with a positive time. If the time is 0 it
            // stays 0 and is retried on the next record.
            if (state.startSec <= 0) state.startSec = reportedTime;

            if (state.locValid && reportedTime > 0) {
                /* we have a valid real world time */
                state.gpsTimeSec = state.gpsTimeMs / 1000;
                // The offset is refreshed on every valid fix. Example: gpsTimeMs 500000 at
                // reportedTime 60 gives offset 440, so a later record without a fix at
                // reportedTime 70 gets gpsTimeSec 510.
                timeOffset = state.gpsTimeMs / 1000 - reportedTime;
            } else if (timeOffset != Long.MIN_VALUE) {
                state.gpsTimeSec = reportedTime + timeOffset;
            }

            if (headerValid) {
                /* pressure altitudes from QNH and from the standard atmosphere */
                state.baroAltitude = (float) VarioUtils.pressureAltitude(state.qnh, state.pressure);
                // baroAltitude uses the record's QNH, while pressureAltitude uses the standard
                // sea-level pressure of 1013.25 hPa.
                state.pressureAltitude = (float) VarioUtils.pressureAltitude(1013.25d, state.pressure);
            }

            // If either of the two low flag bits is set, the next record skips the altitude
            // computation above.
            headerValid = (state.flags & 3) == 0;

            // reportedTimeDelta is 1000 only when the second differs from the previous record. So
            // the detector is fed at most once per change of second, and only with autoStop on.
            if (AppState.autoStop && reportedTimeDelta != 0) {
                /* Do simplified thermal detection. */
                detector.update(state, 0.0F);
            }
            // flightMode 1 forces flying and 2 forces not flying. 0 uses autoFlying, which comes
            // from the detector when autoStop is on and otherwise keeps its current value. Any
            // other value leaves flying unchanged.
            if (state.flightMode == 1) {
                state.flying = true;
            } else if (state.flightMode == 2) {
                state.flying = false;
            } else if (state.flightMode == 0) {
                if (AppState.autoStop) {
                    state.autoFlying = detector.circling;
                }
                state.flying = state.autoFlying;
            }

            switch (format) {
                case ConversionTask.FORMAT_IGC: {
                    try {
                        if (createFile) {
                            /* create the output file on the first record */
                            SimpleDateFormat dp = new SimpleDateFormat("yyyy", Locale.US);
                            dp.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String y = dp.format(state.timeMs);
                            String p = appState.getIgcDir().getAbsolutePath() + "/" + y;
                            String toFile = fileName + ".tmp";
                            String fName = fileName + ".igc";
                            File test = new File(p + "/" + fName);
                            // This break only leaves the switch. ok being false then ends the
                            // loop, so the existing file is never opened.
                            if (test.exists()) {
                                /* we will not overwrite existing files */
                                ((ConversionActivity) target).runOnUiThread(new ConversionNameConflictNotifier((ConversionActivity) target, test));
                                ok = false;
                                break;
                            }

                            ((ConversionActivity) target).runOnUiThread(new ConversionCreatingNotifier((ConversionActivity) target, test));

                            // createFile is cleared only after open() succeeds. A failed open goes
                            // to the catch and ends the loop.
                            igcWriter.open(p, toFile, fName);
                            createFile = false;

                            // The header is written once, from the first sample and the parsed
                            // metadata. Every record, including the first, then gets a fix line.
                            igcWriter.writeHeadersWithDetails(state, metadata.pilot, metadata.gliderId,
                                    metadata.gliderType, metadata.firmwareVersion,
                                    metadata.hardwareVersion, metadata.fileType);
                        }
                        igcWriter.writeFix(state);
                    } catch (Exception e) {
                        ((ConversionActivity) target).runOnUiThread(new ConversionFailureTask((ConversionActivity) target));
                        ok = false;
                    }
                    break;
                }
                case ConversionTask.FORMAT_GPX: {
                    if (createFile) {
                        // create the output file on the first record
                        try {
                            SimpleDateFormat dp = new SimpleDateFormat("yyyy", Locale.US);
                            dp.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String y = dp.format(state.timeMs);

                            // The GPX path mirrors IGC: the GPX directory plus the first record's
                            // UTC year, a .tmp working name and an existing-file check.
                            String p = appState.getGpxDir().getAbsolutePath() + "/" + y;
                            String toFile = fileName + ".tmp";
                            String fName = fileName + ".gpx";
                            File test = new File(p + "/" + fName);
                            if (test.exists()) {
                                // we will not overwrite existing files
                                ((ConversionActivity) target).runOnUiThread(new ConversionNameConflictNotifier((ConversionActivity) target, test));
                                ok = false;
                                break;
                            }

                            ((ConversionActivity) target).runOnUiThread(new ConversionCreatingNotifier((ConversionActivity) target, test));

                            gpxWriter.open(p, toFile, fName);
                            createFile = false;
                            // The GPX header gets the first record's time and the source file
                            // name.
                            gpxWriter.writeConvertedHeader(state.timeMs, path, metadata.pilot, metadata.gliderId, metadata.gliderType);
                        } catch (Exception e) {
                            ((ConversionActivity)target).runOnUiThread(new ConversionFailureTask((ConversionActivity)target));
                            ok = false;
                            break;
                        }
                    }
                    try {
                        // A failed track point write stops the loop just as a failed open does.
                        gpxWriter.writeTrackPoint(state);
                    } catch (Exception e) {
                        ((ConversionActivity)target).runOnUiThread(new ConversionFailureTask((ConversionActivity)target));
                        ok = false;
                        break;
                    }
                    break;
                }
                case ConversionTask.FORMAT_FDR: {
                    try {
                        if (createFile) {
                            // create the output file on the first record, filling in missing metadata
                            if (metadata.location == null || metadata.location.isEmpty()) {
                                SimpleDateFormat dp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                dp.setTimeZone(TimeZone.getTimeZone("UTC"));
                                String y = dp.format(state.timeMs);
                                metadata.location = y;
                                metadata.timeZone = "UTC";
                            }
                            if (metadata.position == null) {
                                // A missing position is taken from the first sample using its
                                // QNH-based altitude.
                                metadata.setPosition(state.latitude, state.longitude, state.baroAltitude);
                            }
                            if (metadata.home == null) {
                                metadata.setHome(settings.getHomeName(), settings.getHomeLatDeg(),
                                        settings.getHomeLongDeg(), settings.getHomeElevM());
                            }
                            // The next waypoint defaults to a copy of home, updated relative to
                            // the first position with the standard-atmosphere altitude. It is
                            // skipped if home is still null.
                            if (metadata.nextWaypoint == null && metadata.home != null) {
                                Waypoint wp = metadata.home.copy();
                                wp.updateRelativeTo(state.latitude, state.longitude, state.pressureAltitude);
                                metadata.setNextWaypoint(wp);
                            }
                            // Empty pilot, glider ID and glider type fall back to settings. Empty
                            // firmware, hardware and file type fall back to fixed values.
                            if (metadata.pilot == null || metadata.pilot.isEmpty()) {
                                metadata.pilot = settings.getPilotName();
                            }
                            if (metadata.gliderId == null || metadata.gliderId.isEmpty()) {
                                metadata.gliderId = settings.getGliderId();
                            }
                            if (metadata.gliderType == null || metadata.gliderType.isEmpty()) {
                                metadata.gliderType = TrackConnection.gliderTypeName(settings.getListGliderType());
                            }
                            if (metadata.firmwareVersion == null || metadata.firmwareVersion.isEmpty()) {
                                metadata.firmwareVersion = IgcRecordBuilder.androidVersion;
                            }
                            if (metadata.hardwareVersion == null || metadata.hardwareVersion.isEmpty()) {
                                metadata.hardwareVersion = IgcRecordBuilder.deviceModel;
                            }
                            if (metadata.fileType == null || metadata.fileType.isEmpty()) {
                                metadata.fileType = "Total Vario Beta";
                            }

                            // FDR output goes into a fixed converted folder and not a year folder.
                            // No existence check is made here, and RotatingWriter.close deletes
                            // any file already at the final path before committing.
                            String p = appState.getFdrDir().getAbsolutePath() + "/converted";
                            String toFile = fileName + ".tmp";
                            String fName = fileName + ".fdr";
                            File test = new File(p + "/" + fName);

                            ((ConversionActivity)target).runOnUiThread(new ConversionCreatingNotifier((ConversionActivity)target, test));

                            fdrWriter.open(p, toFile, fName);
                            // The metadata and then the field-key line are written before any
                            // sample, so they head the file.
                            fdrWriter.writeMetadata(metadata);
                            synchronized (fdrWriter) {
                                fdrWriter.writeRecord(TelemetryRecord.fieldKeys);
                            }
                            createFile = false;
                        }

                        /* If we have a reasonable home position, don't overwrite it. */
                        boolean validHome = !state.wpKey.isEmpty()
                                && !Double.isNaN(state.wpLatiDeg)
                                && !Double.isNaN(state.wpLongDeg);

                        // When the sample's waypoint key is empty or either coordinate is NaN, and
                        // the sample is not targeting takeoff, the home waypoint from settings is
                        // substituted. Example: an empty wpKey gets the home name.
                        if (!validHome && !state.isTakeoffTarget) {
                            state.wpKey = settings.getHomeName();
                            state.wpLatiDeg = settings.getHomeLatDeg();
                            state.wpLongDeg = settings.getHomeLongDeg();
                            state.wpElevM = settings.getHomeElevM();
                        }
                        // A sample with valid false clears the writer's signingOk. finish() then
                        // writes #EOF without a signature block.
                        fdrWriter.writeRecord(state);
                    } catch (Exception e) {
                        ((ConversionActivity)target).runOnUiThread(new ConversionFailureTask((ConversionActivity)target));
                        ok = false;
                    }
                    break;
                }
                default:
                    ((ConversionActivity)target).onConversionError(null);
                    ok = false;
                    break;
            }

            // Any failure in the format branches ends the loop, and the reader and writer are
            // closed below.
            if (!ok) {
                break;
            }

            if (target != null) {
                // Example: rSize 2600 against estimatedSize 13000 gives 20. The UI is posted only
                // when the percentage changes.
                percent = (int) (rSize * 100 / estimatedSize);
                if (percent != progress) {
                    ((ConversionActivity)target).runOnUiThread(new ConversionProgressUpdater((ConversionActivity)target, percent));
                }
                progress = percent;
            }

            // lastSec is updated last, so the next record's change-of-second test compares against
            // this one.
            lastSec = reportedTime;
        }

        // close() sets opened back to false, which the signature check below requires.
        reader.close();

        if (format == ConversionTask.FORMAT_IGC) {
            boolean valid;
            if (detectedReportedTimeOverflow == 0) {
                /* check the signature of the source file */
                synchronized (reader) {
                    // Verification needs a closed reader, a verifier built at open, and an #EOF
                    // signature captured by readRecord. If any is missing the source counts as
                    // invalid.
                    if (!reader.opened && reader.verifier != null && reader.eofSignature != null) {
                        try {
                            valid = reader.verifier.verify(reader.eofSignature);
                        } catch (SignatureException e) {
                            valid = false;
                        }
                    } else {
                        valid = false;
                    }
                }
            } else {
                // While no GPS time past the threshold was seen, the source is accepted without a
                // signature check.
                valid = true;
            }
            // The IGC signature is written only for an uncancelled, error-free run whose source
            // check passed. close(cancelled) tells the writer whether to discard the output.
            if (!(cancelled || !ok) && valid) {
                igcWriter.writeSignature();
            }
            igcWriter.close(cancelled);
        } else if (format == ConversionTask.FORMAT_GPX) {
            gpxWriter.close(cancelled);
        } else if (format == ConversionTask.FORMAT_FDR) {
            // The FDR signature block is appended only after a clean run. A cancelled run is
            // closed with wipe set.
            if (!(cancelled || !ok)) {
                fdrWriter.finish();
            }
            fdrWriter.close(cancelled);
        }

        // ok stays true when the run is cancelled, so a cancelled conversion also posts the finish
        // task.
        if (ok) {
            ((ConversionActivity)target).runOnUiThread(new ConversionFinishTask((ConversionActivity)target));
        }
        target = null;
    }
}
