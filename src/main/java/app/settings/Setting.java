/*
 * An abstract base for a device setting that holds its key, label, inclusive raw bounds, default
 * and current value. It also holds the flags read by the list adapter and the dialogs. Subclasses
 * supply formatValue and showDialog, and each display helper goes through formatValue. applyValue
 * sends a raw value by key to the service and does nothing when the service is null.
 */
package app.settings;

import android.view.ViewGroup;

import com.rennevik.totalvario.MainService;

import app.base.BaseServiceActivity;
import app.util.AppHelpers;

/**
 * Base class for settings
 */
public abstract class Setting
{
    public Setting(String key, int groupIndex, final String label, final String unitSuffix, final int min, final int max, int defaultValue, boolean locked, String description, String note)
    {
        this.label = label;
        this.key = key;
        // A null suffix becomes an empty string, so callers can always append unitSuffix after the
        // value text.
        this.unitSuffix = unitSuffix == null ? "" : AppHelpers.concatPair(" ", unitSuffix);
        this.minValue = min;
        this.maxValue = max;
        this.defaultValue = defaultValue;
        this.description = description;
        this.note = note;
        this.locked = locked;

        // The setting starts at its default and unchanged until SettingsRegistry.applyValues
        // stores a value read back for its key.
        this.value = defaultValue;
        this.changed = false;

        available = false;
    }

    public final String label;
    public final String key;
    public final String unitSuffix;
    public final String description;
    public final String note;
    public boolean locked;
    public final int minValue;
    public final int maxValue;
    public final int defaultValue;
    public int value;

    public boolean changed;
    public boolean available;

    public boolean isEnabled() {
        // Returns true when the setting is locked or not available, and false only for an
        // unlocked, available setting; SettingsAdapter and SeekBarSetting branch on this result.
        if(locked || available==false) return true;
        return false;
    }

    public abstract String formatValue(int value);
    public String getDefaultDisplay(){return formatValue(defaultValue);}
    public String getMaxDisplay(){return formatValue(maxValue);}
    public String getValueDisplay(){return formatValue(value);}
    /**
     * Both bounds are inclusive, so min and max themselves pass.
     */
    public boolean isInRange(int value){return(minValue<=value && value<=maxValue);}
    public void applyValue(final MainService service, int value){if(service==null) return; service.sendSetting(key, value, true);}

    public abstract void showDialog(final BaseServiceActivity activity, ViewGroup parent);
}
