/*
 * Dialog button handler that does nothing when clicked; its constructor ignores the activity
 * passed in.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FlightBookActivity;

public class FlightBookCancelListener2
        implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }

    public FlightBookCancelListener2(FlightBookActivity activity) {
    }
}
