/*
 * Marks the debug activity as receiving and refreshes its status. It acts only when enable is true
 * and receiving is not already set.
 */
package app.ui.actions;

import com.rennevik.totalvario.ui.BluetoothDebugActivity;

/**
 * Task to update running service state
 */
public class BluetoothDebugConnectTask implements Runnable {

    public final BluetoothDebugActivity activity;
    public final boolean enable;

    public BluetoothDebugConnectTask(BluetoothDebugActivity activity, boolean enable) {
        this.activity = activity;
        this.enable = enable;
    }

    @Override
    public void run() {

        // A false enable never clears receiving. Because of that check, updateStatus runs only on
        // a real change from not receiving to receiving.
        if (!activity.receiving && enable) {
            activity.receiving = true;
            activity.updateStatus();
        }
    }
}
