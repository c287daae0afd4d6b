/*
 * Resets the file list state apart from the clipboard. It clears the three replace-confirmed
 * flags, empties the copy queue and the filter query, then lists the files again.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

public class FileSelectClearFilterListener implements DialogInterface.OnClickListener {

	public final FileSelectActivity activity;
	
	public FileSelectClearFilterListener(FileSelectActivity instance) {
		this.activity = instance;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.fileReplaceConfirmed = false;
		activity.folderReplaceConfirmed = false;
		activity.mixedReplaceConfirmed = false;
		FileSelectActivity.copyQueue.clear();
		activity.filterQuery = "";
		activity.refreshList();
	}
}
