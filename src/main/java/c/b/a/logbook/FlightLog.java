/*
 * Collects Flight records and keeps running totals, all guarded by one static lock shared by every
 * FlightLog instance. Only flights that saw a Takeoff field are numbered and counted; those with a
 * parsed duration add to the total seconds, the rest to the untimed count. Static helpers build
 * per-year file names and display labels.
 */
package c.b.a.logbook;

import app.settings2.FlightSettings;
import app.settings2.SettingsStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class FlightLog {
    public static final Object lock = new Object();
    public final File directory;
    public ArrayList<Flight> flights = new ArrayList();
    public int flightSequence = 0;
    public int flightCount = 0;
    public int untimedFlightCount = 0;
    public int totalDuration = 0;

    public FlightLog(File directory, SettingsStore settingsStore, FlightSettings settings) {
        this.directory = directory;
    }

    public static String yearFileName(long createTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy", Locale.US);
        // Formats the epoch-millisecond time as a year in the default time zone, giving
        // flights-<year>.ftx.
        return new StringBuilder("flights-").append(format.format(Long.valueOf(createTime))).append(".ftx").toString();
    }

    public static String displayName(String name) {
        String result;
        // Strips the last .ftx in any case unless it starts the name, so "my-log.FTX" becomes "My
        // log"; an empty name makes substring(0, 1) throw StringIndexOutOfBoundsException.
        int x = name.toLowerCase(Locale.US).lastIndexOf(".ftx");
        if (x > 0) {
            result = name.substring(0, x);
        } else {
            result = name;
        }
        result = result.replaceAll("[\\-]", " ");
        return result.substring(0, 1).toUpperCase(Locale.US) + result.substring(1);
    }

    public final void addFlight(Flight flight) {
        synchronized (lock) {
            // Flights without Takeoff are still stored but keep index 0 and leave every counter
            // unchanged; otherwise, with the sequence at 2 the flight gets index 3.
            if (flight.takeoffSeen) {
                flight.index = this.flightSequence + 1;
                this.flightSequence++;
                if (flight.durationParsed) {
                    this.totalDuration = flight.duration + this.totalDuration;
                } else {
                    this.untimedFlightCount++;
                }
                this.flightCount++;
            }
            this.flights.add(flight);
        }
    }

    public ArrayList<Flight> getFlights() {
        ArrayList<Flight> arrayList;
        synchronized (lock) {
            arrayList = this.flights;
        }
        return arrayList;
    }

    public int getUntimedFlightCount() {
        int i;
        synchronized (lock) {
            i = this.untimedFlightCount;
        }
        return i;
    }
}
