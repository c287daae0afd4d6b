/*
 * Listener that takes the waypoint activity but stores nothing, and ignores the dialog and item on
 * every click.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

/**
 * Task to do nothing
 */
public class WaypointSelectEmptyListener implements DialogInterface.OnClickListener {

    public WaypointSelectEmptyListener(WaypointSelectActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
    }
}
