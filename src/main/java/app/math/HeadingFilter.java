/*
 * Smooths a compass heading in degrees by stepping the held value toward each input along the
 * shorter way round the circle, then wrapping it into 0 up to but not including 360. A NaN input
 * clears the held heading, and the next input is adopted directly.
 */
package app.math;

import app.geometry.AngleMath;

public class HeadingFilter
{
    public float heading = Float.NaN;

    public float update(float input)
    {
        if (Float.isNaN(input))
        {
            this.heading = Float.NaN;
            return Float.NaN;
        }
        if (Float.isNaN(this.heading))
        {
            this.heading = input;
            return input;
        }

        // Step size toward the new heading, chosen by how far off it is.
        float diff = Math.abs(AngleMath.angleDiff(this.heading, input));
        // Gaps over 45 degrees move the whole way at once; smaller gaps take a fixed step, and
        // gaps of 1 or less take half. For example, a 30 degree gap moves 5 degrees.
        if (diff > 45f)
            diff = diff;
        else if (diff > 20f)
            diff = 5f;
        else if (diff > 10f)
            diff = 3.75f;
        else if (diff > 4f)
            diff = 1.75f;
        else if (diff > 1f)
            diff = 0.625f;
        else
            diff = diff * 0.5f;

        // A raw difference under 180 means the short way runs directly toward the input; otherwise
        // it crosses 0 and the step reverses. With heading 350 and input 10, 350 - 10 = 340, so
        // the heading rises and wraps below 360. An equal input leaves the heading as it is.
        if (input > this.heading)
        {
            if (input - this.heading < 180f)
                this.heading = this.heading + diff;
            else
                this.heading = this.heading - diff;
        }
        else if (input < this.heading)
        {
            if (this.heading - input < 180f)
                this.heading = this.heading - diff;
            else
                this.heading = this.heading + diff;
        }

        while (this.heading >= 360f)
            this.heading -= 360f;
        while (this.heading < 0f)
            this.heading += 360f;
        return this.heading;
    }
}
