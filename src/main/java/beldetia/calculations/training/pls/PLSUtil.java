/*
 * Computes leave-one-out q2 for PLS models. Each row in turn is left out, a model is fitted on the
 * rest, and the left-out row is predicted. The predictions are then scored against the observed
 * activities. Also holds helpers that drop one row or keep only selected columns.
 */
package beldetia.calculations.training.pls;

import beldetia.calculations.training.Stat;

import java.util.BitSet;

public class PLSUtil {

	public static double[] predict(PLSPredictionAlgorithm predictor, double[][] descriptorMatrix){
		double[] result = new double[descriptorMatrix.length];
		for (int i = 0; i < descriptorMatrix.length; i++) {
			result[i] = predictor.predict(descriptorMatrix[i]);
		}
		return result;
	}
	
	public static double calculateQ2(double[][] descriptorMatrix, double[] activity){
		return calculateQ2(descriptorMatrix, activity, false);
	}
	
	protected static double calculateQ2(double[][] descriptorMatrix, double[] activity, boolean debug){
		// Each fold needs at least one training row, so two rows is the minimum.
		if (descriptorMatrix.length < 2)
			throw new IllegalArgumentException("DescriptorMatrix should contain at least 2 rows.");
		if (descriptorMatrix.length != activity.length)
			throw new IllegalArgumentException("DescriptorMatrix and Activity array length differs.");
		double[][] runningDescriptorMatrix = new double[descriptorMatrix.length - 1][descriptorMatrix[0].length];
		double[] runningActivity = new double[activity.length - 1];
		System.arraycopy(activity, 1, runningActivity, 0, runningActivity.length);
		double[] predictions = new double[activity.length];
		// Truncated to 60% of the columns: 5 columns give 3, and 1 column gives 0, for which
		// regress still picks one score column.
		int maxComponents = (int)(descriptorMatrix[0].length * 0.6);
		for (int i = 0; i < descriptorMatrix.length; i++) {
			double[] runningVector = descriptorMatrix[i];
			copyLeaveI(descriptorMatrix, i, runningDescriptorMatrix);
			// runningActivity starts as activity[1..]. Each step rewrites slots 0..i-1, so later
			// slots keep the shifted tail. For 4 values at i = 2 it holds a0, a1, a3, matching
			// copyLeaveI.
			System.arraycopy(activity, 0, runningActivity, 0, i);
			// a - buildmodel
			PLSFittingAlgorithm pls = new PLSFittingAlgorithm(runningDescriptorMatrix, runningActivity);
			pls.setMaxComponents(maxComponents);
			PLSPredictionAlgorithm plsPred = new PLSPredictionAlgorithm();
			plsPred.setCoefficients(pls.getResult());
			// b - predict running vector
			if (debug)
				System.err.print(",");
			predictions[i] = plsPred.predict(runningVector);
		}
		if (debug)
			System.err.print("\n");
		// c - calculate r^2
		return Stat.pearsonR2(predictions, activity);
	}

	private static void copyLeaveI(double[][] sourceMatrix, int rowIndexToLeave, double[][] targetMatrix){
		if (sourceMatrix.length - 1 != targetMatrix.length)
			throw new IllegalArgumentException("Target matrix size error.");
		int shift = 0;
		for (int i = 0; i < targetMatrix.length; i++) {
			// The shift becomes 1 when the target index reaches the skipped row. Leaving out the
			// last row never triggers it.
			if (i == rowIndexToLeave)
				shift++;
			System.arraycopy(sourceMatrix[i+shift], 0, targetMatrix[i], 0, sourceMatrix[i+shift].length);
		}
	}
	
	/**
	 * Packs the set columns, in ascending index order, into the left of each target row. Only row
	 * counts are checked, so target rows need at least bs.cardinality() entries.
	 */
	public static void copySelectedColoumns(double[][] source, BitSet bs, double[][] target){
		if (source.length != target.length)
			throw new IllegalArgumentException("Target matrix size error.");
		for (int i = 0; i < source.length; i++) {
			int col = 0;
			for (int j = bs.nextSetBit(0); j > -1; j = bs.nextSetBit(j + 1)) {
				 target[i][col] = source[i][j];
				 col++;
			}
		}
	}
	
}
