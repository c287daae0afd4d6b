/*
 * Stores the chosen Bluetooth LE device and closes the device screen once the user confirms it in
 * a dialog. The name and info are joined with a newline and saved through the settings manager.
 * The vario is then refreshed and the activity finished. Any failure in these steps is shown as a
 * long toast rather than thrown.
 */
package app.ui.actions;

import android.content.DialogInterface;
import android.widget.Toast;

import com.rennevik.totalvario.ui.BleDeviceActivity;

public class BleDeviceConfirmListener implements DialogInterface.OnClickListener {

	public final BleDeviceActivity activity;	
	public final String name;
	public final String info;
	
	public BleDeviceConfirmListener(BleDeviceActivity instance, String aName, String aInfo) {
		this.activity = instance;
		this.name = aName;
		this.info = aInfo;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		try
		{
			// Both parts go into one stored string, so whatever reads the setting back has to
			// split it at the first newline.
			activity.getSettingsManager().setLastBleDeviceName(name + "\n" + info);
			activity.service.refreshVario();
			activity.finish();
		} catch (Exception exc) {
			Toast.makeText(activity, "Could not save the device: " + exc, Toast.LENGTH_LONG).show();
		}
	}
}
