/*
 * Maps a tap in a four-item list by index. Index 0 starts saving the current position as a
 * waypoint, 1 and 2 launch the first and second intent given at construction, and 3 opens the
 * position menu. Any other index does nothing. The list this listener serves must put the save
 * item first and then follow the same order.
 */
package app.settings3;

import android.content.DialogInterface;
import android.content.Intent;

public class TargetOptionsListener implements DialogInterface.OnClickListener {
    public final FlightPrefsFragment fragment;
    public final Intent firstIntent;
    public final Intent secondIntent;

    public TargetOptionsListener(FlightPrefsFragment flightPrefsFragment, Intent intent, Intent intent2) {
        this.fragment = flightPrefsFragment;
        this.firstIntent = intent;
        this.secondIntent = intent2;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case 0:
                FlightPrefsFragment.startSaveWaypoint(this.fragment);
                return;
            case 1:
                this.fragment.launchActivity(this.firstIntent);
                return;
            case 2:
                this.fragment.launchActivity(this.secondIntent);
                return;
            case 3:
                FlightPrefsFragment.showPositionMenu(this.fragment);
                return;
            default:
                return;
        }
    }
}
