package beldetia.marvin.modelling.linalg;

/**
 * Linear algebra helpers on plain double arrays, and a dense matrix type.
 */
public final class JLinAlg {

    private JLinAlg() {
    }

    /**
     * A dense matrix.
     */
    public static class Matrix {
    }

    /** Sets every element of v to zero. */
    public static void VectClear(double[] v) {
        java.util.Arrays.fill(v, 0.0);
    }

    /** Multiplies v by s in place and returns v. */
    public static double[] VectScale(double[] v, double s) {
        for (int i = 0; i < v.length; i++) {
            v[i] *= s;
        }
        return v;
    }

    /** Copies src into dst, which must be at least as long. */
    public static void VectCopy(double[] src, double[] dst) {
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    /** c = a + b, element by element; c may be a or b. */
    public static void VectAdd(double[] a, double[] b, double[] c) {
        VectAdd(a.length, a, 0, b, 0, c, 0);
    }

    /** c[co + i] = a[ao + i] + b[bo + i] for i below n; c may be a or b. */
    public static void VectAdd(int n, double[] a, int ao, double[] b, int bo, double[] c, int co) {
        for (int i = 0; i < n; i++) {
            c[co + i] = a[ao + i] + b[bo + i];
        }
    }
}
