package app.audio.tone;

import app.settings2.SettingsStore;

/**
 * Prebuilt waveform buffers used by the tone engine.
 * <p>
 * Each buffer is 16-bit PCM built from 22-sample cycles of a sine and of
 * shapes summed from its harmonics.
 * </p>
 */
public final class WaveTable {

    /** Configuration source for the sharpness settings. */
    public final SettingsStore mSound;

    // -------------------------------------------------------------------------
    // Generated waves
    // -------------------------------------------------------------------------

    /** Plain sine over the first half of the buffer. */
    public final short[] sine;

    /** Signed squared sine, every other cycle scaled by the right factor. */
    public final short[] sineLoud;

    /** Signed squared sine, every other cycle scaled by the left factor. */
    public final short[] sineSoft;

    /** First harmonic shape over the first half of the buffer. */
    public final short[] sineLag;

    /** Second harmonic shape, every other cycle scaled by the right factor. */
    public final short[] sineLead;

    /** First harmonic shape, every other cycle scaled by the left factor. */
    public final short[] sineTail;

    /** First harmonic shape at double frequency, on for 4 cycles out of 80. */
    public final short[] sineTrail;

    /** Sine at double frequency, on for 4 cycles out of 80. */
    public final short[] sineWide;

    /** Second harmonic shape in two slots, the later one at 4/3 frequency. */
    public final short[] sineSpread;

    /** Second harmonic shape in two slots, the earlier one at 4/3 frequency. */
    public final short[] sineEdge;

    public final int mFrameSize;
    public final int mSkewWindow;
    public final int mSlotA;
    public final int mSlotB;
    public final int mSlotC;
    public final int mSlotD;
    public final int mSlotE;

    /** Sum of all slot lengths. */
    public final int mTotalSlots;

    /** Sine table size constant (22). */
    private static final int SINE_TABLE_SIZE = 22;

    public final float[] sineTable = new float[SINE_TABLE_SIZE];
    public final float[] mAbsSine = new float[SINE_TABLE_SIZE];
    public final float[] mShapeTable = new float[SINE_TABLE_SIZE];
    public final float[] mShapeAltTable = new float[SINE_TABLE_SIZE];
    public final float[] mShapeSideTable = new float[SINE_TABLE_SIZE];

    public WaveTable(SettingsStore settings, int arraySize) {
        mSound = settings;

        // Set base data
        mFrameSize = arraySize;
        // Only the first half of each buffer is filled by cycles; Java zero-initialises the rest.
        mSkewWindow = arraySize / 2;

        // Integer division. Example: arraySize 1000 gives slots A to D of 40 samples each and E of
        // 160, 320 in total.
        int slotA = arraySize / 25;
        int slotB = arraySize / 25;
        int slotC = arraySize / 25;
        int slotD = arraySize / 25;
        int slotE = arraySize * 4 / 25;

        mSlotA = slotA;
        mSlotB = slotB;
        mSlotC = slotC;
        mSlotD = slotD;
        mSlotE = slotE;

        mTotalSlots = mSlotA + mSlotB + mSlotD + mSlotC + mSlotE;

        sine = new short[arraySize];
        sineLoud = new short[arraySize];
        sineSoft = new short[arraySize];
        sineLag = new short[arraySize];
        sineLead = new short[arraySize];
        sineTail = new short[arraySize];
        sineTrail = new short[arraySize];
        sineWide = new short[arraySize];
        sineSpread = new short[arraySize];
        sineEdge = new short[arraySize];

        // Setup sine and signed squared sine
        double w0 = 2 * Math.PI;
        for (int mPhase = 0; mPhase < SINE_TABLE_SIZE; mPhase++) {
            // 22 samples per cycle: entry k holds the sine of 2πk/22.
            sineTable[mPhase] = (float) Math.sin(mPhase * w0 / SINE_TABLE_SIZE);
            // Signed square: keeps the sign of the sine, in the range -1..1.
            mAbsSine[mPhase] = sineTable[mPhase] * Math.abs(sineTable[mPhase]);
        }

        // Setup first shape, normalised to -1..1
        float maxShape = 0;
        for (int mPhase = 0; mPhase < SINE_TABLE_SIZE; mPhase++) {
            // Index n × phase mod 22 reads the nth harmonic, and the added constant shifts it by
            // that many samples. Zero weights contribute nothing, so this shape is 80·h1 + 300·h3
            // + 40·h5.
            int _1 = 1 * mPhase + 0;
            int _2 = 2 * mPhase + 1;
            int _3 = 3 * mPhase + 2;
            int _4 = 4 * mPhase + 3;
            int _5 = 5 * mPhase + 4;
            int _6 = 6 * mPhase + 5;
            mShapeTable[mPhase] =
                    80 * sineTable[_1 % sineTable.length] +
                            0 * sineTable[_2 % sineTable.length] +
                            300 * sineTable[_3 % sineTable.length] +
                            0 * sineTable[_4 % sineTable.length] +
                            40 * sineTable[_5 % sineTable.length] +
                            0 * sineTable[_6 % sineTable.length];
            if (Math.abs(mShapeTable[mPhase]) > maxShape) {
                maxShape = Math.abs(mShapeTable[mPhase]);
            }
        }
        // Dividing by the peak magnitude makes the largest sample exactly ±1.
        for (int mPhase = 0; mPhase < SINE_TABLE_SIZE; mPhase++) {
            mShapeTable[mPhase] /= maxShape;
        }

        // Setup second shape, normalised to -1..1
        maxShape = 0;
        for (int mPhase = 0; mPhase < SINE_TABLE_SIZE; mPhase++) {
            int _1 = 1 * mPhase + 0;
            int _2 = 2 * mPhase + 1;
            int _3 = 3 * mPhase + 2;
            int _4 = 4 * mPhase + 3;
            int _5 = 5 * mPhase + 4;
            int _6 = 6 * mPhase + 5;
            mShapeAltTable[mPhase] =
                    110 * sineTable[_1 % sineTable.length] +
                            44 * sineTable[_2 % sineTable.length] +
                            70 * sineTable[_3 % sineTable.length] +
                            0 * sineTable[_4 % sineTable.length] +
                            100 * sineTable[_5 % sineTable.length] +
                            40 * sineTable[_6 % sineTable.length];
            if (Math.abs(mShapeAltTable[mPhase]) > maxShape) {
                maxShape = Math.abs(mShapeAltTable[mPhase]);
            }
        }
        for (int mPhase = 0; mPhase < SINE_TABLE_SIZE; mPhase++) {
            mShapeAltTable[mPhase] /= maxShape;
        }

        // Setup third shape, normalised to -1..1
        maxShape = 0;
        for (int mPhase = 0; mPhase < SINE_TABLE_SIZE; mPhase++) {
            int _1 = 1 * mPhase + 0;
            int _2 = 2 * mPhase + 1;
            int _3 = 3 * mPhase + 2;
            int _4 = 4 * mPhase + 3;
            int _5 = 5 * mPhase + 5;
            int _6 = 6 * mPhase + 4;
            int _7 = 7 * mPhase + 5;
            int _8 = 8 * mPhase + 6;
            mShapeSideTable[mPhase] =
                    0 * sineTable[_1 % sineTable.length] +
                            400 * sineTable[_2 % sineTable.length] +
                            0 * sineTable[_3 % sineTable.length] +
                            300 * sineTable[_4 % sineTable.length] +
                            0 * sineTable[_5 % sineTable.length] +
                            200 * sineTable[_6 % sineTable.length] +
                            0 * sineTable[_7 % sineTable.length] +
                            100 * sineTable[_8 % sineTable.length];
            if (Math.abs(mShapeSideTable[mPhase]) > maxShape) {
                maxShape = Math.abs(mShapeSideTable[mPhase]);
            }
        }
        for (int mPhase = 0; mPhase < SINE_TABLE_SIZE; mPhase++) {
            mShapeSideTable[mPhase] /= maxShape;
        }

        // Fill the first half of the buffers cycle by cycle; every other cycle
        // is scaled by the sharpness factors
        float factor = 0;
        // Sharpness settings are percentages: 30 gives factor 0.7, and 100 silences the scaled
        // cycles. Values over 100 give a negative factor that inverts those cycles.
        float factorLeft = 1 - mSound.getSoundSharpUp() / 100f;
        float factorRight = 1 - mSound.getSoundSharpDown() / 100f;
        // Whole cycles only. Example: arraySize 1000 gives 500 / 22 = 22 cycles, 484 samples;
        // indices 484 to 499 stay zero.
        int retCnt = mSkewWindow / SINE_TABLE_SIZE;
        int mNum = 0;
        for (int indRet = 0; indRet < retCnt; indRet++) {
            // factor alternates 1, 0, 1, ... The first, third, ... cycles play unscaled; the
            // second, fourth, ... take the left or right factor.
            factor = 1.0f - factor;
            float factL = factor == 1 ? 1f : factorLeft;
            float factR = factor == 1 ? 1f : factorRight;
            for (int i = 0; i < SINE_TABLE_SIZE; i++) {
                // i is never negative here, so only the first branch runs.
                sine[mNum] = toPcm16(i >= 0 ? sineTable[i % SINE_TABLE_SIZE] : -sineTable[-i % SINE_TABLE_SIZE]);
                sineLag[mNum] = toPcm16(shapeAt(i));
                sineLoud[mNum] = toPcm16((i >= 0 ? mAbsSine[i % SINE_TABLE_SIZE] : -mAbsSine[-i % SINE_TABLE_SIZE]) * factR);
                sineSoft[mNum] = toPcm16((i >= 0 ? mAbsSine[i % SINE_TABLE_SIZE] : -mAbsSine[-i % SINE_TABLE_SIZE]) * factL);
                sineLead[mNum] = toPcm16(shapeAltAt(i) * factR);
                sineTail[mNum] = toPcm16(shapeAt(i) * factL);
                mNum++;
            }
        }

        // Double-frequency cycles for the first 4 of every 80 cycles, silence otherwise
        int mSteep = 0;
        // Writes whole 22-sample cycles that start below mSkewWindow, so the last one may run up
        // to 21 samples past it. Example: arraySize 1000 fills indices 0 to 505. An arraySize of
        // 41 or more keeps these writes in bounds.
        for (int indRet = 0; indRet < mSkewWindow; indRet += SINE_TABLE_SIZE) {
            // The 80-cycle pattern needs 1760 samples in mSkewWindow to repeat; smaller buffers
            // get only the first four cycles.
            if (mSteep < 4) {
                for (int i = 0; i < SINE_TABLE_SIZE; i++) {
                    int mIndex = i + indRet;
                    // Doubling the index fits two cycles into 22 samples.
                    sineTrail[mIndex] = toPcm16(shapeAt(2 * i));
                    sineWide[mIndex] = toPcm16(2 * i >= 0 ? sineTable[2 * i % SINE_TABLE_SIZE] : -sineTable[-2 * i % SINE_TABLE_SIZE]);
                }
            } else {
                for (int i = 0; i < SINE_TABLE_SIZE; i++) {
                    int mIndex = i + indRet;
                    sineTrail[mIndex] = 0;
                    sineWide[mIndex] = 0;
                }
            }
            mSteep++;
            if (mSteep >= 80) {
                mSteep = 0;
            }
        }

        // Two slots of the second shape, after slot A and after slots A, B and D
        int currentPos = mSlotA;
        for (int i = 0; i < mSlotB; i++) {
            sineSpread[i + currentPos] = toPcm16(shapeAltAt((int) (i)));
        }
        for (int i = 0; i < mSlotC; i++) {
            int xpos = mSlotB;
            int opos = mSlotD;
            // 4 × i / 3 in integers steps 0, 1, 2, 4, 5, 6, 8, ... This skips every fourth index,
            // giving 4/3 frequency.
            sineSpread[i + xpos + opos + currentPos] = toPcm16(shapeAltAt((int) (4 * i / 3)));
        }

        currentPos = mSlotA;
        // sineEdge uses the same two ranges with the two rates swapped.
        for (int i = 0; i < mSlotB; i++) {
            sineEdge[i + currentPos] = toPcm16(shapeAltAt((int) (4 * i / 3)));
        }
        for (int i = 0; i < mSlotC; i++) {
            int xpos = mSlotB;
            int opos = mSlotD;
            sineEdge[i + xpos + opos + currentPos] = toPcm16(shapeAltAt(i));
        }

    }

    public final float shapeAt(int i) {
        return i >= 0 ? mShapeTable[i % SINE_TABLE_SIZE] : -mShapeTable[-i % SINE_TABLE_SIZE];
    }

    public final float shapeAltAt(int i) {
        return i >= 0 ? mShapeAltTable[i % SINE_TABLE_SIZE] : -mShapeAltTable[-i % SINE_TABLE_SIZE];
    }

    public final short toPcm16(float unit) {
        // Output range is ±32765, and the cast truncates toward zero.
        float scaled = unit * 32765f;
        if (scaled > 32765f) scaled = 32765f;
        if (scaled < -32765f) scaled = -32765f;
        return (short) scaled;
    }
}
