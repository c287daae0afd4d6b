/*
 * Averages the last size samples with a ring buffer and a running sum, so each add takes constant
 * time. Until the window fills, the mean divides by the number of samples seen so far; a NaN
 * sample clears everything.
 */
package app.math;

public final class MovingAverage
{
    public final int size;
    public float[] window = null;
    public float sum = 0f;
    public int index = -1;
    public int count = 0;
    public float reciprocalCount;

    public MovingAverage(int samples)
    {
        if (samples < 1)
            this.size = 1;
        else
            this.size = samples;
        reset();
    }

    public void reset()
    {
        this.window = new float[this.size];
        this.index = -1;
        this.count = 0;
        this.sum = 0f;
        this.reciprocalCount = Float.NaN;
    }

    public float add(float sample)
    {
        if (Float.isNaN(sample))
        {
            reset();
            return Float.NaN;
        }

        if (this.count < this.size)
        {
            this.count = this.count + 1;
            this.reciprocalCount = 1f / this.count;
        }

        this.index = this.index + 1;
        if (this.index >= this.size)
            this.index = 0;

        // Subtracting the slot's old value before overwriting it keeps sum equal to the window
        // total; unfilled slots hold 0. With size 3 and samples 3, 6, 9, 12, the last add gives
        // (18 - 3 + 12) / 3 = 9.
        this.sum = this.sum - this.window[this.index];
        this.sum = this.sum + sample;
        this.window[this.index] = sample;
        return this.sum * this.reciprocalCount;
    }
}
