/*
 * Confirm handler for the reference-elevation dialog. It parses the typed elevation in the chosen
 * unit, converts it to meters and derives a sea-level pressure from the reference and that
 * elevation. If the typed value is in range, it stores both in the app state and shows the
 * pressure in the QNH preference summary. A bad number or an out-of-range value shows an error
 * dialog instead, and the input dialog is dismissed in every case.
 */
package app.settings3;

import android.content.DialogInterface;
import android.widget.EditText;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

import app.math.UnitTables;
import app.math.VarioUtils;
import app.util.AppHelpers;

public class ElevationInputListener implements DialogInterface.OnClickListener {
    /**
     * unitIndex selects an entry in the distance tables and factorIndex one in the pressure table;
     * unit labels the distance and unitLabel labels the pressure.
     */
    public final FlightPrefsFragment fragment;
    public final EditText input;
    public final String unit;
    public final int unitIndex;
    public final float reference;
    public final int factorIndex;
    public final String unitLabel;

    public ElevationInputListener(FlightPrefsFragment fragment, EditText input, String unit, int unitIndex, float reference, int factorIndex, String unitLabel) {
        this.fragment = fragment;
        this.input = input;
        this.unit = unit;
        this.unitIndex = unitIndex;
        this.reference = reference;
        this.factorIndex = factorIndex;
        this.unitLabel = unitLabel;
    }

    @Override
    public void onClick(DialogInterface option, int which) {
        String msg = input.getText().toString();
        // Empty or unreadable input shows an error and closes the dialog without touching any state.
        float measured;
        try {
            measured = Float.parseFloat(msg);
        } catch (NumberFormatException e) {
            fragment.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Elevation", AppHelpers.appendPair(AppHelpers.newBuilderWith("Enter reference elevation ["), unit, "]"));
            option.dismiss();
            return;
        }
        // The table converts the typed value into meters. The derived QNH is computed from
        // the meter value.
        float measuredMeters = measured * UnitTables.distanceToMeters[unitIndex];
        // Computed before the range check, but only the accepted branch uses it.
        float qnh = (float) VarioUtils.seaLevelPressure(reference, measuredMeters);
        // Bounds are -500 m and 9999 m expressed in the chosen unit and checked against the typed
        // value. With a factor of 1: min = round(-500) = -500 and max = round(9999.5) = 10000.
        float min = Math.round(UnitTables.distanceFromMeters[unitIndex] * -500);
        float max = Math.round(UnitTables.distanceFromMeters[unitIndex] * 9999 + 0.5f);

        if ((measured < min) || (measured > max)) {
            fragment.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Elevation", String.format(Locale.US, "Enter a value between %.0f and %.0f %s", min, max, unit));
        }
        else {
            fragment.appState.setQnhAltitude(measuredMeters);
            fragment.appState.setQnh(qnh);
            // QNH is stored in hPa and shown through the pressure table with two decimals.
            // Locale.US keeps the decimal point a dot.
            fragment.qnhSelectPref.setSummary(String.format(Locale.US, "%.2f %s", qnh * UnitTables.pressureFromHpa[factorIndex], unitLabel));
        }

        option.dismiss();
    }
}
