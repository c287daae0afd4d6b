/*
 * Runs a state machine over a stream of non-negative values. It enters state 1 on reaching
 * lowThreshold, state 2 after staying there longer than armTimeoutMs, state 3 on dropping to
 * highThreshold or below, and state 4, the detection, after settleMs more. Rising above
 * highThreshold in state 3 returns it to state 2.
 */
package app.ballistics;

public final class TakeoffDetector {

    public float highThreshold = 20 / 3.6f;
    public float lowThreshold = 24 / 3.6f;
    public long armTimeoutMs = 5000;
    public long settleMs = 0;

    public long startTime = 0;
    public long stopTime = 0;
    public int state = 0;
    public boolean enabled = false;

    /**
     * Disabled, NaN or negative input resets to state 0 and returns false. State 4 holds while the
     * value stays in (5, lowThreshold]; otherwise it drops to 0 once more than 500 has passed
     * beyond stopTime plus settleMs.
     */
    public boolean detect(float value, long time) {
        if (!enabled) {
            reset();
            return false;
        }
        if (Float.isNaN(value) || value < 0) {
            reset();
            return false;
        }
        if (state == 0) {
            // reset
            startTime = 0;
            stopTime = 0;
            if (value >= lowThreshold) {
                state = 1;
                startTime = time;
            }
        } else if (state == 1) {
            // starting to run
            if (value < lowThreshold) {
                state = 0;
            } else if ((time - startTime) > armTimeoutMs) {
                state = 2;
            }
        } else if (state == 2) {
            // armed
            if (value <= highThreshold) {
                state = 3;
                stopTime = time;
            }
        } else if (state == 3) {
            // stopping
            if (value > highThreshold) {
                state = 2;
            } else if ((time - stopTime) > settleMs) {
                state = 4;
            }
        } else if (state == 4) {
            // detection complete
            if ((value > 5) && (value <= lowThreshold)) {
                // still moving slowly: keep the detection
            } else if ((time - stopTime - settleMs) > 500) {
                state = 0;
            }
        } else {
            state = 0;
        }
        return state == 4;
    }

    public void reset() {
        state = 0;
        stopTime = 0;
        startTime = 0;
    }
}
