/*
 * Smooths a stream of floats by moving the held value part of the way toward each input, with the
 * fraction chosen by the size of the jump. A NaN input clears the state, and the next real input
 * is taken as it is.
 */
package app.math;

public class DeadbandFilter
{
    public float filtered = Float.NaN;

    public float slowRate = 1f;
    public float fastRate = 1f;
    public float threshold = 0f;

    public DeadbandFilter(float fastRate, float slowRate, float threshold)
    {
        this.fastRate = fastRate;
        this.slowRate = slowRate;
        this.threshold = threshold;
    }

    public float update(float input)
    {
        if (Float.isNaN(input))
        {
            filtered = Float.NaN;
            return Float.NaN;
        }
        if (Float.isNaN(filtered))
        {
            filtered = input;
            return input;
        }

        // With filtered 10, input 12, threshold 5 and fastRate 0.5, the change of 2 is under the
        // threshold and the result is 11.
        float diff = input - filtered;
        // Changes inside the threshold use the first rate, larger ones the second.
        if (Math.abs(diff) < threshold)
            filtered = filtered + (diff * fastRate);
        else
            filtered = filtered + (diff * slowRate);
        return filtered;
    }
}
