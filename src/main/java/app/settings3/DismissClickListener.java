package app.settings3;

import android.content.DialogInterface;

/**
 * Dismisses a dialog when its button is pressed.
 */
public class DismissClickListener implements DialogInterface.OnClickListener {
    /**
     * The owner argument is not stored; only the clicked dialog is used.
     */
    public DismissClickListener(FlightPrefsFragment owner) {}

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // just close
        dialog.dismiss();
    }
}
