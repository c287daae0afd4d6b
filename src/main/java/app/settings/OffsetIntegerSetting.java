/*
 * An integer setting that is shown and entered as its raw value plus a constant offset.
 * formatValue and toFloat add the offset and parseValue subtracts it, so with offset 80000 a raw
 * 21325 shows as 101325 and typing 101325 stores 21325.
 */
package app.settings;

import app.util.AppHelpers;

/**
 * Integer setting whose displayed value is the raw value plus a fixed offset
 */
public class OffsetIntegerSetting
    extends NumberSetting
{
    public OffsetIntegerSetting(
            final String key, final int categoryIdx, final String label, final String unitSuffix, final int min, final int max, int defaultValue, boolean locked, String description, String error,
            final int offset, final int maxLength)
    {
        super(key, categoryIdx, label, unitSuffix, min, max, defaultValue, locked, description, error
        );
        this.maxValue2 = maxLength;
        this.offset = offset;
    }
    /**
     * Holds the constructor's maxLength argument rather than a value bound; getMaxLength returns
     * it.
     */
    public final int maxValue2;
    public final int offset;

    // Conversions
    @Override
    public String formatValue(int value){return AppHelpers.newBuilderWith("").append(value + this.offset).toString();};
    @Override
    public int parseValue(String text){return Integer.parseInt(text) - this.offset;};
    @Override
    public float toFloat(int value){return value + this.offset;};
    @Override
    public int getMaxLength(){return this.maxValue2;};
}
