/*
 * Empty click handler that ignores its fragment, so any closing of the dialog comes from the
 * framework and not from this code.
 */
package app.settings3;

import android.content.DialogInterface;

public class PositionDialogNoOpListener implements DialogInterface.OnClickListener {
    public PositionDialogNoOpListener(FlightPrefsFragment flightPrefsFragment) {
    }

    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
