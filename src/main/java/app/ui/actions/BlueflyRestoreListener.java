/*
 * Dialog listener that asks for a Bluefly restore by adding the "BfRestore" item to the activity's
 * app state, whichever button was pressed.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.BlueflyConfigActivity;

public class BlueflyRestoreListener implements DialogInterface.OnClickListener {

    public final BlueflyConfigActivity activity;

    public BlueflyRestoreListener(BlueflyConfigActivity instance) {
        this.activity = instance;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.getAppState().addActiveItem("BfRestore");
    }
}
