/*
 * Handles a five-item action list for WaypointSettingsFragment by item index. Item 0 sets a home
 * location: it checks that the host has a position and an altitude, then opens a label dialog
 * whose OK button hands the text to NameInputListener. Items 1 to 4 save a waypoint, launch one of
 * the two stored intents, or open the share menu; other indexes do nothing.
 */
package app.settings3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.deacbwing.totalvario.beta.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HomeLocationListener implements DialogInterface.OnClickListener {

    public final WaypointSettingsFragment host;

    public final Intent firstIntent;
    public final Intent secondIntent;

    public HomeLocationListener(WaypointSettingsFragment host, Intent firstIntent, Intent secondIntent) {
        this.host = host;
        this.firstIntent = firstIntent;
        this.secondIntent = secondIntent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            // Position is checked before altitude, so a host missing both shows only the GPS
            // error.
            if (Double.isNaN(host.longitude) || Double.isNaN(host.latitude)) {
                host.showErrorDialog(R.drawable.ic_warning_red_96, "No GPS", host.getResources().getString(R.string.position_needed) + ".");
            } else if (Float.isNaN(host.altitude)) {
                host.showErrorDialog(R.drawable.ic_warning_red_96, "No QNH Altitude", host.getResources().getString(R.string.altitude_needed) + ".");
            } else {
                // The dialog view is inflated with the host's view as parent for layout parameters
                // but is not attached to it.
                LayoutInflater li = host.getActivity().getLayoutInflater();
                final View nameDialog = li.inflate(
                        R.layout.dialog_alphatextinput, (ViewGroup) host.getView(), false
                );
                final EditText inputTxt = (EditText) nameDialog.findViewById(R.id.inputText);
                // Today's date in yyyy-MM-dd form, ten characters, is prefilled and fits within
                // the 15-character filter below.
                inputTxt.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
                inputTxt.setInputType(InputType.TYPE_CLASS_TEXT);
                inputTxt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(host.getActivity(), 0);
                dialogBuilder
                        .setView(nameDialog)
                        .setTitle("Set Home Location")
                        .setIcon(R.drawable.ic_place_108)
                        .setCancelable(true)
                        .setMessage("Enter a label (1..15 letters):")
                        .setPositiveButton("OK", new NameInputListener(host, inputTxt))
                        .setNegativeButton("Cancel", new DismissListener(host));
                // The dialog is stored on the host, styled before it is shown, and its buttons are
                // sized after.
                host.dialog = dialogBuilder.create();
                host.adjustSoftInput(host.dialog);
                host.applyDialogStyle(host.dialog);
                host.dialog.show();
                host.setButtonTextSize(host.dialog);
                // Puts the cursor after the prefilled date so typing extends it.
                inputTxt.setSelection(inputTxt.getText().length());
            }
        } else if (which == 1) {
            WaypointSettingsFragment.startSaveWaypoint(host);
        } else if (which == 2) {
            host.launchActivity(firstIntent);
        } else if (which == 3) {
            host.launchActivity(secondIntent);
        } else if (which == 4) {
            WaypointSettingsFragment.showShareMenu(host);
        }
    }
}
