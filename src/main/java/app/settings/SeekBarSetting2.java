/*
 * Edits an integer setting with a slider dialog instead of a text field. A disabled setting shows
 * its note as a warning and opens nothing. Otherwise a SeekBarHolder is bound across the full
 * minimum-to-maximum span in whole steps, and OK applies the holder's rounded value. The Default
 * button moves the slider to the default without closing the dialog.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseServiceActivity;
import app.util.AppHelpers;

import de.deacbwing.totalvario.beta.R;

public class SeekBarSetting2 extends NumberSetting {
// + constructor ------------------------------------------------------------------------------------------------------------

    public SeekBarSetting2(String key, int currentValue, String description, String hint, int minValue, int maxValue, int defaultValue,
                           boolean enabled, String unit, String note) {
        super(key, currentValue, description, hint, minValue, maxValue, defaultValue, enabled, unit, note);
    }

// + methods ----------------------------------------------------------------------------------------------------------------

    @Override public void showDialog(final BaseServiceActivity activity, ViewGroup container) {
        // The warning appears when the setting is disabled, and the seek bar dialog is not shown.
        if(!isEnabled()) {
            // The note serves as the explanation of why the setting cannot be changed right now.
            activity.showWarningDialog(R.drawable.ic_warning_red_96, "Notice", note);
            return;
        }
        View v = activity.getLayoutInflater().inflate(R.layout.dialog_hint_seekbar, container, false);
        ((TextView)v.findViewById(R.id.hintText)).setText(description);
        final SeekBarHolder holder = new SeekBarHolder(null);
        // The range passed is the span, not the maximum: min -10 and max 10 give 20 steps of 1
        // starting at -10. The %+.0f format always shows a sign, e.g. +5, -3 or +0, followed by
        // the unit.
        holder.bind(v.findViewById(R.id.includeBar), key, AppHelpers.newBuilderWith("%+.0f").append(unitSuffix).toString(), maxValue - minValue, minValue, 1, value);
        // A theme id of 0 makes the builder fall back to the activity's default dialog theme.
        final AlertDialog dialog = AppHelpers.setDialogView(new AlertDialog.Builder(activity, 0), label, v, false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                        // Applies whatever the holder shows at press time, since SeekBarHolder
                        // does not report slider moves as they happen.
                        applyValue(activity.service, holder.getRoundedValue());
                    }
                })
                .setNeutralButton("Default", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                    }
                })
                .create();
        activity.configureDialog(dialog);
        dialog.show();
        // Attached after show, as in NumberSetting, so Default only moves the slider and keeps the
        // dialog open.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                holder.setValue(defaultValue);
            }
        });
        activity.scaleDialogButtons(dialog);
    }
}
