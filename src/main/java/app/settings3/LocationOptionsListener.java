/*
 * Maps a tap in a five-item position list to an action by index. Index 0 opens a "Set Home
 * Location" label prompt, 1 saves a waypoint, 2 and 3 launch the first and second intent given at
 * construction, and 4 opens the position menu. Any other index does nothing. The case order must
 * match the order of the items in the list this listener is attached to. The label prompt needs
 * latitude, longitude and altitude to be known; if one is missing, an error dialog names which
 * part is absent.
 */
package app.settings3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.deacbwing.totalvario.beta.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocationOptionsListener implements DialogInterface.OnClickListener {
    public final FlightPrefsFragment fragment;
    public final Intent firstIntent;
    public final Intent secondIntent;

    public LocationOptionsListener(FlightPrefsFragment flightPrefsFragment, Intent intent, Intent intent2) {
        this.fragment = flightPrefsFragment;
        this.firstIntent = intent;
        this.secondIntent = intent2;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case 0:
                FlightPrefsFragment flightPrefsFragment = this.fragment;
                String str = "No GPS";
                String str2;
                // A NaN coordinate means there is no fix, so this takes the error path with the
                // "No GPS" title and the position_needed text.
                if (!(Double.isNaN(flightPrefsFragment.longitude)) && !Double.isNaN(flightPrefsFragment.latitude)) {
                    // Altitude is checked separately so that the error can report "No QNH
                    // Altitude" rather than "No GPS".
                    if (!(Float.isNaN(flightPrefsFragment.altitude))) {
                        View view = flightPrefsFragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_alphatextinput, (ViewGroup) flightPrefsFragment.getView(), false);
                        EditText editText = (EditText) view.findViewById(R.id.inputText);
                        // The label defaults to today's date as yyyy-MM-dd. That is ten
                        // characters, which fits the 15-character filter, and Locale.US keeps the
                        // digit format the same whatever the device locale is.
                        editText.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
                        editText.setInputType(1);
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                        AlertDialog.Builder cancelable = new AlertDialog.Builder(flightPrefsFragment.getActivity(), 0).setTitle("Set Home Location").setIcon(R.drawable.ic_place_108).setCancelable(true);
                        CharSequence charSequence = "Enter a label (1..15 letters):";
                        AlertDialog create = cancelable.setView(view).setMessage(charSequence).setPositiveButton("OK", new LabelInputListener(flightPrefsFragment, editText)).setNegativeButton("Cancel", new DismissListener2(flightPrefsFragment)).create();
                        // The dialog is stored in positionDialog, and the style and show calls
                        // below reach it through that field.
                        flightPrefsFragment.positionDialog = create;
                        // Soft-input adjustment is applied before show() and button text sizing
                        // after it, which is the same order the other dialogs here use.
                        flightPrefsFragment.adjustSoftInput(create);
                        flightPrefsFragment.applyDialogStyle(flightPrefsFragment.positionDialog);
                        flightPrefsFragment.positionDialog.show();
                        flightPrefsFragment.setButtonTextSize(flightPrefsFragment.positionDialog);
                        // Placing the cursor after the date lets the user append to it or erase it
                        // backwards straight away.
                        editText.setSelection(editText.getText().length());
                        return;
                    }
                    str2 = flightPrefsFragment.getResources().getString(R.string.altitude_needed) + ".";
                    str = "No QNH Altitude";
                } else {
                    str2 = flightPrefsFragment.getResources().getString(R.string.position_needed) + ".";
                }
                // Reached only when one of the checks above failed; str and str2 hold the title
                // and message that branch chose.
                flightPrefsFragment.showErrorDialog(R.drawable.ic_warning_red_96, str, str2);
                return;
            case 1:
                FlightPrefsFragment.startSaveWaypoint(this.fragment);
                return;
            case 2:
                this.fragment.launchActivity(this.firstIntent);
                return;
            case 3:
                this.fragment.launchActivity(this.secondIntent);
                return;
            case 4:
                FlightPrefsFragment.showPositionMenu(this.fragment);
                return;
            default:
                return;
        }
    }
}
