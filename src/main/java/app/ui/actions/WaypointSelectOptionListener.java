/*
 * Dispatches a click in one of the waypoint option menus. The menu shown is identified by
 * comparing firstOptions by reference with the other two arrays. A match with secondOptions means
 * the items are info and map options. A match with thirdOptions means the items are set target,
 * info and map options.
 */
package app.ui.actions;

import android.app.Activity;
import android.content.DialogInterface;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

import app.waypoint.Waypoint;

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
        // Reference comparison means that an array with equal contents but a different identity
        // matches neither menu. In that case no action runs, but the dialog is still dismissed
        // below.
        if (firstOptions == secondOptions) {
            if (which == 0) {
                WaypointSelectActivity.showWaypointInfo(activity, waypoint);
            } else if (which == 1) {
                WaypointSelectActivity.showMapOptions(activity, waypoint);
            }
        } else if (firstOptions == thirdOptions) {
            if (which == 0) {
                WaypointSelectActivity.setTarget(activity, waypoint);
                // Setting the target closes the whole activity with RESULT_CANCELED, not just the
                // dialog.
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();

            } else if (which == 1) {
                WaypointSelectActivity.showWaypointInfo(activity, waypoint);
            } else if (which == 2) {
                WaypointSelectActivity.showMapOptions(activity, waypoint);

            }
        }
        dialog.dismiss();
    }
}
