/*
 * Empty handler for the target-radius dialog's Cancel button. The stored radius stays unchanged,
 * and the AlertDialog closes itself.
 */
package app.settings3;

import android.content.DialogInterface;

public class TargetRadiusCancelListener implements DialogInterface.OnClickListener {
    public TargetRadiusCancelListener(WaypointSettingsFragment waypointSettingsFragment) {
    }

    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
