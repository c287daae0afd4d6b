package app.settings3;

import android.content.DialogInterface;
import android.widget.EditText;

import de.deacbwing.totalvario.beta.R;

/**
 * Click listener for the flight counter dialog.
 *
 * <p>Reads a new flight counter value from the input field, validates it is
 * present and numeric, and stores the count in preferences. Error dialogs
 * are shown for missing or invalid input.
 */
public class FlightCounterListener implements DialogInterface.OnClickListener {
    public final FlightPrefsFragment fragment;
    public final EditText input;

    public FlightCounterListener(FlightPrefsFragment fragment, EditText input) {
        this.fragment = fragment;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String entered = input.getText().toString();
        if (entered.isEmpty()) {
            fragment.showErrorDialog(R.drawable.ic_warning_red_96, "Missing Input", "Enter a new flight counter value");
            return;
        }

        // Any int is accepted, including zero and negatives. Text that is not an int, or exceeds
        // int range, shows an error and stores nothing.
        try {
            int count = Integer.parseInt(entered);
            fragment.preferenceStore.setFlightCount(count);
        } catch (Exception e) {
            fragment.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Input", "Enter a new flight counter value");
        }
    }
}
