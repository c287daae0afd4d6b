/*
 * Adds one Bluetooth LE scan result to the device activity's list. The task runs on whatever
 * thread it is posted to and reads and writes the activity's foundDevices and deviceAdapter
 * directly. It keeps one entry per address and picks a display name from the best label it has.
 */
package app.ui.actions;

import android.bluetooth.BluetoothDevice;

import com.rennevik.totalvario.ui.BleDeviceActivity;

public class BleDeviceScanTask implements Runnable {

	public final BleDeviceActivity activity;	
	public final BluetoothDevice device;
	public final String alias;
	public final String broadcastName;
	public final String deviceId;
	
	public BleDeviceScanTask(BleDeviceActivity instance, BluetoothDevice aDevice, String aAlias, String aBroadcastName, String aDeviceId) {
		this.activity = instance;
		this.device = aDevice;
		this.alias = aAlias;
		this.broadcastName = aBroadcastName;
		this.deviceId = aDeviceId;
	}
	
    @Override
    public void run() {

    	// Duplicates are found by comparing hardware addresses, so a device reported again under a
    	// new name keeps its first list entry.
    	boolean found = false;
    	for(BluetoothDevice otherDevice : activity.foundDevices) {
    		if (otherDevice.getAddress().equals(device.getAddress())) {
    			found = true;
    			break;
    		}
    	}
    	if (!found) {
    		activity.foundDevices.add(device);
    		// The name falls back in order: device name, then alias, then broadcast name, then "ID
    		// " plus the device id, then "Unknown device". For example, with no device name, a
    		// null alias and broadcast name "Vario" the entry reads "Vario".
    		String devName = "";
    		if (device.getName() != null && !device.getName().isEmpty()) {
    			devName = device.getName();
    		}
    		if (devName.isEmpty() && alias != null && !alias.isEmpty()) {
    			devName = alias;
    		}
    		if (devName.isEmpty() && broadcastName != null && !broadcastName.isEmpty()) {
    			devName = broadcastName;
    		}
    		if (devName.isEmpty() && deviceId != null && !deviceId.isEmpty()) {
    			devName = "ID " + deviceId;
    		}
    		if (devName.isEmpty()) {
    			devName = "Unknown device";
    		}
	        // The third ListItem argument is true only when this address equals the activity's
	        // deviceName field.
	        if(device.getAddress().equals(activity.deviceName)) {
	        	activity.deviceAdapter.add(new ListItem(devName, device.getAddress(), true));
	        } else {
	        	activity.deviceAdapter.add(new ListItem(devName, device.getAddress(), false));
	        }
    	}
    }
}
