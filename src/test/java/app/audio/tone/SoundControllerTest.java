package app.audio.tone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import app.ballistics.FlightSample;
import app.bluetooth2.VarioLinkFixture;
import com.rennevik.totalvario.MainService;

/** SoundController as MainService starts it, playing through ShadowAudioTrack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundControllerTest.LoopPoints.class)
public class SoundControllerTest {

    /**
     * Keeps the loop points each track is given, which ShadowAudioTrack drops, and takes the
     * player's 16-bit wave table, so that the tracks are initialized and pause() works as on a device.
     */
    @Implements(AudioTrack.class)
    public static class LoopPoints extends ShadowAudioTrack {
        static final Map<AudioTrack, int[]> loops = new ConcurrentHashMap<>();
        @RealObject AudioTrack track;

        @Implementation
        protected int setLoopPoints(int start, int end, int count) {
            loops.put(track, new int[] {start, end, count});
            return AudioTrack.SUCCESS;
        }

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            return size;
        }
    }

    /** A frame with this climb and a valid position, as FlightController hands it on. */
    static FlightSample frame(float climb) {
        FlightSample sample = new FlightSample();
        sample.climbRate = climb;
        sample.locValid = true;
        return sample;
    }

    /** Hands the controller a frame with this climb and waits for the tone thread to take it. */
    static int[] toneFor(SoundController sound, float climb) throws Exception {
        FlightSample sample = frame(climb);
        ToneThread tone = sound.synthThread;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            sound.updateSound(sample, 0);
            synchronized (tone.synchWave) {
                if (tone.mIndex != 0 && tone.mToneRate == sound.varioParams.pitch && tone.mIndex == sound.varioParams.state) {
                    // pitch (playback rate) and the pacing wait in ms, as ToneThread computes it
                    return new int[] {tone.mToneRate, tone.mToneHighFreq * 500 / tone.mToneRate, tone.mIndex};
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("tone thread did not take the parameters");
    }

    @Test
    public void aClimbBeepsHigherAndFasterThanASink() throws Exception {
        VarioLinkFixture f = new VarioLinkFixture();
        f.prefs.setVarioSoundOn(true);
        f.prefs.setVarioAutoOff(false);
        // the weak-sink zone beeps (7700/1100) instead of the continuous strong-sink tone
        f.prefs.setPreThermalEnabled(true);
        f.prefs.setTrickleMode(false);
        MainService service = f.startService();
        SoundController sound = service.dataRecorder;
        assertNotNull("the device's sample rates must cover 6000..44100 Hz", sound.synthThread);

        int[] climb = toneFor(sound, 1f);
        // the up track beeps: it loops duration (2860) before and interval (3300) after the buffer's
        // centre, endlessly; read under the player's lock, as the service's own frames may switch it
        FlightSample up = frame(1f);
        int[][] loop = new int[2][];
        assertTrue(VarioLinkFixture.await(() -> {
            sound.updateSound(up, 0);
            TonePlayer wave = sound.synthThread.mWave;
            synchronized (wave) {
                loop[0] = wave.upPlaying ? LoopPoints.loops.get(wave.trackUp) : null;
                loop[1] = new int[] {wave.halfBuffer - 2860, wave.halfBuffer + 3300 - 1, -1};
            }
            return loop[0] != null;
        }));
        assertArrayEquals(loop[1], loop[0]);
        int[] sink = toneFor(sound, -0.5f);
        assertTrue(climb[2] > 0 && sink[2] < 0);
        assertTrue(climb[0] > sink[0]);
        assertTrue(climb[1] < sink[1]);
        f.stopService();
    }
}
