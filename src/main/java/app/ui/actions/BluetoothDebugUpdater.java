/*
 * Copies the device link's log buffer into the debug activity's text view and enables the trash
 * and share buttons only when that text is non-empty. It then scrolls to the end. Nothing happens
 * while the activity is not resumed.
 */
package app.ui.actions;

import android.view.View;

import app.bluetooth2.DeviceLink;

import com.rennevik.totalvario.ui.BluetoothDebugActivity;

public class BluetoothDebugUpdater implements Runnable {

    public final BluetoothDebugActivity activity;
    public final DeviceLink log;

    public BluetoothDebugUpdater(BluetoothDebugActivity activity, DeviceLink log) {
        this.activity = activity;
        this.log = log;
    }

    public void run() {

        if (activity.resumed) {
            String traceText = log.logBuffer.toString();
            activity.contentView.setText(traceText);
            activity.setButtonEnabled(activity.trashTraceButton, traceText.length() > 0);
            activity.setButtonEnabled(activity.shareTraceButton, traceText.length() > 0);

            // scroll to bottom

            activity.scrollView.post(new Runnable() {
                public void run() {
                    activity.scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });

        }
    }
}
