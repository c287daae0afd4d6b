/*
 * A numeric setting whose integer raw value is shown as a scaled decimal and edited in a text
 * dialog. formatValue divides by scale and applies the printf-style format, and parseValue
 * multiplies the typed number by scale and rounds. For example, with scale 100 and "%.2f", raw 25
 * shows as "0.25" and typing "0.25" gives 25. The dialog prefills the current display text, checks
 * the text with validateInput on OK, and then sends the parsed raw value through applyValue.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.deacbwing.totalvario.beta.R;

import java.util.Locale;

import app.base.BaseServiceActivity;

public class DecimalSetting
    extends RangedSetting
{
    public DecimalSetting(
        final String key, final int categoryIdx, final String label, final String unitSuffix, final int min, final int max, int defaultValue, boolean locked, String description, String error,
        double scaleFactor, String format, int maxLength)
    {
        super(key, categoryIdx, label, unitSuffix, min, max, defaultValue, locked, description, error
        );
        this.scale = scaleFactor;
        this.format = format;
        this.maxLength = maxLength;
    }
    /**
     * Divisor from raw to display units, so display value = raw / scale; for example, 190 with
     * scale 100 shows as 1.90.
     */
    public final double scale; // raw value = display value * scale
    public final String format;
    /**
     * Character cap for the text field, applied through a LengthFilter in showDialog.
     */
    public final int maxLength;

    // Conversions
    @Override
    public String formatValue(int value){double v = value; return String.format(Locale.US, format, v/scale);}
    @Override
    public int parseValue(String text){double v = Double.parseDouble(text)*scale; return (int)Math.round(v);}
    @Override
    public float toFloat(int value){double v = value; return (float)(v/scale);}

    @Override
    public void showDialog(final BaseServiceActivity activity, ViewGroup parent)
    {
        // Decimal text entry
        final DecimalSetting decimal = this;
        final String settingKey = key;
        // The same captured text is used to prefill the field and to place the cursor after it at
        // the end of showDialog.
        final String currentText = getValueDisplay();
        final int maxLength = this.maxLength;
        final String message = description + "\n\n" + describeRange();
        // Inflate custom layouts
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_numbertextinput, parent, false);
        final EditText input = (EditText) view.findViewById(R.id.inputText);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The filter is installed before setText, and TextView filters also apply to setText, so a
        // prefilled value longer than maxLength is cut to that length.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setText(currentText);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Change Bluefly " + settingKey)
                .setMessage(message)
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
                    String valueStr = input.getText().toString();
                    // If validation fails, nothing is sent; the positive button still dismisses
                    // the dialog.
                    if (decimal.validateInput(valueStr, activity)) {
                        decimal.applyValue(activity.service, decimal.parseValue(valueStr));
                    }
                }}).setNeutralButton("Default", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which){
                }}).create();
        activity.adjustDialogInput(dialog);
        activity.configureDialog(dialog);
        dialog.show();
        // Prevent dialog from closing on button click
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field's text is replaced by the default's display text and the cursor is
                // moved to its end; the value is sent only on OK.
                input.setText(decimal.getDefaultDisplay());
                input.setSelection(decimal.getDefaultDisplay().length());
            }
        });
        activity.scaleDialogButtons(dialog);
        // place cursor after current value
        input.setSelection(currentText.length());
    }
}
