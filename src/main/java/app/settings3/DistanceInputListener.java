package app.settings3;

import android.content.DialogInterface;
import android.widget.EditText;

import app.math.UnitTables;
import app.util.AppHelpers;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

/**
 * Dialog button listener for wind distance entry.
 *
 * <p>Validates the entered value against a metric range, converts it to
 * meters using the unit tables, stores it, and updates the preference
 * summary or reports an error for missing or out-of-range values.
 */
public class DistanceInputListener implements DialogInterface.OnClickListener {
    public final SettingsFragment preferences;
    public final EditText input;
    public final String unit;
    public final int unitIndex;

    public DistanceInputListener(SettingsFragment preferences, EditText input, String unit, int unitIndex) {
        this.preferences = preferences;
        this.input = input;
        this.unit = unit;
        this.unitIndex = unitIndex;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String entered = input.getText().toString();
        float value;
        try {
            value = Float.parseFloat(entered);
        } catch (NumberFormatException e) {
            // Empty, unreadable and out-of-range input cancel the dialog. Only a stored value dismisses it.
            preferences.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Value", AppHelpers.appendPair(AppHelpers.newBuilderWith("Enter a distance ["), unit, "]"));
            dialog.cancel();
            return;
        }
        float minValue = UnitTables.distanceFromMeters[unitIndex] * 100.0f;
        float maxValue = UnitTables.distanceFromMeters[unitIndex] * 9999.0f;
        // The minimum is rounded to one decimal and the maximum up to the next 10. With a factor
        // of 1: 100.0 and round(1000.4) * 10 = 10000.0, so 100.0 to 10000.0 is accepted.
        minValue = Math.round(minValue * 10.0f) * 0.1f;
        maxValue = Math.round(maxValue * 0.1f + 0.5f) * 10.0f;

        if (value < minValue || value > maxValue) {
            preferences.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Value", String.format(Locale.US, "Enter a value between %.1f and %.1f %s", minValue, maxValue, unit));
            dialog.cancel();
            return;
        }

        // Stored in metres. The summary shows the entered value with one decimal.
        float valueMeters = UnitTables.distanceToMeters[unitIndex] * value;
        preferences.preferenceStore.setWindDistance(valueMeters);
        preferences.windDistancePref.setSummary(String.format(Locale.US, "%.1f %s", value, unit));
        dialog.dismiss();
    }
}
