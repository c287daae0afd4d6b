package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FileSelectActivity;

public class FileSelectNoOpListener implements DialogInterface.OnClickListener {

	/**
	 * The activity argument is not stored; clicking does nothing.
	 */
	public FileSelectNoOpListener(FileSelectActivity instance) {}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This listener does not define any action
	}
}
