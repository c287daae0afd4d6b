/*
 * Empty click handler for the current-position menu's Cancel button; the AlertDialog closes itself
 * after the press.
 */
package app.settings3;

import android.content.DialogInterface;

public class PositionCancelListener implements DialogInterface.OnClickListener {
    public PositionCancelListener(WaypointSettingsFragment waypointSettingsFragment) {
    }

    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
