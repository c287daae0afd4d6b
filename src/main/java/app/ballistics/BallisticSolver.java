package app.ballistics;

/**
 * Holds the coefficients of a {@link BallisticProfile} scaled by mass and a multiplier,
 * and maps between speed and sink on the scaled curve. Speeds are positive and sink
 * values are negative.
 */
public class BallisticSolver {
    /** Returns the speed offset for the given sink, limited to the range 3.888889 to 7.777778. */
    public float clampedDelta(float sink) {
        BallisticProfile profile = this.profile;
        // Uses the unscaled profile coefficients. A negative square-root argument yields NaN,
        // which maps to the lower limit.
        float delta = (float) (Math.sqrt((profile.peakValue - sink) / profile.quadraticCoef) - Math.sqrt(profile.peakValue / profile.quadraticCoef));
        // Invalid results fall back to the lower limit
        if ((Float.isNaN(delta)) || (delta < 3.888889f)) return 3.888889f;
        else if (delta > 7.777778f) return 7.777778f;
        else return delta;
    }

    /** Returns a solver for a valid profile, otherwise null. */
    public static BallisticSolver create(BallisticProfile profile, double glideRatio) {
        if (profile == null) return null;
        return profile.isValid() ? new BallisticSolver(profile, glideRatio) : null;
    }

    public final BallisticProfile profile;
    public double savedDragTerm = Double.NaN;
    public double savedOffsetTerm = Double.NaN;
    public double savedVertexTerm = Double.NaN;
    public double savedInterceptTerm = Double.NaN;

    public double dragTerm = Double.NaN;
    public double linearTerm = Double.NaN;
    public double offsetTerm = Double.NaN;
    public double vertexTerm = Double.NaN;
    public double interceptTerm = Double.NaN;
    /**
     * multiplier starts as NaN, so every term set by the constructor is NaN until setScale runs.
     */
    public double multiplier = Double.NaN;
    public double scaleFactor = Double.NaN;
    /**
     * correction and the saved terms stay NaN until saveState runs, so solveX returns NaN before
     * then.
     */
    public double correction = Double.NaN;

    /** Scales the template profile to match the supplied reference mass and ratio. */
    public BallisticSolver(BallisticProfile profile, double refRatio) {
        this.profile = profile;
        updateFromDensity(refRatio);
    }

    /**
     * Converts a speed to its corresponding sink on the parabola.
     * <p>Speeds are expected to be positive; sink is returned as a negative value.
     * Speeds of zero or less yield NaN.</p>
     */
    public double evaluate(double wsValue) {
        if (wsValue <= 0d) return Double.NaN;
        else return dragTerm * wsValue * wsValue + linearTerm * wsValue + offsetTerm;
    }

    /** Returns the speed for the requested sink on the saved curve, never below the vertex speed. */
    public double solveX(double targetSink) {
        // Reads only the saved drag and offset terms, not linearTerm; correction is 0 after
        // saveState. For example, saved a=-0.02 and offset -3 with target sink -1 give 10. The
        // result is floored at the current vertexTerm.
        double xSquared = (savedOffsetTerm - targetSink) / savedDragTerm;
        if (xSquared < 0) return vertexTerm;
        double speed = Math.sqrt(xSquared) - correction;
        if (speed < vertexTerm) return vertexTerm;
        else return speed;
    }

    /** Updates the internal coefficients to reflect changes in the glider reference mass. */
    public void updateFromDensity(double glideRatio) {
        // For example, a ratio of 110 with mass 100 gives sqrt(1.1), about 1.049.
        double modelRatio = Math.sqrt(glideRatio / profile.mass);
        scaleFactor = modelRatio;
        double combinedMultiplier = modelRatio * multiplier;
        // A combined factor m scales both speed and sink: m·y(x/m) = a x²/m + b x + c m, so b
        // stays unchanged.
        dragTerm = profile.quadraticCoef / combinedMultiplier;
        linearTerm = profile.linearCoef;
        offsetTerm = profile.peakValue * combinedMultiplier;
        vertexTerm = profile.vertexX * combinedMultiplier;
        interceptTerm = profile.offset * combinedMultiplier;
    }

    public void setScale(double newScale) {
        // NaN or anything below 1 becomes 1, so multiplier is never below 1.
        if ((Double.isNaN(newScale)) || (newScale < 1d)) newScale = 1d;
        multiplier = newScale;
        double combinedMultiplier = this.scaleFactor * newScale;
        dragTerm = profile.quadraticCoef / combinedMultiplier;
        linearTerm = profile.linearCoef;
        offsetTerm = profile.peakValue * combinedMultiplier;
        vertexTerm = profile.vertexX * combinedMultiplier;
        interceptTerm = profile.offset * combinedMultiplier;
    }

    public void saveState() {
        // solveX reads this snapshot, so a later setScale or updateFromDensity does not move its
        // curve until saveState runs again.
        correction = 0d;
        savedDragTerm = dragTerm;
        savedOffsetTerm = offsetTerm;
        savedVertexTerm = vertexTerm;
        savedInterceptTerm = interceptTerm;
    }
}
