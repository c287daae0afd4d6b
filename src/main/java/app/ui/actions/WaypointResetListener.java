/*
 * Clears the filter: the list is filtered with an empty string and lastFilter is emptied too, so a
 * later reapply also uses the empty filter.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

public class WaypointResetListener implements DialogInterface.OnClickListener {
	public final WaypointSelectActivity activity;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.applyFilter("");
		WaypointSelectActivity.lastFilter = "";
	}
	
	public WaypointResetListener(WaypointSelectActivity activity) {
		this.activity = activity;
	}
}
