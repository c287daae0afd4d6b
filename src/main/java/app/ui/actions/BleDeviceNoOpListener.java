package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.BleDeviceActivity;

public class BleDeviceNoOpListener implements DialogInterface.OnClickListener {

	/**
	 * The activity argument is not stored; clicking does nothing.
	 */
	public BleDeviceNoOpListener(BleDeviceActivity instance) {}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This listener does not define any action
	}
}
