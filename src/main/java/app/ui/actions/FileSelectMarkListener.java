/*
 * Queues the given file for copying and processes the paste queue. It first sets all three
 * replace-confirmed flags to true, which is where it differs from FileSelectAddListener.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

import java.io.File;

public class FileSelectMarkListener implements DialogInterface.OnClickListener {
	
	public final FileSelectActivity activity;
	public final File file;

	public FileSelectMarkListener(FileSelectActivity instance, File aFile) {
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
