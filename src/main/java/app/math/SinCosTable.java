/*
 * Precomputes sine and cosine for each whole degree from 0 to 359, scaled by multiple, so that
 * each lookup is a single array read.
 */
package app.math;

public class SinCosTable
{
    public final float[] sinTable = new float[360];
    public final float[] cosTable = new float[360];

    public SinCosTable(float multiple)
    {
        for (int index = 0; index < this.sinTable.length; index++)
        {
            double radians = Math.toRadians((double)index);
            this.sinTable[index] = (float)Math.sin(radians) * multiple;
            this.cosTable[index] = (float)Math.cos(radians) * multiple;
        }
    }

    /**
     * The angle is wrapped into 0..359 first; for example, -90 becomes 270 and 725 becomes 5. Each
     * pass of the loop moves by 360, so very large values take many passes.
     */
    public float cos(int degrees)
    {
        while (degrees >= 360)
            degrees -= 360;
        while (degrees < 0)
            degrees += 360;
        return this.cosTable[degrees];
    }

    public float sin(int degrees)
    {
        while (degrees >= 360)
            degrees -= 360;
        while (degrees < 0)
            degrees += 360;
        return this.sinTable[degrees];
    }
}
