/*
 * Runs as a foreground Android service that builds the sensor sources, the device link, the sound
 * and flight components, connects their listeners to one FlightController, and takes them all down
 * again in onDestroy. onCreate only constructs objects. initializeService is reached from both
 * onBind and onStartCommand and is guarded by serviceStarted; it resets the shared AppState,
 * registers receivers, posts the foreground notification and starts every component. AppState and
 * settings callbacks then refresh the notification, Bluetooth power, the vario link and the
 * tracking service. Two timers and checkModeSwitch decide when the main screen, a black screen or
 * a companion app comes to the front, using the cached flying flag and the paused and resumed
 * flags.
 */
package com.rennevik.totalvario;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import app.audio.tone.SoundController;
import app.ballistics.FlightController;
import app.ballistics.FlightSample;
import app.ballistics.PitotCompensation;
import app.ballistics.RatioFilter;
import app.bluetooth2.DeviceLink;
import app.callback.CompanionListener;
import c.b.a.callback.FlightListener;
import c.b.a.callback.IndexListener;
import c.b.a.callback.MessageListener;
import c.b.a.callback.PitotListener;
import c.b.a.callback.ProgressListener;
import c.b.a.callback.RecordListener;
import app.callback.DebugCallback;
import c.b.a.callback.SampleListener;
import c.b.a.callback.TuneView;
import app.flight.FlightThread;
import app.flight.log.ConversionTask;
import app.math.FlagToastTask;
import app.math.LongToastTask;
import app.math.ToastQueue;
import app.sensor.AccelerometerSource;
import app.sensor.AirSpeedSensor;
import app.sensor.GpsLocationSource;
import app.sensor.PressureSource;
import app.sensor.PressureVario;
import app.sensor.ProximityWatcher;
import app.sensor.TemperatureSource;
import app.settings.BlueflyVarioParser;
import app.settings.DeviceTypes;
import app.settings2.AppState;
import app.settings2.DeviceCapabilities;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;
import app.tracking.TrackPoint;
import app.tracking.TrackSession;
import app.util.AppHelpers;
import app.waypoint.Waypoint;
import app.waypoint.WaypointSyncThread;

import com.rennevik.totalvario.external.BootReceiver;
import com.rennevik.totalvario.external.TransmitService;
import com.rennevik.totalvario.tracking.TrackingService;
import com.rennevik.totalvario.ui.BlackActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the listener interfaces so that AppState, the settings store and the sensor hub can
 * call back into this instance. Clients reach its public fields and methods through
 * LocalBinder.getService.
 */
public final class MainService extends Service implements AudioManager.OnAudioFocusChangeListener, MessageListener, FlightListener, ProgressListener, IndexListener {
    /**
     * Set only as the last step of initializeService. A second start returns early while it is
     * true, and onDestroy skips the component teardown while it is false.
     */
    public boolean serviceStarted = false;
    public final String tag = MainService.class.getSimpleName();
    /**
     * Both volumes are captured in initializeService and written back in onDestroy, but only when
     * volume lock is enabled.
     */
    public int savedMusicVolume = 0;
    public int savedAlarmVolume = 0;
    public DeviceLink varioController = null;
    public PressureVario gpsProcessor = null;
    public TemperatureSource altitudeProcessor = null;
    public AccelerometerSource sensorProcessor = null;
    public PressureSource airSpeedProcessor = null;
    public ProximityWatcher sensorHub = null;
    public SoundController dataRecorder = null;
    public AirSpeedSensor brightnessController = null;
    public FlightController flightDataHub = null;
    public FlightSettings settingsStore = null;
    public SettingsStore systemSettings = null;
    public DeviceCapabilities systemState = null;
    public AppState appState = null;
    public ConnectivityManager connectivityManager = null;
    public SensorManager sensorManager = null;
    public AudioManager audioManager = null;
    public LocationManager locationManager = null;
    public PowerManager powerManager = null;
    public PowerManager.WakeLock wakeLock = null;
    public NotificationChannel notificationChannel = null;
    /**
     * Id of this service's foreground notification. The transmit connection starts the other
     * service in the foreground under id 2, so the two notifications stay apart.
     */
    private static final int NOTIFICATION_ID = 1;
    public final IBinder binder = new LocalBinder();
    public TransmitService transmitService = null;
    public TrackingService trackingService = null;
    /**
     * Static, and assigned from the application context in onCreate. applyBrightnessSettings and
     * restoreBrightness read and write system settings through it.
     */
    public static ContentResolver contentResolver;
    /**
     * bluetoothWasOn records whether the adapter was on or turning on when the service started.
     * Together with bluetoothEnabledByApp it limits disableBluetoothIfNeeded to switching off only
     * what updateBluetooth switched on.
     */
    public boolean bluetoothWasOn = false;
    public boolean bluetoothEnabledByApp = false;
    public BlueflyVarioParser blueflyParser = null;
    public GpsLocationSource flightRecorderHelper = null;
    public FlightThread flightRecorder = null;
    public WaypointSyncThread dataWriter = null;
    public ConversionTask companionLink = null;
    public RatioFilter dataQueue = null;
    public PitotCompensation inputBuffer = null;
    public PitotCompensation outputBuffer = null;
    /**
     * Each timer starts as a live Timer so the cancel helpers work before anything has been
     * scheduled. A cancelled java.util.Timer rejects new tasks, so both schedule methods create a
     * replacement first.
     */
    public Timer mainScreenTimer = new Timer();
    public Timer blackScreenTimer = new Timer();
    public boolean inFlightMode = false;
    public boolean paused = false;
    /**
     * resumed is set by onPaused and cleared by onResumed. While it is set, checkModeSwitch
     * launches nothing and the black-screen task does nothing.
     */
    public boolean resumed = false;
    /**
     * Set only by onResumed. It lets checkModeSwitch launch the companion app even when no
     * connection is reported.
     */
    public boolean hasFlown = false;
    public boolean flying = false;
    public boolean trackingBound = false;
    public boolean transmitBound = false;
    /**
     * Non-null while a track session is open. onFlightData feeds it points, and the tracking
     * connection enqueues it when the service binds.
     */
    public TrackSession recorder = null;
    /**
     * Holds the last array passed to onIndices and starts as four zeros. getIntArray returns this
     * same reference.
     */
    public int[] intArray = {0, 0, 0, 0};

    /**
     * Hands a batch of waypoints to the writer thread. Without a writer, as after onDestroy, the
     * batch is dropped.
     */
    public void queueRecords(ArrayList<Waypoint> records) {
        if (dataWriter != null) {
            // The same list goes into both pending lists under the writer's own monitor. The
            // interrupt is issued after the lock is released so the writer thread wakes and
            // processes the new entries.
            synchronized (dataWriter) {
                dataWriter.pendingAppend.addAll(records);
                dataWriter.pendingRewrite.addAll(records);
            }
            dataWriter.interrupt();
        }
    }

    /**
     * Restarts the device link by calling stop and then start, so a change in Bluetooth state or
     * link settings takes effect. It does nothing once onDestroy has nulled the link.
     */
    public void refreshVario() {
        if (varioController != null) {
            varioController.stop();
            varioController.start();
        }
    }

    public void restoreBrightness() {
        // Acts only when brightness control is on and, on API 23 and later, the app may write
        // system settings. It writes back the mode and level that applyBrightnessSettings saved.
        if (systemSettings.isBrightControl() && (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true)) {
            int brightnessMode;
            // Each saved value is read under brightnessLock, the same lock applyBrightnessSettings
            // holds when it stores them.
            synchronized (appState.brightnessLock) {
                brightnessMode = appState.savedBrightnessMode;
            }
            Settings.System.putInt(contentResolver, "screen_brightness_mode", brightnessMode);
            int brightness;
            synchronized (appState.brightnessLock) {
                brightness = appState.savedBrightness;
            }
            Settings.System.putInt(contentResolver, "screen_brightness", brightness);
        }
    }

    /**
     * Arms a one-shot task that brings the black screen forward. It is armed only when the
     * black-screen switch mode applies and no replay file is set.
     */
    public final void scheduleBlackScreen() {
        if (isBlackScreenMode() && appState.getReplayFile().isEmpty()) {
            int blackSec = 0;
            // The delay is read under the settings monitor. For example, an autoBlackSec of 30
            // gives 30000 ms. A value of 0 runs the task at once, and Timer.schedule throws on a
            // negative delay.
            synchronized (systemSettings) {
                blackSec = systemSettings.autoBlackSec;
            }
            // Any earlier pending task is cancelled first, so only one black-screen task is ever
            // outstanding.
            cancelBlackScreenTimer();
            blackScreenTimer = new Timer();
            blackScreenTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task runs later on the timer thread, so the conditions are checked
                    // again. The black screen opens only in flight mode and only while resumed is
                    // clear.
                    if (isBlackScreenMode() && appState.getReplayFile().isEmpty()) {
                        if (inFlightMode && !resumed) {
                            startBlackActivity();
                        }
                    }
                }
            }, (blackSec * 1000));
        }
    }

    /**
     * Same pattern as scheduleBlackScreen, but for the main screen, using autoMainSec and the main
     * switch mode. No replay check is made here.
     */
    public final void scheduleMainScreen() {
        if (isMainScreenMode()) {
            int mainSec = 0;
            synchronized (systemSettings) {
                mainSec = systemSettings.autoMainSec;
            }
            cancelMainScreenTimer();
            mainScreenTimer = new Timer();
            mainScreenTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isMainScreenMode()) {
                        // After the main screen comes forward, the black-screen timer is armed, so
                        // the screens keep alternating as long as both switch modes stay active.
                        startMainActivity();
                        scheduleBlackScreen();
                    }
                }
            }, (mainSec * 1000));
        }
    }

    /**
     * Sends a device setting through the parser, then requests a status update. If updateTone is
     * set, it also pushes the buzzer state from AppState. Nothing is sent while the parser has no
     * device link.
     */
    public void sendSetting(String setting, int value, boolean updateTone) {
        synchronized (blueflyParser) {
            if (blueflyParser.deviceLink != null) {
                blueflyParser.sendSetting(setting, value);
                blueflyParser.sendStatus();
                if (updateTone)
                    blueflyParser.setBuzzerTone(blueflyParser.appState.isBuzzerOn());
            }
        }
    }

    /**
     * A UDP connection takes precedence. TCP is used only when no UDP connection exists, and with
     * neither the message is dropped. Both references are read under the transmit service's lock.
     */
    public void sendTransmitMessage(String message) {
        if (transmitService != null) {
            synchronized (transmitService.lock) {
                if (transmitService.udpConnection != null)
                    transmitService.udpConnection.send(message);
                else if (transmitService.tcpConnection != null)
                    transmitService.tcpConnection.send(message);
            }
        }
    }

    /**
     * Unlike sendTransmitMessage, this sends only over the TCP connection.
     */
    public void sendBluetoothMessage(String message) {
        if (transmitService != null) {
            synchronized (transmitService.lock) {
                if (transmitService.tcpConnection != null)
                    transmitService.tcpConnection.send(message);
            }
        }
    }

    /**
     * Each listener setter stores its argument in one FlightController sink field under stateLock.
     * Passing null clears the sink. A setter does nothing before onCreate or after onDestroy, when
     * the controller is null.
     */
    public void setLoadingListener(RecordListener listener) {
        if (flightDataHub != null) {
            synchronized (flightDataHub.stateLock) {
                flightDataHub.statusSink = listener;
            }
        }
    }

    /**
     * The setters that also need inputLock take stateLock first and inputLock second. Keep that
     * order in any new setter so that two threads never acquire the pair in opposite order.
     */
    public void setRecordListener(RecordListener listener) {
        if (flightDataHub != null) {
            synchronized (flightDataHub.stateLock) {
                synchronized (flightDataHub.inputLock) {
                    flightDataHub.displaySink = listener;
                }
            }
        }
    }

    public void setWindListener(RecordListener listener) {
        if (flightDataHub != null) {
            synchronized (flightDataHub.stateLock) {
                synchronized (flightDataHub.inputLock) {
                    flightDataHub.calibrationSink = listener;
                }
            }
        }
    }

    public void setSpeedListener(RecordListener listener) {
        if (flightDataHub != null) {
            synchronized (flightDataHub.stateLock) {
                flightDataHub.soundSink = listener;
            }
        }
    }

    public void setTrackListener(SampleListener listener) {
        if (flightDataHub != null) {
            synchronized (flightDataHub.stateLock) {
                flightDataHub.audioSink = listener;
            }
        }
    }

    public void setPitotListener(PitotListener listener) {
        if (flightDataHub != null) {
            synchronized (flightDataHub.stateLock) {
                synchronized (flightDataHub.inputLock) {
                    flightDataHub.statsView = listener;
                }
            }
        }
    }

    public void setAltitudeListener(RecordListener listener) {
        if (flightDataHub != null) {
            synchronized (flightDataHub.stateLock) {
                flightDataHub.flightSink = listener;
            }
        }
    }

    /**
     * Unlike the other setters, this one assigns without taking any lock.
     */
    public void setCompanionListener(CompanionListener listener) {
        if (companionLink != null) {
            companionLink.target = listener;
        }
    }

    /**
     * Synchronizes on the parser object itself, the same monitor that sendSetting and onDestroy
     * use.
     */
    public void setPreferenceSink(TuneView listener) {
        if (blueflyParser != null) {
            synchronized (blueflyParser) {
                blueflyParser.tuneView = listener;
            }
        }
    }

    /**
     * Sets the tuneView of gpsProcessor, which is a PressureVario, under that object's monitor.
     */
    public void setTuningListener(TuneView listener) {
        if (gpsProcessor != null) {
            synchronized (gpsProcessor) {
                gpsProcessor.tuneView = listener;
            }
        }
    }

    /**
     * The debug listener is swapped under the thread's listenerLock.
     */
    public void setRecorderListener(DebugCallback listener) {
        if (flightRecorder != null) {
            synchronized (flightRecorder.listenerLock) {
                flightRecorder.debugListener = listener;
            }
        }
    }

    /**
     * The parameter order does not match the field order: mode goes to nearbyOnly, extended to
     * landableOnly and filename to filterText. filterChanged is raised under the same monitor, and
     * the interrupt wakes the writer so it applies the new filter.
     */
    public void setWriterOptions(boolean mode, boolean extended, String filename) {
        if (dataWriter != null) {
            synchronized (dataWriter) {
                dataWriter.filterText = filename;
                dataWriter.landableOnly = extended;
                dataWriter.nearbyOnly = mode;
                dataWriter.filterChanged = true;
            }
            dataWriter.interrupt();
        }
    }

    /**
     * Returned from onBind so that clients in the same process get this service instance directly.
     */
    public class LocalBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    /**
     * Builds every component and the system service handles but starts nothing and registers no
     * receiver. All starting happens in initializeService.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        inFlightMode = false;
        paused = false;
        hasFlown = false;
        appState = AppState.getInstance(this);
        systemState = DeviceCapabilities.getInstance(this);
        // Clears the FlightSettings singleton under its lock, so the getInstance call below builds
        // a fresh instance for each creation of the service.
        synchronized (FlightSettings.lock) {
            FlightSettings.instance = null;
        }
        settingsStore = FlightSettings.getInstance(this, appState);
        systemSettings = SettingsStore.open(this, tag);
        systemSettings.applyDefaults();
        systemSettings.setFlightMode(0);
        contentResolver = this.getApplicationContext().getContentResolver();
        connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        // The wake lock is only created here. initializeService acquires it with a timeout and
        // onDestroy releases it. Both places check for null, which is what a missing power manager
        // leaves.
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Total Vario:");
        }
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        flightRecorderHelper = new GpsLocationSource(appState, systemSettings, settingsStore, locationManager);
        brightnessController = new AirSpeedSensor(systemSettings, audioManager);
        varioController = new DeviceLink(this, systemSettings);
        blueflyParser = new BlueflyVarioParser(appState, systemSettings, settingsStore);
        gpsProcessor = new PressureVario(appState, systemSettings, settingsStore, sensorManager);
        altitudeProcessor = new TemperatureSource(sensorManager);
        sensorProcessor = new AccelerometerSource(sensorManager);
        airSpeedProcessor = new PressureSource(sensorManager);
        sensorHub = new ProximityWatcher(sensorManager, settingsStore);
        dataRecorder = new SoundController(appState, settingsStore, systemSettings, systemState, audioManager);
        dataWriter = new WaypointSyncThread(systemSettings, settingsStore);
        // Construction order follows the constructor arguments. dataQueue must exist before
        // FlightThread and FlightController, and the two compensation buffers, the recorder and
        // the writer must exist before the controller that receives them.
        dataQueue = new RatioFilter(settingsStore.tasCalibSize, settingsStore.tasCalibrateInitMpS, settingsStore.tasCalibrateInitSamples);
        inputBuffer = new PitotCompensation();
        outputBuffer = new PitotCompensation();
        flightRecorder = new FlightThread(systemSettings, settingsStore, dataQueue);
        // The controller receives this service and most of the other components. initializeService
        // later makes it the listener of each data source.
        flightDataHub = new FlightController(this, appState, settingsStore, systemSettings, systemState, dataRecorder, dataQueue,
                                             inputBuffer, outputBuffer, flightRecorder, dataWriter);
        // Caches the flying flag. The screen-switch checks use this copy, and onStateChanged refreshes
        // it on a flying change.
        flying = appState.isFlying();
    }

    /**
     * Receivers, the tracking listener, the AppState and settings listeners and both timers are
     * undone first, even if the service never started. The component teardown further down needs a
     * completed initializeService.
     */
    @Override
    public void onDestroy() {
        // unregisterReceiver throws when the receiver is not registered, as happens when
        // initializeService never ran. The exception is ignored.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
        }
        if (trackingService != null) {
            trackingService.listener = null;
        }
        appState.removeListener(this);
        systemSettings.removeListener(this);
        cancelMainScreenTimer();
        cancelBlackScreenTimer();
        // If initializeService never finished, the steps below have nothing to undo.
        if (!serviceStarted)
            return;
        // The parser is detached from its listener and removed from the settings and AppState
        // listener lists under its own monitor.
        synchronized (blueflyParser) {
            blueflyParser.listener = null;
            blueflyParser.prefs.removeListener(blueflyParser);
            blueflyParser.appState.removeListener(blueflyParser);
        }
        // Every listener link set in initializeService is cleared here, before any of the stop
        // calls below.
        varioController.protocol = null;
        varioController.setMonitor(null);
        GpsLocationSource recorderHelper = flightRecorderHelper;
        synchronized (recorderHelper) {
            recorderHelper.listener = null;
        }
        AirSpeedSensor speedSensor = brightnessController;
        synchronized (speedSensor.lock) {
            speedSensor.listener = null;
        }
        PressureVario pressureSensor = gpsProcessor;
        synchronized (pressureSensor) {
            pressureSensor.listener = null;
        }
        altitudeProcessor.setListener(null);
        sensorProcessor.setListener(null);
        airSpeedProcessor.setListener(null);
        sensorHub.setListener(null);
        // The sound controller is released, each component is stopped, and then every field is
        // nulled. After that, refreshVario, queueRecords and the listener setters find null and do
        // nothing.
        dataRecorder.release();
        varioController.stop();
        brightnessController.stop();
        flightRecorderHelper.stopUpdates();
        gpsProcessor.stop();
        altitudeProcessor.stop();
        sensorProcessor.stop();
        airSpeedProcessor.stop();
        sensorHub.stop();
        flightRecorder.shutdown();
        dataWriter.stopLoading();
        flightDataHub.stop();
        flightRecorderHelper = null;
        brightnessController = null;
        blueflyParser = null;
        varioController = null;
        gpsProcessor = null;
        altitudeProcessor = null;
        sensorProcessor = null;
        airSpeedProcessor = null;
        sensorHub = null;
        dataRecorder = null;
        flightRecorder = null;
        dataWriter = null;
        flightDataHub = null;
        // Runs after the link has stopped. Bluetooth is switched off only if updateBluetooth
        // switched it on and it was off when the service started.
        disableBluetoothIfNeeded();
        appState.setDeviceConnected(false);
        appState.setDeviceType(0);
        appState.setBlueflyVersion(0);
        unbindTrackingService();
        unbindTransmitService();
        // Streams 3 and 4 get back the music and alarm volumes that initializeService read.
        if (systemSettings.isLockVolume()) {
            audioManager.setStreamVolume(3, savedMusicVolume, 0);
            audioManager.setStreamVolume(4, savedAlarmVolume, 0);
        }
        // Passing true also removes the foreground notification.
        stopForeground(true);
        ToastQueue.pause();
        appState = null;
        systemSettings = null;
        settingsStore = null;
        systemState = null;
        // Releases the lock acquired in initializeService. serviceStarted is then cleared, so a
        // later start would run initializeService again.
        if (wakeLock != null)
            wakeLock.release();
        serviceStarted = false;
        super.onDestroy();
    }

    /**
     * Binding alone runs the full start, so a client that binds without starting the service still
     * gets running components.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        initializeService(arg0);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initializeService(intent);
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        restoreBrightness();
        return super.onUnbind(intent);
    }

    /**
     * Performs the one-time start. Repeated calls from onBind and onStartCommand return at the
     * serviceStarted check. The order matters: state is reset before listeners are attached, and
     * listeners are attached before the components start.
     */
    public final void initializeService(Intent intent) {
        if (serviceStarted) {
            return;
        }
        // Resets the shared toast queue so that an earlier pause or pending delay does not hold
        // back this run's messages.
        synchronized (ToastQueue.lock) {
            ToastQueue.paused = false;
            ToastQueue.lastShownTime = 0L;
            ToastQueue.queuedDelay = 0L;
        }
        // A null intent, as after a sticky restart, also shows the start banner. Only an intent
        // carrying the extra suppresses it.
        if (intent == null || !intent.hasExtra("EXTRA_NO_START_BANNER")) {
            synchronized (ToastQueue.lock) {
                if (!ToastQueue.paused) {
                    long now = SystemClock.elapsedRealtime();
                    long elapsed = now - ToastQueue.lastShownTime;
                    // Right after the reset, queuedDelay is 0 and lastShownTime is 0. The
                    // difference is negative, so the delay clamps to 0 and the banner is posted at
                    // once.
                    long delay = ToastQueue.queuedDelay - elapsed;
                    if (delay < 0L) {
                        delay = 0L;
                    }
                    ToastQueue.lastShownTime = now;
                    // Each banner reserves 5000 ms in the queue, so a toast queued right after
                    // this one waits for it.
                    ToastQueue.queuedDelay += 5000L;
                    ToastQueue.handler.postDelayed(new FlagToastTask(this, "Total Vario Beta", de.deacbwing.totalvario.beta.R.drawable.ic_logo_trans_144), delay);
                }
            }
        }
        try {
            long storageBytes;
            // On API 26 and later, the allocatable bytes of the volume holding the flight data
            // directory are used. Older versions use the usable space of the app directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                StorageManager sm = (StorageManager) appState.context.getSystemService(Context.STORAGE_SERVICE);
                storageBytes = sm.getAllocatableBytes(sm.getUuidForPath(appState.getFdrDir()));
            } else {
                storageBytes = appState.getAppDir().getUsableSpace();
            }
            // Divides by 1000 twice, giving decimal megabytes. For example, 49,999,999 bytes gives
            // 49, which is below 50 and raises the alert. Any exception shows a separate alert
            // instead, and the start continues.
            long availableMB = storageBytes / 1000L / 1000L;
            if (availableMB < 50L) {
                ToastQueue.showAlert(this, false, 0, "Free storage only " + availableMB + " MByte");
            }
        } catch (Exception exc) {
            ToastQueue.showAlert(this, false, 0, "Failed check available storage space");
        }
        // Saved so onDestroy can restore both stream volumes when volume lock is on.
        savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        savedAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        systemSettings.addListener(this);
        // The stored companion app is checked at start. It is cleared if it has no space after the
        // first character or if no launch intent resolves for the package and activity. For
        // example, "a.b a.b.Main" splits into "a.b" and "a.b.Main".
        final String companionApp = systemSettings.getCompanionApp();
        if (!companionApp.isEmpty()) {
            int spacePos = companionApp.lastIndexOf(' ');
            if (spacePos > 0) {
                String packageName = companionApp.substring(0, spacePos);
                String activityName = companionApp.substring(spacePos + 1);
                Intent activityIntent = app.geometry.AngleMath.createLaunchIntent(this.getPackageManager(), packageName, activityName);
                if (activityIntent == null) {
                    systemSettings.setCompanionApp("");
                }
            } else {
                systemSettings.setCompanionApp("");
            }
        }
        appState.createDirectories();
        // This service is taken off the AppState listener list while the resets below run, so
        // those changes do not trigger its own callbacks. The addListener call after the resets
        // puts it back.
        appState.removeListener(this);
        // Each active item is reported as changed with false and the set is then emptied, all
        // under activeItemsLock so no item is added in between.
        synchronized (appState.activeItemsLock) {
            for (String key : appState.activeItems) {
                appState.notifyItemChanged(key, false);
            }
            appState.activeItems.clear();
        }
        appState.setDeveloperMode(false);
        appState.setPosition(Double.NaN, Double.NaN, Float.NaN, Float.NaN);
        appState.setQnhAltitude(Float.NaN);
        appState.setTakeoffPositionKnown(false);
        appState.setQnh(Float.NaN);
        appState.setFlying(false);
        appState.setDeviceConnected(false);
        appState.setDeviceAudioOff(false);
        appState.setDeviceType(0);
        appState.setBlueflyVersion(0);
        appState.setReplaySpeed(1);
        appState.setReplayFile("");
        appState.setRecordingActive(false);
        appState.setLiveTrackingActive(false);
        appState.setSoundTestMode(0);
        appState.addListener(this);
        bluetoothEnabledByApp = false;
        bluetoothWasOn = false;
        // Records whether Bluetooth was already on or turning on, which later decides whether the
        // service may switch it off. A device with no adapter leaves both flags false.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            int state = BluetoothAdapter.getDefaultAdapter().getState();
            bluetoothWasOn = (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON);
        }
        // Unregistering before registering keeps the receiver from being registered twice. The
        // exception for an unregistered receiver is ignored.
        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
        }
        IntentFilter btFilter = new IntentFilter();
        btFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, btFilter);
        // May switch the adapter on, depending on the force and external settings.
        updateBluetooth();
        // API 30 and later need the foreground service types declared at start. Q and 29 get
        // location only, and older versions take no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, buildNotification(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC |
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION |
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE |
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        // The sensor hub reports to this service. Every other source reports to the flight
        // controller, and all of these are assigned before any component starts.
        synchronized (sensorHub) {
            sensorHub.listener = this;
        }
        GpsLocationSource recorderHelper = flightRecorderHelper;
        FlightController controller = flightDataHub;
        synchronized (recorderHelper) {
            recorderHelper.listener = controller;
        }
        brightnessController.setListener(controller);
        altitudeProcessor.setListener(controller);
        sensorProcessor.setListener(controller);
        airSpeedProcessor.setListener(controller);
        blueflyParser.setListener(controller);
        // The parser becomes the protocol handler of the device link, so data the link receives
        // passes to the parser and then on to the controller.
        varioController.protocol = blueflyParser;
        gpsProcessor.setListener(controller);
        // With neither Bluetooth nor a pressure sensor there is no vario source, so the vario
        // sound setting is switched off.
        if (!systemState.hasBluetooth() && !systemState.hasPressureSensor()) {
            systemSettings.setVarioSoundOn(false);
        }
        // Saves the current system brightness before overriding it. The saved values are what
        // restoreBrightness writes back.
        applyBrightnessSettings();
        try {
            // A missing or unreadable compensation file only raises an alert, and the start
            // continues.
            inputBuffer.load(appState.getCfgDir(), "pit.db");
        } catch (IOException e) {
            ToastQueue.showAlert(this, false, 0, "Pitot compensation data not loaded");
        }
        // The sound controller and the flight controller start first, then the sources that feed
        // them, and the device link last.
        dataRecorder.start();
        flightDataHub.start();
        flightRecorderHelper.toggleUpdates();
        brightnessController.start();
        gpsProcessor.start();
        altitudeProcessor.start();
        sensorProcessor.start();
        airSpeedProcessor.start();
        sensorHub.start();
        varioController.start();
        if (settingsStore.configPath != null) {
            ToastQueue.showMini(this, false, AppHelpers.newBuilderWith("Loaded configuration<br>").append(settingsStore.configPath).toString());
        }
        if (wakeLock != null) {
            // The timeout is 43,200,000 ms, which is 12 hours, after which the partial wake lock
            // lapses by itself.
            wakeLock.acquire(43200000L);
        }
        // Same unregister-then-register pattern as for the Bluetooth receiver.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
        }
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, networkFilter);
        // On first start no tracking service is held yet, so this binds it.
        refreshTrackingService();
        // Set only after everything above has succeeded. An exception earlier in the method leaves
        // it false, so the next start call runs the whole method again.
        serviceStarted = true;
    }

    /**
     * Restarts the vario link when the adapter reaches ON or OFF. The transitional TURNING states
     * cause no restart.
     */
    public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.getDefaultAdapter() == null)
                return;
            try {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                            refreshVario();
                        } else if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
                            refreshVario();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public final Notification buildNotification() {
        // The channel is created once per service instance, and only on API 26 and later, where
        // channels exist.
        if (notificationChannel == null && Build.VERSION.SDK_INT >= 26) {
            String channelName = "Total Vario Beta";
            String channelDescription = "";
            String channelId = "de.deacbwing.totalvario.beta";
            notificationChannel = new NotificationChannel(channelId, channelName, 2);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.setLockscreenVisibility(0);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.addCategory("android.intent.category.LAUNCHER");
        // 268435456 is the value of Intent.FLAG_ACTIVITY_NEW_TASK, which is needed because the
        // notification starts the activity from outside any task.
        launchIntent.setFlags(268435456);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
        int resourceId;
        String status;
        // Operation mode 1 gives the paraglider icon and text, and any other value gives
        // hangglider. The status text follows the flying flag.
        if (systemSettings.getOperationMode() == 1) {
            resourceId = de.deacbwing.totalvario.beta.R.drawable.ic_pg_108;
            if (appState.isFlying()) {
                status = "Flying, paraglider mode";
            } else {
                status = "Paraglider mode, not flying";
            }
        } else {
            resourceId = de.deacbwing.totalvario.beta.R.drawable.ic_hg_108;
            if (appState.isFlying()) {
                status = "Flying, hangglider mode";
            } else {
                status = "Hangglider mode, not flying";
            }
        }
        String appName = "Total Vario Beta";
        // From API 26 the builder carries the channel id created above and sets the service
        // category. Older versions use a null channel id and no category.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "de.deacbwing.totalvario.beta");
            builder.setOngoing(true);
            builder.setSmallIcon(resourceId);
            builder.setContentTitle(appName);
            builder.setContentText(status);
            builder.setPriority(0);
            builder.setCategory("service");
            builder.setContentIntent(pendingIntent);
            return builder.build();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, (String) null);
        builder.setOngoing(true);
        builder.setSmallIcon(resourceId);
        builder.setContentTitle(appName);
        builder.setContentText(status);
        builder.setPriority(0);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    /**
     * Connects to the transmit service. The bind is made by bindTransmitService, and the reference
     * is cleared again on disconnect or in unbindTransmitService.
     */
    public final ServiceConnection transmitConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            transmitService = ((TransmitService.LocalBinder) service).getService();
            // Raised while this service holds the connection. unbindTransmitService lowers it
            // again.
            transmitService.tcpWaiting = true;
            // Once the first start is confirmed, the boot receiver is enabled, the transmit
            // service is put in the foreground with notification id 2 and its connections are
            // refreshed. Otherwise the boot receiver is disabled.
            if (transmitService.client.isFirstStartDone()) {
                ComponentName receiver = new ComponentName(transmitService, BootReceiver.class);
                transmitService.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    transmitService.startForeground(2, transmitService.buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    transmitService.startForeground(2, transmitService.buildNotification());
                }
                transmitService.refreshConnections();
            } else {
                ComponentName receiver = new ComponentName(transmitService, BootReceiver.class);
                transmitService.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            transmitService = null;
        }
    };

    /**
     * A service context has no activity task, so both screen launchers set FLAG_ACTIVITY_NEW_TASK.
     * They can also be called from the timer thread.
     */
    public final void startMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
    }

    public final void startBlackActivity() {
        Intent blackIntent = new Intent(this, BlackActivity.class);
        blackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(blackIntent);
    }

    /**
     * On connect, the tracking service gets a back reference to this service. It is handed the
     * open track session if there is one, and is otherwise just woken.
     */
    public final ServiceConnection trackingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            trackingService = ((TrackingService.LocalBinder) service).getService();
            trackingService.mainService = MainService.this;
            if (recorder != null) {
                trackingService.enqueue(recorder);
            } else {
                trackingService.wakeThread();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            trackingService = null;
        }
    };

    /**
     * A connectivity change is passed on as the active item "CheckTrackAccount". onItemAdded
     * responds to that item by refreshing the tracking service.
     */
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            if (intent.getAction() == null)
                return;
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                // appState is null after onDestroy, so a late broadcast does nothing.
                if (appState != null) {
                    appState.addActiveItem("CheckTrackAccount");
                }
            }
        }
    };

    /**
     * Unbinds only if a bind was made, and then clears the flag and the reference either way.
     */
    public final void unbindTrackingService() {
        if (trackingBound) {
            getApplicationContext().unbindService(trackingConnection);
        }
        trackingBound = false;
        trackingService = null;
    }

    /**
     * The service is started before it is bound, so it keeps running after unbinding until it
     * stops itself. trackingBound keeps a second call from binding twice.
     */
    public final void bindTrackingService() {
        if (!trackingBound) {
            getApplicationContext().startService(new Intent(this, TrackingService.class));
            getApplicationContext().bindService(new Intent(this, TrackingService.class), trackingConnection, Context.BIND_AUTO_CREATE);
        }
        trackingBound = true;
    }

    /**
     * If a tracking service is connected it is woken. Otherwise it is bound, and
     * trackingConnection wakes it or enqueues the session once it connects.
     */
    public final void refreshTrackingService() {
        if (trackingService != null) {
            trackingService.wakeThread();
        } else {
            bindTrackingService();
        }
    }

    /**
     * Decides whether the transmit service outlives this one, then unbinds. The client settings
     * are read before the unbind.
     */
    public void unbindTransmitService() {
        if (transmitService != null) {
            transmitService.tcpWaiting = false;
            boolean transmitEnabled = transmitService.client.isEnableXCSoar();
            int portNumber = transmitService.client.getTcpPort1();
            int protocol = transmitService.client.getInterfaceProtocol();
            boolean followEnabled = transmitService.client.isFollowXCSoar();
            // The service is kept only if both client flags are set, port 1 is above 0 and the
            // protocol is 0. For example, port 0 stops the service, while port 4353 with protocol
            // 0 keeps it running and refreshes its connections.
            boolean keepAlive = transmitEnabled && followEnabled && (portNumber > 0) && (protocol == 0);
            if (!keepAlive) {
                transmitService.stopSelf();
            } else {
                transmitService.refreshConnections();
            }
        }
        if (transmitBound) {
            getApplicationContext().unbindService(transmitConnection);
        }
        transmitBound = false;
        transmitService = null;
    }

    public void bindTransmitService() {
        if (!transmitBound) {
            getApplicationContext().startService(new Intent(this, TransmitService.class));
            getApplicationContext().bindService(new Intent(this, TransmitService.class), transmitConnection, Context.BIND_AUTO_CREATE);
        }
        transmitBound = true;
    }

    /**
     * cancel discards every pending task. purge clears the cancelled tasks from the queue. After
     * this, the timer must be replaced before it is scheduled again.
     */
    public final void cancelMainScreenTimer() {
        mainScreenTimer.cancel();
        mainScreenTimer.purge();
    }

    public final void cancelBlackScreenTimer() {
        blackScreenTimer.cancel();
        blackScreenTimer.purge();
    }

    // Switch mode 3 means always, 1 only while flying, 2 only while not flying
    public final boolean isMainScreenMode() {
        // For example, switch mode 1 gives true only while flying, and mode 2 while flying gives
        // false. Mode 0 or any other value gives false.
        int switchMode = systemSettings.getAutoMainSwitch();
        return ((switchMode == 3) || ((flying && switchMode == 1) || (!flying && switchMode == 2)));
    }

    /**
     * Same mapping as isMainScreenMode, applied to the black-screen switch setting.
     */
    public final boolean isBlackScreenMode() {
        int switchMode = systemSettings.getAutoBlackSwitch();
        return ((switchMode == 3) || ((flying && switchMode == 1) || (!flying && switchMode == 2)));
    }

    /**
     * Decides which screen to bring forward. It acts only when the device has a proximity sensor
     * and the cover-sensor setting is on.
     */
    public void checkModeSwitch() {
        boolean switchEnabled = false;
        if (systemState.hasProximitySensor()) {
            synchronized (systemSettings) {
                switchEnabled = systemSettings.coverSensor;
            }
        } else {
            switchEnabled = false;
        }
        if (!switchEnabled) {
            return;
        }
        // The appState null check covers calls that arrive after onDestroy.
        boolean connected = appState != null && appState.isXcsoarConnected();
        boolean flownOrConnected = hasFlown || connected;
        // Launching the companion app needs both the enable flag and a non-empty app setting.
        boolean hasApp = systemSettings.isEnableCompanion() && !systemSettings.getCompanionApp().isEmpty();
        // Both timers are cancelled before any branch, so every outcome starts with no screen task
        // pending.
        cancelBlackScreenTimer();
        cancelMainScreenTimer();
        // While resumed is set no screen is launched. When paused, the main screen opens only if
        // flying.
        if (!resumed) {
            if (paused) {
                if (!flying) {
                    return;
                }
            } else if (inFlightMode) {
                // In flight mode the companion app takes priority over the black screen. The black
                // screen needs the flying flag.
                if (hasApp && flownOrConnected) {
                    launchCompanionApp();
                    scheduleMainScreen();
                    return;
                }
                if (flying) {
                    startBlackActivity();
                    scheduleBlackScreen();
                }
                return;
            }
            // Reached when neither resumed nor inFlightMode is set, or when paused is set while
            // flying.
            startMainActivity();
        }
    }

    // Companion app setting holds "<package> <activity>"
    public final void launchCompanionApp() {
        // Uses the same split rule as initializeService. A setting without a space, or with its
        // only space first, launches nothing.
        String appSetting = systemSettings.getCompanionApp();
        if (appSetting.isEmpty()) {
            return;
        }
        int spacePos = appSetting.lastIndexOf(' ');
        if (spacePos <= 0) {
            return;
        }
        String packageName = appSetting.substring(0, spacePos);
        String activityName = appSetting.substring(spacePos + 1);
        Intent launchIntent = app.geometry.AngleMath.createLaunchIntent(this.getPackageManager(), packageName, activityName);
        // A setting that no longer resolves is reported and cleared, so later calls stop trying
        // it.
        if (launchIntent == null) {
            ToastQueue.showAlert(this, false, 0, "Companion app not found<br>" + packageName);
            systemSettings.setCompanionApp("");
        } else {
            // A resolved intent that still fails to start only raises an alert, and the setting is
            // kept.
            try {
                startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
                ToastQueue.showAlert(this, false, 0, "Failed to launch companion app<br>" + packageName);
            }
        }
    }

    /**
     * Saves the current brightness mode and level under brightnessLock, then imposes the
     * configured level if writing is allowed.
     */
    public final void applyBrightnessSettings() {
        // If a setting is absent, mode 1 and level 128 are stored as the values to restore.
        int brightnessMode = Settings.System.getInt(contentResolver, "screen_brightness_mode", 1);
        synchronized (appState.brightnessLock) {
            appState.savedBrightnessMode = brightnessMode;
        }
        int savedLevel = Settings.System.getInt(contentResolver, "screen_brightness", 128);
        synchronized (appState.brightnessLock) {
            appState.savedBrightness = savedLevel;
        }
        if (systemSettings.isBrightControl() && (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true)) {
            // Mode 0 is manual, and it must be set before a fixed level can apply.
            Settings.System.putInt(contentResolver, "screen_brightness_mode", 0);
            // Converts a percent to the 0 to 255 range with integer division. For example, 40
            // gives 255 × 40 / 100 = 102, and 100 gives 255.
            int brightness = (255 * systemSettings.getBrightness()) / 100;
            Settings.System.putInt(contentResolver, "screen_brightness", brightness);
        }
    }

    /**
     * Switches the adapter off only if this service switched it on and it was off at start, and
     * only if it is now on or turning on. Without an adapter, both flags are cleared.
     */
    public final void disableBluetoothIfNeeded() {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            bluetoothEnabledByApp = false;
            bluetoothWasOn = false;
            return;
        }
        if (bluetoothEnabledByApp && !bluetoothWasOn) {
            int state = BluetoothAdapter.getDefaultAdapter().getState();
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON) {
                ToastQueue.showShort(this, true, de.deacbwing.totalvario.beta.R.drawable.ic_bluetooth_toast_108, getString(de.deacbwing.totalvario.beta.R.string.turning_off_bluetooth));
                BluetoothAdapter.getDefaultAdapter().disable();
            }
            // Cleared even when the adapter is already off, so a second call does nothing.
            bluetoothEnabledByApp = false;
        }
    }

    @Override
    public void onAudioFocusChange(int paramInt) {

    }

    @Override
    public void onStateChanged(int event) {
        // A flying change refreshes the cached flying flag and the notification text. A device
        // type change shows a toast for the device that was accepted.
        if (event == AppState.FLYING_CHANGED) {
            flying = appState.isFlying();
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.notify(NOTIFICATION_ID, buildNotification());
        } else if (event == AppState.DEVICE_TYPE_CHANGED) {
            // The toast text depends on the type. For example, types 2 and 3 give "Accepted <name>
            // <short> ", and types 6, 7 and 10 give "Accepted <name> ".
            int deviceType = appState.getDeviceType();
            boolean isActiveSensor = DeviceTypes.isSensorSupported(deviceType, appState.getBlueflyVersion());
            String typeShort = DeviceTypes.getShortName(deviceType);
            String typeName = DeviceTypes.getDisplayName(deviceType);
            String connectText = null;
            StringBuilder connectBuilder = null;
            if (deviceType == 2) {
                connectBuilder = new StringBuilder();
                connectBuilder.append("Accepted ");
                connectBuilder.append(typeName);
                connectBuilder.append(" ");
                connectBuilder.append(typeShort);
                connectBuilder.append(" ");
            } else if (deviceType == 3) {
                connectBuilder = new StringBuilder();
                connectBuilder.append("Accepted ");
                connectBuilder.append(typeName);
                connectBuilder.append(" ");
                connectBuilder.append(typeShort);
                connectBuilder.append(" ");
            } else if (deviceType == 10 || deviceType == 6 || deviceType == 7) {
                connectBuilder = AppHelpers.newBuilderPair("Accepted ", typeName);
                connectBuilder.append(" ");
            } else if (deviceType == 8) {
                connectBuilder = new StringBuilder();
                if (!isActiveSensor) {
                    connectBuilder.append("Accepted ");
                    connectBuilder.append(typeName);
                } else {
                    connectBuilder.append("Accepted ");
                    connectBuilder.append(DeviceTypes.getDisplayName(2));
                    connectBuilder.append(" ");
                    connectBuilder.append(typeShort);
                    connectBuilder.append(" ");
                }
            } else if (DeviceTypes.isSupportedType(deviceType)) {
                connectBuilder = new StringBuilder();
                if (!isActiveSensor) {
                    connectBuilder.append("Accepted ");
                    connectBuilder.append(typeName);
                } else {
                    connectBuilder.append("Accepted ");
                    connectBuilder.append(DeviceTypes.getDisplayName(2));
                }
                connectBuilder.append(" ");
                connectBuilder.append(typeShort);
                connectBuilder.append(" ");
            } else {
                // An unsupported type shows no toast.
                return;
            }
            connectText = connectBuilder.toString();
            ToastQueue.showShort(this, false, de.deacbwing.totalvario.beta.R.drawable.ic_bluetooth_toast_108, connectText);
        }
    }

    @Override
    public void onItemAdded(String item) {
        if (item.equals("PitotZeroing")) {
            // The hint is shown outside flight mode, or while paused.
            boolean shouldShow = !inFlightMode || paused;
            if (shouldShow) {
                String message = getString(de.deacbwing.totalvario.beta.R.string.protect_pitot_tube) + "<br>" + getString(de.deacbwing.totalvario.beta.R.string.for_calibration);
                synchronized (ToastQueue.lock) {
                    boolean isPaused = ToastQueue.paused;
                    // The hint is posted with no delay, but it still bumps queuedDelay by 5000 ms
                    // so the next queued banner waits for it.
                    ToastQueue.lastShownTime = SystemClock.elapsedRealtime();
                    ToastQueue.queuedDelay += 5000L;
                    ToastQueue.handler.postDelayed(new LongToastTask(true, this, message, de.deacbwing.totalvario.beta.R.drawable.ic_pitot_108), 0L);
                }
            }
        } else if (item.equals("CheckTrackAccount")) {
            // Completes the connectivity receiver's chain by waking or binding the tracking
            // service.
            refreshTrackingService();
        }
    }

    /**
     * Handles settings keys reported by the settings store. The checks form two independent
     * groups, so one key can trigger actions in both.
     */
    @Override
    public void onMessage(String key) {
        if (key.equals("pref_operationMode")) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, buildNotification());
            }
        } else if (key.equals("pref_forceBluetooth") || key.equals("pref_enableExternal")) {
            updateBluetooth();
        } else if (key.equals("pref_firstStartDone")) {
            // Clearing the first-start flag stops the service, and a short notice is shown.
            if (!systemSettings.isFirstStartDone()) {
                stopSelf();
                ToastQueue.showMini(this, true, "Installation not confirmed");
            }
        } else if (key.equals("pref_liveTrackSecurePass") || key.equals("pref_liveTrackUser") || key.equals("pref_liveTrackServer")) {
            refreshTrackingService();
        }
        // This is separate from the chain above, so "pref_enableExternal" updates Bluetooth and
        // also restarts the vario link.
        if (key.equals("pref_bluetoothMode") || key.equals("pref_enableExternal")) {
            refreshVario();
        }
    }

    /**
     * Switches Bluetooth on only when forcing and external devices are both enabled and the
     * adapter was not on at start. Any other combination hands over to disableBluetoothIfNeeded.
     */
    public final void updateBluetooth() {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            bluetoothWasOn = false;
            bluetoothEnabledByApp = false;
            return;
        }
        boolean forceEnabled = false;
        synchronized (systemSettings) {
            forceEnabled = systemSettings.forceBluetooth;
        }
        if (forceEnabled && systemSettings.isEnableExternal()) {
            if (!bluetoothWasOn) {
                int state = BluetoothAdapter.getDefaultAdapter().getState();
                // Only an adapter that is off or turning off is enabled, and only that case marks
                // Bluetooth as enabled by the app.
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    ToastQueue.showShort(this, false, de.deacbwing.totalvario.beta.R.drawable.ic_bluetooth_toast_108, getString(de.deacbwing.totalvario.beta.R.string.turning_on_bluetooth));
                    BluetoothAdapter.getDefaultAdapter().enable();
                    bluetoothEnabledByApp = true;
                }
            }
        } else {
            disableBluetoothIfNeeded();
        }
    }

    @Override
    public void onIndices(int[] indices) {
        // Stores the caller's array itself, not a copy.
        intArray = indices;
    }

    public int[] getIntArray() {
        return intArray;
    }

    /**
     * Sets resumed, which blocks screen switching, and cancels any pending screen task.
     */
    public void onPaused() {
        resumed = true;
        cancelBlackScreenTimer();
        cancelMainScreenTimer();
    }

    /**
     * Clears resumed and marks hasFlown. It then launches the companion app at once and arms the
     * main-screen timer.
     */
    public void onResumed() {
        hasFlown = true;
        resumed = false;
        cancelBlackScreenTimer();
        cancelMainScreenTimer();
        launchCompanionApp();
        scheduleMainScreen();
    }

    /**
     * Appends the sample to the open track session, at most once per trackNumber seconds of sample
     * time. Without a session the sample is ignored.
     */
    public void onFlightData(FlightSample flightSample) {
        boolean valid;
        if (recorder != null) {
            // A sample needs a valid location with both coordinates, at least one of the two
            // altitudes, and positive timeSec and gpsTimeMs.
            boolean hasCoordinates = !(!flightSample.locValid || Double.isNaN(flightSample.longitude) || Double.isNaN(flightSample.latitude));
            boolean hasAltitude = !Float.isNaN(flightSample.pressureAltitude) || !Float.isNaN(flightSample.baroAltitude);
            if (hasCoordinates && hasAltitude && flightSample.timeSec > 0L && flightSample.gpsTimeMs > 0L) {
                valid = true;
            } else {
                valid = false;
            }
            // For example, with lastSentTime at 100 and trackNumber at 5, a sample at 104 is
            // skipped and one at 105 is added, which moves lastSentTime to 105.
            if (valid && flightSample.timeSec >= (recorder.lastSentTime + recorder.trackNumber)) {
                synchronized (recorder.lock) {
                    // Under the session lock, a point is added only while the session is neither
                    // ready nor closed and modeB is at most 86400. lastSentTime advances only when
                    // a point is added.
                    if (!recorder.ready && !recorder.closed && flightSample.modeB <= 86400) {
                        recorder.pendingPoints.add(new TrackPoint(flightSample));
                        recorder.lastSentTime = flightSample.timeSec;
                    }
                }
            }
        }
    }

    public boolean hasRecorder() {
        return recorder != null;
    }

    /**
     * Closes the session and drops the reference, so onFlightData stops adding points.
     */
    public void stopRecorder() {
        if (recorder != null) {
            recorder.close();
        }
        recorder = null;
    }

    @Override
    public void onItemRemoved(String item) {

    }
}
