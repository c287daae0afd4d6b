/*
 * Dialog button handler that passes an empty filter string to FlightBookActivity.applyFilter for
 * its activity, whichever button was pressed.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FlightBookActivity;

public class FlightBookClearListener implements DialogInterface.OnClickListener
{
    public final FlightBookActivity activity;

    public FlightBookClearListener(FlightBookActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        FlightBookActivity.applyFilter(this.activity, "");
    }
}
