/*
 * Pushes a new connection state value into the debug activity and redraws its status. It does
 * nothing while the activity is not resumed.
 */
package app.ui.actions;

import com.rennevik.totalvario.ui.BluetoothDebugActivity;

/**
 * Task to update running service state
 */
public class BluetoothDebugStateTask implements Runnable {

    public final BluetoothDebugActivity activity;
    public final int value;

    public BluetoothDebugStateTask(BluetoothDebugActivity activity, int value) {
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void run() {
        if (activity.resumed) {
            activity.connectionState = value;

            // Every state other than 3 clears the receiving flag. Only state 3 leaves it as it
            // was.
            if (value != 3) {
                activity.receiving = false;
            }

            activity.updateStatus();
        }
    }
}
