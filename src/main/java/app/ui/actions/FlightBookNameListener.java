/*
 * Dialog button handler that applies the name given at construction as the flight book filter
 * through FlightBookActivity.applyFilter; the index of the clicked button is not read.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FlightBookActivity;

public class FlightBookNameListener implements DialogInterface.OnClickListener
{
    public final FlightBookActivity activity;
    public final java.lang.String name;

    public FlightBookNameListener(FlightBookActivity activity, java.lang.String name)
    {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        FlightBookActivity.applyFilter(this.activity, this.name);
    }
}
