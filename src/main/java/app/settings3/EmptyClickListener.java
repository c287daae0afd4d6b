/*
 * Ignores both the click and the fragment it is built with, and performs no action.
 */
package app.settings3;

import android.content.DialogInterface;

public class EmptyClickListener implements DialogInterface.OnClickListener {
    public EmptyClickListener(ConfigFragment configFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
