/*
 * Ignores every click and keeps no reference to its fragment.
 */
package app.settings3;

import android.content.DialogInterface;

/**
 * No-op click listener for configuration dialogs.
 */
public class SetupNoOpAltListener implements DialogInterface.OnClickListener {

    public SetupNoOpAltListener(ConfigFragment setup) {
    }

    /**
     * Pressing the button therefore triggers only the dialog's own behaviour.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
