/*
 * Reloads the flight log from its file on a worker thread, then fills the list or rejects the file
 * on the UI thread. The log is reset and rebuilt under FlightLog.lock, so other holders of the
 * lock wait for the whole rebuild. The outcome leaves the lock in valid.
 */
package app.ui.actions;

import com.rennevik.totalvario.ui.FlightBookActivity;

import c.b.a.logbook.Flight;
import c.b.a.logbook.FlightLog;
import app.math.ToastQueue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class FlightBookLoader implements Runnable {
	public final FlightBookActivity activity;

	@Override
	public void run() {
		FlightLog flightBook = activity.flightBook;
		BufferedReader reader = null;
		final boolean valid;
		synchronized(FlightLog.lock) {
			flightBook.flightSequence = 0;
			flightBook.flightCount = 0;
			flightBook.untimedFlightCount = 0;
			flightBook.totalDuration = 0;
			flightBook.flights = new ArrayList<Flight>();
			boolean databaseValid = true;
			try {
				String recordName = "";
				String recordContent = "";
				Flight entry = new Flight();
				reader = new BufferedReader(
					new FileReader(flightBook.directory)
				);
				String line = "";
				boolean bookBegan = false;
				while((line = reader.readLine()) != null) {
					if(!bookBegan) {
						// the first line must be the flight book header
						if(!line.trim().equals("TotalVario/FlightBook-1.0")) {
							databaseValid = false;
							break;
						}
						bookBegan = true;
					} else if(line.startsWith("------------------------------")) {
						if(!recordName.isEmpty()) {
							entry.addField(recordName, recordContent);
						}
						if(entry.keys.size() > 0) {
							flightBook.addFlight(entry);
							recordName = "";
							recordContent = "";
							entry = new Flight();
						}
					} else {
						// A colon at index 1 to 29 starts a field: "Site: Alpen" gives the name
						// "Site" and the value "Alpen". Any other line continues the previous
						// value.
						int position = line.indexOf(":");
						if((position < 1) || (position >= 30)) {
							// A continuation line is dropped while the value so far is empty.
							if(recordContent.length() > 0) {
								recordContent += "\n" + line.trim();
							}
						} else {
							if(!recordName.isEmpty()) {
								entry.addField(recordName, recordContent);
							}
							recordName = line.substring(0, position).trim();
							recordContent = "";
							// Skips the colon; a bare "Name:" leaves an empty value.
							if(line.length() > ++position) {
								recordContent = line.substring(position).trim();
							}
						}
					}
				}
				// Saves the last record when the file does not end with a separator.
				if(!recordName.isEmpty()) {
					entry.addField(recordName, recordContent);
				}
				if(entry.keys.size() > 0) {
					flightBook.addFlight(entry);
				}
			} catch(Exception e) {
				databaseValid = false;
			}
			boolean loaded = false;
			// An empty file passes, because no header check runs, so it loads as a valid empty
			// book. A failing close marks the load invalid.
			if(reader != null) {
				try {
					reader.close();
					loaded = databaseValid;
				} catch(Exception e) {
				}
			} else {
				loaded = databaseValid;
			}
			valid = loaded;
		}
		// The UI step dismisses the busy dialog either way. A valid book fills the adapter and
		// reapplies the filter; an invalid one shows an alert and finishes the activity.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					activity.busyDialog.dismiss();
					if (valid) {
						ArrayList<Flight> flights = activity.flightBook.getFlights();
						activity.adapter.items =
							flights == null ? new ArrayList<Flight>() : flights;
						activity.adapter.newestFirst =
							activity.reverseOrderCheckBox.isChecked();
						FlightBookActivity.applyFilter(activity, activity.filterQuery);
					} else {
						ToastQueue.showAlert(
							activity,
							false,
							0,
							"Not a valid flight book"
						);
						activity.finish();
					}
				} catch(Exception e) {
				}
			}
		});
	}

	public FlightBookLoader(FlightBookActivity activity) {
		this.activity = activity;
	}
}
