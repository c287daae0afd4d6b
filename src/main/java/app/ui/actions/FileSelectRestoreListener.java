package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

/**
 * Dialog action that puts the saved filter back into the activity.
 */
public class FileSelectRestoreListener implements DialogInterface.OnClickListener {

	public final FileSelectActivity activity;
	
	public FileSelectRestoreListener(FileSelectActivity instance) {
		this.activity = instance;
	}
			
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Takes the filter saved by the last filter change and lists by it again, undoing the
		// live filtering of the dialog.
		activity.filterQuery = FileSelectActivity.savedFilter;
		activity.refreshList();
	}
}
