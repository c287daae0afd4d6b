package app.settings3;

import android.content.DialogInterface;
import android.widget.EditText;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

import app.math.UnitTables;
import app.math.VarioUtils;
import app.util.AppHelpers;

/**
 * Validates the QNH pressure entered in the EditText and converts it to hPa for
 * the altimeter. Shows an error dialog when the value is missing or outside the
 * accepted range.
 */
public class QnhClickListener implements DialogInterface.OnClickListener {
    public final FlightPrefsFragment owner;
    public final EditText qnhInput;
    public final String unitLabel;
    public final int unitIndex;
    public final float currentPressure;

    public QnhClickListener(FlightPrefsFragment owner, EditText qnhInput, String unitLabel, int unitIndex, float currentPressure) {
        this.owner = owner;
        this.qnhInput = qnhInput;
        this.unitLabel = unitLabel;
        this.unitIndex = unitIndex;
        this.currentPressure = currentPressure;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        String text = qnhInput.getText().toString();
        if (!text.isEmpty()) {
            // convert pressure to hPa from actual local units
            float pressureQnh;
            try {
                pressureQnh = Float.parseFloat(text);
            } catch (NumberFormatException e) {
                owner.showErrorDialog(R.drawable.ic_warning_red_96, "Bad QNH", AppHelpers.appendPair(AppHelpers.newBuilderWith("Enter a QNH value ["), unitLabel, "]"));
                dialog.dismiss();
                return;
            }
            // The entered value in local units times the table factor gives hPa. pressureToHpa and
            // pressureFromHpa must use the same unitIndex.
            float pressure = UnitTables.pressureToHpa[unitIndex] * pressureQnh;

            // calculate the altitude at the current pressure
            float baroAltitude = Float.NaN;
            // Without a known pressure, the altitude stays NaN and NaN is passed to setQnhAltitude.
            if (!Float.isNaN(currentPressure)) {
                baroAltitude = (float) VarioUtils.pressureAltitude(pressure, currentPressure);
            }
            // allowed QNH range in local units
            float minPressure = Math.round(
                UnitTables.pressureFromHpa[unitIndex] * 800.f * 100.f) * 0.01f;
            float maxPressure = Math.round(
                UnitTables.pressureFromHpa[unitIndex] * 1200.f * 100.f + 0.5f) * 0.01f;
            if ((pressureQnh < minPressure)
                    || (pressureQnh > maxPressure) ) {
                // ask again
                owner.showErrorDialog(R.drawable.ic_warning_red_96,
                    "Bad QNH",
                    String.format(Locale.US, "Enter a value " +
                        "between %.2f and %.2f %s", minPressure, maxPressure, unitLabel));
            }
            else {
                // set variables
                owner.appState.setQnhAltitude(baroAltitude);
                owner.appState.setQnh(pressure);
                // store QNH for summary
                owner.qnhSelectPref.setSummary(
                    String.format(Locale.US, "%.2f %s", pressureQnh, unitLabel));
            }
        } else {
            // ask again
            owner.showErrorDialog(R.drawable.ic_warning_red_96,
                "Bad QNH",
                AppHelpers.appendPair(
                    AppHelpers.newBuilderWith("Enter a QNH value ["),
                    unitLabel,
                    "]"));
        }
        // The dialog closes in every case. An error shows a separate dialog instead of keeping
        // this one open.
        dialog.dismiss();
    }
}
