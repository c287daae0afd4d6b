/*
 * Handles a choice from a flight's option list whose layout depends on whether notes were passed.
 * Without notes, item 0 edits the notes and item 1 shares the flight. With notes, item 0 edits
 * them, item 1 searches for a related file by the notes text, and item 2 shares.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FlightBookActivity;

import c.b.a.logbook.Flight;

public class FlightBookClickListener
        implements DialogInterface.OnClickListener {

    public final Flight flightBook;
    public final FlightBookActivity activity;
    public final String notes;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With null notes the search item is absent, so index 1 falls through to the share call
        // below; any other index is ignored.
        if (notes == null) {
            if (which == 0) {
                FlightBookActivity.showNotesDialog(activity, flightBook);
                return;
            } else if (which != 1) return;
        } else if (which == 0) {
            FlightBookActivity.showNotesDialog(activity, flightBook);
            return;
        } else if (which == 1) {
            activity.searchRelatedFile(notes, null);
            return;
        } else if (which != 2) return;
        // Reached by index 1 when there are no notes, or by index 2 when there are notes.
        FlightBookActivity.shareFlightInfo(activity, flightBook);
    }

    public FlightBookClickListener(FlightBookActivity activity, String notes, Flight flightBook) {
        this.activity = activity;
        this.notes = notes;
        this.flightBook = flightBook;
    }
}
