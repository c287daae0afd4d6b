/*
 * Maps the position picked in a list dialog to an action on the fragment given at construction.
 * Position 0 calls startSaveWaypoint, positions 1 and 2 launch the first and second stored intents
 * through launchActivity, and position 3 calls showShareMenu.
 */
package app.settings3;

import android.content.DialogInterface;
import android.content.Intent;

public class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final Intent firstIntent;
    public final WaypointSettingsFragment fragment;
    public final Intent secondIntent;

    public DialogChoiceListener(WaypointSettingsFragment waypointSettingsFragment, Intent telviewIntent, Intent skytrekIntent) {
        this.fragment = waypointSettingsFragment;
        this.firstIntent = telviewIntent;
        this.secondIntent = skytrekIntent;
    }

    @Override  // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // Any other value does nothing, including the negative codes a dialog button reports, such
        // as BUTTON_POSITIVE (-1).
        switch (which) {
            case 0:
                WaypointSettingsFragment.startSaveWaypoint(this.fragment);
                return;
            case 1:
                this.fragment.launchActivity(this.firstIntent);
                return;
            case 2:
                this.fragment.launchActivity(this.secondIntent);
                return;
            case 3:
                WaypointSettingsFragment.showShareMenu(this.fragment);
                return;
            default:
                return;
        }
    }
}
