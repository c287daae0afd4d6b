/*
 * Deletes a flight by rebuilding the log under FlightLog.lock. The counters are zeroed, the list
 * is replaced, and every flight whose index differs from the chosen one is re-added through
 * addFlight, so all flights sharing that index are removed. The activity then refreshes through
 * startUpdate.
 */
package app.ui.actions;

import android.content.DialogInterface;

import com.rennevik.totalvario.ui.FlightBookActivity;

import c.b.a.logbook.Flight;
import c.b.a.logbook.FlightLog;

import java.util.ArrayList;

public class FlightBookDeleteListener implements DialogInterface.OnClickListener {
	public final Flight entry;
	public final FlightBookActivity activity;
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		FlightLog flightBook = activity.flightBook;
		Flight entry = this.entry;
		synchronized(FlightLog.lock) {
			ArrayList<Flight> prev = flightBook.flights;
			flightBook.flightSequence = 0;
			flightBook.flightCount = 0;
			flightBook.untimedFlightCount = 0;
			flightBook.totalDuration = 0;
			flightBook.flights = new ArrayList<Flight>();
			for(int i = 0; i < prev.size(); i++) {
				if(prev.get(i).index != entry.index) {
					flightBook.addFlight(prev.get(i));
				}
			}
		}
		FlightBookActivity.startUpdate(activity);
	}
	public FlightBookDeleteListener(FlightBookActivity activity, Flight entry) {
		this.activity = activity;
		this.entry = entry;
	}
}
