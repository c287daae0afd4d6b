/*
 * Detects circling in a stream of flight samples by fitting a circle to the ground-velocity
 * vectors (east, north) of a run of samples that turn steadily. trackPoint pushes each sample,
 * together with its turn angle and velocity-change length, into aligned histories. It then walks
 * back through the history while the turn stays steady and, once enough turn has built up, hands
 * that run's velocity points to CircleFitter. An accepted fit updates state, whose center is kept
 * and smoothed across calls, while fitError, radius and the start point are reset to NaN on each
 * call.
 */
package app.flight;

import app.ballistics.DetectionResult;
import app.ballistics.FlightSample;
import app.math.DoublePoint;
import app.math.FloatHistory;
import app.math.ObjectHistory;
import app.math.Point2;
import app.settings2.AppState;
import app.settings2.FlightSettings;
import app.util.AppHelpers;
import app.geometry.AngleMath;

import java.util.ArrayList;

public class CurveTracker
{
	/**
	 * Thresholds copied from FlightSettings: the allowed deviations of change length and turn from
	 * the newest smoothed values, the total turn needed to start or update a center, limits on fit
	 * error and largest residual, and the center smoothing weight.
	 */
	public final float maxScaleDelta;
	public final float maxTurnDelta;
	public final float minTotalTurn;
	public final float minArcTurn;
	public final float maxFitError;
	public final float maxMaxError;
	public final float smoothing;

	/**
	 * The newest sample is at index 0. smoothedLengths and smoothedAngles also get exactly one
	 * push per call, so the same index refers to the same sample in all three.
	 */
	public ObjectHistory pointHistory = new ObjectHistory( 120 );
	public final FloatHistory smoothedLengths = new FloatHistory( 120 );
	public final FloatHistory smoothedAngles = new FloatHistory( 120 );
	/**
	 * The last three raw change lengths and turns, which are averaged into the smoothed histories.
	 */
	public final FloatHistory lengths = new FloatHistory( 3 );
	public final FloatHistory angles = new FloatHistory( 3 );

	/**
	 * stage stays 3 here; centerEast and centerNorth persist across calls and carry the smoothed
	 * circle center.
	 */
	public final DetectionResult state = new DetectionResult();
	public final CircleFitter fitter = new CircleFitter( 10.0, 10.0 );
	/**
	 * The start center and the number of history samples chosen for the current call; both are
	 * cleared at the start of each trackPoint.
	 */
	public DoublePoint center = null;
	public int sampleCount = 0;

	public CurveTracker( FlightSettings settings )
	{
		state.stage = 3;

		maxScaleDelta = settings.cirTurnVectorVarMpS;
		maxTurnDelta = settings.cirTurnRateVarDpS;
		minTotalTurn = settings.cirInitialDeg;
		minArcTurn = settings.cirUpdateDeg;
		maxFitError = settings.cirQuality;
		maxMaxError = settings.cirMaxDevMpS;
		smoothing = settings.cirWeight;
	}

	public boolean trackPoint( FlightSample aPoint )
	{
		// Read before the push, so these are the previous sample and the one before it.
		FlightSample aPoint1 = pointHistory.get( 0 );
		FlightSample aPoint0 = pointHistory.get( 1 );

		float fWeightedAngle = 0.0f;
		float fWeightedLength = 0.0f;

		// All histories receive a NaN on this path, so the smoothed histories stay aligned with
		// pointHistory.
		if( ( aPoint == null ) || ( aPoint1 == null ) || ( aPoint0 == null )
				|| !aPoint.groundVelocityValid
				|| !aPoint1.groundVelocityValid
				|| !aPoint0.groundVelocityValid )
		{
			lengths.push( Float.NaN );
			angles.push( Float.NaN );
			smoothedLengths.push( Float.NaN );
			smoothedAngles.push( Float.NaN );
		}
		else
		{
			float dPx1 = aPoint.groundVelocityEast - aPoint1.groundVelocityEast;
			float dPy1 = aPoint.groundVelocityNorth - aPoint1.groundVelocityNorth;
			float dPx0 = aPoint1.groundVelocityEast - aPoint0.groundVelocityEast;
			float dPy0 = aPoint1.groundVelocityNorth - aPoint0.groundVelocityNorth;

			// The directions of the last two velocity changes, shifted into 0 to 360 degrees;
			// their angle difference is this sample's turn.
			float fAngle1 = (float)( Math.toDegrees( Math.atan2( dPy1, dPx1 ) ) + 180.0 );
			float fAngle0 = (float)( Math.toDegrees( Math.atan2( dPy0, dPx0 ) ) + 180.0 );

			if( Float.isNaN( fAngle1 ) || Float.isNaN( fAngle0 ) )
			{
				lengths.push( Float.NaN );
				angles.push( Float.NaN );
				smoothedLengths.push( Float.NaN );
				smoothedAngles.push( Float.NaN );
			}
			else
			{
				float fTurn = AngleMath.angleDiff( fAngle1, fAngle0 );

				float fCurrentLength = (float)Math.sqrt( dPx1 * dPx1 + dPy1 * dPy1 );
				float fCurrentAngle = fTurn;

				lengths.push( fCurrentLength );
				angles.push( fCurrentAngle );

				// The mean of the last three entries; a NaN among them makes the mean NaN, so a
				// gap keeps the smoothed values NaN until it leaves the three-entry window.
				fWeightedLength = ( lengths.get( 0 ) + lengths.get( 1 ) + lengths.get( 2 ) ) * 0.33333334f;
				fWeightedAngle = ( angles.get( 0 ) + angles.get( 1 ) + angles.get( 2 ) ) * 0.33333334f;

				smoothedLengths.push( fWeightedLength );
				smoothedAngles.push( fWeightedAngle );
			}
		}

		pointHistory.push( aPoint );

		// Setzte Status zurück
		state.stage = 3;
		state.fitError = Float.NaN;
		state.radius = Float.NaN;
		state.startEast = Float.NaN;
		state.startNorth = Float.NaN;

		float fArcTurn = 0.0f;

		int iTurnCount = 0;
		int iStickPoint = -1;
		int iLastTurn = 0;

		// All checks are made relative to the newest sample and its smoothed turn and change
		// length.
		aPoint = pointHistory.get( 0 );
		fWeightedAngle = smoothedAngles.get( 0 );
		fWeightedLength = smoothedLengths.get( 0 );

		center = null;
		sampleCount = 0;

		if( AppState.recording )
		{
			for( int iIndex = 0; iIndex < pointHistory.items.length; ++iIndex )
			{
				aPoint1 = pointHistory.get( iIndex );
				if( aPoint1 != null )
					aPoint1.showLabels = false;
			}
		}

		if( ( aPoint == null ) || Float.isNaN( fWeightedAngle ) || Float.isNaN( fWeightedLength ) )
			return false;

		// Walks back from the second-newest sample and stops at the first sample that breaks a
		// steady turn. That is missing data, a smoothed turn outside 1 to 30 degrees or further
		// than maxTurnDelta from the newest turn, or a change length below 0.8333334 or further
		// than maxScaleDelta from the newest length.
		for( int iIndex = 1; iIndex < ( pointHistory.items.length - 3 ); ++iIndex )
		{
			aPoint1 = pointHistory.get( iIndex );
			if( aPoint1 == null )
				break;

			float fCurrentAngle = smoothedAngles.get( iIndex );
			if( Float.isNaN( fCurrentAngle ) )
				break;

			float fCurrentLength = smoothedLengths.get( iIndex );
			if( Float.isNaN( fCurrentLength ) )
				break;

			if( Math.abs( fCurrentAngle ) > 30.0f )
				break;
			if( Math.abs( fCurrentAngle ) < 1.0f )
				break;
			if( Math.abs( fCurrentAngle - fWeightedAngle ) > maxTurnDelta )
				break;

			if( Math.abs( fCurrentLength ) < 0.8333334f )
				break;
			if( Math.abs( fCurrentLength - fWeightedLength ) > maxScaleDelta )
				break;

			fArcTurn += fCurrentAngle;
			++iTurnCount;

			// iStickPoint records only the first index at which the summed turn passes 170
			// degrees.
			if( Math.abs( fArcTurn ) > 170.0f && iStickPoint < 1 )
				iStickPoint = iIndex;

			aPoint1.showLabels = true;
			iLastTurn = iIndex;
		}

		// A run needs at least six steady samples with a mean turn of 3 to 24 degrees each; e.g.
		// 10 samples of 8 degrees sum to 80 and pass the mean check.
		if( iTurnCount < 6 )
			fArcTurn = Float.NaN;
		else
		{
			float fMeanTurn = fArcTurn / iTurnCount;
			if( ( Math.abs( fMeanTurn ) < 3.0f ) || ( Math.abs( fMeanTurn ) > 24.0f ) )
				fArcTurn = Float.NaN;
			else
			{
				if( Float.isNaN( state.centerNorth ) || Float.isNaN( state.centerEast ) )
				{
					// Without a known center, the run must exceed minTotalTurn and reach a stick
					// point beyond index 1. The start center is then the midpoint of the newest
					// velocity and the velocity at the stick point.
					if( !( Math.abs( fArcTurn ) > minTotalTurn ) || ( iStickPoint <= 1 ) )
						fArcTurn = Float.NaN;
					else
					{
						// Startzentrum: Mitte zwischen aktuellem Punkt und Punkt nach halber Drehung
						FlightSample aStickPoint = pointHistory.get( iStickPoint );
						double dSumEast = aPoint.groundVelocityEast + aStickPoint.groundVelocityEast;
						double dSumNorth = aPoint.groundVelocityNorth + aStickPoint.groundVelocityNorth;

						center = new DoublePoint( dSumEast * 0.5, dSumNorth * 0.5 );
						// Covers indices 0 through iLastTurn: the newest sample plus every sample
						// the walk accepted.
						sampleCount = iLastTurn + 1;
					}
				}
				else
				{
					if( !( Math.abs( fArcTurn ) > minArcTurn ) )
						fArcTurn = Float.NaN;
					else
					{
						// With a known center only minArcTurn is needed, and the stored center is
						// the start point.
						center = new DoublePoint( state.centerEast, state.centerNorth );
						sampleCount = iLastTurn + 1;
					}
				}
			}
		}

		if( Float.isNaN( fArcTurn ) )
			return false;

		ArrayList<DoublePoint> aCirclePoints = new ArrayList<DoublePoint>();
		for( int i = 0; i < sampleCount; ++i )
		{
			FlightSample aSample = pointHistory.get( i );
			if( aSample != null )
				aCirclePoints.add( new DoublePoint( aSample.groundVelocityEast, aSample.groundVelocityNorth ) );
		}

		// Startzentrum vor der Anpassung speichern
		state.startEast = (float)center.x;
		state.startNorth = (float)center.y;

		if( !fitter.fit( center, aCirclePoints ) )
			return false;

		if( fitter.points.size() < 3 )
			fArcTurn = Float.NaN;
		else
			fArcTurn = (float)fitter.radius;
		if( Float.isNaN( fArcTurn ) )
			return false;
		// A radius below 5.555556 is rejected, as is a fit error above maxFitError or a largest
		// residual above maxMaxError; state.radius is already set when an error check fails.
		if( fArcTurn < 5.555556f )
			return false;
		state.radius = fArcTurn;

		float[] aValues = fitter.computeResidualStats();
		if( aValues == null )
			return false;

		state.fitError = aValues[0];
		if( state.fitError > maxFitError )
			return false;
		if( aValues[1] > maxMaxError )
			return false;

		Point2 aNewCenter = new Point2( fitter.center );

		// The first accepted fit sets the center directly; later fits are combined with the stored
		// center through AppHelpers.mapRange using smoothing.
		if( Float.isNaN( state.centerEast ) || Float.isNaN( state.centerNorth ) )
		{
			state.centerEast = aNewCenter.x;
			state.centerNorth = aNewCenter.y;
		}
		else
		{
			state.centerEast = AppHelpers.mapRange( aNewCenter.x, state.centerEast, smoothing, state.centerEast );
			state.centerNorth = AppHelpers.mapRange( aNewCenter.y, state.centerNorth, smoothing, state.centerNorth );
		}

		state.latitude = aPoint.latitude;
		state.longitude = aPoint.longitude;
		state.vario = aPoint.gpsAltitude;
		state.timeMs = aPoint.timeMs;

		return true;
	}
}
