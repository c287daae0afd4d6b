/*
 * Runs as a foreground Android service that builds the flight-sensor, audio, logging, recording
 * and transmit components in onCreate. When a session starts it connects them all to one shared
 * FlightCore, and onDestroy unhooks, stops and drops them again. startSession does its setup only
 * once per service lifetime, whether it is reached by binding or by a start command, and it resets
 * the shared FlightData state before wiring anything. Preference changes, app events, Bluetooth
 * broadcasts and connectivity broadcasts arrive through callbacks and re-register sensors, refresh
 * the notification, toggle Bluetooth, or restart transmission and tracking. Tracking and transmit
 * helper services are started and bound on demand, while two Timers decide when to show the main
 * activity, a black screen or a companion app.
 */
package com.rennevik.totalvario.application;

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
import android.hardware.Sensor;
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

import vario.app.core.bluetooth.BluetoothHelper;
import vario.app.core.connection.ConnectionManager;
import vario.app.core.device.FlightCoreHolder;
import vario.app.core.device.ProtocolInfo;
import vario.app.core.flight.DataTable;
import vario.app.core.flight.FlightCore;
import vario.app.core.flight.SensorSample;
import vario.app.core.flight.WifiHelper;
import vario.app.core.hub.SensorHub;
import vario.app.core.listener.AlarmListener;
import vario.app.core.listener.AppEventListener;
import vario.app.core.listener.BandDataListener;
import vario.app.core.listener.DoubleListener;
import vario.app.core.listener.FlightDataListener;
import vario.app.core.listener.FlightDataReceiver;
import vario.app.core.listener.GpsListener;
import vario.app.core.listener.PressureListener;
import vario.app.core.listener.SensorDataListener;
import vario.app.core.listener.SensorListener;
import vario.app.core.message.BannerRunnable;
import vario.app.core.message.MessageUtil;
import vario.app.core.recorder.FlightRecorder;
import vario.app.core.sensor.AirspeedSensor;
import vario.app.core.sensor.AudioController;
import vario.app.core.sensor.DataLogger;
import vario.app.core.sensor.GpsHelper;
import vario.app.core.sensor.PitotHelper;
import vario.app.core.sensor.PressureHelper;
import vario.app.core.sensor.SoundHelper;
import vario.app.core.sensor.VarioHelper;
import vario.app.core.settings.BatteryMonitor;
import vario.app.core.settings.FlightData;
import vario.app.core.settings.Prefs;
import vario.app.core.settings.Settings2;
import vario.app.core.settings.SettingsStore;
import vario.app.core.tracking.TrackPoint;
import vario.app.core.tracking.TrackingLogger;
import vario.app.core.transmit.TransmitChannel;
import vario.app.core.waypoint.Waypoint;
import vario.app.core.waypoint.WaypointCallback;

import com.rennevik.totalvario.external.BootReceiver;
import com.rennevik.totalvario.external.TransmitService;
import com.rennevik.totalvario.tracking.TrackingService;

import de.deacbwing.totalvario.beta.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class implements the listener interfaces itself, so prefs and the cover-switch helpers
 * receive this instance as their listener.
 */
public final class MainService extends Service implements AudioManager.OnAudioFocusChangeListener, SensorListener, BandDataListener, FlightDataReceiver, AppEventListener
{
    public final String logTag = MainService.class.getSimpleName();
    /**
     * Set true only at the very end of startSession and false at the end of a full onDestroy; it
     * guards startSession against running twice and lets onDestroy skip component teardown.
     */
    public boolean started = false;
    /**
     * Handed to every client on bind; BinderHandle adds no methods to Binder, so a bound client
     * gets no reference to the service through it.
     */
    public final IBinder binder = new BinderHandle();
    /**
     * Static and set in onCreate; applyBrightness and restoreBrightness read and write system
     * settings through it, so they depend on onCreate having run.
     */
    public static ContentResolver contentResolver;
    public FlightData appState = null;
    public BatteryMonitor batteryMonitor;
    public Prefs prefs;
    public SettingsStore settingsStore;
    public FlightCore flightCore = null;
    /**
     * Restarted by restartTransmit after Bluetooth state broadcasts and after certain preference
     * changes.
     */
    public ConnectionManager transmitHelper = null;
    /**
     * While non-null, onFlightData appends track points to it and isTrackingActive reports true;
     * stopTrackingSession stops and drops it.
     */
    public TrackingLogger trackingLogger = null;
    public boolean activeFlag;
    /**
     * Cached copy of appState.isFlying(), refreshed in onCreate and on state event 10;
     * isSleepMode, isIdleMode and onStateChanged read this copy rather than appState.
     */
    public boolean flying;
    public AudioController audioController = null;
    public GpsHelper gpsHelper = null;
    public PitotHelper pitotHelper = null;
    public VarioHelper varioHelper = null;
    public AirspeedSensor airspeedHelper = null;
    public SoundHelper soundHelper = null;
    public PressureHelper pressureHelper = null;
    public DataLogger dataLogger = null;
    public FlightCoreHolder flightCoreHolder = null;
    public FlightRecorder flightRecorder = null;
    /**
     * Set true as soon as a start and bind has been requested, before the connection callback
     * arrives; the unbind methods call unbindService only while the matching flag is set.
     */
    public boolean trackingBound, transmitBound;
    public TransmitService transmitService = null;
    public TrackingService trackingService = null;
    public BluetoothHelper bluetoothHelper = null;
    /**
     * bluetoothWasOn records whether the adapter was on or turning on when the session began, and
     * bluetoothEnabledByApp records whether this service switched it on; Bluetooth is switched off
     * only when this service turned it on and it had not been on before.
     */
    public boolean bluetoothWasOn = false;
    public boolean bluetoothEnabledByApp = false;
    /**
     * These flags steer onStateChanged, onEventReceived and the idle timer task; pausedFlag is set
     * by onSleepRequested and cleared by onWakeRequested.
     */
    public boolean paragliderFlag;
    public boolean pitotZeroingFlag;
    public boolean pausedFlag;
    /**
     * Music and alarm stream volumes captured in startSession; onDestroy writes them back when
     * prefs ask for the volume to be restored.
     */
    public int savedStreamVolume3 = 0, savedStreamVolume4 = 0;
    /**
     * Created in onCreate only if a PowerManager is available, acquired with a timeout in
     * startSession and released in onDestroy; every use checks for null.
     */
    public PowerManager.WakeLock wakeLock = null;
    public ConnectivityManager connectivityManager = null;
    public SensorManager sensorManager = null;
    public AudioManager audioManager = null;
    public LocationManager locationManager = null;
    public PowerManager powerManager = null;
    public SensorHub sensorHub = null;
    /**
     * Each timer is cancelled before it is rescheduled, and a cancelled java.util.Timer refuses
     * new tasks, so the schedule methods replace it with a new Timer first.
     */
    public Timer idleTimer, sleepTimer;
    public WifiHelper wifiHelper = null;
    /**
     * pitotDatabase is filled from "pit.db" at session start; both tables are passed to FlightCore
     * when it is built.
     */
    public DataTable pitotDatabase = null, tableData = null;
    /**
     * Created on the first notification build on API 26 and later, then reused for the rest of
     * this instance.
     */
    public NotificationChannel notificationChannel = null;
    /**
     * Holds four zeros until onBandDataChanged replaces the whole array with the caller's
     * reference; getBandData returns that same array object.
     */
    public int[] bandData = new int[]{0, 0, 0, 0};
    /**
     * Used as a worker: callers write its fields or queues under its monitor and then interrupt it
     * to wake it.
     */
    public WaypointCallback sendQueueThread = null;

    /**
     * The timers are created here, not in onCreate, so that stopSleepTimer and stopIdleTimer in
     * onDestroy always have a Timer to cancel.
     */
    public MainService()
    {
        idleTimer = new Timer();
        sleepTimer = new Timer();
        paragliderFlag = false;
        pitotZeroingFlag = false;
        pausedFlag = false;
        activeFlag = false;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding alone starts the session; a later bind or start command finds started set and
        // returns at once.
        startSession(intent);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started explicitly.
        startSession(intent);
        // START_STICKY asks the system to recreate the service after it is killed, and the command
        // may then arrive with a null intent, which startSession accepts.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Writes back the screen brightness mode and level that applyBrightness saved, while the
        // session itself keeps running.
        restoreBrightness();
        return super.onUnbind(intent);
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
    }

    @Override
    public void onCreate()
    {
        // Builds every component once per service instance; nothing is attached or started here,
        // because that happens in startSession.
        super.onCreate();

        paragliderFlag = false;
        pitotZeroingFlag = false;
        activeFlag = false;

        appState = FlightData.getInstance();
        batteryMonitor = BatteryMonitor.create(this);
        // reset singleton
        synchronized (SettingsStore.instanceLock) {
            // The singleton is cleared under its lock so that an instance left from an earlier run
            // of this service is not reused.
            SettingsStore.instance = null;
        }
        settingsStore = SettingsStore.getInstance(this);
        prefs = Prefs.create(this, logTag);
        prefs.init();
        prefs.setDefaultMode(0);
        contentResolver = getApplicationContext().getContentResolver();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (null != powerManager) {
            // A partial wake lock keeps the CPU running while still letting the screen turn off.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Total Vario:");
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The components share appState, prefs and settingsStore, and FlightCore takes the
        // recorder, wifi helper, both tables, the hub and the queue worker as arguments, so it has
        // to be built after all of them.
        dataLogger = new DataLogger(appState, prefs, settingsStore, locationManager);
        audioController = new AudioController(prefs, audioManager);
        transmitHelper = new ConnectionManager(this, prefs);
        flightCoreHolder = new FlightCoreHolder(appState, prefs, settingsStore);
        pitotHelper = new PitotHelper(appState, prefs, settingsStore, sensorManager);
        varioHelper = new VarioHelper(sensorManager);
        airspeedHelper = new AirspeedSensor(sensorManager);
        gpsHelper = new GpsHelper(sensorManager);
        soundHelper = new SoundHelper(sensorManager, settingsStore);
        pressureHelper = new PressureHelper(sensorManager, settingsStore);
        flightRecorder = new FlightRecorder(appState, settingsStore, prefs, batteryMonitor, audioManager);
        sendQueueThread = new WaypointCallback(prefs, settingsStore);
        wifiHelper = new WifiHelper(settingsStore);
        pitotDatabase = new DataTable();
        tableData = new DataTable();
        sensorHub = new SensorHub(prefs, settingsStore, wifiHelper);
        flightCore = new FlightCore(this, appState, settingsStore, prefs, batteryMonitor, flightRecorder, wifiHelper, pitotDatabase, tableData, sensorHub, sendQueueThread);
        flying = appState.isFlying();
    }

    @Override
    public void onDestroy()
    {
        // Both receivers are registered only by startSession, and unregistering a receiver that is
        // not registered throws IllegalArgumentException, so each call is wrapped and the
        // exception is ignored.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignore) {
        }
        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (Exception ignore) {
        }
        if (null != trackingService) {
            trackingService.listener = null;
        }
        appState.unregister(this);
        prefs.detach(this);
        stopSleepTimer();
        stopIdleTimer();
        // If no session was ever started, nothing was attached, so the rest of the teardown is
        // skipped.
        if (!started) {
            return;
        }
        // Each component's link to flightCore is cleared under the same lock startSession uses to
        // set it, and this happens before any component is stopped.
        synchronized (flightCoreHolder) {
            synchronized (flightCoreHolder) {
                flightCoreHolder.core = null;
            }
            flightCoreHolder.settings.detach(flightCoreHolder);
            flightCoreHolder.positionSource.unregister(flightCoreHolder);
        }
        transmitHelper.listener = null;
        transmitHelper.setCallback(null);
        synchronized (dataLogger) {
            dataLogger.core = null;
        }
        synchronized (audioController.lock) {
            audioController.core = null;
        }
        synchronized (pitotHelper) {
            pitotHelper.core = null;
        }
        varioHelper.attach(null);
        airspeedHelper.attach(null);
        gpsHelper.attach(null);
        pressureHelper.setListener(null);
        soundHelper.setListener(null);
        // Components are stopped first, then their sensors are released, then the hub and queue
        // worker are ended, and FlightCore is stopped last.
        flightRecorder.stop();
        transmitHelper.stop();
        audioController.stop();
        dataLogger.stop();
        pitotHelper.release();
        varioHelper.release();
        airspeedHelper.release();
        gpsHelper.release();
        pressureHelper.release();
        soundHelper.release();
        sensorHub.stop();
        sendQueueThread.quit();
        flightCore.stop();
        // The listener setters below check these fields for null, so calls that arrive after
        // teardown do nothing.
        flightCore = null;
        flightRecorder = null;
        dataLogger = null;
        transmitHelper = null;
        pitotHelper = null;
        varioHelper = null;
        airspeedHelper = null;
        gpsHelper = null;
        pressureHelper = null;
        audioController = null;
        sensorHub = null;
        sendQueueThread = null;
        flightCoreHolder = null;
        // Turns Bluetooth off only if this service switched it on during the session.
        disableBluetoothIfEnabled();
        appState.setVarioActive(false);
        appState.setTrackState(0);
        appState.setTrackCount(0);
        unbindTracking();
        unbindTransmit();
        if (prefs.isRestoreVolume()) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedStreamVolume3, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedStreamVolume4, 0);
        }
        // Passing true removes the ongoing notification together with the foreground state.
        stopForeground(true);
        MessageUtil.cancelBanners();
        appState = null;
        prefs = null;
        settingsStore = null;
        batteryMonitor = null;
        if (null != wakeLock) {
            wakeLock.release();
        }
        started = false;
        super.onDestroy();
    }

    public final void startSession(Intent intent)
    {
        if (started) {
            return;
        } else {
            // Banner timing state is reset for each new session before the start banner is
            // scheduled.
            synchronized (MessageUtil.lock) {
                MessageUtil.bannerPending = false;
                MessageUtil.lastBannerTime = 0;
                MessageUtil.nextBannerTime = 0;
            }
            long delay = 0;
            // A caller suppresses the start banner by adding the EXTRA_NO_START_BANNER extra; a
            // null intent from a sticky restart still shows it.
            if (intent == null || !intent.hasExtra("EXTRA_NO_START_BANNER")) {
                synchronized (MessageUtil.lock) {
                    if (!MessageUtil.bannerPending) {
                        long now = SystemClock.elapsedRealtime();
                        long elapsed = now - MessageUtil.lastBannerTime;
                        long next = MessageUtil.nextBannerTime;
                        // lastBannerTime and nextBannerTime were just set to 0, so elapsed equals
                        // the current uptime and next is 0, which makes next - elapsed negative
                        // and leaves delay at 0; for example, at uptime 120000 ms the delay is 0,
                        // lastBannerTime becomes 120000 and nextBannerTime becomes 5000.
                        if (next - elapsed >= 0L) {
                            delay = next - elapsed;
                        }
                        MessageUtil.lastBannerTime = now;
                        MessageUtil.nextBannerTime = next + 5000L;
                        MessageUtil.handler.postDelayed(
                            new BannerRunnable(this, "Total Vario Beta", R.drawable.ic_logo_trans_144),
                            delay
                        );
                    }
                }
            }
            long availableDataStorageSpace;
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    // getAllocatableBytes requires API 26.
                    StorageManager service = (StorageManager) getApplicationContext().getSystemService(Context.STORAGE_SERVICE);
                    availableDataStorageSpace = service.getAllocatableBytes(service.getUuidForPath(a.c.b.b_2.G()));
                } else {
                    availableDataStorageSpace = a.c.b.b_2.E().getUsableSpace();
                }
                // Bytes are divided by 1000 twice, giving decimal megabytes rounded down:
                // 49,999,999 bytes gives 49 and triggers the warning, while 50,000,000 gives 50
                // and does not.
                long availableDataStorageMegByte = availableDataStorageSpace / 1000 / 1000;
                if (availableDataStorageMegByte < 50) {
                    MessageUtil.showAlert(this, false, 0, "Free storage only " + availableDataStorageMegByte + " MByte");
                }
            } catch (Exception ignore) {
                MessageUtil.showAlert(this, false, 0, "Failed check available storage space");
            }
        }

        // These are captured at session start so that onDestroy can restore them.
        savedStreamVolume3 = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        savedStreamVolume4 = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        prefs.attach(this);
        {
            // The companion setting holds a package name and an activity name separated by the
            // last space. For example, "pkg.a pkg.a.Main" splits at index 5 into "pkg.a" and
            // "pkg.a.Main". A value with no space, or with its only space at index 0, is cleared,
            // and so is one whose lookup returns null.
            String companion = prefs.getCompanionApp();
            if (!companion.isEmpty()) {
                int split = companion.lastIndexOf(' ');
                if (split > 0) {
                    String packageName = companion.substring(0, split);
                    String activity = companion.substring(split + 1, companion.length());
                    if (null == a.c.b.b_2.d0(getPackageManager(), packageName, activity)) {
                        prefs.setCompanionApp("");
                    }
                } else {
                    prefs.setCompanionApp("");
                }
            }
        }
        Settings2.reset(false);
        a.c.b.b_2.o();
        appState.unregister(this);
        // Every registered sensor flag is cleared under sensorLock before the name list is
        // emptied, so other threads holding that lock see the flags and the list change together.
        synchronized (appState.sensorLock) {
            Iterator<String> iterator = appState.sensorNames.iterator();
            while (iterator.hasNext()) {
                String name = iterator.next();
                appState.setSensorFlag(name, false);
            }
            appState.sensorNames.clear();
        }

        // NaN marks position, altitude and offset as unknown; onFlightData likewise rejects
        // samples with NaN coordinates.
        appState.resetPosition(
            Double.NaN, Double.NaN,
            Float.NaN,
            Float.NaN);
        appState.resetAltitude(Float.NaN);
        appState.setGpsValid(false);
        appState.setAltitudeOffset(Float.NaN);
        appState.setPitotActive(false);
        appState.setVarioActive(false);
        appState.setAirspeedActive(false);
        appState.setTrackState(0);
        appState.setTrackCount(0);
        appState.setMode(1);
        appState.setCompanion("");
        appState.setRecording(false);
        appState.setFlagP(false);
        appState.setVolumeMode(0);
        appState.init(this);
        // Bluetooth state is sampled once per session, and STATE_TURNING_ON counts as on, so a
        // switch-on already in progress is never treated as this service's doing.
        bluetoothEnabledByApp = false;
        bluetoothWasOn = false;
        if (null != BluetoothAdapter.getDefaultAdapter()) {
            int state = BluetoothAdapter.getDefaultAdapter().getState();
            bluetoothWasOn = state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON;
        }
        // Unregistering before registering keeps a receiver left from an earlier pass from being
        // registered twice.
        try {
            unregisterReceiver(bluetoothReceiver);
        } catch (Exception ignore) {
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);
        enableBluetoothIfNeeded();
        // API 30 and later declare microphone, connected-device, location and data-sync types, API
        // 29 declares location only, and earlier versions use the form without a type, which
        // exists only from API 29. Id 1 is reused by every later notify call, so each update
        // replaces this notification.
        if (Build.VERSION.SDK_INT >= 30) {
            startForeground(
                1,
                buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            );
        } else if (Build.VERSION.SDK_INT < 29) {
            startForeground(1, buildNotification());
        } else {
            startForeground(1, buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            );
        }
        {
            // register listeners for app status event.
            synchronized (dataLogger) {
                // Each component gets flightCore as its target here, before any of them is started
                // further down.
                dataLogger.core = flightCore;
            }
            synchronized (audioController.lock) {
                audioController.core = flightCore;
            }
            varioHelper.attach(flightCore);
            airspeedHelper.attach(flightCore);
            gpsHelper.attach(flightCore);
            flightCoreHolder.attach(flightCore);
            // The transmit helper reports to flightCoreHolder rather than directly to flightCore,
            // and onDestroy clears this link.
            transmitHelper.listener = flightCoreHolder;
            {
                pitotHelper.attach(flightCore);
            }

            // With neither an internal nor an external battery present, the sensor fallback
            // preference is forced off.
            if (!batteryMonitor.hasInternalBattery() && !batteryMonitor.hasExternalBattery()) {
                prefs.setSensorFallback(false);
            }
            // Saves the current system brightness and may apply the configured level; onUnbind
            // restores the saved values.
            applyBrightness();
            try {
                // Only an IOException is caught here; the session continues without pitot
                // compensation data after showing an alert.
                pitotDatabase.load(a.c.b.b_2.F(), "pit.db");
            } catch (IOException ignore) {
                MessageUtil.showAlert(this, false, 0, "Pitot compensation data not loaded");
            }
            flightRecorder.start();
            {
                flightCore.start();
            }
            dataLogger.start();
            audioController.start();
            {
                pitotHelper.start();
            }
            varioHelper.start();
            airspeedHelper.start();
            gpsHelper.start();
            // Chooses which cover-switch sensor is live according to the current preference.
            updateSensorRegistration();
            transmitHelper.start();
            if (null != settingsStore.summary) {
                MessageUtil.showNotice(this, false, "Loaded configuration<br>" + settingsStore.summary);
            }
            if (null != wakeLock) {
                // The timeout of 43,200,000 ms is 12 hours, after which the lock releases itself
                // even if onDestroy never runs.
                wakeLock.acquire(43200000L);
            }
            try {
                unregisterReceiver(connectivityReceiver);
            } catch (Exception ignore) {
            }
            IntentFilter f = new IntentFilter();
            f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // The connectivity receiver posts a CheckTrackAccount event, and onEventReceived
            // handles that event by calling refreshTracking.
            registerReceiver(connectivityReceiver, f);
            // Restarts an already connected tracking service, or otherwise starts and binds one.
            refreshTracking();
        }
        // Set last, so if anything above throws, the next bind or start command runs the setup
        // again.
        started = true;
    }

    public final void applyBrightness()
    {
        int dimmMode;
        int brightness;

        // Defaults of 128 and automatic mode are used when the system has no stored value; the
        // current values are saved in appState for restoreBrightness.
        brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128);
        dimmMode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        synchronized (appState.brightnessLock) {
            appState.brightnessMode = dimmMode;
            appState.brightness = brightness;
        }
        // From API 23 on, writing system settings needs the grant that canWrite checks, and
        // without it nothing is changed. The percentage maps onto 0 to 255 rounded down: 60 gives
        // 60 * 255 / 100 = 153, and 100 gives 255. Manual mode is set first so the explicit level
        // is not overridden by automatic brightness.
        if (prefs.isBrightnessControl() && (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this))) {
            int val = prefs.getBrightnessPercent() * 255 / 100;
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, val);
        }
    }

    public void restoreBrightness()
    {
        // Uses the same preference and permission test as applyBrightness and writes the saved
        // mode back before the saved level.
        if (prefs.isBrightnessControl() && (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this))) {
            int mode;
            synchronized (appState.brightnessLock) {
                mode = appState.brightnessMode;
            }
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
            int brightness;
            synchronized (appState.brightnessLock) {
                brightness = appState.brightness;
            }
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        }
    }

    public void updateSensorRegistration()
    {
        // Both sources are released first, so at most one cover-switch sensor stays registered:
        // type 2 uses the sound helper's sensor, type 1 the pressure helper, and any other value
        // uses neither.
        soundHelper.release();
        pressureHelper.release();
        int switchType;
        synchronized (prefs) {
            switchType = prefs.coverSwitchType;
        }
        if (switchType == 2) {
            pressureHelper.setListener(null);
            synchronized (soundHelper) {
                soundHelper.listener = this;
            }
            synchronized (soundHelper) {
                Sensor sensor = soundHelper.sensor;
                // Nothing is registered when the sound helper has no sensor; SENSOR_DELAY_UI is
                // the slower rate the platform provides for UI updates.
                if (sensor != null) {
                    soundHelper.sensorManager.registerListener(soundHelper, sensor, SensorManager.SENSOR_DELAY_UI);
                }
            }
        } else {
            // The preference is read again under the prefs lock for the second test.
            synchronized (prefs) {
                switchType = prefs.coverSwitchType;
            }
            if (switchType == 1) {
                soundHelper.setListener(null);
                pressureHelper.setListener(this);
                pressureHelper.start();
            } else {
                soundHelper.setListener(null);
                pressureHelper.setListener(null);
            }
        }
    }

    public void setRecordingOptions(boolean keepOpen, boolean appendOnly, String sourceId)
    {
        // The fields and hasPending are written under the worker's monitor, then interrupt wakes
        // the worker to pick them up; after teardown the worker is null and nothing happens.
        if (null != sendQueueThread) {
            synchronized (sendQueueThread) {
                sendQueueThread.sourceName = sourceId;
                sendQueueThread.secondaryFlag = appendOnly;
                sendQueueThread.primaryFlag = keepOpen;
                sendQueueThread.hasPending = true;
            }
            sendQueueThread.interrupt();
        }
    }

    public void sendMessage(String text, int validMs, boolean defaultChannel)
    {
        // The message is queued only when the holder has a channel, and with defaultChannel the
        // holder's position is also set from its position source.
        synchronized (flightCoreHolder) {
            if (null != flightCoreHolder.channel) {
                flightCoreHolder.addMessage(text, validMs);
                flightCoreHolder.flush();
                if (defaultChannel) {
                    flightCoreHolder.setPosition(flightCoreHolder.positionSource.getPosition());
                }
            }
        }
    }

    public void sendToTransmit(String text)
    {
        // Sends on the primary channel, or on the fallback channel when the primary is null;
        // nothing is sent without a bound transmit service or when both channels are null.
        if (null != transmitService) {
            synchronized (transmitService.lock) {
                TransmitChannel channel = transmitService.primaryChannel;
                if (channel != null || (channel = transmitService.fallbackChannel) != null) {
                    channel.send(text);
                }
            }
        }
    }

    public void sendToTransmitOnly(String text)
    {
        // Uses only the fallback channel, never the primary one.
        if (null != transmitService) {
            synchronized (transmitService.lock) {
                TransmitChannel channel = transmitService.fallbackChannel;
                if (channel != null) {
                    channel.send(text);
                }
            }
        }
    }

    /**
     * The listener setters store the callback in flightCore under coreLock. The speed, altitude
     * and status setters also take listenerLock, always inside coreLock, and any new setter stays
     * consistent with them by taking the locks in that order. Calls made before onCreate or after
     * onDestroy do nothing, because flightCore is null then.
     */
    public void setTrackListener(DoubleListener listener)
    {
        if (null != flightCore) {
            synchronized (flightCore.coreLock) {
                flightCore.trackListener = listener;
            }
        }
    }

    /**
     * Takes listenerLock inside coreLock, like the altitude and status setters.
     */
    public void setSpeedListener(DoubleListener listener)
    {
        if (null != flightCore) {
            synchronized (flightCore.coreLock) {
                synchronized (flightCore.listenerLock) {
                    flightCore.speedListener = listener;
                }
            }
        }
    }

    public void setAltitudeListener(DoubleListener listener)
    {
        if (null != flightCore) {
            synchronized (flightCore.coreLock) {
                synchronized (flightCore.listenerLock) {
                    flightCore.altitudeListener = listener;
                }
            }
        }
    }

    public void setVarioListener(DoubleListener listener)
    {
        if (null != flightCore) {
            synchronized (flightCore.coreLock) {
                flightCore.varioListener = listener;
            }
        }
    }

    public void setGpsListener(GpsListener listener)
    {
        if (null != flightCore) {
            synchronized (flightCore.coreLock) {
                flightCore.gpsListener = listener;
            }
        }
    }

    public void setStatusListener(FlightDataListener listener)
    {
        if (null != flightCore) {
            synchronized (flightCore.coreLock) {
                synchronized (flightCore.listenerLock) {
                    flightCore.statusListener = listener;
                }
            }
        }
    }

    public void setWindListener(DoubleListener listener)
    {
        if (null != flightCore) {
            synchronized (flightCore.coreLock) {
                flightCore.windListener = listener;
            }
        }
    }

    /**
     * Clears the Bluetooth helper's listener whatever argument is passed, and does nothing when no
     * helper is set.
     */
    public void clearAlarmListener(AlarmListener listener)
    {
        if (bluetoothHelper != null) {
            bluetoothHelper.listener = null;
        }
    }

    /**
     * Synchronizes on the holder itself, the same monitor that sendMessage and onDestroy use.
     */
    public void setFlightListener(PressureListener listener)
    {
        if (flightCoreHolder != null) {
            synchronized (flightCoreHolder) {
                flightCoreHolder.listener = listener;
            }
        }
    }

    public void setPitotListener(PressureListener listener)
    {
        if (pitotHelper != null) {
            synchronized (pitotHelper) {
                pitotHelper.listener = listener;
            }
        }
    }

    /**
     * Uses the hub's own listenerLock rather than the hub object as its monitor.
     */
    public void setSensorListener(SensorDataListener listener)
    {
        if (sensorHub != null) {
            synchronized (sensorHub.listenerLock) {
                sensorHub.listener = listener;
            }
        }
    }

    /**
     * A sample is logged only when it is valid, has both coordinates, has an altitude or a speed,
     * and has a positive timestamp and fix time. It must also be at least interval past the last
     * logged point: with lastTimestamp 1000 and interval 5000, a timestamp of 6000 is kept and
     * 5999 is dropped. The stopped, paused and secondsOfDay checks run under pointsLock, and
     * lastTimestamp advances only when a point is added.
     */
    public void onFlightData(SensorSample sample)
    {
        if (trackingLogger != null) {
            boolean valid
                = sample.valid
                && !Double.isNaN(sample.latitude)
                && !Double.isNaN(sample.longitude)
                && (!Float.isNaN(sample.altitude) || !Float.isNaN(sample.speed))
                && sample.timestamp > 0
                && sample.fixTime > 0;
            if (valid) {
                if (sample.timestamp >= trackingLogger.lastTimestamp + trackingLogger.interval) {
                    synchronized (trackingLogger.pointsLock) {
                        if (!trackingLogger.stopped) {
                            if (!trackingLogger.paused) {
                                if (sample.secondsOfDay <= 86400) {
                                    trackingLogger.points.add(new TrackPoint(sample));
                                    trackingLogger.lastTimestamp = sample.timestamp;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStateEvent(int event)
    {
        // Event 4 announces the external device protocol that was just accepted, event 10
        // refreshes the flying cache and the notification, and other events are ignored.
        if (event == 4) {
            // announce the accepted external device protocol
            int protocol = appState.getExternalProtocol();
            boolean compatible = ProtocolInfo.isCompatible(protocol, appState.getExternalVersion());
            String deviceName = ProtocolInfo.getDeviceName(protocol);
            String protocolName = ProtocolInfo.getProtocolName(protocol);
            StringBuilder builder;
            // Protocols 2 and 3 show the protocol name and the device name, while 6, 7 and 10 to
            // 16 show the protocol name alone. For 8, a compatible version shows protocol 2's name
            // plus the device name, otherwise its own name alone. Any other supported protocol
            // shows protocol 2's name when compatible, or else its own name, followed by the
            // device name. An unsupported protocol shows nothing.
            if (protocol == 2 || protocol == 3) {
                builder = new StringBuilder();
                builder.append("Accepted ");
                builder.append(protocolName);
                builder.append(" ");
                builder.append(deviceName);
            } else if (protocol == 10 || protocol == 12 || protocol == 11 || protocol == 6 || protocol == 7) {
                builder = new StringBuilder();
                builder.append("Accepted ");
                builder.append(protocolName);
            } else if (protocol == 8) {
                builder = new StringBuilder();
                builder.append("Accepted ");
                if (!compatible) {
                    builder.append(protocolName);
                } else {
                    builder.append(ProtocolInfo.getProtocolName(2));
                    builder.append(" ");
                    builder.append(deviceName);
                }
            } else if (protocol == 13 || protocol == 15 || protocol == 14 || protocol == 16) {
                builder = new StringBuilder();
                builder.append("Accepted ");
                builder.append(protocolName);
            } else {
                if (!ProtocolInfo.isSupported(protocol)) {
                    return;
                }
                builder = new StringBuilder();
                builder.append("Accepted ");
                if (!compatible) {
                    builder.append(protocolName);
                } else {
                    builder.append(ProtocolInfo.getProtocolName(2));
                }
                builder.append(" ");
                builder.append(deviceName);
            }
            // A trailing space is appended to every message before the toast is shown.
            MessageUtil.showIconToast(this, false, R.drawable.ic_bluetooth_toast_108, builder.append(" ").toString());
        } else if (event == 10) {
            // The flying cache is refreshed before the rebuild, and notifying with id 1 replaces
            // the foreground notification's text.
            flying = appState.isFlying();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(1, buildNotification());
            }
        }
    }

    @Override
    public void onPreferenceChanged(String key)
    {
        // The first chain handles a single key, but the second if stands on its own, so
        // pref_enableExternal both re-evaluates Bluetooth and restarts transmission.
        if (key.equals("pref_coverSwitchType")) {
            updateSensorRegistration();
        } else if (key.equals("pref_operationMode")) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(1, buildNotification());
            }
        } else if (key.equals("pref_forceBluetooth") || key.equals("pref_enableExternal")) {
            enableBluetoothIfNeeded();
        } else if (key.equals("pref_firstStartDone")) {
            // When the first-start flag changes and installation is not confirmed, the service
            // stops itself and shows a notice.
            if (!prefs.isInstallConfirmed()) {
                stopSelf();
                MessageUtil.showNotice(this, true, "Installation not confirmed");
            }
        } else if (key.equals("pref_liveTrackSecurePass") || key.equals("pref_liveTrackUser")
                || key.equals("pref_liveTrackServer")) {
            refreshTracking();
        }
        if (key.equals("pref_bluetoothMode") || key.equals("pref_enableExternal")) {
            restartTransmit();
        }
    }

    @Override
    public void onBandDataChanged(int[] data)
    {
        bandData = data;
    }

    @Override
    public void onMessageReceived(String text)
    {
    }

    @Override
    public void onEventReceived(String message)
    {
        // The pitot toast is shown unless the paraglider flag is set while pitot zeroing is off;
        // with both flags at their initial false values, it is shown.
        if (message.equals("PitotZeroing")) {
            if (!paragliderFlag || pitotZeroingFlag) {
                MessageUtil.showIconToast(this, true, R.drawable.ic_pitot_108, getString(R.string.protect_pitot_tube) + "<br>" + getString(R.string.for_calibration));
            }
        } else if (message.equals("CheckTrackAccount")) {
            refreshTracking();
        }
    }

    public final void enableBluetoothIfNeeded()
    {
        // Without an adapter, both ownership flags are cleared and nothing else happens.
        if (null == BluetoothAdapter.getDefaultAdapter()) {
            bluetoothWasOn = false;
            bluetoothEnabledByApp = false;
            return;
        }
        boolean autoOn;
        synchronized (prefs) {
            autoOn = prefs.bluetoothAutoOn;
        }
        // Bluetooth is turned on only when auto-on is set and allowed, it was off at session
        // start, and it is off or turning off now; when the preferences no longer ask for it,
        // Bluetooth that this service turned on is switched off again.
        if (autoOn && prefs.isBluetoothAllowed()) {
            if (!bluetoothWasOn) {
                int state = BluetoothAdapter.getDefaultAdapter().getState();
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    MessageUtil.showIconToast(this, false, R.drawable.ic_bluetooth_toast_108, getString(R.string.turning_on_bluetooth));
                    BluetoothAdapter.getDefaultAdapter().enable();
                    bluetoothEnabledByApp = true;
                }
            }
        } else {
            disableBluetoothIfEnabled();
        }
    }

    public final void disableBluetoothIfEnabled()
    {
        if (null == BluetoothAdapter.getDefaultAdapter()) {
            bluetoothEnabledByApp = false;
            bluetoothWasOn = false;
            return;
        }
        // bluetoothEnabledByApp is cleared even when the adapter is already off, so a second call
        // does nothing.
        if (bluetoothEnabledByApp && !bluetoothWasOn) {
            int state = BluetoothAdapter.getDefaultAdapter().getState();
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON) {
                MessageUtil.showIconToast(this, true, R.drawable.ic_bluetooth_toast_108, getString(R.string.turning_off_bluetooth));
                BluetoothAdapter.getDefaultAdapter().disable();
            }
            bluetoothEnabledByApp = false;
        }
    }

    public void unbindTransmit()
    {
        if (transmitService != null) {
            transmitService.bound = false;
            // For example, enabled, background, interval 30 and mode 0 keep the transmit service
            // running through restart, while an interval of 0 or any mode other than 0 stops it.
            boolean enabled = transmitService.prefs.isTransmitEnabled();
            int interval = transmitService.prefs.getTransmitInterval();
            int mode = transmitService.prefs.getTransmitMode();
            boolean background = transmitService.prefs.isBackgroundTransmit();
            // keep the transmit service running on its own only if it is configured for that
            if (!(enabled && background && interval > 0 && mode == 0)) {
                transmitService.stopSelf();
            } else {
                transmitService.restart();
            }
        }
        if (transmitBound) {
            getApplicationContext().unbindService(transmitConnection);
        }
        // The flag and the reference are cleared whether or not unbindService was called.
        transmitBound = false;
        transmitService = null;
    }

    public final void unbindTracking()
    {
        if (trackingBound) {
            getApplicationContext().unbindService(trackingConnection);
        }
        trackingBound = false;
        trackingService = null;
    }

    /**
     * A connected tracking service is restarted in place; otherwise startTrackingService starts
     * and binds one, and trackingConnection starts it once it connects.
     */
    public final void refreshTracking()
    {
        if (null != trackingService) {
            trackingService.start();
        } else {
            startTrackingService();
        }
    }

    public final void stopIdleTimer()
    {
        // cancel discards the scheduled tasks and stops the timer thread, and purge removes the
        // cancelled tasks from its queue.
        idleTimer.cancel();
        idleTimer.purge();
    }

    /**
     * Marks the service active and unpaused, cancels both timers, opens the companion app if one
     * is configured, and arms the sleep timer, which schedules only in sleep mode.
     */
    public void onWakeRequested()
    {
        activeFlag = true;
        pausedFlag = false;
        stopIdleTimer();
        stopSleepTimer();
        launchCompanionApp();
        scheduleSleepStart();
    }

    /**
     * After this call, onStateChanged only cancels timers until onWakeRequested clears the flag.
     */
    public void onSleepRequested()
    {
        pausedFlag = true;
        stopIdleTimer();
        stopSleepTimer();
    }

    public final void stopSleepTimer()
    {
        sleepTimer.cancel();
        sleepTimer.purge();
    }

    /**
     * If pausedFlag is set, only the timers are cancelled. With pitot zeroing on, the main
     * activity opens only while flying. With the paraglider flag set and zeroing off, a configured
     * companion app is opened and the sleep timer armed when the service is active or appState is
     * paused; otherwise the black screen and idle timer start while flying, and nothing happens on
     * the ground. With neither flag set, the main activity opens.
     */
    public void onStateChanged()
    {
        boolean paused, nextState;

        {
            paused = appState != null && appState.isPaused();
            nextState = activeFlag || paused;
        }
        boolean apiFlag = prefs.isCompanionEnabled() && !prefs.getCompanionApp().isEmpty();
        stopIdleTimer();
        stopSleepTimer();
        if (!pausedFlag) {
            if (pitotZeroingFlag) {
                if (!flying) {
                    return;
                }
            } else if (paragliderFlag) {
                if (apiFlag && nextState) {
                    launchCompanionApp();
                    scheduleSleepStart();
                    return;
                }
                if (flying) {
                    startBlackScreen();
                    scheduleIdleStop();
                }
                return;
            }
            startMainActivity();
        }
    }

    public final void scheduleSleepStart()
    {
        // Sleep mode is checked both when scheduling and again when the task fires on the Timer
        // thread, because flying or the mode may change in between; a timeout of 30 s schedules
        // the task at 30,000 ms.
        if (isSleepMode()) {
            int delay;
            synchronized (prefs) {
                delay = prefs.sleepTimeoutSec;
            }
            stopSleepTimer();
            sleepTimer = new Timer();
            sleepTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (isSleepMode()) {
                        startMainActivity();
                        scheduleIdleStop();
                    }
                }
            }, delay * 1000);
        }
    }

    public final void scheduleIdleStop()
    {
        // Schedules only in idle mode with no active sensors and checks both again when the task
        // fires; the black screen appears only if the paraglider flag is set and the service is
        // not paused at that moment.
        if (isIdleMode() && appState.getActiveSensors().isEmpty()) {
            int delay;
            synchronized (prefs) {
                delay = prefs.idleTimeoutSec;
            }
            stopIdleTimer();
            idleTimer = new Timer();
            idleTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (isIdleMode() && appState.getActiveSensors().isEmpty()) {
                        if (paragliderFlag && !pausedFlag) {
                            startBlackScreen();
                        }
                    }
                }
            }, delay * 1000);
        }
    }

    public final void startMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a service context
        // rather than from another activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public final void startBlackScreen()
    {
        Intent intent = new Intent(this, BlackActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public final void startTrackingService()
    {
        // Calling startService before bindService keeps the service running after it is unbound,
        // until it stops itself; the flag is set even when the service was already bound.
        if (!trackingBound) {
            getApplicationContext().startService(new Intent(this, TrackingService.class));
            getApplicationContext().bindService(new Intent(this, TrackingService.class), trackingConnection, Context.BIND_AUTO_CREATE);
        }
        trackingBound = true;
    }

    public void startTransmitService()
    {
        if (!transmitBound) {
            getApplicationContext().startService(new Intent(this, TransmitService.class));
            getApplicationContext().bindService(new Intent(this, TransmitService.class), transmitConnection, Context.BIND_AUTO_CREATE);
        }
        transmitBound = true;
    }

    /**
     * Afterwards, onFlightData ignores samples and isTrackingActive returns false.
     */
    public void stopTrackingSession()
    {
        if (trackingLogger != null) {
            trackingLogger.stop();
        }
        trackingLogger = null;
    }

    public int[] getBandData()
    {
        return bandData;
    }

    public boolean isTrackingActive()
    {
        return trackingLogger != null;
    }

    /**
     * Uses the same package-and-activity split as startSession. An empty or unsplittable value is
     * skipped silently, a null lookup shows an alert and clears the setting, and
     * ActivityNotFoundException shows an alert but keeps the setting.
     */
    public final void launchCompanionApp()
    {
        String id = prefs.getCompanionApp();
        if (id.isEmpty())
            return;
        int split = id.lastIndexOf(' ');
        if (split <= 0)
            return;
        String packageName = id.substring(0, split);
        String activity = id.substring(split + 1, id.length());
        Intent intent = a.c.b.b_2.d0(getPackageManager(), packageName, activity);
        if (null == intent) {
            MessageUtil.showAlert(this, false, 0, "Companion app not found<br>" + packageName);
            prefs.setCompanionApp("");
        } else {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignore) {
                MessageUtil.showAlert(this, false, 0, "Failed to launch companion app<br>" + packageName);
            }
        }
    }

    /**
     * Mode 3 always applies, mode 1 only while flying and mode 2 only while not flying; any other
     * value gives false. This method reads the configured mode, while isIdleMode reads the active
     * mode.
     */
    public final boolean isSleepMode()
    {
        int mode = prefs.getConfiguredMode();
        return mode == 3
            || (flying && mode == 1)
            || (!flying && mode == 2);
    }

    /**
     * Applies the same rule as isSleepMode, but to the active mode instead of the configured one.
     */
    public final boolean isIdleMode()
    {
        int mode = prefs.getActiveMode();
        return mode == 3
            || (flying && mode == 1)
            || (!flying && mode == 2);
    }

    public final Notification buildNotification()
    {
        int icon;
        String message;
        // The channel is created only once per instance, on API 26 and later, with low importance
        // and private lock-screen visibility.
        if (notificationChannel == null && Build.VERSION.SDK_INT >= 26) {
            notificationChannel = new NotificationChannel("de.deacbwing.totalvario.beta", "Total Vario Beta", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("");
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification opens MainActivity in a new task as a launcher entry.
        PendingIntent launchActivity = PendingIntent.getActivity(this, 0, launchIntent, 0);
        // Operation mode 1 selects the paraglider icon and text, and any other value is treated as
        // hangglider; the text also depends on whether appState reports flying.
        if (prefs.getOperationMode() == 1) {
            icon = R.drawable.ic_pg_108;
            if (appState.isFlying()) {
                message = "Flying, paraglider mode";
            } else {
                message = "Paraglider mode, not flying";
            }
        } else {
            icon = R.drawable.ic_hg_108;
            if (appState.isFlying()) {
                message = "Flying, hangglider mode";
            } else {
                message = "Hangglider mode, not flying";
            }
        }
        if (Build.VERSION.SDK_INT >= 26) {
            a.c.b.d builder = new a.c.b.d(this, "de.deacbwing.totalvario.beta");
            builder.d(true);
            builder.l.icon = icon;
            builder.c("Total Vario Beta");
            builder.b(message);
            builder.g = 0;
            builder.i = "service";
            builder.f = launchActivity;
            return builder.a();
        } else {
            a.c.b.d builder = new a.c.b.d(this, null);
            builder.d(true);
            builder.l.icon = icon;
            builder.c("Total Vario Beta");
            builder.b(message);
            builder.g = 0;
            builder.f = launchActivity;
            return builder.a();
        }
    }

    /**
     * Registered in startSession. It restarts transmission when the adapter reaches STATE_ON or
     * STATE_OFF, ignores the turning states, and prints exceptions instead of letting them leave
     * onReceive.
     */
    public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (BluetoothAdapter.getDefaultAdapter() == null) {
                return;
            }
            try {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                        restartTransmit();
                    } else if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
                        restartTransmit();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Each CONNECTIVITY_ACTION broadcast posts CheckTrackAccount whatever the connectivity state,
     * and the event is skipped once onDestroy has cleared appState.
     */
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean noConnectivity;
            if (intent == null) {
                return;
            }
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (appState != null) {
                    appState.postEvent("CheckTrackAccount");
                }
            }
        }
    };
    /**
     * On connect, the transmit service is marked bound. With a confirmed install, BootReceiver is
     * enabled and the transmit service is promoted to foreground with notification id 2, separate
     * from this service's id 1, then restarted. Without confirmation, BootReceiver is disabled.
     * DONT_KILL_APP keeps the app process from being killed when the component state changes.
     */
    public final ServiceConnection transmitConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            MainService.this.transmitService = ((TransmitService.TransmitBinder) service).getService();
            MainService.this.transmitService.bound = true;
            if (MainService.this.transmitService.prefs.isInstallConfirmed()) {
                ComponentName receiver = new ComponentName(MainService.this.transmitService, BootReceiver.class);
                MainService.this.transmitService.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                if (Build.VERSION.SDK_INT >= 30) {
                    MainService.this.transmitService.startForeground(2, MainService.this.transmitService.createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    MainService.this.transmitService.startForeground(2, MainService.this.transmitService.createNotification());
                }
                MainService.this.transmitService.restart();
            } else {
                ComponentName receiver = new ComponentName(MainService.this.transmitService, BootReceiver.class);
                MainService.this.transmitService.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            MainService.this.transmitService = null;
        }
    };

    /**
     * The same waypoints are added to both the queue and the log under the worker's monitor, then
     * the worker is interrupted to wake it; after teardown this does nothing.
     */
    public void queueRecords(ArrayList<Waypoint> waypoints)
    {
        if (null != sendQueueThread) {
            synchronized (sendQueueThread) {
                sendQueueThread.waypointQueue.addAll(waypoints);
                sendQueueThread.waypointLog.addAll(waypoints);
            }
            sendQueueThread.interrupt();
        }
    }

    /**
     * Stopping and then starting makes a Bluetooth or preference change take effect; after
     * teardown this does nothing.
     */
    public void restartTransmit()
    {
        if (transmitHelper != null) {
            transmitHelper.stop();
            transmitHelper.start();
        }
    }

    /**
     * Gives the tracking service a back-reference to this service; an existing logger is handed
     * over so logging continues, and otherwise the service starts fresh.
     */
    public final ServiceConnection trackingConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            MainService.this.trackingService = ((TrackingService.TrackingBinder) service).getService();
            MainService.this.trackingService.mainService = MainService.this;
            if (MainService.this.trackingLogger != null) {
                MainService.this.trackingService.startLogging(trackingLogger);
            } else {
                MainService.this.trackingService.start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            MainService.this.trackingService = null;
        }
    };

    public class BinderHandle extends Binder
    {
        public BinderHandle()
        {
        }
    }
}
