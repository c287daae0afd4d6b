package app.settings3;

import android.content.DialogInterface;
import android.widget.EditText;

import app.math.UnitTables;
import app.util.AppHelpers;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

/**
 * Dialog button listener for wind-related height offset entry.
 *
 * <p>Validates the entered value against a metric range, converts the meter
 * range to the current unit, stores the value in metres, and updates the
 * summary text or reports an error for invalid input.
 */
public class OffsetValueListener implements DialogInterface.OnClickListener {
    public final SettingsFragment preferences;
    public final EditText input;
    public final String unit;
    public final int unitIndex;

    public OffsetValueListener(SettingsFragment preferences, EditText input, String unit, int unitIndex) {
        this.preferences = preferences;
        this.input = input;
        this.unit = unit;
        this.unitIndex = unitIndex;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String entered = input.getText().toString();
        if (entered.isEmpty()) {
            preferences.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Value", AppHelpers.appendPair(AppHelpers.newBuilderWith("Enter a distance ["), unit, "]"));
            // Empty and out-of-range input cancel the dialog. Only a stored value dismisses it.
            dialog.cancel();
            return;
        }

        float value = Float.parseFloat(entered);
        float minMeters = UnitTables.distanceFromMeters[unitIndex] * 101.4984f;
        float maxMeters = UnitTables.distanceFromMeters[unitIndex] * 1015.89844f;
        // The minimum rounds to the nearest 10 and the maximum up to the next 100. With a factor
        // of 1: round(10.14984) * 10 = 100 and round(10.6589844) * 100 = 1100, so 100 to 1100 is
        // accepted.
        float minValue = Math.round(minMeters * 0.1f) * 10;
        float maxValue = Math.round(maxMeters * 0.01f + 0.5f) * 100;

        if (value < minValue || value > maxValue) {
            preferences.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Value", String.format(Locale.US, "Enter a value between %.0f and %.0f %s", minValue, maxValue, unit));
            dialog.cancel();
            return;
        }

        // Stored in metres. The summary shows the entered value with no decimals.
        float valueMeters = UnitTables.distanceToMeters[unitIndex] * value;
        preferences.preferenceStore.setWindHeight(valueMeters);
        preferences.windHeightPref.setSummary(String.format(Locale.US, "%.0f %s", value, unit));
        dialog.dismiss();
    }
}
