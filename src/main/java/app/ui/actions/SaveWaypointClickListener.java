/*
 * Attached to a waypoint-save dialog button, it does nothing when clicked. The constructor
 * discards its activity argument, so no state is kept.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.SaveWaypointActivity;

public class SaveWaypointClickListener implements DialogInterface.OnClickListener {

    public SaveWaypointClickListener(SaveWaypointActivity parent) {
        ;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // just dismiss the dialog
    }
}
