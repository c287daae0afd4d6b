package app.settings3;

import android.content.DialogInterface;
import android.widget.EditText;

import app.math.UnitTables;
import app.util.AppHelpers;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

/**
 * Dialog button listener for GPS altitude offset distance entry.
 *
 * <p>Validates the entered value against a symmetric metric range based on
 * {@code distanceFromMeters}, converts to metres using {@code distanceToMeters},
 * stores it and updates the elevation summary, and handles error presentation
 * for empty input and out-of-range values.
 */
public class OffsetDistanceListener implements DialogInterface.OnClickListener {
    public final FlightPrefsFragment fragment;
    public final EditText input;
    public final String unit;
    public final int unitIndex;

    public OffsetDistanceListener(FlightPrefsFragment fragment, EditText input, String unit, int unitIndex) {
        this.fragment = fragment;
        this.input = input;
        this.unit = unit;
        this.unitIndex = unitIndex;
    }

    /**
     * Only a valid offset turns auto QNH on. An out-of-range entry turns it off. Empty or unreadable input
     * leaves it unchanged and only cancels.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String entered = input.getText().toString();
        float value;
        try {
            value = Float.parseFloat(entered);
        } catch (NumberFormatException e) {
            fragment.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Offset", AppHelpers.appendPair(AppHelpers.newBuilderWith("Enter a distance ["), unit, "]"));
            dialog.cancel();
            return;
        }
        // Adding 0.5 before rounding pushes the limit up. A factor of 1 gives round(200.5) = 201,
        // so -201 to 201 is accepted, inclusive.
        float maxDistance = Math.round(UnitTables.distanceFromMeters[unitIndex] * 200.0f + 0.5f);
        float minDistance = -maxDistance;

        if (value < minDistance || value > maxDistance) {
            fragment.showErrorDialog(R.drawable.ic_warning_red_96, "Bad Offset Value", String.format(Locale.US, "Enter a value between %.0f and %.0f %s", minDistance, maxDistance, unit));
            fragment.autoQnhPref.setChecked(false);
            fragment.autoQnhPref.setSummary("Needs GPS and local WGS84 offset");
            dialog.cancel();
            return;
        }

        // Stored in metres and may be negative. Only this path dismisses rather than cancels.
        float metersOffset = value * UnitTables.distanceToMeters[unitIndex];
        fragment.preferenceStore.setGpsHeightCorr(metersOffset);
        fragment.updateElevationSummary();
        fragment.autoQnhPref.setChecked(true);
        dialog.dismiss();
    }
}
