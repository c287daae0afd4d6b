package app.audio.tone;

import android.media.AudioManager;
import android.os.SystemClock;

import app.ballistics.FlightSample;
import c.b.a.callback.MessageListener;
import c.b.a.callback.ProgressListener;
import app.math.VarioUtils;
import app.settings2.AppState;
import app.settings2.DeviceCapabilities;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;

/**
 * SoundController - Variometer Sound/Tone Generator
 * 
 * A coordination shell that owns two composed objects:
 *   - ToneThread: audio output
 *   - PulseTimer: control thread whose counter is reset on each update
 * 
 * updateSound() pushes DialState parameters into the ToneThread.
 * 
 * Thread Safety:
 *   All public callbacks are synchronized on 'this' (SoundController lock).
 *   ToneThread has its own 'lock' object.
 */
public final class SoundController implements MessageListener, ProgressListener {

    /** Worker threads: both exist or neither does. */
    public ToneThread synthThread;

    public final AudioManager audioManager;
    public PulseTimer controlThread;

    /** Stream management */
    public boolean streamManaged;
    public boolean externalEnabled;
    public boolean varioSoundOn;
    public boolean varioAutoOff;
    public boolean flying;
    public boolean buzzerBound;
    public int streamVolume;
    public int streamType;
    public boolean deviceOn;

    /** Current target DialState, filled by updateSound(), consumed by ToneThread. */
    public final DialState varioParams;

    /** Volume levels */
    public float varioVolume;
    public float stallVolume;
    public float systemVolume;
    public float stallPitch;

    public boolean hasSpeed;
    public int speedMultiplier;
    public final SettingsStore prefs;
    public final AppState appState;
    public final DeviceCapabilities audioHelper;
    public final FlightSettings config;

    /** Last time the stream volume was pushed to AudioManager (monotonic ms). */
    public long lastVolumeSet;

    public SoundController(AppState state, FlightSettings config,
                           SettingsStore prefs, DeviceCapabilities hw,
                           AudioManager audioManager) {
        synthThread = null;
        controlThread = null;
        streamManaged = false;
        externalEnabled = false;
        varioSoundOn = false;
        varioAutoOff = false;
        flying = false;
        buzzerBound = false;
        streamVolume = 0;
        streamType = 0;
        deviceOn = false;
        varioParams = new DialState();
        varioVolume = 0f;
        stallVolume = 0f;
        systemVolume = 0f;
        stallPitch = 0f;
        hasSpeed = false;
        speedMultiplier = 1;
        lastVolumeSet = 0;

        this.audioManager = audioManager;
        this.appState = state;
        this.audioHelper = hw;
        this.prefs = prefs;
        this.config = config;
    }

    /**
     * Pushes new DialState parameters into the ToneThread for the given mode.
     */
    public synchronized void updateSound(FlightSample audioData, int thermalMode) {

        /* guard: both threads must be alive */
        if (synthThread == null) return;
        // Every public callback returns here until start() has created both threads, and again
        // after stopThreads(), so calls before start or after release do nothing.
        if (controlThread == null) return;

        // The auto-off branch further down reads this, so it must be set before the mode checks
        // return early.
        deviceOn = audioData.locValid;

        /* Re-apply the locked stream volume at most every 4 seconds */
        long nowMs = SystemClock.elapsedRealtime();
        // This runs only while the volume is locked. It puts the stored level back within about 4
        // s of any outside change. On the first call lastVolumeSet is 0, so it fires at once.
        if (streamManaged && nowMs >= lastVolumeSet + 4000) {
            lastVolumeSet = nowMs;
            audioManager.setStreamVolume(streamType, streamVolume, 0);
        }

        /* Mode 1: dial tone at stall volume */
        if (thermalMode == 1) {
            // The busy tone is switched off before the dial tone starts, so the two are never
            // requested together.
            synthThread.setBusy(false, 0f);
            synthThread.setDialTone(true, stallVolume, stallPitch);
            // Clearing the dial state here means a later switch to a vario mode starts from reset
            // parameters, not stale ones.
            varioParams.reset();
            controlThread.resetCounter();
            return;
        }

        /* Mode 2: busy tone at system volume */
        if (thermalMode == 2) {
            synthThread.setDialTone(false, 0f, stallPitch);
            synthThread.setBusy(true, systemVolume);
            varioParams.reset();
            controlThread.resetCounter();
            return;
        }

        /* Mode 4: vario tone for the sample's speed */
        if (thermalMode == 4) {
            synthThread.setDialTone(false, 0f, stallPitch);
            synthThread.setBusy(false, 0f);
            varioParams.update(audioData.trimValue);
            synthThread.applyParams(varioParams, varioVolume);
            controlThread.resetCounter();
            return;
        }

        /* Mode 5: test tone */
        if (thermalMode == 5) {
            synthThread.setDialTone(false, 0f, stallPitch);
            synthThread.setBusy(false, 0f);
            // offsetA is always loaded by the time this runs. start() holds this lock until
            // onMessage("") has set it. Example: a vario pitch setting of 0 gives offsetA 698.456
            // and pitch (int)(698.456 * 22) = 15366.
            varioParams.pitch = (int) (varioParams.offsetA * 22f);
            varioParams.duration = 2860;
            varioParams.interval = 3300;
            varioParams.state = 2;
            synthThread.applyParams(varioParams, varioVolume);
            controlThread.resetCounter();
            return;
        }

        // Normal vario handling needs a non-inverted sample and a display mode below 10. Anything
        // else falls through to the silent state at the end.
        if (!audioData.replayPaused && audioData.replaySpeed < 10) {

            if (audioData.stallAlarm) {
                synthThread.setDialTone(true, stallVolume, stallPitch);
                controlThread.resetCounter();
                return;
            }

            synthThread.setDialTone(false, 0f, stallPitch);
            synthThread.setBusy(false, 0f);

            // The first matching branch wins. Each silent branch resets and pushes the parameters
            // so the ToneThread hears silence. A loaded profile (hasSpeed) skips the
            // external-input and buzzer checks, but not the sound-off or auto-off checks.
            if (!varioSoundOn) {
                /* Vario sound is globally turned off */
                varioParams.reset();
                synthThread.applyParams(varioParams, varioVolume);
                controlThread.resetCounter();

            } else if (!externalEnabled && !hasSpeed) {
                /* No external input and no profile */
                varioParams.reset();
                synthThread.applyParams(varioParams, varioVolume);
                controlThread.resetCounter();

            } else if (flying && buzzerBound && !hasSpeed) {
                /* Buzzer bound while flying */
                varioParams.reset();
                synthThread.applyParams(varioParams, varioVolume);
                controlThread.resetCounter();

            } else if (varioAutoOff && !deviceOn) {
                /* Auto-off without a valid location */
                varioParams.reset();
                synthThread.applyParams(varioParams, varioVolume);
                controlThread.resetCounter();

            } else if (Float.isNaN(audioData.climbRate)) {
                /* No vario reading */
                varioParams.reset();
                // This is the only branch that leaves the PulseTimer counter untouched.
                synthThread.applyParams(varioParams, varioVolume);

            } else {
                /* Normal vario audio */
                varioParams.update(audioData.totalEnergyCompensation * audioData.totalEnergyFactor + audioData.climbRate);
                // The value passed to update() above is compensation * factor + climb. For example,
                // 2 * 0.5 + 1.0 gives 2.0.
                synthThread.applyParams(varioParams, varioVolume);
                controlThread.resetCounter();
            }
            return;
        }

        /* Vario tones are silenced in this state */
        synthThread.setDialTone(false, 0f, stallPitch);
        // Busy is cleared after the dial tone, as in modes 2, 4 and 5.
        synthThread.setBusy(false, 0f);
        varioParams.reset();
        synthThread.applyParams(varioParams, varioVolume);
        controlThread.resetCounter();
    }

    /** Stops both threads and waits for them to finish. */
    public final void stopThreads() {
        // The control thread stops first. Its flag is set under its own monitor, and the interrupt
        // wakes any wait or sleep.
        if (controlThread != null) {
            synchronized (controlThread) {
                controlThread.mStop = true;
                controlThread.interrupt();
            }
            // Each join is capped at 500 ms, so this blocks for at most about 1 s. The reference
            // is dropped even if the thread is still running.
            try { controlThread.join(500); } catch (InterruptedException ignored) {}
            controlThread = null;
        }
        if (synthThread != null) {
            // stopRequested is written under ToneThread's own lock, the same lock that guards
            // resetRequested.
            synchronized (synthThread.synchWave) {
                synthThread.mStop = true;
            }
            synthThread.interrupt();
            try { synthThread.join(500); } catch (InterruptedException ignored) {}
            synthThread = null;
        }
    }

    /**
     * Settings changed callback. An empty key reloads every setting.
     */
    @Override
    public synchronized void onMessage(String key) {

        // An empty key reloads every block below. A null key throws on isEmpty().
        if (synthThread == null) return;
        if (controlThread == null) return;

        if (key.isEmpty() || key.equals("pref_enableExternal") || key.equals("pref_firstStartDone")) {
            // External input counts only after first start is done, and only with either a
            // pressure sensor or the external preference.
            externalEnabled = (audioHelper.hasPressureSensor() || prefs.isEnableExternal())
                    && prefs.isFirstStartDone();
        }

        if (key.isEmpty() || key.equals("pref_buzzerBind")) {
            // buzzerBind and varioAutoOff are plain fields, so they are read under the prefs
            // monitor. The getters are called without it.
            synchronized (prefs) { buzzerBound = prefs.buzzerBind; }
        }

        if (key.isEmpty() || key.equals("pref_varioSoundOn")) {
            varioSoundOn = prefs.isVarioSoundOn();
        }

        if (key.isEmpty() || key.equals("pref_varioAutoOff")) {
            synchronized (prefs) { varioAutoOff = prefs.varioAutoOff; }
        }

        if (key.isEmpty() || key.equals("pref_soundScheme")
                || key.equals("pref_soundSharpUp") || key.equals("pref_soundSharpDown")) {
            /* Sound scheme settings changed - flag the ToneThread to reset */
            synchronized (synthThread.synchWave) {
                synthThread.mPlayerNeedsReset = true;
            }
        }

        if (key.isEmpty() || key.equals("pref_stream")) {
            streamType = prefs.getStream();
            streamManaged = prefs.isLockVolume();
            // When the volume is unlocked, the current system level is saved so a later lock
            // restores it. When locked, the saved level is applied immediately.
            if (!streamManaged) {
                /* Store the current system volume for this stream */
                prefs.setVolume(streamType, audioManager.getStreamVolume(streamType));
            } else {
                streamVolume = prefs.getVolumeForStream(streamType);
                audioManager.setStreamVolume(streamType, streamVolume, 0);
            }
            /* State change - restart track with new stream type */
            synthThread.resetPlayer();
        }

        // This block only refreshes the fields and does not touch AudioManager. updateSound()
        // applies the level on its next 4-second tick.
        if (key.isEmpty() || key.equals("pref_lockVolume")) {
            /* Sync locked volume on settings adjustment */
            streamType = prefs.getStream();
            streamVolume = prefs.getVolumeForStream(streamType);
            streamManaged = prefs.isLockVolume();
        }

        // The stored level is applied whether or not the volume is locked.
        if (key.isEmpty() || key.equals("pref_main_volume_media")
                || key.equals("pref_main_volume_alarm")) {
            /* Apply the stored volume for the stream */
            streamType = prefs.getStream();
            streamVolume = prefs.getVolumeForStream(streamType);
            audioManager.setStreamVolume(streamType, streamVolume, 0);
        }

        // gainReplay feeds all three volumes, so it is listed in each of the three blocks.
        if (key.isEmpty() || key.equals("pref_gainVario") || key.equals("pref_gainReplay")) {
            updateVarioVolume();
        }

        if (key.isEmpty() || key.equals("pref_gainStall") || key.equals("pref_gainReplay")) {
            updateStallVolume();
        }

        if (key.isEmpty() || key.equals("pref_stallPitch")) {
            stallPitch = prefs.getStallPitch();
        }

        if (key.isEmpty() || key.equals("pref_gainSystem") || key.equals("pref_gainReplay")) {
            updateSystemVolume();
        }

        if (key.isEmpty() || key.equals("pref_varioPitch")) {
            /* Vario pitch offset changed - adjust tone frequencies */
            float pitch = prefs.getVarioPitch();
            // Example: a pitch setting of 10 gives offsetA 708.456 and offsetB 669.255.
            varioParams.offsetA = 698.456f + pitch;
            varioParams.offsetB = pitch + 659.255f;
        }

        if (key.isEmpty()
                || key.equals("pref_sharpUpOn") || key.equals("pref_upOn")
                || key.equals("pref_preThermalOn") || key.equals("pref_downOn")
                || key.equals("pref_sharpDownOn")
                || key.equals("pref_sharpUpEnabled") || key.equals("pref_upEnabled")
                || key.equals("pref_preThermalEnabled") || key.equals("pref_downEnabled")
                || key.equals("pref_sharpDownEnabled")
                || key.equals("pref_varioRangeUp") || key.equals("pref_varioRangeDown")
                || key.equals("pref_varioLiftGainType") || key.equals("pref_varioSinkGainType")
                || key.equals("pref_varioTrickleGainType")
                || key.equals("pref_trickleMode")) {
            /* Vario audio configuration changed - reload DialState */
            varioParams.load(prefs);
        }
    }

    /** Starts the audio threads if the device supports the needed rate range. */
    public synchronized void start() {

        // Any running pair of threads is stopped first, so a repeated start never leaves orphans.
        stopThreads();

        /* Stream parameters */
        streamType = prefs.getStream();
        streamManaged = prefs.isLockVolume();
        streamVolume = prefs.getVolumeForStream(streamType);

        int[] audioConfig = audioHelper.getSupportedAudioConfig();
        int minimumRate = audioConfig[0];
        int maximumRate = audioConfig[1];
        // If the device range does not cover 6000..44100, start returns with both threads null and
        // no listeners registered. After that, every callback is a no-op.
        int nativeSamples = audioConfig[2];

        /* Check if the rate range covers 6000..44100 */
        if (6000 < minimumRate || 44100 > maximumRate) return;

        /* Round the buffer size down to a multiple of the native sample count */
        int factor = 22050 / nativeSamples;
        // Integer division rounds down. For example, 256 native samples give factor 86 and a
        // bufferSize of 22016. A native count of 0 throws ArithmeticException, and a count above
        // 22050 gives a bufferSize of 0.
        int bufferSize = nativeSamples * factor;

        /* Start both threads */
        synthThread = new ToneThread(audioManager, prefs, appState,
                                      minimumRate, maximumRate, bufferSize);
        synthThread.start();

        // Both threads must exist before onMessage("") below runs, or its guard would skip the
        // initial load.
        controlThread = new PulseTimer(this);
        controlThread.start();

        /* Register listeners */
        prefs.addListener(this);
        // Listeners are added after the threads exist. Callbacks from other threads block on this
        // lock until start returns.
        appState.addListener(this);

        /* Initialize state from current device settings */
        hasSpeed = !appState.getReplayFile().isEmpty();
        speedMultiplier = appState.getReplaySpeed();
        boolean overlay;
        synchronized (appState.deviceAudioLock) { overlay = appState.deviceAudioOff; }
        flying = overlay && appState.isDeviceConnected();
        synchronized (prefs) { buzzerBound = prefs.buzzerBind; }

        /* Initialize dial parameters from config */
        varioParams.offsetScale = config.varioTrickleScale;
        // The trickle scale and rate are set before onMessage("") runs varioParams.load().
        varioParams.offsetIndex = config.varioTrickleRate;

        /* Trigger initial load */
        onMessage("");
    }

    /**
     * State change callback.
     * 2, 16: flight state
     * 8: profile changed
     * 9: units mode changed (speed multiplier)
     */
    @Override
    public synchronized void onStateChanged(int event) {

        /* Guard: both threads must be alive */
        if (synthThread == null) return;
        if (controlThread == null) return;

        // Cases 8 and 9 recompute the gains because all three depend on hasSpeed and
        // speedMultiplier.
        switch (event) {
            case 2:
            case 16:
                boolean overlay;
                synchronized (appState.deviceAudioLock) { overlay = appState.deviceAudioOff; }
                flying = overlay && appState.isDeviceConnected();
                break;

            case 8:
                hasSpeed = !appState.getReplayFile().isEmpty();
                updateStallVolume();
                updateVarioVolume();
                updateSystemVolume();
                break;

            case 9:
                speedMultiplier = appState.getReplaySpeed();
                updateStallVolume();
                updateVarioVolume();
                updateSystemVolume();
                break;

            default:
                break;
        }
    }

    /**
     * Required by the listener interfaces; these events are ignored.
     */
    @Override
    public synchronized void onItemAdded(String item) {}

    @Override
    public synchronized void onItemRemoved(String item) {}

    /** Recalculates stall volume gain from config and speed. */
    public final void updateStallVolume() {
        // These methods are not synchronized themselves. They are called from synchronized
        // callbacks. An exception after the first assignment leaves the unmultiplied base gain in
        // place.
        try {
            int gain;
            synchronized (prefs) { gain = prefs.gainStall; }
            stallVolume = VarioUtils.volumeGainFor(gain);
            // The result is gain * replay gain * fastReplayGain when a profile is loaded and the
            // multiplier is above 1. With a multiplier of 1, the fast factor is skipped.
            if (hasSpeed) {
                stallVolume *= VarioUtils.volumeGainFor(prefs.getGainReplay());
                if (speedMultiplier > 1) {
                    stallVolume *= config.fastReplayGain;
                }
            }
        } catch (Exception ignored) {}
    }

    /** Recalculates vario volume gain from config and speed. */
    public final void updateVarioVolume() {
        try {
            int gain;
            synchronized (prefs) { gain = prefs.gainVario; }
            varioVolume = VarioUtils.volumeGainFor(gain);
            if (hasSpeed) {
                varioVolume *= VarioUtils.volumeGainFor(prefs.getGainReplay());
                if (speedMultiplier > 1) {
                    varioVolume *= config.fastReplayGain;
                }
            }
        } catch (Exception ignored) {}
    }

    /** Recalculates system volume gain from config and speed. */
    public final void updateSystemVolume() {
        try {
            systemVolume = VarioUtils.volumeGainFor(prefs.getGainSystem());
            if (hasSpeed) {
                systemVolume *= VarioUtils.volumeGainFor(prefs.getGainReplay());
                if (speedMultiplier > 1) {
                    systemVolume *= config.fastReplayGain;
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Full shutdown. Unregisters listeners and stops both threads.
     */
    public synchronized void release() {
        // Listeners are removed before the threads stop.
        appState.removeListener(this);
        prefs.removeListener(this);
        stopThreads();
    }
}
