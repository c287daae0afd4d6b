/*
 * Maps the picked item of a three-entry dialog to an action on the WaypointSettingsFragment. Index
 * 0 starts firstIntent and index 1 starts secondIntent, both through launchActivity. Index 2 hands
 * chooserIntent to launchChooser with the "Select Application" title. The intents and host are
 * fixed at construction.
 */
package app.settings3;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Routes the chosen dialog item to {@code launchActivity} or {@code launchChooser}.
 */
public class ChooserClickListener implements DialogInterface.OnClickListener {
    public final WaypointSettingsFragment host;
    public final Intent firstIntent;
    public final Intent secondIntent;
    public final Intent chooserIntent;

    public ChooserClickListener(WaypointSettingsFragment host, Intent firstIntent, Intent secondIntent, Intent chooserIntent) {
        this.host = host;
        this.firstIntent = firstIntent;
        this.secondIntent = secondIntent;
        this.chooserIntent = chooserIntent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                host.launchActivity(firstIntent);
                break;
            case 1:
                host.launchActivity(secondIntent);
                break;
            case 2:
                host.launchChooser(chooserIntent, "Select Application");
                break;
            // Any other index, including the negative values Android passes for dialog buttons,
            // does nothing.
            default:
                break;
        }
    }
}
