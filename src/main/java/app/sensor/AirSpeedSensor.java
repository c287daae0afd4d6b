/*
 * Runs a background thread that records microphone audio in chunks and estimates the signal's
 * pitch by counting threshold crossings in the second half of each chunk. It scales that pitch
 * into a speed and hands the listener four things: speed, a status code, an amplitude sum and a
 * short sample snapshot. AirSpeedSensor controls the thread's lifetime. start replaces any running
 * SamplingThread and subscribes to settings changes, which make the thread re-read its settings
 * and wake up; stop ends the thread and unsubscribes. Every instance uses the one shared
 * AudioSampler, whose analysis data is guarded by AudioSampler.lock.
 */
package app.sensor;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import app.ballistics.FlightController;
import app.settings2.SettingsStore;
import app.callback.VaneWheelListener;
import c.b.a.callback.MessageListener;

public final class AirSpeedSensor implements MessageListener {
    /**
     * These statics copy values from the shared sampler and are rewritten by every constructor
     * call, always with the same values because only one AudioSampler exists.
     */
    public static long sampleRate;
    public static long holdTime;
    public static long clipLimit;
    final public SettingsStore prefs;
    final public AudioManager audioManager;
    final public AudioSampler sampleBuffer;

    public SamplingThread sampler = null;
    public VaneWheelListener listener = null;
    /**
     * Guards listener, so setListener never swaps it while deliver is calling it.
     */
    public final Object lock = new Object();

    public AirSpeedSensor(SettingsStore config, AudioManager audio) {
        prefs = config;
        audioManager = audio;

        // The first sensor built creates the sampler and all later ones reuse it, so they share
        // the same buffers and AudioRecord.
        if (AudioSampler.instance == null) {
            AudioSampler.instance = new AudioSampler();
        }
        sampleBuffer = AudioSampler.instance;

        long noiseThreshold = sampleBuffer.energyThreshold;
        AirSpeedSensor.clipLimit = sampleBuffer.clipLimit;
        AirSpeedSensor.holdTime = 200L;
        AirSpeedSensor.sampleRate = sampleBuffer.sampleRate;
    }

    /**
     * stopSampler runs first so this sensor has at most one SamplingThread, and a fresh Thread
     * object is built each time because a finished Java thread cannot be started again.
     */
    public synchronized void start() {
        stopSampler();
        sampler = new SamplingThread(sampleBuffer);
        prefs.addListener(this);
        sampler.start();
    }

    public void setListener(VaneWheelListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    public synchronized void stop() {
        stopSampler();
        prefs.removeListener(this);
    }

    @Override
    public synchronized void onMessage(String key) {
        // Only these four keys affect the thread. refreshSettings re-reads them and interrupts the
        // thread, so a change takes effect at once rather than after the current sleep, which can
        // last a day.
        if (key.equals("pref_speedSensorType") || key.equals("pref_speedSensorDebug")
                || key.equals("pref_enableAirSpeed") || key.equals("pref_clipFactor")) {
            if (sampler != null) {
                sampler.refreshSettings();
            }
        }
    }

    /**
     * Sets the stop flag, then interrupts to cut short any sleep, and waits at most 1000 ms. The
     * reference is cleared even if the thread is still running after that wait, and an interrupt
     * of the caller is swallowed.
     */
    public final void stopSampler() {
        if (sampler != null) {
            synchronized (sampler) {
                sampler.stopRequested = true;
            }
            sampler.interrupt();
            try {
                sampler.join(1000);
            } catch (InterruptedException ie) {
            }
            sampler = null;
        }
    }
    /**
     * An inner class, so it reads prefs, audioManager, listener and lock from the enclosing
     * sensor.
     */
    public class SamplingThread extends Thread {
        public final AudioSampler buffer;

        public SamplingThread(AudioSampler buf) {
            buffer = buf;
        }

        /**
         * The code from the latest pass: 1 means a pitch was measured; other values mark the step
         * that stopped the pass.
         */
        public int status = 0;
        public float pitchValue = Float.NaN;
        /**
         * Set from buffer.getAbsSum(), so it holds the summed sample magnitude, or 0 when no
         * result was produced, not a time.
         */
        public long timestamp = 0;
        public float speedValue = Float.NaN;
        public boolean stopRequested = false;
        public float gain = 0;
        /**
         * True only when the sensor type setting is 1 and air speed is enabled; while false, the
         * loop records nothing.
         */
        public boolean wiredHeadset = false;
        /**
         * Copied from the debug setting; when true the wired-device check below is skipped.
         */
        public boolean headsetPlugged = false;

        /**
         * Synchronized on the thread object. interrupt() wakes any sleep in run; when run itself
         * makes the first call, the thread interrupts itself, so its first sleep returns at once.
         */
        public synchronized void refreshSettings() {
            gain = prefs.getClipFactor();
            wiredHeadset = (prefs.getSpeedSensorType() == 1) && prefs.isEnableAirSpeed();
            boolean debug;
            synchronized (prefs) {
                debug = prefs.speedSensorDebug;
            }
            headsetPlugged = debug;
            interrupt();
        }

        public void run() {
            refreshSettings();
            while (!stopRequested) {
                boolean headsetOn;
                // Disabled: sleeps for a day, and in practice wakes only when refreshSettings or
                // stopSampler interrupts it.
                if (!wiredHeadset) {
                    try {
                        sleep(86400000);
                    } catch (InterruptedException e) {
                        /* empty */
                    }
                }
                if (wiredHeadset && audioManager != null) {
                    if (!headsetPlugged) {
                        // On API 23 and later, attached devices are scanned for a wired headset;
                        // older versions fall back to isWiredHeadsetOn.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
                            boolean foundHeadset = false;
                            for (AudioDeviceInfo device : devices) {
                                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                                    foundHeadset = true;
                                    break;
                                }
                            }
                            if (!foundHeadset) {
                                status = 7;
                                headsetOn = false;
                            } else {
                                headsetOn = true;
                            }
                        } else {
                            headsetOn = audioManager.isWiredHeadsetOn();
                            if (!headsetOn) {
                                status = 7;
                            }
                        }
                    } else {
                        // Debug mode treats the headset as present; the 7 set here is replaced by
                        // the recorder result further down.
                        status = 7;
                        headsetOn = true;
                    }
                } else {
                    status = 0;
                    headsetOn = false;
                }
                // With no input, the recorder is released so the microphone is free. A NaN reading
                // with the current status is delivered, and the thread rechecks after an
                // interruptible one-second pause.
                if (!headsetOn) {
                    // Audio Source not on
                    buffer.recording = false;
                    if (buffer.recorder != null) {
                        try {
                            buffer.recorder.stop();
                            buffer.recorder.release();
                        } catch (Exception re) {
                        }
                        buffer.recorder = null;
                    }
                    pitchValue = Float.NaN;
                    timestamp = 0;
                    deliver(Float.NaN, status, 0, null);
                    try {
                        sleep(1000);
                    } catch (InterruptedException re) {
                        /* empty */
                    }
                    continue;
                }

                // open the recorder and start recording
                int recordStatus;
                try {
                    // The recorder is kept open across passes and reused. The assignment only runs
                    // when it is null, because the || short-circuits. A new recorder that fails to
                    // initialise is released and the pass ends with status 5.
                    if (buffer.recorder != null || (buffer.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                            buffer.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            buffer.bufferSize)).getState() == AudioRecord.STATE_INITIALIZED) {
                        // Recording is started only when needed, since a reused recorder is
                        // usually already running.
                        if (buffer.recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            buffer.recorder.startRecording();
                        }
                        buffer.recording = true;
                        recordStatus = 1;
                    } else {
                        AudioRecord failed = buffer.recorder;
                        buffer.recorder = null;
                        failed.release();
                        recordStatus = 5;
                    }
                } catch (Exception re) {
                    recordStatus = 5;
                }
                status = recordStatus;

                // fill one chunk of the sample buffer
                if (status == 1) {
                    // 11 survives only when recording has been switched off, either before reading
                    // or during it.
                    int captureStatus = 11;
                    if (buffer.recording) {
                        int readStatus = 5;
                        int offset = 0;
                        // Reads until chunkSize samples are in, pausing 100 ms after each partial
                        // read. A full chunk gives 1 and a zero-length read gives 4. An error code
                        // or exception gives 5, because read keeps its ERROR_INVALID_OPERATION
                        // default.
                        while (true) {
                            int total = buffer.chunkSize;
                            if (offset < total) {
                                AudioRecord recorder = buffer.recorder;
                                if (recorder != null) {
                                    int read = AudioRecord.ERROR_INVALID_OPERATION;
                                    try {
                                        read = recorder.read(buffer.buffer, offset, total - offset);
                                    } catch (Exception re) {
                                    }
                                    if (buffer.recording) {
                                        if (read != AudioRecord.ERROR_INVALID_OPERATION
                                                && read != AudioRecord.ERROR_BAD_VALUE
                                                && read != AudioRecord.ERROR_DEAD_OBJECT
                                                && read != AudioRecord.ERROR && read >= 0) {
                                            if (read != 0) {
                                                offset += read;
                                                if (offset < buffer.chunkSize) {
                                                    try {
                                                        sleep(100);
                                                    } catch (InterruptedException ie) {
                                                    }
                                                }
                                                continue;
                                            }
                                            readStatus = 4;
                                        }
                                    } else {
                                        readStatus = 1;
                                    }
                                } else {
                                    readStatus = 1;
                                }
                            } else {
                                readStatus = 1;
                            }
                            if (buffer.recording) {
                                captureStatus = readStatus;
                            }
                            break;
                        }
                    }
                    status = captureStatus;
                }

                // estimate the pitch from zero crossings in the tail of the chunk
                if (status == 1) {
                    // Taken once, so a concurrent refreshSettings cannot change the gain halfway
                    // through the analysis.
                    float clipGain = gain;
                    int pitchStatus = 6;
                    try {
                        long sum;
                        short low;
                        short high;
                        int half;
                        // The tail half, buffer[tailLength..chunkSize), is copied into samples
                        // under the shared lock, so getSamples, getAbsSum and getPitch never see a
                        // half-written pass. At 22050 Hz these are indices 2205 to 4409.
                        synchronized (AudioSampler.lock) {
                            buffer.absSum = 0;
                            sum = 0;
                            low = 0;
                            high = 0;
                            int n = 0;
                            while (true) {
                                half = buffer.halfChunk;
                                if (n >= half) {
                                    break;
                                }
                                int index = buffer.tailLength + n;
                                if (index >= buffer.chunkSize) {
                                    break;
                                }
                                short sample = buffer.buffer[index];
                                buffer.samples[n] = sample;
                                buffer.absSum += (long) Math.abs(sample);
                                sum += (long) sample;
                                // high and low start at 0, so high is never negative and low never
                                // positive.
                                if (sample > high) {
                                    high = sample;
                                } else if (sample < low) {
                                    low = sample;
                                }
                                n++;
                            }
                        }
                        // The mean (DC offset) is removed from the peaks and from every window
                        // level below.
                        long mean = sum / half;
                        // Example: high 5000, mean 0 and gain 0.1 give upper 500 and upperEdge
                        // 1000.
                        int upper = (int) ((int) (high - mean) * clipGain);
                        int lower = (int) ((int) (low - mean) * clipGain);
                        // Floors the band at ±200, so a nearly silent chunk still needs levels
                        // beyond ±400 to count as a crossing.
                        if (upper < 200) {
                            upper = 200;
                        }
                        if (lower > -200) {
                            lower = -200;
                        }
                        int upperEdge = (int) (upper * 2.0f);
                        int lowerEdge = (int) (lower * 2.0f);
                        int step = 0;
                        int risingFaults = 0;
                        int fallingFaults = 0;
                        int risingCount = 0;
                        int fallingCount = 0;
                        boolean above = false;
                        boolean below = false;
                        int previous = 0;
                        // step makes the windows non-overlapping: a level is computed at pos =
                        // windowSize-1, 2·windowSize-1 and so on. pos-back therefore never goes
                        // below 0. With windowSize 2 at 22050 Hz, positions 1, 3, 5 each average
                        // two samples.
                        for (int pos = 0; pos < buffer.halfChunk; pos++) {
                            step++;
                            if (step >= buffer.windowSize) {
                                int total;
                                int width;
                                synchronized (AudioSampler.lock) {
                                    int back = 0;
                                    total = 0;
                                    while (true) {
                                        width = buffer.windowSize;
                                        if (back >= width) {
                                            break;
                                        }
                                        total += buffer.samples[pos - back];
                                        back++;
                                    }
                                }
                                int level = (int) (total / width - mean);
                                // silence levels inside the clip band
                                if (level < upper && level > lower) {
                                    // The zeros are written back into samples, so the snapshot
                                    // from getSamples shows these windows as silence.
                                    synchronized (AudioSampler.lock) {
                                        for (int back = 0; back < buffer.windowSize; back++) {
                                            buffer.samples[pos - back] = 0;
                                        }
                                        level = 0;
                                    }
                                }
                                // A fault is a return past the same edge after the level fell to
                                // zero or below (or rose to zero or above) without reaching the
                                // opposite edge. Any fault ends the pass with status 9.
                                if (above && previous <= 0 && level > upperEdge) {
                                    risingFaults++;
                                }
                                if (below && previous >= 0 && level < lowerEdge) {
                                    fallingFaults++;
                                }
                                // Hysteresis: only a move from below to above, or above to below,
                                // is counted. The first edge reached merely sets the state.
                                if (!below && level < lowerEdge) {
                                    if (above) {
                                        fallingCount++;
                                    }
                                    above = false;
                                    below = true;
                                }
                                if (!above && level > upperEdge) {
                                    if (below) {
                                        risingCount++;
                                    }
                                    above = true;
                                    below = false;
                                }
                                previous = level;
                                step = 0;
                            }
                        }
                        // Checks run in order. Total magnitude under the threshold gives pitch 0
                        // and status 8. With no faults and rising and falling counts within 1 of
                        // each other, a pitch is computed. Counts further apart give 10; faults
                        // give 9.
                        if (buffer.absSum < buffer.energyThreshold) {
                            synchronized (AudioSampler.lock) {
                                buffer.pitch = 0.0f;
                                pitchStatus = 8;
                            }
                        } else if (risingFaults <= 0 && fallingFaults <= 0) {
                            if (Math.abs(risingCount - fallingCount) > 1) {
                                pitchStatus = 10;
                            } else {
                                synchronized (AudioSampler.lock) {
                                    // Each cycle gives one rising and one falling crossing.
                                    // Example at 22050 Hz: 10 + 10 crossings × 0.5 × 22050 / 2205
                                    // = 100 Hz, which makes the speed 1.48 below.
                                    buffer.pitch = (risingCount + fallingCount) * 0.5f * buffer.sampleRate
                                            / buffer.halfChunk;
                                    pitchStatus = 1;
                                }
                            }
                        } else {
                            pitchStatus = 9;
                        }
                    } catch (Exception re) {
                        /* status stays at fatal error */
                    }
                    // An exception leaves 6 in place.
                    status = pitchStatus;
                }
                // Only statuses 1 and 8 deliver real values; every other status sends NaN speed
                // with a zero amplitude sum.
                if (status == 1) {
                    timestamp = buffer.getAbsSum();
                    pitchValue = buffer.getPitch();
                    speedValue = pitchValue * 0.0148f;
                } else if (status == 8) {
                    timestamp = buffer.getAbsSum();
                    pitchValue = buffer.getPitch();
                    speedValue = 0.0f;
                } else {
                    timestamp = 0;
                    pitchValue = Float.NaN;
                    speedValue = Float.NaN;
                }
                // The snapshot is taken on every pass. When analysis did not run, it holds samples
                // left from an earlier pass.
                short[] readSamples = buffer.getSamples();
                deliver(speedValue, status, timestamp, readSamples);
            }
            // Reached after stopSampler sets the flag; the recorder is stopped and released so the
            // microphone is not held.
            buffer.recording = false;
            if (buffer.recorder != null) {
                try {
                    buffer.recorder.stop();
                    buffer.recorder.release();
                } catch (Exception re) {
                }
                buffer.recorder = null;
            }
        }

        /**
         * Runs under the sensor's lock. A null listener drops the result, and a listener that is
         * not a FlightController throws ClassCastException.
         */
        public final void deliver(float speed, int sampleStatus, long ts, short[] samples) {
            synchronized (lock) {
                if (listener == null) return;
                ((FlightController) listener).onVaneWheel(speed, sampleStatus, ts, samples);
            }
        }

    }

}
