/*
 * Click listener that keeps no state and takes no action; its constructor does not store the
 * activity.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.VolumeActivity;

public class VolumeDialogListener implements DialogInterface.OnClickListener
{
    public VolumeDialogListener(VolumeActivity activity)
    {

    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {

    }
}
