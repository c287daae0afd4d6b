/*
 * Dispatches a three-item list for WaypointSettingsFragment by index: 0 and 1 launch the two
 * stored intents, 2 opens the host's share menu, and any other index is ignored.
 */
package app.settings3;

import android.content.DialogInterface;
import android.content.Intent;

public class IntentDialogListener implements DialogInterface.OnClickListener {

    public final WaypointSettingsFragment host;

    public final Intent firstIntent;
    public final Intent secondIntent;

    public IntentDialogListener(WaypointSettingsFragment host, Intent firstIntent, Intent secondIntent) {
        this.host = host;
        this.firstIntent = firstIntent;
        this.secondIntent = secondIntent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            host.launchActivity(firstIntent);
        } else if (which == 1) {
            host.launchActivity(secondIntent);
        } else if (which == 2) {
            WaypointSettingsFragment.showShareMenu(host);
        }
    }
}
