/*
 * Dispatches a three-item list for FlightPrefsFragment by index: 0 and 1 launch the first and
 * second intents directly, and 2 shows a chooser for the third intent titled "Select Application".
 * Other indexes do nothing.
 */
package app.settings3;

import android.content.DialogInterface;
import android.content.Intent;

public class IntentChooserListener implements DialogInterface.OnClickListener {

    public final FlightPrefsFragment host;

    public final Intent firstIntent;
    public final Intent secondIntent;
    public final Intent chooserIntent;

    public IntentChooserListener(FlightPrefsFragment host, Intent firstIntent, Intent secondIntent, Intent chooserIntent) {
        this.host = host;
        this.firstIntent = firstIntent;
        this.secondIntent = secondIntent;
        this.chooserIntent = chooserIntent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            host.launchActivity(firstIntent);
        } else if (which == 1) {
            host.launchActivity(secondIntent);
        } else if (which == 2) {
            host.launchChooser(chooserIntent, "Select Application");
        }
    }
}
