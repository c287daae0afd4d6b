/*
 * Static helpers with no shared mutable state: colored HTML text, waypoint and position
 * descriptions, map links, atmospheric conversions, hex encoding, and file copy, delete and search
 * routines. describeWaypoint and positionText build their text from formatLatitude,
 * formatLongitude and the link builders, and copyRecursive relies on copyFile and
 * isBelowDirectory. Number formatting uses Locale.US throughout, so decimals always get a '.'
 * separator whatever the device locale. The file routines report failure in different ways:
 * copyAsset gives no result, copyFile returns false, and copyRecursive throws.
 */
package app.math;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.Html;
import android.text.Spanned;

import app.util.AppHelpers;
import app.waypoint.Waypoint;
import app.waypoint.WaypointTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public final class VarioUtils
{
	/**
	 * Eleven rising gain steps from 0 to 1, read only through volumeGainFor, so valid indices are
	 * 0 to 10.
	 */
	public static final float[] gainTable = new float[]{0f, 0.028f, 0.064f, 0.11f, 0.167f, 0.240f, 0.331f, 0.445f, 0.589f, 0.771f, 1f};
	public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

	public static Spanned grayHtml(String text)
	{return toColoredHtml(text, 0x999999);}

	public static Spanned greenHtml(String text)
	{return toColoredHtml(text, 0x88FF11);}

	public static Spanned orangeHtml(String text)
	{return toColoredHtml(text, 0xFFAA22);}

	public static Spanned whiteHtml(String text)
	{return toColoredHtml(text, 0xFFFFFF);}

	/**
	 * dist and alt index UnitTables arrays and pick the units for distance and elevation; a NaN
	 * distance, altitude or altitude delta means that value is unknown, and its line is left out.
	 */
	public static String describeWaypoint(Waypoint wp, int dist, int alt)
	{
		boolean haveAlt = !Float.isNaN(wp.altitude);
		boolean haveDist = !Float.isNaN(wp.distance);
		boolean haveClb = !Float.isNaN(wp.altitudeDelta);
		String distS = "";
		String clbS = "";

		if (haveDist) {
			float distCor = wp.distance * UnitTables.distanceFromMeters[dist];
			// Distances below 100 in the chosen unit keep one decimal, e.g. 12.34 gives "12.3";
			// larger ones are whole numbers.
			if (distCor < 100)
				distS = String.format(Locale.US, "\nDistance %.1f %s", distCor, UnitTables.distanceLabels[dist]);
			else
				distS = String.format(Locale.US, "\nDistance %.0f %s", distCor, UnitTables.distanceLabels[dist]);
		}

		// Glide ratio is shown only for a climb of at least 1, a distance of 50 to 50000, and a
		// ratio strictly between 0 and 100, which keeps tiny or huge ratios off the text.
		if (haveClb && haveDist && wp.altitudeDelta >= 1 && wp.distance >= 50 && wp.distance <= 50000) {
			float gg = wp.distance / wp.altitudeDelta;
			if (gg > 0 && gg < 100) {
				if (gg < 9.9f) {
					// Adding 0.5 before rounding moves the value up to the next step: 4.23 gives
					// round(42.8) = 43, shown as 4.3; in the other branch 12.2 gives round(12.7) =
					// 13.
					gg = Math.round(gg*10+0.5f)*0.1f;
					clbS = String.format(Locale.US, "\nGeometric Glide %.1f", gg);
				}
				else
					clbS = String.format(Locale.US, "\nGeometric Glide %.0f", (float) Math.round(gg + 0.5f));
			}
		}

		String result = WaypointTypes.styleName(wp.style);
		String name = wp.name.trim();

		// A blank name is replaced by the style name plus " (unnamed)", and the separate style
		// line is dropped so the style is not printed twice.
		if (name.isEmpty()) {
			name = AppHelpers.concatPair(result, " (unnamed)");
			result = "";
		}
		else
			result = AppHelpers.concatPair("\n", result);

		String code = wp.code.trim();

		if (!code.isEmpty())
			result = AppHelpers.concatTriple(result, "\nCode ", code);

		if (!Double.isNaN(wp.latitude) && !Double.isNaN(wp.longitude))
			result = AppHelpers.newBuilderPair(result, "\n").append(VarioUtils.formatLatitude(wp.latitude)).
				append("  ").
				append(VarioUtils.formatLongitude(wp.longitude)).toString();

		if (haveAlt)
			result = AppHelpers.newBuilderPair(result, "\nElev ").
				append(String.format(Locale.US, "%.0f %s", wp.altitude * UnitTables.distanceFromMeters[alt], UnitTables.distanceLabels[alt])).
				toString();

		// The description is shown only when it differs from the name after lower-casing and
		// removing hyphens and spaces, so "Mt-Blanc" and "mt blanc" count as equal.
		boolean needDesc = !wp.description.isEmpty() &&
			!wp.description.toLowerCase(Locale.US).replace("-", "").replace(" ", "").equals(
				wp.name.toLowerCase(Locale.US).replace("-", "").replace(" ", ""));

		// Final order: name, distance, style, code, coordinates, elevation, glide ratio, then the
		// description after a blank line.
		return new StringBuilder().append(name).append(distS).append(result).append(clbS).
			append(needDesc ? AppHelpers.newBuilderWith("\n\n").append(wp.description).toString() : "").toString();
	}
	
	public static String googleMapsUrl(double latitude, double longitude)
	{
		if (Double.isNaN(longitude) || Double.isNaN(latitude))
			return "";
		
		// Either coordinate NaN gives an empty string; Locale.US keeps a '.' decimal separator,
		// which the URL query needs, and seven decimals are written.
		return String.format(Locale.US, "https://www.google.com/maps/search/?api=1&query=%.7f,%.7f",
			latitude, longitude);
	}
	
	public static String openStreetMapUrl(double latitude, double longitude)
	{
		if (Double.isNaN(longitude) || Double.isNaN(latitude))
			return "";
		
		// The coordinates appear twice, once as the marker and once as the map centre at a fixed
		// zoom of 13.
		return String.format(Locale.US, "https://www.openstreetmap.org/?mlat=%.7f&mlon=%.7f#map=%d/%.7f/%.7f", 
			latitude, longitude, 13, latitude, longitude);
	}
	
	public static String positionText(double lat, double lon)
	{
		if (Double.isNaN(lon) || Double.isNaN(lat))
			return "Position unknown";

		// The returned text is latitude, longitude, the OpenStreetMap link, the Google Maps link
		// and a fixed trailing label, with each line ending in two spaces before the newline.
		String result = "OSM: " + openStreetMapUrl(lat, lon) + "  \n";
		result += "Maps: " + VarioUtils.googleMapsUrl(lat, lon) + "  \n";
		final String LINE_BREAK = "  \n";
		return AppHelpers.concatTriple(formatLatitude(lat) + LINE_BREAK + formatLongitude(lon) + LINE_BREAK, 
			result, "Total Vario Beta");
	}

	/**
	 * Throws a checked Exception for an index outside 0 to 10 instead of clamping it.
	 */
	static public float volumeGainFor(int index) throws Exception
	{
		if (index < 0 || index >= gainTable.length)
			throw new Exception("volumeGainFunction: invalid argument " + index);

		return gainTable[index];
	}

	public static double pressureAltitude(double referencePressure, double pressure)
	{
		// Equal pressures give 0; a pressure below the reference gives a positive altitude and a
		// higher one a negative altitude.
		return 44330.76923076923 * (1 - Math.pow(pressure / referencePressure, 0.19026650283226176));
	}

	// Pressure reduced to sea level from the pressure measured at the given altitude
	public static double seaLevelPressure(double pressure, double altitude)
	{
		// At altitude 0 the divisor is 1, so the pressure comes back unchanged; positive altitudes
		// give a higher sea-level value.
		return pressure / Math.pow(1 - altitude * 2.2557695644629534e-05, 5.255785885136052);
	}

	public static double saturationVaporPressure(double T)
	{
		double a;
		double b;
		double c;

		// Different coefficient sets are chosen at and above 0 and below 0; at T = 0 the exponent
		// is 0, so the result is exactly a = 6.1121.
		if (T >= 0) {
			a = 6.1121;
			b = 18.678 - T / 234.5;
			c = 257.14;
		} else {
			a = 6.1115;
			b = 23.036 - T / 333.7;
			c = 279.82;
		}

		return a * Math.exp((T / (c + T)) * b);
	}

	public static float dewPoint(float t, float rh)
	{
		double svp = saturationVaporPressure(t);
		// rh multiplies svp directly, so it is a fraction: 0.5 halves the vapour pressure before
		// the log is taken.
		double lA = Math.log(rh * svp / 6.1121);
		// 4379.991 is 18.678 * 234.5, the T >= 0 coefficients of saturationVaporPressure; the
		// smaller root of the quadratic is returned.
		double p = -(4379.991 - lA * 234.5) / 2;
		double q = lA * 234.5 * 257.14;
		double dewTSqrt = Math.sqrt(p * p - q);
		return (float) Math.min(-p + dewTSqrt, -p - dewTSqrt);
	}

	public static char[] toHex(byte[] array)
	{
		char[] result = new char[2 * array.length];
		int index = 0;

		for (byte b : array) {
			// Masking with 0xff stops negative bytes from sign-extending: byte -1 becomes 255 and
			// is written "FF", high nibble first, in upper case.
			int v = b & 0xff;
			result[index++] = hexDigits[v >>> 4];
			result[index++] = hexDigits[v & 0xf];
		}

		return result;
	}

	public static byte[] hexToBytes(String s)
	{
		int len = s.length();

		if ((len & 1) != 0)
			throw new IllegalArgumentException("odd hex string length");

		int arrayLen = len >>> 1;
		byte[] array = new byte[arrayLen];

		for (int index = 0; index < len; ) {
			int v = hexDigitValue(s.charAt(index++));
			v *= 16;
			v += hexDigitValue(s.charAt(index++));
			// index has already moved two characters on, so (index - 2) >> 1 is the position of
			// the pair just read; "ff" gives 255, stored as byte -1. Upper and lower case digits
			// are both accepted.
			array[(index - 2) >> 1] = (byte) v;
		}

		return array;
	}

	public static int hexDigitValue(char c)
	{
		if ('0' <= c && c <= '9')
			return c - '0';

		if ('A' <= c && c <= 'F')
			return c - 'A' + 10;

		if ('a' <= c && c <= 'f')
			return c - 'a' + 10;

		throw new IllegalArgumentException("illegal hex character");
	}

	public static void copyAsset(Context context, String path, File targetDirectory,
		String targetFileName, boolean overwriteExisting)
	{
		AssetManager assetManager = context.getAssets();
		InputStream in = null;
		OutputStream out = null;

		// With no target name the asset path itself is used, so an asset path with folders creates
		// the matching subfolders below targetDirectory.
		if (targetFileName == null || targetFileName.isEmpty())
			targetFileName = path;

		if (!targetDirectory.exists())
			targetDirectory.mkdirs();

		File outFile = new File(targetDirectory, targetFileName);
		File outDir = outFile.getParentFile();

		if (outDir != null && !outDir.exists())
			outDir.mkdirs();

		// An existing target is deleted only when overwriting is allowed; otherwise the method
		// returns and the existing file stays as it is.
		if (outFile.exists())
			if (overwriteExisting)
				outFile.delete();
			else
				return;

		try {
			in = assetManager.open(path);
			out = new FileOutputStream(outFile);
			byte[] buffer = new byte[1024];
			int read;

			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
		catch (Exception e) {
			// Any failure while opening or copying deletes the target file, and the caller gets no
			// result back.
			outFile.delete();
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception ignored) {}
			}
			if (in != null) {
				try {
					in.close();
				}
				catch (Exception ignored) {}
			}
		}
	}

	public static boolean copyFile(File src, File dest)
	{
		if (!src.isFile())
			return false;

		if (!src.canRead())
			return false;

		// The method never overwrites: an existing dest, a src that is not a regular file, or an
		// unreadable src returns false before any stream is opened.
		if (dest.exists())
			return false;

		boolean error = false;
		// A 1 MiB buffer is allocated on every call.
		final int BUFFER_SIZE = 1 << 20;
		InputStream is = null;
		OutputStream os = null;
		byte[] buffer = new byte[BUFFER_SIZE];
		int length;

		try {
			is = new FileInputStream(src);
			os = new FileOutputStream(dest);

			while ((length = is.read(buffer)) != -1)
				os.write(buffer, 0, length);
		}
		catch (Exception e) {
			error = true;
		}
		// A failure while closing also counts as an error, because a write can still fail when the
		// output stream is closed.
		if (os != null) {
			try {
				os.close();
			}
			catch (Exception ignored) {
				error = true;
			}
		}
		if (is != null) {
			try {
				is.close();
			}
			catch (Exception ignored) {
				error = true;
			}
		}

		return !error;
	}

	public static boolean deleteRecursive(File file)
	{
		if (file.isFile())
			return file.delete();

		if (!file.isDirectory()) {
			return false;
		}

		// Children go first because a directory can only be deleted once it is empty; the
		// children's results are ignored, so the final delete fails if any child is left.
		File[] listFiles = file.listFiles();

		if (listFiles != null) {
			for (File childFile : listFiles) {
				deleteRecursive(childFile);
			}
		}

		return file.delete();
	}

	public static void copyRecursive(File src, File dest) throws Exception
	{
		// dest must already be a directory; src is copied into it as dest/src-name, never merged
		// into dest itself.
		if (!dest.isDirectory())
			throw new Exception(AppHelpers.newBuilderWith("Target is not a directory: ").append(dest.getAbsolutePath()).toString());

		if (!dest.exists())
			throw new Exception(AppHelpers.newBuilderWith("Target directory not found: ").append(dest.getAbsolutePath()).toString());

		if (src.equals(dest))
			throw new Exception(AppHelpers.newBuilderWith("Target and source are equal: ").append(dest.getAbsolutePath()).toString());

		if (!src.canRead())
			throw new Exception(AppHelpers.newBuilderWith("Cannot read: ").append(src.getAbsolutePath()).toString());

		if (src.isDirectory()) {
			// Refuses to copy a directory into its own subtree, which would otherwise recurse into
			// the copies it creates.
			if (isBelowDirectory(src, dest))
				throw new Exception(AppHelpers.newBuilderWith("Target directory is below source directory: ").
					append(dest.getAbsolutePath()).toString());

			String newDirPath = new File(dest, src.getName()).getAbsolutePath();
			File newDir = new File(newDirPath);

			// An existing directory of the same name is an error, so copies are never merged; a
			// failure partway through throws and leaves the entries copied so far.
			if (newDir.exists() && newDir.isDirectory())
				throw new Exception(AppHelpers.newBuilderWith("Directory exists: ").append(newDir.getAbsolutePath()).toString());

			if (newDir.exists() && newDir.isFile())
				throw new Exception(AppHelpers.newBuilderWith("Conflicting file: ").append(newDir.getAbsolutePath()).toString());

			if (!newDir.mkdir())
				throw new Exception(AppHelpers.newBuilderWith("Failed to create target directory: ").append(newDir.getAbsolutePath()).toString());

			String[] contents = src.list();

			if (contents != null)
				for (String content : contents) {
					copyRecursive(new File(src, content), newDir);
				}
		} else if (src.isFile()) {
			File newFile = new File(dest, src.getName());

			if (newFile.exists() && newFile.isFile())
				throw new Exception(AppHelpers.newBuilderWith("File exists: ").append(newFile.getAbsolutePath()).toString());

			if (newFile.exists() && newFile.isDirectory())
				throw new Exception(AppHelpers.newBuilderWith("Conflicting directory: ").append(newFile.getAbsolutePath()).toString());

			if (!copyFile(src, newFile))
				throw new Exception(AppHelpers.newBuilderWith("Failed to copy: ").append(src.getAbsolutePath()).toString());
		} else {
			throw new Exception(AppHelpers.newBuilderWith("Not a normal file: ").append(src.getAbsolutePath()).toString());
		}
	}

	// Whether dir lies somewhere below the directory parent
	public static boolean isBelowDirectory(File parent, File dir) throws IOException
	{
		if (parent == null)
			return false;

		if (parent.isFile())
			return false;

		// Only the ancestors of dir are compared, never dir itself, so a directory is not counted
		// as below itself; paths are canonicalised so that ".." and links compare correctly.
		while (dir != null) {
			dir = dir.getParentFile();

			if (dir == null)
				return false;

			if (dir.getCanonicalFile().equals(parent.getCanonicalFile()))
				return true;
		}

		return false;
	}

	public static boolean isTargetWithin(File suspiciousDir, File parentDir) throws IOException
	{
		if (parentDir == null)
			return false;

		// True when parentDir is suspiciousDir itself or lies below it; isSameFile covers the
		// equal case that isBelowDirectory does not.
		return isBelowDirectory(suspiciousDir, parentDir) || isSameFile(suspiciousDir, parentDir);
	}

	public static boolean isSameFile(File fileA, File fileB) throws IOException
	{
		if (fileA == null || fileB == null)
			return false;

		return fileA.getCanonicalFile().equals(fileB.getCanonicalFile());
	}

	/**
	 * The first character cannot be a space or a dot, so names beginning with a dot or a space are
	 * rejected, and an empty name fails because the first character is required.
	 */
	public static boolean isValidFileName(String name)
	{
		// Starting char: Alphanumeric or '_', '-' or '+'
		return name.matches("^[a-zA-Z0-9_\\-+][a-zA-Z0-9_\\-+ .]*$");
	}

	public static void findFilesByPrefixSuffix(final String prefix, final String suffix, File directory,
		ArrayList<File> accu)
	{
		if (!directory.isDirectory())
			return;

		File[] files = directory.listFiles();

		if (files == null)
			return;

		// Searches all subdirectories depth first and adds matches to the caller's list; a
		// directory whose listing returns null is skipped silently.
		for (File f : files) {
			if (f.isDirectory())
				findFilesByPrefixSuffix(prefix, suffix, f, accu);
			else if (f.isFile() && f.getName().startsWith(prefix) && f.getName().endsWith(suffix))
				accu.add(f);
		}
	}

	public static void findFilesByName(final String name, File directory, ArrayList<File> accu)
	{
		if (!directory.isDirectory())
			return;

		File[] files = directory.listFiles();

		if (files == null)
			return;

		for (File f : files) {
			if (f.isDirectory())
				findFilesByName(name, f, accu);
			else if (f.isFile() && f.getName().equals(name))
				accu.add(f);
		}
	}

	public static String formatFileSize(File f)
	{
		double s = f.length();

		// Units step by 1000, not 1024: 1500 bytes gives "2 kByte", and 2500000 gives "2.50 MB".
		if (s < 1e3)
			return String.format(Locale.US, "%.0f Byte", s);

		if (s < 1e6)
			return String.format(Locale.US, "%.0f kByte", s / 1e3);

		return String.format(Locale.US, "%.2f MB", s / 1e6);
	}

	public static boolean isWritableFile(String pathName)
	{
		if (pathName == null || pathName.isEmpty())
			return false;

		File f = new File(pathName);

		// The path must name an existing regular file that is both readable and writable; an empty
		// or null path returns false.
		return f.exists() && f.isFile() && !f.isDirectory() && f.canRead() && f.canWrite();
	}

	public static Spanned toColoredHtml(String text, int color)
	{
		// Only the low 24 bits of color are kept and written as six lowercase hex digits, e.g.
		// 0x88FF11 gives "#88ff11"; text is inserted as it is, so any markup in it is interpreted.
		return Html.fromHtml(String.format(Locale.US, "<font color='#%06x'>%s</font>", color & 0xFFFFFF, text));
	}

	// Transform decimal degrees to ICAO report format
	public static String formatDecimalMinutes(double c)
	{
		// Degrees are padded to three digits and minutes to six characters: 7.5 gives "00730.000"
		// and -7.05 gives "-00703.000".
		if (c >= 0) {
			int degrees = (int) c;
			float minutes = (float) (c - (double) degrees) * 60;
			return String.format(Locale.US, "%03d%06.3f", degrees, minutes);
		} else {
			c = -c;
			int degrees = (int) c;
			float minutes = (float) (c - (double) degrees) * 60;
			return String.format(Locale.US, "-%03d%06.3f", degrees, minutes);
		}
	}

	public static String formatUtcOffset(long currentTime)
	{
		TimeZone tz = TimeZone.getDefault();
		// The offset is taken for the given instant, so daylight saving time at that moment is
		// included; it is then converted from milliseconds to minutes.
		int offset = tz.getOffset(currentTime);
		offset /= 60000;
		// Integer division truncates toward zero, so for negative offsets the hours and minutes
		// are both negative, which is why Math.abs is applied below.
		int hours = offset / 60;
		int minutes = offset - 60 * hours;

		if (offset == 0)
			return "UTC";

		// Whole hours have no padding and partial hours use four digits: +60 minutes gives
		// "UTC+1", +330 gives "UTC+0530", and -210 gives "UTC-0330".
		if (minutes != 0)
			if (offset > 0)
				return String.format(Locale.US, "%s+%02d%02d", "UTC", Math.abs(hours), Math.abs(minutes));
			else
				return String.format(Locale.US, "%s-%02d%02d", "UTC", Math.abs(hours), Math.abs(minutes));
		else if (offset > 0)
			return String.format(Locale.US, "%s+%d", "UTC", Math.abs(hours));
		else
			return String.format(Locale.US, "%s-%d", "UTC", Math.abs(hours));
	}

	public static String formatLatitude(double c)
	{
		String prefix = "N";

		if (c < 0) {
			prefix = "S";
			c = -c;
		}

		int degrees = (int) c;

		if (degrees > 90)
			return null;

		// Minutes are rounded to thousandths; if rounding reaches 60 the carry goes into the
		// degrees, e.g. 10.9999999 gives 11°0.000' instead of 10°60.000'.
		double minutes = Math.round((c - (double) degrees) * 60000) / 1000.0;
		if (minutes >= 60.0) { degrees++; minutes -= 60.0; }
		return String.format(Locale.US, "%d\u00b0%.3f' %s", degrees, minutes, prefix);
	}

	public static String formatLongitude(double c)
	{
		String s = "E";

		if (c < 0) {
			s = "W";
			c = -c;
		}

		int degrees = (int) c;

		if (degrees > 180)
			return null;

		// Same rounding and carry as formatLatitude; only the hemisphere letters and the
		// 180-degree limit differ.
		double minutes = Math.round((c - (double) degrees) * 60000) / 1000.0;
		if (minutes >= 60.0) { degrees++; minutes -= 60.0; }
		return String.format(Locale.US, "%d\u00b0%.3f' %s", degrees, minutes, s);
	}

	public static ArrayList<String> splitQuoted(String line, char separator, char quoteChar)
	{
		ArrayList<String> result = new ArrayList<>();
		int start = 0;
		boolean quoted = false;

		// Separators inside quotes are skipped: a,"b,c",d with ',' and '"' gives a, b,c and d.
		// Doubled quotes switch the quoted state twice, so they leave it unchanged and are kept in
		// the field.
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == separator && !quoted) {
				result.add(stripQuotes(line.substring(start, i), quoteChar));
				start = i + 1;
			} else if (line.charAt(i) == quoteChar)
				quoted = !quoted;
		}

		// The text after the last separator is always added, so an empty line gives one empty
		// field and a trailing separator gives an empty last field.
		result.add(stripQuotes(line.substring(start), quoteChar));
		return result;
	}

	public static String stripQuotes(String text, char quoteChar)
	{
		int l = text.length();

		// Quotes are removed only when they are both the first and the last character; a lone
		// quote character of length 1 is returned unchanged.
		if (l > 1)
			if (text.charAt(0) == quoteChar && text.charAt(l-1) == quoteChar)
				text = text.substring(1, l-1);

		return text;
	}

	public static String waypointDisplayName(Waypoint p)
	{
		// A blank name falls back to "Unnamed " plus the style name; otherwise the trimmed name is
		// returned.
		return p.name.trim().isEmpty() ? AppHelpers.newBuilderWith("Unnamed ").append(WaypointTypes.styleName(p.style)).
			toString() : p.name.trim();
	}
}
