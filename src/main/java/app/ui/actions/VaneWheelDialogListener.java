/*
 * Click listener that keeps no state and takes no action on a click; the activity passed to its
 * constructor is not stored.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.VaneWheelActivity;

public class VaneWheelDialogListener implements DialogInterface.OnClickListener
{
    public VaneWheelDialogListener(VaneWheelActivity activity)
    {

    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {

    }
}
