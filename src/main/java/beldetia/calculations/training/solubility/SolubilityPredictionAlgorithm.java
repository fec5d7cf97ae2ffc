package beldetia.calculations.training.solubility;

import beldetia.calculations.training.PredictionAlgorithm;
import beldetia.calculations.training.pls.PLSPredictionAlgorithm;

import java.util.BitSet;

/**
 * Predicts values from calculated descriptor values
 */
 class SolubilityPredictionAlgorithm implements PredictionAlgorithm<SolubilityTrainingResult> {


	PLSPredictionAlgorithm pred=null;
	/**
	 * descriptor selection
	*/
	BitSet selected=null;
	
	float prog=-1;
	public SolubilityPredictionAlgorithm() {
	}
	/**
	 * predicts data point value, setCoefficients must be called first
	 */
	@Override
	public double predict(double[] descriptors) {
		final double []selectedDescriptors;
		if (this.selected==null)
			selectedDescriptors=descriptors;
		else {
			selectedDescriptors=new double[selected.cardinality()];
			int j=0; 
			this.prog=0;
			// Columns are copied in ascending index order, so the PLS model sees them in the same
			// order as the training subset built from the same selection.
			for (int i = selected.nextSetBit(0); i >= 0; i = selected.nextSetBit(i+1)) {
				selectedDescriptors[j]=descriptors[i];
				j++;
				// Progress is the fraction of the input scanned, e.g. index 5 of 10 descriptors
				// gives 0.5; it never reaches 1 unless the last descriptor is selected.
				prog=(float)i/descriptors.length;
			}
		}			
		// Throws NullPointerException if setCoefficients has not been called.
		return pred.predict(selectedDescriptors);
	}
	/**
	 * sets the prediction coefficients from the training result
	 */
	@Override
	public void setCoefficients(SolubilityTrainingResult results) {
		this.pred=new PLSPredictionAlgorithm();
		pred.setCoefficients(results.getPLSResult());
		
		// A null selection means all descriptors are passed to PLS unchanged.
		this.selected=results.getSelection();
		this.prog=1;
	}
	/**
	 * returns the progress of the actual action or -1 if unknown
	 */
	@Override
	public float getProgress() {
		return this.prog;
	}

}
