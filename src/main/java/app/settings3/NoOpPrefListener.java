/*
 * Click handler with an empty body; the constructor argument is ignored and nothing is stored.
 */
package app.settings3;

import android.content.DialogInterface;

public class NoOpPrefListener implements DialogInterface.OnClickListener {

    public NoOpPrefListener(
        SettingsFragment owner
    ) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
