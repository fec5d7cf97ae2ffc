/*
 * Fits a linear model of the response on the descriptor columns. regress autoscales the inputs and
 * takes score columns from X and the vectors that diagonalizing X^T X leaves in aREV. It then
 * greedily picks score columns by correlation with the remaining residual, and maps the picked
 * weights back to coefficients for the raw descriptors. getResult runs regress only while
 * calcneeded is set. Both a matrix and a response must be supplied first. The result holds one
 * coefficient per descriptor, followed by the intercept.
 */
package beldetia.calculations.training.pls;

import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.Stat;
import beldetia.marvin.modelling.linalg.JLinAlg;

import java.util.BitSet;

public class PLSFittingAlgorithm implements FittingAlgorithm<double[]>{

	
	/**
	 * Kept unscaled: regress autoscales a copy, so a later regress starts from the raw data.
	 */
	private JLinAlg.Matrix X; //descriptor matrix
	/**
	 * Kept unscaled: regress autoscales a copy.
	 */
	private double[] Y; //experimental values
	/**
	 * Set by each data setter and cleared by regress. setMaxComponents and setStopVal leave it
	 * alone, so changing them after a fit returns the cached result.
	 */
	private boolean calcneeded;
	private double[] result;
	private float progress;
	private int maxComponents;
	/**
	 * Selection stops once the residual norm divided by the original response norm is at or below
	 * this.
	 */
	private double stopVal;
	
	public int getMaxComponents() {
		return maxComponents;
	}



	public void setMaxComponents(int maxComponents) {
		this.maxComponents = maxComponents;
	}


	public double getStopVal() {
		return stopVal;
	}


	public void setStopVal(double stopVal) {
		this.stopVal = stopVal;
	}


	public PLSFittingAlgorithm() {
		this.calcneeded = true;
		this.result = null;
		this.progress = 0;
		this.maxComponents = Integer.MAX_VALUE;
		this.stopVal = 0.0001;
	}


	public PLSFittingAlgorithm(double[][] desc, double expVal[]) {
		X = new JLinAlg.Matrix(desc);
		setExperimentalValues(expVal);
		this.calcneeded = true;
		// With this cap, regress uses nCols - 1 as its stop index.
		this.maxComponents = X.nCols;
		this.stopVal = 0.0001;
	}

	private void regress() {
		
		JLinAlg.Matrix X = new JLinAlg.Matrix(this.X.a);
		double[] Y = JLinAlg.VectCopy(this.Y);
		//autoscale
		double[] Xmean = new double[X.getRow(0).length];
		double[] Xvar = new double[X.getRow(0).length];
		for (int i = 0; i < X.nCols; i++) {
			double[] v = X.getCol(i);
			Xmean[i] = Stat.mean( X.getCol(i) );
			Xvar[i] = Stat.variance( X.getCol(i) );
			Stat.autoScale(v, Xmean[i], Xvar[i] );
			// put vector back into matrix
			for (int j = 0; j < v.length; j++) {
				X.setElement(j, i, v[j]);
			}
		}
		double Ymean = Stat.mean(Y);
		double Yvar = Stat.variance(Y);
		Stat.autoScale(Y, Ymean, Yvar);
		
		//create S = X^T X and diagonalize it
		JLinAlg.Matrix S = JLinAlg.mtMMultiply(X, X);
		S.reDiagonalize(1e-10);
		S.checkRank();
		//create Score matrix
		JLinAlg.Matrix Score = JLinAlg.mMtMultiply(X, S.aREV);
		
		// stepwise selection of score columns
		double[] yl = JLinAlg.VectCopy(Y);
		double[] a = new double[Score.nCols];
		int l = 0;
		BitSet bs = new BitSet(Score.nCols);
		double origSqrtVDot = Math.sqrt(JLinAlg.VDot(Y, Y));
		double runingSqrtVDot = Math.sqrt(JLinAlg.VDot(yl, yl));
		int[] descriptorPref = new int[Score.nCols];
		// Below the score column count, stop equals maxComponents, otherwise nCols - 1. Because
		// the loop runs while l <= stop, maxComponents 3 on 5 columns allows up to 4 picks.
		int stop = maxComponents < Score.nCols ? maxComponents : Score.nCols-1;
		while ( ((runingSqrtVDot / origSqrtVDot) > stopVal)  &&  (l <= stop) ) {
			double max = -1; //abs smaller val
			int maxi = -1;
			for (int i=0; i < Score.nCols; i++) {
				if (!bs.get(i)) {
					double bottom = Math.sqrt( JLinAlg.VDot(Score.getCol(i), Score.getCol(i)) * JLinAlg.VDot(yl, yl) );
					double top = JLinAlg.VDot(Score.getCol(i), yl);
					double x = Math.abs( top / bottom );
					if (x > max) {
						max = x;
						maxi = i;
					}
				}
			}
			if (maxi > -1) {
				descriptorPref[l] = maxi;
				bs.set(maxi);
				double[] xi = Score.getCol(maxi); 
				// Least-squares weight of the residual on this score column. Subtracting it leaves
				// yl orthogonal to xi.
				a[maxi] = JLinAlg.VDot(xi, yl) / JLinAlg.VDot(xi, xi);
				for (int i = 0; i < yl.length; i++) {
					yl[i] = yl[i] - a[maxi] * xi[i];
				}
				//end of iteration
				l++;
				runingSqrtVDot = Math.sqrt(JLinAlg.VDot(yl, yl));
			}
			else {
				// No unpicked column scored above -1, for example when all are already picked.
				// Pushing l past stop ends the loop.
				l = Score.nCols;
			} // if
		} // while loop	
		
		double[][] rev = JLinAlg.cpMatrixDB(S.aREV);
		
		double[] coeff = JLinAlg.VLinComb(a, rev, null);
		calcneeded = false;
		result = new double[coeff.length+1];
		double constant = 0;
		for (int i = 0; i < coeff.length; i++) {
			// Undoes the autoscaling. With coeff 0.5, Xvar 1, Xmean 2, Yvar 2 and Ymean 5, the
			// slope is 1 and the intercept is 5 - 2*(2*0.5/1) = 3, so x = 2 predicts the mean 5.
			result[i] = coeff[i] * Yvar/Xvar[i];
			constant += Xmean[i] * coeff[i] / Xvar[i];
		}
		constant = -Yvar * constant;
		constant += Ymean;
		result[result.length-1] = constant;
	}



	@Override
	public void setDescriptorMatrix(DescriptorMatrix matrix) {
		double[][] t = new double[matrix.getRowCount()][matrix.getColumnCount()];
		for (int i = 0; i < t.length; i++) {
			for (int j = 0; j < t[i].length; j++) {
				t[i][j] = matrix.getValueAt(i, j);
			}
		}
		X = new JLinAlg.Matrix(t);
		calcneeded = true;
	}
	
	protected void setMatrix(JLinAlg.Matrix matrix) {
		X = matrix;
		calcneeded = true;
	}



	@Override
	public void setExperimentalValues(double[] values) {
		Y = JLinAlg.VectCopy(values);
		calcneeded = true;
	}



	@Override
	public double[] getResult() {
		if (calcneeded) {
			regress();
		}
		return result;
	}



	@Override
	public float getProgress() {
		return progress;
	}
	
	

}
