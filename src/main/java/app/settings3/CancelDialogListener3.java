/*
 * Cancels the dialog on click. Unlike dismiss(), cancel() also notifies any OnCancelListener set
 * on the dialog.
 */
package app.settings3;

import android.content.DialogInterface;

public class CancelDialogListener3 implements DialogInterface.OnClickListener {
    public CancelDialogListener3(SettingsFragment settingsFragment) {
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
