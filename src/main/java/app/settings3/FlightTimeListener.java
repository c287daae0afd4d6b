/*
 * Combines hours, minutes and seconds from three held fields into one total of seconds and stores
 * it through the fragment's preference store. The fields are checked for emptiness in order, and
 * the first empty one ends the click with a missing-input dialog. Parsing starts only once all
 * three are present. Any parse failure shows a bad-input dialog and stores nothing.
 */
package app.settings3;

import android.content.DialogInterface;
import android.widget.EditText;

import de.deacbwing.totalvario.beta.R;

/**
 * Click listener for the total flight time dialog.
 *
 * <p>Reads hours, minutes, and seconds from the provided inputs, validates
 * they are present and numeric, converts to seconds, and stores the total
 * flight time in preferences. Error dialogs are shown on invalid input.
 */
public class FlightTimeListener implements DialogInterface.OnClickListener {
    public final FlightPrefsFragment fragment;
    public final EditText hoursInput;
    public final EditText minutesInput;
    public final EditText secondsInput;

    public FlightTimeListener(FlightPrefsFragment fragment, EditText hoursInput, EditText minutesInput, EditText secondsInput) {
        this.fragment = fragment;
        this.hoursInput = hoursInput;
        this.minutesInput = minutesInput;
        this.secondsInput = secondsInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String hoursText = hoursInput.getText().toString();
        if (hoursText.isEmpty()) {
            fragment.showErrorDialog(R.drawable.ic_warning_red_96, "Missing Input", "Enter new total flight time (h:mm:ss)");
            return;
        }

        String minutesText = minutesInput.getText().toString();
        if (minutesText.isEmpty()) {
            fragment.showErrorDialog(R.drawable.ic_warning_red_96, "Missing Input", "Enter new total flight time (h:mm:ss)");
            return;
        }

        String secondsText = secondsInput.getText().toString();
        if (secondsText.isEmpty()) {
            fragment.showErrorDialog(R.drawable.ic_warning_red_96, "Missing Input", "Enter new total flight time (h:mm:ss)");
            return;
        }

        // One catch covers all three parses: Integer.parseInt throws on non-digit text and on
        // values outside int range.
        try {
            long hours = Integer.parseInt(hoursText);
            int minutes = Integer.parseInt(minutesText);
            int seconds = Integer.parseInt(secondsText);
            // Hours is widened to long before multiplying, so large hour counts do not overflow
            // int. For example, 2, 5 and 30 give 7200 + 300 + 30 = 7530. Minutes and seconds are
            // added as entered, so 0, 90 and 0 stores 5400.
            long totalSeconds = hours * 3600L + minutes * 60 + seconds;
            fragment.preferenceStore.setTotalFlightSec(totalSeconds);
        } catch (Exception e) {
            fragment.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Input", "Enter a time (h:mm:ss)");
        }
    }
}
