/*
 * Restores deleted waypoints by passing the shared deleted list to the service. It then clears
 * that list and its file, exits selection mode and shows a loading message. If the service is
 * null, the deleted waypoints stay as they were.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

/**
 * Listener to restore deleted waypoints
 */
public class WaypointSelectRestoreListener implements DialogInterface.OnClickListener {

    public final WaypointSelectActivity activity;

    public WaypointSelectRestoreListener(WaypointSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (activity.service != null) {
            // The deleted list is cleared only after being handed to queueRecords, so the service
            // receives the full list.
            activity.service.queueRecords(WaypointSelectActivity.deletedWaypoints);
            WaypointSelectActivity.deletedWaypoints.clear();
            WaypointSelectActivity.deletedFile = null;
            activity.exitSelectionMode();
            activity.showLoading("Restoring ...");
        }
    }
}
