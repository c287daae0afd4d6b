/*
 * Validates the typed home label and, when it is 1 to 15 characters, saves it to the preference
 * store together with the host's latitude, longitude and altitude.
 */
package app.settings3;

import android.content.DialogInterface;
import android.widget.EditText;

import de.deacbwing.totalvario.beta.R;

public class LabelInputListener implements DialogInterface.OnClickListener {

    public final FlightPrefsFragment host;
    public final EditText input;

    public LabelInputListener(FlightPrefsFragment host, EditText input) {
        this.host = host;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String name = input.getText().toString();
        // An empty or overlong name shows the error and saves nothing; the dialog is dismissed on
        // both paths.
        if (name.length() <= 0 || name.length() > 15) {
            host.showErrorDialog(
                    R.drawable.ic_warning_red_96, "Bad Name", "Enter a label (1..15 letters)");
            dialog.dismiss();
        } else {
            host.preferenceStore.setHomeName(name);
            host.preferenceStore.setHomeLatDeg(host.latitude);
            host.preferenceStore.setHomeLongDeg(host.longitude);
            host.preferenceStore.setHomeElevM(host.altitude);
            dialog.dismiss();
        }
    }
}
