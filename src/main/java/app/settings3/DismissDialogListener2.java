/*
 * Closes the dialog whose button was pressed; the fragment passed to the constructor is not kept.
 */
package app.settings3;

import android.content.DialogInterface;

public class DismissDialogListener2 implements DialogInterface.OnClickListener {
    public DismissDialogListener2(FlightPrefsFragment flightPrefsFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
