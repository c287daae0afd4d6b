/*
 * Clears the file list filter, lists all files again and stores the empty query as the saved
 * filter, so a later restore also gives an unfiltered list.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

public class FileSelectResetFilterListener implements DialogInterface.OnClickListener {

	public final FileSelectActivity activity;
	
	public FileSelectResetFilterListener(FileSelectActivity instance) {
		this.activity = instance;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.filterQuery = "";
		activity.refreshList();
		FileSelectActivity.savedFilter = activity.filterQuery;
	}
}
