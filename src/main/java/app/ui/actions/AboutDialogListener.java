package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.AboutActivity;

public class AboutDialogListener implements DialogInterface.OnClickListener {

	/**
	 * The activity argument is not stored; clicking does nothing.
	 */
	public AboutDialogListener(AboutActivity instance) {}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This listener does not define any action
	}
}
