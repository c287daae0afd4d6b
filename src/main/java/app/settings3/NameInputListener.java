/*
 * Confirm handler for the home-waypoint name dialog. A name of 1 to 15 characters is saved as the
 * home name, together with the fragment's latitude, longitude and altitude; any other length shows
 * an error and saves nothing. The dialog closes either way.
 */
package app.settings3;

import android.content.DialogInterface;
import android.widget.EditText;

import de.deacbwing.totalvario.beta.R;

public class NameInputListener implements DialogInterface.OnClickListener {
    public final WaypointSettingsFragment fragment;
    public final EditText input;

    public NameInputListener(WaypointSettingsFragment fragment, EditText input) {
        this.fragment = fragment;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface option, int which) {
        String msg = input.getText().toString();
        // Both bounds are inclusive on the Java string length: a 15-character name passes, 16
        // fails, and an empty name fails.
        if ((msg.length() > 0) && (msg.length() <= 15)) {
            fragment.preferenceStore.setHomeName(msg);
            fragment.preferenceStore.setHomeLatDeg(fragment.latitude);
            fragment.preferenceStore.setHomeLongDeg(fragment.longitude);
            fragment.preferenceStore.setHomeElevM(fragment.altitude);
            option.dismiss();
        }
        else {

            fragment.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Name", "Enter a label (1..15 letters)");
            option.dismiss();
        }
    }
}
