package app.audio.tone;

/**
 * Timer that periodically replays the current vario state.
 *
 * <p>This thread wakes every 500 ms and increments an internal counter, which
 * wraps after 255. Whenever the low six bits of the counter equal 40 it resets
 * the controller's {@link DialState} and passes it to
 * {@link ToneThread#applyParams(DialState, float)}.</p>
 */
public class PulseTimer extends Thread {
    // SoundController link
    public final SoundController mSoundCtr;

    // Ends run() when set.
    public boolean mStop = false;

    // Incremented every 500 ms
    public int mCounter = 0;

    /**
     * Creates the timer and stores a reference to the owning {@link SoundController}.
     *
     * @param soundCtr controller whose vario state is replayed
     */
    public PulseTimer(SoundController soundCtr) {
        // SoundController
        mSoundCtr = soundCtr;

        mStop = false;
        mCounter = 0;
    }

    /**
     * Main loop.
     * <p>Sleeps for 500 ms between iterations and stops once {@code mStop} is set.
     */
    @Override
    public void run() {
        while (true) {
            try {
                // An interrupt only shortens the current tick.
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                // ignore
            }
            // Check for end request
            boolean stop;
            // A stop request takes effect at the next tick, up to 500 ms later.
            synchronized (this) {
                stop = mStop;
            }
            if (stop) {
                return;
            }

            int counterValue;
            synchronized (this) {
                // The counter runs 1 to 255, then 0.
                if (++mCounter > 255) {
                    mCounter = 0;
                }
                counterValue = mCounter;
            }
            // Once every 64 ticks
            if ((counterValue & 63) == 40) {
                synchronized (mSoundCtr) {
                    if (mSoundCtr.synthThread != null) {
                        // Restores the state-0 values before replaying. ToneThread drops the call
                        // while paused, busy or in dial tone.
                        mSoundCtr.varioParams.reset();
                        mSoundCtr.synthThread.applyParams(mSoundCtr.varioParams, mSoundCtr.varioVolume);
                    }
                }
            }
        }
    }

    /**
     * Resets the internal counter to zero.
     */
    synchronized public void resetCounter() {
        mCounter = 0;
    }

}
