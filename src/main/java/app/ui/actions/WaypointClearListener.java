/*
 * Reapplies the filter stored in the static lastFilter without changing it, so the list returns to
 * the last saved filter.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

public class WaypointClearListener implements DialogInterface.OnClickListener {
	public final WaypointSelectActivity activity;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.applyFilter(WaypointSelectActivity.lastFilter);
	}

	public WaypointClearListener(WaypointSelectActivity activity) {
		this.activity = activity;
	}
}
