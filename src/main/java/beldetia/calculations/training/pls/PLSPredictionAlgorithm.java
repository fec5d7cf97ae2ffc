/*
 * Predicts one value as a weighted sum of descriptors plus an intercept. The coefficient array is
 * laid out as PLSFittingAlgorithm returns it, with the intercept last.
 */
package beldetia.calculations.training.pls;

import beldetia.calculations.training.PredictionAlgorithm;
import beldetia.marvin.modelling.linalg.JLinAlg;

public class PLSPredictionAlgorithm implements PredictionAlgorithm<double[]>{

	double[] coeff;
	
	@Override
	public double predict(double[] descriptors) {
		return JLinAlg.VDot(coeff, descriptors) + coeff[coeff.length-1];
	}

	@Override
	public void setCoefficients(double[] results) { 
		coeff = new double[results.length];
		System.arraycopy(results, 0, coeff, 0, coeff.length);
	}
	
	@Override
	public float getProgress() {
		return 0;	
	}

}
