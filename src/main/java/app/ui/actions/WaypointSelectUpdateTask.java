/*
 * Runnable that passes a loaded waypoint list, with its name and flag, to
 * WaypointSelectActivity.onWaypointsLoaded and then refreshes the list, but only while the
 * activity is resumed. Any exception ends the task without notice.
 */
package app.ui.actions;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

import java.util.ArrayList;

public class WaypointSelectUpdateTask
        implements Runnable {

    public final boolean flag;
    public final WaypointSelectActivity activity;
    public final ArrayList list;
    public final String name;

    @Override
    public void run() {
        try {
            // When the activity is not resumed, the loaded list is dropped; nothing keeps it for
            // later.
            if (activity.resumed) {
                WaypointSelectActivity.onWaypointsLoaded(activity, name, list, flag);
                // The list is refreshed after onWaypointsLoaded so it shows that call's result.
                this.activity.refreshList();
            }
        } catch (Exception ex) {
            return;
        }
    }

    public WaypointSelectUpdateTask(WaypointSelectActivity activity, String name, ArrayList list, boolean flag) {
        this.activity = activity;
        this.name = name;
        this.list = list;
        this.flag = flag;
    }
}
