/*
 * Checks that HistogramCreator turns a 3D molecule into a distribution over its surface, and that
 * Histogram's binning, normalizing, smoothing, differencing and scalar product behave as expected.
 * The helper mol3d builds each input: it reads a SMILES, gives the heavy atoms the listed
 * coordinates in SMILES order, marks the molecule as 3D, and only then adds hydrogens. Comparisons
 * of histograms go through normalize or euklNorm first, because both change the histogram in
 * place.
 */
package beldetia.calculations.training.solubility;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class HistogramCreatorTest {

    /** The molecule of the SMILES with the given heavy-atom coordinates and 3D hydrogens. */
    static Molecule mol3d(String smiles, double[][] xyz) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        for (int i = 0; i < xyz.length; i++) {
            // Index i of the coordinate array must match atom i of the SMILES; hydrogens are not
            // there yet, so only heavy atoms are counted.
            m.getAtom(i).setXYZ(xyz[i][0], xyz[i][1], xyz[i][2]);
        }
        m.setDim(3);
        Hydrogenize.addHAtoms(m);
        return m;
    }

    @Test
    public void waterAndAceticAcidGiveDifferentNormalisedHistograms() throws Exception {
        Molecule water = mol3d("O", new double[][] {{0, 0, 0}});
        Molecule acid = mol3d("CC(=O)O", new double[][] {{0, 0, 0}, {1.52, 0, 0}, {2.12, 1.04, 0}, {2.2, -1.16, 0}});
        Histogram hw = new HistogramCreator(water).create();
        Histogram ha = new HistogramCreator(acid).create();
        // Both histograms are normalized before their integrals are compared with 1; normalize
        // returns true when it succeeds.
        assertTrue(hw.normalize() && ha.normalize());
        assertEquals(1, hw.integral(), 1e-9);
        assertEquals(1, ha.integral(), 1e-9);
        assertNotEquals(hw.toString(), ha.toString());
        // Unit-length copies are not parallel when the distributions differ.
        assertTrue(hw.euklNorm() && ha.euklNorm());
        // After euklNorm each histogram has unit length, so scalar is the cosine between them: 1
        // with itself and below 0.99 for two different molecules.
        assertTrue(hw.scalar(ha) < 0.99);
        assertEquals(1, hw.scalar(hw), 1e-9);
    }

    @Test
    public void pointsWeighTheSurfaceOfTheirSphere() throws Exception {
        Histogram h = new HistogramCreator(mol3d("[Cl-]", new double[][] {{0, 0, 0}})).create();
        double r = PeriodicSystem.getVanDerWaalsRadius(17);
        // A lone chloride has one sphere, so the total weight is its full area 4πr² at the van der
        // Waals radius.
        assertEquals(4 * Math.PI * r * r, h.integral(), 1e-9);
    }

    @Test
    public void binningKeepsEveryValueAndDifferencesStayInTheirBins() throws Exception {
        // With bin width 0.01, the values 0.015 and 0.025 fall into different bins; the integral
        // is 2, a plain count not scaled by the width.
        Histogram h = new Histogram(new double[] {0.015, 0.025}, 0.01);
        assertEquals(2, h.integral(), 0);
        // Too few bins to smooth: nothing changes, and the total still normalizes.
        assertFalse(h.smooth());
        assertTrue(h.normalize());
        assertEquals(1, h.integral(), 1e-9);
        Histogram both = new Histogram(new double[] {0.15, 0.25}, 0.1);
        // di subtracts bin by bin: {0.15, 0.25} minus {0.15} leaves 1 in the 0.25 bin, and its
        // scalar with a lone 0.25 histogram is 1 × 1 = 1.
        Histogram diff = both.di(new Histogram(new double[] {0.15}, 0.1));
        assertEquals(1, diff.scalar(new Histogram(new double[] {0.25}, 0.1)), 1e-9);
    }
}
