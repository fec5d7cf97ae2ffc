package beldetia.marvin.modelling.linalg;

/**
 * Linear algebra helpers on plain double arrays, and a dense matrix type.
 */
public final class JLinAlg {

    private JLinAlg() {
    }

    /**
     * A dense matrix. After {@link #reDiagonalize(double)} of a symmetric matrix, {@link #aREV}
     * holds its eigenvectors as rows and {@link #aREW} their eigenvalues.
     */
    public static class Matrix {

        public int nRows;
        public int nCols;
        public double[][] a;
        /** Eigenvectors, one per row, by decreasing eigenvalue. */
        public Matrix aREV;
        /** Eigenvalues, in the order of the rows of {@link #aREV}. */
        public double[] aREW;
        private double tolerance;

        public Matrix(int nRows, int nCols) {
            this.nRows = nRows;
            this.nCols = nCols;
            a = new double[nRows][nCols];
        }

        /** A matrix holding a copy of the given rows. */
        public Matrix(double[][] d) {
            // An empty array gives a 0 x 0 matrix. The column count comes from the first row, so
            // every row must be at least that long; longer rows are cut.
            this(d.length, d.length == 0 ? 0 : d[0].length);
            for (int i = 0; i < nRows; i++) {
                System.arraycopy(d[i], 0, a[i], 0, nCols);
            }
        }

        /** A copy of row i. */
        public double[] getRow(int i) {
            // Cloned so that changes to the returned array do not reach the matrix.
            return a[i].clone();
        }

        /** A copy of column j. */
        public double[] getCol(int j) {
            double[] c = new double[nRows];
            for (int i = 0; i < nRows; i++) {
                c[i] = a[i][j];
            }
            return c;
        }

        public double getElement(int i, int j) {
            return a[i][j];
        }

        public void setElement(int i, int j, double v) {
            a[i][j] = v;
        }

        /**
         * Eigen-decomposition of this symmetric matrix by Jacobi rotations, until every
         * off-diagonal element is below tol times the largest diagonal one. Fills aREV and aREW;
         * the matrix itself is left unchanged.
         */
        public void reDiagonalize(double tol) {
            int n = nRows;
            // The rotations work on a copy, which keeps a unchanged.
            double[][] d = new Matrix(a).a;
            double[][] v = new double[n][n];
            for (int i = 0; i < n; i++) {
                v[i][i] = 1;
            }
            // At most 100 sweeps; without convergence the diagonal of the last sweep is taken as
            // the eigenvalues.
            for (int sweep = 0; sweep < 100; sweep++) {
                double off = 0, diag = 0;
                for (int i = 0; i < n; i++) {
                    diag = Math.max(diag, Math.abs(d[i][i]));
                    for (int j = i + 1; j < n; j++) {
                        off = Math.max(off, Math.abs(d[i][j]));
                    }
                }
                // A relative test: an all-zero matrix has off = diag = 0 and stops at once with
                // the identity as eigenvectors.
                if (off <= tol * diag) {
                    break;
                }
                for (int p = 0; p < n; p++) {
                    for (int q = p + 1; q < n; q++) {
                        // Skipping zero elements also avoids the division by zero in theta.
                        if (d[p][q] == 0) {
                            continue;
                        }
                        double theta = (d[q][q] - d[p][p]) / (2 * d[p][q]);
                        // The smaller root of t^2 + 2 theta t - 1 = 0, which keeps the rotation
                        // angle at most 45 degrees. With theta 0, signum gives 0, so t is set to 1
                        // below.
                        double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                        if (theta == 0) {
                            t = 1;
                        }
                        double c = 1 / Math.sqrt(t * t + 1), s = t * c;
                        // Columns p and q are rotated first, then rows p and q. Together they
                        // apply J^T d J and zero d[p][q].
                        for (int k = 0; k < n; k++) {
                            double dkp = d[k][p], dkq = d[k][q];
                            d[k][p] = c * dkp - s * dkq;
                            d[k][q] = s * dkp + c * dkq;
                        }
                        for (int k = 0; k < n; k++) {
                            double dpk = d[p][k], dqk = d[q][k];
                            d[p][k] = c * dpk - s * dqk;
                            d[q][k] = s * dpk + c * dqk;
                        }
                        // v collects the product of all rotations; its columns are the
                        // eigenvectors.
                        for (int k = 0; k < n; k++) {
                            double vkp = v[k][p], vkq = v[k][q];
                            v[k][p] = c * vkp - s * vkq;
                            v[k][q] = s * vkp + c * vkq;
                        }
                    }
                }
            }
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) {
                order[i] = i;
            }
            // Indexes sorted by decreasing diagonal value, so row 0 of aREV belongs to the largest
            // eigenvalue.
            java.util.Arrays.sort(order, (x, y) -> Double.compare(d[y][y], d[x][x]));
            aREV = new Matrix(n, n);
            aREW = new double[n];
            for (int r = 0; r < n; r++) {
                aREW[r] = d[order[r]][order[r]];
                for (int k = 0; k < n; k++) {
                    // Column order[r] of v becomes row r of aREV.
                    aREV.a[r][k] = v[k][order[r]];
                }
            }
            // Kept for checkRank, which uses the tolerance of the last decomposition.
            tolerance = tol;
        }

        /**
         * Keeps in aREV and aREW only the eigenvectors whose eigenvalue exceeds the tolerance of
         * the last reDiagonalize times the largest eigenvalue.
         *
         * @return the rank, the number of eigenvectors kept
         */
        public int checkRank() {
            int rank = 0;
            // Must follow reDiagonalize. The eigenvalues are in decreasing order, so counting
            // stops at the first small one. With tol 1e-6 and eigenvalues 4, 1, 1e-8, the
            // threshold is 4e-6 and the rank is 2. Negative eigenvalues are dropped when the
            // largest one is positive.
            while (rank < aREW.length && aREW[rank] > tolerance * Math.abs(aREW[0])) {
                rank++;
            }
            Matrix kept = new Matrix(rank, aREV.nCols);
            for (int i = 0; i < rank; i++) {
                // The kept rows are the same arrays as in the old aREV, not copies.
                kept.a[i] = aREV.a[i];
            }
            aREV = kept;
            aREW = java.util.Arrays.copyOf(aREW, rank);
            return rank;
        }
    }

    /** The product A^T B. */
    public static Matrix mtMMultiply(Matrix A, Matrix B) {
        // A and B must have the same number of rows. The result is A.nCols x B.nCols, summed over
        // the shared row index k.
        Matrix C = new Matrix(A.nCols, B.nCols);
        for (int k = 0; k < A.nRows; k++) {
            for (int i = 0; i < A.nCols; i++) {
                for (int j = 0; j < B.nCols; j++) {
                    C.a[i][j] += A.a[k][i] * B.a[k][j];
                }
            }
        }
        return C;
    }

    /** The product A B^T. */
    public static Matrix mMtMultiply(Matrix A, Matrix B) {
        Matrix C = new Matrix(A.nRows, B.nRows);
        for (int i = 0; i < A.nRows; i++) {
            for (int j = 0; j < B.nRows; j++) {
                // VDot stops at the shorter row, so when the column counts differ the surplus
                // columns are ignored.
                C.a[i][j] = VDot(A.a[i], B.a[j]);
            }
        }
        return C;
    }

    /** A copy of the elements of M as rows. */
    public static double[][] cpMatrixDB(Matrix M) {
        return new Matrix(M.a).a;
    }

    /** A copy of v. */
    public static double[] VectCopy(double[] v) {
        return v.clone();
    }

    /** Dot product over the length of the shorter vector. */
    public static double VDot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0, n = Math.min(a.length, b.length); i < n; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    /**
     * The linear combination of the rows of v with the weights w (the first w.length rows), into
     * result, or a new array when result is null.
     */
    public static double[] VLinComb(double[] w, double[][] v, double[] result) {
        // A new result takes its length from the first row of v, or length 0 when v is empty. Only
        // r.length columns are used, and v needs at least w.length rows.
        double[] r = result != null ? result : new double[v.length == 0 ? 0 : v[0].length];
        // Cleared first, so earlier content of result does not add into the sum.
        java.util.Arrays.fill(r, 0.0);
        for (int i = 0; i < w.length; i++) {
            for (int k = 0; k < r.length; k++) {
                r[k] += w[i] * v[i][k];
            }
        }
        return r;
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
        // Only src.length elements are written; the rest of dst keeps its values.
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    /** c = a + b, element by element; c may be a or b. */
    public static void VectAdd(double[] a, double[] b, double[] c) {
        VectAdd(a.length, a, 0, b, 0, c, 0);
    }

    /** c[co + i] = a[ao + i] + b[bo + i] for i below n; c may be a or b. */
    public static void VectAdd(int n, double[] a, int ao, double[] b, int bo, double[] c, int co) {
        for (int i = 0; i < n; i++) {
            // Each element is read before the element at the same index is written. Aliasing c
            // with a or b is therefore fine when the offsets are equal.
            c[co + i] = a[ao + i] + b[bo + i];
        }
    }
}
