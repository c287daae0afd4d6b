package app.math;

import java.util.Arrays;

/**
 * Ring buffer in which head is the newest slot and -1 means empty.
 */
public class FloatHistory implements Cloneable
{
    public float[] values = null;
    public int head = -1;
    public int capacity = 0;

    public FloatHistory(int length)
    {
        this.capacity = length - 1;
        this.values = new float[length];
        clear();
    }

    public void clear()
    {
        this.head = -1;
        Arrays.fill(this.values, 0f);
    }

    /**
     * offset 0 is the newest value. An empty buffer or an offset out of range gives NaN, but
     * unwritten slots read as 0.
     */
    public float get(int offset)
    {
        if (this.head < 0)
            return Float.NaN;
        if (offset < 0 || offset > this.capacity)
            return Float.NaN;

        int index = this.head - offset;
        if (index < 0)
            index += this.values.length;
        return this.values[index];
    }

    /**
     * Mean of the values at offsets 0 .. count (count + 1 values; FlightController sizes its sync
     * histories one above the largest count, and a count of 0 gives the newest value).
     */
    public float average(int count)
    {
        float sum = 0f;
        for (int i = 0; i <= count; i++)
            sum += get(i);
        return sum / (count + 1);
    }

    public void push(float value)
    {
        // Wraps to slot 0 after the last one, overwriting the oldest value.
        this.head++;
        if (this.head >= this.values.length)
            this.head = 0;
        this.values[this.head] = value;
    }
}
