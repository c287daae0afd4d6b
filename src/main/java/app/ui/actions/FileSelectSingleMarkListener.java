/*
 * Queues the given file, sets the file, folder and mixed replace-confirmed flags to true, then
 * processes the paste queue. The steps are the same, in the same order, as in
 * FileSelectMarkListener.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

import java.io.File;

public class FileSelectSingleMarkListener implements DialogInterface.OnClickListener {
	
	public final FileSelectActivity activity;	
	public final File file;

	public FileSelectSingleMarkListener(FileSelectActivity instance, File aFile) {
		this.activity = instance;
		this.file = aFile;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		FileSelectActivity.copyQueue.add(file);
		activity.fileReplaceConfirmed = true;
		activity.folderReplaceConfirmed = true;
		activity.mixedReplaceConfirmed = true;
		FileSelectActivity.processPasteQueue(activity);
	}
}
