/*
 * Dialog click handler that writes the notes field's text into the flight's parallel keys and
 * values lists under the key "Notes". It then starts an update through FlightBookActivity.
 */
package app.ui.actions;

import android.content.DialogInterface;
import android.widget.EditText;

import com.rennevik.totalvario.ui.FlightBookActivity;

import c.b.a.logbook.Flight;

public class FlightBookNotesListener
        implements DialogInterface.OnClickListener {

    public final Flight flightBook;
    public final FlightBookActivity activity;
    public final EditText notesInput;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An empty field still stores an empty string; the entry is never removed here.
        String val = notesInput.getText().toString();
        int i = 0;
        while (true) {
            // The scan runs only while i is valid in both lists, so if their lengths differ,
            // entries past the shorter one are not searched.
            if ((i < flightBook.keys.size()) && (i < flightBook.values.size())) {
                // The first matching key wins: its value is replaced and any later duplicate
                // "Notes" keys keep their old values.
                if (flightBook.keys.get(i).equals("Notes")) {
                    flightBook.values.set(i, val);
                    FlightBookActivity.startUpdate(activity);
                    return;
                }
                i++;
                continue;
            }
            break;
        }
        // With no "Notes" key found, the key and the value are appended together so the two lists
        // stay aligned by index. For example, keys [Date, Site] become [Date, Site, Notes].
        flightBook.keys.add("Notes");
        flightBook.values.add(val);
        FlightBookActivity.startUpdate(activity);
    }

    public FlightBookNotesListener(FlightBookActivity activity, Flight flightBook, EditText notesInput) {
        this.activity = activity;
        this.flightBook = flightBook;
        this.notesInput = notesInput;
    }
}
