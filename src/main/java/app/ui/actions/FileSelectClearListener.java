/*
 * Fully resets copy-and-paste and the filter in the file list. The three replace-confirmed flags
 * are cleared and both the static clipboard and the copy queue are emptied. The list is then
 * redrawn unfiltered.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

public class FileSelectClearListener implements DialogInterface.OnClickListener {

	public final FileSelectActivity activity;
	
	public FileSelectClearListener(FileSelectActivity instance) {
		this.activity = instance;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.fileReplaceConfirmed = false;
		activity.folderReplaceConfirmed = false;
		activity.mixedReplaceConfirmed = false;
		FileSelectActivity.clipboard.clear();
		FileSelectActivity.copyQueue.clear();
		activity.filterQuery = "";
		activity.refreshList();
	}
}
