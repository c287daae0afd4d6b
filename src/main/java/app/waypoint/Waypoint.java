/*
 * Holds one waypoint record read from a waypoint file, plus two values measured against a
 * reference position. updateRelativeTo fills distance and altitudeDelta, and buildSortKey caches
 * the text that the name sort compares.
 */
package app.waypoint;

import app.geometry.AngleMath;

public class Waypoint
{
	// basic data members
	public String name;				// name
	public String code;				// code
	public String country;			// country
	public double latitude;			// latitude
	public double longitude;		// longitude
	public float altitude;			// altitude in m
	public int style;				// waypoint style
	public String description;		// description
	
	// calculated fields
	public float distance;						// distance to current position as beeline
	public float altitudeDelta;					// altitude difference relative to current position

	// sort data members
	public String sortKey;

	/**
	 * NaN marks the coordinates, altitude and derived values as unknown, and style -1 matches none
	 * of the style constants.
	 */
	public Waypoint()
	{
		this.name = "";
		this.code = "";
		this.country = "";
		this.latitude = Double.NaN;
		this.longitude = Double.NaN;
		this.altitude = Float.NaN;
		this.style = -1;
		this.description = "";
		this.distance = Float.NaN;
		this.altitudeDelta = Float.NaN;
		sortKey = null;
	}
	
	public Waypoint copy()
	{
		Waypoint copy = new Waypoint();
		
		copy.name = name;
		copy.code = code;
		copy.country = country;
		copy.latitude = latitude;
		copy.longitude = longitude;
		copy.altitude = altitude;
		copy.style = style;
		copy.description = description;
		copy.distance = distance;
		copy.altitudeDelta = altitudeDelta;
		copy.sortKey = sortKey;
		
		return copy;
	}
	
	/**
	 * The key starts with the name, so the collator orders mainly by name; e.g. "Alpe", "ALP", 1,
	 * 47.5, 8.0 gives "AlpeALP147.58.0". It is not rebuilt on its own, so sortKey must be reset to
	 * null after any of these fields changes.
	 */
	public void buildSortKey()
	{
		sortKey = name + code + style + latitude + longitude;
	}
	
	public void updateRelativeTo(double refLatitude, double refLongitude, float refAltitude)
	{
		distance = AngleMath.distance(latitude, longitude, refLatitude, refLongitude);
		
		altitudeDelta = refAltitude-altitude;
		// Keeps a known delta away from zero: 0 becomes 0.01 and -0.005 becomes -0.01, while NaN
		// fails both tests and stays NaN.
		if ((altitudeDelta >= 0) && (altitudeDelta < 0.01f)) altitudeDelta = 0.01f;
		else if ((altitudeDelta <= 0) && (altitudeDelta > -0.01f)) altitudeDelta = -0.01f;
	}
}
