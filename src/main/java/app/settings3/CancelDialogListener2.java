/*
 * Does nothing on click and ignores its fragment argument, so pressing the button only lets the
 * dialog close itself.
 */
package app.settings3;

import android.content.DialogInterface;

public class CancelDialogListener2 implements DialogInterface.OnClickListener {
    public CancelDialogListener2(MainPreferenceFragment mainPreferenceFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
