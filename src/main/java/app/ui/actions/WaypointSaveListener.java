/*
 * Dialog click handler that sets the given waypoint as the activity's target, then finishes
 * WaypointSelectActivity with RESULT_CANCELED.
 */
package app.ui.actions;

import android.app.Activity;
import android.content.DialogInterface;

import app.waypoint.Waypoint;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

public class WaypointSaveListener
        implements DialogInterface.OnClickListener {

    public final WaypointSelectActivity activity;
    public final Waypoint config;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // setTarget runs first, so the target is applied before the result is set and the activity
        // finishes.
        WaypointSelectActivity.setTarget(activity, config);
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    public WaypointSaveListener(WaypointSelectActivity activity, Waypoint config) {
        this.activity = activity;
        this.config = config;
    }
}
