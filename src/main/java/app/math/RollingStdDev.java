/*
 * Keeps the last samples.length values in a ring buffer and reports their sample standard
 * deviation, dividing by count minus one.
 */
package app.math;

public class RollingStdDev {
    public int head = 0;
    public int count = 0;
    public double samples[] = null;

    public RollingStdDev(int size) {
        samples = new double[size];
        head = 0;
        count = 0;
    }

    public double stdDev() {
        if (count < 2) {
            return Double.NaN;
        }
        double sample_sum = 0.0;
        // Summing slots 0..count-1 works because head equals count until the buffer fills, and
        // after that every slot holds a value. For example, 1, 2, 3 give mean 2, squared
        // deviations summing to 2, and sqrt(2/2) = 1.
        for (int m = 0; m < count; ++m) {
            sample_sum += samples[m];
        }
        double total_sum = 0.0;
        final double sample_mean = sample_sum / ((double) count);
        for (int m = 0; m < count; ++m) {
            double dev = samples[m] - sample_mean;
            total_sum += dev * dev;
        }
        return Math.sqrt(total_sum / ((double) (count - 1)));
    }

    public void add(double value) {
        samples[head] = value;
        ++head;
        if (head >= samples.length) {
            head = 0;
        }
        if (count < samples.length) {
            ++count;
        }
    }
}
