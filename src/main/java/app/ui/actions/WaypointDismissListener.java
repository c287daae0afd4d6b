/*
 * Dialog button handler whose onClick does nothing; its constructor drops the activity passed in.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

public class WaypointDismissListener
        implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    public WaypointDismissListener(WaypointSelectActivity activity) {
    }
}
