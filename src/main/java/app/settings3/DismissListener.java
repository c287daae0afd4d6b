/*
 * Click handler that dismisses the dialog whose button was pressed, whichever button it was.
 */
package app.settings3;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnClickListener {

    public DismissListener(WaypointSettingsFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
