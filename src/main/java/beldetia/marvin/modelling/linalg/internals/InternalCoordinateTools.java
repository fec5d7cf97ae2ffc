/*
 * Builds and checks B-matrices, whose rows hold the derivatives of internal coordinates with
 * respect to Cartesian coordinates. getNumericBMatrixRow estimates each row by central finite
 * differences on the coordinate's own Cartesian array, and debugAnalitycBMatrix compares those
 * rows with the analytic rows from InternalCoordinateSystem. bMul, bTMul, bTranspose and bijMul
 * work on the sparse row form, where each row lists its atom indeces with three elements per atom.
 * main runs the comparison for each molecule read, and the instance fields are only stored and
 * returned through their accessors.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.EquationSequenceSolver;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.SparseArray;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate.BMatrixLine;
import beldetia.struc.Molecule;

import java.io.IOException;

public class InternalCoordinateTools {
    /**
     * Static, so it is shared by every caller; when it is above 0, debugAnalitycBMatrix also
     * prints the coordinates that match.
     */
    private static int verboseLevel = 1;

    /**
     * Held for callers through getBMat and setBMat; no method here reads it.
     */
    private BMatrixLine[] bMat = null;

    private InternalCoordinateSystem ics = null;

    public BMatrixLine[] getBMat() {
        return this.bMat;
    }

    public void setBMat(final BMatrixLine[] bMat) {
        this.bMat = bMat;
    }

    /**
     * @return the cartesianForces
     */
    public double[] getCartesianForces() {
        return this.cartesianForces;
    }

    /**
     * @param cartesianForces the cartesianForces to set
     */
    public void setCartesianForces(final double[] cartesianForces) {
        this.cartesianForces = cartesianForces;
    }

    /**
     * @return the ics
     */
    public InternalCoordinateSystem getIcs() {
        return this.ics;
    }

    /**
     * @param ics the ics to set
     */
    public void setIcs(final InternalCoordinateSystem ics) {
        this.ics = ics;
    }

    private double[] cartesianForces = null;

    private double[] internalForces = null;


    public double[] getInternalForces() {
        return this.internalForces;
    }

    public void setInternalForces(final double[] internalForces) {
        this.internalForces = internalForces;
    }

    private EquationSequenceSolver geqs = null;

    /**
     * Each Cartesian component of each listed atom is moved by +small and then -small in the array
     * the coordinate itself reads, and the row element is (v1 - v2) / (2 * small). For example, v1
     * = 1.000001 and v2 = 0.999999 give 0.000002 / 0.000002 = 1. The array is changed in place
     * during the loop, so nothing else may read it until the method returns.
     */
    public static BMatrixLine getNumericBMatrixRow(final InternalCoordinate q) {
        final double small = 1e-6;
        final int[] indx = q.getAtomIndeces();
        final double[] bLN = new double[3 * indx.length];
        final double[] c = q.getCartesianCoordinates();
        for (int i = 0; i < indx.length; i++) {
            int ij = indx[i] * 3;
            for (int j = 0; j < 3; j++) {
                // The steps +small, -2 * small and +small add up to zero, which returns the
                // component to its starting value before the next one is moved.
                c[ij] += small;
                final double v1 = q.getValue();
                c[ij] -= 2 * small;
                final double v2 = q.getValue();
                c[ij] += small;
                // The raw difference goes through checkValueChange first, so coordinates that wrap
                // around, such as torsions, do not yield a huge jump between v1 and v2.
                final double dv = q.checkValueChange(v1 - v2) / (2 * small);
                bLN[i * 3 + j] = dv;
                ij++;
            }
        }
        // BMatrixLine is an inner class, so it is created through q; the elements follow the order
        // of q's atom indeces.
        return q.new BMatrixLine(indx, bLN);
    }

    /**
     * Returns one row per internal coordinate, in the same order as getInternalCoordinates.
     */
    public static BMatrixLine[] getNumericBMatrix(InternalCoordinateSystem qSystem) {
        InternalCoordinate[] q = qSystem.getInternalCoordinates();
        final BMatrixLine[] bMat = new BMatrixLine[q.length];
        for (int i = 0; i < bMat.length; i++) {
            bMat[i] = getNumericBMatrixRow(q[i]);
        }
        return bMat;
    }

    /**
     * Returns false as soon as any row's sum of squared differences between numeric and analytic
     * elements exceeds 1e-3. For each such row it prints the coordinate, its atom indeces, and
     * then one line for each of x, y and z that pairs the analytic and numeric values for every
     * atom.
     */
    public static boolean debugAnalitycBMatrix(InternalCoordinateSystem qSystem) {
        double d2Sum;
        boolean ok = true;
        final BMatrixLine[] aBMat = qSystem.getBMatrix();
        final BMatrixLine[] nBMat = getNumericBMatrix(qSystem);
        final InternalCoordinate[] q = qSystem.getInternalCoordinates();
        for (int i = 0; i < q.length; i++) {
            d2Sum = 0.0;
            // The loop runs over the numeric row's length, so the analytic row must list the same
            // atoms in the same order.
            for (int j = 0; j < nBMat[i].lineElements.length; j++) {
                final double dd = nBMat[i].lineElements[j] - aBMat[i].lineElements[j];
                d2Sum += (dd * dd);
            }
            if (d2Sum > 1e-3) {
                System.err.println(internalCoordinateToString(q[i]));
                final int[] indeces = q[i].getAtomIndeces();
                for (int j = 0; j < indeces.length; j++) {
                    System.err.print("\t" + indeces[j] + "\t");
                }
                System.err.println();
                // l picks the component (0 = x, 1 = y, 2 = z), so element j * 3 + l belongs to
                // atom j.
                for (int l = 0; l < 3; l++) {
                    for (int j = 0; j < indeces.length; j++) {
                        System.err.print(debugPrintout.formatNumber(8, 3,
                                aBMat[i].lineElements[j * 3 + l])
                                + debugPrintout.formatNumber(8, 3,
                                        nBMat[i].lineElements[j * 3 + l]));
                    }
                    System.err.println();
                }
                System.err.println();
                ok = false;
            } else if (getVerboseLevel() > 0) {
                System.err.println(internalCoordinateToString(q[i]));
            }
        }
        return ok;
    }

    /**
     * Produces a dashed separator line, then the type label, the atom indeces joined by "-", and
     * the value. Types 1 to 4 have names and any other type is printed by number. The coordinate
     * needs at least one atom index, since indeces[0] is read without a check.
     */
    public static String internalCoordinateToString(InternalCoordinate q) {
        String dump = "--------------------------------\n";
        double value = q.getValue();
        // angle values are converted from radians to degrees
        switch (q.getType()) {
        case 1:
            dump += " Bond strech for";
            break;
        case 2:
            dump += " Bond angle for";
            value *= 57.29577951308232;
            break;
        case 3:
            dump += " Dihedral angle for";
            value *= 57.29577951308232;
            break;
        case 4:
            dump += " Out-of-plane bending for";
            value *= 57.29577951308232;
            break;
        default:
            dump += " Type #" + q.getType() + " internal coordinate for";
        }
        final int[] indeces = q.getAtomIndeces();
        dump += " " + indeces[0];
        for (int i = 1; i < indeces.length; i++) {
            dump += "-" + indeces[i];
        }
        dump += "\tValue: " + debugPrintout.formatNumber(8, 3, value);

        return dump;
    }

    /**
     * @param args input file name; standard input is read if missing or "-"
     */
    public static void main(final String[] args) {
        String fileName;
        MolImporter mi = null;
        setVerboseLevel(1);
        try {
            if ((args.length == 0) || args[0].equals("-")) {
                mi = new MolImporter(System.in);
            } else {
                fileName = args[0];
                mi = new MolImporter(fileName);
            }
            Molecule m = mi.read();
            int counter = 1;
            while (m != null) {
                System.err.println("Processing molecule #" + counter);
                // Molecules with fewer than three dimensions are cleaned to 3D first, because the
                // internal coordinates need 3D Cartesian positions.
                if (m.getDim() < 3) {
                    m.clean(3, null);
                }
                final InternalCoordinateSystem qs = new InternalCoordinateSystem(
                        m);
                // Cosine angles are switched on before the check, so the analytic and numeric rows
                // both use that setting.
                qs.setCosAngleEnabled(true);
                // A molecule that fails is written as SDF to standard output as well, so the
                // failing structures can be collected apart from the log.
                if (!debugAnalitycBMatrix(qs)) {
                    System.out.println(m.toFormat("sdf"));
                    System.err.println(m.toFormat("sdf"));
                } else {
                    System.err.println("Internal coordinates are ready to use.");
                }
                // The loop ends when read returns null; an import or I/O error prints its stack
                // trace and stops processing the rest.
                m = mi.read();
                counter++;
            }
        } catch (final MolFormatException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    public static int getVerboseLevel() {
        return verboseLevel;
    }

    /**
     * Just print out more or less details if requested
     * @param verboseLevel The default value is 1, no real information comes out much of it
     */
    public static void setVerboseLevel(final int verboseLevel) {
        InternalCoordinateTools.verboseLevel = verboseLevel;
    }

    /**
     * qVec=bMat*xVec int var, out qVec
     * computes internal coordinate changes from Cartesian
     * @param bMat
     * @param xVec the [3N] Cartesian coordinates
     * @param qVec the B-matrix times the Cartesian vector
     * @return the vector of internal coordinates
     */
    public static double[] bMul(final BMatrixLine[] bMat,
            final double[] xVec, double[] qVec) {
        // Computes B times xVec. A null qVec is allocated with one entry per row, and a supplied
        // one must have at least that length. Each entry is reset to 0.0 before it is summed, so
        // old contents do not matter.
        if (qVec == null) {
            qVec = new double[bMat.length];
        }
        for (int i = 0; i < bMat.length; i++) {
            final BMatrixLine bMatrixLine = bMat[i];
            qVec[i] = 0.0;
            for (int j = 0; j < bMatrixLine.atomIndeces.length; j++) {
                final int jAIndx = bMatrixLine.atomIndeces[j];
                // For a row with atoms {2} and elements (a, b, c), this gives qVec[i] = a*x[6] +
                // b*x[7] + c*x[8].
                qVec[i] += bMatrixLine.lineElements[j * 3] * xVec[jAIndx * 3];
                qVec[i] += bMatrixLine.lineElements[j * 3 + 1] * xVec[jAIndx * 3 + 1];
                qVec[i] += bMatrixLine.lineElements[j * 3 + 2] * xVec[jAIndx * 3 + 2];
            }
        }
        return qVec;
    }


    /********************************************************************
     * Int vaar, out xVec
     * computes Cartesian changes from internal
     * @param bMat    B-Matrix, delivered by user
     * @param qVec Internal coordinate values
     * @param xVec Output vector for carteisan coordinates
     * @return xVec pointer to Cartesian coordinate
     */
    public static double[] bTMul(final BMatrixLine[] bMat, final double[] qVec, double[] xVec) {
        // Unlike bMul, a null output is not allocated here, because the length 3N is not known
        // from bMat alone.
        if (xVec == null) { // makes no sense
            return null;
        }
        // Clearing is needed because every row is added into xVec with +=. An atom shared by
        // several rows collects the sum of their scaled contributions, which makes the result
        // B-transpose times qVec.
        JLinAlg.VectClear(xVec);
        for (int i = 0; i < bMat.length; i++) {
            final BMatrixLine bMatrixLine = bMat[i];
            // A scaled copy, so the caller's B-matrix keeps its values.
            final double[] line = JLinAlg.VectScale(JLinAlg.VectCopy(bMatrixLine.lineElements), qVec[i]);
            for (int j = 0; j < bMatrixLine.atomIndeces.length; j++) {
                final int k = bMatrixLine.atomIndeces[j];
                xVec[k * 3] += line[j * 3];
                xVec[k * 3 + 1] += line[j * 3 + 1];
                xVec[k * 3 + 2] += line[j * 3 + 2];
            }
        }
        return xVec;
    }


    /**********************************
     * @param bMat the B-matrix to be converted
     * @return The B matrix converted to a row wise linked list of elements, in an
     * r x N array type. (r=a subset of 3*N)
     */
    public static SparseArray[] bTranspose(final BMatrixLine[] bMat) {
        // nDim becomes the largest atom index plus one, so the result has 3 * nDim rows and atoms
        // above that index are not represented.
        int nDim = 0;

        for (int i = 0; i < bMat.length; i++) {
            final BMatrixLine bMatrixLine = bMat[i];
            final int[] ind = bMatrixLine.getAtomIndeces();
            for (int j = 0; j < ind.length; j++) {
                final int k = ind[j];
                if (k >= nDim) {
                    nDim = k + 1;
                }
            }

        }
        // One transposed row per Cartesian component: 3 * nDim rows.
        final int[] trL = new int[3 * nDim];
        final SparseArray[] bTr = new SparseArray[3 * nDim];
        for (int i = 0; i < bMat.length; i++) {

            final BMatrixLine bMatrixLine = bMat[i];

            final int[] indx = bMatrixLine.getAtomIndeces();

            // Counting pass: each time an atom appears in a B row, its x, y and z rows each gain
            // one entry.
            for (int j = 0; j < indx.length; j++) {
                final int k = indx[j];
                trL[k * 3]++;
                trL[k * 3 + 1]++;
                trL[k * 3 + 2]++;
            }
        }
        final int[][] bTrIndx = new int[3 * nDim][];
        final double[][] bTrVal = new double[3 * nDim][];
        // The counts set the array sizes and are then reset to zero, so they can serve as fill
        // positions in the next pass.
        for (int i = 0; i < bTrIndx.length; i++) {
            bTrIndx[i] = new int[trL[i]];
            bTrVal[i] = new double[trL[i]];
            trL[i] = 0;
        }
        // Because B rows are visited in ascending i, each transposed row lists its B-row indeces
        // in ascending order. For example, atom 1 appearing in rows 0 and 2 gives bTr[3] the
        // indeces {0, 2}. Components of atoms that no row uses get empty arrays.
        for (int i = 0; i < bMat.length; i++) {
            final BMatrixLine bMatrixLine = bMat[i];
            final int[] ind = bMatrixLine.getAtomIndeces();
            final double[] val = bMatrixLine.getLineArray();
            for (int j = 0; j < ind.length; j++) {
                for (int l = 0; l < 3; l++) {
                    final int k = ind[j] * 3 + l;
                    bTrIndx[k][trL[k]] = i;
                    bTrVal[k][trL[k]] = val[j * 3 + l];
                    trL[k]++;
                }
            }
        }
        for (int i = 0; i < bTr.length; i++) {
            bTr[i] = new SparseArray(bTrIndx[i], bTrVal[i]);
        }
        return bTr;
    }

    /**
     * @param bMat The B-matrix
     * @param i
     * @param j
     * @return dot product of elements
     */
    public static double bijMul(final BMatrixLine[] bMat, final int i, final int j) {
        // Returns the dot product of rows i and j by comparing every pair of positions. For atoms
        // {4, 7} and {7, 9}, only atom 7 matches, so three products are added. An empty row gives
        // 0.0, and an atom listed twice in a row is counted once for each match.
        final BMatrixLine iLine = bMat[i];
        final BMatrixLine jLine = bMat[j];
        double res = 0.0;

        int i1 = 0;
        int j1 = 0;
        while ((i1 < iLine.atomIndeces.length) && (j1 < jLine.atomIndeces.length)) {
            if (iLine.atomIndeces[i1] == jLine.atomIndeces[j1]) {
                res += iLine.lineElements[i1 * 3] * jLine.lineElements[j1 * 3];
                res += iLine.lineElements[i1 * 3 + 1] * jLine.lineElements[j1 * 3 + 1];
                res += iLine.lineElements[i1 * 3 + 2] * jLine.lineElements[j1 * 3 + 2];
            }
            // Every pair of positions is visited, j1 fastest, as the atom indeces of a line need
            // not be in ascending order.
            j1++;
            if (j1 == jLine.atomIndeces.length) {
                i1++;
                j1 = 0;
            }
        }
        return res;
    }
}
