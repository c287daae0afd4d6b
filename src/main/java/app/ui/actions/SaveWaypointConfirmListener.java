/*
 * Confirms a waypoint entry: the waypoint is handed to the activity's queue, and the screen closes
 * with RESULT_OK only if queueing succeeds.
 */
package app.ui.actions;

import android.app.Activity;
import android.content.DialogInterface;

import com.rennevik.totalvario.ui.SaveWaypointActivity;

import app.waypoint.Waypoint;

/**
 * Listener to confirm waypoint data
 */
public class SaveWaypointConfirmListener implements DialogInterface.OnClickListener {

    public final Waypoint waypoint;
    public final SaveWaypointActivity activity;

    public SaveWaypointConfirmListener(SaveWaypointActivity activity, Waypoint waypoint) {
        this.activity = activity;
        this.waypoint = waypoint;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {

        Waypoint wpt = waypoint;

        // When queueWaypoint returns false, the activity stays open and no result is set.
        if (activity.queueWaypoint(wpt)) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
