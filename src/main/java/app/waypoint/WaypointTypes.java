/*
 * Defines the numeric waypoint style codes, their landing and known subsets and their display
 * names. It converts between Waypoint objects and comma-separated CUP lines with the columns name,
 * code, country, lat, lon, elev, style, rwdir, rwlen, freq and desc. parseLine turns a line into a
 * Waypoint, returns null for the header line and throws for malformed fields. formatCupLine writes
 * coordinates as degrees and decimal minutes in the form parseLine reads.
 */
package app.waypoint;

import app.math.VarioUtils;
import app.util.AppHelpers;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public class WaypointTypes
{				
	public static final int styleWaypoint = 1;				// generic waypoint
	public static final int styleAirfieldGrass = 2;
	public static final int styleLandable = 3;
	public static final int styleGliderSite = 4;
	public static final int styleAirfield = 5;
	public static final int styleMountainPass = 6;
	public static final int styleMountain = 7;
	public static final int styleTransmitter = 8;
	public static final int styleVOR = 9;
	public static final int styleNDB = 10;	
	public static final int styleCompulsory = 11;
	public static final int styleBlank = 12;
	public static final int styleIntersection = 17;
	public static final int styleCOT = 13;
	public static final int styleSailport = 14;
	public static final int styleWCargo = 15;
	public static final int styleCastle = 16;
	public static final int styleHotspot = 31;
	
	/**
	 * Styles counted as landable by isLandingStyle and so by the landable-only filter.
	 */
	public static final int[] landingStyles = new int[]{ styleLandable, styleGliderSite, styleAirfieldGrass, styleAirfield };
	/**
	 * Every style except the hotspot code; the nearest-waypoint search considers only these.
	 */
	public static final int[] knownStyles = new int[]{ 
			styleWaypoint, styleAirfieldGrass, styleLandable, styleGliderSite, styleAirfield,
			styleMountainPass, styleMountain, styleTransmitter, styleVOR, styleNDB, styleCompulsory,
			styleBlank, styleCOT, styleSailport, styleWCargo, styleCastle, styleIntersection
			};
	public static final int[] knownStylesAndHotspot = new int[]{
			styleWaypoint, styleAirfieldGrass, styleLandable, styleGliderSite, styleAirfield,
			styleMountainPass, styleMountain, styleTransmitter, styleVOR, styleNDB, styleCompulsory,
			styleBlank, styleCOT, styleSailport, styleWCargo, styleCastle, styleIntersection, styleHotspot
			};
	static private final Pattern splitPattern = Pattern.compile("[ ]");
	
	public static boolean isLandingStyle(int style) 
	{
		for (int landingStyle : landingStyles){
			if (style == landingStyle) return true;
		}
		return false;
	}

	/**
	 * True for the styles listed in knownStylesAndHotspot, which are shown with the place icon.
	 */
	public static boolean hasIcon(int style)
	{
		for (int known : knownStylesAndHotspot){
			if (style == known) return true;
		}
		return false;
	}

	/**
	 * Expects 10 fields, or 11 with a description, and ignores rwdir, rwlen and freq. A bad field
	 * throws with its raw text in the message, and a non-numeric style throws from
	 * Integer.parseInt.
	 */
	public static Waypoint parseLine(String line) throws Exception
	{
		ArrayList<String> fields = VarioUtils.splitQuoted(line, ',', '"');
				
		// check for bad records
		int cnt = fields.size();
		if ((cnt < 10) || (cnt > 11)) throw new Exception(AppHelpers.newBuilderWith("Bad record size ").append(cnt).toString());
		
		// allocate result
		Waypoint wp = new Waypoint();
		
		// extract name, code, country and skip header line
		wp.name = fields.get(0);
		wp.code = fields.get(1);
		wp.country = fields.get(2);
		
		// A line whose name column reads "name" and whose code or country column holds its header
		// word is the header row and yields null.
		if (wp.name.toLowerCase(Locale.US).equals("name") && 
				(wp.code.toLowerCase(Locale.US).equals("code") || wp.country.toLowerCase(Locale.US).equals("country")))
			return null;
		
		// process latitude
		String lat = fields.get(3);
		// Latitude is degrees and decimal minutes with a hemisphere letter. E.g. "4712.345N" has
		// its dot at index 4, so the degrees are "47" and the minutes "12.345" give 12.345/60 =
		// 0.20575, making 47.20575; an S ending negates it.
		int len = lat.length();
		if (len < 8) throw new Exception(AppHelpers.concatPair("Bad latitude ", lat));
		
		String latUpper = lat.toUpperCase(Locale.US);
		char c = latUpper.charAt(len-1);
		if ((c != 'N') && (c != 'S')) 
			throw new Exception(AppHelpers.concatPair("Bad latitude ", lat));
		
		int sign = (c == 'N') ? 1 : -1;
		// The dot must sit at index 3 to 5, which allows one to three degree digits ahead of the
		// two whole-minute digits.
		int dotPos = latUpper.indexOf(".");
		if ((dotPos < 3) || (dotPos > 5))
			throw new Exception(AppHelpers.concatPair("Bad latitude ", lat));
		
		String latString;
		double latMod;
		int latInt;
		try{
			latString = latUpper.substring(0,dotPos-2);
			latMod = Double.parseDouble(latUpper.substring(dotPos-2, len-1)) * (1.0/60.0);
			latInt = Integer.parseInt(latString);
		}
		catch (Exception e){
			throw new Exception(AppHelpers.concatPair("Bad latitude ", lat));
		}
		
		latMod += latInt;
		latMod *= sign;
		
		if ((latMod < -90.0) || (latMod > 90.0)) 
			throw new Exception(AppHelpers.concatPair("Bad latitude ", lat));
		
		wp.latitude = latMod;
		
		// process longitude
		String lon = fields.get(4);
		// Longitude uses the same scheme with three degree digits, e.g. "00830.500W" gives -(8 +
		// 30.5/60) = -8.508333; values from -360 to 360 are accepted.
		len = lon.length();
		if (len < 9) throw new Exception(AppHelpers.concatPair("Bad longitude ", lon));
		
		String lonUpper = lon.toUpperCase(Locale.US);
		c = lonUpper.charAt(len-1);
		if ((c != 'E') && (c != 'W')) 
			throw new Exception(AppHelpers.concatPair("Bad longitude ", lon));
		
		sign = (c == 'E') ? 1 : -1;
		dotPos = lonUpper.indexOf(".");
		if ((dotPos < 3) || (dotPos > 5))
			throw new Exception(AppHelpers.concatPair("Bad longitude ", lon));
		
		String lonString;
		double lonMod;
		int lonInt;
		try{
			lonString = lonUpper.substring(0,dotPos-2);
			lonMod = Double.parseDouble(lonUpper.substring(dotPos-2, len-1)) * (1.0/60.0);
			lonInt = Integer.parseInt(lonString);
		}
		catch (Exception e){
			throw new Exception(AppHelpers.concatPair("Bad longitude ", lon));
		}
		
		lonMod += lonInt;
		lonMod *= sign;
		
		if ((lonMod < -360.0) || (lonMod > 360.0)) 
			throw new Exception(AppHelpers.concatPair("Bad longitude ", lon));	
		
		wp.longitude = lonMod;
		
		// process altitude
		String alt = fields.get(5);
		// Altitude needs an M or FT suffix in either case: "1200m" gives 1200 and "3937ft" gives
		// 3937 × 0.3048 ≈ 1200.0 m. The length check keeps charAt(len-2) in range, and results
		// outside -1000 to 10000 m throw.
		len = alt.length();
		if (len < 2) throw new Exception(AppHelpers.concatPair("Bad altitude ", alt));
		
		float altMod;
		String altUpper = alt.toUpperCase(Locale.US);
		c = altUpper.charAt(len-1);		
		if (c == 'M'){
			altMod = Float.parseFloat(altUpper.substring(0, len-1));
		}
		else if ((c == 'T') && (altUpper.charAt(len-2) == 'F')){
			altMod = Float.parseFloat(altUpper.substring(0, len-2)) * 0.3048f;		// feet to meters
		}
		else throw new Exception(AppHelpers.concatPair("Bad altitude ", alt));
		
		if ((altMod > 10000) || (altMod < -1000)) 
			throw new Exception(AppHelpers.concatPair("Bad altitude ", alt));	
		wp.altitude = altMod;

		// process style
		wp.style = Integer.parseInt(fields.get(6));
		
		// handle description
		if (cnt == 11) 
			wp.description = fields.get(10);
		
		return wp;
	}
	
	
	/**
	 * Returns null instead of throwing when formatting fails; formatCupLine itself also returns
	 * null for out-of-range coordinates.
	 */
	public static String toCupLine(Waypoint wp)
	{
		try{
			return formatCupLine(wp.name, wp.code, wp.country, wp.latitude, wp.longitude, wp.altitude, wp.style, wp.description);
		}
		catch (Exception e){
			return null;
		}
	}
	
	/**
	 * Splits each absolute coordinate into whole degrees and minutes and moves the sign into the
	 * N/S or E/W letter. E.g. latitude -47.20575 gives "4712.345S" and longitude 8.5 gives
	 * "00830.000E". Altitude is rounded to whole metres with an m suffix, and three empty fields
	 * fill rwdir, rwlen and freq, so the line has the 11 columns parseLine accepts.
	 */
	public static String formatCupLine(String name, String code, String country, 
			double latitude, double longitude, float altitude, int style, String description) throws Exception
	{
		// prepare data
		String latSuffix = "N";
		if (latitude < 0){
			latSuffix = "S";
			latitude = -latitude;
		}
		
		String lonSuffix = "E";
		if (longitude < 0){
			lonSuffix = "W";
			longitude = -longitude;
		}
		
		int lat = (int)latitude;
		int lon = (int)longitude;
		
		// Checks the whole-degree part after the sign is removed, so e.g. a longitude of 181.2 or
		// -181.2 returns null while 180.5 passes.
		if (lon > 180) return null;
		if (lat > 90) return null;
		
		latitude -= lat;					// get fractional degrees
		latitude *= 60.0;					// get minutes
		
		longitude -= lon;
		longitude *= 60.0;					// get minutes
		
		// build CUP formatted result
		try{
			return String.format(Locale.US, "\"%s\",\"%s\",\"%s\",%02d%06.3f" + latSuffix + ",%03d%06.3f" + lonSuffix + 
					",%.0fm,%d,,,,\"%s\"", name, code, country, lat, latitude, lon, longitude, altitude, style, description);
		}
		catch (Exception e){
			 throw new Exception("Failed to format waypoint data");
		}
	}
	
	/**
	 * Maps a style code to its display label; codes without a case, including -1 for an unset
	 * style, give "Other".
	 */
	public static String styleName(int style)
	{
		String result;
		
		switch (style){
		case styleWaypoint:
			result = "Waypoint";
			break;
		case styleAirfieldGrass:
			result = "Airfield Grass";
			break;
		case styleLandable:
			result = "Landable";
			break;
		case styleGliderSite:
			result = "Glider Site";
			break;
		case styleAirfield:
			result = "Airfield";
			break;
		case styleMountainPass:
			result = "Mountain Pass";
			break;
		case styleIntersection:
			result = "Intersection";
			break;
		case styleMountain:
			result = "Mountain Top";
			break;
		case styleTransmitter:
			result = "Sender";
			break;
		case styleVOR:
			result = "VOR";
			break;
		case styleNDB:
			result = "NDB";
			break;
		case styleCompulsory:
			result = "Cooling Tower";
			break;
		case styleBlank:
			result = "Dam";
			break;
		case styleCOT:
			result = "Tunnel";
			break;
		case styleSailport:
			result = "Bridge";
			break;
		case styleWCargo:
			result = "Power Plant";
			break;
		case styleCastle:
			result = "Castle";
			break;
		case styleHotspot:
			result = "Hotspot";
			break;		
		default:
			result = "Other";
			break;
		}
		
		return result;
	}		
}
