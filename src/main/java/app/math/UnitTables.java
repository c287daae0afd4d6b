/*
 * Conversion labels and factors, where the same index selects the label, the factor from the base
 * unit and the factor back to it. Multiplying a base-unit value by the from-factor gives the
 * chosen unit.
 */
package app.math;

public class UnitTables
{
    public static final String[] speedLabels = {"m/s", "fpm", "km/h", "kt", "mph"};
    /**
     * For example, 2 m/s at index 3 gives 2 × 1.9438444 ≈ 3.89 kt.
     */
    public static final float[] speedFromMetersPerSecond = {1f, 196.85039f, 3.6f, 1.9438444f, 2.2369363f};
    public static final float[] speedToMetersPerSecond = {1f, 0.00508f, 0.2777778f, 0.5144445f, 0.44704f};
    public static final String[] distanceLabels = {"m", "ft", "km", "nm", "mi"};
    public static final float[] distanceFromMeters = {1f, 3.28084f, 0.001f, 0.0005399568f, 0.0006213712f};
    public static final float[] distanceToMeters = {1f, 0.3048f, 1000f, 1852f, 1609.344f};
    public static final String[] pressureLabels = {"hPa", "inHg"};
    public static final float[] pressureFromHpa = {1f, 0.029529981f};
    public static final float[] pressureToHpa = {1f, 33.863888f};
    public static final String[] massLabels = {"kg", "lb"};
    public static final float[] massFromKg = {1f, 2.2046225f};
    public static final float[] massToKg = {1f, 0.4535924f};
    public static final String[] temperatureLabels = {"\u00b0C", "\u00b0F"};

    /**
     * Index 0 returns Celsius unchanged and 1 converts to Fahrenheit (20 gives 68); any other
     * index yields NaN.
     */
    public static float convertTemperature(float value, int units)
    {
        if (units == 0)
            return value;
        if (units == 1)
            return value * 1.8f + 32f;
        return Float.NaN;
    }
}
