/*
 * Picks a recording rate of 22050 Hz, or else 44100 Hz, and derives from it every buffer size and
 * threshold the air speed analysis uses. It also holds the sample arrays, latest pitch, amplitude
 * sum and AudioRecord shared through the static instance. Getters copy data under the static lock.
 */
package app.sensor;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.util.Arrays;

public class AudioSampler {
    public static AudioSampler instance = null;
    public static final Object lock = new Object();
    public final long energyThreshold;
    public final long clipLimit;
    public final int sampleRate;
    public final int bufferSize;
    public final int windowSize;
    public final int chunkSize;
    public final int halfChunk;
    public final int snapshotLength;
    public final int tailLength;
    public final short[] buffer;
    public final short[] samples;
    public float pitch = 0;
    public long absSum = 0;
    public AudioRecord recorder = null;
    public boolean recording = false;

    public AudioSampler() {
        int rate = 0;
        // If neither rate passes the check, 44100 is used anyway.
        if (AudioSampler.isRateSupported(22050)) {
            rate = 22050;
        } else if (AudioSampler.isRateSupported(44100)) {
            rate = 44100;
        }
        if (rate > 0) {
            sampleRate = rate;
        } else {
            sampleRate = 44100;
        }
        bufferSize = sampleRate;
        // At 22050 Hz: windowSize 2, chunkSize 4410, halfChunk 2205, snapshotLength 220,
        // tailLength 2205. At 44100 Hz all of these double.
        windowSize = bufferSize / 11025;
        chunkSize = bufferSize / 5;
        halfChunk = chunkSize / 2;
        snapshotLength = chunkSize / 20;
        tailLength = chunkSize - halfChunk;
        buffer = new short[bufferSize];
        samples = new short[halfChunk];
        // 1000 per analysed sample, so a chunk whose average magnitude is under 1000 counts as
        // silent.
        energyThreshold = 1000 * halfChunk;
        clipLimit = 32767 * halfChunk;
        recording = false;
    }

    /**
     * getMinBufferSize returns a byte count or a negative error. The rate passes only when that
     * minimum is positive and no larger than the rate, which is the byte size later given to
     * AudioRecord.
     */
    public static boolean isRateSupported(int validIndex) {
        int bufferRate = -1;
        try {
            bufferRate = AudioRecord.getMinBufferSize(validIndex, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        } catch (Exception re) {
        }
        return (validIndex >= bufferRate) && (bufferRate > 0);
    }

    /**
     * Returns a copy of the first snapshotLength analysed samples, a tenth of samples.
     */
    public short[] getSamples() {
        short[] copy;
        synchronized (lock) {
            copy = Arrays.copyOf(samples, snapshotLength);
        }
        return copy;
    }

    public long getAbsSum() {
        synchronized (lock) {
            return absSum;
        }
    }

    public float getPitch() {
        synchronized (lock) {
            return pitch;
        }
    }

}
