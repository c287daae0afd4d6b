/*
 * Inserts the waypoints held on the shared clipboard by handing them to the activity's service. It
 * then empties the clipboard, leaves selection mode and shows a loading message. Without a bound
 * service it does nothing.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

/**
 * Listener to insert waypoints from the clipboard
 */
public class WaypointSelectInsertListener implements DialogInterface.OnClickListener {

    public final WaypointSelectActivity activity;

    public WaypointSelectInsertListener(WaypointSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (activity.service != null) {
            // The list is cleared only after it has been passed to queueRecords, and the file
            // reference is cleared with it.
            activity.service.queueRecords(WaypointSelectActivity.clipboardWaypoints);
            WaypointSelectActivity.clipboardWaypoints.clear();
            WaypointSelectActivity.clipboardFile = null;
            activity.exitSelectionMode();
            activity.showLoading("Inserting ...");
        }
    }
}
