package app.settings;

import com.rennevik.totalvario.MainService;

/**
 * Threshold value with offset which is adjusted together with a reference (hysteresis) value
 */
public class OffsetThresholdSetting
        extends DecimalSetting
{
    public OffsetThresholdSetting(
            final String key, final int categoryIdx, final String label, final String unitSuffix, final int min, final int max, int defaultValue, boolean locked, String description, String error,
            double scaleFactor, String format, int maxLength, final Setting reference, final int offset)
    {
        super(key, categoryIdx, label, unitSuffix, min, max, defaultValue, locked, description, error,
                scaleFactor, format, maxLength
        );
        this.reference = reference;
        this.offset = offset;
    }
    /**
     * Must be non-null, because applyValue dereferences it.
     */
    public final Setting reference; // Lower reference value when threshold is upper threshold or vice versa
    public final int offset; // Additional offset of reference value

    // Send value and the reference value reduced by the offset
    @Override
    public void applyValue(final MainService service, int value)
    {
        if(service==null) return;
        service.sendSetting(key, value, true);
        int refValue = value - offset;
        if(refValue<0) refValue = 0;
        service.sendSetting(reference.key, refValue, false);
    }
}
