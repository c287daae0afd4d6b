/*
 * Click listener for waypoint dialogs that does nothing, for buttons that only need to close the
 * dialog.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

public class WaypointSelectNoOpListener implements DialogInterface.OnClickListener {

	public WaypointSelectNoOpListener(WaypointSelectActivity instance) {}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This listener does not define any action
	}
}
