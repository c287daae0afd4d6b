package app.ui.actions;

import android.app.Activity;
import android.content.DialogInterface;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

import app.waypoints.Waypoint;

/**
 * Handles a waypoint options list. Which menu was shown is told apart by array identity:
 * firstOptions is the same array as secondOptions for copy and share, or as thirdOptions for
 * delete, copy and share.
 */
public class WaypointSelectOptionListener implements DialogInterface.OnClickListener {

    public final WaypointSelectActivity activity;
    public final CharSequence[] firstOptions;
    public final CharSequence[] secondOptions;
    public final CharSequence[] thirdOptions;
    public final Waypoint waypoint;

    public WaypointSelectOptionListener(WaypointSelectActivity activity, CharSequence[] firstOptions, CharSequence[] secondOptions, Waypoint w, CharSequence[] thirdOptions) {
        this.activity = activity;
        this.firstOptions = firstOptions;
        this.secondOptions = secondOptions;
        waypoint = w;
        this.thirdOptions = thirdOptions;
    }

    public void onClick(DialogInterface dialog, int which) {
        // This compares references, not contents, so the caller must pass the very array that was
        // shown.
        if (firstOptions == secondOptions) {
            if (which == 0) {
                WaypointSelectActivity.copyWaypoint(activity, waypoint);
            } else if (which == 1) {
                WaypointSelectActivity.shareWaypoint(activity, waypoint);
            }
        } else if (firstOptions == thirdOptions) {
            if (which == 0) {
                WaypointSelectActivity.deleteWaypoint(activity, waypoint);
                activity.setResult(Activity.RESULT_CANCELED); // waypoint no longer exists
                activity.finish();

            } else if (which == 1) {
                WaypointSelectActivity.copyWaypoint(activity, waypoint);
            } else if (which == 2) {
                WaypointSelectActivity.shareWaypoint(activity, waypoint);

            }
        }
        // The dialog is dismissed after every choice, including indices no branch handles.
        dialog.dismiss();
    }
}
