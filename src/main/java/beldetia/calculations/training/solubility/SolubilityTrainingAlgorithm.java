package beldetia.calculations.training.solubility;

import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.pflr.PFLRFittingAlgorithm;
import beldetia.calculations.training.pflr.PFLRResult;
import beldetia.calculations.training.pls.PLSFittingAlgorithm;

import java.util.BitSet;

/**
 * Solubility training algorithm: PFLR descriptor selection followed by PLS fitting
 */
public class SolubilityTrainingAlgorithm implements FittingAlgorithm<SolubilityTrainingResult> {

	float prog=0;
	
	int verbose=0;

	PFLRFittingAlgorithm pflr=new PFLRFittingAlgorithm();
	
	public SolubilityTrainingAlgorithm() {
	}
	@Override
	public void setDescriptorMatrix(DescriptorMatrix matrix) {
		pflr.setDescriptorMatrix(matrix);		
	}

	/**
	 * sets experimental data
	 */
	@Override
	public void setExperimentalValues(double[] values) {
		pflr.setExperimentalValues(values);
	}

	/**
	 * computes and returns the result
	 */
	@Override
	public SolubilityTrainingResult getResult() {
			
		// Runs the PFLR descriptor selection first; its training data and selection feed the PLS
		// fit below.
		PFLRResult results= pflr.getResult();
		
		//using the selection, training matrix subset and 2D data y is calculated
		double[][] x=results.getTraningXData();
		BitSet selected=results.getSelection();

		double [][]selectedX=null;
		if (selected==null)
			selectedX=x;
		else {
			// Rows keep their order so they stay aligned with the training y data passed to PLS.
			selectedX=new double[x.length][];
			for(int i=0; i<x.length;i++) {
				int j=0; 
				selectedX[i]=new double[selected.cardinality()];
				for (int k = selected.nextSetBit(0); k >= 0; k = selected.nextSetBit(k+1)) {
					selectedX[i][j]=x[i][k];
					j++;
				}	
				// The subset copy counts as the first half of the work, so progress stays below
				// 0.5 here, e.g. row 50 of 100 gives 0.25; the PLS fit is not reported.
				this.prog=(float)i/2/x.length;
			}
		}
		PLSFittingAlgorithm pls=new PLSFittingAlgorithm(selectedX,results.getTrainingYData());
		// The same selection is stored in the result so prediction can pick identical columns.
		return new SolubilityTrainingResult(pls.getResult(),selected);
	}
	/**
	 * returns the progress of the actual action or -1 if unknown
	 */
	@Override
	public float getProgress() {
		return this.prog;
	}
	
	public void setVerboseLevel(int v) {
		this.verbose=v;
		pflr.setVerboseLevel(v);
	}
	
}
