package beldetia.calculations.training;

/**
 * Statistics on vectors of values.
 */
public final class Stat {

    private Stat() {
    }

    public static double mean(double[] v) {
        double s = 0;
        for (double x : v) {
            s += x;
        }
        // An empty vector gives 0 / 0, which is NaN.
        return s / v.length;
    }

    /** Sample variance (divided by n-1). */
    public static double variance(double[] v) {
        double m = mean(v);
        double s = 0;
        for (double x : v) {
            s += (x - m) * (x - m);
        }
        // A single value gives 0 / 0, which is NaN.
        return s / (v.length - 1);
    }

    /** Replaces each value x of v by (x - mean) / scale. */
    public static void autoScale(double[] v, double mean, double scale) {
        for (int i = 0; i < v.length; i++) {
            // A scale of 0 gives infinities, or NaN for values equal to the mean.
            v[i] = (v[i] - mean) / scale;
        }
    }

    /** Square of the Pearson correlation coefficient of x and y. */
    public static double pearsonR2(double[] x, double[] y) {
        // y must be at least as long as x. A constant x or y gives 0 / 0, which is NaN.
        double mx = mean(x);
        double my = mean(y);
        double sxy = 0, sxx = 0, syy = 0;
        for (int i = 0; i < x.length; i++) {
            sxy += (x[i] - mx) * (y[i] - my);
            sxx += (x[i] - mx) * (x[i] - mx);
            syy += (y[i] - my) * (y[i] - my);
        }
        return sxy * sxy / (sxx * syy);
    }
}
