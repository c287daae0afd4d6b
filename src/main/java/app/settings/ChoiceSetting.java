/*
 * Holds a setting whose value is picked from a fixed list of labels, each paired by position with
 * an integer value. The constructor keeps the two arrays only when their lengths match; otherwise
 * both become empty. formatValue and showDialog map between a stored value and its list position
 * through indexOfValue. Picking a row in the single-choice dialog sends that row's value to the
 * service at once.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import app.base.BaseServiceActivity;
import app.util.AppHelpers;

import com.rennevik.totalvario.MainService;

public class ChoiceSetting extends Setting {

    /**
     * Parallel to values: labels[i] is the text shown for values[i].
     */
    public final CharSequence[] labels;
    public final int[] values;

// + constructor ------------------------------------------------------------------------------------------------------------

    public ChoiceSetting(String key, int currentValue, String description, int defaultValue, boolean enabled,
                         String unit, String note, String[] labels, int[] values) {
        // The first and last entries of values become the minimum and maximum bounds, and the hint
        // is empty.
        super(key, currentValue, description, "", values[0], values[values.length-1], defaultValue, enabled, unit, note);
        if(values.length != labels.length) {
            this.labels = new String[0];
            this.values = new int[0];
        } else {
            this.labels = labels;
            this.values = values;
        }
    }

// + methods ----------------------------------------------------------------------------------------------------------------

    @Override public String formatValue(int value) {
        // With mismatched arrays the labels are empty, so the raw number is shown instead of
        // indexing into an empty array.
        if(labels.length == 0) return String.valueOf(value);
        return labels[indexOfValue(value)].toString();
    }

    // falls back to the first entry when the value is not listed
    public final int indexOfValue(int value) {
        // Linear search where the first match wins, e.g. values {0, 5, 5} and value 5 give index
        // 1.
        for(int i = 0; i < values.length; i++) if(values[i] == value) return i;
        return 0;
    }

    @Override public void showDialog(final BaseServiceActivity activity, ViewGroup container) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(AppHelpers.newBuilderWith("Change Bluefly ").append(key).toString())
                .setSingleChoiceItems(labels, indexOfValue(value), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int position) {
                        final MainService service = activity.service;
                        // The row position indexes values directly, which lines up with labels
                        // because both arrays share one length. With no service bound nothing is
                        // sent, but the dialog still closes.
                        if(service != null) service.sendSetting(key, values[position], true);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                    }
                })
                .create();
        activity.configureDialog(dialog);
        dialog.show();
        activity.scaleDialogButtons(dialog);
    }
}
