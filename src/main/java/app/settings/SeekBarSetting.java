/*
 * A decimal setting edited with a seek bar instead of a text field. It turns the raw minimum,
 * maximum and current value into display units with toFloat, splits the span into steps equal
 * increments, and binds them to a SeekBarHolder. On OK it rebuilds a raw value from the holder's
 * offset, progress and step and sends it through applyValue. When isEnabled() is false, the note
 * is shown in a warning dialog instead of the editor.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.deacbwing.totalvario.beta.R;

import app.base.BaseServiceActivity;
import app.util.AppHelpers;

public class SeekBarSetting
    extends DecimalSetting
{
    public SeekBarSetting(
            final String key, final int categoryIdx, final String label, final String unitSuffix, final int min, final int max, int defaultValue, boolean locked, String description, String error,
            double scaleFactor, String format, int steps)
    {
        // Passes 0 as the text length limit, since this class replaces the text-entry dialog and
        // never uses that limit.
        super(key, categoryIdx, label, unitSuffix, min, max, defaultValue, locked, description, error,
                scaleFactor, format,
                0
        );
        this.steps = steps;
    }
    public final int steps; // number of seek bar steps

    @Override
    public void showDialog(final BaseServiceActivity activity, ViewGroup parent)
    {
        // show notice when the setting is not enabled
        if(isEnabled()==false) {
            // Reached only when isEnabled() is false, which by Setting.isEnabled means the setting
            // is unlocked and available.
            activity.showWarningDialog(R.drawable.ic_warning_red_96,"Notice",this.note);
            return;
        }

        // Inflate custom layouts
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_hint_seekbar, parent, false);
        TextView hint = (TextView) view.findViewById(R.id.hintText);
        hint.setText(description);
        // seekbar input
        final View scrollPiso= view.findViewById(R.id.includeBar);
        final SeekBarHolder holder = new SeekBarHolder(null);
        float startValue = this.toFloat(this.minValue);
        float endValue = this.toFloat(this.maxValue);
        float curValue = this.toFloat(this.value);
        // For example, raw 10 to 1000 with scale 100 gives 0.1 to 10.0, and 99 steps make each
        // step 0.1. A steps value of 0 would make the step infinite.
        float stepValue = (endValue-startValue)/steps;
        holder.bind(scrollPiso, key, format + unitSuffix,
                steps,
                startValue, stepValue, curValue);

        AlertDialog.Builder builder = AppHelpers.setDialogView(new AlertDialog.Builder(activity, 0), label, view, false
        ).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This reverses toFloat: the display value is multiplied by scale and rounded. For
                // example, offset 0.1, progress 9 and step 0.1 give about 1.0, which becomes raw
                // 100. Rounding absorbs float error that a cast would truncate.
                SeekBarSetting.this.applyValue(activity.service, (int)Math.round((holder.offset + holder.progress * holder.step) * SeekBarSetting.this.scale));
            }
        }).setNeutralButton("Default", null).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}});

        final AlertDialog dialog = builder.create();
        activity.configureDialog(dialog);
        dialog.show();

        // Prevent dialog from closing on button click
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The default is converted to display units so it matches the holder's scale; it
                // is sent only on OK.
                float defaultValue = SeekBarSetting.this.toFloat(SeekBarSetting.this.defaultValue);
                holder.setValue(defaultValue);
            }
        });
        activity.scaleDialogButtons(dialog);
    }
}
