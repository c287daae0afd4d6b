/*
 * Holds one smoothed value. It adopts the first input directly and afterwards gets each new value
 * from AppHelpers.mapRange, given the input, the previous output and gain.
 */
package app.math;

import app.util.AppHelpers;

public class SmoothingFilter
{
    public float output = Float.NaN;
    public float gain = 1f;

    public SmoothingFilter()
    {
        this.gain = 1f;
    }

    public SmoothingFilter(float fraction)
    {
        this.gain = fraction;
    }

    public float update(float input)
    {
        float value;
        // A NaN input stores NaN, so the next real input starts the filter over.
        if (Float.isNaN(input))
            value = Float.NaN;
        else if (Float.isNaN(this.output))
        {
            this.output = input;
            return input;
        }
        else
            value = AppHelpers.mapRange(input, this.output, this.gain, this.output);

        this.output = value;
        return value;
    }
}
