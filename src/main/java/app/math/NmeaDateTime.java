/*
 * Holds two UTC formatters for NMEA-style day-month-year and hour-minute-second fields, plus a
 * static sentence checksum. The formatters are instance fields, so each NmeaDateTime keeps its own
 * pair.
 */
package app.math;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class NmeaDateTime
{
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy", Locale.US);
	public final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.US);

	public NmeaDateTime()
	{
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	// XOR of all characters, skipping a leading '$' or '!'
	public static char checksum(String nmeaLine)
	{
		char[] line = nmeaLine.toCharArray();
		int csPos = 0;
		int relevant = line.length;
		char cs = 0;

		if (relevant > 0 && (line[csPos] == '$' || line[csPos] == '!'))
			++csPos;

		// The XOR runs to the very end of the string, so pass only the sentence body without any
		// '*' and checksum digits; an empty string gives 0.
		for (int i = csPos; i < line.length; ++i)
			cs ^= line[i];

		return cs;
	}
}
