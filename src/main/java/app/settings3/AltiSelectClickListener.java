/*
 * Shows a dialog for a signed whole number, prefilled with the fragment's current altitude in the
 * user's height unit. OK hands the typed text to ElevationInputListener together with the
 * fragment's pressure and the units. Cancel goes to DismissClickListener. A Home button appears
 * only when a home elevation is stored, and it fills the field through ValueFillListener.
 */
package app.settings3;

import android.app.AlertDialog;
import android.preference.Preference;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.deacbwing.totalvario.beta.R;

import app.math.UnitTables;
import app.util.AppHelpers;

import java.util.Locale;

/**
 * Opens the reference elevation dialog of the flight screen. OK derives the QNH from the typed
 * elevation and the current pressure; the Home button fills in the home elevation.
 */
public class AltiSelectClickListener implements Preference.OnPreferenceClickListener {

    /**
     * Supplies the views, the preferences, the current altitude and pressure, and holds the open
     * dialog.
     */
    public final FlightPrefsFragment fragment;

    public AltiSelectClickListener(FlightPrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Create view from template
        LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_numbertextinput, (ViewGroup) fragment.getView(), false);

        EditText altiText = view.findViewById(R.id.inputText);
        altiText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // Five characters include the sign, so the field takes -9999 up to 99999.
        altiText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });

        // Set initial text from the current altitude
        int heightUnit = fragment.preferenceStore.getHeightUnit();
        String unitStr = UnitTables.distanceLabels[heightUnit];
        int pressureUnit = fragment.preferenceStore.getPressureUnit();
        float altitude = fragment.altitude;
        // Altitude is kept in metres and multiplied by the unit factor. If the factor were 3.2808,
        // 1000 m would show as 3281. NaN leaves the field empty, and Locale.US keeps the digits
        // ASCII.
        altiText.setText(Float.isNaN(altitude) ? "" : String.format(Locale.US, "%.0f", altitude * UnitTables.distanceFromMeters[heightUnit]));
        // NaN means no home elevation is stored, and that hides the Home button.
        float homeElevM = fragment.preferenceStore.getHomeElevM();

        // Create and display dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), 0);
        AppHelpers.setDialogMessageConcat("Enter current elevation [", unitStr, "]",
                        AppHelpers.setDialogView(builder, "Set Altitude", view, false))
                .setPositiveButton("OK", new ElevationInputListener(fragment, altiText, unitStr, heightUnit,
                        fragment.pressure, pressureUnit, UnitTables.pressureLabels[pressureUnit]))
                .setNegativeButton("Cancel", new DismissClickListener(fragment));
        if (!Float.isNaN(homeElevM)) {
            // The button has to be declared on the builder, or getButton would find none after
            // show.
            builder.setNeutralButton("Home", null);
        }

        // Storing the dialog here replaces any earlier dialog reference the fragment held.
        fragment.activeDialog = builder.create();
        fragment.adjustSoftInput(fragment.activeDialog);
        fragment.applyDialogStyle(fragment.activeDialog);
        fragment.activeDialog.show();
        // Button text size is set after show, since the dialog creates its buttons only then.
        fragment.setButtonTextSize(fragment.activeDialog);
        // Set after show, so the button fills the field and leaves the dialog open
        if (!Float.isNaN(homeElevM)) {
            fragment.activeDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setOnClickListener(new ValueFillListener(fragment, altiText, homeElevM, heightUnit));
        }
        // Puts the cursor after the prefilled text, so backspace edits it at once.
        altiText.setSelection(altiText.getText().length());
        // true marks the click as handled.
        return true;
    }
}
