/*
 * A click on this listener's button does nothing. It keeps no reference to the flight book
 * activity passed to its constructor.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FlightBookActivity;

public class FlightBookCancelListener implements DialogInterface.OnClickListener {

    public FlightBookCancelListener(FlightBookActivity parent) {
        ;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // just dismiss the dialog
    }
}
