/*
 * Maps a tap in a three-item list by index. Indexes 0 and 1 launch the first and second intent
 * given at construction, 2 opens the position menu, and any other index does nothing. The items of
 * the list this listener serves must appear in that same order.
 */
package app.settings3;

import android.content.DialogInterface;
import android.content.Intent;

public class PositionOptionsListener implements DialogInterface.OnClickListener {
    public final FlightPrefsFragment fragment;
    public final Intent firstIntent;
    public final Intent secondIntent;

    public PositionOptionsListener(FlightPrefsFragment flightPrefsFragment, Intent intent, Intent intent2) {
        this.fragment = flightPrefsFragment;
        this.firstIntent = intent;
        this.secondIntent = intent2;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case 0:
                this.fragment.launchActivity(this.firstIntent);
                return;
            case 1:
                this.fragment.launchActivity(this.secondIntent);
                return;
            case 2:
                FlightPrefsFragment.showPositionMenu(this.fragment);
                return;
            default:
                return;
        }
    }
}
