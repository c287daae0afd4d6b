/*
 * Choice dialog handler that uses the clicked index to pick an entry of the activity's clipLevels,
 * stores it through the settings manager, refreshes the clip label and closes the dialog.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.VaneWheelActivity;

public class VaneWheelSelectListener implements DialogInterface.OnClickListener
{
    public final VaneWheelActivity activity;

    public VaneWheelSelectListener(VaneWheelActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        this.activity.getSettingsManager().setClipFactor(this.activity.clipLevels[which]);
        this.activity.updateClipLabel();
        dialog.dismiss();
    }
}
