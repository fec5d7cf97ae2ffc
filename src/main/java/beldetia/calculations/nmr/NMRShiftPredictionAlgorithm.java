/*
 * Linear shift predictor: setCoefficients stores a private copy of the weights, and predict
 * combines them with a descriptor vector through JLinAlg.VDot, then adds the last weight as a
 * constant term.
 */
package beldetia.calculations.nmr;

import beldetia.calculations.training.PredictionAlgorithm;
import beldetia.marvin.modelling.linalg.JLinAlg;

public class NMRShiftPredictionAlgorithm implements PredictionAlgorithm<double[]> {
    
    private double[] coefficients;

    public NMRShiftPredictionAlgorithm() {
    }

    @Override
    public double predict(double[] descriptors) {
        // Empty input gives NaN instead of the bias. Otherwise setCoefficients must have run
        // first, because coefficients starts out null.
        if (descriptors.length == 0) {
            return Double.NaN;
        }
        // Dummy feature: the last coefficient is added as a constant term
        return JLinAlg.VDot(coefficients, descriptors) + coefficients[coefficients.length -1];
    }

    @Override
    public void setCoefficients(double[] results) { 
        // Copying keeps later caller edits out of the model, but getCoefficients hands out this
        // internal array itself.
        coefficients = new double[results.length];
        System.arraycopy(results, 0, coefficients, 0, results.length);
    }

    public double[] getCoefficients() {
        return coefficients;
    }
    
    @Override
    public float getProgress() {
        // Always -1, whatever the state.
        return -1;
    }
}
