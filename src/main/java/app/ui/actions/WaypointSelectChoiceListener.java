/*
 * Handles a choice from one of two waypoint option menus. Which menu was shown is decided by
 * checking which array primaryItems is. The short menu offers info, edit and map options. The
 * longer menu adds a first entry that sets the waypoint as target and closes the screen. The
 * dialog is dismissed after any choice.
 */
package app.ui.actions;

import android.app.Activity;
import android.content.DialogInterface;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

import app.waypoint.Waypoint;

/**
 * Listener to choose between option groups
 */
public class WaypointSelectChoiceListener implements DialogInterface.OnClickListener {

    public final CharSequence[] primaryItems;
    public final CharSequence[] secondaryItems;
    public final CharSequence[] tertiaryItems;

    public final Waypoint waypoint;
    public final WaypointSelectActivity activity;

    /**
     * tertiaryItems comes last in the parameter list even though it is the third group. Callers
     * must pass arrays in this order.
     */
    public WaypointSelectChoiceListener(WaypointSelectActivity activity, CharSequence[] primaryItems, CharSequence[] secondaryItems, Waypoint waypoint, CharSequence[] tertiaryItems) {
        this.activity = activity;
        this.primaryItems = primaryItems;
        this.secondaryItems = secondaryItems;
        this.tertiaryItems = tertiaryItems;
        this.waypoint = waypoint;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // The comparison is by reference, not by content. A copy with equal entries matches
        // neither branch, and then the click only dismisses the dialog. If both groups are the
        // same array, this first branch wins.
        if (primaryItems == secondaryItems) {
            if (item == 0) {
                WaypointSelectActivity.showWaypointInfo(activity, waypoint);
            } else if (item == 1) {
                WaypointSelectActivity.editWaypoint(activity, waypoint);
            } else if (item == 2) {
                WaypointSelectActivity.showMapOptions(activity, waypoint);
            }
        } else if (primaryItems == tertiaryItems) {
            if (item == 0) {
                WaypointSelectActivity.setTarget(activity, waypoint);
                // Setting the target ends the screen with RESULT_CANCELED rather than RESULT_OK.
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            } else if (item == 1) {
                WaypointSelectActivity.showWaypointInfo(activity, waypoint);
            } else if (item == 2) {
                WaypointSelectActivity.editWaypoint(activity, waypoint);
            } else if (item == 3) {
                WaypointSelectActivity.showMapOptions(activity, waypoint);
            }
        }

        dialog.dismiss();
    }
}
