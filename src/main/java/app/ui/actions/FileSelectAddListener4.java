/*
 * Dialog handler that adds its file to the static copy queue shared by all FileSelectActivity
 * instances and resumes processPasteQueue without changing any confirmation flag.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

import java.io.File;

// Queues the file and continues pasting
public class FileSelectAddListener4 implements DialogInterface.OnClickListener {
	public final FileSelectActivity activity;
	public final File file;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		FileSelectActivity.copyQueue.add(file);
		FileSelectActivity.processPasteQueue(activity);
	}
	
	public FileSelectAddListener4(FileSelectActivity activity, File file) {
		this.activity = activity;
		this.file = file;
	}
}
