/*
 * Holds shared app state: fixed storage paths under external storage, plus runtime flags for
 * flight, recording, replay, device link, QNH and warnings. Each flag has its own lock object.
 * getInstance hands out one shared instance built on the application context. Most setters compare
 * the new value under the field's lock and return early when it is unchanged; otherwise they
 * release the lock and call notifyStateChanged with an event code. The getters read under that
 * same lock. Notifications are posted to a main-looper Handler, so ProgressListener callbacks run
 * on the main thread after the setter has returned.
 */
package app.settings2;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import app.math.VarioUtils;
import c.b.a.callback.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

public final class AppState {

    /**
     * Evaluated once when the class loads; the static folders below are fixed names appended to
     * this path, and createDirectories does not make any of them.
     */
    public static final File externalDir = Environment.getExternalStorageDirectory();
    public static final File xcSoarDir =
            new File(externalDir.getAbsolutePath() + "/XCSoarData");
    public static final File xcTrackDir =
            new File(externalDir.getAbsolutePath() + "/XCTrack");
    public static final File lk8000Dir =
            new File(externalDir.getAbsolutePath() + "/LK8000");
    public static final File downloadDir =
            new File(externalDir.getAbsolutePath() + "/Download");
    public static final File downloadsDir =
            new File(externalDir.getAbsolutePath() + "/Downloads");
    public static final File documentsDir =
            new File(externalDir.getAbsolutePath() + "/Documents");
    /** Offers "Migrate FDR" in the file manager's FDR menu. */
    public static boolean migrateFdrEnabled = true;

    /**
     * Each entry includes its leading dot.
     */
    public static final String[] fileExtensions =
            new String[] { ".fdr", ".igc", ".gpx", ".ftx", ".cup", ".tpv" };

    /**
     * Unlike the static folders, this re-reads the external storage root on every call and returns
     * a new File; the seven getters below build on it, so their folders sit directly inside this
     * one.
     */
    public File getAppDir() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TotalVario");
    }

    public File getFlightbookDir() {
        return new File(getAppDir().getAbsolutePath() + "/Flightbook");
    }

    public File getPolarsDir() {
        return new File(getAppDir().getAbsolutePath() + "/Polars");
    }

    public File getCfgDir() {
        return new File(getAppDir().getAbsolutePath() + "/cfg");
    }

    public File getWaypointsDir() {
        return new File(getAppDir().getAbsolutePath() + "/Waypoints");
    }

    public File getIgcDir() {
        return new File(getAppDir().getAbsolutePath() + "/IGC");
    }

    public File getFdrDir() {
        return new File(getAppDir().getAbsolutePath() + "/FDR");
    }

    public File getGpxDir() {
        return new File(getAppDir().getAbsolutePath() + "/GPX");
    }

    /**
     * Gives a short display path. Canonical paths resolve symlinks and .. segments before the
     * prefix test. The app folder is tested first because it lies inside external storage. With
     * storage at /sdcard, /sdcard/TotalVario/IGC/a.igc gives TotalVario/IGC/a.igc and
     * /sdcard/Download/b.gpx gives SD/Download/b.gpx. A path under neither root comes back as its
     * full canonical path, and null gives an empty string.
     */
    public String relativePath(File file) {
        if (file == null) {
            return "";
        }

        try {
            String appDirPath = getAppDir().getCanonicalPath();
            String externalDirPath = Environment.getExternalStorageDirectory().getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (filePath.startsWith(appDirPath)) {
                return "TotalVario" + filePath.substring(appDirPath.length());
            } else if (filePath.startsWith(externalDirPath)) {
                return "SD" + filePath.substring(externalDirPath.length());
            }
            return filePath;
        } catch (IOException ex) {
            // Reached when resolving a canonical path fails; the absolute path is returned then,
            // with no TotalVario or SD prefix.
            return file.getAbsolutePath();
        }
    }

    /**
     * success stays true only if each mkdirs call returns true. &= does not short-circuit, so all
     * eight folders are still attempted after one returns false.
     */
    public boolean createDirectories() {
        boolean success = true;
        success &= getAppDir().mkdirs();
        success &= getFlightbookDir().mkdirs();
        success &= getPolarsDir().mkdirs();
        success &= getFdrDir().mkdirs();
        success &= getGpxDir().mkdirs();
        success &= getIgcDir().mkdirs();
        success &= getCfgDir().mkdirs();
        success &= getWaypointsDir().mkdirs();
        return success;
    }

    /**
     * Compares the file with the app folder and each of its seven subfolders through
     * VarioUtils.isSameFile, stopping at the first match; an IOException from a comparison
     * propagates to the caller.
     */
    public boolean isInAppFolder(File file) throws IOException {
        return VarioUtils.isSameFile(file, getAppDir())
                || VarioUtils.isSameFile(file, getCfgDir())
                || VarioUtils.isSameFile(file, getWaypointsDir())
                || VarioUtils.isSameFile(file, getFlightbookDir())
                || VarioUtils.isSameFile(file, getPolarsDir())
                || VarioUtils.isSameFile(file, getFdrDir())
                || VarioUtils.isSameFile(file, getGpxDir())
                || VarioUtils.isSameFile(file, getIgcDir());
    }

    /**
     * Creates the shared instance lazily under instanceLock. Only the first caller's context is
     * used, reduced to its application context so the instance keeps the long-lived one rather
     * than the caller's. Later calls return the same object and ignore their argument.
     */
    public static AppState getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance != null) {
                return instance;
            }
            instance = new AppState(context.getApplicationContext());
            return instance;
        }
    }

    public final Context context;
    /**
     * Bound to the main looper, so every Runnable posted by the notify methods runs on the main
     * thread, whichever thread changed the state.
     */
    public final Handler handler;

    public static AppState instance = null;
    public static final Object instanceLock = new Object();

    /**
     * A HashSet, so registering the same listener twice keeps one entry and it is called once per
     * event. Read and changed only under listenerLock.
     */
    public final HashSet<ProgressListener> listeners =
            new HashSet<>();

    /**
     * Public, so an instance can be built outside getInstance. Such an instance has its own fields
     * and listeners and shares only the static fields.
     */
    public AppState(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each getter below takes the lock its setter writes under, so a value written on one thread
     * is seen on another.
     */
    public boolean isFlying() {
        synchronized (flightStateLock) {
            return flying;
        }
    }

    public boolean isLiveTrackingActive() {
        synchronized (liveTrackingLock) {
            return liveTrackingActive;
        }
    }

    public boolean isRecordingActive() {
        synchronized (recordingLock) {
            return recordingActive;
        }
    }

    public String getReplayFile() {
        synchronized (replayLock) {
            return replayFile;
        }
    }

    public boolean isReplayPaused() {
        synchronized (replayLock) {
            return replayPaused;
        }
    }

    public int getReplaySpeed() {
        synchronized (replayLock) {
            return replaySpeed;
        }
    }

    public boolean isXcsoarConnected() {
        synchronized (xcsoarLock) {
            return xcsoarConnected;
        }
    }

    public int getSoundTestMode() {
        synchronized (soundTestLock) {
            return soundTestMode;
        }
    }

    public boolean isBuzzerOn() {
        synchronized (deviceAudioLock) {
            return buzzerOn;
        }
    }

    public float getQnh() {
        synchronized (qnhLock) {
            return qnh;
        }
    }

    public int getBlueflyVersion() {
        synchronized (versionLock) {
            return blueflyVersion;
        }
    }

    public int getDeviceType() {
        synchronized (deviceLock) {
            return deviceType;
        }
    }

    public boolean isPitotAnalysing() {
        synchronized (pitotCompLock) {
            return pitotAnalysing;
        }
    }

    public boolean isPitotVerifying() {
        synchronized (pitotCompLock) {
            return pitotVerifying;
        }
    }

    public boolean isDeviceConnected() {
        synchronized (deviceLock) {
            return deviceConnected;
        }
    }

    /**
     * index is used directly, so a value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public String getWarning(int index) {
        synchronized (warningLock) {
            return warnings[index];
        }
    }

    /**
     * Each field is read and written under the lock declared just before it. The exceptions:
     * blueflyVersion uses versionLock, recordingActive uses recordingLock, takeoffPositionKnown
     * uses flightStateLock. displayMode and updateIntervalMs have no lock.
     */
    public final Object deviceAudioLock = new Object();
    public boolean deviceAudioOff = false;
    public boolean buzzerOn = false;

    public final Object xcsoarLock = new Object();
    public boolean xcsoarConnected = false;

    public final Object pitotCompLock = new Object();
    public boolean pitotAnalysing = false;
    public boolean pitotVerifying = false;

    public final Object profileLock = new Object();
    public final Object activeItemsLock = new Object();

    public final HashSet<String> activeItems = new HashSet<>();

    public final Object replayLock = new Object();
    public String replayFile = "";
    public boolean replayPaused = false;
    public int replaySpeed = 1;

    public final Object qnhLock = new Object();
    /**
     * Both start as NaN and change only through setQnh and setQnhAltitude.
     */
    public float qnh = Float.NaN;
    public float qnhAltitude = Float.NaN;

    public final Object soundTestLock = new Object();
    public int soundTestMode = 0;

    public final Object deviceLock = new Object();
    public int blueflyVersion = 0;
    public int deviceType = 0;
    public boolean deviceConnected = false;

    public final Object liveTrackingLock = new Object();
    public boolean liveTrackingActive = false;
    public boolean recordingActive = false;

    public int displayMode = 1;

    public final Object flightStateLock = new Object();
    public boolean flying = false;
    public boolean takeoffPositionKnown = false;

    public int updateIntervalMs = 200;

    public final Object developerModeLock = new Object();
    public boolean developerMode = false;

    /**
     * Static, so shared by every instance. setDeveloperMode always writes all nine together with
     * developerMode.
     */
    public static boolean recording = false;
    public static boolean logging = false;
    public static boolean debugMode = false;
    public static boolean nightMode = false;
    public static boolean audioAlerts = false;
    public static boolean vibrateAlerts = false;
    public static boolean voiceAlerts = false;
    public static boolean autoStart = false;
    public static boolean autoStop = false;

    public final Object positionLock = new Object();

    /**
     * Start as NaN and are written together by setPosition under positionLock. There is no getter
     * here, so a reader must take positionLock itself to see all four from the same call.
     */
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    public float gpsAltitude = Float.NaN;
    public float baroAltitude = Float.NaN;

    /**
     * Guarded by xcsoarBoundLock in setXcsoarBound, apart from xcsoarConnected and its xcsoarLock.
     */
    public boolean xcsoarBound = false;

    /**
     * Event codes passed to onStateChanged. REPLAY_FILE_CHANGED shares the value 8 with
     * REPLAY_PAUSED_CHANGED, so a listener receiving 8 cannot tell which changed.
     */
    public static final int RECORDING_CHANGED = 6;
    public static final int LIVE_TRACKING_CHANGED = 7;
    public static final int REPLAY_PAUSED_CHANGED = 8;
    public static final int REPLAY_FILE_CHANGED = 8;
    public static final int REPLAY_SPEED_CHANGED = 9;
    public static final int FLYING_CHANGED= 10;
    public static final int SOUND_TEST_CHANGED = 1;
    public static final int BLUEFLY_VERSION_CHANGED = 3;
    public static final int DEVICE_TYPE_CHANGED = 4;
    public static final int WARNINGS_CHANGED = 11;
    public static final int DEVICE_CONNECTED_CHANGED = 2;
    public static final int XCSOAR_BOUND_CHANGED = 12;
    public static final int QNH_CHANGED = 14;
    public static final int DEVICE_AUDIO_CHANGED = 16;
    public static final int BUZZER_CHANGED = 17;

    public final Object warningLock = new Object();
    /**
     * Fixed length 4; setWarning and getWarning index into it directly.
     */
    public final String[] warnings = { "", "", "", "" };  // Warning 1-4

    /**
     * System screen brightness saved before the app applies its own; MainService.restoreBrightness
     * writes it back.
     */
    public final Object brightnessLock = new Object();
    public int savedBrightness = 128;
    public int savedBrightnessMode = 0;

    public final Object listenerLock = new Object();

    public final Object versionLock = new Object();
    public final Object recordingLock = new Object();
    public final Object xcsoarBoundLock = new Object();
    public final Object spareLock = new Object();

    /**
     * Posts one Runnable per listener to the main-thread Handler and returns at once, so callbacks
     * run later, in HashSet order, which is unspecified. The set is walked under listenerLock, so
     * addListener and removeListener cannot change it mid-loop. A listener removed after posting
     * still receives the call already queued. An exception from one listener is caught inside its
     * own Runnable, so the others still run.
     */
    public final void notifyStateChanged(final int state) {
        synchronized (listenerLock) {
            for (final ProgressListener listener : listeners) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onStateChanged(state);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
    }

    /**
     * true calls onItemAdded and false calls onItemRemoved.
     */
    public final void notifyItemChanged(final String item, final boolean addedOrRemoved) {
        // Posts and guards exactly as notifyStateChanged does; item and the flag are captured in
        // each Runnable, so each listener sees the values of this call.
        synchronized (listenerLock) {
            for (final ProgressListener listener : listeners) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (addedOrRemoved) {
                                listener.onItemAdded(item);
                            } else {
                                listener.onItemRemoved(item);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
    }

    /**
     * Waits for any notify loop holding listenerLock, so a listener added during one gets only
     * later events.
     */
    public void addListener(ProgressListener listener) {
        synchronized (listenerLock) {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that is not registered leaves the set unchanged.
     */
    public void removeListener(ProgressListener listener) {
        synchronized (listenerLock) {
            listeners.remove(listener);
        }
    }

    /**
     * Adding a duplicate sends nothing. The notification is sent after activeItemsLock is released, so
     * activeItemsLock and listenerLock are never held together here.
     */
    public void addActiveItem(String item) {
        synchronized (activeItemsLock) {
            if (activeItems.contains(item)) {
                return; // No need to notify
            }
            activeItems.add(item);
        }
        notifyItemChanged(item, true);
    }

    /**
     * Mirrors addActiveItem: removing an item that is absent sends nothing, and the event goes out
     * after activeItemsLock is released.
     */
    public void removeActiveItem(String item) {
        synchronized (activeItemsLock) {
            if (!activeItems.contains(item)) {
                return; // No need to notify
            }
            activeItems.remove(item);
        }
        notifyItemChanged(item, false);
    }

    public boolean isActiveItem(String item) {
        synchronized (activeItemsLock) {
            return activeItems.contains(item);
        }
    }

    /**
     * Turning developer mode off also clears all nine static flags, even ones set to true
     * elsewhere, since they are public. The lock covers only this write, not readers of the static
     * fields.
     */
    public void setDeveloperMode(boolean developerMode) {
        synchronized (developerModeLock) {
            this.developerMode = developerMode;
            AppState.recording = developerMode;
            AppState.logging = developerMode;
            AppState.debugMode = developerMode;
            AppState.nightMode = developerMode;
            AppState.audioAlerts = developerMode;
            AppState.vibrateAlerts = developerMode;
            AppState.voiceAlerts = developerMode;
            AppState.autoStart = developerMode;
            AppState.autoStop = developerMode;
        }
    }

    /**
     * Written under flightStateLock by setUpdatePending; nothing in this class reads it.
     */
    public boolean updatePending = false;

    /**
     * Cleared by DeviceLink on every link state change. Sends no notification.
     */
    public void setUpdatePending(boolean pending) {
        synchronized (flightStateLock) {
            updatePending = pending;
        }
    }

    /**
     * Stores the value even when unchanged and sends no event.
     */
    public void setTakeoffPositionKnown(boolean takeoffPositionKnown) {
        synchronized (flightStateLock) {
            this.takeoffPositionKnown = takeoffPositionKnown;
        }
    }

    /**
     * No change check and no event; every call overwrites all four values.
     */
    public void setPosition(double latitude, double longitude, float gpsAltitude, float baroAltitude) {
        synchronized (positionLock) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.gpsAltitude = gpsAltitude;
            this.baroAltitude = baroAltitude;
        }
    }

    /**
     * The setters below all follow this order. The compare and write happen under the lock, and an
     * unchanged value returns before any event. notifyStateChanged runs after the lock is
     * released, so listenerLock is never taken while a state lock is held. Two threads setting
     * different values may therefore deliver their events in either order.
     */
    public void setXcsoarBound(boolean state) {
        synchronized (xcsoarBoundLock) {
            if (state == xcsoarBound) return;    // No change has occurred
            xcsoarBound = state;
        }
        notifyStateChanged(XCSOAR_BOUND_CHANGED);
    }

    public void setQnhAltitude(float qnhAltitude) {
        synchronized (qnhLock) {
            this.qnhAltitude = qnhAltitude;
        }
    }

    /**
     * The argument is stored as blueflyVersion and read back by getBlueflyVersion; versionLock
     * guards it, not deviceLock.
     */
    public void setBlueflyVersion(int index) {
        synchronized (versionLock) {
            if (blueflyVersion == index) return;    // No change has occurred
            blueflyVersion = index;
        }
        notifyStateChanged(BLUEFLY_VERSION_CHANGED);
    }

    /**
     * deviceAudioOff has no getter here. It shares deviceAudioLock with buzzerOn, but each reports
     * its own event code.
     */
    public void setDeviceAudioOff(boolean state) {
        synchronized (deviceAudioLock) {
            if (state == deviceAudioOff) return;    // No change has occurred
            deviceAudioOff = state;
        }
        notifyStateChanged(DEVICE_AUDIO_CHANGED);
    }

    public void setBuzzerOn(boolean state) {
        synchronized (deviceAudioLock) {
            if (state == buzzerOn) return;    // No change has occurred
            buzzerOn = state;
        }
        notifyStateChanged(BUZZER_CHANGED);
    }

    public void setDeviceConnected(boolean state) {
        synchronized (deviceLock) {
            if (state == deviceConnected) return;    // No change has occurred
            deviceConnected = state;
        }
        notifyStateChanged(DEVICE_CONNECTED_CHANGED);
    }

    public void setFlying(boolean state) {
        synchronized (flightStateLock) {
            if (state == flying) return;    // No change has occurred
            flying = state;
        }
        notifyStateChanged(FLYING_CHANGED);
    }

    public void setReplayPaused(boolean state) {
        synchronized (replayLock) {
            if (state == replayPaused) return;     // No change
            replayPaused = state;
        }
        notifyStateChanged(REPLAY_PAUSED_CHANGED);
    }

    /**
     * Compared with equals, so a different String object with the same text sends no event.
     */
    public void setReplayFile(String name) {
        synchronized (replayLock) {
             if (replayFile.equals(name)) return;     // No change
            replayFile = name;
        }
        notifyStateChanged(REPLAY_FILE_CHANGED);
    }

    /**
     * Exact float comparison, so any difference, even 0.01, raises QNH_CHANGED.
     */
    public void setQnh(float qnh) {
        synchronized (qnhLock) {
            if (this.qnh == qnh) return;    // No change has occurred
            this.qnh = qnh;
        }
        notifyStateChanged(QNH_CHANGED);
    }

    /**
     * Raises RECORDING_CHANGED; the static recording flag written by setDeveloperMode is a
     * separate field and is not touched here.
     */
    public void setRecordingActive(boolean active) {
        synchronized (recordingLock) {
            if (recordingActive == active) return;    // No change has occurred
            recordingActive = active;
        }
        notifyStateChanged(RECORDING_CHANGED);
    }

    /**
     * Any int is accepted, zero or negative included; only equality with the current speed is
     * checked.
     */
    public void setReplaySpeed(int mode) {
        synchronized (replayLock) {
            if (replaySpeed == mode) return;     // No change
            replaySpeed = mode;
        }
        notifyStateChanged(REPLAY_SPEED_CHANGED);
    }

    public void setSoundTestMode(int mode) {
        synchronized (soundTestLock) {
            if (mode == soundTestMode) return;    // No change has occurred
            soundTestMode = mode;
        }
        notifyStateChanged(SOUND_TEST_CHANGED);
    }

    /**
     * index must be 0 to 3 and warning non-null. A change to any warning is reported as
     * WARNINGS_CHANGED.
     */
    public void setWarning(int index, String warning) {
        synchronized (warningLock) {
            // Setting a slot to the text it already holds returns here, so repeating the same
            // warning raises no event.
            if (warning.equals(warnings[index])) return;  // no change occurred
            warnings[index] = warning;
        }
        notifyStateChanged(WARNINGS_CHANGED);
    }

    public void setLiveTrackingActive(boolean available) {
        // Notifies listeners only when the value actually changes
        synchronized (liveTrackingLock) {
            if (available == liveTrackingActive) return;
            liveTrackingActive = available;
        }
        notifyStateChanged(LIVE_TRACKING_CHANGED);
    }

    /**
     * deviceType and deviceConnected share deviceLock but report DEVICE_TYPE_CHANGED and
     * DEVICE_CONNECTED_CHANGED separately.
     */
    public void setDeviceType(int index) {
        synchronized (deviceLock) {
            if (deviceType == index) return;    // No change has occurred
            deviceType = index;
        }
        notifyStateChanged(DEVICE_TYPE_CHANGED);
    }
}
