/*
 * Does nothing on click and keeps no reference to the fragment it receives, so the button press
 * only closes the dialog.
 */
package app.settings3;

import android.content.DialogInterface;

public class FlightPrefsCancelListener implements DialogInterface.OnClickListener {
    public FlightPrefsCancelListener(FlightPrefsFragment flightPrefsFragment) {
    }

    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
