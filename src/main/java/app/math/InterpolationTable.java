package app.math;

public final class InterpolationTable
{
	// Per row: slope, intercept and upper x bound of each linear segment.
	// A segment runs from the previous point (the origin for the first one) to bounds[row][column].

	public final float[][] intercepts;
	public final float[][] knots;
	public final float[][] slopes;
	public final int columnCount;
	public final int rowCount;

	public InterpolationTable(float[][][] bounds)
	{
		rowCount = bounds.length;
		columnCount = bounds[0].length;
		slopes = new float[rowCount][columnCount];
		intercepts = new float[rowCount][columnCount];
		knots = new float[rowCount][columnCount];

		for (int i = 0; i < rowCount; ++i) {
			float prevV = 0;
			float prevW = 0;

			for (int j = 0; j < columnCount; ++j) {
				// Each bound is an {x, y} pair; e.g. (1,2),(3,4) gives slope 2, intercept 0, then
				// slope 1, intercept 1.
				float mi = bounds[i][j][0];
				float maf = bounds[i][j][1];
				// Dividing by the x step requires strictly increasing knots within a row; rows
				// must all be as long as the first.
				slopes[i][j] = (maf - prevV) / (mi - prevW);
				intercepts[i][j] = maf - slopes[i][j] * mi;
				knots[i][j] = mi;
				prevV = maf;
				prevW = mi;
			}
		}
	}

	// Applies the table to |x| and restores the sign of x; beyond the last knot the last segment is extended.
	public float interpolate(int toneLevelIndex, float x)
	{
		float m;

		try {
			if (x > 0)
				m = x;
			else
				m = -x;

			// With the example table, -2 gives -3 and 5 gives 6 via the extended last segment.
			for (int i = 0; i < columnCount; ++i)
				if (m <= knots[toneLevelIndex][i]) {
					float r = slopes[toneLevelIndex][i] * m + intercepts[toneLevelIndex][i];
					return x >= 0 ? r : -r;
				}

			m = slopes[toneLevelIndex][columnCount-1] * m + intercepts[toneLevelIndex][columnCount-1];
			return x >= 0 ? m : -m;
		}
		catch (Exception e) {
			return 0;
		}
	}
}
