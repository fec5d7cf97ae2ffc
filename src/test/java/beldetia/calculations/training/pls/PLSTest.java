/*
 * Tests partial least squares fitting, prediction, Q² and descriptor selection on random
 * descriptor rows whose response follows a known linear rule. Fixed Random seeds make each data
 * set repeatable, so tight tolerances hold run after run. A coefficient array holds one weight per
 * descriptor column, with the constant term last. The same array goes into PLSPredictionAlgorithm
 * through setCoefficients before PLSUtil.predict applies it to new rows.
 */
package beldetia.calculations.training.pls;

import beldetia.calculations.training.DescriptorMatrix;
import org.junit.Test;

import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PLSTest {

    /** Rows of random descriptors; y = 2 x0 - 3 x1 + 4 plus a little noise, the other columns unused. */
    private static double[][] x(int rows, int cols, Random r) {
        double[][] x = new double[rows][cols];
        for (double[] row : x) {
            for (int j = 0; j < cols; j++) {
                // Each value is uniform in [0, 10), because nextDouble is in [0, 1).
                row[j] = 10 * r.nextDouble();
            }
        }
        return x;
    }

    private static double[] y(double[][] x, Random r, double noise) {
        double[] y = new double[x.length];
        for (int i = 0; i < y.length; i++) {
            // With noise 0 the values are exact, so a fit can be checked to 1e-9; the x and y
            // calls share one Random, so the noise depends on how many values x drew first.
            y[i] = 2 * x[i][0] - 3 * x[i][1] + 4 + noise * r.nextGaussian();
        }
        return y;
    }

    @Test
    public void fitsAKnownLinearRulePredictsNewRowsAndGivesQ2NearOne() {
        Random r = new Random(1);
        double[][] x = x(20, 2, r);
        double[] y = y(x, r, 0.05);
        // A deep copy of each row, so the check below can detect a fitter that scales or centres
        // the caller's arrays in place.
        double[][] copy = new double[x.length][];
        for (int i = 0; i < x.length; i++) {
            copy[i] = x[i].clone();
        }
        double[] c = new PLSFittingAlgorithm(x, y).getResult();
        // The 0.1 tolerance absorbs the 0.05 noise over 20 rows; the expected array is the two
        // weights, then the constant 4.
        assertArrayEquals(new double[] {2, -3, 4}, c, 0.1);
        for (int i = 0; i < x.length; i++) {
            assertArrayEquals("the fit must not scale the caller's rows", copy[i], x[i], 0);
        }
        PLSPredictionAlgorithm p = new PLSPredictionAlgorithm();
        p.setCoefficients(c);
        double[] pred = PLSUtil.predict(p, new double[][] {{1, 1}, {0, 2}});
        // Worked: row {1, 1} gives 2 - 3 + 4 = 3 and row {0, 2} gives 0 - 6 + 4 = -2.
        assertArrayEquals(new double[] {3, -2}, pred, 0.1);
        // With small noise the cross-validated Q² falls just short of 1, so only a lower bound is
        // asserted.
        assertTrue(PLSUtil.calculateQ2(x, y) > 0.99);
    }

    @Test
    public void theNoArgumentFitterMayUseEveryColumn() {
        Random r = new Random(3);
        double[][] x = x(10, 2, r);
        double[] y = y(x, r, 0);
        PLSFittingAlgorithm pls = new PLSFittingAlgorithm();
        pls.setDescriptorMatrix(new DescriptorMatrix(x));
        pls.setExperimentalValues(y);
        // Without noise the no-argument fitter, given matrix and values through setters, must
        // recover the rule exactly.
        assertArrayEquals(new double[] {2, -3, 4}, pls.getResult(), 1e-9);
    }

    @Test
    public void selectorDropsAPureNoiseColumn() {
        Random r = new Random(1);
        double[][] x = x(20, 3, r);
        PLSDescriptorSelector s = new PLSDescriptorSelector();
        s.setDescriptorMatrix(new DescriptorMatrix(x));
        s.setExperimentalValues(y(x, r, 0.05));
        // The third column is pure noise, so its weight comes out near 0 and the constant moves to
        // index 3.
        assertArrayEquals(new double[] {2, -3, 0, 4}, s.getResult(), 0.05);
        // Going down to two descriptors returns two coefficient rows, and in the second the noise
        // column at index 2 has weight exactly 0.
        double[][] models = s.decreaseDescriptorCountTo(2);
        assertEquals(2, models.length);
        assertEquals(0, models[1][2], 0);
    }

    @Test
    public void aRepeatedColumnLeavesTheFitExact() {
        Random r = new Random(2);
        double[][] x = x(10, 3, r);
        for (double[] row : x) {
            // Column 2 becomes a copy of column 0, so the weights of those two columns are not
            // unique and only predictions, not coefficients, can be compared.
            row[2] = row[0];
        }
        double[] y = y(x, r, 0);
        PLSPredictionAlgorithm p = new PLSPredictionAlgorithm();
        p.setCoefficients(new PLSFittingAlgorithm(x, y).getResult());
        assertArrayEquals(y, PLSUtil.predict(p, x), 1e-6);
    }

    @Test(expected = IllegalArgumentException.class)
    public void q2NeedsTwoRows() {
        // A single row is refused.
        PLSUtil.calculateQ2(new double[][] {{1}}, new double[] {1});
    }

    @Test(expected = IllegalArgumentException.class)
    public void q2NeedsOneValuePerRow() {
        // Three rows with only two values is refused.
        PLSUtil.calculateQ2(new double[][] {{1}, {2}, {3}}, new double[] {1, 2});
    }

    @Test(expected = IllegalArgumentException.class)
    public void selectorKeepsAtLeastOneDescriptor() {
        PLSDescriptorSelector s = new PLSDescriptorSelector();
        s.setDescriptorMatrix(new DescriptorMatrix(new double[][] {{1, 2}, {2, 1}}));
        // A target of zero descriptors is refused even before any values are set.
        s.decreaseDescriptorCountTo(0);
    }
}
