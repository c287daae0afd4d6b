/*
 * Dialog button handler with an empty onClick that stores nothing from its constructor argument.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FlightBookActivity;

public class FlightBookDismissListener
        implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    public FlightBookDismissListener(FlightBookActivity activity) {
    }
}
