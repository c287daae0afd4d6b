/*
 * Runs on the UI thread after FileSearchTask's exact-name search. It dismisses the spinner, then
 * warns when there is no hit, opens a single hit with the original name, or lists the folders of
 * several. Any exception becomes an error dialog, and failures of that dialog are swallowed.
 */
package app.ui.actions;

import de.deacbwing.totalvario.beta.R;

import java.io.File;

public class MissingFileRunnable implements Runnable {
	public final FileSearchTask task;
	
	public void run() {
		
		// File search operation is complete
		try {
			task.activity.progressDialog.dismiss();
			if(task.results.size() == 0) {
				task.activity.showWarningDialog(
					R.drawable.ic_error_108,
					"Missing File",
					"\n" +
						"The corresponding flight log file " +
						"has been renamed or removed.\n"
				);
			} else if(task.results.size() == 1) {
				task.activity.openFlightFile(
					(File) task.results.get(0),
					task.fileName
				);
			} else {
				task.activity.showDuplicateFiles(task.results);
			}
		} catch(Exception e) {
			try {
				task.activity.showWarningDialog(
					R.drawable.ic_error_108,
					"Error",
					e.toString()
				);
			} catch(Exception ignored) {
			}
		}
	}
	
	public MissingFileRunnable(FileSearchTask task) {
		this.task = task;
	}
};
