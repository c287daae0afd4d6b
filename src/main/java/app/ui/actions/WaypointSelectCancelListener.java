/*
 * Used as the Cancel button of waypoint dialogs, including the share dialog below. Its click does
 * nothing, and the activity argument is not kept.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

public class WaypointSelectCancelListener implements DialogInterface.OnClickListener {

    public WaypointSelectCancelListener(WaypointSelectActivity parent) {
        ;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // just dismiss the dialog
    }
}
