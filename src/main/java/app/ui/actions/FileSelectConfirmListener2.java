/*
 * Confirm handler for a replace prompt. It queues the file in the shared static copy queue and
 * sets fileReplaceConfirmed before resuming, so processPasteQueue sees the confirmation.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

import java.io.File;

// Queues the file, confirms replacing and continues pasting
public class FileSelectConfirmListener2 implements DialogInterface.OnClickListener {
	public final File file;
	public final FileSelectActivity activity;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		FileSelectActivity.copyQueue.add(file);
		activity.fileReplaceConfirmed = true;
		FileSelectActivity.processPasteQueue(activity);
	}

	public FileSelectConfirmListener2(FileSelectActivity activity, File file) {
		this.activity = activity;
		this.file = file;
	}
}
