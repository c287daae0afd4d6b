/*
 * Dialog click handler for a three-item choice in WaypointSelectActivity. Item 0 launches the
 * first intent, item 1 the second, and item 2 opens a chooser titled "Select Application" for the
 * third; other indices do nothing.
 */
package app.ui.actions;

import android.content.DialogInterface;
import android.content.Intent;

import com.rennevik.totalvario.ui.WaypointSelectActivity;

public class WaypointChoiceListener
        implements DialogInterface.OnClickListener {

    public final Intent firstIntent;
    public final WaypointSelectActivity activity;
    public final Intent thirdIntent;
    public final Intent secondIntent;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Unlike StatisticsChoiceListener, this sets no result and does not dismiss the dialog
        // itself.
        if (which == 0) {
            activity.launchActivity(firstIntent);
        } else if (which == 1) {
            activity.launchActivity(secondIntent);
        } else if (which == 2) {
            activity.startChooser(thirdIntent, "Select Application");
        }
    }

    public WaypointChoiceListener(WaypointSelectActivity activity, Intent firstIntent, Intent secondIntent, Intent thirdIntent) {
        this.activity = activity;
        this.firstIntent = firstIntent;
        this.secondIntent = secondIntent;
        this.thirdIntent = thirdIntent;
    }
}
