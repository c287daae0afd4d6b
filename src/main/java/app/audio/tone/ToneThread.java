package app.audio.tone;

import android.media.AudioManager;

import app.math.VarioUtils;
import app.settings2.AppState;
import app.settings2.SettingsStore;

/**
 * Worker thread that drives the tone generator.
 *
 * <p>This class is responsible for:
 * <ul>
 *   <li>Applying the vario {@link DialState} to the tone engine.</li>
 *   <li>Reacting to dial tone and busy tone requests.</li>
 *   <li>Pacing output between tones.</li>
 *   <li>Rebuilding the underlying {@link TonePlayer} when requested.</li>
 * </ul>
 *
 * <p><strong>Threading model:</strong> other threads set state using the
 * public methods (protected by an internal lock) and then interrupt
 * this thread to apply updates quickly. The loop runs until {@code mStop}
 * becomes {@code true}.
 */
public class ToneThread extends Thread {
    /** Milliseconds per second. */
    private static final int MS_PER_SECOND = 1000;

    /** Multiplier used to derive the wait after each tone. */
    private static final int MASTER_DELAY = 500;

    /** Dial tone low frequency. */
    private static final int LOW_FREQ = 3300;

    /** Dial tone high frequency. */
    private static final int HIGH_FREQ = 1320;

    /** Dial tone primary frequency. */
    private static final int BASE_FREQ = 880;

    /** Default tone rate. */
    private static final int DEFAULT_SAMPLE_RATE = 22050;

    /** Audio manager used for volume control. */
    public final AudioManager mAudio;

    /** Application settings store. */
    public final SettingsStore mSound;

    // --- Sound engine state ---

    /** Tone rate passed to the player. */
    public int mToneRate = DEFAULT_SAMPLE_RATE;

    /** High frequency value passed to the player. */
    public int mToneHighFreq = 0;

    /** Low frequency value passed to the player. */
    public int mToneLowFreq = 0;

    /** Mixer block size passed to {@link TonePlayer}. */
    public final int mMixBufSize;

    /** Mixer depth passed to {@link TonePlayer}. */
    public final int mMixBufDepth;

    /** Third engine parameter passed to {@link TonePlayer}. */
    public final int mPrevVolume;

    /** Vario state index passed to the player. */
    public int mIndex = 0;

    /** Tone-engine ready flag. */
    public boolean mBalanceReady = false;

    // --- Busy mode state ---

    /** Whether busy mode is active. */
    public boolean mBusyReady = false;

    // --- Dialtone mode state ---

    /** Whether dial tone mode is active. */
    public boolean mCheckingLevel = false;

    /** Whether the vario state is reversed. */
    public boolean mReversed = false;

    /** Thread stop flag. */
    public boolean mStop = false;

    /**
     * When true, force a rebuild of {@link TonePlayer} so new settings take effect.
     */
    public boolean mPlayerNeedsReset = false;

    /**
     * Temporary pause flag. While set, vario updates are ignored.
     */
    public boolean mPause = false;

    /** Current output level (gain). */
    public float mLevel = 0.0F;

    /**
     * Concrete tone engine instance. May be recreated when settings change.
     */
    public TonePlayer mWave = null;

    /**
     * Monitor object used to synchronize updates to shared state.
     */
    public final Object synchWave = new Object();

    /**
     * Creates the tone worker thread.
     *
     * @param audio audio manager used for volume control
     * @param sound application settings store
     * @param prefs snapshot store (not used by this class)
     * @param mixBufSize mixer block size (passed into {@link TonePlayer})
     * @param mixBufDepth mixer depth (passed into {@link TonePlayer})
     * @param prevVolume third engine parameter (passed into {@link TonePlayer})
     */
    public ToneThread(AudioManager audio, SettingsStore sound, AppState prefs, int mixBufSize, int mixBufDepth, int prevVolume) {
        mAudio = audio;
        mSound = sound;
        mMixBufSize = mixBufSize;
        mMixBufDepth = mixBufDepth;
        mPrevVolume = prevVolume;
    }

    /**
     * Applies a new vario state and level and wakes the worker.
     *
     * <p>Ignored while the engine is not ready, in dial or busy mode, or paused.
     *
     * @param state vario state to play
     * @param level output level
     */
    public void applyParams(DialState state, float level) {
        // Vario updates are dropped until run() has built the player, while dial tone or busy mode
        // owns the engine, and while pause() is sleeping. That includes every pacing wait after a
        // tone.
        synchronized (synchWave) {
            if (!mBalanceReady || mCheckingLevel || mBusyReady || mPause) {
                return;
            }
            // DialState fields map onto the engine fields: pitch to the tone rate, duration to
            // mToneHighFreq, interval to mToneLowFreq.
            mIndex = state.state;
            mLevel = level;
            mToneRate = state.pitch;
            mToneHighFreq = state.duration;
            mToneLowFreq = state.interval;
            mReversed = state.prevReversed;
        }
        // Runs outside the lock. If run() is not sleeping yet, the interrupt flag stays set and
        // its next sleep returns at once, so the update is not lost. If run() is in a pacing
        // pause, that pause ends early.
        interrupt();
    }

    /**
     * Stops all tracks and plays a short closing beep.
     *
     * @param gain output level
     */
    public final void playShutdownBeep(float gain) {
        // Requires run() to have created the player; while mWave is still null the synchronized
        // block throws NullPointerException.
        TonePlayer wave = mWave;
        synchronized (wave) {
            wave.stopAllTracks();
            wave.pauseTrackC();
            wave.pauseTrackA();
            // Once the beep track runs it is only retuned, not started again.
            if (wave.lowPlaying) {
                wave.setPlaybackSpeed(9000, gain);
            } else {
                int totalSlots = wave.toneData.mTotalSlots;
                wave.playTrack(wave.trackLow, gain, 9000, 0, totalSlots, 0, 0);
                wave.lowPlaying = true;
            }
        }
        // Holds the beep for 600 ms, and mPause blocks vario updates meanwhile.
        pause(600);
        mWave.pauseTrackA();
    }

    /**
     * Sleeps for the given time while the pause flag is set.
     *
     * <p>This does not stop the worker thread.
     *
     * @param milliseconds how long to pause before clearing the internal flag
     */
    public final void pause(long milliseconds) {
        // Only the flag is set under the lock; the sleep runs outside it so setters are not
        // blocked. An interrupt ends the sleep early, and the flag is still cleared.
        synchronized (synchWave) {
            mPause = true;
        }
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // keep the request pending so the worker's next sleep returns at once
            Thread.currentThread().interrupt();
        }
        synchronized (synchWave) {
            mPause = false;
        }
    }

    /**
     * Requests a rebuild of {@link TonePlayer} on the worker thread.
     *
     * <p>This does not rebuild immediately; it sets {@code mPlayerNeedsReset} so
     * the work happens on the worker thread the next time it wakes.
     */
    public void resetPlayer() {
        // Does not interrupt, so the rebuild happens at the next wake-up caused by some other
        // request.
        synchronized (synchWave) {
            mPlayerNeedsReset = true;
        }
    }

    /**
     * Requests dial tone mode changes.
     *
     * @param on enable or disable dial tone mode
     * @param startLevel level to play at
     * @param frequency frequency offset used to derive the tone rate
     */
    public void setDialTone(boolean on, float startLevel, float frequency) {
        synchronized (synchWave) {
            if (on) {
                mCheckingLevel = true;
                mIndex = 0;
                mLevel = startLevel;
                // Engine settings
                mToneRate = (int) ((frequency + 987.767F) * 22.0F);
                mToneHighFreq = HIGH_FREQ;
                mToneLowFreq = BASE_FREQ;

                // Wake the engine as soon as possible (avoids latency)
                interrupt();
            } else if (mCheckingLevel) {
                mCheckingLevel = false;
                mIndex = 0;
                mLevel = 0;
                mToneRate = DEFAULT_SAMPLE_RATE;
                mToneHighFreq = 0;
                mToneLowFreq = LOW_FREQ;
                // Wake the engine as soon as possible (avoids latency)
                interrupt();
            }
        }
    }

    /**
     * Requests busy mode changes or level updates.
     *
     * <p>Switching busy mode on is ignored while the engine is not ready or in
     * dial tone mode.
     *
     * @param on whether busy mode should be active
     * @param startLevel level to play at
     */
    public void setBusy(boolean on, float startLevel) {
        synchronized (synchWave) {
            if (!on && mBusyReady) {
                mBusyReady = false;
                mIndex = 0;
                mLevel = 0;
                mToneRate = DEFAULT_SAMPLE_RATE;
                mToneHighFreq = 0;
                mToneLowFreq = LOW_FREQ;
                // Wake the engine as soon as possible (avoids latency)
                interrupt();
            } else if (on && !mBusyReady) {
                // Refused without waking the thread before the engine is ready or during dial
                // tone.
                if (!mBalanceReady || mCheckingLevel) {
                    return;
                }
                mBusyReady = true;
                mIndex = 0;

                mLevel = startLevel;
                mToneRate = DEFAULT_SAMPLE_RATE;
                mToneHighFreq = 0;
                mToneLowFreq = LOW_FREQ;

                // Wake the engine as soon as possible (avoids latency)
                interrupt();
            } else if (on && mBusyReady) {
                // Update level
                mLevel = startLevel;
                // Wake the engine
                interrupt();
            }
        }
    }

    /**
     * Main worker loop. Sets up the engine, then repeatedly waits to be
     * interrupted and applies the dial tone, busy tone or vario state.
     */
    @Override
    public void run() {
        // Use the user's chosen stream
        int stream = mSound.getStream();
        // Locked volume is applied once at start, not after player rebuilds.
        if (mSound.isLockVolume()) {
            int volume = mSound.getVolumeForStream(stream);
            mAudio.setStreamVolume(stream, volume, 0);
        }
        // Create engine according to current settings
        mWave = new TonePlayer(mSound, mMixBufSize, mMixBufDepth, mPrevVolume);
        // Start-up plays track A for 600 ms, and any failure is swallowed so the thread still
        // becomes ready. mBalanceReady is set only afterwards, so vario and busy-on requests
        // arriving before then are dropped.
        try {
            float gain = VarioUtils.volumeGainFor(mSound.getGainSystem());
            mWave.playContinuous(gain, 0);
            pause(600);
            mWave.pauseTrackA();
        } catch (Exception ex) {
            // probably thrown because track fails to play
        }
        float oldLevel;
        boolean checkingActive;
        boolean busyActive;
        // Engine is set up
        synchronized (synchWave) {
            mBalanceReady = true;
            oldLevel = 0.0F;
            checkingActive = false;
            busyActive = false;
        }

        // Enter the run loop
        while (true) {
            synchronized (synchWave) {
                // Setting mStop does not wake the thread; without an interrupt it is seen only
                // when the day-long sleep ends.
                if (mStop) {
                    break;
                }
            }

            try {
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, which fits in an int. In practice
                // the thread waits here for an interrupt.
                Thread.sleep(MS_PER_SECOND * 60 * 60 * 24);
            } catch (InterruptedException ie) {
                // wake on update
            }

            float newLevel;
            boolean levelChanged;
            int varioState;
            int toneRate;
            int toneHigh;
            int toneLow;
            boolean reversed;
            boolean checking;
            boolean busy;

            // Values are copied under the lock so the audio calls below run without holding it.
            synchronized (synchWave) {
                if (mStop) {
                    break;
                }

                // snapshot
                newLevel = mLevel;
                // Compared with the previous pass; only busy mode uses this.
                levelChanged = oldLevel != newLevel;
                varioState = mIndex;
                toneRate = mToneRate;
                toneHigh = mToneHighFreq;
                toneLow = mToneLowFreq;
                reversed = mReversed;
                checking = mCheckingLevel;
                busy = mBusyReady;

                // Rebuild the player if asked
                if (mPlayerNeedsReset) {
                    stream = mSound.getStream();
                    // The old player is released before the new one is built. The whole rebuild
                    // runs under synchWave, so the setters block until it finishes.
                    mWave.release();
                    // 600 ms. pause() re-enters synchWave, which Java monitors allow.
                    pause(600);
                    mWave = new TonePlayer(mSound, mMixBufSize, mMixBufDepth, mPrevVolume);
                    mPlayerNeedsReset = false;
                }

                // Checked again because the rebuild takes at least 600 ms.
                if (mStop) {
                    break;
                }
            }

            // Leaving dial tone mode
            if (checkingActive && !checking) {
                mWave.pauseTrackC();
                synchronized (synchWave) {
                    checkingActive = false;
                }
            }

            // Dial tone is re-issued on every wake while active, which also applies level changes.
            if (checking) {
                mWave.playLooping(newLevel, toneRate, toneHigh, toneLow, -1);
                checkingActive = true;
            }

            // Leaving busy mode
            if (busyActive && !busy) {
                mWave.pauseTrackA();
                synchronized (synchWave) {
                    busyActive = false;
                }
            }

            // Dial tone takes precedence: busy is not started while dial tone is playing.
            if (busy && !checkingActive) {
                mWave.playContinuous(newLevel, -1);
                busyActive = true;
            }

            // Level changed while in busy mode
            if (busyActive && levelChanged) {
                mWave.playContinuous(newLevel, -1);
            }

            // Vario tone mode
            if (!checking && !busy) {
                mWave.playTone(varioState, newLevel, toneRate, toneHigh, -1, toneLow, reversed);
                // Wait in ms = toneHigh × 500 / toneRate, with integer division. Example: duration
                // 2860 at pitch 22000 gives 2860 × 500 / 22000 = 65 ms; duration 0 gives no wait.
                pause(toneHigh * MASTER_DELAY / toneRate);
            }

            oldLevel = newLevel;
        }

        // A stop interrupt kept by pause() is dropped, so the closing beep lasts its 600 ms
        Thread.interrupted();

        // Wrap up: stop all tracks
        mWave.stopAllTracks();
        mWave.pauseTrackC();
        mWave.pauseTrackA();

        // Exceptions from the beep are ignored so release() below still runs.
        try {
            playShutdownBeep(VarioUtils.volumeGainFor(mSound.getGainSystem()));
        } catch (Exception ex) {
            // ignore
        }

        // Now clear up the engine
        mWave.release();
    }
}
