/*
 * Puts the given file on the shared copy queue and has the activity process the paste queue
 * straight away. The replace-confirmed flags are left as they are, unlike in the mark listeners.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

import java.io.File;

public class FileSelectAddListener implements DialogInterface.OnClickListener {
	
	public final FileSelectActivity activity;
	public final File file;

	public FileSelectAddListener(FileSelectActivity instance, File aFile) {
		this.activity = instance;
		this.file = aFile;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		FileSelectActivity.copyQueue.add(file);
		FileSelectActivity.processPasteQueue(activity);
	}
}
