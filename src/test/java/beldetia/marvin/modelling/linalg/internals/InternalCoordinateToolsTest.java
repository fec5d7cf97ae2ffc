/*
 * Tests InternalCoordinateTools in three ways. Its command-line main is run on an SDF file and on
 * standard input, and the only check is how many times a readiness message appears on standard
 * error. Its numeric B-matrix row is compared with the analytic row of a dihedral at its wrap
 * point and of a weighted combination of coordinates. Its transpose, B^T q product and row dot
 * product are compared with a dense copy of the B matrix. The run helpers swap System.out and
 * System.err and restore both in finally, so a main that throws cannot leave later tests printing
 * into a buffer.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

public class InternalCoordinateToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs main on the file; returns {standard output, standard error}. */
    private static String[] run(File f) {
        return run(f.getPath());
    }

    /** Runs main with the argument; returns {standard output, standard error}. */
    private static String[] run(String arg) {
        // The current streams are kept so that finally can put them back whatever main does.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        try {
            // Autoflush is on so every line main prints is already in the buffer when it is read
            // after the call.
            System.setOut(new PrintStream(o, true));
            System.setErr(new PrintStream(e, true));
            InternalCoordinateTools.main(new String[] {arg});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] {o.toString(StandardCharsets.UTF_8), e.toString(StandardCharsets.UTF_8)};
    }

    @Test
    public void twoDimensionalMoleculeIsCleanedTo3DAndPasses() throws Exception {
        File f = tmp.newFile("in.sdf");
        Files.write(f.toPath(), sdf2d("CC(=O)OC").getBytes(StandardCharsets.UTF_8));
        String[] res = run(f);
        // Nothing may go to standard output; the readiness message is expected on standard error
        // only.
        assertEquals("", res[0]);
        // A split limit of -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences: a message at the very end gives 2 pieces and thus 1.
        assertEquals(1, res[1].split("Internal coordinates are ready to use.", -1).length - 1);
    }

    @Test
    public void dashReadsStandardInput() throws Exception {
        // System.in is saved and restored in finally, because setIn changes it for the whole JVM.
        InputStream in = System.in;
        String[] res;
        try {
            System.setIn(new ByteArrayInputStream(sdf2d("c1ccncc1").getBytes(StandardCharsets.UTF_8)));
            res = run("-");
        } finally {
            System.setIn(in);
        }
        assertEquals(1, res[1].split("Internal coordinates are ready to use.", -1).length - 1);
    }

    private static String sdf2d(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        // The molecule gets flat 2D coordinates, so main receives input without 3D geometry.
        m.clean(2, null);
        return m.toFormat("sdf");
    }

    @Test
    public void numericRowFollowsDihedralAcrossItsWrapPoint() {
        // Torsion 1e-7 short of a half turn: the numeric step crosses from +pi to -pi.
        double[] c = {1, 0, 0, 0, 0, 0, 0, 0, 1.5, -1, 1e-7, 1.5};
        // Atoms 1 and 2 lie on the z axis, and atoms 0 and 3 sit on nearly opposite sides of it,
        // so the torsion is about pi.
        InternalCoordinate q = new Internals.InternalDihedralAngle(c, new int[] {0, 1, 2, 3});
        assertEquals(Math.PI, Math.abs(q.getValue()), 1e-6);
        double[] a = q.getBMatrixLine().getLineArray();
        // The central difference must agree with the analytic row even though the angle jumps sign
        // inside the step; the tolerance is 1e-4.
        double[] n = InternalCoordinateTools.getNumericBMatrixRow(q).getLineArray();
        for (int i = 0; i < a.length; i++) {
            assertEquals(a[i], n[i], 1e-4);
        }
    }

    @Test
    public void combinedCoordinateSumsItsComponents() {
        // Atom 0 sits at the origin, and atoms 1 to 3 surround it off any common axis.
        double[] c = {0, 0, 0, 1.1, 0, 0, -0.3, 1.0, 0.2, 0.4, -0.5, 1.1};
        InternalCoordinate b = new Internals.InternalBondLength(c, new int[] {3, 0});
        InternalCoordinate t = new Internals.InternalBondAngle(c, new int[] {1, 0, 2});
        Internals.GeneralCombinedInternal g = new Internals.GeneralCombinedInternal(c,
                new InternalCoordinate[] {b, t}, new double[] {2, -1});
        // With weights 2 and -1, the combined value is 2 times the bond length minus the angle;
        // the B row is linear too, so it is checked against the numeric row.
        assertEquals(2 * b.getValue() - t.getValue(), g.getValue(), 1e-12);
        double[] a = g.getBMatrixLine().getLineArray();
        double[] n = InternalCoordinateTools.getNumericBMatrixRow(g).getLineArray();
        for (int i = 0; i < a.length; i++) {
            assertEquals(a[i], n[i], 1e-6);
        }
    }

    @Test
    public void transposeAndProductsFollowTheBMatrix() throws Exception {
        Molecule m = MolImporter.importMol("CC(=O)OC");
        m.clean(3, null);
        InternalCoordinateSystem qs = new InternalCoordinateSystem(m);
        InternalCoordinate.BMatrixLine[] b = qs.getBMatrix();
        int n = m.getAtomCount();
        double[][] dense = new double[b.length][];
        for (int i = 0; i < b.length; i++) {
            dense[i] = InternalCoordinateSystemTest.dense(b[i], n);
        }
        // The transpose is expected to hold one sparse row per Cartesian coordinate, which is 3n
        // rows for n atoms.
        beldetia.marvin.modelling.linalg.SparseArray[] t = InternalCoordinateTools.bTranspose(b);
        assertEquals(3 * n, t.length);
        for (int r = 0; r < t.length; r++) {
            double[] col = new double[b.length];
            for (int e = 0; e < t[r].indeces.length; e++) {
                // Entries are scattered into a dense column by their internal-coordinate index; +=
                // sums any repeated index.
                col[t[r].indeces[e]] += t[r].values[e];
            }
            for (int i = 0; i < b.length; i++) {
                // The transpose must reproduce each B entry exactly, so the tolerance is 0.0.
                assertEquals(dense[i][r], col[i], 0.0);
            }
        }
        double[] q = new double[b.length];
        java.util.Arrays.fill(q, 2.0);
        // The product is computed twice, each time into a fresh output array, and both passes must
        // give the same sums.
        for (int pass = 0; pass < 2; pass++) {
            double[] x = InternalCoordinateTools.bTMul(b, q, new double[3 * n]);
            for (int r = 0; r < x.length; r++) {
                double sum = 0;
                for (int i = 0; i < b.length; i++) {
                    // With every q equal to 2, each component of B^T q is twice the column sum of
                    // B.
                    sum += 2.0 * dense[i][r];
                }
                assertEquals(sum, x[r], 1e-9);
            }
        }
        for (int i = 0; i < b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                double dot = 0;
                for (int r = 0; r < 3 * n; r++) {
                    dot += dense[i][r] * dense[j][r];
                }
                // bijMul(b, i, j) must equal the dot product of rows i and j, which is entry (i,
                // j) of B B^T.
                assertEquals(dot, InternalCoordinateTools.bijMul(b, i, j), 1e-12);
            }
        }
    }
}
