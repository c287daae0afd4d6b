/*
 * Turns text lines from an external sensor link into sensorState readings (pressure, climb rate,
 * pitot, battery, speed, altitudes) and xctState position and time, and sends configuration
 * commands back through deviceLink. Space-separated lines go through parseDeviceLine or
 * parseAltSentence and $-sentences through parseDollarSentence. Each counted line first calls
 * updateRate, and the sampleCountdown/sampleWindow pair then keeps roughly one line per 100 ms.
 * updateVario later turns the kept pressure into a filtered climb rate. Preference and status
 * events arrive through onMessage, onItemAdded, onItemRemoved and onStateChanged, which send
 * device commands and queue the item names through logLine. sentenceKeys/sentenceValues from BST
 * and SET lines, and the version that parseVersion reads from bfvRaw, link the parsers to the
 * command senders.
 */
package app.settings;

import android.os.SystemClock;

import app.ballistics.BaseState;
import app.ballistics.SensorState;
import app.bluetooth2.DeviceLink;
import app.bluetooth2.DeviceWriter;
import c.b.a.callback.ConfigView;
import c.b.a.callback.MessageListener;
import c.b.a.callback.ProgressListener;
import c.b.a.callback.StreamThread;
import c.b.a.callback.TuneView;
import app.callback.ExternalSensorListener;
import app.math.KalmanFilter;
import app.math.MovingAverage;
import app.math.NmeaDateTime;
import app.math.RollingStdDev;
import app.math.VarioUtils;
import app.settings2.AppState;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;
import app.ui.actions.TuneVarioUpdateTask;
import app.util.AppHelpers;

import com.rennevik.totalvario.ui.BlueflyConfigActivity;
import com.rennevik.totalvario.ui.TuneVarioActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Turns text lines from external variometers and probes into sensorState and xctState, and sends
 * configuration commands back over deviceLink. It is registered with both prefs and appState so
 * preference changes and status events reach it.
 */
public class BlueflyVarioParser implements StreamThread, MessageListener, ProgressListener {
    /**
     * Precompiled splitters shared by the parsers; STAR_SPLIT separates a $-sentence body from its
     * checksum, so verifyChecksum gets the body at index 0 and the hex digits at index 1.
     */
    public static final Pattern STAR_SPLIT = Pattern.compile("[*]");
    public static final Pattern COMMA_SPLIT = Pattern.compile("[,]");
    public static final Pattern SPACE_SPLIT = Pattern.compile("[ ]");

    public final SettingsStore prefs;
    public final AppState appState;
    /**
     * Holds flightSettings.minTrustedGpsMpS; its only use here is as the $XCTRC ground-speed
     * floor, below which speed reads as zero and course as unknown.
     */
    public final float pressureScale;

    /**
     * Raised by the parsers whenever they store a value; nothing in this class clears them.
     */
    public boolean hasNewData = false;
    public boolean hasFlag = false;
    /**
     * Copy of externalEnabled taken on each kept $XCTRC line; it gates whether that line's time
     * and position reach xctState.
     */
    public boolean xctEnabled = false;

    public ExternalSensorListener listener = null;
    public TuneView tuneView = null;
    public ConfigView configView = null;
    public DeviceLink deviceLink = null;
    public final SensorState sensorState = new SensorState();
    public final BaseState xctState = new BaseState();

    public boolean modeFlag = false;
    public boolean calibrating = false;
    /**
     * Only compared with 10 when PitotZeroing is handled; within this class, only resetState
     * assigns it.
     */
    public int pitotMode = 0;
    /**
     * Set by each parser to tag the sentence family and copied into sensorState.sensorType on kept
     * lines; a $XCTRC line switches from 6 to 7 when its date and time fields are all present.
     */
    public int sentenceType = 0;
    public String bfvLine = "";
    public String bfvRaw = "";
    public boolean sentFlag = false;
    /**
     * Rate bookkeeping: updateRate counts lines from sampleStart and, every 50 lines, recomputes
     * rateMillis and sampleRate (lines per 100 ms); sampleWindow is the resulting decimation
     * factor.
     */
    public int sampleCount = 0;
    public long sampleStart = 0L;
    public long sampleEnd = 0L;
    public float sampleRate = 1.0f;
    public int sampleWindow = 1;
    /**
     * Lines still to skip before the next one is parsed; reloaded from sampleWindow each time a
     * line is kept.
     */
    public int sampleCountdown = 0;
    /**
     * Measurement variance passed to pressureFilter.update; onMessage refreshes it from
     * preferences.
     */
    public float variance = 0.15f;
    /**
     * Tracks pressure altitude; updateVario copies its velocity into sensorState.climbRate.
     */
    public final KalmanFilter pressureFilter;
    /**
     * Reused for every $XCTRC time conversion; the UTC zone maps the device's date and time fields
     * to epoch milliseconds with no local offset.
     */
    public final Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    public boolean tuningActive = false;
    /**
     * Created with a 60-sample window when tuning starts and dropped when it ends;
     * updateTuneSample reads it during its collection and final phases.
     */
    public RollingStdDev tuneAverage = null;
    public int tuneSteps = 0;
    public int tuneSubSteps = 0;
    /**
     * Smooths $XCTRC climb rates; on a window preference change it is replaced rather than
     * resized, so its history starts over.
     */
    public MovingAverage xctFilter = null;

    public long rateMillis = 0L;
    public boolean externalEnabled = false;
    /**
     * modeChanged is true only for the line on which modeCount was 10, which is the 11th PRS, $BFX
     * or $BFV line; modeCount then stays at 11, so the flag is not raised again until resetState.
     */
    public boolean modeChanged = false;
    public int modeCount = 0;
    /**
     * sentenceKeys come from the latest BST line; sentenceValues hold the first matching SET
     * values as a snapshot that BfRestore sends back to the device.
     */
    public ArrayList<String> sentenceKeys;
    public ArrayList<String> sentenceValues;
    /**
     * Interval estimate used by updateVario: tuneStart marks the first valid pressure and tuneLast
     * the last call before the one-second mark. tuneCount counts calls after that, tuneInterval is
     * their average spacing in ms, and tuneDone freezes the value after six seconds.
     */
    public boolean tuneDone = false;
    public long tuneStart = 0L;
    public long tuneLast = 0L;
    public int tuneCount = 0;
    public long tuneInterval = 0L;

    public BlueflyVarioParser(final AppState appState, final SettingsStore prefs,
                              final FlightSettings flightSettings) {
        this.prefs = prefs;
        this.appState = appState;
        // Registers before the preference values are read, so a change arriving later still
        // reaches onMessage.
        this.prefs.addListener(this);
        this.appState.addListener(this);
        this.xctState.valid = false;
        this.pressureFilter = new KalmanFilter(1.0);
        this.variance = prefs.getExternalVarioVariance();
        this.xctFilter = new MovingAverage(prefs.getXctIntegrationWindow());
        // External GPS data is used only when both preferences are on; onMessage recomputes this
        // whenever either one changes.
        this.externalEnabled = prefs.isUseExternalGps() && prefs.isEnableExternal();
        this.pressureScale = flightSettings.minTrustedGpsMpS;
    }

    public synchronized void setListener(final ExternalSensorListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when a PRS line survives decimation, meaning sensorState holds a new
     * pressure. BFV, BST, SET and audio lines change state but return false, as do unknown tags.
     */
    public final boolean parseDeviceLine(final String line) {
        final String[] fields = SPACE_SPLIT.split(line);
        if (fields.length <= 0) {
            return false;
        }

        if (fields[0].equals("PRS")) {
            // Mode counting happens before decimation, so every PRS line counts toward modeCount.
            modeChanged = (modeCount == 10);
            if (modeCount <= 10) {
                ++modeCount;
            }

            if (fields.length >= 2) {
                sentenceType = 9;
                // The rate is measured on every PRS line that carries a value, including lines
                // that decimation then skips.
                updateRate();
                // Decimation: with sampleWindow 5, four of every five lines only decrement the
                // countdown and the fifth is parsed.
                if (sampleCountdown > 1) {
                    --sampleCountdown;
                } else {
                    sampleCountdown = sampleWindow;
                    sensorState.valid = false;
                    sensorState.sensorType = sentenceType;
                    sensorState.batteryMv = Float.NaN;
                    sensorState.gpsSpeed = Float.NaN;
                    sensorState.gpsAltitude = Float.NaN;

                    try {
                        // Hex value in hundredths, e.g. "PRS 18B77" is 101239, stored as 1012.39;
                        // a non-hex field stores NaN but still counts as new data.
                        final int value = Integer.parseInt(fields[1], 16);
                        sensorState.pressure = 0.01f * value;
                    } catch (final NumberFormatException ignored) {
                        sensorState.pressure = Float.NaN;
                    }
                    hasNewData = true;
                    hasFlag = true;
                    sensorState.gpsSpeed = Float.NaN;
                    return true;
                }
            }

        } else if (fields[0].equals("BFV")) {
            this.bfvLine = line;
            return false;

        } else if (fields[0].equals("TMP")) {
            return false;

        } else if (fields[0].equals("BAT")) {
            return false;

        } else if (fields[0].equals("BST")) {
            // A new BST line replaces the key list; the tag itself is left out, so key i pairs
            // with SET field i + 2.
            sentenceKeys = new ArrayList<>();
            sentenceKeys.addAll(Arrays.asList(fields).subList(1, fields.length));
            return false;

        } else if (fields[0].equals("SET")) {
            // A SET line cannot be paired without keys, so the config view receives nulls instead
            // of parameters.
            if(sentenceKeys == null){
                // we got a SET before BST
                if(configView != null) ((BlueflyConfigActivity)configView).updateParameters(null, null);
                return false;
            }
            ArrayList<String> messageValues;
            try{
                // Values start at field 2; field 1 is not part of the key/value pairing.
                messageValues = new ArrayList<>(Arrays.asList(fields).subList(2, fields.length));
            }catch (NumberFormatException e){
                /*Bad data*/
                if(configView != null) ((BlueflyConfigActivity)configView).updateParameters(null, null);
                return false;

            }
            // Each key needs exactly one value; e.g. 3 BST keys against 4 SET values sends nulls
            // to the config view and stores nothing.
            if(sentenceKeys.size() != messageValues.size()){
                // Wrong size
                if(configView != null) ((BlueflyConfigActivity)configView).updateParameters(null, null);
                return false;

            }
            for(int index = 0; index < sentenceKeys.size(); ++index){
                // The device's BAC value is mirrored into the buzzer setting, which setBuzzer
                // later sends back as $BAC 1 or $BAC 0.
                if(sentenceKeys.get(index).equals("BAC")){
                    int value = Integer.parseInt(messageValues.get(index));
                    appState.setBuzzerOn(value == 1);
                }
            }
            // Only the first complete SET after resetState is kept as the snapshot; later SET
            // lines refresh the config view but leave it unchanged.
            if(sentenceValues == null) {
                sentenceValues = messageValues;
                // On the first SET from device type 2, extended-range firmware is silenced, plays
                // a tone sequence and waits 450 ms. The app's buzzer setting is then re-applied,
                // and that setting may have just changed in the BAC loop above.
                if(deviceLink != null && appState.getDeviceType() == 2){
                    if(DeviceTypes.isExtendedRange(parseVersion(bfvRaw))){
                        setBuzzer(false);
                        deviceLink.send("$BSD 0 100 3000 50 0 40 3000 50 0 100*\r\n");
                        deviceLink.pause(450);
                    }
                    setBuzzer(appState.isBuzzerOn());
                }
            }
            if(configView != null) ((BlueflyConfigActivity)configView).updateParameters(sentenceKeys, messageValues);
            return false;

        } else if ((fields[0].startsWith("A") || fields[0].startsWith("a")) &&
                line.toLowerCase(Locale.US).contains("audio")) {
            // Matching is by substring on the lowercased line: "Audio OFF" finds only "off" and
            // sets audioOff true, while a line holding both words sets it false. A line with
            // neither word leaves the state untouched.
            final boolean isOff = line.toLowerCase(Locale.US).contains("off");
            final boolean isOn = line.toLowerCase(Locale.US).contains("on");

            if (isOff || isOn) {
                final boolean audioOff = isOff && !isOn;
                appState.setDeviceAudioOff(audioOff);
            }
        }

        return false;
    }

    /**
     * Handles $-sentences; returns true only when a recognized sentence passes its checksum and
     * survives decimation, so that sensorState has just been refreshed.
     */
    public final boolean parseDollarSentence(final String line) {
        final String[] segments = STAR_SPLIT.split(line);
        // A line made only of '*' splits to an empty array, and this guard rejects it.
        if (segments.length < 1) {
            return false;
        }

        final String[] fields = COMMA_SPLIT.split(segments[0]);
        if (fields.length <= 0) {
            return false;
        }

        if (fields[0].equals("$BFX")) {
            // A sentence without '*' has no checksum segment and is accepted unchecked; see
            // verifyChecksum.
            if (!verifyChecksum(segments)) {
                return false;
            }

            sentenceType = 2;
            modeChanged = modeCount == 10;
            if (modeCount <= 10) {
                ++modeCount;
            }

            updateRate();

            if (sampleCountdown > 1) {
                --sampleCountdown;
                return false;
            }

            sampleCountdown = sampleWindow;
            sensorState.sensorType = sentenceType;
            sensorState.valid = false;

            // Every $BFX field is optional: an empty or missing field becomes NaN, so a short
            // sentence clears older values instead of leaving them.
            if (fields.length > 1 && !fields[1].isEmpty()) {
                hasNewData = true;
                // Hundredths, e.g. "101325" becomes 1013.25.
                sensorState.pressure = 0.01f * (Float.parseFloat(fields[1]));

            } else {
                sensorState.pressure = Float.NaN;
            }

            if (fields.length > 2 && !fields[2].isEmpty()) {
                hasNewData = true;
                sensorState.climbRate = 0.01f * (Float.parseFloat(fields[2]));

            } else {
                sensorState.climbRate = Float.NaN;
            }

            if (fields.length > 3 && !fields[3].isEmpty()) {
                hasNewData = true;
                sensorState.rawPitotPressure = Float.parseFloat(fields[3]); // raw value

            } else {
                sensorState.rawPitotPressure = Float.NaN;
            }

            if (fields.length > 4 && !fields[4].isEmpty()) {
                hasNewData = true;
                sensorState.batteryLevel = Float.parseFloat(fields[4]);

            } else {
                sensorState.batteryLevel = Float.NaN;
            }

            if (fields.length > 5 && !fields[5].isEmpty()) {
                hasNewData = true;
                sensorState.gpsSpeed = Float.parseFloat(fields[5]);

            } else {
                sensorState.gpsSpeed = Float.NaN;
            }

            if (fields.length > 6 && !fields[6].isEmpty()) {
                hasNewData = true;
                // Scaled by 1000, e.g. "0.25" becomes 250.
                sensorState.altitude = 1000.0f * Float.parseFloat(fields[6]);

            } else {
                sensorState.altitude = Float.NaN;
            }

            if (fields.length > 7 && !fields[7].isEmpty()) {
                hasNewData = true;
                sensorState.gpsAltitude = Float.parseFloat(fields[7]);
                // Values of 6253 or more are shifted down by 6203, e.g. 6300 becomes 97; smaller
                // values pass through unchanged.
                if (sensorState.gpsAltitude >= 6253.0f) {
                    sensorState.gpsAltitude -= 6203.0f;
                }

            } else {
                sensorState.gpsAltitude = Float.NaN;
            }

            return true;

        } else if (fields[0].equals("$LK8EX1")) {
            if (!verifyChecksum(segments)) {
                return false;
            }

            sentenceType = 4;
            updateRate();

            if (sampleCountdown > 1) {
                --sampleCountdown;
                return false;
            }

            sampleCountdown = sampleWindow;
            sensorState.sensorType = sentenceType;
            sensorState.valid = false;
            sensorState.batteryLevel = Float.NaN;
            sensorState.gpsSpeed = Float.NaN;
            sensorState.gpsAltitude = Float.NaN;

            // Unlike $BFX, an empty field here leaves the previous sample's pressure, climb rate,
            // pitot or altitude in place, and field 2 is never read; indexing assumes at least six
            // fields.
            if (!fields[1].isEmpty()) {
                hasNewData = true;
                sensorState.pressure = 0.01f * (Float.parseFloat(fields[1]));
            }

            if (!fields[3].isEmpty()) {
                hasNewData = true;
                sensorState.climbRate = 0.01f * (Float.parseFloat(fields[3]));
            }

            if (!fields[4].isEmpty()) {
                hasNewData = true;
                sensorState.rawPitotPressure = Float.parseFloat(fields[4]);
                // Pitot readings above 70 are discarded as NaN.
                if (sensorState.rawPitotPressure > 70.0f) {
                    sensorState.rawPitotPressure = Float.NaN;
                }
            }

            if (!fields[5].isEmpty()) {
                hasNewData = true;
                sensorState.altitude = 1000.0f * Float.parseFloat(fields[5]);
            }

            return true;

        } else if (fields[0].equals("$LXWP0")) {
            if (!verifyChecksum(segments)) {
                return false;
            }

            sentenceType = 5;
            updateRate();

            if (sampleCountdown > 1) {
                --sampleCountdown;
                return false;
            }

            sampleCountdown = sampleWindow;
            sensorState.sensorType = sentenceType;
            sensorState.valid = false;
            sensorState.rawPitotPressure = Float.NaN;
            sensorState.batteryMv = Float.NaN;
            sensorState.batteryLevel = Float.NaN;
            sensorState.altitude = Float.NaN;
            sensorState.gpsSpeed = Float.NaN;
            sensorState.gpsAltitude = Float.NaN;

            if (!fields[4].isEmpty()) {
                hasNewData = true;
                // Unlike the other sentences, this climb rate is stored as received, with no 0.01
                // scaling.
                sensorState.climbRate = Float.parseFloat(fields[4]);

            } else {
                sensorState.climbRate = Float.NaN;
            }

            if (!fields[3].isEmpty()) {
                hasNewData = true;
                // Standard atmosphere: altitude to pressure
                final double altitude = Float.parseFloat(fields[3]);
                // Standard-atmosphere conversion: altitude 0 gives 1013.25 and altitude 1000 gives
                // about 898.75. When field 3 is empty, the previous pressure stays.
                sensorState.pressure = (float) (Math.pow(1.0 - altitude * 2.2557695644629534e-05, 5.255785885136052) * 1013.25);
            }

            return true;

        } else if (fields[0].equals("$BFV")) {
            if (!verifyChecksum(segments)) {
                return false;
            }

            sentenceType = 3;
            modeChanged = modeCount == 10;
            if (modeCount <= 10) {
                ++modeCount;
            }

            updateRate();

            if (sampleCountdown > 1) {
                --sampleCountdown;
                return false;
            }

            sampleCountdown = sampleWindow;
            sensorState.sensorType = sentenceType;
            sensorState.valid = false;
            sensorState.altitude = Float.NaN;
            sensorState.gpsSpeed = Float.NaN;
            sensorState.gpsAltitude = Float.NaN;
            sensorState.batteryMv = Float.NaN;

            // Fields 1 to 5 follow the $BFX layout and clear to NaN the same way; altitude and GPS
            // altitude are always NaN for this sentence.
            if (fields.length > 1 && !fields[1].isEmpty()) {
                hasNewData = true;
                sensorState.pressure = 0.01f * (Float.parseFloat(fields[1]));

            } else {
                sensorState.pressure = Float.NaN;
            }

            if (fields.length > 2 && !fields[2].isEmpty()) {
                hasNewData = true;
                sensorState.climbRate = 0.01f * (Float.parseFloat(fields[2]));

            } else {
                sensorState.climbRate = Float.NaN;
            }

            if (fields.length > 3 && !fields[3].isEmpty()) {
                hasNewData = true;
                sensorState.rawPitotPressure = Float.parseFloat(fields[3]);

            } else {
                sensorState.rawPitotPressure = Float.NaN;
            }

            if (fields.length > 4 && !fields[4].isEmpty()) {
                hasNewData = true;
                sensorState.batteryLevel = Float.parseFloat(fields[4]);

            } else {
                sensorState.batteryLevel = Float.NaN;
            }

            if (fields.length > 5 && !fields[5].isEmpty()) {
                hasNewData = true;
                sensorState.gpsSpeed = Float.parseFloat(fields[5]);

            } else {
                sensorState.gpsSpeed = Float.NaN;
            }

            return true;

        } else if (fields[0].equals("$XCTRC")) {
            if (!verifyChecksum(segments)) {
                return false;
            }

            sentenceType = 6;
            updateRate();

            if (sampleCountdown > 1) {
                --sampleCountdown;
                return false;
            }

            sampleCountdown = sampleWindow;
            sensorState.valid = false;
            sensorState.rawPitotPressure = Float.NaN;
            sensorState.batteryMv = Float.NaN;
            sensorState.altitude = Float.NaN;
            sensorState.gpsSpeed = Float.NaN;
            sensorState.gpsAltitude = Float.NaN;
            // Cleared on every kept line, so satellites -1 and gpsTimeMs 0 mean unknown unless the
            // time fields below fill them.
            xctState.satellites = -1;
            xctState.satelliteInfo = "";
            xctState.gpsTimeMs = 0L;
            // With external GPS disabled, the time and position blocks are skipped and xctState
            // keeps whatever position it held before.
            xctEnabled = externalEnabled;

            // XCTrack time
            if (!fields[1].isEmpty() && !fields[2].isEmpty() && !fields[3].isEmpty() &&
                    !fields[4].isEmpty() && !fields[5].isEmpty() && !fields[6].isEmpty()) {
                // Type 7 marks a line with full date and time, even when xctEnabled is false and
                // the time is not stored.
                sentenceType = 7;
                if (xctEnabled) {
                    final int year = Integer.parseInt(fields[1]);
                    // Calendar months are zero-based, so "7" becomes 6.
                    final int month = Integer.parseInt(fields[2]) - 1;
                    final int day = Integer.parseInt(fields[3]);
                    final int hour = Integer.parseInt(fields[4]);
                    final int minute = Integer.parseInt(fields[5]);
                    final int second = Integer.parseInt(fields[6]);
                    utcCalendar.set(year, month, day, hour, minute, second);
                    utcCalendar.set(Calendar.MILLISECOND, 0);
                    xctState.gpsTimeMs = utcCalendar.getTimeInMillis();
                }
            }
            sensorState.sensorType = sentenceType;

            if (xctEnabled) {
                if (!fields[8].isEmpty()) {
                    xctState.latitude = Double.parseDouble(fields[8]);
                } else {
                    xctState.latitude = Double.NaN;
                }

                if (!fields[9].isEmpty()) {
                    xctState.longitude = Double.parseDouble(fields[9]);
                } else {
                    xctState.longitude = Double.NaN;
                }

                if (!fields[10].isEmpty()) {
                    xctState.gpsAltitude = Float.parseFloat(fields[10]);
                } else {
                    xctState.gpsAltitude = Float.NaN;
                }

                if (!fields[11].isEmpty()) {
                    xctState.groundSpeed = Float.parseFloat(fields[11]);
                } else {
                    xctState.groundSpeed = Float.NaN;
                }

                if (!fields[12].isEmpty()) {
                    xctState.course = Float.parseFloat(fields[12]);
                } else {
                    xctState.course = Float.NaN;
                }

                // Speeds below pressureScale read as stationary: with a floor of 1.0, a speed of
                // 0.4 becomes 0 and the course becomes NaN. A NaN speed fails the comparison and
                // reaches the second branch, which also clears the course.
                if (xctState.groundSpeed < pressureScale) {
                    xctState.groundSpeed = 0.0f;
                    xctState.course = Float.NaN;
                } else if (Float.isNaN(xctState.groundSpeed)) {
                    xctState.course = Float.NaN;
                }

                xctState.locValid = !Double.isNaN(xctState.latitude) && !Double.isNaN(xctState.longitude);
                // A fixed accuracy of 4.0 whenever both coordinates parsed, otherwise NaN.
                xctState.gpsAccuracy = (xctState.locValid) ? 4.0f : Float.NaN;
            }

            if (!fields[13].isEmpty()) {
                hasNewData = true;
                // The device climb rate passes through the moving average before it is stored.
                sensorState.climbRate = xctFilter.add(Float.parseFloat(fields[13]));

            } else {
                sensorState.climbRate = Float.NaN;
            }

            if (!fields[17].isEmpty()) {
                hasNewData = true;
                // Pressure and battery level are stored as received, with no scaling.
                sensorState.pressure = Float.parseFloat(fields[17]);

            } else {
                sensorState.pressure = Float.NaN;
            }

            if (!fields[18].isEmpty()) {
                hasNewData = true;
                sensorState.batteryLevel = Float.parseFloat(fields[18]);

            } else {
                sensorState.batteryLevel = Float.NaN;
            }

            return true;

        } else if (fields[0].equals("$PCPROBE")) {
            // The type is set before the sub-tag is checked, so calibration and FW lines also
            // retag sensorState.
            sentenceType = 10;
            sensorState.sensorType = 10;
            sensorState.altitude = Float.NaN;

            // Only "T" lines carry data, count toward the rate and can return true.
            if (fields[1].equals("T")) {
                updateRate();
                if (sampleCountdown > 1) {
                    --sampleCountdown;
                    return false;
                }

                sampleCountdown = sampleWindow;
                hasNewData = true;
                hasFlag = true;

                if (!fields[9].isEmpty()) {
                    // Hex in tenths, e.g. "1F4" is 500 and becomes 50.0; battery mV and speed use
                    // the same scaling.
                    sensorState.rawPitotPressure = 0.1f * (Integer.parseInt(fields[9],
                            16));

                } else {
                    sensorState.rawPitotPressure = Float.NaN;
                }
                // The same pitot value is mirrored into gpsAltitude.
                sensorState.gpsAltitude = sensorState.rawPitotPressure;

                if (!fields[10].isEmpty()) {
                    sensorState.batteryMv = 0.1f * (Integer.parseInt(fields[10],
                            16));

                } else {
                    sensorState.batteryMv = Float.NaN;
                }

                if (!fields[11].isEmpty()) {
                    sensorState.batteryLevel = Integer.parseInt(fields[11],
                            16);

                } else {
                    sensorState.batteryLevel = Float.NaN;
                }

                if (!fields[12].isEmpty()) {
                    sensorState.gpsSpeed = 0.1f * (Integer.parseInt(fields[12],
                            16));

                } else {
                    sensorState.gpsSpeed = Float.NaN;
                }

                if (!fields[13].isEmpty()) {
                    final int value = Integer.parseInt(fields[13], 16);
                    // Skip zero values which mean invalid pressure
                    if (value != 0) {
                        // Hex in units of 0.0025, e.g. "62F34" is 405300 and becomes 1013.25.
                        sensorState.pressure = 0.0025f * (float) value;
                    } else {
                        sensorState.pressure = Float.NaN;
                    }
                } else {
                    sensorState.pressure = Float.NaN;
                }

                if (fields.length > 14) {
                    // The sample is marked valid only when field 14 is exactly "C".
                    sensorState.valid = fields[14].equals("C");

                } else {
                    sensorState.valid = false;
                }

                // Any data line ends the calibration state that calibration lines set.
                calibrating = false;
                return true;

            } else if (fields[1].equals("COMPASSCALIBRATION") ||
                    fields[1].equals("GYROCALIBRATION")) {
                calibrating = true;

            } else if (fields[1].equals("FW")) {
                fields[2].length();
            }
        }

        return false;
    }

    /**
     * Works on whatever pressure the last kept sentence left in sensorState: it rejects
     * out-of-range values, measures the line interval for about six seconds, then replaces
     * climbRate with the filtered velocity of pressure altitude.
     */
    public final void updateVario() {
        if (Float.isNaN(sensorState.pressure) ||
                sensorState.pressure < 300.0f || sensorState.pressure > 1300.0f) {
            // Pressures outside 300 to 1300, or NaN, are voided with a climb rate of 0, and the
            // filter is not touched.
            sensorState.pressure = Float.NaN;
            sensorState.climbRate = 0.0f;
            return;
        }

        // Adjust filter based on message interval
        final long now = SystemClock.elapsedRealtime();
        // Interval measurement: the first call sets tuneStart, and calls in the first second only
        // move tuneLast. Between 1 and 6 s the average spacing is computed, e.g. tuneLast 990 ms
        // after start and 20 calls by 3000 ms give (3000 - 990) / 20 = 100 ms.
        if (!tuneDone) {
            if (tuneStart <= 0) {
                tuneStart = now;
                tuneInterval = 0L;
                tuneLast = 0;
                tuneCount = 0;
                // The first second of data never reaches the filter, and climbRate keeps the
                // parsed value.
                return;

            } else if (now - tuneStart < 1000) {
                tuneInterval = 0L;
                tuneCount = 0;
                tuneLast = now;
                return;

            } else if (now - tuneStart < 6000) {
                ++tuneCount;
                tuneInterval = (now - tuneLast) / tuneCount;

            } else {
                tuneDone = true;
            }
        }
        // A sentence with no climb rate resets the filter to the current height with zero
        // velocity, so the update starts from this sample.
        if(Float.isNaN(sensorState.climbRate)) {
            final double height = VarioUtils.pressureAltitude(1013.25, sensorState.pressure);
            pressureFilter.reset(height, 0.0);
            sensorState.climbRate = 0f;
        }

        final double height = VarioUtils.pressureAltitude(1013.25, sensorState.pressure);
        pressureFilter.update(height, variance, tuneInterval);
        // The parsed climb rate is always overwritten here by the filter velocity.
        sensorState.climbRate = (float) pressureFilter.velocity;
    }

    /**
     * Handles underscore-tagged lines; returns true only for a kept _PRS line.
     */
    public final boolean parseAltSentence(final String line) {
        final String[] fields = SPACE_SPLIT.split(line);

        if (fields.length <= 0) {
            return false;
        }

        // These resets run for any line, including unrecognized tags.
        sentenceType = 8;
        sensorState.sensorType = 8;
        sensorState.altitude = Float.NaN;
        sensorState.rawPitotPressure = Float.NaN;
        sensorState.batteryMv = Float.NaN;
        sensorState.gpsSpeed = Float.NaN;
        sensorState.gpsAltitude = Float.NaN;

        if (fields[0].equals("_PRS")) {
            updateRate();
            if (sampleCountdown > 1) {
                --sampleCountdown;
                return false;
            }

            sampleCountdown = sampleWindow;
            // Same hex-hundredths form as PRS, e.g. "_PRS 18B77" gives 1012.39.
            sensorState.pressure = 0.01f * Integer.parseInt(fields[1], 16);
            hasNewData = true;
            hasFlag = true;
            return true;

        } else if (fields[0].equals("_BAT")) {
            // "_BAT *" marks the sensor valid at 100; "_BAT 7" gives 70 (10 times the hex digit)
            // and marks it invalid.
            if (fields[1].equals("*")) {
                sensorState.valid = true;
                sensorState.batteryLevel = 100.0f;
            } else {
                sensorState.valid = false;
                sensorState.batteryLevel = 10.0f * Integer.parseInt(fields[1], 16);
            }
        }

        return false;
    }

    /**
     * Called on every counted line; every 50 lines it averages their spacing, e.g. 50 lines over
     * 1000 ms gives rateMillis 20, sampleRate 5.0 and sampleWindow 5, so about one line per 100 ms
     * is kept.
     */
    public final void updateRate() {
        // A sampleStart of 0 (after construction or resetState) starts a fresh 50-line
        // measurement.
        if (sampleStart == 0L) {
            sampleCount = 0;
            sampleStart = SystemClock.elapsedRealtime();
        }

        ++sampleCount;
        if (sampleCount >= 50) {
            sampleEnd = SystemClock.elapsedRealtime();

            final long duration = sampleEnd - sampleStart;
            rateMillis = duration / sampleCount;
            // Integer division makes rateMillis 0 when 50 lines take under 50 ms; sampleRate then
            // keeps its previous value.
            if (rateMillis > 0) sampleRate = 100.0f / rateMillis;

            sampleStart = sampleEnd;
            sampleCount = 0;

            // Hysteresis of ±0.5 stops small drifts from changing the window: a rate of 5.4 keeps
            // window 5, while 5.6 sets 6. A rate below 0.5 rounds to window 0, which behaves like
            // 1 because the countdown test is > 1.
            if (sampleRate > sampleWindow + 0.5f || sampleRate < sampleWindow - 0.5f) {
                sampleWindow = Math.round(sampleRate);
            }
        }
    }

    /**
     * Removes every command status that onItemAdded can leave active.
     */
    public final void clearCommandQueue() {
        appState.removeActiveItem("BfRequiredSet");
        appState.removeActiveItem("BfSuggestedSet");
        appState.removeActiveItem("BfSoundSet");
        appState.removeActiveItem("BfBuzzer");
        appState.removeActiveItem("BfReset");
        appState.removeActiveItem("BfRestore");
        appState.removeActiveItem("PitotZeroing");
    }

    /**
     * Returns parse, rate, mode, version and BST/SET state to start values; the tuning timers,
     * pressureFilter and xctFilter are left as they are.
     */
    public final void resetState() {
        modeFlag = false;
        calibrating = false;
        pitotMode = 0;
        sentenceType = 0;
        bfvRaw = "";
        bfvLine = "";
        sentFlag = false;
        sampleCount = 0;
        sampleStart = 0L;
        sampleEnd = 0L;
        sampleRate = 1.0f;
        sampleWindow = 1;
        sampleCountdown = 0;
        tuneSteps = 0;
        tuneSubSteps = 0;
        rateMillis = 0L;
        modeCount = 0;
        modeChanged = false;
        sentenceKeys = null;
        sentenceValues = null;
        tuneAverage = null;
    }

    /**
     * Reads the first two characters after "BFV ": "BFV 12.3" gives 12. A non-numeric or too-short
     * second field gives 100, and an empty string or another tag gives 0.
     */
    public final int parseVersion(final String version) {
        String[] fields;

        if (version.isEmpty()) {
            return 0;
        }

        // A string of spaces splits to an empty array; the index error is caught below and gives
        // 0.
        fields = version.split("[ ]");
        try {
            if (!fields[0].equals("BFV")) {
                return 0;
            }

            if (fields.length > 1 && fields[1].length() >= 2) {
                try {
                    return Integer.parseInt(fields[1].substring(0, 2));
                } catch (final NumberFormatException ignored) {
                    return 100;
                }
            } else {
                return 100;
            }

        } catch (final Exception e) {
            return 0;
        }
    }

    /**
     * Checks the two hex digits after '*' against NmeaDateTime.checksum of the body; mismatches,
     * wrong lengths and non-hex digits are logged through deviceLink when one is present, and all
     * of them return false.
     */
    public final boolean verifyChecksum(final String[] fields) {
        // No '*' segment means there is no checksum to test, so the sentence is accepted.
        if(fields.length < 2) return true;

        if(fields[1].length() != 2){
            if(deviceLink != null){
                deviceLink.logError(AppHelpers.newBuilderWith("Bad checksum length ").append(fields[1].length()).toString());
            }
            return false;
        }
        final int checksum;
        final int expect;
        try{
            expect = NmeaDateTime.checksum(fields[0]);
            checksum = Integer.parseInt(fields[1], 16);
            if(checksum != expect && deviceLink != null) {
                deviceLink.logError(String.format(Locale.US, "Checksum %02x, expect %02x", checksum, expect));
            }
        }catch (NumberFormatException e) {
            if(deviceLink != null){
                deviceLink.logError(AppHelpers.newBuilderWith("Bad checksum content ").append(fields[1]).toString());
            }
            return false;
        }
        return checksum == expect;
    }

    @Override
    public synchronized void onMessage(final String message) {
        // Each preference key refreshes only the state derived from it; unknown keys are ignored.
        if (message.equals("pref_externalVarioVariance")) {
            variance = prefs.getExternalVarioVariance();
        } else if (message.equals("pref_xctIntegrationWindow")) {
            xctFilter = new MovingAverage(prefs.getXctIntegrationWindow());
        } else if (message.equals("pref_enableExternal") || message.equals("pref_useExternalGps")) {
            externalEnabled = prefs.isUseExternalGps() && prefs.isEnableExternal();
        }
    }

    @Override
    public synchronized void onItemRemoved(final String item) {
        // Removing the tuning item stops updateTuneSample's progress without producing a result.
        if (item.equals("ExtVarioTuning")) {
            tuneSubSteps = tuneSteps = 0;
            tuningActive = false;
        }
    }

    @Override
    public synchronized void onStateChanged(final int event) {
        // Event 4 sends the firmware query and barometer-on commands, only for device type 10,
        // with 200 ms pauses between them; event 10 re-applies the buzzer setting.
        if (event == 4) {
            if(appState.getDeviceType() == 10 && deviceLink != null){
                deviceLink.send("$PCPILOT,C,GETFW\r\n");
                deviceLink.pause(200);
                deviceLink.send("$PCPILOT,C,BAROON\r\n");
                deviceLink.pause(200);
            }
        } else if (event == 10) {
            setBuzzer(appState.isBuzzerOn());
        }
    }

    @Override
    public synchronized void onItemAdded(final String item) {
        // Nothing is sent and no item is queued while external sensors are disabled.
        if(!prefs.isEnableExternal()) return;

        if (item.equals("PitotZeroing")) {
            // On base-range firmware, zeroing goes through sendCalibrateZero, which queues its own
            // status before this item.
            if(DeviceTypes.isBaseRange(parseVersion(bfvRaw))){
                sendCalibrateZero();
                logLine(item);
                return;
            }
            // Without pitotMode 10 the item is dropped without being queued.
            if(pitotMode != 10) return;

            if (deviceLink != null) {
                deviceLink.send("$PCPILOT,C,CALZERO\r\n");
                // After CALZERO and a 4000 ms pause, control falls through to logLine below.
                deviceLink.pause(4000);
            }

        } else if (item.equals("ExtVarioTuning")) {
            // Restarts tuning and the interval measurement in updateVario; it returns before
            // logLine, so the item stays active until it is removed.
            tuneSubSteps = tuneSteps = 0;
            tuneAverage = new RollingStdDev(60);
            tuningActive = true;
            tuneStart = 0L;
            tuneDone = false;
            return;

        } else if (item.equals("BfRequiredSet")) {
            sendRequiredSet();

        } else if (item.equals("BfSuggestedSet")) {
            if (deviceLink != null) {
                deviceLink.send("$BHV 10*\r\n");
                deviceLink.send("$BHT 3600*\r\n");
                deviceLink.send("$BTH 3300*\r\n");
                sendStatus();
            }

        } else if (item.equals("BfSoundSet")) {
            sendSoundSet();

        } else if (item.equals("BfBuzzer")) {
            setBuzzer(appState.isBuzzerOn());

        } else if (item.equals("BfReset")) {
            sendReset();

        } else if (item.equals("BfRestore")){
            // Resends the first SET snapshot key by key; a value that does not parse as an integer
            // is skipped and the rest still go out.
            if(deviceLink != null && sentenceValues != null && sentenceKeys != null) {
                for(int index = 0; index < sentenceKeys.size(); ++index){
                    try{
                        int value = Integer.parseInt(sentenceValues.get(index));
                        sendSetting(sentenceKeys.get(index), value);
                    } catch (NumberFormatException e){
                        /*Bad data*/
                    }
                }
            }
        }else{
            // Unrecognized items return before logLine.
            return;
        }
        // Queued after the commands sent above, so the writer meets the status only after those
        // commands.
        logLine(item);
    }

    public synchronized void sendStatus() {
        if (deviceLink == null) {
            return;
        }

        deviceLink.send("$BST*\r\n");
    }

    /**
     * Builds "$KEY value*\r\n", e.g. ("BOM", 6) sends "$BOM 6*\r\n"; a BAC value also updates the
     * app's buzzer state, with 1 meaning on.
     */
    public synchronized void sendSetting(final String device, final int value) {
        if (deviceLink == null) {
            return;
        }

        if(device.equals("BAC")){
            appState.setBuzzerOn(value == 1);
        }
        deviceLink.send("$" + device + " " + value + "*\r\n");
    }

    /**
     * On extended-range firmware the buzzer is switched off so the $BSD tone can play, then set to
     * the requested state.
     */
    public final void setBuzzerTone(boolean buzzer){
        if(deviceLink == null) return;
        if(DeviceTypes.isExtendedRange(parseVersion(bfvRaw))) {
            setBuzzer(false);
            deviceLink.send("$BSD 2000 60*\r\n");
        }
        setBuzzer(buzzer);
    }

    /**
     * Sends nothing unless the selected device type passes both support checks. When enabling, the
     * 300 ms pause comes before $BAC; when disabling, it comes after, so tones that callers send
     * next follow the pause.
     */
    public final void setBuzzer(final boolean buzzer) {
        if (deviceLink == null) return;
        final int selectedDevice = appState.getDeviceType();
        if(!DeviceTypes.isSensorSupported(selectedDevice, appState.getBlueflyVersion())) return;
        if(!DeviceTypes.isSupportedType(selectedDevice)) return;
        if(buzzer){
            deviceLink.pause(300);
            deviceLink.send("$BAC 1*\r\n");
        }else{
            deviceLink.send("$BAC 0*\r\n");
            deviceLink.pause(300);
        }
    }

    /**
     * Sends $BUP 1 and marks BfRefTemp active and queued, pauses 10 s, then restores the buzzer
     * and requests status. Extended-range firmware also gets tone sequences before and after, with
     * the buzzer muted during them.
     */
    public final void sendCalibrateZero() {
        if(deviceLink == null) return;

        final boolean isExtRange = DeviceTypes.isExtendedRange(parseVersion(bfvRaw));

        if (isExtRange) {
            setBuzzer(false);
            deviceLink.send("$BSD 1500 100 0 800 1500 100 0 800 1500 100 0 800*\r\n");
            deviceLink.pause(3000);
            deviceLink.send("$BSD 2000 100 0 800 2000 100 0 800 2000 100 0 800 2000 100 0 800 2000 100*\r\n");
            deviceLink.send("$BSD 0 800 2000 100 0 800 2000 100 0 800 2000 100 0 800 2000 100 0 800 2000 100*\r\n");
        }
        deviceLink.send("$BUP 1*\r\n");
        appState.addActiveItem("BfRefTemp");
        logLine("BfRefTemp");
        deviceLink.pause(10000);
        if (isExtRange) {
            deviceLink.send("$BSD 0 900 3000 50 0 40 3000 50 0 500*\r\n");
            deviceLink.pause(1550);
        }
        setBuzzer(appState.isBuzzerOn());
        sendStatus();
    }

    /**
     * $BOM 0 goes out first, then an optional tone with a 1800 ms pause on extended-range
     * firmware, and the reset command last.
     */
    public final void sendReset() {
        if(deviceLink == null) return;

        final boolean isExtRange = DeviceTypes.isExtendedRange(parseVersion(bfvRaw));

        deviceLink.send("$BOM 0*\r\n");

        if (isExtRange) {
            deviceLink.send("$BSD 2000 200 0 100 2000 200 0 100 2000 200*\r\n");
            deviceLink.pause(1800);
        }

        deviceLink.send("$RSX*\r\n");
    }

    /**
     * Version decides the command set: base range gets output settings with $BOM 5 for version 11
     * or 6 otherwise, plus $BUP 1 only when the pitot preferences select speed sensor type 2. High
     * range gets a fixed set, and other versions send nothing and skip the status request.
     */
    public final void sendRequiredSet() {
        if(deviceLink == null) return;

        final int version = parseVersion(bfvRaw);

        if(DeviceTypes.isBaseRange(version)){
            deviceLink.send("$BOF 2*\r\n");
            deviceLink.send(version == 11 ? "$BOM 5*\r\n" : "$BOM 6*\r\n");
            deviceLink.send("$BQH 21325*\r\n");
            final boolean pitotEnabled = prefs.isEnableExternal() && prefs.isEnableAirSpeed() &&
                    prefs.getSpeedSensorType() == 2;
            deviceLink.send(pitotEnabled ? "$BUP 1*\r\n" : "$BUP 0*\r\n");

        }else if(DeviceTypes.isHighRange(version)) {
            deviceLink.send("$BOF 2*\r\n");
            deviceLink.send("$BOM 1*\r\n");
            deviceLink.send("$BQH 21325*\r\n");

        }else{
            return;
        }

        sendStatus();
    }

    /**
     * Fixed sound parameters, followed by a status request so the device reports the new values.
     */
    public final void sendSoundSet() {
        if (deviceLink == null) {
            return;
        }

        deviceLink.send("$BFK 70*\r\n");
        deviceLink.send("$BRM 70*\r\n");
        deviceLink.send("$BFQ 698*\r\n");
        deviceLink.send("$BFI 80*\r\n");
        deviceLink.send("$BOL 10*\r\n");
        deviceLink.send("$BFL 15*\r\n");
        deviceLink.send("$BSQ 680*\r\n");
        deviceLink.send("$BSI 50*\r\n");
        deviceLink.send("$BOS 10*\r\n");
        deviceLink.send("$BFS 15*\r\n");
        sendStatus();
    }

    /**
     * Queues the status name on the device writer. Without a link the item is removed from
     * appState at once; before Bluetooth starts, or with no writer, the item stays active and
     * nothing is queued.
     */
    public final void logLine(final String status) {
        if(deviceLink == null) {
            appState.removeActiveItem(status);
            return;
        }
        if(!deviceLink.bluetoothStarted) return;

        final DeviceWriter writer = deviceLink.btInterface.sendThread;
        if(writer != null) {
            final boolean waitingForResponse;
            // The empty check and the add happen under one hold of the writer's lock, so two
            // callers cannot both see an empty queue.
            synchronized (writer.lock) {
                boolean empty = writer.commandQueue.isEmpty();
                writer.commandQueue.add(writer.new MessageCommand(status));
                waitingForResponse = !empty;
            }
            // Wake the writer only when the queue was empty
            if(!waitingForResponse) writer.interrupt();
        }
    }

    /**
     * Three phases driven by repeated calls: calls 1 to 30 only report warm-up progress. Calls 31
     * to 90 add pressure altitude to tuneAverage and report its running deviation, and call 91
     * posts the final deviation, at least 0.01, to the UI thread and ends tuning.
     */
    public final void updateTuneSample(final float before, final long timeMs){
        if(tuneSteps < 30){
            ++tuneSteps;
            tuneSubSteps = 0;
            ((TuneVarioActivity)tuneView).showProgress(Float.NaN, before, timeMs, tuneSteps, 30);

        }else if(tuneSubSteps >= 60){
            final TuneView view = tuneView;
            float dev = (float) tuneAverage.stdDev();
            dev = Math.max(dev, 0.01f);
            ((TuneVarioActivity)view).runOnUiThread(new TuneVarioUpdateTask(((TuneVarioActivity)view), dev, timeMs));
            tuningActive = false;
            tuneAverage = null;

        }else{
            tuneAverage.add(VarioUtils.pressureAltitude(1013.25, before));
            ++tuneSubSteps;
            ((TuneVarioActivity)tuneView).showProgress(
                    (float) tuneAverage.stdDev(), before, timeMs, tuneSubSteps, 60);
        }
    }
}
