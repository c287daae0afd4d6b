/*
 * Deletes the waypoints selected in the waypoint list. Nothing happens while the activity has no
 * service. The selection and its file are saved in static fields of WaypointSelectActivity. The
 * waypoints are then handed to the service's sync thread, the waypoint clipboard is cleared and
 * the screen shows a loading message.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.MainService;
import com.rennevik.totalvario.ui.WaypointSelectActivity;

import java.util.ArrayList;

import app.waypoint.Waypoint;
import app.waypoint.WaypointSyncThread;

public class WaypointDeleteListener implements DialogInterface.OnClickListener {

	public final WaypointSelectActivity activity;
	
	public WaypointDeleteListener(WaypointSelectActivity instance) {
		activity = instance;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		MainService svc = activity.service;
		// Without a bound service there is no sync thread to do the deletion, so the dialog click
		// is ignored.
		if(svc != null)
		{
			// Delete all selected waypoints
			WaypointSelectActivity.deletedWaypoints = activity.adapter.getSelectedItems();
			WaypointSelectActivity.deletedFile = activity.currentFile;

			// Queue waypoints for deletion
			ArrayList<Waypoint> pendingDeletion = WaypointSelectActivity.deletedWaypoints;
			WaypointSyncThread thread = svc.dataWriter;
			if (thread != null) {
				synchronized(thread) {
					// The pending list is changed while holding the thread's own monitor, and
					// interrupt wakes the thread so it picks up the work.
					thread.pendingRewrite.addAll(pendingDeletion);
				}
				thread.interrupt();
			}
			
			// Clear clipboard
			WaypointSelectActivity.clipboardWaypoints.clear();
			WaypointSelectActivity.clipboardFile = null;
			
			// The list is refreshed both before and after leaving selection mode, and only then is
			// the loading message shown.
			activity.refreshList();
			activity.exitSelectionMode();
			activity.refreshList();
			activity.showLoading("Deleting ...");
		}
	}
}
