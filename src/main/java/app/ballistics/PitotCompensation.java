/*
 * Keeps a table of correction values indexed by speed in 0.1 steps from −10 to 59, each bin a
 * running mean of samples given to addPoint. load reads "speed|value" lines, then fills interior
 * gaps and smooths, and save writes every bin back in that form. valueAt and deltaBetween read
 * bins clamped to the covered range [minX, maxX], and deltaBetween keeps a one-entry cache that
 * each table change clears.
 */
package app.ballistics;

import app.util.AppHelpers;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/** Stores measured compensation adjustments that are intended to account for pitot errors. */
public class PitotCompensation {
    public final static Pattern separatorPattern = Pattern.compile("[|]");

    /**
     * MINIMUM_VALUE is the speed of bin 0, and SMOOTH_LIMIT caps the count over which addSample
     * keeps an exact mean.
     */
    private static final float MINIMUM_VALUE = -10;
    private static final int SMOOTH_LIMIT = 50;

    public int size = 0;
    public float[] values;
    public int[] counts;
    public BufferedReader reader = null;
    public OutputStreamWriter writer = null;
    public float cachedLow = Float.NaN;
    public float cachedHigh = Float.NaN;
    public float cachedResult = Float.NaN;
    /**
     * These bounds track the extreme speeds and values accepted by addPoint, and stay NaN until
     * the first point.
     */
    public float maxX = Float.NaN;
    public float minX = Float.NaN;
    public float maxY = Float.NaN;
    public float minY = Float.NaN;

    /**
     * Rounds to the nearest tenth above −10, so −10 maps to 0, 2.34 to 123 and 59 to 690, while
     * speeds below −10.05 give negative indexes.
     */
    public static int indexFor(float windSpeed) {
        return Math.round((windSpeed - MINIMUM_VALUE) * 10f);
    }

    public synchronized boolean covers(float param) {
        if ((Float.isNaN(minX)) || (Float.isNaN(maxX))) return false;
        if (maxX < param) return false;
        return minX <= param;
    }

    /**
     * Example: a bin at 2.0 from three samples takes 4.0 as (2.0·3 + 4.0)/4 = 2.5 with count 4.
     * Here it runs from addPoint, under its lock and after its bounds check.
     */
    public final void addSample(int index, float param) {
        if (Float.isNaN(values[index])) {
            values[index] = param;
            counts[index] = 1;
        } else if (counts[index] < SMOOTH_LIMIT) {
            values[index] = ((values[index] * (float) counts[index]) + param) / (float) (counts[index] + 1);
            counts[index] = counts[index] + 1;
        } else {
            // Past the sample limit the new value is blended in with a fixed weight.
            values[index] = AppHelpers.mapRange(param, values[index], 0.02f, values[index]);
        }
        cachedLow = Float.NaN;
        cachedHigh = Float.NaN;
        cachedResult = Float.NaN;
    }

    public PitotCompensation() {
        reset();
    }

    /** Returns a value from the current dataset, clamping to the covered range. */
    public synchronized float valueAt(float wsLevel) {
        // Clamp to the covered range
        if (wsLevel > maxX) wsLevel = maxX;
        else if (wsLevel < minX) wsLevel = minX;

        // While minX and maxX are NaN the comparisons above are false and the speed passes
        // unclamped. A covered bin without data returns NaN.
        int index = indexFor(wsLevel);
        return values[index];
    }

    /** Loads previously measured compensation entries. */
    public synchronized void load(File folder, String file) throws IOException {
        File path = new File(folder, file);
        // The reader opens before reset, so a missing file throws and keeps the old table. After
        // reset, a read or parse error leaves a partial table.
        reader = new BufferedReader(new FileReader(path));
        reset();

        String line;
        while (true) {
            try {
                line = reader.readLine();
            } catch (IOException e) {
                reader.close();
                reader = null;
                throw new IOException("Failed to read " + folder.getAbsolutePath() + "/" + file);
            }

            if (line == null) break;
            if (line.isEmpty()) continue;

            String[] items = separatorPattern.split(line);
            // Short lines or empty fields are skipped and extra fields ignored, but a field that
            // fails to parse aborts with an IOException.
            if (items.length < 2 || items[0].isEmpty() || items[1].isEmpty()) continue;

            try {
                float wsLevel = Float.parseFloat(items[0]);
                float delta = Float.parseFloat(items[1]);
                addPoint(wsLevel, delta);
            } catch (NumberFormatException nfe) {
                reader.close();
                reader = null;
                throw new IOException("Bad pitot compensation data");
            }
        }

        reader.close();
        reader = null;
        // Gaps are filled before smoothing because a NaN within the kernel's reach, even under a
        // zero weight, makes the sum NaN.
        interpolateGaps();
        smooth();
        cachedLow = Float.NaN;
        cachedHigh = Float.NaN;
        cachedResult = Float.NaN;
    }

    public synchronized void addPoint(float wsLevel, float delta) {
        if ((Float.isNaN(wsLevel)) || (Float.isNaN(delta))) return;
        int index = indexFor(wsLevel);

        if ((index >= 0) && (index < size)) {
            addSample(index, delta);
            if ((wsLevel > maxX) || (Float.isNaN(maxX))) maxX = wsLevel;
            if ((wsLevel < minX) || (Float.isNaN(minX))) minX = wsLevel;
            if ((delta > maxY) || (Float.isNaN(maxY))) maxY = delta;
            if ((delta < minY) || (Float.isNaN(minY))) minY = delta;
        }
    }

    /** Saves measured compensation entries. */
    public synchronized void save(File folder, String file) throws IOException  {
        File path = new File(folder, file);

        path.delete();

        if (path.exists()) throw new IOException( "Unable to delete " + path.getAbsolutePath());
        FileOutputStream stream = new FileOutputStream(path, false);
        writer = new OutputStreamWriter(stream);

        for (int i=0; i<size; i++) {
            // Locale.US gives the '.' that Float.parseFloat in load expects. Bin 123 is written at
            // 2.3, which indexFor maps back to 123, while values are cut to one decimal.
            String line = String.format(Locale.US,"%.1f|%.1f\n", i * 0.1f + MINIMUM_VALUE, values[i]);

            try {
                writer.write(line);
            } catch (IOException e) {
                writer = null;
                stream.close();
                throw new IOException("Failed to write " + folder.getAbsolutePath() + "/" + file);
            }
        }

        writer.close();
        writer = null;
    }

    public synchronized void reset() {
        // indexFor(59) + 1 gives 691 bins.
        size = indexFor(59f) + 1;
        values = new float[size];
        counts = new int[size];
        for (int i=0; i<size; i++) {
            values[i] = Float.NaN;
            counts[i] = 0;
        }
        maxX = Float.NaN;
        minX = Float.NaN;
        maxY = Float.NaN;
        minY = Float.NaN;
        cachedLow = Float.NaN;
        cachedHigh = Float.NaN;
        cachedResult = Float.NaN;
    }

    /** Replaces NaN gaps inside the covered range with a linear interpolation of the neighbours. */
    public final synchronized void interpolateGaps() {
        // Check for invalid data
        if ((Float.isNaN(minX)) || (Float.isNaN(maxX))) return;

        int index = 1;
        while (index < (size-1)) {
            float wsLevel = (float)index * 0.1f + MINIMUM_VALUE;
            // Only NaN bins strictly inside the range are filled, and a gap with no later value
            // stays. Example: 1.0 at bin 10 and 4.0 at bin 13 give step 1, so bins 11 and 12
            // become 2.0 and 3.0.
            if ((wsLevel > minX) && (wsLevel < maxX) && (Float.isNaN(values[index]))) {
                int backIndex = index - 1;
                int forwardIndex = index + 1;
                float backValue = values[backIndex];
                boolean validGap = false;
                while (forwardIndex < size) {
                    float forwardValue = values[forwardIndex];
                    if (Float.isNaN(forwardValue)) forwardIndex++;
                    else {
                        validGap = true;
                        break;
                    }
                }
                if (validGap) {
                    // Fill gap from index to forwardIndex-1 inclusive
                    float forwardValue = values[forwardIndex];
                    float step = (forwardValue - backValue) / (float)(forwardIndex-backIndex);
                    for (int gapIndex = index; gapIndex < forwardIndex; gapIndex++) {
                        values[gapIndex] = values[gapIndex-1] + step;
                        // Filled bins count as one sample, so later addSample calls average them.
                        counts[gapIndex] = 1;
                    }
                    index = forwardIndex;
                } else index++;
            } else index++;
        }
    }

    /** Smooths the dataset using a light 5-point kernel to suppress noisy entries. */
    public final void smooth() {
        // Check for invalid data
        if ((Float.isNaN(minX)) || (Float.isNaN(maxX))) return;

        // The zero outer weights leave a 0.25/0.5/0.25 average, so neighbours 1 and 6 around 2
        // give 2.75.
        final float[] kernel = {0.0F, 0.25F, 0.5F, 0.25F, 0.0F};
        float[] smoothed = new float[this.values.length];
        Arrays.fill(smoothed, Float.NaN);
        final int startIndex = indexFor(minX);
        final int endIndex = indexFor(maxX);
        for (int i = startIndex; i <= endIndex; i++) {
            smoothed[i] = 0.0F;
            for (int j = 0; j < kernel.length; j++) {
                int index = (i + j) - (kernel.length / 2);
                float sample;
                if (index < startIndex) {
                    sample = this.values[startIndex];
                } else if (index > endIndex) {
                    sample = this.values[endIndex];
                } else {
                    sample = this.values[index];
                }
                smoothed[i] += kernel[j] * sample;
            }
        }
        // Bins outside the range were left NaN in smoothed, so the copy clears them.
        System.arraycopy(smoothed, 0, this.values, 0, this.values.length);
    }

    public synchronized float getMinX() {
        // Reports the smallest WS the dataset covers.
        return minX;
    }

    public synchronized float getMaxX() {
        // Reports the largest WS the dataset covers.
        return maxX;
    }

    public synchronized float deltaBetween(float wsLow, float wsHigh) {
        // Clamp both ends to the covered range
        if ((wsLow > maxX) || (wsLow < minX)) {
            if (wsLow < minX) wsLow = minX;
            else if (wsLow > maxX) wsLow = maxX;
        }
        if ((wsHigh > maxX) || (wsHigh < minX)) {
            if (wsHigh < minX) wsHigh = minX;
            else if (wsHigh > maxX) wsHigh = maxX;
        }

        // The key is the clamped pair, so inputs clamped alike share a result.
        if ((wsLow == cachedLow) && (wsHigh == cachedHigh) && (!Float.isNaN(cachedResult))) return cachedResult;
        int index1 = indexFor(wsLow);
        int index2 = indexFor(wsHigh);
        if ((index1 < 0) || (index1 >= size) || (index2 < 0) || (index2 >= size)) return Float.NaN;

        cachedLow = wsLow;
        cachedHigh = wsHigh;
        // The low-end bin minus the high-end bin, so 1.5 and 0.5 give 1.0.
        cachedResult = values[index1] - values[index2];

        return cachedResult;
    }

    public synchronized boolean hasSufficientRange() {
        if ((Float.isNaN(minX)) || (Float.isNaN(maxX))) return false;

        // Check whether the covered range is wide enough
        float range = maxX - minX;
        // A span from 8.0 to 12.5 is 4.5 and fails.
        return range >= 5.0f;
    }
}
