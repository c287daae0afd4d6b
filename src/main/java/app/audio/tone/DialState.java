/*
 * Converts a vario reading into a tone state from -3 to 3 plus the pitch, duration and interval
 * that ToneThread.applyParams copies into the player. load copies thresholds, zone switches,
 * ranges, curve indexes and the reversed flag from SettingsStore and derives the scales and clamp
 * range. update then clamps the reading, picks the next state against limits A to E, and writes
 * the tone fields. load has to run before update, because update reads only fields that load
 * fills.
 */
package app.audio.tone;

import android.os.SystemClock;

import app.math.InterpolationTable;
import app.settings2.SettingsStore;

public final class DialState {

    /**
     * 19360 equals 22 × 880, matching the 22f * freq scaling used to build pitch in update.
     */
    public int pitch = 19360;
    public int duration = 0;
    public int interval = 150;
    public int state = 0;
    public boolean changed = false;
    public long lastChange = 0L;
    public boolean prevReversed = false;

    /**
     * Five rows of three float pairs handed to the curve; update passes indexA, indexB or indexC
     * to curve.interpolate together with the clamped reading.
     */
    public final float[][][] presets = {
            {{2f, 2f}, {7f, 7f}, {9f, 9f}},
            {{2f, 3f}, {5.5f, 6.5f}, {9f, 9f}},
            {{2f, 4f}, {5f, 7f}, {9f, 9f}},
            {{2f, 5f}, {4.5f, 7.5f}, {9f, 9f}},
            {{2f, 6f}, {4f, 8f}, {9f, 9f}}
    };

    // Limits.
    public float limitA, limitB, limitC;
    public float limitD, limitE;

    // Pitch offsets and scales.
    public float offsetA, scaleA;
    public float offsetB, scaleB;
    public int offsetScale, offsetIndex;

    public float baseA, baseB;

    public boolean hasFirst, hasSecond, hasThird, hasFourth, hasFifth;
    public final InterpolationTable curve = new InterpolationTable(presets);

    public boolean reversed;
    public float minLimit, maxLimit;

    public int indexA;// for up
    public int indexB;// for down
    public int indexC;// for zone

    /**
     * Restores the neutral tone and stamps lastChange but leaves changed and prevReversed alone;
     * PulseTimer calls it before replaying the state.
     */
    public void reset() {
        pitch = 19360;
        duration = 0;
        interval = 3300;
        state = 0;
        lastChange = SystemClock.elapsedRealtime();
    }

    public void update(float vario) {
        // A NaN reading leaves every field as it was, so the previous tone keeps playing.
        if (Float.isNaN(vario)) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        // Example: with baseA = 5, maxLimit is 9, so a reading of 12 is treated as 9.
        float value = vario < minLimit ? minLimit : (vario > maxLimit ? maxLimit : vario);
        int next = state;

        // Branches are tried in order. A downward branch needs the current state at or above its
        // target, and an upward one needs it at or below. With limits falling from A to E, a value
        // exactly on limitB gives 0 from state 2 but 2 from state 0.
        if (value <= limitE) {
            next = -3;
        } else if (next >= -1 && value <= limitD && value > limitE) {
            next = -2;
        } else if (next >= 0 && value <= limitC && value > limitD) {
            next = -1;
        } else if (next >= 2 && value <= limitB && value > limitC) {
            next = 0;
        } else if (next >= 3 && value <= limitA && value > limitB) {
            next = 2;
        } else if (next <= -3 && value >= limitE && value < limitD) {
            next = -2;
        } else if (next <= -2 && value >= limitD && value < limitC) {
            next = -1;
        } else if (next <= -1 && value >= limitC && value < limitB) {
            next = 0;
        } else if (next <= 0 && value >= limitB && value < limitA) {
            next = 2;
        } else if (value >= limitA) {
            next = 3;
        }

        // Disabled zones fall back toward 0, one step at a time. Example: hasFirst false and
        // hasSecond true turns 3 into 2, which the next check keeps.
        if (next == 3 && !hasFirst) {
            next = hasSecond ? 2 : 0;
        }
        if (next == 2 && !hasSecond) {
            next = 0;
        }
        if (next == -3 && !hasFifth) {
            if (hasFourth) {
                next = -2;
            } else {
                next = hasThird ? -1 : 0;
            }
        }
        if (next == -2 && !hasFourth) {
            next = hasThird ? -1 : 0;
        }
        if (next == -1 && !hasThird) {
            next = 0;
        }

        // Within 1000 ms of the last change, a step from ±2 to ±3 is held at ±2.
        if (state == 2 && next == 3 && now - lastChange < 1000L) {
            next = 2;
        }
        if (state == -2 && next == -3 && now - lastChange < 1000L) {
            next = -2;
        }

        // Flipping the reversed flag also counts as a change and restamps lastChange, which
        // restarts the 1000 ms hold.
        changed = state != next;
        boolean rev = reversed;
        if (rev != prevReversed) {
            changed = true;
        }
        if (changed) {
            lastChange = now;
        }
        prevReversed = rev;
        state = next;

        if (next == 0) {
            pitch = 19360;
            duration = 0;
            interval = 3300;
            state = 0;
            return;
        }

        if (next == 3) {
            float cValue = curve.interpolate(indexA, value);
            float freq = cValue * scaleA + offsetA;
            // The cap keeps pitch at about 22 × 2004.5454 ≈ 44100; states 3 and 2 end up with
            // identical tone values.
            if (freq > 2004.5454f) {
                freq = 2004.5454f;
            }
            pitch = (int) (22f * freq);
            duration = 2860;
            interval = 3300;
            return;
        }

        if (next == 2) {
            float cValue = curve.interpolate(indexA, value);
            float freq = cValue * scaleA + offsetA;
            if (freq > 2004.5454f) {
                freq = 2004.5454f;
            }
            pitch = (int) (22f * freq);
            duration = 2860;
            interval = 3300;
            return;
        }

        if (next == -1) {
            // Reversed mode uses the third curve with offsetScale and offsetIndex, floored at
            // 6000, and has no silent gap because interval is 0.
            if (rev) {
                float cValue = curve.interpolate(indexC, value);
                pitch = (int) (cValue * offsetScale + offsetIndex);
                if (pitch < 6000) {
                    pitch = 6000;
                }
                duration = 1;
                interval = 0;
            } else {
                float cValue = curve.interpolate(indexB, value);
                float freq = cValue * scaleB + offsetB;
                // This floor gives a pitch of about 22 × 272.72726 ≈ 6000, the same floor as the
                // reversed branch.
                if (freq < 272.72726f) {
                    freq = 272.72726f;
                }
                pitch = (int) (22f * freq);
                duration = 7700;
                interval = 1100;
            }
            return;
        }

        if (next == -2) {
            float cValue = curve.interpolate(indexB, value);
            float freq = cValue * scaleB + offsetB;
            if (freq < 272.72726f) {
                freq = 272.72726f;
            }
            pitch = (int) (22f * freq);
            duration = 1;
            interval = 0;
            return;
        }

        if (next == -3) {
            float cValue = curve.interpolate(indexB, value);
            float freq = cValue * scaleB + offsetB;
            if (freq < 272.72726f) {
                freq = 272.72726f;
            }
            pitch = (int) (22f * freq);
            duration = 1;
            interval = 0;
        }
    }

    public void load(SettingsStore sound) {
        limitA = sound.getSharpUpOn();
        limitB = sound.getUpOn();
        limitC = sound.getPreThermalOn();
        limitD = sound.getDownOn();
        limitE = sound.getSharpDownOn();

        hasFirst = sound.isSharpUpEnabled();
        // These fields are read directly under the store's monitor, while the others go through
        // getters.
        synchronized (sound) {
            hasSecond = sound.upEnabled;
        }
        hasThird = sound.isPreThermalEnabled();
        synchronized (sound) {
            hasFourth = sound.downEnabled;
        }
        hasFifth = sound.isSharpDownEnabled();

        synchronized (sound) {
            baseA = sound.varioRangeUp;
        }
        synchronized (sound) {
            baseB = sound.varioRangeDown;
        }

        synchronized (sound) {
            indexA = sound.varioLiftGainType;
        }
        synchronized (sound) {
            indexB = sound.varioSinkGainType;
        }
        synchronized (sound) {
            indexC = sound.varioTrickleGainType;
        }

        synchronized (sound) {
            reversed = sound.trickleMode;
        }
        // Example: baseA = 5 gives scaleA ≈ 124.01, and baseB = 5 gives minLimit = -9.
        scaleA = 620.0540f / baseA;
        scaleB = 165.37201f / baseB;
        maxLimit = baseA + 4f;
        minLimit = -(baseB + 4f);
    }
}
