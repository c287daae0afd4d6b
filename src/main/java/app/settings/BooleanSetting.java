/*
 * A two-state setting stored as 0 or 1 and edited through a checkbox dialog. It reuses
 * RangedSetting with bounds 0 to 1 and shows 0 as "Off" and any other value as "On". Pressing OK
 * sends the checkbox state through applyValue to the activity's service. Typed text is never
 * converted, because parseValue always throws.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import de.deacbwing.totalvario.beta.R;

import app.base.BaseServiceActivity;
import app.util.AppHelpers;

/**
 * Setting with on/off dialog
 */
public class BooleanSetting
    extends RangedSetting
{
    public BooleanSetting(final String key, final int categoryIdx, final String label, int value, boolean editable, final String description, final String error)
    {
        // The constructor's editable argument is passed into the slot that Setting stores as
        // locked.
        super(key, categoryIdx, label, null, 0, 1, value, editable, description, error
        );
    }
    // Conversions
    @Override
    public String formatValue(int value){return value==0 ? "Off" : "On";}
    @Override
    public boolean isInRange(int value){return(value==0 || value==1);}
    /**
     * Every call throws NumberFormatException, so a boolean value must never be routed through
     * text parsing.
     */
    @Override
    public int parseValue(String text){throw new NumberFormatException("No display to HW conversion for boolean parameter");}
    @Override
    public float toFloat(int value){return value;}

    @Override
    public void showDialog(
            final BaseServiceActivity activity,
            ViewGroup parent)
    {
        // Inflate custom layouts
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_booleaninput, parent, false);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        // Any nonzero stored value shows as checked; OK then writes back exactly 1 or 0.
        checkBox.setChecked(value!=0);
        checkBox.setText(description);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(AppHelpers.newBuilderWith("Change Bluefly ").append(this.key).toString())
                .setView(view).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BooleanSetting.this.applyValue(activity.service, checkBox.isChecked() ? 1 : 0);
                    }
                }).setNeutralButton("Default", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}})
                .create();
        activity.configureDialog(dialog);
        // show() has to run before the getButton call below, because AlertDialog creates its
        // buttons only when it is shown and getButton returns null before that.
        dialog.show();

        // Prevent dialog from closing on button click
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the checkbox is reset here; nothing reaches the service until the user
                // presses OK.
                checkBox.setChecked(BooleanSetting.this.defaultValue != 0);
            }
        });
        activity.scaleDialogButtons(dialog);
    }
}
