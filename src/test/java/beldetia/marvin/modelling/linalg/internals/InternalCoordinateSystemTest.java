/*
 * Checks how InternalCoordinateSystem derives internal coordinates and B-matrix rows from a
 * molecule with 3D coordinates. It also checks how its key map and 1,4 atom sets follow later
 * changes to the coordinate definition. Tests build small molecules from SMILES, count coordinates
 * per type, compare sparse B rows with the full vectors built by dense, and toggle options to
 * watch the counts change. quiet runs once before all tests and sets the tools' verbose level to
 * 0.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class InternalCoordinateSystemTest {

    @BeforeClass
    public static void quiet() {
        InternalCoordinateTools.setVerboseLevel(0);
    }

    /**
     * Works like a 2D import but cleans the structure in three dimensions.
     */
    private static Molecule mol3d(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.clean(3, null);
        return m;
    }

    @Test
    public void definesBondsAnglesOutOfPlaneAndDihedrals() throws Exception {
        InternalCoordinateSystem qs = new InternalCoordinateSystem(mol3d("CC(=O)OC"));
        // The type counts 4, 4, 3 and 2 sum to 13, the number of B-matrix rows.
        assertEquals(4, qs.getInternalsForType(1).length);
        assertEquals(4, qs.getInternalsForType(2).length);
        assertEquals(3, qs.getInternalsForType(4).length);
        assertEquals(2, qs.getInternalsForType(3).length);
        assertEquals(13, qs.getBMatrix().length);
        assertTrue(InternalCoordinateTools.debugAnalitycBMatrix(qs));
    }

    @Test
    public void linearAnglesNeedCosAngles() throws Exception {
        Molecule m = mol3d("CC#CC");
        try {
            new InternalCoordinateSystem(m).getInternalCoordinates();
            fail("a linear angle without cos angles");
        } catch (UnsupportedOperationException expected) {
            // the default refuses linear bends
        }
        // A fresh system is built for the enabled run, so nothing from the refused call carries
        // over.
        InternalCoordinateSystem qs = new InternalCoordinateSystem(m);
        qs.setCosAngleEnabled(true);
        assertEquals(2, qs.getInternalsForType(6).length);
        assertEquals(0, qs.getInternalsForType(3).length);
        assertTrue(InternalCoordinateTools.debugAnalitycBMatrix(qs));
    }

    /** The row as a full vector of 3 entries per atom. */
    static double[] dense(InternalCoordinate.BMatrixLine l, int atoms) {
        // Scatters a compact row into 3 entries per atom. For example, if atom index 2 is listed
        // first, line entries 0 to 2 fill entries 6 to 8. The += adds entries together if an index
        // were listed twice.
        double[] d = new double[3 * atoms];
        for (int k = 0; k < l.getAtomIndeces().length; k++) {
            for (int c = 0; c < 3; c++) {
                d[3 * l.getAtomIndeces()[k] + c] += l.getLineArray()[3 * k + c];
            }
        }
        return d;
    }

    @Test(timeout = 60000)
    public void rowProductsAndSumsCoverEverySharedAtom() throws Exception {
        Molecule m = mol3d("CC(=O)OC");
        InternalCoordinateSystem qs = new InternalCoordinateSystem(m);
        InternalCoordinate.BMatrixLine[] b = qs.getBMatrix();
        int n = m.getAtomCount();
        // BBtMul is called on coordinate 0 but given every row. The result is indexed with one
        // sparse row per B row.
        beldetia.marvin.modelling.linalg.SparseArray[] g = qs.getInternalCoordinates()[0].BBtMul(b);
        double[][] d = new double[b.length][];
        for (int i = 0; i < b.length; i++) {
            d[i] = dense(b[i], n);
        }
        for (int i = 0; i < b.length; i++) {
            double gSum = 0, dSum = 0;
            for (int j = 0; j < b.length; j++) {
                double dot = 0;
                for (int k = 0; k < d[i].length; k++) {
                    dot += d[i][k] * d[j][k];
                }
                // The sparse dot product must equal the dense one for every pair, including pairs
                // with no shared atom, where both are zero.
                assertEquals(dot, b[i].dot(b[j]), 1e-12);
                dSum += dot;
            }
            for (double v : g[i].values) {
                gSum += v;
            }
            // The values in row i of g must add up to the sum of its dense dot products with every
            // row. This holds even if g leaves out zero entries.
            assertEquals(dSum, gSum, 1e-9);
        }
        // bond 1-2 and angle 2-1-3 share atoms 1 and 2, listed in opposite orders
        InternalCoordinate.BMatrixLine bond = b[1], angle = b[6];
        assertEquals("1 1 2", InternalCoordinateSystem.getKeyForInternalCoordinate(qs.getInternalCoordinates()[1]));
        assertEquals("2 2 1 3", InternalCoordinateSystem.getKeyForInternalCoordinate(qs.getInternalCoordinates()[6]));
        // The sum spans only the two shared atoms, and scaleAndAdd adds twice the angle row.
        InternalCoordinate.BMatrixLine sum = bond.add(angle), scaled = bond.scaleAndAdd(2, angle);
        assertEquals(2, sum.getAtomIndeces().length);
        // Each merged entry is compared with the dense rows at the same atom index, so rows
        // listing atoms in opposite orders must still line up.
        for (int k = 0; k < 2; k++) {
            int a = sum.getAtomIndeces()[k];
            for (int c = 0; c < 3; c++) {
                double x = d[1][3 * a + c], y = d[6][3 * a + c];
                assertEquals(x + y, sum.getLineArray()[3 * k + c], 1e-12);
                assertEquals(x + 2 * y, scaled.getLineArray()[3 * k + c], 1e-12);
            }
        }
    }

    @Test
    public void cachesFollowTheDefinition() throws Exception {
        Molecule m = mol3d("CC(=O)OC");
        InternalCoordinateSystem qs = new InternalCoordinateSystem(m);
        // the 1,4 pairs are found without asking for anything else first
        assertEquals("{4}", qs.getClose14Atoms()[0].toString());
        // There are 13 entries, one per coordinate. Turning dihedrals off drops two.
        assertEquals(13, qs.getInternalCoordinateHashMap().size());
        qs.setDihedralEnabled(false);
        assertEquals(11, qs.getInternalCoordinateHashMap().size());
        // The bond is given as atoms 2, 1 while its key is 1 1 2, so removal must match it despite
        // the reversed order.
        assertTrue(qs.removeInternalCoordinate(new Internals.InternalBondLength(qs.getCartesianCoordinates(), new int[] {2, 1})));
        InternalCoordinate[] q = qs.getInternalCoordinates();
        qs.setInternalCoordinates(new InternalCoordinate[] {q[0]});
        assertEquals(1, qs.getInternalCoordinateHashMap().size());
        // Keys give the type followed by atom indices, so this is the type 1 coordinate on atoms 0
        // and 1, kept as q[0].
        assertNotNull(qs.getInternalCoordinate("1 0 1"));
        qs.setDihedralEnabled(true);
        // Re-enabling dihedrals and asking for the 1,4 sets fills them. Setting the single bond
        // again must refresh them, which leaves atom 0 with no partner.
        qs.getClose14Atoms();
        qs.setInternalCoordinates(new InternalCoordinate[] {q[0]});
        assertEquals("{}", qs.getClose14Atoms()[0].toString());
    }
}
