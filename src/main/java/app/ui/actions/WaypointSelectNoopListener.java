/*
 * Click listener for the waypoint screen that keeps no reference to its activity and performs no
 * action.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

/**
 * Listener to do nothing
 */
public class WaypointSelectNoopListener implements DialogInterface.OnClickListener {

    public WaypointSelectNoopListener(WaypointSelectActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
