/*
 * Runs the vario's 200 ms processing loop. Sensor callbacks write readings into inputSnapshot
 * under inputLock; update, fired by the Timer, fills lastTelemetrySample from that snapshot or
 * from a replay file, derives airspeed, total energy, averages, wind, QNH, polar values and flight
 * state, and hands a copy of the sample to the display, sound, NMEA, recording and live-tracking
 * outputs. Track files and the flight book are written from the same pass, with the frames kept in
 * telemetryCache and baroTrackCache as backlog. start resets state and starts the timer and helper
 * threads; stop cancels the timer, writes a pending flight-book entry and closes the open writers.
 */
package app.ballistics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;

import app.audio.tone.SoundController;
import app.callback.BarometerListener;
import app.callback.ExternalSensorListener;
import app.callback.GLoadListener;
import app.callback.HumidityListener;
import app.callback.FlightCallback;
import c.b.a.callback.FixListener;
import c.b.a.callback.MessageListener;
import c.b.a.callback.ProgressListener;
import c.b.a.callback.RecordListener;
import c.b.a.callback.SampleListener;
import c.b.a.callback.PitotListener;
import c.b.a.callback.TemperatureListener;
import app.callback.VaneWheelListener;
import app.settings.DeviceTypes;
import app.flight.FlightThread;
import c.b.a.logbook.FlightLog;
import app.math.DeadbandFilter;
import app.math.FloatHistory;
import app.math.HeadingFilter;
import app.math.KalmanFilter;
import app.math.MovingAverage;
import app.math.NmeaDateTime;
import app.math.ObjectHistory;
import app.math.SinCosTable;
import app.math.SmoothingFilter;
import app.math.ToastQueue;
import app.math.UnitTables;
import app.math.UpdateDebouncer;
import app.math.VarioUtils;
import app.flight.log.SignedFdrWriter;
import app.flight.log.FlightHeader;
import app.flight.log.GpxTrackWriter;
import app.flight.log.IgcTrackWriter;
import app.flight.log.RecordReader;
import app.sensor.BatteryMonitor;
import app.settings2.AppState;
import app.settings2.DeviceCapabilities;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;
import app.tracking.TrackConnection;
import app.tracking.TrackSession;
import app.util.AppHelpers;
import app.waypoint.Waypoint;
import app.waypoint.WaypointSyncThread;
import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.tracking.TrackingService;
import com.rennevik.totalvario.ui.StatisticsActivity;
import app.geometry.AngleMath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Monitoring and running logic for vario.
 */
public final class FlightController implements MessageListener, HumidityListener, TemperatureListener,
        GLoadListener, BarometerListener, ExternalSensorListener, VaneWheelListener, FlightCallback,
        ProgressListener, FixListener {
    /**
     * Everything here is driven by update, which the timer runs every 200 ms (5 frames per
     * second). Sensor callbacks write into inputSnapshot under inputLock; update takes stateLock and
     * then inputLock.
     */
    private static final int TIMER_MS = 200;

    /**
     * Set from the sound test mode in onStateChanged and passed to soundController on every
     * display frame. Only mode 4 has an effect here: it turns on the trim sweep in updateTrim.
     */
    public int varioMode = 0;

    // Recorder state
    public IgcTrackWriter igcWriter = null;
    public boolean igcActive = false;
    public GpxTrackWriter gpxWriter = null;
    public boolean gpxActive = false;
    public SignedFdrWriter fdrWriter = null;
    public boolean fdrActive = false;
    /**
     * Latches to true when opening or writing any track file throws. While it is set,
     * updateRecording does not open a new writer and writeFdr, writeGpx and writeIgc do nothing.
     * It is cleared by resetState and by a RECORDING_CHANGED event, so toggling recording retries.
     */
    public boolean recordingFailed = false;
    public RecordReader replayReader = null;
    public boolean replaying = false;
    /**
     * Running total of bytes read from the replay file. readReplaySample turns it into
     * replayProgress, and every live frame sets it back to 0, so a new replay starts counting from
     * zero.
     */
    public long replayBytes = 0L;

    // Output sinks
    public RecordListener displaySink = null;
    /**
     * Called only on slow frames (every 4th frame at normal speed, fewer at higher replay speeds),
     * unlike displaySink and statusSink, which get every display frame.
     */
    public RecordListener soundSink = null;
    /**
     * Receives each frame's copy together with audioBuffer. In replay it is called only when the
     * vibrate-alerts flag is on and the replay is not paused.
     */
    public SampleListener audioSink = null;
    public RecordListener flightSink = null;
    public RecordListener statusSink = null;
    public RecordListener calibrationSink = null;
    /**
     * Shown statistics on NMEA frames. update casts it to StatisticsActivity, so any other
     * PitotListener assigned here would fail with a ClassCastException.
     */
    public PitotListener statsView = null;

    public final NmeaDateTime nmeaFormatter = new NmeaDateTime();
    /**
     * Created in start. scheduleUpdates returns early while it is null, so a replay speed change
     * before start does not schedule anything.
     */
    public Timer timer = null;
    public TimerTask updateTask = null;

    // Averages over a number of 200 ms samples
    public MovingAverage groundSpeedAverage = null;
    /**
     * Shares the instant-glide window with groundSpeedAverage. Both are rebuilt together when that
     * preference changes, so their histories stay the same length.
     */
    public MovingAverage climbAverage = null;
    public MovingAverage airspeedAverage = null;
    public MovingAverage polarAirspeedAverage = null;
    public MovingAverage polarClimbAverage = null;
    /**
     * Built from the polar data and flight mass. It can be null, and then speedToFly falls back to
     * 3.888889 and updatePolar sets every polar output to NaN. It is rebuilt by start, stopReplay,
     * updateReplay and a polar-data change.
     */
    public BallisticSolver ballisticFit = null;
    /**
     * Its length is varioIntegSec × 5 samples. With a 20 s setting it holds 100 frames, while
     * varioAverage stays at 5 frames, which is one second.
     */
    public MovingAverage integratedVarioAverage = null;
    public MovingAverage varioAverage = null;

    /**
     * Fed once per frame with the smoothed true airspeed and a 200 ms step. Its position is the
     * filtered speed and its velocity the rate of change. Both are reset to 0 whenever the pitot
     * input goes missing.
     */
    public final KalmanFilter airspeedFilter = new KalmanFilter(1.0);
    public final SmoothingFilter tasSmoother = new SmoothingFilter();
    public final SmoothingFilter pitotPressureSmoother = new SmoothingFilter();
    public final SmoothingFilter densitySmoother = new SmoothingFilter();
    /**
     * Recomputed only on every 8th frame by computeDensityFactor. densitySmoother then blends it
     * into the sample's densityFactor on every frame, so the sample value moves gradually after
     * each new estimate.
     */
    public float airDensityFactor = 1.0F;
    public final KalmanFilter vaneWheelFilter = new KalmanFilter(1.0);
    public final SmoothingFilter vaneWheelSmoother = new SmoothingFilter();

    // Values saved before a replay and restored afterwards
    public float savedQnh = Float.NaN;
    /**
     * Filled by updateReplay when a replay begins and written back by stopReplay. The replay
     * file's home and polar can then override settings without losing the pilot's own values.
     */
    public float savedAltitude = Float.NaN;
    public String savedHomeName = "";
    public double savedHomeLat = Double.NaN;
    public double savedHomeLon = Double.NaN;
    public float savedHomeElev = Float.NaN;
    /**
     * The flight mode in use before replay. Mode 1 is stored as 0 and settings are also switched
     * to 0, so stopReplay never restores mode 1.
     */
    public int savedTargetMode = 0;
    public boolean savedUnitFlag = true;

    // Frame dividers, derived from the sample tick
    public boolean every2nd = false;
    /**
     * Recomputed each frame by updateTiming from the low bits of the sample's flags counter.
     * every4th is true when the two lowest bits are zero, which is one frame in four.
     */
    public boolean every4th = false;
    public boolean every8th = false;
    public boolean every16th = false;
    public boolean every32nd = false;
    public boolean every64th = false;
    public boolean every128th = false;
    public boolean every256th = false;

    /**
     * Counts frames from 0 to 4. The end of update wraps it at 5, and updateTiming resets it to 0
     * when GPS time starts a new second. Without GPS time it alone decides newSecond.
     */
    public int frameCounter = 0;
    /**
     * Direction of the trim sweep, either -1 or 1. It is flipped at the ±10 limits and by a
     * sound-test change to mode 4.
     */
    public int trimDirection = -1;
    /**
     * Handed over by onVaneWheel and passed to audioSink. It is set to null as soon as pitot data
     * arrives from the external sensor.
     */
    public short[] audioBuffer = null;

    // Sensor input timeouts
    public final UpdateDebouncer attitudeTimeout = new UpdateDebouncer();
    public final UpdateDebouncer climbTimeout = new UpdateDebouncer();
    public final UpdateDebouncer pressureTimeout = new UpdateDebouncer();
    public final UpdateDebouncer humidityTimeout = new UpdateDebouncer();
    public final UpdateDebouncer temperatureTimeout = new UpdateDebouncer();
    public final UpdateDebouncer batteryTimeout = new UpdateDebouncer();
    public final UpdateDebouncer pitotTimeout = new UpdateDebouncer();
    public final UpdateDebouncer vaneWheelTimeout;

    /**
     * Created anew by every resetState, so each replay or start begins with fresh takeoff and
     * landing detection. It is used only on new-second frames.
     */
    public ThermalDetector estimator;
    /**
     * Records which values the external sensor supplied, such as humidity or climb. onHumidity and
     * onBarometer check it and leave those values alone, so the external reading takes precedence.
     */
    public ReadingState inputFlags;
    /**
     * Holds the latest values from every sensor callback. It is read and written only under
     * inputLock, and update copies it into lastTelemetrySample on live frames.
     */
    public TelemetryState inputSnapshot;
    /**
     * The working sample reused across frames and guarded by stateLock. Fields that are not
     * overwritten carry over, such as startSec, fixStartSec, qnh and trimValue. The outputs get a
     * copy made at the end of update.
     */
    public FlightSample lastTelemetrySample;
    public boolean shutDown;
    /**
     * Wall clock minus elapsedRealtime, taken once in start. Adding elapsedRealtime later gives
     * timeMs in epoch milliseconds that does not jump if the wall clock is changed.
     */
    public long clockOffsetMs;
    /**
     * GPS seconds minus device seconds from the last frame with a valid fix. Long.MIN_VALUE means
     * no fix has been seen yet; while it holds that value, updateTiming does not fill gpsTimeSec.
     */
    public long gpsTimeOffset;
    /**
     * Fix state of the previous frame. A change forces a waypoint location update in the same
     * frame instead of waiting for every64th.
     */
    public boolean hadGpsFix;
    /**
     * Keeps the last 150 frames (30 s at 5 frames per second) for the live-tracking backlog and
     * the start of an FDR file. baroTrackCache keeps up to 121 new-second samples for GPX and IGC
     * backlogs and for updateTiming's previous-second check.
     */
    public final ObjectHistory telemetryCache;
    public final ObjectHistory baroTrackCache;
    /**
     * Collects the statistics of the current flight (takeoff, landing, maxima) that
     * writeFlightBook turns into an entry and the statistics view shows. flagB marks that it was
     * filled during replay.
     */
    public final FlightSnapshot snapshotCache;
    public final HeadingFilter headingFilter;
    /**
     * Protects inputSnapshot and inputFlags. Sensor callbacks take only this lock, while update
     * and resetState take stateLock first and this lock second. Keeping that order avoids a
     * deadlock between the two.
     */
    public final Object inputLock;
    public final Object stateLock;
    /**
     * Set in start and cleared the first time a sensor reconnect is seen in checkPitotZeroing.
     * Auto-zeroing can therefore be queued only once per start.
     */
    public boolean pitotZeroPending;
    public boolean sensorReconnected;
    /**
     * Percentage derived from the external battery voltage every 4th frame. It is NaN when no
     * voltage is reported.
     */
    public float externalBatteryPercent;
    /**
     * Result of ballisticFit.clampedDelta for the McCready setting, or 3.888889 without a polar.
     * updatePolar copies it into mcCreadySpeed.
     */
    public float speedToFly;
    /**
     * Two filters, so charging and discharging voltages are smoothed apart. The charging one uses
     * a 0.01 first argument and the discharging one 0.05. updateExternalBattery clears the unused
     * one each time it runs.
     */
    public final DeadbandFilter chargingVoltageFilter;
    public final DeadbandFilter dischargingVoltageFilter;
    /**
     * Looked up with whole degrees, so updatePolar truncates the angle to an int before taking the
     * cosine.
     */
    public final SinCosTable cosineTable;
    public final MainService service;
    public final AppState appState;
    public final FlightSettings flightSettings;
    public final SettingsStore settingsStore;
    public final SoundController soundController;
    /**
     * Supplies the airspeed calibration ratio and its sample count. fillWindow seeds it with the
     * configured calibration on start, at takeoff, after pitot zeroing and when replay ends.
     */
    public final RatioFilter pitotCalibrator;
    public final PitotCompensation pitotCompensation;
    /**
     * Collects temperature and pressure points while the pitot is being analysed or verified, as
     * decided in updatePitotStatus. pitotCompensation is the one used to correct pressures.
     */
    public final PitotCompensation compensationTrainer;
    public final FlightThread flightThread;
    public final WaypointSyncThread waypointThread;
    /**
     * Histories of filtered airspeed, one value per frame. Their length is one more than the
     * largest tasSync option, so averaging over any allowed tasSync window fits.
     */
    public final FloatHistory pitotSyncHistory;
    public final FloatHistory vaneSyncHistory;
    public final GpsFilter trackAnalyzer;
    public final LandingCalculator circlingDetector;
    public final BatteryMonitor deviceStatus;
    public final TakeoffDetector stallWarning;

    /**
     * Creates the filters, histories and averages, wires each sensor timeout to its task and sets
     * up stall detection from settings. It then registers as listener on settings and AppState and
     * attaches to the flight thread. It starts nothing; start must be called to run the timer and
     * threads.
     */
    public FlightController(MainService service, AppState appState, FlightSettings flightSettings,
            SettingsStore settingsStore, DeviceCapabilities deviceCapabilities, SoundController soundController,
            RatioFilter pitotCalibrator, PitotCompensation pitotCompensation, PitotCompensation compensationTrainer,
            FlightThread flightThread, WaypointSyncThread waypointThread) {
        vaneWheelTimeout = new UpdateDebouncer();
        estimator = null;
        inputFlags = new ReadingState();
        inputSnapshot = new TelemetryState();
        lastTelemetrySample = new FlightSample();
        shutDown = false;
        clockOffsetMs = 0L;
        gpsTimeOffset = Long.MIN_VALUE;
        hadGpsFix = false;
        telemetryCache = new ObjectHistory(150);
        baroTrackCache = new ObjectHistory(121);
        snapshotCache = new FlightSnapshot();
        headingFilter = new HeadingFilter();
        inputLock = new Object();
        stateLock = new Object();
        pitotZeroPending = false;
        sensorReconnected = false;
        externalBatteryPercent = Float.NaN;
        speedToFly = Float.NaN;
        chargingVoltageFilter = new DeadbandFilter(0.01F, 0.7F, 11.0F);
        dischargingVoltageFilter = new DeadbandFilter(0.05F, 0.7F, 11.0F);
        cosineTable = new SinCosTable(1.0F);
        this.service = service;
        this.appState = appState;
        this.flightSettings = flightSettings;
        this.settingsStore = settingsStore;
        this.soundController = soundController;
        this.pitotCalibrator = pitotCalibrator;
        this.pitotCompensation = pitotCompensation;
        this.compensationTrainer = compensationTrainer;
        this.flightThread = flightThread;
        this.waypointThread = waypointThread;

        String[] syncValues = service.getResources().getStringArray(de.deacbwing.totalvario.beta.R.array.tasSyncValues);
        // The history must hold as many entries as the largest sync setting. The last entry of the
        // string array is taken as that largest value, so a last entry of "10" gives 11 slots.
        int historySize = Integer.parseInt(syncValues[syncValues.length - 1]) + 1;
        pitotSyncHistory = new FloatHistory(historySize);
        vaneSyncHistory = new FloatHistory(historySize);
        trackAnalyzer = new GpsFilter(flightSettings, settingsStore);
        circlingDetector = new LandingCalculator(flightSettings, settingsStore);

        // Each timeout is given its callback while holding that timeout's own monitor, so another
        // thread that locks it sees the callback set. The last four use setCallback with a label
        // instead.
        SetModeTask attitudeTask = new SetModeTask(this);
        synchronized (attitudeTimeout) {
            attitudeTimeout.callback = attitudeTask;
        }
        ResetSensorTask pressureTask = new ResetSensorTask(this);
        synchronized (pressureTimeout) {
            pressureTimeout.callback = pressureTask;
        }
        ClearFlagTask climbTask = new ClearFlagTask(this);
        synchronized (climbTimeout) {
            climbTimeout.callback = climbTask;
        }
        ClearCircleFlagTask temperatureTask = new ClearCircleFlagTask(this);
        synchronized (temperatureTimeout) {
            temperatureTimeout.callback = temperatureTask;
        }
        humidityTimeout.setCallback("Ext Hum", new ClearLevelFlagTask(this));
        batteryTimeout.setCallback("Ext Bat", new ResetFilterTask(this));
        pitotTimeout.setCallback("Pitot", new PitotZeroingTask(this));
        vaneWheelTimeout.setCallback("Vane Wheel", new SetPhaseTask(this));

        // The TAS and vane-wheel pre-smoothing gains come from flight settings. The pitot pressure
        // gain (0.03) and the density gain (0.1) are fixed.
        tasSmoother.gain = flightSettings.pitotPreDamp;
        pitotPressureSmoother.gain = 0.03F;
        vaneWheelSmoother.gain = flightSettings.wheelPreDamp;
        densitySmoother.gain = 0.1F;

        // One second holds 5 samples
        int varioSamples = settingsStore.getVarioIntegSec() * 5;
        // Window lengths are seconds × 5 frames. varioAverage and airspeedAverage are fixed at 5
        // frames (one second). A 3 s instant-glide setting gives 15-frame ground speed and climb
        // averages.
        varioAverage = new MovingAverage(5);
        polarClimbAverage = new MovingAverage(settingsStore.getStfIntegrationSec() * 5);
        integratedVarioAverage = new MovingAverage(varioSamples);
        int glideSamples = settingsStore.getInstGlideIntegrationSec() * 5;
        groundSpeedAverage = new MovingAverage(glideSamples);
        climbAverage = new MovingAverage(glideSamples);
        airspeedAverage = new MovingAverage(5);
        polarAirspeedAverage = new MovingAverage(settingsStore.getStfIntegrationSec() * 5);
        deviceStatus = new BatteryMonitor();
        stallWarning = new TakeoffDetector();
        stallWarning.enabled = settingsStore.isEnableStall();
        // A negative wait time from settings is raised to 0, so the settle delay is never
        // negative. onMessage applies the same clamp when the preference changes.
        long waitMs = settingsStore.getStallWaitMs();
        stallWarning.settleMs = waitMs;
        if (waitMs < 0L) {
            stallWarning.settleMs = 0L;
        }
        float stallSpeed = settingsStore.getStallSpeedMpS();
        stallWarning.highThreshold = stallSpeed;
        // The high threshold is the stall speed itself and the low threshold is 1.1111112 above
        // it. A 10 m/s stall speed gives 10 and 11.1111112.
        stallWarning.lowThreshold = stallSpeed + 1.1111112F;
        stallWarning.armTimeoutMs = flightSettings.stallArmedDelayMs;
        // Registering last means no settings or state callback reaches a half-built object from
        // this constructor.
        settingsStore.addListener(this);
        appState.addListener(this);
        flightThread.attach(this);
    }

    /**
     * Runs only on new-second frames. It creates a live-tracking session when tracking turns on
     * and none exists, sends the sample to the service, and stops the recorder when tracking is
     * off or when a replay is not being logged.
     */
    public final void updateLiveTracking(FlightSample sample) {
        if (!sample.newSecond) {
            return;
        }
        // In a replay without the logging flag, an existing recorder falls through to
        // stopRecorder, so replays are not sent unless that flag is set.
        if (sample.isReplay && !AppState.logging) {
            if (!service.hasRecorder()) {
                return;
            }
        } else {
            if (sample.liveTrackingEnabled) {
                if (!service.hasRecorder()) {
                    // Any leftover session is closed before a new one replaces service.recorder,
                    // so only one session is open at a time.
                    TrackSession oldSession = service.recorder;
                    if (oldSession != null) {
                        oldSession.close();
                    }
                    TrackSession session = service.recorder = new TrackSession(
                            (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE), settingsStore,
                            appState);
                    // If the tracking service is already bound, the session is queued directly.
                    // Otherwise binding is requested.
                    TrackingService trackingService = service.trackingService;
                    if (trackingService != null) {
                        trackingService.enqueue(session);
                    } else {
                        service.bindTrackingService();
                    }
                    // Send the samples of the last 30 seconds to the new session
                    for (int i = 149; i >= 0; i--) {
                        // Index 149 is the oldest entry, so the backlog is sent oldest first. Only
                        // new-second samples no older than 30 s are sent: with the current second
                        // at 1000, samples from 970 on qualify.
                        FlightSample recent = telemetryCache.get(i);
                        if (recent != null && recent.newSecond && recent.timeSec >= sample.timeSec - 30L) {
                            service.onFlightData(recent);
                        }
                    }
                }
                service.onFlightData(sample);
                return;
            }
            if (!service.hasRecorder()) {
                return;
            }
        }
        // Reached when tracking is off but a recorder still exists, or in a replay that is not
        // logged.
        service.stopRecorder();
    }

    /**
     * Wind is valid only if the sample has a position, GPS altitude and wind vector, and the wind
     * was measured recently, nearby and at a similar height. Otherwise windValid is false. update
     * calls this on every 32nd frame.
     */
    public final void updateWindValidity(FlightSample sample) {
        if (!Double.isNaN(sample.latitude) && !Double.isNaN(sample.longitude) && !Float.isNaN(sample.gpsAltitude)
                && !Float.isNaN(sample.windEast) && !Float.isNaN(sample.windNorth)) {
            float distance = AngleMath.distance(sample.windLatitude, sample.windLongitude, sample.latitude,
                    sample.longitude);
            float altitudeDiff = Math.abs(sample.windAltitude - sample.gpsAltitude);
            long timestamp = sample.timeMs;
            long windTime = sample.windTimeMs;
            int maxAgeSec;
            synchronized (settingsStore) {
                maxAgeSec = settingsStore.windAge;
            }
            // The age limit is in seconds. With windAge 600 the wind stays valid until 600000 ms
            // after windTimeMs, as long as the distance and height difference stay below their
            // limits.
            sample.windValid = timestamp < windTime + maxAgeSec * 1000 && distance < settingsStore.getWindDistance()
                    && altitudeDiff < settingsStore.getWindHeight();
            return;
        }
        sample.windValid = false;
    }

    /**
     * Clears per-flight state under both locks (stateLock first, then inputLock): fresh sample,
     * snapshot and flags, empty caches and averages, reset filters and stall detector, and a new
     * estimator. The battery monitor gets the service as context and reads the battery again.
     */
    public final void resetState() {
        synchronized (stateLock) {
            synchronized (inputLock) {
                recordingFailed = false;
                lastTelemetrySample = new FlightSample();
                inputSnapshot = new TelemetryState();
                inputFlags = new ReadingState();
                telemetryCache.clear();
                baroTrackCache.clear();
                trackAnalyzer.thermalStartTime = 0L;
                trackAnalyzer.exitStartTime = 0L;
                synchronized (deviceStatus) {
                    deviceStatus.context = service;
                    deviceStatus.readBattery();
                }
                // The flag is set under the flight thread's fixLock, and the interrupt comes after
                // the lock is released.
                synchronized (flightThread.fixLock) {
                    // The flight thread is asked to reset its detectors and interrupted so that a
                    // blocked wait returns.
                    flightThread.pending = true;
                }
                flightThread.interrupt();
                waypointThread.clearLocation();
                integratedVarioAverage.reset();
                varioAverage.reset();
                polarClimbAverage.reset();
                climbAverage.reset();
                groundSpeedAverage.reset();
                airspeedAverage.reset();
                polarAirspeedAverage.reset();
                // The density smoother restarts at 1.0 instead of NaN, so the first frames use a
                // neutral density factor while the other smoothers start empty.
                densitySmoother.output = 1.0F;
                headingFilter.heading = Float.NaN;
                tasSmoother.output = Float.NaN;
                pitotPressureSmoother.output = Float.NaN;
                pitotSyncHistory.clear();
                airspeedFilter.reset(0.0, 0.0);
                vaneSyncHistory.clear();
                vaneWheelSmoother.output = Float.NaN;
                vaneWheelFilter.reset(0.0, 0.0);
                stallWarning.reset();
                // Forgets the GPS time offset, so until a new fix is seen, gpsTimeSec is not
                // filled from an old offset.
                gpsTimeOffset = Long.MIN_VALUE;
                hadGpsFix = false;
                estimator = new ThermalDetector(flightSettings, service);
            }
        }
    }

    /**
     * Builds the NMEA output for the external program. A custom sentence always goes over
     * Bluetooth, and RMC and GGA position sentences go to the transmit service when GPS sending is
     * on. Each field is blank when its setting is off or its value is NaN or out of range.
     */
    public final void sendNmea(FlightSample sample) {
        boolean allInReplay = false;
        // allInReplay is true only in replay with the voice-alerts flag on and playToXCSoar set.
        // Then every field is sent regardless of the individual send settings.
        if (AppState.voiceAlerts && sample.isReplay) {
            synchronized (settingsStore) {
                allInReplay = settingsStore.playToXCSoar;
            }
        }
        boolean live = !sample.isReplay;
        boolean sendSpeed = allInReplay;
        if (!allInReplay && live) {
            synchronized (settingsStore) {
                sendSpeed = settingsStore.sendTas;
            }
        }
        boolean sendVario = allInReplay;
        if (!allInReplay && live) {
            synchronized (settingsStore) {
                sendVario = settingsStore.sendVario;
            }
        }
        boolean sendAltitude = allInReplay;
        if (!allInReplay && live) {
            synchronized (settingsStore) {
                sendAltitude = settingsStore.sendPress;
            }
        }
        // During replay without allInReplay, live is false, so all these flags are false and the
        // sentence carries only empty fields.
        boolean sendWind = allInReplay || (live && settingsStore.isSendWind());
        boolean sendGlide = allInReplay || (live && settingsStore.isSendGlide());
        boolean sendBattery = allInReplay || (live && settingsStore.isSendBat());
        boolean sendGps = allInReplay || (live && settingsStore.isSendGps());

        float pressureAltitude = sendAltitude ? sample.pressureAltitude : Float.NaN;
        float baroAltitude = sendAltitude ? sample.baroAltitude : Float.NaN;
        float vario = sendVario ? sample.averagedVario : Float.NaN;
        float netto = sendVario ? sample.nettoVario : Float.NaN;
        float airspeed = sendSpeed ? sample.indicatedAirspeed : Float.NaN;
        float glideRatio = sendGlide ? sample.glideRatio : Float.NaN;
        float windSpeed = sendWind ? sample.windSpeed : Float.NaN;
        float windDirection = sendWind ? sample.windDirection : Float.NaN;
        float batteryMv = sendBattery ? sample.externalBatteryMv : Float.NaN;

        String pressureAltitudeS = !Float.isNaN(pressureAltitude)
                ? String.format(Locale.US, "%.0f", Float.valueOf(pressureAltitude)) : "";
        String baroAltitudeS = !Float.isNaN(baroAltitude)
                ? String.format(Locale.US, "%.0f", Float.valueOf(baroAltitude)) : "";
        // Numbers are rounded to integers after scaling: vario 1.23 gives "123", airspeed 10 gives
        // "36", glide ratio 8.5 gives "85" and 4000 mV gives "400". Glide ratios outside 0 to 100
        // are left blank.
        String varioS = !Float.isNaN(vario) ? String.format(Locale.US, "%.0f", Float.valueOf(vario * 100.0F)) : "";
        String nettoS = !Float.isNaN(netto) ? String.format(Locale.US, "%.0f", Float.valueOf(netto * 100.0F)) : "";
        String airspeedS = !Float.isNaN(airspeed) && airspeed >= 0.0F
                ? String.format(Locale.US, "%.0f", Float.valueOf(airspeed * 3.6F)) : "";
        String glideS = !Float.isNaN(glideRatio) && glideRatio >= 0.0F && glideRatio < 100.0F
                ? String.format(Locale.US, "%.0f", Float.valueOf(glideRatio * 10.0F)) : "";
        String windSpeedS = !Float.isNaN(windSpeed) && windSpeed >= 0.0F
                ? String.format(Locale.US, "%.0f", Float.valueOf(windSpeed * 3.6F)) : "";
        String windDirectionS = !Float.isNaN(windDirection) && windDirection >= 0.0F && windDirection <= 360.0F
                ? String.format(Locale.US, "%.0f", Float.valueOf(windDirection)) : "";
        String batteryS = !Float.isNaN(batteryMv) && batteryMv >= 0.0F
                ? String.format(Locale.US, "%.0f", Float.valueOf(batteryMv * 0.1F)) : "";
        Locale locale = Locale.US;

        // Client-specific NMEA sentence
        String sentenceGlide = String.format(locale, "$PDGFTL1,%s,%s,%s,%s,%s,%s,%s,%s,%s,0", pressureAltitudeS,
                baroAltitudeS, varioS, nettoS, airspeedS, glideS, windSpeedS, windDirectionS, batteryS);
        // The checksum of the sentence is added after '*' as two lowercase hex digits.
        String checkedGlideSentence = String.format(locale, "%s*%02x", sentenceGlide,
                Integer.valueOf(NmeaDateTime.checksum(sentenceGlide)));
        service.sendBluetoothMessage(checkedGlideSentence);

        if (sendGps) {
            // RMC sentence
            long gpsTime = sample.gpsTimeMs;
            double latitude = sample.latitude;
            double longitude = sample.longitude;
            float course = sample.course;
            float groundSpeed = sample.groundSpeed;
            String speedS = "";
            String dateS;
            String timeS;
            // Without GPS time, the time and date stay blank, and fixValid becomes false even with
            // a position. The fixed no-fix sentence is then sent instead.
            if (gpsTime > 0L) {
                timeS = nmeaFormatter.timeFormat.format(Long.valueOf(gpsTime));
                dateS = nmeaFormatter.dateFormat.format(Long.valueOf(gpsTime));
            } else {
                dateS = "";
                timeS = "";
            }
            String lonEW = "E";
            String latNS = "N";
            String latS;
            String lonS;
            boolean fixValid;
            if (!Double.isNaN(latitude) && !Double.isNaN(longitude)
                    && (latitude >= -180.0 && latitude <= 180.0 && longitude >= -360.0 || longitude <= 360.0)) {
                // NMEA carries hemisphere letters instead of signs, so negative values are flipped
                // and marked W or S.
                if (longitude < 0.0) {
                    longitude = -longitude;
                    lonEW = "W";
                }
                if (latitude < 0.0) {
                    latitude = -latitude;
                    latNS = "S";
                }
                // Latitude drops the first character of the shared formatter's output, so it has
                // one degree digit fewer than longitude.
                latS = VarioUtils.formatDecimalMinutes(latitude).substring(1);
                lonS = VarioUtils.formatDecimalMinutes(longitude);
                fixValid = gpsTime > 0L;
            } else {
                latS = "";
                lonS = "";
                fixValid = false;
            }
            // Zero-padded to five characters with one decimal, so a course of 5.3 becomes "005.3".
            String trackS = !Float.isNaN(course) && course >= -360.0F && course <= 360.0F
                    ? String.format(locale, "%05.1f", Float.valueOf(course)) : "";
            // 10 m/s × 1.9438444 = 19.44 knots, formatted as "019.4".
            if (!Float.isNaN(groundSpeed) && groundSpeed >= 0.0F) {
                // m/s to knots
                speedS = String.format(locale, "%05.1f", Float.valueOf(groundSpeed * 1.9438444F));
            }
            String rmcSentence;
            if (fixValid) {
                rmcSentence = String.format(locale, "$GPRMC,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", timeS, "A", latS, latNS,
                        lonS, lonEW, speedS, trackS, dateS, "000.0", "W");
            } else {
                // A fixed placeholder with the void status V is sent when there is no valid fix.
                rmcSentence = "$GPRMC,000000,V,9000.000,N,00000.000,E,000.0,000.0,010120,000.0,W";
            }
            char rmcChecksum = NmeaDateTime.checksum(rmcSentence);
            String checkedRmcSentence = AppHelpers.newBuilderWith(rmcSentence)
                    .append(String.format(locale, "*%02x", Integer.valueOf(rmcChecksum))).toString();
            service.sendTransmitMessage(checkedRmcSentence);

            // GGA sentence
            long ggaTime = sample.gpsTimeMs;
            double ggaLatitude = sample.latitude;
            double ggaLongitude = sample.longitude;
            float altitude = sample.gpsAltitude;
            int satellites = sample.satellites;
            String altS = "";
            String ggaTimeS = ggaTime > 0L ? nmeaFormatter.timeFormat.format(Long.valueOf(ggaTime)) : "";
            // Satellite counts above 99 are capped at 99. A negative count leaves the field empty.
            if (satellites > 99) {
                satellites = 99;
            }
            String satellitesS = satellites >= 0 ? "" + satellites : "";
            String ggaLonEW = "E";
            String ggaLatNS = "N";
            String ggaLatS;
            String ggaLonS;
            boolean ggaFixValid;
            if (!Double.isNaN(ggaLatitude) && !Double.isNaN(ggaLongitude)
                    && (ggaLatitude >= -180.0 && ggaLatitude <= 180.0 && ggaLongitude >= -360.0
                    || ggaLongitude <= 360.0)) {
                if (ggaLongitude < 0.0) {
                    ggaLongitude = -ggaLongitude;
                    ggaLonEW = "W";
                }
                if (ggaLatitude < 0.0) {
                    ggaLatitude = -ggaLatitude;
                    ggaLatNS = "S";
                }
                ggaLatS = VarioUtils.formatDecimalMinutes(ggaLatitude).substring(1);
                ggaLonS = VarioUtils.formatDecimalMinutes(ggaLongitude);
                ggaFixValid = ggaTime > 0L;
            } else {
                ggaLatS = "";
                ggaLonS = "";
                ggaFixValid = false;
            }
            if (!Float.isNaN(altitude)) {
                altS = String.format(locale, "%.1f", Float.valueOf(altitude));
            }
            String gpggaSentence;
            // Fix quality "1" and HDOP "1.0" are fixed values, not measured ones. Only time,
            // position, satellites and altitude come from the sample.
            if (ggaFixValid) {
                gpggaSentence = String.format(locale, "$GPGGA,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", ggaTimeS, ggaLatS,
                        ggaLatNS, ggaLonS, ggaLonEW, "1", satellitesS, "1.0", altS, "M", "0.0", "M");
            } else {
                gpggaSentence = "$GPGGA,000000,V,9000.000,N,00000.000,E,0,00,9.9,0.0,M,0.0,M";
            }
            char ggaChecksum = NmeaDateTime.checksum(gpggaSentence);
            String checkedGpggaSentence = AppHelpers.newBuilderWith(gpggaSentence)
                    .append(String.format(locale, "*%02x", Integer.valueOf(ggaChecksum))).toString();
            service.sendTransmitMessage(checkedGpggaSentence);
        }
    }

    /**
     * Does nothing unless a replay is running. It clears the replay state in AppState, closes the
     * reader and resets the flight state. It then restores the QNH, home and mode values saved by
     * updateReplay and rebuilds the polar from settings, because the replay may have used the
     * file's polar.
     */
    public final void stopReplay() {
        if (!replaying) {
            return;
        }
        appState.setLiveTrackingActive(false);
        appState.setReplayFile("");
        appState.setReplaySpeed(1);
        replaying = false;
        RecordReader reader = replayReader;
        if (reader != null) {
            reader.close();
            replayReader = null;
        }
        // Reset internal values
        appState.setPosition(Double.NaN, Double.NaN, Float.NaN, Float.NaN);
        appState.setTakeoffPositionKnown(false);
        appState.setFlying(false);
        resetState();
        // The restore runs after resetState, because resetState does not touch settings.
        settingsStore.setFlightMode(savedTargetMode);
        settingsStore.setHomeName(savedHomeName);
        settingsStore.setHomeLatDeg(savedHomeLat);
        settingsStore.setHomeLongDeg(savedHomeLon);
        settingsStore.setHomeElevM(savedHomeElev);
        settingsStore.setTakeoffAsHome(savedUnitFlag);
        pitotCalibrator.fillWindow(settingsStore.getSpeedCalibration());
        appState.setQnhAltitude(savedAltitude);
        appState.setQnh(savedQnh);
        BallisticSolver fit = BallisticSolver.create(BallisticProfile.parse(settingsStore.getPolarData()),
                settingsStore.getFlightMassKg());
        ballisticFit = fit;
        speedToFly = fit == null ? 3.888889F : fit.clampedDelta(settingsStore.getMcCreadyMpS());
        // The restored QNH is also put on the sample, because resetState created a new one without
        // it.
        lastTelemetrySample.qnh = savedQnh;
    }

    /**
     * Copies display and behaviour settings onto the sample on every frame, so downstream outputs
     * read them from the sample instead of from settings. Several fields hold settings under other
     * names: stage holds the target radius, retries the safety margin, cycles the pressure unit,
     * logging displayWindDir and muted displayWindDeg.
     */
    public final void copySettings(FlightSample reading) {
        reading.speedUnit = settingsStore.getSpeedUnit();
        reading.altitudeUnit = settingsStore.getHeightUnit();
        reading.varioUnit = settingsStore.getLiftUnit();
        reading.distanceUnit = settingsStore.getDistanceUnit();
        reading.screenOrientation = settingsStore.screenOrient;
        reading.stage = settingsStore.getTargetRadius();
        reading.retries = settingsStore.getSafetyMargin();
        reading.operationMode = settingsStore.getOperationMode();
        reading.airspeedEnabled = settingsStore.isEnableAirSpeed();
        reading.totalEnergyFactor = settingsStore.getTecLevel();
        boolean showLift;
        // These three flags are read as fields under the settings monitor instead of through
        // getters.
        synchronized (settingsStore) {
            showLift = settingsStore.upEnabled;
        }
        reading.showLift = showLift;
        boolean showSink;
        synchronized (settingsStore) {
            showSink = settingsStore.downEnabled;
        }
        reading.showSink = showSink;
        boolean showStall;
        synchronized (settingsStore) {
            showStall = settingsStore.enableStall;
        }
        reading.showStall = showStall;
        reading.externalSensorEnabled = settingsStore.isEnableExternal();
        reading.externalGpsEnabled = settingsStore.isUseExternalGps();
        reading.recordFlying = settingsStore.isRecordFlying();
        reading.trackFlying = settingsStore.isTrackFlying();
        reading.autoSpeedCalibration = settingsStore.isCalibActive();
        reading.cycles = settingsStore.getPressureUnit();
        reading.iasPreferred = settingsStore.displayIAS;
        reading.logging = settingsStore.displayWindDir;
        reading.muted = settingsStore.displayWindDeg;
    }

    /**
     * Appends one text entry for the finished flight to the current year's flight-book file, if
     * the flight book is enabled and the flight lasted at least minLoggedFlightTimeSec. It also
     * raises the stored flight count and total time. The snapshot fields were filled by
     * updateSnapshot and the landing code in update.
     */
    public final void writeFlightBook(FlightSnapshot snapshot) {
        boolean enabled;
        synchronized (settingsStore) {
            enabled = settingsStore.enableFlightBook;
        }
        // switchOnMs holds the flight duration in seconds here (update sets it from
        // flightDurationSec). It is compared with a seconds setting and added to the total
        // seconds.
        if (enabled && snapshot.switchOnMs >= flightSettings.minLoggedFlightTimeSec) {
            int flightCount = settingsStore.getFlightCount() + 1;
            settingsStore.setFlightCount(flightCount);
            long totalSec = settingsStore.getTotalFlightSec();
            settingsStore.setTotalFlightSec(totalSec + snapshot.switchOnMs);
            // cycleTickMs holds the takeoff time in seconds (from takeoffSec), so it is multiplied
            // by 1000 for the file name and the start time.
            long fileTimeMs = snapshot.cycleTickMs * 1000L;
            File file = new File(appState.getFlightbookDir(), FlightLog.yearFileName(fileTimeMs));
            String gliderType = TrackConnection.gliderTypeName(settingsStore.getListGliderType());
            String gliderName = settingsStore.getGliderId();
            long startMs = snapshot.cycleTickMs * 1000L;
            long endMs = snapshot.switchOnMs * 1000L + startMs;
            Locale locale = Locale.US;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", locale);
            String noFileLine = "";
            String headerInfo = new StringBuilder()
                    .append(snapshot.cycleTickMs <= 0L ? ""
                            : AppHelpers.newBuilderWith("      Date: ").append(dateFormat.format(Long.valueOf(startMs)))
                                    .append("\n").toString())
                    .append(gliderName.isEmpty() ? "" : AppHelpers.concatTriple("    Glider: ", gliderName, "\n"))
                    .append(gliderType.isEmpty() ? "" : AppHelpers.concatTriple("      Type: ", gliderType, "\n"))
                    .toString();
            // Example: 3725 s gives 1 hour, a remainder of 125 s, 2 minutes and 5 seconds, printed
            // later as "01:02:05".
            long durationSec = snapshot.switchOnMs;
            long hours = durationSec / 3600L;
            long rest = durationSec - 3600L * hours;
            long minutes = rest / 60L;
            long seconds = rest - 60L * minutes;
            // Snapshot fields as updateSnapshot fills them: qnhHpa is the highest true airspeed,
            // tempSensorC the highest ground speed and tasMpS the highest GPS altitude. TAS is
            // shown only if airspeed is enabled.
            boolean showTas = settingsStore.isEnableAirSpeed() && !Float.isNaN(snapshot.qnhHpa);
            boolean showGroundSpeed = !Float.isNaN(snapshot.tempSensorC);
            int speedUnit = settingsStore.getSpeedUnit();
            String[] speedLabels = UnitTables.speedLabels;
            String speedLabel = speedLabels[speedUnit];
            int altitudeUnit = settingsStore.getHeightUnit();
            String[] lengthLabels = UnitTables.distanceLabels;
            String altitudeLabel = lengthLabels[altitudeUnit];
            int varioUnit = settingsStore.getLiftUnit();
            String varioLabel = speedLabels[varioUnit];
            String maxAltitudeLine;
            if (Float.isNaN(snapshot.tasMpS)) {
                maxAltitudeLine = "";
            } else {
                StringBuilder builder = new StringBuilder();
                maxAltitudeLine = AppHelpers.formatAppend(locale,
                        AppHelpers.concatPair("   GPS Alt: max %.0f ", altitudeLabel),
                        new Object[]{snapshot.tasMpS * UnitTables.distanceFromMeters[altitudeUnit]}, builder, "\n");
            }
            boolean hasTakeoffPosition = !Double.isNaN(snapshot.latDeg)
                    && !Double.isNaN(snapshot.longDeg);
            boolean hasLandingPosition = !Double.isNaN(snapshot.latDegB)
                    && !Double.isNaN(snapshot.longDegB);
            boolean hasLastPosition = !Double.isNaN(snapshot.latDegC) && !Double.isNaN(snapshot.longDegC);
            boolean hasTakeoffTime = snapshot.cycleTickMs > 0L;
            // The landing time is used only if the snapshot is no longer flying (flagA false).
            // Otherwise the entry says "Stopped" with the last sample time, as happens when stop
            // writes the book mid-flight.
            boolean hasLandingTime = hasTakeoffTime && snapshot.switchOnMs > 0L && !snapshot.flagA;
            String takeoffPosition;
            String takeoffAltitude;
            if (hasTakeoffPosition) {
                takeoffPosition = VarioUtils.formatLatitude(snapshot.latDeg) + " "
                        + VarioUtils.formatLongitude(snapshot.longDeg);
                if (!Float.isNaN(snapshot.altM)) {
                    takeoffAltitude = String.format(locale, AppHelpers.concatPair("%.0f ", altitudeLabel),
                            Float.valueOf(snapshot.altM * UnitTables.distanceFromMeters[altitudeUnit]));
                } else {
                    takeoffAltitude = "";
                }
            } else {
                takeoffPosition = "Position unknown";
                takeoffAltitude = "";
            }
            String landingPosition;
            String altitudeOverTakeoff;
            String landingAltitude;
            if (hasLandingPosition) {
                landingPosition = VarioUtils.formatLatitude(snapshot.latDegB) + " "
                        + VarioUtils.formatLongitude(snapshot.longDegB);
                if (Float.isNaN(snapshot.altMB)) {
                    altitudeOverTakeoff = "";
                    landingAltitude = "";
                } else {
                    float[] lengthFactors = UnitTables.distanceFromMeters;
                    landingAltitude = String.format(locale, AppHelpers.concatPair("%.0f ", altitudeLabel),
                            new Object[]{snapshot.altMB * lengthFactors[altitudeUnit]});
                    float takeoffAlt = snapshot.altM;
                    // Landing altitude minus takeoff altitude: takeoff 1200 m and landing 500 m
                    // give -700, scaled to the chosen unit.
                    float altitudeDiff = -(takeoffAlt - snapshot.altMB);
                    if (Float.isNaN(takeoffAlt)) {
                        altitudeOverTakeoff = "";
                    } else {
                        StringBuilder builder = new StringBuilder();
                        String line = String.format(locale, AppHelpers.concatPair("  Alt Toff: %.0f ", altitudeLabel),
                                Float.valueOf(altitudeDiff * lengthFactors[altitudeUnit]));
                        altitudeOverTakeoff = AppHelpers.appendPair(builder, line, "\n");
                    }
                }
            } else if (!hasLastPosition) {
                landingPosition = "Position unknown";
                altitudeOverTakeoff = "";
                landingAltitude = "";
            } else {
                // Without a landing position, the last position seen in flight (the C fields) is
                // used, with the same altitude-difference rule.
                landingPosition = VarioUtils.formatLatitude(snapshot.latDegC) + " "
                        + VarioUtils.formatLongitude(snapshot.longDegC);
                if (Float.isNaN(snapshot.altMC)) {
                    altitudeOverTakeoff = "";
                    landingAltitude = "";
                } else {
                    float[] lengthFactors = UnitTables.distanceFromMeters;
                    landingAltitude = String.format(locale, AppHelpers.concatPair("%.0f ", altitudeLabel),
                            new Object[]{snapshot.altMC * lengthFactors[altitudeUnit]});
                    float takeoffAlt = snapshot.altM;
                    float altitudeDiff = -(takeoffAlt - snapshot.altMC);
                    if (Float.isNaN(takeoffAlt)) {
                        altitudeOverTakeoff = "";
                    } else {
                        StringBuilder builder = new StringBuilder();
                        String line = String.format(locale, AppHelpers.concatPair("  Alt Toff: %.0f ", altitudeLabel),
                                Float.valueOf(altitudeDiff * lengthFactors[altitudeUnit]));
                        altitudeOverTakeoff = AppHelpers.appendPair(builder, line, "\n");
                    }
                }
            }
            String takeoffPlace;
            // "At" is used when the waypoint lies within the target radius, "Near" with the
            // distance when it lies within nearWpLimitM, and nothing otherwise. The landing place
            // below uses the same rules.
            if (hasTakeoffPosition && snapshot.sensorA != null) {
                int distanceUnit = settingsStore.getDistanceUnit();
                Waypoint waypoint = snapshot.sensorA;
                if (waypoint.name != null && !Float.isNaN(waypoint.distance)
                        && snapshot.sensorA.distance < settingsStore.getTargetRadius()) {
                    takeoffPlace = String.format(locale, "            At %s\n",
                            VarioUtils.waypointDisplayName(snapshot.sensorA));
                } else if (waypoint.name != null && !Float.isNaN(waypoint.distance)
                        && waypoint.distance < flightSettings.nearWpLimitM) {
                    takeoffPlace = String.format(locale, "            Near %s (%.1f %s)\n",
                            VarioUtils.waypointDisplayName(waypoint),
                            Float.valueOf(snapshot.sensorA.distance * UnitTables.distanceFromMeters[distanceUnit]),
                            lengthLabels[distanceUnit]);
                } else {
                    takeoffPlace = "";
                }
            } else {
                takeoffPlace = "";
            }
            String landingPlace;
            if (hasLandingPosition && snapshot.sensorB != null) {
                int distanceUnit = settingsStore.getDistanceUnit();
                Waypoint waypoint = snapshot.sensorB;
                if (waypoint.name != null && !Float.isNaN(waypoint.distance)
                        && snapshot.sensorB.distance < settingsStore.getTargetRadius()) {
                    landingPlace = String.format(locale, "            At %s\n",
                            VarioUtils.waypointDisplayName(snapshot.sensorB));
                } else if (waypoint.name != null && !Float.isNaN(waypoint.distance)
                        && waypoint.distance < flightSettings.nearWpLimitM) {
                    landingPlace = String.format(locale, "            Near %s (%.1f %s)\n",
                            VarioUtils.waypointDisplayName(waypoint),
                            Float.valueOf(snapshot.sensorB.distance * UnitTables.distanceFromMeters[distanceUnit]),
                            lengthLabels[distanceUnit]);
                } else {
                    landingPlace = "";
                }
            } else {
                landingPlace = "";
            }
            // Without a takeoff time, the line is marked with "!" and still lists the takeoff
            // position.
            StringBuilder takeoffBuilder = new StringBuilder();
            if (hasTakeoffTime) {
                takeoffBuilder.append("   Takeoff: ");
                takeoffBuilder.append(timeFormat.format(Long.valueOf(startMs)));
                takeoffBuilder.append(" ");
                takeoffBuilder.append(VarioUtils.formatUtcOffset(startMs));
                takeoffBuilder.append("\n");
                takeoffBuilder.append("            ");
            } else {
                takeoffBuilder.append(" ! Started:  Time unknown\n            ");
            }
            AppHelpers.appendFour(takeoffBuilder, takeoffPosition, "  ", takeoffAltitude, "\n");
            String takeoffText = takeoffBuilder.append(takeoffPlace).toString();
            StringBuilder landingBuilder = new StringBuilder();
            String landingUtc;
            // Uses the computed landing time when known. Otherwise it uses the snapshot's last
            // timestamp, with the same UTC offset format.
            if (hasLandingTime) {
                landingBuilder.append("   Landing: ");
                landingBuilder.append(timeFormat.format(Long.valueOf(endMs)));
                landingBuilder.append(" ");
                landingUtc = VarioUtils.formatUtcOffset(endMs);
            } else {
                landingBuilder.append(" ! Stopped: ");
                landingBuilder.append(timeFormat.format(Long.valueOf(snapshot.timestampMs)));
                landingBuilder.append(" ");
                landingUtc = VarioUtils.formatUtcOffset(snapshot.timestampMs);
            }
            AppHelpers.appendFour(landingBuilder, landingUtc, "\n", "            ", landingPosition);
            String landingText = landingBuilder.append("  ").append(landingAltitude).append("\n").append(landingPlace)
                    .toString();
            StringBuilder durationBuilder = new StringBuilder();
            String durationText = AppHelpers.formatAppend(locale, "  Duration: %02d:%02d:%02d",
                    new Object[]{hours, minutes, seconds}, durationBuilder, "\n");
            String groundSpeedText;
            if (showGroundSpeed) {
                StringBuilder builder = new StringBuilder();
                groundSpeedText = AppHelpers.formatAppend(locale,
                        AppHelpers.concatPair(" GND Speed: max %.1f ", speedLabel),
                        new Object[]{snapshot.tempSensorC * UnitTables.speedFromMetersPerSecond[speedUnit]}, builder, "\n");
            } else {
                groundSpeedText = "";
            }
            String tasText;
            if (showTas) {
                StringBuilder builder = new StringBuilder();
                tasText = AppHelpers.formatAppend(locale, AppHelpers.concatPair(" TAS Speed: max %.1f ", speedLabel),
                        new Object[]{snapshot.qnhHpa * UnitTables.speedFromMetersPerSecond[speedUnit]}, builder, "\n");
            } else {
                tasText = "";
            }
            String varioText;
            // Shown only when both the max and the min averaged vario are known. The integrated
            // max and min are then added on a second line without their own check.
            if (!Float.isNaN(snapshot.pitotValueB) && !Float.isNaN(snapshot.pitotValueA)) {
                StringBuilder builder = AppHelpers.newBuilderWith("");
                float[] speedFactors = UnitTables.speedFromMetersPerSecond;
                Object[] values = new Object[4];
                values[0] = snapshot.pitotValueA * speedFactors[varioUnit];
                values[1] = varioLabel;
                values[2] = snapshot.pitotValueB * speedFactors[varioUnit];
                values[3] = varioLabel;
                StringBuilder varioBuilder = builder
                        .append(String.format(locale, "     Vario: max %.1f %s   min %.1f %s", values)).append("\n");
                varioText = AppHelpers.formatAppend(locale, "            Int. max %.1f %s   min %.1f %s",
                        new Object[]{snapshot.pitotValueC * speedFactors[varioUnit], varioLabel,
                                snapshot.pitotValueD * speedFactors[varioUnit], varioLabel},
                        varioBuilder, "\n");
            } else {
                varioText = "";
            }
            String gLoadText;
            if (!Float.isNaN(snapshot.gLoadMax) && !Float.isNaN(snapshot.gLoadMin)) {
                StringBuilder builder = new StringBuilder();
                gLoadText = AppHelpers.formatAppend(locale, "    G Load: max %.1f  min %.1f ",
                        new Object[]{snapshot.gLoadMax, snapshot.gLoadMin}, builder, "\n");
            } else {
                gLoadText = "";
            }
            // A file line is added only when the snapshot label ends in one of the three track
            // extensions. An empty label gives no line.
            String fileLine = snapshot.label.endsWith(".fdr") || snapshot.label.endsWith(".igc")
                    || snapshot.label.endsWith(".gpx")
                    ? AppHelpers.appendPair(AppHelpers.newBuilderWith("      File: "), snapshot.label, "\n")
                    : noFileLine;
            // The entry begins with a separator line, followed by the header, takeoff, landing,
            // duration, altitude, speed, vario, G-load and file sections in that order.
            StringBuilder entryBuilder = AppHelpers.concatFive(
                    "--------------------------------------------------------------------------------\n", headerInfo,
                    takeoffText, landingText, durationText);
            AppHelpers.appendFour(entryBuilder, altitudeOverTakeoff, groundSpeedText, tasText, maxAltitudeLine);
            String entry = entryBuilder.append(varioText).append(gLoadText).append(fileLine).toString();
            FlightLog flightLog = new FlightLog(file, settingsStore, flightSettings);
            // Writes are serialized on FlightLog.lock. The file is opened in append mode, so
            // earlier entries stay.
            synchronized (FlightLog.lock) {
                OutputStreamWriter writer = null;
                try {
                    // Opening in append mode has already created the file, so the length check is
                    // what marks a new file that needs the header line.
                    writer = new OutputStreamWriter(new FileOutputStream(flightLog.directory, true));
                    // A new flight book starts with a header line
                    if (!flightLog.directory.exists() || flightLog.directory.length() < 1L) {
                        writer.write("TotalVario/FlightBook-1.0\n");
                    }
                    writer.write(entry);
                } catch (Exception e) {
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Reacts to single preference keys. Values that update reads from the sample or from filters
     * are copied under stateLock, so a frame never sees a half-applied change. Tracking and
     * recording keys only act while flying and outside a non-logged replay.
     */
    @Override
    public void onMessage(String key) {
        if (key.equals("pref_homeName")) {
            synchronized (stateLock) {
                lastTelemetrySample.wpKey = settingsStore.getHomeName();
            }
        } else if (key.equals("pref_homeLatDeg")) {
            synchronized (stateLock) {
                lastTelemetrySample.wpLatiDeg = settingsStore.getHomeLatDeg();
            }
        } else if (key.equals("pref_homeLongDeg")) {
            synchronized (stateLock) {
                lastTelemetrySample.wpLongDeg = settingsStore.getHomeLongDeg();
            }
        } else if (key.equals("pref_homeElevM")) {
            synchronized (stateLock) {
                lastTelemetrySample.wpElevM = settingsStore.getHomeElevM();
            }
        } else if (key.equals("pref_speedCalibration")) {
            synchronized (stateLock) {
                pitotCalibrator.fillWindow(settingsStore.getSpeedCalibration());
            }
        } else if (key.equals("pref_stallWaitMs")) {
            synchronized (stateLock) {
                TakeoffDetector warning = this.stallWarning;
                // The new wait time is assigned and checked in one step, and a negative value is
                // stored as 0.
                if ((warning.settleMs = settingsStore.getStallWaitMs()) < 0L) {
                    warning.settleMs = 0L;
                }
            }
        } else if (key.equals("pref_enableStall")) {
            synchronized (stateLock) {
                this.stallWarning.enabled = settingsStore.isEnableStall();
            }
        } else if (key.equals("pref_stallSpeedMpS")) {
            synchronized (stateLock) {
                float stallSpeed = settingsStore.getStallSpeedMpS();
                TakeoffDetector warning = this.stallWarning;
                warning.highThreshold = stallSpeed;
                warning.lowThreshold = stallSpeed + 1.1111112F;
            }
        } else if (key.equals("pref_flightMassKg")) {
            synchronized (stateLock) {
                BallisticSolver fit = ballisticFit;
                if (fit != null) {
                    // A mass change adjusts the existing solver, while a polar change builds a new
                    // one. If no polar is loaded, the mass change is ignored until one is.
                    fit.updateFromDensity(settingsStore.getFlightMassKg());
                }
            }
        } else if (key.equals("pref_polarData")) {
            synchronized (stateLock) {
                BallisticSolver fit = BallisticSolver.create(BallisticProfile.parse(settingsStore.getPolarData()),
                        settingsStore.getFlightMassKg());
                ballisticFit = fit;
                if (fit == null) {
                    speedToFly = 3.888889F;
                } else {
                    speedToFly = fit.clampedDelta(settingsStore.getMcCreadyMpS());
                }
            }
        } else if (key.equals("pref_mcCreadyMpS")) {
            synchronized (stateLock) {
                BallisticSolver fit = ballisticFit;
                if (fit == null) {
                    speedToFly = 3.888889F;
                } else {
                    speedToFly = fit.clampedDelta(settingsStore.getMcCreadyMpS());
                }
            }
        } else if (key.equals("pref_varioIntegSec")) {
            synchronized (stateLock) {
                int samples = settingsStore.getVarioIntegSec() * 5;
                // A new average replaces the old one, so its history restarts empty after the
                // window length changes.
                integratedVarioAverage = new MovingAverage(samples);
            }
        } else if (key.equals("pref_instGlideIntegrationSec")) {
            synchronized (stateLock) {
                int samples = settingsStore.getInstGlideIntegrationSec() * 5;
                groundSpeedAverage = new MovingAverage(samples);
                climbAverage = new MovingAverage(samples);
            }
        } else if (key.equals("pref_blueDeviceName")) {
            synchronized (stateLock) {
                // A new device name counts as a reconnect, which checkPitotZeroing uses to
                // consider temperature drift and queued auto-zeroing.
                sensorReconnected = true;
            }
        } else if (key.equals("pref_isTrackFlying")) {
            if ((appState.getReplayFile().isEmpty() || AppState.logging) && appState.isFlying()) {
                appState.setLiveTrackingActive(settingsStore.isTrackFlying());
            }
        } else if (key.equals("pref_isRecordFlying") && (appState.getReplayFile().isEmpty()
                || AppState.logging) && appState.isFlying()) {
            appState.setRecordingActive(settingsStore.isRecordFlying());
        }
    }

    /**
     * Attaches the waypoint thread's nearest waypoint to the sample, with its distance, if it lies
     * within nearWpLimitM. Otherwise nearWaypoint stays null. The thread's field is read under the
     * thread's monitor.
     */
    public final void updateNearWaypoint(FlightSample sample) {
        Waypoint nearest = null;
        sample.nearWaypoint = null;
        WaypointSyncThread thread = waypointThread;
        if (thread != null) {
            synchronized (thread) {
                nearest = thread.nearestWaypoint;
            }
        }
        if (nearest != null) {
            float distance = AngleMath.distance(sample.latitude, sample.longitude, nearest.latitude, nearest.longitude);
            if (distance < flightSettings.nearWpLimitM) {
                sample.nearWaypoint = nearest.copy();
                sample.nearWaypoint.distance = distance;
            }
        }
    }

    /**
     * Turns pitot pressure into airspeed: signed square-root speed, density correction to TAS,
     * smoothing, Kalman filtering and calibration, then IAS from the inverse density factor. Below
     * 5 m/s the outputs are zero except while zeroing. Missing pressure or density resets all
     * pitot filters and sets the outputs to NaN.
     */
    public final void computePitotAirspeed(FlightSample sample) {
        float indicated = Float.NaN;
        if (!Float.isNaN(sample.pitotPressure) && !Float.isNaN(sample.densityFactor)
                && !Float.isNaN(sample.inverseDensityFactor)) {
            float pressure = sample.pitotPressure;
            if (!Float.isNaN(pressure)) {
                // Speed from dynamic pressure, keeping the sign
                double speed;
                // Negative pressure gives negative speed of the same size. A pressure of 100 gives
                // √(100 × 1.6326822) ≈ 12.78, and -100 gives about -12.78.
                if (pressure < 0.0F) {
                    double magnitude = -pressure;
                    speed = -Math.sqrt(magnitude * 1.6326822146558102);
                } else {
                    double magnitude = pressure;
                    speed = Math.sqrt(magnitude * 1.6326822146558102);
                }
                indicated = (float) speed;
            }
            // Density factors above 1 raise TAS over the pressure speed. A factor of 1.05 turns
            // 12.78 into about 13.42.
            float rawTas = sample.rawTas = indicated * sample.densityFactor;
            float smoothed = tasSmoother.update(rawTas);
            airspeedFilter.update(smoothed, flightSettings.pitotVariance, 200L);
            KalmanFilter filter = airspeedFilter;
            float filteredTas = (float) filter.position;
            float calibration = sample.speedCalibration;
            float tas = filteredTas * calibration;
            float tasRate = (float) filter.velocity * calibration;
            // During pitot zeroing there is no 5 m/s cutoff, and the pressure smoother is set to
            // the raw value so it does not carry pre-zero pressure.
            if (!appState.isActiveItem("PitotZeroing")) {
                sample.filteredPitotPressure = pitotPressureSmoother.update(sample.pitotPressure);
                // The negated test is also true when tas is NaN, so a NaN speed is reported as 0
                // with a 0 pushed to the sync history.
                if (!(tas >= 5.0F)) {
                    pitotSyncHistory.push(0.0F);
                    sample.averagedAirspeed = 0.0F;
                    sample.trueAirspeed = 0.0F;
                    sample.airspeedRate = 0.0F;
                    sample.indicatedAirspeed = 0.0F;
                    return;
                }
                pitotSyncHistory.push((float) airspeedFilter.position);
            } else {
                pitotSyncHistory.push((float) airspeedFilter.position);
                sample.filteredPitotPressure = pitotPressureSmoother.output = sample.pitotPressure;
            }
            // Averages the newest tasSync entries of the history, which include the zeros pushed
            // on slow frames.
            sample.averagedAirspeed = pitotSyncHistory.average(flightSettings.tasSync);
            sample.trueAirspeed = tas;
            sample.airspeedRate = tasRate;
            // IAS is TAS times the inverse density factor, which undoes the density scaling
            // applied to rawTas, with calibration kept.
            sample.indicatedAirspeed = sample.inverseDensityFactor * tas;
            return;
        }
        pitotPressureSmoother.output = Float.NaN;
        tasSmoother.output = Float.NaN;
        airspeedFilter.reset(0.0, 0.0);
        pitotSyncHistory.clear();
        sample.filteredPitotPressure = Float.NaN;
        sample.pitotPressure = Float.NaN;
        sample.averagedAirspeed = Float.NaN;
        sample.indicatedAirspeed = Float.NaN;
        sample.trueAirspeed = Float.NaN;
        sample.airspeedRate = Float.NaN;
        sample.rawTas = Float.NaN;
    }

    /**
     * Filters the vane-wheel speed like the pitot path: smoothing, Kalman filter with a 200 ms
     * step, then calibration. A NaN speed resets the filters and sets the outputs to NaN. Speeds
     * below 8 km/h are reported as 0.
     */
    public final void computeVaneWheelAirspeed(FlightSample sample) {
        if (Float.isNaN(sample.vaneWheelSpeed)) {
            vaneWheelSmoother.output = Float.NaN;
            vaneWheelFilter.reset(0.0, 0.0);
            vaneSyncHistory.clear();
            sample.averagedAirspeed = Float.NaN;
            sample.indicatedAirspeed = Float.NaN;
            sample.trueAirspeed = Float.NaN;
            sample.airspeedRate = Float.NaN;
            return;
        }
        float smoothed = vaneWheelSmoother.update(sample.vaneWheelSpeed);
        vaneWheelFilter.update(smoothed, flightSettings.wheelVariance, TIMER_MS);
        KalmanFilter filter = vaneWheelFilter;
        float rate = (float) filter.velocity;
        float calibration = sample.speedCalibration;
        float speedRate = rate * calibration;
        double value = filter.position;
        float speed = (float) value * calibration;
        // Below 8 km/h the vane wheel is considered stopped
        if (speed >= 2.2222223F) {
            // The uncalibrated filtered speed is stored in the sync history, while trueAirspeed is
            // calibrated, so averagedAirspeed does not include the calibration factor.
            vaneSyncHistory.push((float) value);
            sample.averagedAirspeed = vaneSyncHistory.average(flightSettings.tasSync);
            sample.trueAirspeed = speed;
            sample.airspeedRate = speedRate;
            sample.indicatedAirspeed = speed * sample.inverseDensityFactor;
        } else {
            vaneSyncHistory.push(0.0F);
            sample.averagedAirspeed = 0.0F;
            sample.indicatedAirspeed = 0.0F;
            sample.trueAirspeed = 0.0F;
            sample.airspeedRate = 0.0F;
        }
    }

    /**
     * Estimates the air temperature from the base temperature (offset plus average setting) minus
     * 0.0098 per metre, using baro altitude, or GPS altitude when baro is missing. It returns
     * -56.15 at 11000 m and above, and the base temperature when neither altitude is usable.
     * Example: base 15 and 1000 m give 15 − 9.8 = 5.2.
     */
    public final float estimateTemperature(FlightSample sample) {
        float altitude;
        float baseTemperature;
        if (!Float.isNaN(sample.baroAltitude)) {
            altitude = sample.baroAltitude;
            baseTemperature = settingsStore.getTempOffset() + flightSettings.iasToTasAvgTempC;
            // Above the troposphere the temperature stays constant
            if (!(altitude < 11000.0)) {
                return -56.15F;
            }
        } else {
            if (!sample.locValid || Float.isNaN(sample.gpsAltitude)) {
                return settingsStore.getTempOffset() + flightSettings.iasToTasAvgTempC;
            }
            altitude = sample.gpsAltitude;
            baseTemperature = settingsStore.getTempOffset() + flightSettings.iasToTasAvgTempC;
            if (!(altitude < 11000.0)) {
                return -56.15F;
            }
        }
        return baseTemperature - altitude * 0.0098F;
    }

    /**
     * Prepares a live session: sets the clock offset, seeds calibration, clears QNH and replay
     * state, resets state, builds the polar and queues pitot zeroing. It then starts the flight
     * and waypoint threads under stateLock, so their first callbacks see a prepared sample, and
     * starts the timer last.
     */
    public void start() {
        clockOffsetMs = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        pitotCalibrator.fillWindow(settingsStore.getSpeedCalibration());
        appState.setQnhAltitude(Float.NaN);
        appState.setQnh(Float.NaN);
        appState.setReplayFile("");
        appState.setReplaySpeed(1);
        appState.setReplayPaused(false);
        appState.setLiveTrackingActive(false);
        snapshotCache.reset();
        resetState();
        BallisticSolver fit = BallisticSolver.create(BallisticProfile.parse(settingsStore.getPolarData()),
                settingsStore.getFlightMassKg());
        ballisticFit = fit;
        speedToFly = fit == null ? 3.888889F : fit.clampedDelta(settingsStore.getMcCreadyMpS());
        // Queues one auto-zero, which checkPitotZeroing performs at the first sensor reconnect if
        // auto-zeroing is enabled.
        pitotZeroPending = true;
        synchronized (stateLock) {
            loadHomeSettings(lastTelemetrySample);
            flightThread.start();
            WaypointSyncThread thread = this.waypointThread;
            thread.preferences.addListener(thread);
            thread.start();
        }
        // The timer is created only now, so scheduleUpdates has something to schedule. Calling
        // start twice would replace the old Timer without cancelling it.
        timer = new Timer();
        scheduleUpdates();
    }

    /**
     * Maps the filtered external battery voltage (mV) to a percentage on piecewise linear curves,
     * one for charging and one for discharging. Up to 3600 mV gives 0. Voltages above the last
     * breakpoint keep the initial 100. A NaN filter output gives NaN. A NaN input voltage clears
     * the result without touching the filters.
     */
    public final void updateExternalBattery(FlightSample sample) {
        if (Float.isNaN(sample.externalBatteryMv)) {
            externalBatteryPercent = Float.NaN;
        } else {
            float percent = 100.0F;
            DeadbandFilter otherFilter;
            // Piecewise linear charge curves, voltages in mV
            if (sample.batteryCharging) {
                // Each segment's third and fourth arguments read as slope and offset. Each offset
                // equals the previous segment's width times its slope plus that segment's offset:
                // 400 × 0.0025 = 1.0, then 90 × 0.0066667 + 1 = 1.6, and the top segment ends at
                // 30 × 2.2333 + 33 = 100.
                float voltage = chargingVoltageFilter.update(sample.externalBatteryMv);
                if (Float.isNaN(voltage)) {
                    percent = voltage;
                } else if (voltage <= 3600.0F) {
                    percent = 0.0F;
                } else if (voltage <= 4000.0F) {
                    percent = AppHelpers.mapRange(voltage, 3600.0F, 0.0025F, 0.0F);
                } else if (voltage <= 4090.0F) {
                    percent = AppHelpers.mapRange(voltage, 4000.0F, 0.006666667F, 1.0F);
                } else if (voltage <= 4110.0F) {
                    percent = AppHelpers.mapRange(voltage, 4090.0F, 1.12F, 1.6F);
                } else if (voltage <= 4170.0F) {
                    percent = AppHelpers.mapRange(voltage, 4110.0F, 0.15F, 24.0F);
                } else if (voltage <= 4200.0F) {
                    percent = AppHelpers.mapRange(voltage, 4170.0F, 2.2333333F, 33.0F);
                }
                externalBatteryPercent = percent;
                otherFilter = dischargingVoltageFilter;
            } else {
                // Same construction: 82 × 0.039 gives 3.2, 14 × 0.657 + 3.2 gives 12.4, and on up
                // to 200 × 0.135 + 73 = 100 at 4160 mV.
                float voltage = dischargingVoltageFilter.update(sample.externalBatteryMv);
                if (Float.isNaN(voltage)) {
                    percent = voltage;
                } else if (voltage <= 3600.0F) {
                    percent = 0.0F;
                } else if (voltage <= 3682.0F) {
                    percent = AppHelpers.mapRange(voltage, 3600.0F, 0.03902439F, 0.0F);
                } else if (voltage <= 3696.0F) {
                    percent = AppHelpers.mapRange(voltage, 3682.0F, 0.6571428F, 3.2F);
                } else if (voltage <= 3750.0F) {
                    percent = AppHelpers.mapRange(voltage, 3696.0F, 0.16296299F, 12.4F);
                } else if (voltage <= 3875.0F) {
                    percent = AppHelpers.mapRange(voltage, 3750.0F, 0.3296F, 21.2F);
                } else if (voltage <= 3960.0F) {
                    percent = AppHelpers.mapRange(voltage, 3875.0F, 0.124705866F, 62.4F);
                } else if (voltage <= 4160.0F) {
                    percent = AppHelpers.mapRange(voltage, 3960.0F, 0.135F, 73.0F);
                }
                externalBatteryPercent = percent;
                otherFilter = chargingVoltageFilter;
            }
            // The filter for the other charge state is cleared, so after a switch between charging
            // and discharging it starts from the new voltage instead of an old one.
            otherFilter.filtered = Float.NaN;
        }
    }

    /**
     * Keeps the track file of the chosen format (1 FDR, 2 GPX, 3 IGC) in step with the recording
     * switch and closes the other formats. On the first enabled frame it opens the file and writes
     * the cached backlog, then every frame adds the current sample. When recording turns off, the
     * last sample is written and the file closed. Any other format closes everything.
     */
    public final void updateRecording(FlightSample sample) {
        boolean enabled = appState.isRecordingActive();
        int format;
        synchronized (settingsStore) {
            format = settingsStore.recorderMode;
        }
        sample.recordFormat = format;
        sample.recordingEnabled = enabled;
        boolean headerWritten = false;
        boolean active;
        if (format == 1) {
            stopGpx();
            stopIgc();
            if (enabled) {
                if (!fdrActive && !recordingFailed) {
                    boolean fdrOpened = false;
                    try {
                        FlightHeader header = new FlightHeader();
                        this.fdrWriter = new SignedFdrWriter();
                        // From oldest to newest cached frame. The file is created at the first
                        // record with a time, and the metadata and the field-key row are written
                        // before any record. Records before that point are still passed to
                        // writeRecord.
                        for (int i = 149; i >= 0; i--) {
                            TelemetryRecord record = telemetryCache.get(i);
                            if (record != null) {
                                if (!headerWritten && record.timeMs > 0L) {
                                    this.fdrWriter.start(appState.getFdrDir(), record.timeMs,
                                            settingsStore.getNameScheme(), flightSettings.logFileDateFormat);
                                    fdrOpened = true;
                                    Date date = new Date(record.timeMs);
                                    header.location = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
                                    header.timeZone = VarioUtils.formatUtcOffset(record.timeMs);
                                    header.setPosition(sample.latitude, sample.longitude, sample.baroAltitude);
                                    header.setNextWaypoint(sample.nearWaypoint);
                                    header.setHome(settingsStore.getHomeName(), settingsStore.getHomeLatDeg(),
                                            settingsStore.getHomeLongDeg(), settingsStore.getHomeElevM());
                                    // The manufacturer field carries the flight mass as an integer
                                    // string. updateReplay parses it back as the replay's mass.
                                    header.manufacturer = "" + (int) settingsStore.getFlightMassKg();
                                    BallisticSolver fit = ballisticFit;
                                    if (fit != null) {
                                        header.polar = fit.profile.toCsvLine();
                                    }
                                    header.pilot = settingsStore.getPilotName();
                                    header.gliderId = settingsStore.getGliderId();
                                    header.gliderType = TrackConnection.gliderTypeName(settingsStore.getListGliderType());
                                    header.firmwareVersion = "Android " + Build.VERSION.RELEASE;
                                    header.hardwareVersion = Build.MANUFACTURER + " " + Build.MODEL;
                                    header.fileType = "Total Vario Beta";
                                    this.fdrWriter.writeMetadata(header);
                                    SignedFdrWriter writer = this.fdrWriter;
                                    synchronized (writer) {
                                        writer.writeRecord(TelemetryRecord.fieldKeys);
                                        headerWritten = true;
                                    }
                                }
                                this.fdrWriter.writeRecord(record);
                            }
                        }
                        // If no cached record had a time, nothing was opened and fdrActive stays
                        // false, so the next frame tries again.
                        this.fdrActive = headerWritten;
                    } catch (Exception e) {
                        // A failure closes a file that was already started and latches
                        // recordingFailed, which stops further attempts until a recording change.
                        recordingFailed = true;
                        if (fdrOpened) {
                            this.fdrWriter.close(false);
                        }
                    }
                }
                SignedFdrWriter writer = this.fdrWriter;
                String fileName = "";
                if (writer != null) {
                    synchronized (writer) {
                        fileName = writer.baseName + ".fdr";
                    }
                }
                sample.recordFileName = fileName;
                writeFdr(sample);
            } else if (this.fdrActive) {
                // The closing frame is written before stopping, so the file ends with the sample
                // on which recording was switched off.
                writeFdr(sample);
                stopFdr();
            }
            active = this.fdrActive;
        } else if (format == 2) {
            stopFdr();
            stopIgc();
            if (enabled) {
                if (!gpxActive && !recordingFailed) {
                    gpxActive = true;
                    try {
                        gpxWriter = new GpxTrackWriter();
                        // GPX and IGC are seeded from up to 60 new-second samples, about the last
                        // minute at one point per second.
                        for (int i = 59; i >= 0; i--) {
                            FlightSample record = baroTrackCache.get(i);
                            if (record != null) {
                                if (!headerWritten && record.timeMs > 0L) {
                                    gpxWriter.open(appState.getGpxDir(), record.timeMs,
                                            settingsStore.getNameScheme(), flightSettings.logFileDateFormat);
                                    gpxWriter.writeHeader(record.timeMs, settingsStore.getPilotName(),
                                            settingsStore.getGliderId(),
                                            TrackConnection.gliderTypeName(settingsStore.getListGliderType()));
                                    headerWritten = true;
                                }
                                gpxWriter.writeTrackPoint(record);
                            }
                        }
                    } catch (Exception e) {
                        recordingFailed = true;
                    }
                }
                GpxTrackWriter writer = gpxWriter;
                String fileName = "";
                if (writer != null) {
                    synchronized (writer) {
                        fileName = writer.baseName + ".gpx";
                    }
                }
                sample.recordFileName = fileName;
                writeGpx(sample);
            } else if (gpxActive) {
                writeGpx(sample);
                stopGpx();
            }
            active = gpxActive;
        } else {
            // An unknown format closes all three writers and clears the file name and vibrate
            // flag, then returns early.
            if (format != 3) {
                stopGpx();
                stopIgc();
                stopFdr();
                sample.recordFileName = "";
                sample.vibrate = false;
                return;
            }
            stopFdr();
            stopGpx();
            if (enabled) {
                if (!igcActive && !recordingFailed) {
                    igcActive = true;
                    try {
                        igcWriter = new IgcTrackWriter();
                        for (int i = 59; i >= 0; i--) {
                            FlightSample record = baroTrackCache.get(i);
                            if (record != null) {
                                if (!headerWritten && record.timeMs > 0L) {
                                    igcWriter.open(appState.getIgcDir(), record.timeMs,
                                            settingsStore.getNameScheme(), flightSettings.logFileDateFormat);
                                    igcWriter.writeHeaders(record, settingsStore.getPilotName(),
                                            settingsStore.getGliderId(),
                                            TrackConnection.gliderTypeName(settingsStore.getListGliderType()));
                                    headerWritten = true;
                                }
                                igcWriter.writeFix(record);
                            }
                        }
                    } catch (Exception e) {
                        recordingFailed = true;
                    }
                }
                sample.recordFileName = igcWriter != null ? igcWriter.getFileName() : "";
                writeIgc(sample);
            } else if (igcActive) {
                writeIgc(sample);
                stopIgc();
            }
            active = igcActive;
        }
        // vibrate mirrors whether the selected writer is active after this frame.
        sample.vibrate = active;
    }

    /**
     * Returns the square root of the standard density divided by the humid air density from
     * pressure, temperature and humidity. Missing humidity uses the average humidity setting.
     * Thinner air gives a factor above 1, which computePitotAirspeed multiplies into TAS.
     */
    public final float computeDensityFactor(FlightSample sample) {
        float humidity = Float.isNaN(sample.humidity) ? flightSettings.iasToTasAvgHumidity : sample.humidity * 0.01F;
        float temperature = sample.temperature;
        float pressure = sample.pressure;
        double temperatureD = temperature;
        double pressureD = pressure;
        double humidityD = humidity;
        double vaporPressure = VarioUtils.saturationVaporPressure(temperatureD) * humidityD;
        // The vapour pressure is saturation pressure times relative humidity (percent × 0.01), and
        // its share is divided by its own gas constant. The rest of the pressure is treated as dry
        // air. The ×100 scales the hPa pressure the sample carries.
        double kelvin = temperatureD + 273.1499938964844;
        // Square root of standard density over humid air density
        return (float) Math.sqrt(1.2249781262066513
                / ((vaporPressure / (kelvin * 461.495) + (pressureD - vaporPressure) / (287.058 * kelvin)) * 100.0));
    }

    /**
     * Fills the speed-to-fly, best-glide and netto outputs from the polar. The plain polar is used
     * when not flying above 5 m/s IAS, when polar wind is off or when the head-wind component is
     * unknown. Otherwise the solver's saved terms are shifted by the wind component and by the gap
     * between measured climb and polar sink, and both speeds are solved again.
     */
    public final void updatePolar(FlightSample reading) {
        BallisticSolver fit = ballisticFit;
        if (fit == null) {
            reading.speedToFly = Float.NaN;
            reading.bestGlideSpeed = Float.NaN;
            reading.nettoVario = Float.NaN;
            reading.polarSinkOffset = Float.NaN;
            reading.polarSinkAverage = Float.NaN;
            reading.polarSinkCurrent = Float.NaN;
            reading.mcCreadySpeed = 3.888889F;
            return;
        }
        reading.mcCreadySpeed = speedToFly;
        fit.setScale(reading.densityFactor);
        // The solver's density scale is set first, so both branches solve for the current air
        // density.
        if (!(reading.flying && reading.indicatedAirspeed > 5.0F)) {
            ballisticFit.saveState();
            reading.speedToFly = (float) ballisticFit.solveX(settingsStore.getMcCreadyMpS());
            reading.bestGlideSpeed = (float) ballisticFit.solveX(0.0);
            reading.nettoVario = Float.NaN;
            reading.polarSinkOffset = Float.NaN;
            reading.polarSinkAverage = Float.NaN;
            reading.polarSinkCurrent = Float.NaN;
            return;
        }
        if (!reading.polarWindEnabled) {
            ballisticFit.saveState();
            reading.speedToFly = (float) ballisticFit.solveX(settingsStore.getMcCreadyMpS());
            reading.bestGlideSpeed = (float) ballisticFit.solveX(0.0);
            reading.nettoVario = Float.NaN;
            reading.polarSinkOffset = Float.NaN;
            reading.polarSinkAverage = Float.NaN;
            reading.polarSinkCurrent = Float.NaN;
            return;
        }
        // The cosine of the angle between air heading and wind direction, times wind speed, gives
        // the wind along the heading. The angle is truncated to whole degrees for the table.
        float angle = AngleMath.angleDifference(reading.airHeading, reading.windDirection);
        double windComponent = cosineTable.cos((int) angle) * reading.windSpeed;
        if (Double.isNaN(windComponent)) {
            ballisticFit.saveState();
            reading.speedToFly = (float) ballisticFit.solveX(settingsStore.getMcCreadyMpS());
            reading.bestGlideSpeed = (float) ballisticFit.solveX(0.0);
            reading.nettoVario = Float.NaN;
            reading.polarSinkOffset = Float.NaN;
            reading.polarSinkAverage = Float.NaN;
            reading.polarSinkCurrent = Float.NaN;
            return;
        }
        reading.polarSinkAverage = (float) ballisticFit.evaluate(reading.polarAirspeedAverage);
        reading.polarSinkCurrent = (float) ballisticFit.evaluate(reading.airspeedAverage);
        BallisticSolver current = ballisticFit;
        // A positive gap means the air is rising relative to the polar, and it raises the
        // intercept term used for the solve.
        double sinkDiff = reading.polarClimbAverage - reading.polarSinkAverage;
        double speedOffset = current.vertexTerm + windComponent;
        current.savedVertexTerm = speedOffset;
        double sinkOffset = current.savedInterceptTerm = current.interceptTerm + sinkDiff;
        current.savedOffsetTerm = (current.savedDragTerm = current.dragTerm) * speedOffset * speedOffset + sinkOffset;
        current.correction = windComponent;
        reading.speedToFly = (float) current.solveX(settingsStore.getMcCreadyMpS());
        reading.bestGlideSpeed = (float) ballisticFit.solveX(0.0);
        // Netto adds back the glider's own sink: averaged vario 1.0 and polar sink -0.8 give 1.8.
        reading.nettoVario = reading.averagedVario - reading.polarSinkCurrent;
        reading.polarSinkOffset = (float) ballisticFit.interceptTerm;
    }

    /**
     * Decides whether the pitot needs zeroing: at least every five minutes, and on a reconnect of
     * an internal sensor when any two of current, previous and zero temperature differ by more
     * than 2 degrees. After a reconnect it can queue auto-zeroing once. During zeroing it only
     * clears the request.
     */
    public final void checkPitotZeroing(FlightSample sample) {
        if (appState.isActiveItem("PitotZeroing")) {
            sample.pitotZeroRequired = false;
            return;
        }
        // Only for matching device types. Other sensors skip the whole check, including clearing
        // sensorReconnected.
        if (!DeviceTypes.isTypeOrRange(sample.sensorType, appState.getBlueflyVersion())) {
            return;
        }
        // Re-zero every five minutes
        if (sample.timeMs - sample.lastPitotCheckMs > 300000L) {
            sample.pitotZeroRequired = true;
        }
        // A reconnect is required, so temperature drift is checked only once per reconnect, not on
        // every frame.
        if (DeviceTypes.isInternal(sample.sensorType) && sensorReconnected
                && !Float.isNaN(sample.pitotZeroTemperature) && !Float.isNaN(sample.pitotTemperature)
                && !Float.isNaN(sample.lastPitotTemperature)
                && (Math.abs(sample.pitotTemperature - sample.lastPitotTemperature) > 2.0F
                || Math.abs(sample.pitotTemperature - sample.pitotZeroTemperature) > 2.0F
                || Math.abs(sample.lastPitotTemperature - sample.pitotZeroTemperature) > 2.0F)) {
            sample.pitotZeroRequired = true;
        }
        sample.lastPitotCheckMs = sample.timeMs;
        sample.lastPitotTemperature = sample.pitotTemperature;
        if (sensorReconnected && pitotZeroPending) {
            boolean autoZeroing;
            synchronized (settingsStore) {
                autoZeroing = settingsStore.pitotAutozero;
            }
            if (autoZeroing) {
                appState.addActiveItem("PitotZeroing");
            }
            pitotZeroPending = false;
        }
        // Cleared after each pass, so the next reconnect has to set it again.
        sensorReconnected = false;
    }

    /**
     * Starts or stops replay from AppState's replay file. When a file is first set, it saves QNH,
     * home and mode, clears live state, resets and opens the reader. It then takes home, mass and
     * polar from the file's metadata, falling back to settings. An empty file name stops any
     * replay.
     */
    public final void updateReplay(FlightSample sample) {
        String replayFile = this.appState.getReplayFile();
        if (!replayFile.isEmpty()) {
            sample.replayRequested = true;
            if (!replaying) {
                savedQnh = this.appState.getQnh();
                AppState state = this.appState;
                float baroAltitude;
                synchronized (state.qnhLock) {
                    baroAltitude = state.qnhAltitude;
                }
                savedAltitude = baroAltitude;
                savedHomeName = settingsStore.getHomeName();
                savedHomeLat = settingsStore.getHomeLatDeg();
                savedHomeLon = settingsStore.getHomeLongDeg();
                savedHomeElev = settingsStore.getHomeElevM();
                savedUnitFlag = settingsStore.isTakeoffAsHome();
                // Mode 1 is stored as 0 and settings are switched to 0 for the replay.
                if ((savedTargetMode = settingsStore.getFlightMode()) == 1) {
                    savedTargetMode = 0;
                    settingsStore.setFlightMode(0);
                }
                this.appState.setLiveTrackingActive(false);
                this.appState.setQnhAltitude(Float.NaN);
                this.appState.setQnh(Float.NaN);
                this.appState.setReplaySpeed(1);
                this.appState.setRecordingActive(false);
                this.appState.setPosition(Double.NaN, Double.NaN, Float.NaN, Float.NaN);
                this.appState.setFlying(false);
                this.appState.setTakeoffPositionKnown(false);
                snapshotCache.reset();
                pitotCalibrator.reset();
                // replaying is set only after resetState, so the sensor callbacks that check it
                // keep writing until the reset is done.
                resetState();
                replaying = true;
                RecordReader reader = replayReader = new RecordReader(replayFile);
                try {
                    reader.open(false);
                    Waypoint home = replayReader.getMetadata().home;
                    if (home != null) {
                        settingsStore.setHomeName(VarioUtils.waypointDisplayName(home));
                        settingsStore.setHomeLatDeg(home.latitude);
                        settingsStore.setHomeLongDeg(home.longitude);
                        settingsStore.setHomeElevM(home.altitude);
                    }
                    double recordedMass;
                    try {
                        String massText = replayReader.getMetadata().manufacturer;
                        if (massText != null) {
                            recordedMass = Double.parseDouble(massText);
                        } else {
                            recordedMass = 0.0;
                        }
                    } catch (NumberFormatException e) {
                        recordedMass = 0.0;
                    }
                    // A mass missing from the file, not a number or not above zero falls back to
                    // the settings mass.
                    double flightMass = recordedMass <= 0.0 ? settingsStore.getFlightMassKg() : recordedMass;
                    BallisticProfile polar = BallisticProfile.parse(replayReader.getMetadata().polar);
                    BallisticSolver fit = BallisticSolver.create(
                            polar == null ? BallisticProfile.parse(settingsStore.getPolarData()) : polar, flightMass);
                    ballisticFit = fit;
                    if (fit == null) {
                        speedToFly = 3.888889F;
                    } else {
                        speedToFly = fit.clampedDelta(settingsStore.getMcCreadyMpS());
                    }
                } catch (Exception e) {
                    // Any error while opening or reading metadata ends the replay right away,
                    // which restores the saved settings.
                    stopReplay();
                }
            }
        } else {
            sample.replayRequested = false;
            stopReplay();
        }
        sample.isReplay = replaying;
        sample.replayPaused = this.appState.isReplayPaused();
        sample.replaySpeed = this.appState.getReplaySpeed();
    }

    /**
     * Picks the temperature source from settings (0 external, 1 pitot, 2 phone, 3 device) and adds
     * the temperature offset. Any other value uses estimateTemperature, which already includes the
     * offset, so it is not added twice.
     */
    public final void updateTemperature(FlightSample sample) {
        int source;
        synchronized (settingsStore) {
            source = settingsStore.preferredTempSensor;
        }
        float temperature;
        if (source == 1) {
            temperature = sample.pitotTemperature;
        } else if (source == 0) {
            temperature = sample.externalTemperature;
        } else if (source == 2) {
            temperature = sample.phoneTemperature;
        } else {
            if (source != 3) {
                sample.temperature = estimateTemperature(sample);
                return;
            }
            temperature = sample.deviceTemperature;
        }
        sample.temperature = settingsStore.getTempOffset() + temperature;
    }

    /**
     * Sets QNH once from GPS altitude if auto QNH is on and no QNH exists. It waits for the fix
     * age and the time since switch-on to pass their delays and for GPS accuracy to be good
     * enough. Only pressure sources 2 and 5 qualify, and 5 is what onExternalSensor sets.
     */
    public final void autoQnh(FlightSample sample) {
        if (!Float.isNaN(sample.gpsAltitude) && sample.locValid) {
            // fixStartSec is set at the first frame with a fix and kept afterwards, because the
            // sample object carries over between frames.
            if (sample.fixStartSec <= 0L) {
                sample.fixStartSec = sample.timeSec;
            }
            if (Float.isNaN(sample.qnh)) {
                boolean autoQnh;
                synchronized (settingsStore) {
                    autoQnh = settingsStore.autoQnh;
                }
                if (autoQnh && !Float.isNaN(sample.pressure) && !Float.isNaN(sample.pressureAltitude)) {
                    long timeSec = sample.timeSec;
                    long fixAgeSec = timeSec - sample.fixStartSec;
                    FlightSettings settings = this.flightSettings;
                    if (fixAgeSec > settings.qnhAfterFirstFixDelaySec && timeSec - sample.startSec > settings.qnhAfterSwitchOnDelaySec
                            && (Float.isNaN(sample.gpsAccuracy)
                            || sample.gpsAccuracy <= this.flightSettings.qnhNeededAccuracyM)) {
                        int source = sample.pressureSource;
                        if (source == 2 || source == 5) {
                            float gpsAltitude = sample.gpsAltitude;
                            // The baro altitude becomes GPS altitude plus the height correction:
                            // 850 m with +5 gives 855 m. QNH is the sea-level pressure that gives
                            // that altitude at the measured pressure.
                            float altitude = sample.baroAltitude = settingsStore.getGpsHeightCorr() + gpsAltitude;
                            sample.qnh = (float) VarioUtils.seaLevelPressure(sample.pressure, altitude);
                            appState.setQnhAltitude(sample.baroAltitude);
                            appState.setQnh(sample.qnh);
                            ToastQueue.showMini(service, false, "Auto QNH");
                        }
                    }
                }
            }
        }
        // When the AppState holds a QNH, it overrides the sample's value on every pass.
        float qnh = appState.getQnh();
        if (!Float.isNaN(qnh)) {
            sample.qnh = qnh;
        }
    }

    /**
     * Adds energy compensation to the climb rate when airspeed is enabled and TAS is at least 5
     * m/s. Example: 20 m/s speeding up at 0.5 m/s² gives 0.102 × 10 ≈ 1.02 m/s, scaled by the TEC
     * level. Otherwise totalEnergyVario is the plain climb rate.
     */
    public final void computeTotalEnergy(FlightSample sample) {
        float compensation = 0.0F;
        if (sample.airspeedEnabled && !Float.isNaN(sample.trueAirspeed) && !Float.isNaN(sample.airspeedRate)) {
            float airspeed = sample.trueAirspeed;
            if (airspeed >= 5.0F) {
                float rate = sample.airspeedRate;
                if (!Float.isNaN(rate) && !Float.isNaN(airspeed)) {
                    // v * dv/dt / g
                    compensation = 0.10197162F * (airspeed * rate);
                }
            }
            sample.totalEnergyCompensation = compensation;
            float climbRate = sample.climbRate;
            float energy = sample.totalEnergyCompensation;
            sample.totalEnergyVario = settingsStore.getTecLevel() * energy + climbRate;
        } else {
            sample.totalEnergyCompensation = 0.0F;
            sample.totalEnergyVario = sample.climbRate;
        }
    }

    /**
     * Only status 1 is refined: below 8 km/h it becomes 2 and above 120 km/h it becomes 3. Other
     * statuses, and speeds in range, are left as they are.
     */
    public final void updateVaneWheelStatus(FlightSample sample) {
        if (sample.vaneWheelStatus == 1) {
            float airspeed = sample.trueAirspeed;
            int status;
            // Below 8 km/h or above 120 km/h
            if (airspeed < 2.2222223F) {
                status = 2;
            } else {
                if (!(airspeed > 33.333336F)) {
                    return;
                }
                status = 3;
            }
            sample.vaneWheelStatus = status;
        }
    }

    /**
     * In sound-test mode 4, sweeps trimValue one step per frame between -10 and 10, with 0.05
     * steps within ±4 and 0.1 steps beyond. Going up from 0 takes 80 frames to pass 4 and then
     * about 60 more to pass 10.1, where it is set to 10 and reversed. A NaN trim starts at 0 going
     * down.
     */
    public final void updateTrim(FlightSample reading) {
        if (Float.isNaN(reading.trimValue)) {
            reading.trimValue = 0.0F;
            trimDirection = -1;
        }
        if (varioMode == 4) {
            if (Math.abs(reading.trimValue) > 4.0F) {
                float trim = reading.trimValue;
                reading.trimValue = trimDirection * 0.1F + trim;
            } else {
                float trim = reading.trimValue;
                reading.trimValue = trimDirection * 0.05F + trim;
            }
            if (reading.trimValue > 10.1F) {
                reading.trimValue = 10.0F;
                trimDirection = -1;
            }
            if (reading.trimValue < -10.1F) {
                reading.trimValue = -10.0F;
                trimDirection = 1;
            }
        }
    }

    /**
     * With a wind vector, computes wind speed and the direction the wind comes from: the vector
     * bearing plus 180, wrapped, so 200 becomes 20. Without one, the wind is set to NaN and
     * windSource records why: 0 in replay, 1 with airspeed, 2 when the CFT estimator is usable, 3
     * otherwise.
     */
    public final void updateWind(FlightSample sample) {
        if (!Float.isNaN(sample.windEast) && !Float.isNaN(sample.windNorth)) {
            sample.windSpeed = AngleMath.magnitude(sample.windEast, sample.windNorth);
            float direction = AngleMath.bearingDeg(sample.windNorth, sample.windEast) + 180.0F;
            sample.windDirection = direction;
            if (direction >= 360.0F) {
                sample.windDirection = direction - 360.0F;
            }
            return;
        }
        if (!sample.isReplay) {
            if (sample.airspeedEnabled) {
                sample.windSource = 1;
            } else {
                sample.windSource = settingsStore.isEnableCftEstimator() && sample.operationMode == 1 ? 2 : 3;
            }
        } else {
            sample.windSource = 0;
        }
        sample.windSpeed = Float.NaN;
        sample.windDirection = Float.NaN;
    }

    /**
     * Used only for replay records without a temperature. It prefers phone, then pitot, then
     * external temperature, with no offset added. Otherwise it falls back to the estimate.
     */
    public final void initTemperature(TelemetryState state) {
        TelemetryRecord record;
        float temperature;
        if (!Float.isNaN(state.phoneTemperature)) {
            record = lastTelemetrySample;
            temperature = state.phoneTemperature;
        } else if (!Float.isNaN(state.pitotTemperature)) {
            record = lastTelemetrySample;
            temperature = state.pitotTemperature;
        } else {
            if (Float.isNaN(state.externalTemperature)) {
                FlightSample sample = lastTelemetrySample;
                sample.temperature = estimateTemperature(sample);
                return;
            }
            record = lastTelemetrySample;
            temperature = state.externalTemperature;
        }
        record.temperature = temperature;
    }

    /**
     * Marks every sensor timeout as fresh. update calls this on each replay frame, so the timeout
     * callbacks do not fire while live sensors are silent.
     */
    public final void refreshTimeouts() {
        climbTimeout.markChanged();
        pressureTimeout.markChanged();
        temperatureTimeout.markChanged();
        humidityTimeout.markChanged();
        batteryTimeout.markChanged();
        pitotTimeout.markChanged();
        attitudeTimeout.markChanged();
        vaneWheelTimeout.markChanged();
    }

    /**
     * Reads the next replay record into the sample and updates the progress percentage: 5000 of an
     * estimated 20000 bytes gives 25. It returns false when not replaying, at the end of the file
     * or on any read error, and update then stops the replay.
     */
    public final boolean readReplaySample(FlightSample sample) {
        if (!replaying) {
            return false;
        }
        RecordReader reader = this.replayReader;
        if (reader == null) {
            return false;
        }
        try {
            int bytesRead = reader.readRecord(sample);
            if (bytesRead < 1) {
                // end of record reached
                return false;
            }
            sample.replayProgress = (replayBytes += (long) bytesRead) * 100L / this.replayReader.estimateTotal();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * One frame of the pipeline. It fills the sample from replay or live input, applies settings,
     * computes timing, airspeed, energy, averages, altitude, density, flight state, polar and
     * waypoint data, then handles recording and tracking. It caches a copy and sends it to the
     * outputs at rates set by the replay speed. Everything after the timeout flushes runs under
     * stateLock and is skipped after stop.
     */
    public final void update() {
        // These dividers were computed by the previous frame's updateTiming, so the flush follows
        // the last frame's tick.
        if (this.every8th) {
            attitudeTimeout.flush();
            climbTimeout.flush();
            pressureTimeout.flush();
            temperatureTimeout.flush();
            humidityTimeout.flush();
            pitotTimeout.flush();
            vaneWheelTimeout.flush();
        }
        if (every16th) {
            batteryTimeout.flush();
        }
        synchronized (stateLock) {
            if (!shutDown) {
                updateReplay(lastTelemetrySample);
                FlightSample sample = lastTelemetrySample;
                if (sample.isReplay) {
                    // Replay frames refresh every timeout first, so missing live sensors do not
                    // trigger their timeout tasks.
                    refreshTimeouts();
                    FlightSample replaySample = lastTelemetrySample;
                    if (!replaySample.replayPaused) {
                        if (readReplaySample(replaySample)) {
                            if (AppState.debugMode) {
                                // In debug mode, the live vario input overwrites part of each
                                // replayed record.
                                synchronized (inputLock) {
                                    lastTelemetrySample.copyFrom((VarioState) inputSnapshot);
                                }
                            }
                            // Prime the calibration ratio if empty
                            if (Float.isNaN(pitotCalibrator.getRatio())) {
                                // An empty calibration ratio is seeded from the record's
                                // calibration, or 1.0 if the record has none.
                                if (Float.isNaN(lastTelemetrySample.speedCalibration)) {
                                    pitotCalibrator.fillWindow(1.0F);
                                } else {
                                    pitotCalibrator.fillWindow(lastTelemetrySample.speedCalibration);
                                }
                            }
                            if (AppState.autoStart && Float.isNaN(lastTelemetrySample.pitotZeroTemperature)) {
                                FlightSample current = lastTelemetrySample;
                                current.pitotZeroTemperature = current.pitotTemperature;
                                current.pitotZeroRequired = false;
                            }
                            // Restore the sensor type for records without one
                            TelemetryRecord record = lastTelemetrySample;
                            // Old records with sensor type -1 take the type from current settings.
                            if (record.configuredSensorType == -1) {
                                record.configuredSensorType = settingsStore.getSpeedSensorType();
                            }
                            // Compatibility with old file versions
                            FlightSample current = lastTelemetrySample;
                            if (current.sensorType == 0 && current.configuredSensorType == 2) {
                                current.sensorType = 2;
                            }
                            if (Float.isNaN(current.temperature)) {
                                initTemperature(lastTelemetrySample);
                            }
                            saveHomeSettings(lastTelemetrySample);
                            FlightSample checked = lastTelemetrySample;
                            // Records with timestamps older than this cutoff are marked as limited
                            // data.
                            if (checked.timeMs < 1613946290000L) {
                                checked.limitedData = true;
                            }
                        } else {
                            // quit on end of record
                            stopReplay();
                        }
                    }
                } else {
                    // Live frames restart replay progress at zero, then copy phone battery
                    // readings and the whole input snapshot under inputLock, so a callback cannot
                    // change it halfway.
                    replayBytes = 0L;
                    sample.replayProgress = 0.0F;
                    synchronized (inputLock) {
                        inputSnapshot.phoneBatteryLevel = deviceStatus.getLevel();
                        inputSnapshot.deviceTemperature = deviceStatus.getTemperature();
                        inputSnapshot.batteryCharging = deviceStatus.isCharging();
                        inputSnapshot.phoneBatteryVoltage = deviceStatus.getBatteryVoltage();
                        lastTelemetrySample.assign(inputSnapshot);
                        lastTelemetrySample.copyFrom(inputSnapshot);
                        lastTelemetrySample.copyFrom((VarioState) inputSnapshot);
                    }
                    // timeMs comes from the monotonic clock plus the offset taken in start, not
                    // from the sensors.
                    lastTelemetrySample.timeMs = clockOffsetMs + SystemClock.elapsedRealtime();
                    if (lastTelemetrySample.locValid) {
                        // Correct GPS week number rollovers of 1024 weeks
                        while (true) {
                            FlightSample current = lastTelemetrySample;
                            long gpsTime = current.gpsTimeMs;
                            // 309657600000 is half of the 1024-week span (619315200000 ms). GPS
                            // time more than half a span behind device time is moved forward one
                            // span at a time until it is within half a span.
                            if (gpsTime >= current.timeMs - 309657600000L) {
                                break;
                            }
                            current.gpsTimeMs = gpsTime + 619315200000L;
                        }
                    }
                    loadHomeSettings(lastTelemetrySample);
                    updateTemperature(lastTelemetrySample);
                }
                // The settings and tracking statistics are copied before any processing, in live
                // and in replay frames alike.
                copySettings(lastTelemetrySample);
                // Live tracking statistics [status, HTTP code, sessions, queued positions]
                int[] trackingStats = service.getIntArray();
                lastTelemetrySample.modeC = trackingStats[0];
                lastTelemetrySample.modeD = trackingStats[1];
                lastTelemetrySample.modeA = trackingStats[2];
                lastTelemetrySample.modeB = trackingStats[3];
                updateWind(lastTelemetrySample);
                // updateTiming has to run before the every-N flags below are used, because it
                // derives them from this frame's counter.
                updateTiming();
                FlightSample timed = lastTelemetrySample;
                timed.courseRate = headingFilter.update(timed.course);
                // Connection state and the NMEA and tracking flags are refreshed only every 4th
                // frame.
                if (every4th) {
                    if (!appState.isDeviceConnected() || !DeviceTypes.isSupportedType(appState.getDeviceType())) {
                        appState.setDeviceConnected(false);
                    }
                    lastTelemetrySample.nmeaToPhone = settingsStore.isEnableXCSoar()
                            && settingsStore.getInterfaceProtocol() == 0;
                    lastTelemetrySample.liveTrackingEnabled = appState.isLiveTrackingActive();
                }
                FlightSample checked = lastTelemetrySample;
                if (!checked.replayPaused) {
                    // Calibration is recomputed on live frames, and on replay frames only with the
                    // vibrate-alerts flag. Otherwise the recorded value is kept. calibrationReady
                    // needs enough calibration samples when auto calibration is on.
                    if (!checked.isReplay || AppState.vibrateAlerts) {
                        if (checked.autoSpeedCalibration) {
                            float ratio = pitotCalibrator.getRatio();
                            if (Float.isNaN(ratio)) {
                                lastTelemetrySample.speedCalibration = 1.0F;
                            } else {
                                lastTelemetrySample.speedCalibration = ratio;
                            }
                            lastTelemetrySample.calibrationReady = pitotCalibrator.getCount()
                                    >= flightSettings.tasCalibratedMinSamples;
                        } else {
                            checked.speedCalibration = settingsStore.getSpeedCalibration();
                            lastTelemetrySample.calibrationReady = true;
                        }
                    }
                    if (this.every8th) {
                        FlightSample current = lastTelemetrySample;
                        // In replay, the recorded baro altitude and QNH are copied into
                        // the AppState every 8th frame.
                        if (current.isReplay) {
                            appState.setQnhAltitude(current.baroAltitude);
                            appState.setQnh(lastTelemetrySample.qnh);
                        }
                    }
                    FlightSample current = lastTelemetrySample;
                    // Course 90 and 10 m/s give east ≈ 10 and north ≈ 0. Without a fix both are
                    // NaN and marked invalid, which keeps updateBackwardsFlight and the landing
                    // check from using them.
                    if (current.locValid) {
                        double courseRad = Math.toRadians(current.course);
                        current.groundVelocityEast = (float) (Math.sin(courseRad) * current.groundSpeed);
                        current.groundVelocityNorth = (float) (Math.cos(courseRad) * current.groundSpeed);
                        current.groundVelocityValid = !Float.isNaN(current.groundVelocityEast)
                                && !Float.isNaN(current.groundVelocityNorth);
                    } else {
                        current.groundVelocityEast = Float.NaN;
                        current.groundVelocityNorth = Float.NaN;
                        current.groundVelocityValid = false;
                    }
                    // Sensor type 1 is the vane wheel and 2 the pitot. Any other type, or airspeed
                    // disabled, clears all airspeed fields.
                    if (current.airspeedEnabled) {
                        int type = current.configuredSensorType;
                        if (type == 1) {
                            computeVaneWheelAirspeed(current);
                            if (!lastTelemetrySample.isReplay) {
                                updateVaneWheelStatus(lastTelemetrySample);
                            }
                        } else if (type == 2) {
                            // Live pitot frames run zero check, temperature compensation, airspeed
                            // and status in that order, because each step reads fields the one
                            // before it set. Replay frames recompute airspeed and redo
                            // compensation only with the audio-alerts flag.
                            if (!current.isReplay) {
                                checkPitotZeroing(current);
                                compensatePitot(lastTelemetrySample);
                                computePitotAirspeed(lastTelemetrySample);
                                updatePitotStatus(lastTelemetrySample);
                            } else {
                                if (AppState.audioAlerts) {
                                    compensatePitot(current);
                                }
                                computePitotAirspeed(lastTelemetrySample);
                            }
                        } else {
                            clearAirspeed(current);
                        }
                    } else {
                        clearAirspeed(current);
                    }
                    // Total energy has to be computed before the averages, because the vario
                    // averages take totalEnergyVario.
                    computeTotalEnergy(lastTelemetrySample);
                    lastTelemetrySample.groundSpeedAverage = groundSpeedAverage.add(lastTelemetrySample.groundSpeed);
                    lastTelemetrySample.climbAverage = climbAverage.add(lastTelemetrySample.climbRate);
                    lastTelemetrySample.airspeedAverage = airspeedAverage.add(lastTelemetrySample.trueAirspeed);
                    lastTelemetrySample.averagedVario = varioAverage.add(lastTelemetrySample.totalEnergyVario);
                    lastTelemetrySample.integratedVario = integratedVarioAverage.add(
                            lastTelemetrySample.totalEnergyVario);
                    lastTelemetrySample.polarClimbAverage = polarClimbAverage.add(lastTelemetrySample.climbRate);
                    lastTelemetrySample.polarAirspeedAverage = polarAirspeedAverage.add(
                            lastTelemetrySample.trueAirspeed);
                    trackAnalyzer.update(lastTelemetrySample, baroTrackCache);
                    FlightSample stallSample = lastTelemetrySample;
                    // The stall alarm is evaluated only when flying with calibration ready.
                    // Otherwise the detector is reset, so it starts fresh after the next takeoff.
                    if (stallSample.flying && stallSample.calibrationReady) {
                        stallSample.stallAlarm = stallWarning.detect(stallSample.indicatedAirspeed,
                                stallSample.timeMs);
                    } else {
                        stallWarning.reset();
                        lastTelemetrySample.stallAlarm = false;
                    }
                    // Every 4th frame, pressure altitude (standard 1013.25 hPa) and QNH altitude
                    // are refreshed. Auto QNH runs only on live frames, before the QNH altitude is
                    // computed.
                    if (every4th) {
                        lastTelemetrySample.pressureAltitude = (float) VarioUtils.pressureAltitude(1013.25,
                                lastTelemetrySample.pressure);
                        if (!lastTelemetrySample.isReplay) {
                            autoQnh(lastTelemetrySample);
                        }
                        lastTelemetrySample.baroAltitude = (float) VarioUtils.pressureAltitude(
                                lastTelemetrySample.qnh, lastTelemetrySample.pressure);
                    }
                    if (this.every8th) {
                        airDensityFactor = computeDensityFactor(lastTelemetrySample);
                    }
                    float densityFactor = densitySmoother.update(airDensityFactor);
                    FlightSample densitySample = lastTelemetrySample;
                    densitySample.densityFactor = densityFactor;
                    // The inverse is 1 / factor, so a factor of 1.05 gives about 0.952. filterB
                    // gets the same value.
                    densitySample.inverseDensityFactor = 1.0F / densityFactor;
                    densitySample.filterB = densitySample.inverseDensityFactor;
                    if (densitySample.newSecond) {
                        appState.setPosition(densitySample.latitude, densitySample.longitude,
                                densitySample.gpsAltitude, densitySample.baroAltitude);
                        updateBackwardsFlight(lastTelemetrySample);
                    }
                    FlightSample flightSample = lastTelemetrySample;
                    boolean isReplay = flightSample.isReplay;
                    // Once a replay frame is seen, the snapshot is marked as a replay snapshot.
                    // After returning to live, flagA is cleared, so the replay flight is not
                    // written to the flight book.
                    if (isReplay) {
                        snapshotCache.flagB = true;
                    }
                    FlightSnapshot snapshot = snapshotCache;
                    if (snapshot.flagB && !isReplay) {
                        snapshot.flagA = false;
                    }
                    // Flight state is updated once per second. The estimator gives circling,
                    // flying and takeoff-position flags, which also go to AppState.
                    if (flightSample.newSecond) {
                        estimator.update(flightSample, settingsStore.getGpsHeightCorr());
                        estimator.applyTo(lastTelemetrySample);
                        lastTelemetrySample.autoFlying = estimator.getCircling();
                        lastTelemetrySample.flying = estimator.getActive();
                        lastTelemetrySample.recording = estimator.hasPosition();
                        appState.setFlying(estimator.getActive());
                        appState.setTakeoffPositionKnown(estimator.hasPosition());
                        FlightSample timing = lastTelemetrySample;
                        // While flying, the duration counts up from takeoff. After landing it is
                        // landing minus takeoff, so it stops growing.
                        if (timing.flying) {
                            long takeoffSec = timing.takeoffSec;
                            if (takeoffSec > 0L) {
                                timing.flightDurationSec = timing.timeSec - takeoffSec;
                            }
                        } else {
                            long takeoffSec = timing.takeoffSec;
                            if (takeoffSec > 0L) {
                                long landingSec = timing.landingSec;
                                if (landingSec > takeoffSec) {
                                    timing.flightDurationSec = landingSec - takeoffSec;
                                }
                            }
                        }
                        // A takeoff starts a fresh snapshot, so statistics cover only the new
                        // flight.
                        if (timing.takeoffEvent) {
                            snapshotCache.reset();
                        }
                        FlightSample events = lastTelemetrySample;
                        if (events.takeoffEvent || events.landingEvent) {
                            circlingDetector.resetLanding(events);
                        }
                        FlightSample takeoff = lastTelemetrySample;
                        if (takeoff.takeoffEvent && !takeoff.isReplay) {
                            pitotCalibrator.fillWindow(settingsStore.getSpeedCalibration());
                        }
                    }
                    updatePolar(lastTelemetrySample);
                    FlightSample polarSample = lastTelemetrySample;
                    if (polarSample.newSecond) {
                        FlightSnapshot cached = snapshotCache;
                        // The snapshot is touched only when this frame and the snapshot agree on
                        // replay, so a live flight never mixes with replay data.
                        if (polarSample.isReplay == cached.flagB) {
                            cached.flagA = polarSample.flying;
                            // Landing data is copied before the flight book is written, so the
                            // entry holds the landing position and landing minus takeoff.
                            if (polarSample.landingEvent) {
                                snapshotCache.switchOnMs = polarSample.flightDurationSec;
                                cached.latDegB = estimator.getSnapLat();
                                snapshotCache.longDegB = estimator.getSnapLon();
                                snapshotCache.altMB = estimator.getSnapAlt();
                                snapshotCache.sensorB = estimator.getEndPoint();
                            }
                            if (lastTelemetrySample.landingEvent) {
                                FlightSnapshot landed = snapshotCache;
                                if (!landed.flagB || AppState.autoStop) {
                                    // A live landing writes the book entry. A replay landing does
                                    // so only with the auto-stop flag.
                                    writeFlightBook(landed);
                                }
                            }
                            if (lastTelemetrySample.flying) {
                                snapshotCache.latDeg = estimator.getLatitude();
                                snapshotCache.longDeg = estimator.getLongitude();
                                snapshotCache.altM = estimator.getAltitude();
                                snapshotCache.sensorA = estimator.getStartPoint();
                                FlightSnapshot flight = snapshotCache;
                                FlightSample flightNow = lastTelemetrySample;
                                flight.timestampMs = flightNow.timeMs;
                                flight.cycleTickMs = flightNow.takeoffSec;
                                // Maxima and minima are collected only after afterTakeoffDelaySec
                                // of flight, which keeps readings from the takeoff itself out.
                                if ((flight.switchOnMs = flightNow.flightDurationSec) >= flightSettings.afterTakeoffDelaySec) {
                                    updateSnapshot(flightNow, flight);
                                }
                            }
                        }
                    }
                    FlightSample waypointSample = lastTelemetrySample;
                    // Nearest waypoint, glide and landing figures are recomputed once per second.
                    if (waypointSample.newSecond) {
                        updateNearWaypoint(waypointSample);
                        circlingDetector.computeGlide(lastTelemetrySample, estimator.getLatitude(),
                                estimator.getLongitude(), estimator.getEndAltitude());
                        circlingDetector.computeLanding(lastTelemetrySample);
                    }
                    if (every4th) {
                        deviceStatus.update();
                    }
                    FlightSample batterySample = lastTelemetrySample;
                    // External battery percentage applies only to sensor type 2 with parallel
                    // charging configured. The value is recomputed every 4th frame and copied
                    // every frame.
                    if (batterySample.sensorType == 2 && flightSettings.configParallelCharge) {
                        if (every4th) {
                            updateExternalBattery(batterySample);
                        }
                        lastTelemetrySample.externalBatteryPercent = externalBatteryPercent;
                    }
                    if (every32nd) {
                        updateWindValidity(lastTelemetrySample);
                    }
                    FlightSample fixSample = lastTelemetrySample;
                    boolean hasFix = fixSample.locValid;
                    // Fix gained or lost forces a location update, even between the every-64th
                    // updates.
                    boolean fixChanged = hasFix != hadGpsFix;
                    hadGpsFix = hasFix;
                    if (every64th || fixChanged) {
                        waypointThread.setLocation(fixSample.latitude, fixSample.longitude,
                                fixSample.baroAltitude);
                    }
                    // A landing spot is valid only with a fix, ground velocity, GPS altitude, good
                    // enough accuracy, trusted ground speed, a known takeoff position and enough
                    // time since takeoff.
                    FlightSample landing = lastTelemetrySample;
                    landing.landingSpotValid = landing.locValid && landing.groundVelocityValid
                            && !Float.isNaN(landing.gpsAltitude)
                            && (Float.isNaN(lastTelemetrySample.gpsAccuracy)
                            || lastTelemetrySample.gpsAccuracy <= flightSettings.motionDetectMinAccuracyM)
                            && lastTelemetrySample.groundSpeed >= flightSettings.minTrustedGpsMpS
                            && estimator.hasPosition()
                            && lastTelemetrySample.flightDurationSec >= flightSettings.afterTakeoffDelaySec;
                }
                // Trim, recording and tracking also run on paused replay frames.
                updateTrim(lastTelemetrySample);
                updateRecording(lastTelemetrySample);
                updateLiveTracking(lastTelemetrySample);
                // Outputs and caches get this copy, so the next frame's changes to
                // lastTelemetrySample do not reach them. Paused frames are not cached.
                final FlightSample current = lastTelemetrySample.copy();
                if (!current.replayPaused) {
                    telemetryCache.push(current);
                    if (current.newSecond) {
                        baroTrackCache.push(current);
                    }
                }
                // Choose the output rates for the replay speed
                int replaySpeed = current.replaySpeed;
                boolean slowFrame;
                boolean nmeaFrame;
                boolean displayFrame;
                // Output rates per replay speed. At speeds 1 and 2 display runs every frame, NMEA
                // every 2nd and slow outputs every 4th. At speed 100, display runs every 64th,
                // NMEA every 128th and slow outputs every 256th frame. Speeds not listed use the
                // speed-1 rates.
                if (replaySpeed != 1 && replaySpeed != 2) {
                    if (replaySpeed == 5) {
                        displayFrame = every2nd;
                        nmeaFrame = every4th;
                        slowFrame = this.every8th;
                    } else if (replaySpeed == 10) {
                        displayFrame = this.every8th;
                        nmeaFrame = every4th;
                        slowFrame = displayFrame;
                    } else if (replaySpeed == 20) {
                        displayFrame = every64th;
                        nmeaFrame = displayFrame;
                        slowFrame = nmeaFrame;
                    } else if (replaySpeed == 50) {
                        displayFrame = every64th;
                        slowFrame = every128th;
                        nmeaFrame = displayFrame;
                    } else if (replaySpeed == 100) {
                        displayFrame = every64th;
                        nmeaFrame = every128th;
                        slowFrame = every256th;
                    } else {
                        nmeaFrame = every2nd;
                        slowFrame = every4th;
                        displayFrame = true;
                    }
                } else {
                    nmeaFrame = every2nd;
                    slowFrame = every4th;
                    displayFrame = true;
                }
                if (displayFrame) {
                    // The sound controller, display and status outputs are updated together on
                    // display frames.
                    soundController.updateSound(current, varioMode);
                    RecordListener display = this.displaySink;
                    if (display != null) {
                        display.onRecord(current);
                    }
                    RecordListener status = statusSink;
                    if (status != null) {
                        status.onRecord(current);
                    }
                }
                if (nmeaFrame) {
                    // NMEA is sent when the setting is on, in live frames or in replay with the
                    // night-mode flag. Otherwise the transmit service is unbound.
                    if (settingsStore.isEnableXCSoar() && (AppState.nightMode || !current.isReplay)) {
                        service.bindTransmitService();
                        sendNmea(current);
                    } else {
                        service.unbindTransmitService();
                    }
                    PitotListener stats = statsView;
                    if (stats != null) {
                        FlightSnapshot snapshot = snapshotCache.copy();
                        ((StatisticsActivity) stats).showStatistics(snapshot);
                    }
                }
                if (slowFrame) {
                    RecordListener sound = this.soundSink;
                    if (sound != null) {
                        sound.onRecord(current);
                    }
                }
                // The flight thread gets one fix per second on live frames, and in replay only
                // with the debug flag and not paused.
                if ((!current.isReplay || AppState.debugMode && !current.replayPaused) && current.newSecond) {
                    flightThread.submitFix(current);
                }
                if (!current.isReplay || AppState.vibrateAlerts && !current.replayPaused) {
                    SampleListener audio = audioSink;
                    if (audio != null) {
                        audio.onSamples(current, audioBuffer);
                    }
                }
                if (!current.isReplay || AppState.audioAlerts && !current.replayPaused) {
                    RecordListener calibration = calibrationSink;
                    if (calibration != null) {
                        calibration.onRecord(current);
                    }
                }
                RecordListener flight = flightSink;
                if (flight != null) {
                    flight.onRecord(current);
                }
                if (slowFrame) {
                    updateWarnings(current);
                }
                TelemetryRecord record = lastTelemetrySample;
                // The tick counter wraps at 256. updateTiming derives the every-N flags from it on
                // the next frame.
                record.flags = record.flags + 1 & 0xff;
                if (++frameCounter >= 5) {
                    frameCounter = 0;
                }
            }
        }
    }

    /**
     * Cancels any old task and schedules a new one. Normal speed uses a fixed rate of 200 ms.
     * Faster replay uses fixed delay with the period divided by the speed: 5 gives 40 ms, 3 gives
     * 66 ms by integer division. It does nothing after stop or before start.
     */
    public final void scheduleUpdates() {
        if (shutDown) {
            return;
        }
        if (timer == null) {
            return;
        }
        TimerTask task = updateTask;
        if (task != null) {
            task.cancel();
        }
        updateTask = new TimerTask() {
            @Override
            public void run() {
                FlightController.this.update();
            }
        };
        int factor = appState.getReplaySpeed();
        if (factor <= 1) {
            timer.scheduleAtFixedRate(updateTask, TIMER_MS, TIMER_MS);
        } else {
            timer.schedule(updateTask, TIMER_MS, TIMER_MS / factor);
        }
    }

    /**
     * Sets shutDown under stateLock first, so a frame already waiting on the lock does nothing,
     * then cancels the timer. A flying live snapshot is written to the book, the recorder and
     * writers are closed, the replay is stopped and the listeners are removed.
     */
    public void stop() {
        synchronized (stateLock) {
            shutDown = true;
        }
        timer.cancel();
        synchronized (stateLock) {
            FlightSnapshot snapshot = snapshotCache;
            if (snapshot.flagA && (!snapshot.flagB || AppState.autoStop)) {
                writeFlightBook(snapshot);
            }
            service.stopRecorder();
            stopGpx();
            stopIgc();
            stopFdr();
            stopReplay();
        }
        settingsStore.removeListener(this);
        appState.removeListener(this);
    }

    /**
     * Finishes and closes the FDR writer and clears the recording switch in AppState. Does nothing
     * if no file was active.
     */
    public final void stopFdr() {
        if (!fdrActive) {
            return;
        }
        SignedFdrWriter writer = this.fdrWriter;
        if (writer != null) {
            writer.finish();
            this.fdrWriter.close(false);
            this.fdrWriter = null;
        }
        fdrActive = false;
        appState.setRecordingActive(false);
    }

    /**
     * Clears the flags before closing, so the switch is turned off even when no writer exists.
     */
    public final void stopGpx() {
        if (!gpxActive) {
            return;
        }
        gpxActive = false;
        appState.setRecordingActive(false);
        GpxTrackWriter writer = gpxWriter;
        if (writer == null) {
            return;
        }
        writer.close(false);
        gpxWriter = null;
    }

    /**
     * The IGC file gets its signature written before it is closed.
     */
    public final void stopIgc() {
        if (!igcActive) {
            return;
        }
        igcActive = false;
        appState.setRecordingActive(false);
        IgcTrackWriter writer = this.igcWriter;
        if (writer == null) {
            return;
        }
        writer.writeSignature();
        this.igcWriter.close(false);
        this.igcWriter = null;
    }

    /**
     * Sensor callbacks are ignored during replay, so recorded values are not overwritten.
     */
    public void onGLoad(float gLoad) {
        if (replaying) {
            return;
        }
        synchronized (inputLock) {
            inputSnapshot.gLoad = gLoad;
        }
    }

    /**
     * Phone humidity is dropped while the external sensor supplies humidity.
     */
    public void onHumidity(float humidity) {
        if (replaying) {
            return;
        }
        synchronized (inputLock) {
            // An external humidity sensor takes precedence
            if (!inputFlags.humidityExternal) {
                inputSnapshot.humidity = humidity;
            }
        }
    }

    public void onTemperature(float temperature) {
        if (replaying) {
            return;
        }
        synchronized (inputLock) {
            inputSnapshot.phoneTemperature = temperature;
        }
    }

    /**
     * Phone barometer values are dropped while the external sensor supplies climb.
     */
    public void onBarometer(float climbRate, float pressure, int pressureSource, int sensorType) {
        if (replaying) {
            return;
        }
        synchronized (inputLock) {
            if (!inputFlags.climbExternal) {
                TelemetryState input = inputSnapshot;
                input.climbRate = climbRate;
                input.pressure = pressure;
                input.pressureSource = pressureSource;
                input.sensorType = sensorType;
            }
        }
    }

    /**
     * Copies home waypoint, target mode and speed-sensor type from settings onto the sample.
     * limitedData is true unless the external sensor and external GPS are both enabled.
     */
    public final void loadHomeSettings(FlightSample record) {
        record.wpKey = settingsStore.getHomeName();
        record.wpLatiDeg = settingsStore.getHomeLatDeg();
        record.wpLongDeg = settingsStore.getHomeLongDeg();
        record.wpElevM = settingsStore.getHomeElevM();
        record.isTakeoffTarget = settingsStore.isTakeoffAsHome();
        record.configuredSensorType = settingsStore.getSpeedSensorType();
        record.flightMode = settingsStore.getFlightMode();
        record.limitedData = !(settingsStore.isUseExternalGps() && settingsStore.isEnableExternal());
    }

    /**
     * Copies the external sensor packet into inputSnapshot under inputLock, and marks the matching
     * timeouts fresh and the flags that let external values take precedence. Pitot data is used
     * only for sensor type 2. Attitude is used only with external GPS enabled. A null packet
     * clears the external values and all three precedence flags.
     */
    public void onExternalSensor(SensorState data, BaseState attitude) {
        if (replaying) {
            return;
        }
        synchronized (inputLock) {
            boolean hasAttitude = false;
            if (data != null) {
                if (settingsStore.getSpeedSensorType() == 2) {
                    audioBuffer = null;
                    TelemetryState input = inputSnapshot;
                    input.rawPitotPressure = data.rawPitotPressure;
                    input.pitotTemperature = data.pitotTemperature;
                    if (!Float.isNaN(data.pitotZeroTemperature)) {
                        inputSnapshot.pitotZeroTemperature = data.pitotZeroTemperature;
                    }
                    if (!Float.isNaN(data.rawPitotPressure)) {
                        pitotTimeout.markChanged();
                    }
                }
                // Temperature and humidity flags follow the presence of each value in every
                // packet, so one packet without humidity lets the phone sensor write it again.
                inputFlags.temperatureExternal = !Float.isNaN(data.externalTemperature);
                if (inputFlags.temperatureExternal) {
                    inputSnapshot.externalTemperature = data.externalTemperature;
                    temperatureTimeout.markChanged();
                }
                inputFlags.humidityExternal = !Float.isNaN(data.humidity);
                if (inputFlags.humidityExternal) {
                    inputSnapshot.humidity = data.humidity;
                    humidityTimeout.markChanged();
                }
                if (!(Float.isNaN(data.batteryMv) && Float.isNaN(data.batteryLevel))) {
                    TelemetryState input = inputSnapshot;
                    input.externalBatteryMv = data.batteryMv;
                    input.externalBatteryPercent = data.batteryLevel;
                    batteryTimeout.markChanged();
                }
                inputSnapshot.externalStatus = data.status;
                // External pressure sets pressureSource to 5, which autoQnh treats as a usable
                // source.
                if (!Float.isNaN(data.pressure)) {
                    TelemetryState input = inputSnapshot;
                    input.sensorType = data.sensorType;
                    input.pressure = data.pressure;
                    input.pressureSource = 5;
                    pressureTimeout.markChanged();
                }
                if (!Float.isNaN(data.climbRate)) {
                    inputSnapshot.climbRate = data.climbRate;
                    inputFlags.climbExternal = true;
                    climbTimeout.markChanged();
                } else {
                    inputFlags.climbExternal = false;
                }
                // With external GPS in use, an absent attitude clears the attitude data instead of
                // keeping stale values.
                if (settingsStore.isUseExternalGps() && settingsStore.isEnableExternal()) {
                    if (attitude != null) {
                        hasAttitude = true;
                    }
                    inputFlags.attitudeExternal = hasAttitude;
                    if (hasAttitude) {
                        inputSnapshot.assign(attitude);
                        attitudeTimeout.markChanged();
                    } else {
                        inputSnapshot.assign(BaseState.EMPTY);
                    }
                }
                return;
            }
            inputSnapshot.applyFrom(SensorState.EMPTY);
            ReadingState flags = inputFlags;
            flags.humidityExternal = false;
            flags.climbExternal = false;
            flags.temperatureExternal = false;
        }
    }

    /**
     * Writes the sample's flight mode and takeoff-as-home to settings every call. The home
     * waypoint is written only when its name, latitude, longitude or elevation differ from the
     * stored values.
     */
    public final void saveHomeSettings(FlightSample sample) {
        settingsStore.setFlightMode(sample.flightMode);
        settingsStore.setTakeoffAsHome(sample.isTakeoffTarget);
        boolean sameName = settingsStore.getHomeName().equals(sample.wpKey);
        double homeLat = settingsStore.getHomeLatDeg();
        boolean changed = !sameName | homeLat != sample.wpLatiDeg | Double.isNaN(homeLat) != Double.isNaN(sample.wpLatiDeg);
        double homeLon = settingsStore.getHomeLongDeg();
        boolean lonChanged = changed | homeLon != sample.wpLongDeg
                | Double.isNaN(homeLon) != Double.isNaN(sample.wpLongDeg);
        float homeElev = settingsStore.getHomeElevM();
        if (lonChanged | homeElev != sample.wpElevM | Float.isNaN(homeElev) != Float.isNaN(sample.wpElevM)) {
            settingsStore.setHomeName(sample.wpKey);
            settingsStore.setHomeLatDeg(sample.wpLatiDeg);
            settingsStore.setHomeLongDeg(sample.wpLongDeg);
            settingsStore.setHomeElevM(sample.wpElevM);
        }
    }

    /**
     * Takes vane-wheel readings only when the speed sensor type is 1. It clears the pitot fields,
     * so the two sources do not mix, and keeps the audio buffer for audioSink.
     */
    public void onVaneWheel(float speed, int pulses, long timeMs, short[] audioBuffer) {
        if (replaying) {
            return;
        }
        if (settingsStore.getSpeedSensorType() == 1) {
            synchronized (inputLock) {
                TelemetryState input = inputSnapshot;
                input.vaneWheelSpeed = speed;
                input.vaneWheelStatus = pulses;
                input.vaneWheelStrength = timeMs;
                input.rawPitotPressure = Float.NaN;
                input.pitotTemperature = Float.NaN;
                vaneWheelTimeout.markChanged();
                this.audioBuffer = audioBuffer;
            }
        }
    }

    /**
     * A new Bluefly version or device type marks a sensor reconnect. A recording change clears
     * recordingFailed so recording can start again, and a replay speed change reschedules the
     * timer. A sound test change reads the vario mode and, on mode 4, reverses the trim sweep and
     * sets the trim to 0.
     */
    @Override
    public void onStateChanged(int event) {
        if (event != AppState.BLUEFLY_VERSION_CHANGED && event != AppState.DEVICE_TYPE_CHANGED) {
            if (event == AppState.FLYING_CHANGED) {
                // When flying starts or stops, recording follows it outside replay if
                // record-flying is set. Tracking follows it outside replay, or in replay with
                // logging, if track-flying is set.
                boolean replayFileSet = !appState.getReplayFile().isEmpty();
                boolean inFlight = appState.isFlying();
                if (!replayFileSet && settingsStore.isRecordFlying()) {
                    appState.setRecordingActive(inFlight);
                }
                if ((!replayFileSet || AppState.logging) && settingsStore.isTrackFlying()) {
                    appState.setLiveTrackingActive(inFlight);
                }
            } else if (event == AppState.RECORDING_CHANGED) {
                synchronized (stateLock) {
                    recordingFailed = false;
                }
            } else if (event == AppState.REPLAY_SPEED_CHANGED) {
                scheduleUpdates();
            } else if (event == AppState.SOUND_TEST_CHANGED) {
                synchronized (stateLock) {
                    if ((varioMode = appState.getSoundTestMode()) == 4) {
                        trimDirection = -trimDirection;
                        lastTelemetrySample.trimValue = 0.0F;
                    }
                }
            }
        } else {
            synchronized (stateLock) {
                sensorReconnected = true;
            }
        }
    }

    /**
     * Remote data is ignored during replay unless the debug flag is on. A null value loads the
     * empty result, so old data is cleared.
     */
    public void onRemoteData(DetectionResult data) {
        if (replaying && !AppState.debugMode) {
            return;
        }
        synchronized (inputLock) {
            if (data == null) {
                inputSnapshot.loadFrom(DetectionResult.EMPTY);
            } else {
                inputSnapshot.loadFrom(data);
            }
        }
    }

    /**
     * Adds the sample to the open FDR file. A write error latches recordingFailed, which stops
     * later writes.
     */
    public final void writeFdr(FlightSample sample) {
        if (fdrActive && !recordingFailed) {
            SignedFdrWriter writer = this.fdrWriter;
            if (writer == null) {
                return;
            }
            try {
                writer.writeRecord(sample);
            } catch (Exception e) {
                recordingFailed = true;
            }
        }
    }

    /**
     * When pitot zeroing finishes, calibration is seeded again from the configured value.
     */
    @Override
    public void onItemRemoved(String item) {
        if (item.equals("PitotZeroing")) {
            pitotCalibrator.fillWindow(settingsStore.getSpeedCalibration());
        }
    }

    public final void writeGpx(FlightSample sample) {
        if (gpxActive && !recordingFailed) {
            GpxTrackWriter writer = gpxWriter;
            if (writer == null) {
                return;
            }
            try {
                writer.writeTrackPoint(sample);
            } catch (Exception e) {
                recordingFailed = true;
            }
        }
    }

    /**
     * For internal sensors, subtracts the temperature-dependent offset between the current and
     * zero temperatures. A NaN offset counts as 0. Missing pressure or temperatures give NaN.
     * Other sensors use the raw pressure.
     */
    public final void compensatePitot(FlightSample sample) {
        sample.pitotPressure = sample.rawPitotPressure;
        if (!DeviceTypes.isInternal(lastTelemetrySample.sensorType)) {
            return;
        }
        if (!Float.isNaN(sample.rawPitotPressure) && !Float.isNaN(sample.pitotTemperature)
                && !Float.isNaN(sample.pitotZeroTemperature)) {
            float offset = pitotCompensation.deltaBetween(sample.pitotTemperature, sample.pitotZeroTemperature);
            float correction = Float.isNaN(offset) ? 0.0F : offset;
            sample.pitotPressure -= correction;
            return;
        }
        sample.pitotPressure = Float.NaN;
    }

    public final void writeIgc(FlightSample sample) {
        if (igcActive && !recordingFailed) {
            IgcTrackWriter writer = this.igcWriter;
            if (writer == null) {
                return;
            }
            try {
                writer.writeFix(sample);
            } catch (Exception e) {
                recordingFailed = true;
            }
        }
    }

    @Override
    public void onItemAdded(String item) {}

    /**
     * Computes air heading and speed as ground velocity minus wind. It flags flying backwards when
     * the air heading is 90 to 270 degrees off the course at more than 5 m/s air speed, with
     * trusted ground speed and wind and a valid wind. Example: heading north while tracking south
     * qualifies.
     */
    public final void updateBackwardsFlight(FlightSample sample) {
        boolean backwards = false;
        if (!Float.isNaN(sample.groundVelocityNorth) && !Float.isNaN(sample.windNorth)
                && !Float.isNaN(sample.groundVelocityEast) && !Float.isNaN(sample.windEast)) {
            // Air velocity is ground velocity minus wind
            float airNorth = sample.groundVelocityNorth - sample.windNorth;
            float airEast = sample.groundVelocityEast - sample.windEast;
            sample.airHeading = AngleMath.bearingDeg(airNorth, airEast);
            sample.airSpeedFromWind = AngleMath.magnitude(airNorth, airEast);
            float angle = AngleMath.angleDifference(sample.airHeading, sample.course);
            if (angle > 90.0F && angle < 270.0F && sample.airSpeedFromWind > 5.0F) {
                float groundSpeed = sample.groundSpeed;
                FlightSettings settings = this.flightSettings;
                if (groundSpeed > settings.minTrustedGpsMpS && sample.windSpeed > settings.minTrustedWindMpS
                        && sample.windValid) {
                    backwards = true;
                }
            }
        } else {
            sample.airHeading = Float.NaN;
            sample.airSpeedFromWind = Float.NaN;
        }
        sample.airborne = backwards;
    }

    /**
     * Sets every airspeed and pitot field to NaN and both statuses to 0, for frames without a
     * usable airspeed sensor.
     */
    public final void clearAirspeed(FlightSample sample) {
        sample.vaneWheelSpeed = Float.NaN;
        sample.averagedAirspeed = Float.NaN;
        sample.trueAirspeed = Float.NaN;
        sample.indicatedAirspeed = Float.NaN;
        sample.rawTas = Float.NaN;
        sample.rawPitotPressure = Float.NaN;
        sample.pitotTemperature = Float.NaN;
        sample.filteredPitotPressure = Float.NaN;
        sample.pitotPressure = Float.NaN;
        sample.airspeedRate = Float.NaN;
        sample.pitotStatus = 0;
        sample.vaneWheelStatus = 0;
    }

    /**
     * Sets the four warning slots on slow frames: pressure source or barometer (0), pitot (1), GPS
     * (2) and QNH (3). All are cleared in replay.
     */
    public final void updateWarnings(FlightSample sample) {
        if (sample.isReplay) {
            this.appState.setWarning(0, "");
            this.appState.setWarning(1, "");
            this.appState.setWarning(2, "");
            this.appState.setWarning(3, "");
            return;
        }
        if (sample.externalSensorEnabled && sample.pressureSource != 5) {
            this.appState.setWarning(0, "PRS");
        } else if (!Float.isNaN(sample.pressure)) {
            this.appState.setWarning(0, "");
        } else {
            this.appState.setWarning(0, "BAR");
        }
        int pitotStatus;
        // Pitot statuses 1, 3 and 7 raise no warning. Any other status does, when the external
        // pitot is the airspeed source.
        if (sample.externalSensorEnabled && sample.airspeedEnabled && sample.configuredSensorType == 2
                && (pitotStatus = sample.pitotStatus) != 1 && pitotStatus != 3 && pitotStatus != 7) {
            this.appState.setWarning(1, "PIT");
        } else {
            this.appState.setWarning(1, "");
        }
        if (!sample.locValid) {
            this.appState.setWarning(2, "GPS");
        } else {
            this.appState.setWarning(2, "");
        }
        if (Float.isNaN(sample.qnh)) {
            this.appState.setWarning(3, "QNH");
        } else {
            this.appState.setWarning(3, "");
        }
    }

    /**
     * Updates the flight snapshot with the latest time, duration and position, and widens the
     * running maxima and minima. A NaN stored value is replaced by the first sample. qnhHpa holds
     * max TAS, tempSensorC max ground speed, tasMpS and trackDeg max and min GPS altitude, and
     * pitotValueA to D the vario extremes.
     */
    public final void updateSnapshot(FlightSample sample, FlightSnapshot snapshot) {
        snapshot.timestampMs = sample.timeMs;
        snapshot.cycleTickMs = sample.takeoffSec;
        snapshot.switchOnMs = sample.flightDurationSec;
        snapshot.latDegC = sample.latitude;
        snapshot.longDegC = sample.longitude;
        snapshot.altMC = sample.gpsAltitude;
        float maxTas = snapshot.qnhHpa;
        if (sample.trueAirspeed > maxTas || Float.isNaN(maxTas)) {
            snapshot.qnhHpa = sample.trueAirspeed;
        }
        float maxGroundSpeed = snapshot.tempSensorC;
        if (sample.groundSpeed > maxGroundSpeed || Float.isNaN(maxGroundSpeed)) {
            snapshot.tempSensorC = sample.groundSpeed;
        }
        float maxAltitude = snapshot.tasMpS;
        if (sample.gpsAltitude > maxAltitude || Float.isNaN(maxAltitude)) {
            snapshot.tasMpS = sample.gpsAltitude;
        }
        float minAltitude = snapshot.trackDeg;
        if (sample.gpsAltitude < minAltitude || Float.isNaN(minAltitude)) {
            snapshot.trackDeg = sample.gpsAltitude;
        }
        float maxVario = snapshot.pitotValueA;
        if (sample.averagedVario > maxVario || Float.isNaN(maxVario)) {
            snapshot.pitotValueA = sample.averagedVario;
        }
        float minVario = snapshot.pitotValueB;
        if (sample.averagedVario < minVario || Float.isNaN(minVario)) {
            snapshot.pitotValueB = sample.averagedVario;
        }
        float maxIntegrated = snapshot.pitotValueC;
        if (sample.integratedVario > maxIntegrated || Float.isNaN(maxIntegrated)) {
            snapshot.pitotValueC = sample.integratedVario;
        }
        float minIntegrated = snapshot.pitotValueD;
        if (sample.integratedVario < minIntegrated || Float.isNaN(minIntegrated)) {
            snapshot.pitotValueD = sample.integratedVario;
        }
        float maxGLoad = snapshot.gLoadMax;
        if (sample.gLoad > maxGLoad || Float.isNaN(maxGLoad)) {
            snapshot.gLoadMax = sample.gLoad;
        }
        float minGLoad = snapshot.gLoadMin;
        if (sample.gLoad < minGLoad || Float.isNaN(minGLoad)) {
            snapshot.gLoadMin = sample.gLoad;
        }
        snapshot.label = sample.recordFileName;
    }

    /**
     * Sets the pitot status: 1 for good, 2 for no signal, 3 for below 5 m/s, 4 for a pressure out
     * of range or no zero temperature, and 6 for a temperature outside the compensation range.
     * Zeroing (7) or a required zero (5) override the rest. While analysing or verifying, it also
     * feeds points to the trainer.
     */
    public final void updatePitotStatus(FlightSample reading) {
        reading.pitotStatus = 1;
        if (Float.isNaN(reading.rawPitotPressure)) {
            // no pitot signal available
            reading.pitotStatus = 2;
        } else {
            float pressure = reading.filteredPitotPressure;
            // Pressure below -5 is out of range at any time. Pressure above 5 is out of range only
            // while flying.
            if (pressure < -5.0F || reading.flying && pressure > 5.0F) {
                reading.pitotStatus = 4;
            } else if (reading.trueAirspeed < 5.0F) {
                reading.pitotStatus = 3;
            }
        }
        if (DeviceTypes.isInternal(reading.sensorType)) {
            if (!Float.isNaN(reading.rawPitotPressure) && !Float.isNaN(reading.pitotTemperature)) {
                if (Float.isNaN(reading.pitotZeroTemperature)) {
                    reading.pitotStatus = 4;
                } else {
                    // Analysis collects raw pressure. Verifying collects compensated pressure
                    // within the covered temperature range.
                    if (appState.isPitotAnalysing()) {
                        compensationTrainer.addPoint(reading.pitotTemperature, reading.rawPitotPressure);
                    } else if (!appState.isPitotVerifying()) {
                        if (!pitotCompensation.covers(reading.pitotTemperature)) {
                            reading.pitotStatus = 6;
                        }
                    } else if (pitotCompensation.covers(reading.pitotTemperature)) {
                        compensationTrainer.addPoint(reading.pitotTemperature, reading.pitotPressure);
                    }
                }
            } else {
                reading.pitotStatus = 2;
            }
        }
        int status;
        if (appState.isActiveItem("PitotZeroing")) {
            status = 7;
        } else {
            if (!reading.pitotZeroRequired) {
                return;
            }
            status = 5;
        }
        reading.pitotStatus = status;
    }

    /**
     * Sets timeSec and startSec and works out GPS seconds, using the stored offset when there is
     * no fix. It then decides whether this frame begins a new second and derives the every-N flags
     * from the tick counter.
     */
    public final void updateTiming() {
        FlightSample sample = lastTelemetrySample;
        long timeSec = sample.timeMs / 1000L;
        sample.timeSec = timeSec;
        if (sample.startSec <= 0L) {
            sample.startSec = timeSec;
        }
        if (sample.locValid && timeSec > 0L) {
            gpsTimeOffset = (sample.gpsTimeSec = sample.gpsTimeMs / 1000L) - timeSec;
        } else {
            long offset = gpsTimeOffset;
            if (offset != Long.MIN_VALUE) {
                sample.gpsTimeSec = timeSec + offset;
            }
        }
        // Without GPS time, a new second is the frame where frameCounter is 0, once in 5 frames.
        // With GPS time, it is the first frame whose GPS second differs from the last cached
        // new-second sample, and frameCounter is reset to match.
        if (sample.gpsTimeSec <= 0L) {
            sample.newSecond = frameCounter == 0;
        } else {
            FlightSample previous = baroTrackCache.get(0);
            FlightSample current = lastTelemetrySample;
            boolean newSecond = previous == null || current.gpsTimeSec != previous.gpsTimeSec;
            current.newSecond = newSecond;
            if (newSecond) {
                frameCounter = 0;
            }
        }
        // Example: tick 12 (binary 1100) gives every2nd and every4th true and every8th false. Tick
        // 0 makes all eight flags true.
        int tick = lastTelemetrySample.flags;
        every2nd = (tick & 1) == 0;
        every4th = (tick & 3) == 0;
        every8th = (tick & 7) == 0;
        every16th = (tick & 0xf) == 0;
        every32nd = (tick & 0x1f) == 0;
        every64th = (tick & 0x3f) == 0;
        every128th = (tick & 0x7f) == 0;
        every256th = (tick & 0xff) == 0;
    }
}
