package app.settings3;

import android.content.DialogInterface;
import android.widget.EditText;

import app.math.UnitTables;
import app.util.AppHelpers;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

/**
 * Dialog button listener for stall speed entry.
 *
 * <p>Validates the entered speed against an allowed range scaled to the
 * current speed unit, converts to metres per second using the current speed
 * unit for storage, and reports error dialogs for missing or out-of-range
 * values.
 */
public class StallSpeedListener implements DialogInterface.OnClickListener {
    public final SettingsFragment preferences;
    public final EditText input;
    public final String unit;
    public final int unitIndex;

    public StallSpeedListener(SettingsFragment preferences, EditText input, String unit, int unitIndex) {
        this.preferences = preferences;
        this.input = input;
        this.unit = unit;
        this.unitIndex = unitIndex;
    }

    /**
     * This method never cancels or dismisses the dialog itself, whatever the outcome.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String entered = input.getText().toString();
        float value;
        try {
            value = Float.parseFloat(entered);
        } catch (NumberFormatException e) {
            preferences.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Stall Speed", AppHelpers.appendPair(AppHelpers.newBuilderWith("Enter a speed value ["), unit, "]"));
            return;
        }
        // Limits are in the display unit and both ends are inclusive. With a factor of 1 the range
        // is 5.555556 to 25.000002, printed as 5.6 and 25.0, so an entry of 5.6 passes.
        float minSpeed = UnitTables.speedFromMetersPerSecond[unitIndex] * 5.555556f;
        float maxSpeed = UnitTables.speedFromMetersPerSecond[unitIndex] * 25.000002f;

        if (value < minSpeed || value > maxSpeed) {
            preferences.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Stall Speed", String.format(Locale.US, "Enter a value between %.1f and %.1f %s", minSpeed, maxSpeed, unit));
            return;
        }

        // Stored in metres per second, converted with the inverse table at the same unitIndex.
        preferences.preferenceStore.setStallSpeedMpS(UnitTables.speedToMetersPerSecond[unitIndex] * value);
    }
}
