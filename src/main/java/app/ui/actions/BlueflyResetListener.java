/*
 * Reset action for the configuration screen: on any click it records "BfReset" as an active item
 * in the shared app state and then closes the activity.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.BlueflyConfigActivity;

/**
 * Task to reset a BlueFly comm interface
 */
public class BlueflyResetListener implements DialogInterface.OnClickListener {

    public final BlueflyConfigActivity activity;

    public BlueflyResetListener(BlueflyConfigActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // The item is added before finish(), so the request is already in app state when the
        // screen goes away.
        activity.getAppState().addActiveItem("BfReset");
        activity.finish();
    }

}
