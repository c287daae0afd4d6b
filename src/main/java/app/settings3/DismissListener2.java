/*
 * Closes the dialog on any button press; the owner passed to the constructor is not kept.
 */
package app.settings3;

import android.content.DialogInterface;

public class DismissListener2 implements DialogInterface.OnClickListener {

    public DismissListener2(
        FlightPrefsFragment owner
    ) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
