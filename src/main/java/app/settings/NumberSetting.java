/*
 * Edits an integer setting through a dialog with a numeric text field. The field starts with the
 * current value's display text and is capped at as many characters as the maximum's display text.
 * OK passes the typed text through validateInput from RangedSetting and only then parses and
 * applies it. The Default button refills the field without closing the dialog.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.base.BaseServiceActivity;

import de.deacbwing.totalvario.beta.R;

public class NumberSetting extends RangedSetting {
// + constructor ------------------------------------------------------------------------------------------------------------

    public NumberSetting(String key, int currentValue, String description, String hint, int minValue, int maxValue, int defaultValue, boolean enabled,
                         String unit, String note) {
        super(key, currentValue, description, hint, minValue, maxValue, defaultValue, enabled, unit, note);
    }

// + methods ----------------------------------------------------------------------------------------------------------------

    public int getMaxLength() {
        // Ties the input length cap to the width of the largest value, e.g. a maximum displayed as
        // "250" allows three characters.
        return getMaxDisplay().length();
    }

    @Override public String formatValue(int value) {
        return Integer.toString(value);
    }

    /**
     * Throws NumberFormatException on text that is not an integer; validateInput catches it and
     * shows a warning.
     */
    @Override public int parseValue(String valueText) {return Integer.parseInt(valueText);}

    /**
     * Identity conversion, so describeRange's zero test compares the raw minimum.
     */
    @Override public float toFloat(int value) {return value;}

    @Override public void showDialog(final BaseServiceActivity activity, ViewGroup container) {
        final String setting = key;
        final String value = getValueDisplay();
        final int maxLength = getMaxLength();
        String message = description + "\n\n" + describeRange();
        View v = activity.getLayoutInflater().inflate(R.layout.dialog_numbertextinput, container, false);
        final EditText inputView = (EditText)v.findViewById(R.id.inputText);
        inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        inputView.setText(value);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Change Bluefly " + setting)
                .setMessage(message)
                .setView(v)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                        String inputText = inputView.getText().toString();
                        // The dialog closes on OK either way. Invalid input only produces a
                        // warning dialog, and nothing is applied.
                        if(validateInput(inputText, activity)) applyValue(activity.service, parseValue(inputText));
                    }
                })
                .setNeutralButton("Default", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                    }
                })
                .create();
        activity.adjustDialogInput(dialog);
        activity.configureDialog(dialog);
        dialog.show();
        // The neutral button is looked up only after show(), when the dialog's buttons exist. Its
        // own click listener replaces the dismissing one.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The cursor is moved to the end of the new text so editing continues from the
                // last digit.
                inputView.setText(getDefaultDisplay());
                inputView.setSelection(getDefaultDisplay().length());
            }
        });
        // Puts the cursor after the prefilled current value, so typing continues after it.
        inputView.setSelection(value.length());
        activity.scaleDialogButtons(dialog);
    }
}
