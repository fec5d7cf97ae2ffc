package beldetia.calculations.training.pls;

import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.common.util.DoubleVector;
import beldetia.marvin.modelling.debug.ErrPrint;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Finds best model following q2 for selecting descriptors.
 */
public class PLSDescriptorSelector implements FittingAlgorithm<double[]>{

	/**
	 * Descriptor rows, copied row by row in setDescriptorMatrix so later changes to the source
	 * matrix do not reach this selector.
	 */
	double[][] trainX;
	double[] trainY;
	boolean debug;
	
	public PLSDescriptorSelector(){
		debug = false;
	}
	
	@Override
	public void setDescriptorMatrix(DescriptorMatrix matrix) {
		trainX = new double[matrix.getRowCount()][];
		for (int i = 0; i < matrix.getRowCount(); i++) {
			trainX[i] = new double[matrix.getRow(i).length];
			System.arraycopy(matrix.getRow(i), 0, trainX[i], 0, trainX[i].length);
		}
	}
	
	public void setDebug(boolean b){
		debug = b;
	}

	@Override
	public void setExperimentalValues(double[] values) {
		trainY = new double[values.length];
		System.arraycopy(values, 0, trainY, 0, values.length);
	}

	@Override
	public double[] getResult() {
		// Only the first row is checked; every later step takes the descriptor count from
		// trainX[0].length.
		if (trainX == null || trainX[0] == null)
			throw new RuntimeException("Null descriptormatrix");
		
		double q2 = PLSUtil.calculateQ2(trainX, trainY);
		double newq2 = 0.0;
		
		BitSet bs = new BitSet();
		bs.set(0, trainX[0].length, true);
		int leftOutDescriptorCount = 1;
		BitSet runningBs = null;
		double[] result = null;
		// Each pass drops the one descriptor whose removal gives the best leave-one-out q2, and
		// stops at the first pass where that best q2 is lower than the previous one. The returned
		// model is fitted on the selection from before that pass.
		do{
			runningBs = new BitSet();
			// A copy is worked on so that bs still holds the previous selection when the loop
			// stops.
			runningBs.or(bs);
			// One column fewer than the current selection, because one descriptor is left out per
			// candidate.
			double[][] runningMatrix = new double[trainX.length][runningBs.cardinality() - 1];
			newq2 = calculateBestQ2LeavingOneFromSelection(runningBs, runningMatrix);
			if (newq2 < q2){
				result = createResultFromSelection(bs);
				break;
			}
			
			q2 = newq2;
			bs = runningBs;
			leftOutDescriptorCount++;
			
		}while(true);
		return result;
	}
	
	/**
	 * Step decreasing descriptor count to minNumberOfDescriptors.
	 * Initial model contains all descriptors
	 * @param minNumberOfDescriptors
	 * @return an array of coefficients, each for a model.
	 */
	public double[][] decreaseDescriptorCountTo(int minNumberOfDescriptors){
		if (trainX == null || trainX[0] == null)
			throw new RuntimeException("Null descriptormatrix");
		if (minNumberOfDescriptors < 1)
			throw new IllegalArgumentException("At least one descriptor must be in the model.");
		BitSet bs = new BitSet();
		bs.set(0, trainX[0].length, true);
		int leftOutDescriptorCount = 1;
		ArrayList<double[]> result = new ArrayList<double[]>();
		result.add(buildModel(trainX, trainY));
		DoubleVector q2s = new DoubleVector();
		
		// Each pass removes one descriptor from bs and then fits on the reduced set. With 5
		// descriptors and a minimum of 2, three reduced models are added after the full model.
		do{
			// With one descriptor left this width is zero, which is why the minimum must be at
			// least 1.
			double[][] runningMatrix = new double[trainX.length][bs.cardinality() - 1];
			double q2 = calculateBestQ2LeavingOneFromSelection(bs, runningMatrix);
			double[] runningResult = createResultFromSelection(bs);
			q2s.addElement(q2);
			result.add(runningResult);
			if (debug)
				ErrPrint.errPrint("q2 at " + leftOutDescriptorCount + "th left out descriptor: " + q2 + ". coeffs:", runningResult);
			leftOutDescriptorCount++;
		}while (bs.cardinality()> minNumberOfDescriptors);
		// Each row holds one coefficient per descriptor plus the intercept in the last slot.
		double[][] res = new double[result.size()][trainX[0].length+1];
		result.toArray(res);
		return res;
	}

	/**
	 * Builds a PLS model using all columns of the given matrix.
	 * @param descriptorMatrix
	 * @param response
	 * @return the pls model created.
	 */
	private double[] buildModel(double[][] descriptorMatrix, double[] response) {
		PLSFittingAlgorithm pls = new PLSFittingAlgorithm(descriptorMatrix, response);
		// Components are capped at 60% of the column count, truncated, so 4 columns give 2
		// components.
		pls.setMaxComponents((int)(descriptorMatrix[0].length * 0.6));
		return pls.getResult();
	}
	
	/**
	 * Fits a model on the selected descriptors. Result is n coefficients and an intercept.
	 * These coefficients are each put at the position of their descriptor and 0 is used when descriptor is not in the model.
	 * @param bs indicates which descriptor must be in the final model.
	 * @return an array of coefficients. 
	 */
	private double[] createResultFromSelection(BitSet bs){
		double[][] resultMatrix = new double[trainX.length][bs.cardinality()];
		PLSUtil.copySelectedColoumns(trainX, bs, resultMatrix);
		PLSFittingAlgorithm pls = new PLSFittingAlgorithm(resultMatrix, trainY);
		pls.setMaxComponents((int)(bs.cardinality() * 0.6));
		double[] selectedResult = pls.getResult();
		int selectionIndex = 0;
		double[] result = new double[trainX[0].length + 1];
		// The loop reaches the intercept slot as well; bs never has that index set, so it gets 0
		// here and is overwritten below.
		for (int i = 0; i < result.length; i++){
			if (bs.get(i)){
				result[i] = selectedResult[selectionIndex];
				selectionIndex++;
			}
			else
				result[i] = 0.0;
		}
		result[result.length-1] = selectedResult[selectedResult.length-1];
		return result;
	}
	
	/**
	 * On return, bs has the best candidate cleared and runningMatrix holds the columns of the last
	 * candidate tried, not the best one. Ties keep the lowest index.
	 */
	private double calculateBestQ2LeavingOneFromSelection(BitSet bs, double[][] runningMatrix){
		double bestQ2 = Double.NEGATIVE_INFINITY;
		int bestQ2Index = Integer.MIN_VALUE;
		for (int i = bs.nextSetBit(0); i > -1; i = bs.nextSetBit(i + 1)) {
			// The bit is restored before the q2 call, because copySelectedColoumns has already
			// read the selection it needs.
			bs.set(i, false);
			PLSUtil.copySelectedColoumns(trainX, bs, runningMatrix);
			if (debug)
				System.err.print(".");
			bs.set(i, true);
			double q2 = PLSUtil.calculateQ2(runningMatrix, trainY, debug);
			if (q2 > bestQ2){
				bestQ2 = q2;
				bestQ2Index = i;
			}
		}
		if (debug)
			System.err.print("\n");
		bs.set(bestQ2Index, false);
		return bestQ2;
	}

	@Override
	public float getProgress() {
		return 0;
	}

}
