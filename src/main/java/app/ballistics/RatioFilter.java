/*
 * Estimates the slope of y against x by least squares through the origin, sum(x·y) / sum(x·x). The
 * sums cover the last windowSize accepted pairs, held in two SlidingSum ring buffers. update feeds
 * in one pair and returns the new ratio, fillWindow seeds the window so the ratio starts at a
 * chosen value, and reset discards everything. Each public method synchronizes on the filter.
 */
package app.ballistics;

import app.math.FloatHistory;
import java.util.regex.Pattern;

public final class RatioFilter {
    static {
        Pattern.compile("[|]");
        Pattern.compile("[;]");
    }

    public final float sampleInterval;
    public final int sampleCount;
    public FloatHistory xWindow = null;
    public FloatHistory yWindow = null;
    public SlidingSum xSum = null;
    public SlidingSum ySum = null;
    public float maxValue = 0;
    public int windowSize = 0;
    public float lastRatio = Float.NaN;

    public synchronized long getCount() {
        return xSum.count;
    }

    public RatioFilter(int windowSize, float sampleInterval, int sampleCount) {
        this.windowSize = windowSize;
        this.sampleInterval = sampleInterval;
        this.sampleCount = sampleCount;
        reset();
    }

    public synchronized float getRatio() {
        return lastRatio;
    }

    /**
     * With x = sampleInterval and y = value·sampleInterval, the ratio equals value: for 0.5 and 20
     * it is 5 / 0.25 = 20. If value·sampleInterval is below 5, every pair is rejected and the
     * ratio stays NaN.
     */
    public synchronized void fillWindow(float value) {
        reset();
        value *= sampleInterval;
        for (int i = 0; i < sampleCount; i++) {
            update(sampleInterval, value);
        }
    }

    public synchronized void reset() {
        xWindow = new FloatHistory(windowSize);
        yWindow = new FloatHistory(windowSize);
        xSum = new SlidingSum(windowSize);
        ySum = new SlidingSum(windowSize);
        lastRatio = Float.NaN;
    }

    /**
     * A pair with y below 5 is ignored and leaves the ratio unchanged. A NaN x clears both sums,
     * and a NaN y clears only the x·y sum; either way the ratio becomes NaN. Nothing here lowers
     * maxValue, not even reset.
     */
    public synchronized float update(float x, float y) {
        if (y < 5) {
            return lastRatio;
        }
        if (y > maxValue) {
            maxValue = y;
        }
        if (x > maxValue) {
            maxValue = x;
        }
        xWindow.push(x);
        yWindow.push(y);
        float sumXX = xSum.push(x * x);
        float sumXY = ySum.push(x * y);
        if (sumXX > 0) {
            lastRatio = sumXY / sumXX;
        } else {
            lastRatio = Float.NaN;
        }
        return lastRatio;
    }

    /**
     * Ring buffer with a running total; size is at least 1. Each push overwrites the oldest slot
     * and adjusts the sum: with size 3, pushing 1, 2 and 3 gives 6, then pushing 4 replaces the 1
     * and gives 9.
     */
    public final static class SlidingSum {

        public final int size;

        public float[] window = null;
        public float sum = 0;
        public int index = -1;
        public int count = 0;

        public SlidingSum(int x) {
            if (x < 1) {
                this.size = 1;
            } else {
                this.size = x;
            }
            window = new float[this.size];
            index = -1;
            count = 0;
            sum = 0;
        }

        public float push(float x) {
            if (Float.isNaN(x)) {
                // clear
                window = new float[size];
                index = -1;
                count = 0;
                sum = 0;
                return Float.NaN;
            }
            if (count < size) {
                count += 1;
            }
            index += 1;
            if (index >= size) {
                index = 0;
            }
            sum -= window[index];
            sum += x;
            window[index] = x;
            return sum;
        }
    }
}
