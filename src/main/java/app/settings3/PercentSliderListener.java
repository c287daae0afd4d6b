package app.settings3;

import android.content.DialogInterface;

/**
 * Dialog button listener for persisting the current brightness value.
 *
 * <p>Reads the current slider value, formats it as a percentage summary, and
 * stores it as the brightness value through preferences.
 */
public class PercentSliderListener implements DialogInterface.OnClickListener {
    public final SettingsFragment preferences;

    public PercentSliderListener(SettingsFragment preferences) {
        this.preferences = preferences;
    }

    /**
     * The summary is set before storing, and both use the control's value unchecked. A value of 75
     * shows as "75%".
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        int percent = preferences.brightnessControl.getRoundedValue();
        preferences.brightnessPref.setSummary(percent + "%");
        preferences.preferenceStore.setBrightness(percent);
    }
}
