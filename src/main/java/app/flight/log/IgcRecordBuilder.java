/*
 * Formats individual IGC text records, each ending in CRLF: the A manufacturer line, H header
 * lines, E events, G security lines and B position fixes. Times and dates go through two UTC
 * formatters held by the instance, so records use UTC regardless of the device time zone.
 * IgcTrackWriter owns one instance and writes its output to the file.
 */
package app.flight.log;

import android.os.Build;

import app.util.AppHelpers;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class IgcRecordBuilder
/*
// Helper class to form IGC records
*/
{

	/*
	// Static
	 */

	public static final String androidVersion = AppHelpers.newBuilderWith("Android-").append(Build.VERSION.RELEASE).append("-").append(Build.VERSION.SDK_INT).toString();
	public static final String deviceModel = Build.MANUFACTURER.toUpperCase(Locale.US) + "," + Build.MODEL;

	/*
	// Internal fields
	 */

	public final SimpleDateFormat timeFormat;
	public final SimpleDateFormat dateFormat;

	/*
	// Constructor
	 */

	public IgcRecordBuilder() {
		timeFormat = new SimpleDateFormat("HHmmss", Locale.US);    // Universal time format
		dateFormat = new SimpleDateFormat("ddMMyy", Locale.US);
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/*
	// Header, event and security records
	 */

	public String manufacturerRecord() { return String.format(Locale.US, "A%s%s%s%s", "XCS", "000", "Total Vario", "\r\n"); }

	/**
	 * Uses only the first three characters of event, so event must have at least three or
	 * substring throws; eventRecord(t, "STA", "") yields "E" + HHmmss + "STA" + CRLF.
	 */
	public String eventRecord(long time, final String event, final String value) {
		return String.format(Locale.US, "E%s%s%s%s", timeFormat.format(time), event.substring(0, 3), value, "\r\n");
	}

	public String securityRecord(final String signature) {

		String result = "";
		// Splits the signature into 16-character G lines. For a 32-character string, at i = 0 the
		// 32-character tail is cut to 16 and the line ends. At i = 16 the 16-character tail takes
		// the CRLF itself, so two lines result. An empty signature yields an empty string.
		for (int i = 0; i < signature.length(); i += 16) {
			String segment = signature.substring(i);
			int len = segment.length();
			result += "G";
			if (len > 16) {
				result += segment.substring(0, 16);
				segment = "\r\n";
			} else {
				segment += "\r\n";
			}
			result += segment;
		}

		return result;

	}

	public String dateRecord(long time) {
		return String.format(Locale.US, "HFDTE%s%s%s", dateFormat.format(time), "", "\r\n");
	}

	public String fileTypeRecord(final String fileType) {
		return String.format(Locale.US, "HFFTYFRTYPE:%s%s", fileType, "\r\n");
	}

	public String gliderIdRecord(final String gliderRegistration) {
		return String.format(Locale.US, "HFGIDGLIDERID:%s%s", gliderRegistration, "\r\n");
	}

	public String gpsReceiverRecord(final String gpsReceiver) {
		return String.format(Locale.US, "HFGPSRECEIVER:%s%s", gpsReceiver, "\r\n");
	}

	public String gliderTypeRecord(final String gliderType) {
		return String.format(Locale.US, "HFGTYGLIDERTYPE:%s%s", gliderType, "\r\n");
	}

	public String pilotRecord(final String pilotName) {
		return String.format(Locale.US, "HFPLTPILOT:%s%s", pilotName, "\r\n");
	}

	public String pressureSensorRecord(final String pressureSensor) {
		return String.format(Locale.US, "HFPRSPRESSALTSENSOR:%s%s", pressureSensor, "\r\n");
	}

	public String firmwareRecord(final String firmware) {
		return String.format(Locale.US, "HFRFWFIRMWAREVERSION:%s%s", firmware, "\r\n");
	}

	public String hardwareRecord(final String hardware) {
		return String.format(Locale.US, "HFRHWHARDWAREVERSION:%s%s", hardware, "\r\n");
	}

	/*
	// Fix records
	 */

	public String fixRecord(
		boolean valid,
		final long time,
		final double latitude, final double longitude,
		final float altitude, final float gpsAltitude,
		final float accuracy
	) {
		final String baroAlt = Float.isNaN(altitude) ? "00000" : String.format(Locale.US, "%05d", Math.round(altitude));
		final String gpsAlt;
		// Zero and negative GPS altitudes count as unusable just like NaN; a NaN barometric
		// altitude or accuracy only writes zeros and leaves validity alone.
		if (!Float.isNaN(gpsAltitude) && (gpsAltitude > 0)) gpsAlt = String.format(Locale.US, "%05d", Math.round(gpsAltitude));
		else {
			gpsAlt = "00000";
			valid = false;    // no usable GPS altitude: mark the fix as invalid
		}
		final String acc = Float.isNaN(accuracy) ? "000" : String.format(Locale.US, "%03d", Math.round(accuracy));

		StringBuilder result = new StringBuilder(39);
		result.append("B");

		result.append(timeFormat.format(time));

		String latitudeStr = "0000000N";
		// An out-of-range or NaN latitude keeps the all-zero placeholder and marks the fix V.
		if ((latitude < -90) || (latitude > 90) || Double.isNaN(latitude)) valid = false;
		else {
			double xLat = Math.abs(latitude);
			int intLat = (int) Math.floor(xLat);
			// Fractional degrees become thousandths of minutes: 47.5 gives 47 and 30000, written
			// "4730000N". Rounding can reach 60000, as with 47.9999999, which carries into the
			// degrees as 48 and 0.
			int milLat = (int) Math.round((xLat - (double) intLat) * 60000);
			if (milLat >= 60000) { intLat += 1; milLat -= 60000; }
			latitudeStr = String.format(Locale.US, "%02d%05d%s", Math.abs(intLat), milLat, latitude < 0 ? "S" : "N");
		}
		result.append(latitudeStr);

		String longitudeStr = "00000000E";
		if ((longitude < -180) || (longitude > 180) || Double.isNaN(longitude)) valid = false;
		else {
			double xLon = Math.abs(longitude);
			int intLon = (int) Math.floor(xLon);
			int milLon = (int) Math.round((xLon - (double) intLon) * 60000);
			if (milLon >= 60000) { intLon += 1; milLon -= 60000; }
			// Same scheme with three degree digits and W for negatives: -8.25 gives "00815000W".
			longitudeStr = String.format(Locale.US, "%03d%05d%s", Math.abs(intLon), milLon, longitude < 0 ? "W" : "E");
		}
		result.append(longitudeStr);

		AppHelpers.appendFour(result, valid ? "A" : "V", baroAlt, gpsAlt, acc);
		return result
			.append("\r\n")
		.toString();

	}

}
