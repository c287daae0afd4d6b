package app.settings3;

import android.content.DialogInterface;
import android.widget.EditText;

import de.deacbwing.totalvario.beta.R;

/**
 * Dialog button listener for temperature offset entry.
 *
 * <p>Validates the entered value against a symmetric range, converts Fahrenheit
 * input to Celsius when requested by the mode flag, stores the temperature
 * offset, and reports error dialogs for empty or out-of-range input.
 */
public class ScaledRangeListener implements DialogInterface.OnClickListener {
    public final ConfigFragment setup;
    public final EditText input;
    public final String message;
    public final float limit;
    public final int mode;

    public ScaledRangeListener(ConfigFragment setup, EditText input, String message, float limit, int mode) {
        this.setup = setup;
        this.input = input;
        this.message = message;
        this.limit = limit;
        this.mode = mode;
    }

    /**
     * The limit check runs on the entered value before conversion. So limit is in the user's unit,
     * and -limit to limit is accepted, inclusive.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String entered = input.getText().toString();
        float value;
        try {
            value = Float.parseFloat(entered);
        } catch (NumberFormatException e) {
            setup.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Input", message);
            return;
        }
        if (value < -limit || value > limit) {
            setup.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Input", message);
            return;
        }

        // Mode 1 scales by 5/9 without subtracting 32, as for a temperature difference: 9 becomes
        // 5.0. Any other mode stores the value as entered.
        if (mode == 1) {
            setup.preferenceStore.setTempOffset(0.5555556f * value);
        } else {
            setup.preferenceStore.setTempOffset(value);
        }
    }
}
