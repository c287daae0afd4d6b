/*
 * Converts a typed McCready value from the display unit to metres per second for the fragment's
 * preference store. unitIndex picks the factor in both UnitTables arrays. The input is checked in
 * the user's unit against limits of 0.5 to 10 m/s scaled into that unit. A parse failure or an
 * out-of-range value shows an error dialog and stores nothing. No path here closes the dialog
 * itself.
 */
package app.settings3;

import android.content.DialogInterface;
import android.widget.EditText;

import app.math.UnitTables;
import app.util.AppHelpers;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

/**
 * Dialog button listener for McCready setpoint entry.
 *
 * <p>Validates the entered value against computed min/max limits, converts to
 * metres per second, stores the value, and updates the preference summary or
 * error dialog depending on validation.
 */
public class McCreadyListener implements DialogInterface.OnClickListener {
    public final FlightPrefsFragment fragment;
    public final EditText input;
    public final String unit;
    public final int unitIndex;

    public McCreadyListener(FlightPrefsFragment fragment, EditText input, String unit, int unitIndex) {
        this.fragment = fragment;
        this.input = input;
        this.unit = unit;
        this.unitIndex = unitIndex;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String entered = input.getText().toString();
        float value;
        try {
            // Empty text also throws NumberFormatException, so it takes this same path.
            value = Float.parseFloat(entered);
        } catch (NumberFormatException e) {
            fragment.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Input", AppHelpers.appendPair(AppHelpers.newBuilderWith("Enter McCready value ["), unit, "]"));
            return;
        }
        // With a factor of 2.0, the accepted range is 1.0 to 20.0.
        float minValue = UnitTables.speedFromMetersPerSecond[unitIndex] * 0.5f;
        float maxValue = UnitTables.speedFromMetersPerSecond[unitIndex] * 10.0f;

        if (value < minValue || value > maxValue) {
            fragment.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Input", String.format(Locale.US, "Enter a value between %.1f and %.1f %s", minValue, maxValue, unit));
            return;
        }

        float valueMps = UnitTables.speedToMetersPerSecond[unitIndex] * value;
        fragment.preferenceStore.setMcCreadyMpS(valueMps);
        // The summary shows the value as entered in the display unit, rounded to one decimal, not
        // the stored metric value.
        fragment.mcCreadyPref.setSummary(String.format(Locale.US, "%.1f %s", value, unit));
    }
}
