/*
 * Routes a list choice from the debug screen to the matching action. Entry 0 and entry 1 launch
 * the first and second stored intents, and entry 2 opens an app chooser for the third intent. The
 * dialog is dismissed afterwards in every case.
 */
package app.ui.actions;

import android.content.DialogInterface;
import android.content.Intent;

import com.rennevik.totalvario.ui.BluetoothDebugActivity;

/**
 * Task to select data sources
 */
public class BluetoothDebugChoiceListener implements DialogInterface.OnClickListener {

    public final Intent firstIntent;
    public final Intent secondIntent;
    public final Intent appIntent;
    public final BluetoothDebugActivity activity;

    public BluetoothDebugChoiceListener(BluetoothDebugActivity activity, Intent firstIntent, Intent secondIntent, Intent appIntent) {
        this.activity = activity;
        this.firstIntent = firstIntent;
        this.secondIntent = secondIntent;
        this.appIntent = appIntent;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {

        // Indexes match the dialog's entry order. Any index outside 0 to 2 launches nothing, but
        // the dialog is still dismissed.
        if (item == 0) {
            activity.launchActivity(firstIntent);
        } else if (item == 1) {
            activity.launchActivity(secondIntent);
        } else if (item == 2) {
            activity.startChooser(appIntent, "Select Application");
        }

        dialog.dismiss();
    }
}
