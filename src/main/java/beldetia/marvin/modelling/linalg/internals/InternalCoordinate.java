package beldetia.marvin.modelling.linalg.internals;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;
import beldetia.marvin.modelling.linalg.SparseArray;

import java.util.Vector;

/**
 * One internal coordinate, such as a bond length or angle, defined over a few atoms of a shared
 * Cartesian array.
 */
public abstract class InternalCoordinate {

    /**
     * atom indeces for internal coordinate, the indeces of cartesianCoordinates are
     * 3*indeces[j], 3*indeces[j]+1, 3*indeces[j]+2 for j-th coordinate
     * @param cartesianCoordinates     given atoms coordinates in form x_0,y_0,z_0,x_1,y_1,...,x_{M-1},y_{M-1},z{M-1}
     * @param indeces  atom indeces to which the coordinates correspond
     */
    protected InternalCoordinate(final double[] cartesianCoordinates, final int[] indeces) {
        super();
        // The array is stored, not copied, so getValue always reads whatever the caller currently
        // holds in it.
        this.cartesianCoordinates = cartesianCoordinates;
        this.indeces = indeces;
    }
    private double[] cartesianCoordinates = null;

    private int[] indeces = null;

    private InternalCoordinate() {
        super();
    }
    /**
     * Stays -1 until a subclass calls setType; internalCoordinateToString prints unknown types by
     * number.
     */
    private int type = -1;

    /**
     * specifies the InternalCoordinate type
     * @return An int specifing the coodinate type
     */
    public int getType() {
        return this.type;
    }

    protected void setType(final int type) {
        this.type = type;
    }

    /**
     * returns an array of atom indeces, whose motion effects this internal coordinate
     * @return The atom indeces array (not a copy).
     * @see InternalCoordinate.BMatrixLine
     */
    public int[] getAtomIndeces() {
        return this.indeces;
    }

    /**
     * calculates the current value of internal coordinate
     * @return value of the coordinate in current cartesian geometry
     *         - in radians if angle
     */
    public abstract double getValue();

    /**
     * for coordinate specific corrections, as in case of torsion angles
     * @param valueChange - change of value
     * @return corrected change of value. Given change from current position
     * to position to be  tested may differ from
     * {@link InternalCoordinate#getValue()}) of actual geometry
     * in case of torsion angles because of the staggered nature of
     * the function.
     */
    public double checkValueChange(final double valueChange) {
        return valueChange;
    }

    protected BMatrixLine bMatLine = null;


    /******************************************************************
     * Returns a line (row) from the B-Matrix for this internal
     * coordinate.
     * @return A BMatrixLine object.
     */
    public abstract BMatrixLine getBMatrixLine();

    /**
     *  calculates and returns the B-matrix line for the internal coordinate
     *  corresponding to cartesianCoordinates
     * @param bMatRowArray An array to be filled with the B-Matrix line.
     * @return The array containing the B-Matrix line.
     */
    public abstract double[] fillBMatrixLine(final double[] bMatRowArray);

    /**
     * For matrix utilities.
     * @return the intercal cartesian coordinate array.
     */
    public double[] getCartesianCoordinates() {
        return this.cartesianCoordinates;
    }

    /**
     * set internal cartesian coordinate array.
     * @param coords
     */
    public void setCartesianCoordinates(final double[] coords) {
        this.cartesianCoordinates = coords;
    }

    /**
     * Returns pairs {position in indeces1, position in indeces2} of shared atom indices, or null
     * when there are none.
     */
    public static int[][] mergeIndeces(final int[] indeces1,
            final int[] indeces2) {
        final Vector merger = new Vector();
        int i = 0;
        int j = 0;
        int[] ind;
        // Each atom of indeces2 is searched in the whole of indeces1, as the atom indeces of a
        // line need not be in ascending order.
        while (i < indeces2.length) {
            j = 0;
            while ((j < indeces1.length) && (indeces1[j] != indeces2[i])) {
                j++;
            }
            System.err.println("Merge: I:, J: " + i + ", " + j);
            // A pair is recorded only when both positions hold the same atom index.
            if ((j < indeces1.length) && (indeces2[i] == indeces1[j])) {
                System.err.println("Merge: Ind(I):, Ind(J): " + indeces2[i] + ", "
                        + indeces1[j]);
                ind = new int[2];
                ind[0] = j;
                ind[1] = i;
                merger.addElement(ind);
                j++;
            }
            i++;
        }
        if (merger.size() == 0) {
            return null;
        }
        final int[][] retind = new int[merger.size()][];
        return (int[][]) merger.toArray(retind);
    }


    /**
     * Each internal Coodinate has a B-Matrix Line
     */
    public class BMatrixLine {
        protected int[] atomIndeces = null;
        protected double[] lineElements = null;

        /**
         * Elements are stored as x, y, z per atom, so there must be exactly three elements per
         * atom index.
         */
        public BMatrixLine(final int[] atomIndeces,
                final double[] lineElements) {
            super();
            this.atomIndeces = atomIndeces;
            if (lineElements.length != (atomIndeces.length * 3)) {
                throw new UnsupportedOperationException(
                "Array mismatch in BMatrixLine.");
            }
            this.lineElements = lineElements;
        }

        /**
         * Returns the array containing the B-Matrix linhe in current system
         * @return An array containing B-Matrix line in current
         *         InternalCoordinateSystem.
         */
        public double[] getLineArray() {
            return this.lineElements;
        }

        /**
         * Returns the array of atom indeces corresponding to linwElements of the
         * BMatrixLine.
         * @return An array containing the Atom index of cartesian valuse
         *         corresponding to B-Matrix elements.
         */
        public int[] getAtomIndeces() {
            return this.atomIndeces;
        }

        /**
         * Returns null when the two lines share no atom.
         */
        public BMatrixLine add(final BMatrixLine b) {
            int[] indc;
            double[] valc;
            int[][] tmpind;
            BMatrixLine c = null;
            tmpind = InternalCoordinate.mergeIndeces(this.getAtomIndeces(),
                    b.getAtomIndeces());
            if (tmpind == null) {
                return null;
            }
            indc = new int[tmpind.length];
            valc = new double[tmpind.length * 3];
            if (c == null) {
                c = new BMatrixLine(indc, valc);
            }
            for (int i = 0; i < tmpind.length; i++) {
                final int[] is = tmpind[i];
                indc[i] = this.atomIndeces[is[0]];
                valc[i * 3] = this.lineElements[is[0] * 3]
                        + b.getLineArray()[is[1] * 3];
                valc[i * 3 + 1] = this.lineElements[is[0] * 3 + 1]
                        + b.getLineArray()[is[1] * 3 + 1];
                valc[i * 3 + 2] = this.lineElements[is[0] * 3 + 2]
                        + b.getLineArray()[is[1] * 3 + 2];
            }

            return c;
        }

        /********************************************************
         * Calculates the dot product of this and another BMatrixLine object
         * @param b The second BMatrixLine object to calculate the dog product with
         * @return The value of of the dot product.
         */
        public double dot(final BMatrixLine b) {
            int[][] tmpind;
            tmpind = InternalCoordinate.mergeIndeces(this.getAtomIndeces(),
                    b.getAtomIndeces());
            if (tmpind == null) {
                // no merge
                return 0.0;
            }
            double dot = 0.0;
            for (int i = 0; i < tmpind.length; i++) {
                final int[] is = tmpind[i];
                dot += this.lineElements[is[0] * 3] * b.getLineArray()[is[1] * 3];
                dot += this.lineElements[is[0] * 3 + 1]
                        * b.getLineArray()[is[1] * 3 + 1];
                dot += this.lineElements[is[0] * 3 + 2]
                        * b.getLineArray()[is[1] * 3 + 2];
            }
            return dot;
        }

        /**
         * Returns this + a*b as a new BMatrixLine.
         * @param a Scaling factor to multiply b with.
         * @param b The second BMatrixLine object to be added to this.
         * @return The result object.
         */
        public BMatrixLine scaleAndAdd(final double a, final BMatrixLine b) {
            int[] indc;
            double[] valc;
            int[][] tmpind;
            BMatrixLine c = null;
            tmpind = InternalCoordinate.mergeIndeces(this.getAtomIndeces(),
                    b.getAtomIndeces());
            if (tmpind == null) {
                // no merge
                return null;
            }
            indc = new int[tmpind.length];
            valc = new double[tmpind.length * 3];
            if (c == null) {
                c = new BMatrixLine(indc, valc);
            }
            for (int i = 0; i < tmpind.length; i++) {
                final int[] is = tmpind[i];
                indc[i] = this.atomIndeces[is[0]];
                valc[i * 3] = this.lineElements[is[0] * 3] + (a * b.getLineArray()[is[1] * 3]);
                valc[i * 3 + 1] = this.lineElements[is[0] * 3 + 1] + (a * b.getLineArray()[is[1] * 3 + 1]);
                valc[i * 3 + 2] = this.lineElements[is[0] * 3 + 2] + (a * b.getLineArray()[is[1] * 3 + 2]);
            }

            return c;
        }

    }

    /**
     * The new indices are stored before the length check, so they are kept even when the exception
     * is thrown.
     */
    protected void setIndeces(final int[] indeces) {
        this.indeces = indeces;
        if ((this.bMatLine != null) &&
                ((indeces.length * 3) !=
                    this.bMatLine.lineElements.length)) {
            throw new UnsupportedOperationException(
            "Array mismatch.");
        }
    }

    /**
     * Builds G = B times B transposed from pairwise row dot products; zero products are not stored
     * in the sparse rows.
     */
    SparseArray[] BBtMul(final BMatrixLine[] bMat) {
        final SparseArray[] gMat = new SparseArray[bMat.length];
        for (int i = 0; i < bMat.length; i++) {
            final IntVector gMatLineInd = new IntVector();
            final DoubleVector gMatLineArray = new DoubleVector();
            for (int j = 0; j < bMat.length; j++) {
                final double dot = bMat[i].dot(bMat[j]);
                if (dot != 0.0) {
                    gMatLineInd.addElement(j);
                    gMatLineArray.addElement(dot);
                }
            }
            gMat[i] = new SparseArray(gMatLineInd.toArray(), gMatLineArray
                    .toArray());
        }
        return gMat;
    }

}
