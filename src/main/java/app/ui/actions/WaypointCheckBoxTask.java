/*
 * Runnable that sets whether the activity's sort checkbox is enabled, but only while the activity
 * is resumed. A false enabledFlag disables the checkbox; otherwise it takes enabledValue.
 */
package app.ui.actions;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

public class WaypointCheckBoxTask
        implements Runnable {

    public final WaypointSelectActivity activity;
    public final boolean enabledValue;
    public final boolean enabledFlag;

    @Override
    public void run() {
        try {
            if (activity.resumed) {
                if (!enabledFlag) {
                    activity.sortCheckBox.setEnabled(false);
                    return;
                }
                activity.sortCheckBox.setEnabled(enabledValue);
            }
        } catch (Exception ex) {
            return;
        }
    }

    public WaypointCheckBoxTask(WaypointSelectActivity activity, boolean enabledFlag, boolean enabledValue) {
        this.activity = activity;
        this.enabledFlag = enabledFlag;
        this.enabledValue = enabledValue;
    }
}
