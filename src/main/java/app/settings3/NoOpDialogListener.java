/*
 * Click handler that does nothing; the owner passed to the constructor is not kept.
 */
package app.settings3;

import android.content.DialogInterface;

public class NoOpDialogListener implements DialogInterface.OnClickListener {

    public NoOpDialogListener(
        SettingsFragment owner
    ) {
    }

    @Override
    public void onClick(
        DialogInterface dialog,
        int which
    ) {
    }
}
