/*
 * Validates a weight typed in the selected unit, converts it to kilograms and stores it as the
 * flight mass, then shows the entered value as the preference summary. index selects the unit
 * factor in UnitTables for both the range check and the conversion.
 */
package app.settings3;

import android.content.DialogInterface;
import android.widget.EditText;

import de.deacbwing.totalvario.beta.R;

import app.math.UnitTables;
import app.util.AppHelpers;

import java.util.Locale;

public class WeightInputListener implements DialogInterface.OnClickListener {

    public final SettingsFragment host;

    public final EditText input;
    public final String unit;
    public final int index;

    public WeightInputListener(SettingsFragment host, EditText input, String unit, int index) {
        this.host = host;
        this.input = input;
        this.unit = unit;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String s = input.getText().toString();
        // Empty and unparsable input both show the same message naming the expected unit, and
        // nothing is stored.
        if (s.isEmpty()) {
            host.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Input",
                    AppHelpers.appendPair(
                            AppHelpers.newBuilderWith("Enter a weight ["), unit, "]")
            );
        } else {
            float x;
            try {
                x = Float.parseFloat(s);
            } catch (NumberFormatException e) {
                host.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Input",
                        AppHelpers.appendPair(
                                AppHelpers.newBuilderWith("Enter a weight ["), unit, "]")
                );
                return;
            }
            // The upper bound is 450 kg expressed in the chosen unit, e.g. a table factor of 2.0
            // gives 900.
            float maxW = UnitTables.massFromKg[index] * 450.0f;
            if (x < 0.0f || x > maxW) {
                host.showErrorDialog(
                        R.drawable.ic_warning_red_96,
                        "Bad Input",
                        String.format(Locale.US,
                                "Enter a weight between %.0f and %.0f %s", 0.0f, maxW, unit)
                );
            } else {
                // Only this branch stores; the summary shows the value as typed, in the display
                // unit, rounded to a whole number.
                float valKg = UnitTables.massToKg[index] * x;
                host.preferenceStore.setFlightMassKg(valKg);
                host.weightPref.setSummary(String.format(Locale.US, "%.0f %s", x, unit));
            }
        }
    }
}
