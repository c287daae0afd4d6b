/*
 * Fits a circle to 2-D points by moving a caller-supplied center with conjugate-gradient line
 * steps, while the radius is always recomputed as the mean distance of the points from the center.
 * fit stores the point list, then alternates computeMeanRadius and computeGradient, which share
 * the center, radius, cost and gradient fields. computeResidualStats reads those same fields, so
 * its result means something only after a fit. A fit fails when it has not converged after 20
 * steps, or when the radius or center ends more than 10.0 from its starting value.
 */
package app.flight;

import app.math.DoublePoint;
import java.util.ArrayList;

/**
 * Circle fitter that refines a caller-provided start center with conjugate
 * gradient steps and keeps the mean radius of the given points.
 *
 * <ul>
 *   <li>{@link #fit(DoublePoint, ArrayList)} expects a caller-provided initial center.</li>
 *   <li>{@link #computeResidualStats()} returns a 2-element array.</li>
 * </ul>
 */
public class CircleFitter
{
	/**
	 * Holds the caller's list exactly as passed to fit; every other method iterates it, so a fit
	 * call must set it first.
	 */
	public ArrayList<DoublePoint> points = null;

	/**
	 * The start center copied at fit entry; the final drift check measures the fitted center
	 * against it.
	 */
	public final DoublePoint initial = new DoublePoint( 0.0, 0.0 );
	public final DoublePoint center = new DoublePoint( 0.0, 0.0 );

	public double radius = 0.0;
	public double initialRadius = 0.0;

	public int iteration = 0;

	/**
	 * Set by computeGradient to the sum of d² − r² over the points, where d is each point's
	 * distance from the center. With r being the mean of d this equals n times the variance of d,
	 * so it is never negative; e.g. distances 3 and 5 give r = 4 and cost 9 − 16 + 25 − 16 = 2.
	 */
	public double cost;
	public double gradX;
	public double gradY;

	// The limits are fixed at 10.0 inside fit(); the arguments are not used.
	public CircleFitter( double dMaxRadiusDelta, double dMaxCenterDelta )
	{
	}

	/**
	 * Returns false at once for a null start or fewer than three points. Otherwise it refines
	 * center in place and leaves radius, cost and gradient from the last step in the fields, even
	 * when it returns false.
	 */
	public boolean fit( DoublePoint aInitial, ArrayList<DoublePoint> aPoints )
	{
		if( aInitial == null )
			return false;

		if( aPoints.size() < 3 )
			return false;

		boolean bStatus = false;

		this.points = aPoints;

		this.center.x = aInitial.x;
		this.center.y = aInitial.y;

		this.initial.x = this.center.x;
		this.initial.y = this.center.y;

		// initialRadius is the mean distance from the start center and is the reference for the
		// final radius drift check.
		this.computeMeanRadius();
		this.initialRadius = this.radius;

		this.computeMeanRadius();

		if( this.computeGradient() )
		{
			bStatus = true;

			// A start whose cost or gradient norm is already below 1e-10 succeeds with no steps
			// and leaves center at the start.
			if( !( this.cost < 1e-10 ) && !( Math.sqrt( this.gradX * this.gradX + this.gradY * this.gradY ) < 1e-10 ) )
			{
				double dU = 0.0;
				double dV = 0.0;
				double dGx = 0.0;
				double dGy = 0.0;
				double dGxOld = 0.0;
				double dGyOld = 0.0;
				double dCenterX = 0.0;
				double dCenterY = 0.0;
				double dCost = 0.0;
				double dTU = 0.0;
				double dTV = 0.0;
				double dTUTU = 0.0;
				double dDivider = 0.0;
				double dBeta = 0.0;
				double dTemp = 0.0;
				boolean bConverged = false;

				double dPreviousCost = this.cost;

				this.iteration = 0;
				while( !bConverged )
				{
					// iteration counts every line step, including repeats inside the inner loop,
					// so 20 steps in total end the fit as failed unless the last step converged.
					if( this.iteration >= 20 )
					{
						bStatus = false;
						break;
					}

					dGx = this.gradX;
					dGy = this.gradY;

					// Conjugate search direction (Polak-Ribiere)
					if( this.iteration != 0 )
					{
						// The factor is (g − gOld)·g divided by |gOld|², where g is the gradient
						// at the start of this iteration and gOld the one from the previous
						// iteration.
						dBeta = ( ( dGy - dGyOld ) * dGy + ( dGx - dGxOld ) * dGx ) / ( dGyOld * dGyOld + dGxOld * dGxOld );
						dU = dU * dBeta - dGx;
						dV = dV * dBeta - dGy;
					}
					else
					{
						dU = -dGx;
						dV = -dGy;
					}

					// Repeats steps along the same direction (dU, dV) while the cost still changes
					// by more than 10 percent per step.
					while( true )
					{
						dCost = this.cost;

						dTU = 0.0;
						dTV = 0.0;
						dTUTU = 0.0;
						dDivider = 0.0;

						for( int iPoint = 0; iPoint < this.points.size(); ++iPoint )
						{
							dCenterX = this.center.x - this.points.get( iPoint ).x;
							dCenterY = this.center.y - this.points.get( iPoint ).y;

							dTemp = Math.sqrt( dCenterX * dCenterX + dCenterY * dCenterY );

							dCenterX = ( dCenterX * dU + dCenterY * dV ) / dTemp;
							dCenterY = dTemp - this.radius;

							dTU += dCenterX * dCenterY;
							dTV += dCenterY / dTemp;
							dTUTU += dCenterX;
							dDivider += dCenterX * dCenterX / dTemp;
						}

						// The step length is −dTU divided by a denominator built from dDivider,
						// dTV and dTUTU; the center moves by that multiple of (dU, dV) and the
						// radius is then recomputed.
						dTemp = -dTU / ( this.radius * dDivider + ( ( dU * dU + dV * dV ) * dTV - dTUTU * dTUTU / (double)this.points.size() ) );

						this.center.x += dTemp * dU;
						this.center.y += dTemp * dV;

						this.computeMeanRadius();

						// A point within 1e-10 of the new center stops the gradient, so the fit
						// fails.
						if( !this.computeGradient() )
						{
							bStatus = false;
							break;
						}

						dCenterX = Math.abs( this.cost - dCost );
						dCenterY = this.cost;

						++this.iteration;

						// A relative cost change above 0.1 repeats the step; e.g. a cost going
						// from 2.0 to 1.5 gives 0.5 / 1.5 ≈ 0.33.
						if( this.iteration < 20 && dCenterX / dCenterY > 0.1 )
							continue;

						// Otherwise the fit converges when the cost differs by less than 1e-12,
						// relative to the current cost, from the cost at the end of the previous
						// outer iteration.
						dCenterX = Math.abs( dCenterY - dPreviousCost );
						dPreviousCost = this.cost;
						if( dCenterX / dPreviousCost < 1e-12 )
							bConverged = true;

						break;
					}

					if( !bStatus )
						break;

					dGxOld = dGx;
					dGyOld = dGy;
				}
			}
		}
		else
		{
			bStatus = false;
		}

		if( !bStatus )
			return false;

		// With a start radius of 12, a final radius of 23.5 differs by 11.5 and is rejected; the
		// center may likewise move at most 10.0.
		if( Math.abs( this.radius - this.initialRadius ) > 10.0 )
			return false;

		double dShiftX = this.initial.x - this.center.x;
		double dShiftY = this.initial.y - this.center.y;

		return !( Math.sqrt( dShiftX * dShiftX + dShiftY * dShiftY ) > 10.0 );
	}

	public final boolean computeGradient()
	{
		double dCenterX = 0.0;
		double dCenterY = 0.0;
		double dTemp = 0.0;

		this.cost = 0.0;
		this.gradX = 0.0;
		this.gradY = 0.0;

		for( int iPoint = 0; iPoint < this.points.size(); ++iPoint )
		{
			dCenterX = this.points.get( iPoint ).x - this.center.x;
			dCenterY = this.points.get( iPoint ).y - this.center.y;

			dTemp = Math.sqrt( dCenterX * dCenterX + dCenterY * dCenterY );
			if( dTemp < 1e-10 )
				return false;

			dTemp = ( dTemp - this.radius ) / dTemp;

			this.cost += ( Math.sqrt( dCenterX * dCenterX + dCenterY * dCenterY ) + this.radius )
					* ( Math.sqrt( dCenterX * dCenterX + dCenterY * dCenterY ) - this.radius );

			this.gradX += dCenterX * dTemp;
			this.gradY += dCenterY * dTemp;
		}

		this.gradX *= 2.0;
		this.gradY *= 2.0;

		return true;
	}

	/**
	 * Returns null below three points. Otherwise [0] is the square root of the summed squared
	 * residuals divided by n − 1, and [1] is the largest absolute residual; e.g. residuals 1, 2, 2
	 * give sqrt(9) / 2 = 1.5 and 2.
	 */
	public float[] computeResidualStats()
	{
		if( this.points.size() < 3 )
			return null;

		double dCenterX = 0.0;
		double dCenterY = 0.0;
		double dTemp = 0.0;
		double dAverage = 0.0;
		double dMaxDeviation = 0.0;

		for( int iPoint = 0; iPoint < this.points.size(); ++iPoint )
		{
			dCenterX = this.points.get( iPoint ).x - this.center.x;
			dCenterY = this.points.get( iPoint ).y - this.center.y;
			dTemp = Math.abs( Math.sqrt( dCenterX * dCenterX + dCenterY * dCenterY ) - this.radius );

			dAverage = dAverage + dTemp * dTemp;

			if( dTemp > dMaxDeviation )
				dMaxDeviation = dTemp;
		}

		return new float[] {
				(float)( Math.sqrt( dAverage ) / ( (double)this.points.size() - 1.0 ) ),
				(float)dMaxDeviation
		};
	}

	/**
	 * Sets radius to the mean distance of the points from center; an empty list gives 0/0, which
	 * is NaN.
	 */
	public final void computeMeanRadius()
	{
		double dCenterX = 0.0;
		double dCenterY = 0.0;

		this.radius = 0.0;

		for( int iPoint = 0; iPoint < this.points.size(); ++iPoint )
		{
			dCenterX = this.points.get( iPoint ).x - this.center.x;
			dCenterY = this.points.get( iPoint ).y - this.center.y;

			this.radius += Math.sqrt( dCenterX * dCenterX + dCenterY * dCenterY );
		}

		this.radius /= (double)this.points.size();
	}
}
