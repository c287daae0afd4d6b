/*
 * Writes the activity's flight log to disk, then refreshes the flight book screen on the UI
 * thread. run holds FlightLog.lock while it overwrites flightBook.directory with each flight's
 * describe() text, and it records any write or close failure in a shared flag. It then posts a UI
 * task that reports the failure, dismisses the busy dialog, reloads the adapter items and
 * reapplies the current filter.
 */
package app.ui.actions;

import com.rennevik.totalvario.ui.FlightBookActivity;

import c.b.a.logbook.Flight;
import c.b.a.logbook.FlightLog;

import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class FlightBookSaveTask
        implements Runnable {

    public final FlightBookActivity activity;

    @Override
    public void run() {
        FlightLog flightSave = activity.flightBook;
        // A one-element array lets the anonymous UI task read a flag that is set after it is
        // declared; a plain local would have to be effectively final.
        final boolean[] saveFailed = new boolean[1];
        synchronized (FlightLog.lock) {
            OutputStreamWriter os = null;
            try {
                // Opening with append false truncates any existing content, so the whole log is
                // rewritten on every save.
                os = new OutputStreamWriter(new FileOutputStream(flightSave.directory, false));
                boolean isNewFile = (!flightSave.directory.exists()) || (flightSave.directory.length() < 1);
                // When isNewFile holds, the format header line is written before any flight.
                if (isNewFile) {
                    os.write("TotalVario/FlightBook-1.0\n");
                }
                // Each flight's describe() output is written as is; no separator is added here.
                for (Flight log : flightSave.flights) {
                    String formattedString = log.describe();
                    os.write(formattedString);
                }
            } catch (Exception e) {
                saveFailed[0] = true;
            }
            // close runs whether or not writing failed and still inside the lock; a failure to
            // close also counts as a failed save.
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    saveFailed[0] = true;
                }
            }
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any exception during the UI refresh is swallowed, so the screen may be left
                // partly updated without notice.
                try {
                    if (saveFailed[0]) {
                        Toast.makeText(activity, "Flight book could not be saved", Toast.LENGTH_LONG).show();
                    }
                    activity.busyDialog.dismiss();
                    ArrayList<Flight> flights = activity.flightBook.getFlights();
                    // A null result from getFlights becomes an empty list, so the adapter is never
                    // given null.
                    activity.adapter.items = flights == null ? new ArrayList<>() : flights;
                    // The sort order and the filter come from the activity's current checkbox and
                    // query at the moment this runs.
                    activity.adapter.newestFirst = activity.reverseOrderCheckBox.isChecked();
                    FlightBookActivity.applyFilter(activity, activity.filterQuery);
                } catch (Exception ex) {
                }
            }
        });
    }

    public FlightBookSaveTask(FlightBookActivity activity) {
        this.activity = activity;
    }
}
