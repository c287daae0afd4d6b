/*
 * Click handler that ignores the fragment it is given and does nothing, so pressing the button
 * only has the AlertDialog's own closing effect.
 */
package app.settings3;

import android.content.DialogInterface;

public class ArrivalHeightCancelListener implements DialogInterface.OnClickListener {
    public ArrivalHeightCancelListener(WaypointSettingsFragment waypointSettingsFragment) {
    }

    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
