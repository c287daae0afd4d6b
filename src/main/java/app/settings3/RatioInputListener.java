package app.settings3;

import android.content.DialogInterface;
import android.widget.EditText;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

/**
 * Dialog button listener for ratio entry.
 *
 * <p>Validates the entered ratio against a fixed allowed range and updates the
 * speed calibration preference when the value is valid, reporting error dialogs
 * for empty input or out-of-range values.
 */
public class RatioInputListener implements DialogInterface.OnClickListener {
    public final ConfigFragment setup;
    public final EditText input;

    public RatioInputListener(ConfigFragment setup, EditText input) {
        this.setup = setup;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The boxed bounds are unboxed for the comparison. The range 0.7 to 1.5 is inclusive on
        // both ends.
        Float min = 0.7f;
        Float max = 1.5f;
        String entered = input.getText().toString();
        // Empty, unreadable and out-of-range input share one message showing the allowed range.
        float value;
        try {
            value = Float.parseFloat(entered);
        } catch (NumberFormatException e) {
            setup.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Input", String.format(Locale.US, "Enter a value between %.1f and %.1f", min, max));
            return;
        }
        if (value < min || value > max) {
            setup.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Input", String.format(Locale.US, "Enter a value between %.1f and %.1f", min, max));
            return;
        }

        // Stored as entered, with no unit conversion.
        setup.preferenceStore.setSpeedCalibration(value);
    }
}
