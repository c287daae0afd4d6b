package app.settings3;

import android.content.DialogInterface;

/**
 * Dialog button listener that cancels the dialog without applying any changes.
 */
public class DismissDialogListener implements DialogInterface.OnClickListener {

    /**
     * The argument is ignored. cancel() also runs the dialog's cancel listener.
     */
    public DismissDialogListener(SettingsFragment preferences) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
