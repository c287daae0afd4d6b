package app.ui.actions;

import de.deacbwing.totalvario.beta.R;

import java.io.File;

public class SearchResultRunnable implements Runnable {
	public final String message;
	public final FileSearchTask task;
	
	/**
	 * Runs on the UI thread and always dismisses the spinner first. No hits show the message, one
	 * hit opens it, and several list their folders. Exceptions are shown in a warning dialog.
	 */
	public void run() {
		try {
			task.activity.progressDialog.dismiss();
			if (task.results.size() == 0) {
				task.activity.showWarningDialog(
					R.drawable.ic_error_108,
					"No Results",
					message
				);
			} else if (task.results.size() == 1) {
				// task.fileName is passed as the original path, so the opened file's menu can
				// search from it.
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
	
	public SearchResultRunnable(FileSearchTask task, String message) {
		this.task = task;
		this.message = message;
	}
};
