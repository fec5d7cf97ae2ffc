package beldetia.marvin.modelling.linalg;

/**
 * A sparse row: the positions of its non-zero elements and their values, in the same order.
 */
public class SparseArray {

    public final int[] indeces;
    public final double[] values;

    public SparseArray(int[] indeces, double[] values) {
        // Both arrays are stored as passed, not copied. values[k] belongs to position indeces[k].
        this.indeces = indeces;
        this.values = values;
    }
}
