/*
 * Tests first-order multiplet building through a helper. The helper makes a Multiplett at a given
 * shift with half-width 0.5, with one coupled atom for each array of coupling constants, then
 * generates its lines. The tests check line positions, intensities, multiplicities and domains,
 * ordering by MultiplettComparator, and the linear shift predictor.
 */
package beldetia.calculations.nmr;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MultiplettTest {

    /**
     * Atom i gets couplings[i] as its constants. generateMultiplett is called only after every
     * atom is added and before any line is read.
     */
    private static Multiplett multiplett(double shift, double[]... couplings) {
        Multiplett m = new Multiplett(true);
        m.setShift(shift);
        m.setHalfWidth(0.5);
        for (int i = 0; i < couplings.length; i++) {
            m.addAtom(i);
            m.addCouplingConstants(couplings[i]);
        }
        m.generateMultiplett();
        return m;
    }

    @Test
    public void twoEqualNeighboursGiveA121Triplet() {
        // Two 7 Hz couplings split the shift of 100 into 93, 100 and 107, with intensities 1:2:1.
        Multiplett m = multiplett(100, new double[] {7, 7});
        assertEquals(3, m.getNumberOfLines());
        assertArrayEquals(new double[] {93, 100, 107}, new double[] {m.getPosition(0), m.getPosition(1), m.getPosition(2)}, 1e-9);
        assertArrayEquals(new double[] {1, 2, 1}, m.getIntesityPattern(), 1e-9);
        assertArrayEquals(new int[] {3}, m.getMultiplicities(0));
        assertEquals(93 - 2.5, m.getDomainMin(), 1e-9);
        // The whole multiplet's domain starts at 93 - 2.5 = 90.5, and the domain of peak 1 (at
        // 100) starts 3.5 lower.
        assertEquals(96.5, m.getPeakDomainMin(1), 1e-9);
    }

    @Test
    public void unequalCouplingsGiveSortedDoubletOfDoublets() {
        // Couplings of 2 and 10 put lines at ±5 ±1, that is -6, -4, 4 and 6. The constant of 0
        // adds no split, so there are four lines.
        Multiplett m = multiplett(0, new double[] {2, 10, 0});
        double[] pos = new double[m.getNumberOfLines()];
        for (int i = 0; i < pos.length; i++) {
            pos[i] = m.getPosition(i);
        }
        assertArrayEquals(new double[] {-6, -4, 4, 6}, pos, 1e-9);
        // Multiplicities are listed by decreasing coupling constant.
        assertArrayEquals(new int[] {2, 2}, m.getMultiplicities(0));
    }

    @Test
    public void equalNucleiMergeAndUncoupledGiveOneLine() {
        // Two atoms, each with a 4 Hz constant, give 2 lines of intensity 1.0. With coupling
        // turned off, these become 1 line of intensity 2.0.
        Multiplett m = multiplett(5, new double[] {4}, new double[] {4});
        assertEquals(2, m.getNumberOfLines());
        assertEquals(1.0, m.getIntensity(0), 1e-9);
        m.setCouplingNeeded(false);
        assertEquals(1, m.getNumberOfLines());
        assertEquals(2.0, m.getIntensity(0), 0);
        // A doublet of 8 Hz and a 1:2:1 triplet of 4 Hz share their outer lines: intensities add.
        m = multiplett(0, new double[] {8}, new double[] {4, 4});
        // The doublet has lines at ±4 of 0.5 each, and the triplet has lines at -4, 0 and 4 of
        // 0.25, 0.5 and 0.25. This gives 0.5 + 0.25 = 0.75 at the outer lines and 0.5 at the
        // centre.
        assertArrayEquals(new double[] {0.75, 0.5, 0.75}, new double[] {m.getIntensity(0), m.getIntensity(1), m.getIntensity(2)}, 1e-9);
    }

    @Test
    public void multiplettsSortByTheirDomain() {
        List<Multiplett> list = new ArrayList<>(Arrays.asList(multiplett(3, new double[] {1}), multiplett(1, new double[] {1})));
        // Shifts of 3 and 1 with equal couplings come out in ascending order after the sort.
        Collections.sort(list, new MultiplettComparator());
        assertTrue(list.get(0).getShift() < list.get(1).getShift());
    }

    @Test
    public void shiftPredictionIsLinearWithTheLastCoefficientAsConstant() {
        NMRShiftPredictionAlgorithm p = new NMRShiftPredictionAlgorithm();
        p.setCoefficients(new double[] {2, -1, 0.5});
        // The result is 2·3 − 1·4 + 0.5 = 2.5. An empty feature array gives NaN.
        assertEquals(2 * 3 - 1 * 4 + 0.5, p.predict(new double[] {3, 4}), 1e-12);
        assertTrue(Double.isNaN(p.predict(new double[0])));
    }
}
