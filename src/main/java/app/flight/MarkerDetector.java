/*
 * Detects a circle from samples held on a steady course and vertical speed. Each stable sample is
 * filed into one of 36 course sectors, and the sectors whose samples agree with the new one in
 * altitude and position are marked. From the new sample and two marked ones it takes the first
 * triangle with long enough sides and wide enough angles. The triangle's circumcenter in
 * ground-velocity space is the start for a CircleFitter fit over all marked velocity points. Calls
 * must come in time order, since ageing and spacing compare against the newest sample, and state
 * keeps the last result.
 */
package app.flight;

import app.ballistics.DetectionResult;
import app.ballistics.FlightSample;
import app.math.DoublePoint;
import app.math.ObjectHistory;
import app.math.Point2;
import app.settings2.FlightSettings;
import app.geometry.AngleMath;

import java.util.ArrayList;

public class MarkerDetector
{
	/**
	 * This is 35 degrees in radians; the smallest angle of a candidate triangle must reach it.
	 */
	public static final double MAX_TURN_ANGLE = Math.toRadians( 35.0 );

	/**
	 * The newest sample and the windowSize samples before it must all agree for the point to count
	 * as stable. The remaining fields are per-pair limits and the fit-quality bound, all read from
	 * FlightSettings.
	 */
	public final int windowSize;
	public final float minSimilarity;
	public final float maxYDiff;
	public final int maxSizeDiff;
	public final int maxSeparation;
	public final int maxAge;
	public final int minCount;
	public final float maxError;

	public final CircleFitter fitter = new CircleFitter( 10.0, 10.0 );
	public final ObjectHistory history = new ObjectHistory( 10 );
	/**
	 * Has one slot per 10 degrees of course, e.g. course 137.5 goes to slot 13; a newer stable
	 * sample in the same sector replaces the old one. dirty marks the entries that are compatible
	 * with the latest accepted sample.
	 */
	public FlightSample[] ring = new FlightSample[36];
	/**
	 * The latest sample accepted into the ring, used for the minimum spacing check.
	 */
	public FlightSample lastMark = null;

	public final DetectionResult state = new DetectionResult();
	/**
	 * The triangle chosen by the latest call that reached the search; null when none was found.
	 */
	public Triangle triangle = null;

	public MarkerDetector( FlightSettings settings )
	{
		state.stage = 2;

		windowSize = settings.cftStableSec;
		minSimilarity = settings.cftGpsVarDeg;
		maxYDiff = settings.cftVarioVarMpS;
		maxSizeDiff = settings.cftAltiM;
		maxSeparation = settings.cftDistM;
		maxAge = settings.cftDiffSec;
		minCount = settings.cftSamples;
		maxError = settings.cftQuality;
	}

	public boolean addPoint( FlightSample aPoint )
	{
		// Punkt in die Historie aufnehmen
		history.push( aPoint );

		// Ageing uses timeSec (maxAge is in seconds), while the spacing check below uses timeMs.
		long lNow = aPoint.timeSec;

		// Dirty flags are cleared on every call, even when the point is rejected later.
		for( int iMark = 0; iMark < ring.length; ++iMark )
		{
			// An entry is dropped when the new sample's timeSec exceeds its own by more than
			// maxAge, e.g. an entry 61 s old when maxAge is 60.
			if( ring[iMark] != null )
			{
				// Dirty zurücksetzen
				ring[iMark].dirty = false;
				// Veraltete Punkte entfernen
				if( lNow - ring[iMark].timeSec > maxAge )
					ring[iMark] = null;
			}
		}

		// lastMark is set only after the stability check passes, so accepted points are at least
		// 1990 ms of timeMs apart.
		if( lastMark != null )
		{
			// Mindestabstand zum letzten Marker prüfen
			if( aPoint.timeMs < lastMark.timeMs + 1990L )
				return false;
		}

		// Erzeuge Vergleichswerte
		int iCheck = 0;
		boolean bIsStable = false;

		// Needs entries 0 through windowSize to exist and all have groundVelocityValid; the first null or
		// false stops the loop early.
		for( iCheck = 0; iCheck <= windowSize; ++iCheck )
		{
			if( history.get( iCheck ) == null )
				break;

			if( history.get( iCheck ).groundVelocityValid )
				continue;

			break;
		}
		// Ergebnis a) Frühzeitig abgebrochen -> Punkt nicht stabil genug?
		// Ergebnis b) Ganz durchiteriert => Alle Punkt stabil -> Bedingung erfüllt
		if( iCheck > windowSize )
		{
			bIsStable = true;

			// Stabilität der einzelnen Datenpunkte prüfen
			// Referenzpunkt ist immer der erste Historieneintrag
			FlightSample aRefPoint = history.get( 0 );

			// Vergleich mit alle folgenden Punkten
			for( int iCheck2 = 1; iCheck2 <= windowSize; iCheck2++ )
			{
				// Each earlier sample's course must lie within minSimilarity degrees, and its
				// averagedVario within maxYDiff, of the newest sample.
				if( Math.abs( AngleMath.angleDiff( aRefPoint.course, history.get( iCheck2 ).course ) ) > minSimilarity )
				{
					bIsStable = false;
					break;
				}
				if( Math.abs( aRefPoint.averagedVario - history.get( iCheck2 ).averagedVario ) > maxYDiff )
				{
					bIsStable = false;
					break;
				}
			}
		}
		if( !bIsStable )
			return false;

		// Suche Marker
		// ====================================

		int iIndex = (int)( aPoint.course / 10.0f );
		// The sample is filed before the count check, so it stays in the ring and blocks new marks
		// for the next 1990 ms even if no circle results.
		ring[iIndex] = aPoint;
		lastMark = aPoint;
		state.stage = 2;

		for( int iCheck2 = 0; iCheck2 < ring.length; ++iCheck2 )
		{
			// The new sample is compared with itself too, so its own slot is marked whenever it
			// meets both limits against itself.
			if( ring[iCheck2] != null )
				ring[iCheck2].dirty = areCompatible( aPoint, ring[iCheck2] );
		}

		int iMarkCount = 0;
		for( int iCheck2 = 0; iCheck2 < ring.length; ++iCheck2 )
		{
			if( ring[iCheck2] == null )
				continue;

			if( ring[iCheck2].dirty )
				++iMarkCount;
		}
		if( iMarkCount < minCount )
			return false;

		FlightSample aFirst = ring[iIndex];

		boolean bFound = false;
		// Scans the slots in course order, starting just after the new sample's sector and
		// wrapping; e.g. from slot 34 the order is 35, 0, 1. The second corner always comes later
		// in that order than the first.
		for( int iStart = 1; iStart < ring.length; ++iStart )
		{
			int iFirst = iIndex + iStart;
			if( iFirst >= ring.length )
				iFirst -= ring.length;

			if( ring[iFirst] == null )
				continue;
			if( !ring[iFirst].dirty )
				continue;

			float fDiffAngle1 = AngleMath.distanceSquared( aFirst.groundVelocityEast, aFirst.groundVelocityNorth, ring[iFirst].groundVelocityEast, ring[iFirst].groundVelocityNorth );
			// Each side's AngleMath.distanceSquared value must reach 7.71605, and the largest must
			// reach 123.4568, so close corners and small triangles are skipped.
			if( fDiffAngle1 < 7.71605f )
				continue;

			for( int iStart2 = iStart + 1; iStart2 < ring.length; ++iStart2 )
			{
				int iSecond = iIndex + iStart2;
				if( iSecond >= ring.length )
					iSecond -= ring.length;

				if( ring[iSecond] == null )
					continue;
				if( !ring[iSecond].dirty )
					continue;

				// The two other corners must also be compatible with each other, not only with the
				// new sample.
				if( !areCompatible( ring[iFirst], ring[iSecond] ) )
					continue;

				float fDiffAngle2 = AngleMath.distanceSquared( ring[iFirst].groundVelocityEast, ring[iFirst].groundVelocityNorth, ring[iSecond].groundVelocityEast, ring[iSecond].groundVelocityNorth );
				if( fDiffAngle2 < 7.71605f )
					continue;

				float fDiffAngle3 = AngleMath.distanceSquared( ring[iSecond].groundVelocityEast, ring[iSecond].groundVelocityNorth, aFirst.groundVelocityEast, aFirst.groundVelocityNorth );
				if( fDiffAngle3 < 7.71605f )
					continue;

				float fMaxAngle = Math.max( Math.max( fDiffAngle1, fDiffAngle2 ), fDiffAngle3 );
				if( fMaxAngle < 123.4568f )
					continue;

				double[] aTempAngles = new double[3];
				double[] aTempValues = new double[3];
				AngleMath.triangle( aFirst.groundVelocityEast, aFirst.groundVelocityNorth, ring[iFirst].groundVelocityEast, ring[iFirst].groundVelocityNorth,
						ring[iSecond].groundVelocityEast, ring[iSecond].groundVelocityNorth, aTempAngles, aTempValues );

				double fMinAngle = Math.min( Math.min( aTempAngles[0], aTempAngles[1] ), aTempAngles[2] );
				// The smallest value AngleMath.triangle writes into aTempAngles must reach
				// MAX_TURN_ANGLE; the first triangle that passes every test is taken.
				if( fMinAngle < MAX_TURN_ANGLE )
					continue;

				triangle = new Triangle( aFirst, ring[iFirst], ring[iSecond] );
				bFound = true;
				break;
			}

			if( bFound )
				break;
		}

		if( !bFound )
			triangle = null;

		// Build Marker geometry
		// ====================================

		if( triangle == null )
		{
			state.startEast = Float.NaN;
			state.startNorth = Float.NaN;

			// Clearing dirty on failure leaves no marks from this call for later readers.
			clearMarks();

			return false;
		}

		// Mittelpunkt Dreieck
		// --------------------------

		float[] segData = new float[6];
		segData[0] = triangle.first.groundVelocityEast;
		segData[1] = triangle.first.groundVelocityNorth;
		segData[2] = triangle.second.groundVelocityEast;
		segData[3] = triangle.second.groundVelocityNorth;
		segData[4] = triangle.third.groundVelocityEast;
		segData[5] = triangle.third.groundVelocityNorth;

		float dx1 = segData[2] - segData[0];
		float dy1 = segData[3] - segData[1];
		float dx2 = segData[4] - segData[2];
		float dy2 = segData[5] - segData[3];
		float dx3 = segData[0] - segData[4];
		float dy3 = segData[1] - segData[5];

		// The cross product of two sides; below 0.1 in magnitude the corners are treated as
		// collinear.
		float fDet = dx2 * dy1 - dx1 * dy2;

		Point2 aCenter;
		if( Math.abs( fDet ) < 0.1f )
		{
			// Punkte liegen auf einer Linie -> keine eindeutige Kreisbahn
			aCenter = null;
		}
		else
		{
			float sq0 = segData[1] * segData[1] + segData[0] * segData[0];
			float sq1 = segData[3] * segData[3] + segData[2] * segData[2];
			float sq2 = segData[5] * segData[5] + segData[4] * segData[4];

			float fDet2 = fDet + fDet;

			// The circumcenter is built from the squared norms and side vectors. E.g. corners
			// (0,0), (2,0), (0,2) give fDet = −4 and sq = 0, 4, 4, so x = −8 / −8 = 1 and y = −8 /
			// −8 = 1, the center (1,1).
			aCenter = new Point2( ( dy1 * sq2 + ( dy3 * sq1 + dy2 * sq0 ) ) / fDet2, -( sq2 * dx1 + ( sq1 * dx3 + sq0 * dx2 ) ) / fDet2 );
		}

		if( aCenter == null )
		{
			state.startEast = Float.NaN;
			state.startNorth = Float.NaN;

			triangle = null;

			clearMarks();

			return false;
		}

		state.startEast = aCenter.x;
		state.startNorth = aCenter.y;

		// Bestimme Marker Punkte
		// --------------------------

		// Dirty Points als Kreispunkte eintragen
		ArrayList<DoublePoint> marks = new ArrayList<DoublePoint>();
		// Every marked ring sample goes into the fit, not just the three corners, so there are at
		// least minCount of them.
		for( int iCheck2 = 0; iCheck2 < ring.length; ++iCheck2 )
		{
			if( ring[iCheck2] == null )
				continue;

			if( ring[iCheck2].dirty )
				marks.add( new DoublePoint( ring[iCheck2].groundVelocityEast, ring[iCheck2].groundVelocityNorth ) );
		}

		DoublePoint aCenterPoint = new DoublePoint( state.startEast, state.startNorth );
		if( !fitter.fit( aCenterPoint, marks ) )
		{
			state.fitError = Float.NaN;
			state.radius = Float.NaN;
			state.startEast = Float.NaN;
			state.startNorth = Float.NaN;

			return false;
		}

		// Speichere Ergebnisse
		// --------------------------

		if( fitter.points.size() < 3 )
			segData[0] = Float.NaN;
		else
			segData[0] = (float)fitter.radius;

		// A radius below 5.555556 is rejected; unlike a fit failure, this leaves startEast and
		// startNorth set.
		if( Float.isNaN( segData[0] ) || ( segData[0] < 5.555556f ) )
		{
			state.radius = Float.NaN;
			return false;
		}
		state.radius = segData[0];

		float[] aValues = fitter.computeResidualStats();

		// Prüfe Güte
		if( aValues == null )
		{
			state.fitError = Float.NaN;
			return false;
		}

		state.fitError = aValues[0];
		// A fit error above maxError returns false with radius and fitError already stored, while
		// the previous center is kept.
		if( state.fitError > maxError )
			return false;

		DoublePoint aMarkerPoint = fitter.center;
		state.centerEast = (float)aMarkerPoint.x;
		state.centerNorth = (float)aMarkerPoint.y;
		state.latitude = aPoint.latitude;
		state.longitude = aPoint.longitude;
		state.vario = aPoint.gpsAltitude;
		state.timeMs = aPoint.timeMs;

		return true;
	}

	public final void clearMarks()
	{
		for( int iCheck2 = 0; iCheck2 < ring.length; ++iCheck2 )
		{
			if( ring[iCheck2] != null )
				ring[iCheck2].dirty = false;
		}
	}

	/**
	 * Two samples are compatible when their GPS altitudes differ by at most maxSizeDiff and
	 * AngleMath.distance between their positions is at most maxSeparation.
	 */
	public final boolean areCompatible( FlightSample aPointA, FlightSample aPointB )
	{
		// Elevation
		// ---------------------
		if( Math.abs( aPointA.gpsAltitude - aPointB.gpsAltitude ) > maxSizeDiff )
			return false;

		// Entfernung
		// ---------------------
		return !( AngleMath.distance( aPointA.latitude, aPointA.longitude, aPointB.latitude, aPointB.longitude ) > maxSeparation );
	}
}
