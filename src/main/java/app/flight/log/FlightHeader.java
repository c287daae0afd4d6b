/*
 * Holds the descriptive metadata of one flight log and converts it to and from text lines of the
 * form "#XXX value". That metadata covers the next waypoint and its distance, position, home,
 * place, time zone, maker, polar, pilot, glider, firmware, hardware and file type. serialize emits
 * one newline-terminated line per set field, skipping null strings and a NaN distance. parseLine
 * reads such lines back, one call per line, and updates only the field its prefix names. The
 * "#LEN" line that parseLine accepts has the same form GzipCopyThread writes ahead of packed data;
 * serialize never emits it.
 */
package app.flight.log;

import app.waypoint.Waypoint;
import app.waypoint.WaypointTypes;
import app.util.AppHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FlightHeader
/*
// Flight log header
*/
{
	public static final int defaultValue;

	static {
		defaultValue = 0;
	}

	/*
	// Fields
	 */
	public long    length;
	public Waypoint home;
	public Waypoint position;
	public Waypoint nextWaypoint;
	public float   distance;
	public String location;
	public String timeZone;

	public String manufacturer;

	public String polar;
	public String pilot;
	public String gliderId;
	public String gliderType;

	public String firmwareVersion;
	public String hardwareVersion;
	public String fileType;

	/*
	// Constructor
	 */

	public FlightHeader() {
		// These values mean unset: -1 for length, NaN for distance and null elsewhere; serialize
		// leaves out every field still at that value.
		length = -1;
		home = null;
		position = null;
		nextWaypoint = null;
		distance  = Float.NaN;
		location = null;
		timeZone = null;

		manufacturer = null;

		polar = null;
		pilot = null;
		gliderId = null;
		gliderType = null;

		firmwareVersion = null;
		hardwareVersion = null;

		fileType = null;
	}

	/*
	// Public methods
	 */

	public FlightHeader setNextWaypoint(final Waypoint w) {
		// A null waypoint clears both the waypoint and its distance; otherwise a copy is stored
		// and distance is read from that copy, so the two fields stay in step.
		if (w == null ) {
			nextWaypoint = null;
			distance = Float.NaN;
		} else {
			nextWaypoint = w.copy();
			distance = nextWaypoint.distance;
		}

		return this;
	}

	public String serialize() {
		String result = "";

		// A waypoint whose conversion to a line throws is silently dropped from the output rather
		// than failing the whole header.
		if (nextWaypoint != null) try {
			result += "#NWP " + WaypointTypes.toCupLine(nextWaypoint) + "\n";
		} catch (Exception ignored) {}

		// Written right after #NWP so that parseLine, which resets the waypoint's distance when it
		// reads #NWP, meets #DIS afterwards and copies it back; one decimal in US locale, so 12.34
		// becomes "#DIS 12.3".
		if (!Float.isNaN(distance)) result =
			AppHelpers.formatAppend(Locale.US, "%.1f", new Object[]{ distance }, AppHelpers.newBuilderPair(result, "#DIS "), "\n");

		if (position != null) try {
			result += "#POS " + WaypointTypes.toCupLine(position) + "\n";
		} catch (Exception ignored) {}

		if (home != null) try {
			result += "#HOM " + WaypointTypes.toCupLine(home) + "\n";
		} catch(Exception ignored) {}

		if (location != null) try {
			result += "#LOC " + location + "\n";
		} catch (Exception ignored) {}

		if (timeZone != null) try {
			result += "#LTZ " + timeZone + "\n";
		} catch (Exception ignored) {}

		if (manufacturer != null) result = AppHelpers.appendPair(AppHelpers.newBuilderPair(result, "#MKG "), manufacturer, "\n");

		if (polar != null) result = AppHelpers.appendPair(AppHelpers.newBuilderPair(result, "#POL "), polar, "\n");

		if (pilot != null) result = AppHelpers.appendPair(AppHelpers.newBuilderPair(result, "#PLT "), pilot, "\n");

		if (gliderId != null) result = AppHelpers.appendPair(AppHelpers.newBuilderPair(result, "#GID "), gliderId, "\n");

		if (gliderType != null) result = AppHelpers.appendPair(AppHelpers.newBuilderPair(result, "#GTY "), gliderType, "\n");

		if (fileType != null) result = AppHelpers.appendPair(AppHelpers.newBuilderPair(result, "#FTY "), fileType, "\n");

		if (firmwareVersion != null) result = AppHelpers.appendPair(AppHelpers.newBuilderPair(result, "#RFW "), firmwareVersion, "\n");
		if (hardwareVersion != null) result = AppHelpers.appendPair(AppHelpers.newBuilderPair(result, "#RHW "), hardwareVersion, "\n");

		return result;
	}

	public FlightHeader parseLine(final String serialized) {
		// #LEN is tested on its own rather than in the else chain; such a line then matches none
		// of the later tests. A non-numeric value resets length to -1.
		if (serialized.startsWith("#LEN ")) try {
			length = Long.parseLong(serialized.substring(5));
		} catch(Exception ignored) {
			length = -1;
		}
		if (serialized.startsWith("#POS ")) try {
			position = WaypointTypes.parseLine(serialized.substring(5));
		} catch(Exception ignored) {
			position = null;
		} else
		if (serialized.startsWith("#NWP ")) try {
			nextWaypoint = WaypointTypes.parseLine(serialized.substring(5));
			if (nextWaypoint != null) nextWaypoint.distance = Float.NaN;
		} catch(Exception ignored) {
			nextWaypoint = null;
		} else
		if (serialized.startsWith("#DIS ")) try {
			distance = Float.parseFloat(serialized.substring(5));
			// Reaches the waypoint only if a #NWP line was parsed before this one.
			if (nextWaypoint != null) nextWaypoint.distance = distance;
		} catch(Exception ignored) {
			distance = Float.NaN;
		} else
		if (serialized.startsWith("#HOM ")) try {
			home = WaypointTypes.parseLine(serialized.substring(5));
		} catch(Exception ignored) {
			home = null;
		} else
		if (serialized.startsWith("#LOC ")) {
			location = serialized.substring(5);
		} else
		if (serialized.startsWith("#LTZ ")) {
			timeZone = serialized.substring(5);
		} else
		if (serialized.startsWith("#UTC")) { // UTC timestamp, stored as a readable date in location
			// Cleared first so an unparsable timestamp leaves location null; both formats use the
			// default time zone, so the digits pass through unchanged and only the 'T' and 'Z'
			// separators are dropped.
			location = null;
			try {
				SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				Date d = sd.parse(serialized.substring(4));
				if (d != null) location = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d);
			} catch(Exception ignored) {
			}
		} else
		if (serialized.startsWith("#MKG ")) {
			manufacturer = serialized.substring(5);
		} else
		if (serialized.startsWith("#POL ")) {
			polar = serialized.substring(5);
		} else
		if (serialized.startsWith("#PLT ")) {
			pilot = serialized.substring(5);
		} else
		if (serialized.startsWith("#GID ")) {
			gliderId = serialized.substring(5);
		} else
		if (serialized.startsWith("#GTY ")) {
			gliderType = serialized.substring(5);
		} else
		if (serialized.startsWith("#FTY ")) {
			fileType = serialized.substring(5);
		} else
		if (serialized.startsWith("#RFW ")) {
			firmwareVersion = serialized.substring(5);
		} else
		if (serialized.startsWith("#RHW ")) {
			hardwareVersion = serialized.substring(5);
		}

		return this;

	}

	public FlightHeader setHome(final String name, final double latitude, final double longitude, final float altitude) {

		// A null or empty name, or any NaN coordinate or altitude, leaves the existing home
		// untouched.
		if (name == null) return this;

		if (name.isEmpty()) return this;
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude) && !Float.isNaN(altitude)) {
			home = new Waypoint();
			home.name = name;
			home.altitude = altitude;
			home.latitude = latitude;
			home.longitude = longitude;
			home.style = 1;
		}

		return this;

	}

	public FlightHeader setPosition(final double latitude, final double longitude, final float altitude) {

		// Unlike setHome, a NaN altitude is accepted here; only a NaN latitude or longitude keeps
		// the old position.
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			position = new Waypoint();
			position.name = "GPS";
			position.altitude = altitude;
			position.latitude = latitude;
			position.longitude = longitude;
			position.style = 1;
		}

		return this;

	}

}
