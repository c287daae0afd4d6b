/*
 * Closes the dialog through cancel; the constructor discards its fragment, so no state is kept.
 */
package app.settings3;

import android.content.DialogInterface;

/**
 * Cancel-only dialog button listener for SettingsFragment.
 */
public class CancelDialogListener implements DialogInterface.OnClickListener {

    public CancelDialogListener(SettingsFragment preferences) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel also runs any cancel listener before dismissing.
        dialog.cancel();
    }
}
