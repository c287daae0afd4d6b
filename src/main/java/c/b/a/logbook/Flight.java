/*
 * Holds one flight record as an ordered list of key/value fields. It notes whether a Takeoff key
 * appeared and turns the first parseable Duration value into seconds, which FlightLog.addFlight
 * reads to number and total flights; describe renders the fields as aligned text.
 */
package c.b.a.logbook;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class Flight {
    public final ArrayList<String> keys;
    public final ArrayList<String> values;
    /**
     * Set once a Duration value parses; until then each later Duration field is tried again.
     */
    public boolean durationParsed = false;
    public boolean takeoffSeen = false;
    public int duration = 0;
    public int index = 0;
    public boolean reserved = false;

    public Flight() {
        new SimpleDateFormat("yyyy", Locale.US);
        this.keys = new ArrayList();
        this.values = new ArrayList();
    }

    public void addField(String key, String value) {
        this.keys.add(key);
        this.values.add(value);
        if (!this.takeoffSeen && key.equals("Takeoff")) {
            this.takeoffSeen = true;
        }
        if (!this.durationParsed && key.equals("Duration")) {
            String v = value.trim();
            try {
                // Only the first 8 trimmed characters are split, so "01:30:15 local" gives 1*3600
                // + 30*60 + 15 = 5415 seconds; a shorter value or non-digit parts throw and land
                // in the catch.
                String[] t = v.substring(0, 8).split("[:]");
                if (t.length == 3) {
                    this.duration = (Integer.parseInt(t[0]) * 3600) + ((Integer.parseInt(t[1]) * 60) + Integer.parseInt(t[2]));
                    this.durationParsed = true;
                }
            } catch (Exception ex) {
                this.duration = 0;
                this.durationParsed = false;
            }
        }
    }

    public String describe() {
        StringBuilder buf = new StringBuilder("--------------------------------------------------------------------------------").append("\n");
        // Builds "%10.10s: ", which pads keys to 10 characters and cuts longer ones, so each value
        // starts at column 12.
        String format = "%" + 10 + "." + 10 + "s: ";
        for (int i = 0; i < this.keys.size() && i < this.values.size(); i++) {
            if (!this.values.get(i).isEmpty()) {
                if (!this.keys.get(i).isEmpty()) {
                    buf.append(String.format(Locale.US, format, this.keys.get(i)));
                    // Continuation lines are indented past the key column
                    buf.append(this.values.get(i).replaceAll("[\n]", "\n            "));
                    buf.append("\n");
                }
            }
        }
        return buf.toString();
    }
}
