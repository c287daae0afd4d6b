/*
 * Click listener that ignores its activity argument and both click parameters, leaving any dialog
 * click without an effect.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.BluetoothDebugActivity;

/**
 * Task to do nothing
 */
public class BluetoothDebugEmptyListener implements DialogInterface.OnClickListener {

    public BluetoothDebugEmptyListener(BluetoothDebugActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {

    }
}
