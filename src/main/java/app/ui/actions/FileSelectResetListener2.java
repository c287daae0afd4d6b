/*
 * Abort handler for pasting. It clears all three replace-confirmation flags and both static
 * collections, the clipboard and the copy queue, so the next paste starts fresh, and then
 * refreshes the file list.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

// Clears the pending paste state and refreshes the list
public class FileSelectResetListener2 implements DialogInterface.OnClickListener {
	public final FileSelectActivity activity;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.fileReplaceConfirmed = false;
		activity.folderReplaceConfirmed = false;
		activity.mixedReplaceConfirmed = false;
		FileSelectActivity.clipboard.clear();
		FileSelectActivity.copyQueue.clear();
		activity.refreshList();
	}

	public FileSelectResetListener2(FileSelectActivity activity) {
		this.activity = activity;
	}
}
