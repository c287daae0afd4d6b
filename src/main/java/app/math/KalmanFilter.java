/*
 * Tracks a position and its rate of change from noisy measurements with a two-state Kalman filter,
 * holding the symmetric 2x2 covariance in three fields. update predicts forward by the elapsed
 * milliseconds, then corrects both states with gains taken from the predicted covariance; a NaN
 * measurement resets to zero instead.
 */
package app.math;

public final class KalmanFilter
{
    public double position;
    public double velocity;
    public double positionVariance;
    public double positionVelocityCovariance;
    public double velocityVariance;
    private final double processNoise;

    public KalmanFilter(double processNoise)
    {
        this.processNoise = processNoise;
        reset(0, 0);
    }

    public void reset(double position, double velocity)
    {
        this.position = position;
        this.velocity = velocity;
        // The huge position variance makes the first position gain nearly 1, so the first
        // measurement is taken almost as it is.
        this.positionVariance = 10000000000d;
        this.positionVelocityCovariance = 0d;
        this.velocityVariance = 1d;
    }

    // Predicts with constant velocity, then corrects with the measurement.
    public void update(double measurement, double measurementNoise, long deltaMillis)
    {
        if (Double.isNaN(measurement))
        {
            reset(0, 0);
            return;
        }

        // Milliseconds to seconds: 250 ms gives 0.25.
        double dt = ((double)deltaMillis) * 0.001d;
        this.position += this.velocity * dt;

        double dtSquared = dt * dt;

        // Predicted covariance after dt under constant velocity plus acceleration noise scaled by
        // processNoise, which gives the dt^4/4, dt^3/2 and dt^2 terms.
        double p00 = (0.25d * this.processNoise * dtSquared + this.velocityVariance) * dtSquared + 2d * dt * this.positionVelocityCovariance + this.positionVariance;
        double p01 = (0.5d * this.processNoise * dtSquared + this.velocityVariance) * dt + this.positionVelocityCovariance;
        double p11 = this.velocityVariance + (this.processNoise * dtSquared);

        double innovation = measurement - this.position;
        // Only position is measured, so the innovation variance is p00 plus measurementNoise, and
        // each gain is its covariance entry divided by that.
        double noiseInverse = 1f / (p00 + measurementNoise);
        double k0 = p00 * noiseInverse;
        double k1 = p01 * noiseInverse;

        this.position = this.position + (k0 * innovation);
        this.velocity = this.velocity + (k1 * innovation);
        // These use the predicted p values, not the fields, so the order of the three assignments
        // does not matter.
        this.velocityVariance = p11 - (k1 * p01);
        this.positionVelocityCovariance = p01 - (p01 * k0);
        this.positionVariance = p00 - (k0 * p00);
    }
}
