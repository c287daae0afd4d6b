/*
 * Declares one callback that receives an array of integer indices.
 */
package c.b.a.callback;

public interface IndexListener {

    void onIndices(int[] what);
}
