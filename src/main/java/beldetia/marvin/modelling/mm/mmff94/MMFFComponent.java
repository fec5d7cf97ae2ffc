/*
 * Base of the bonded terms: each subclass gives its energy, one derivative per internal
 * coordinate, and those coordinates, from which addGradient builds a Cartesian gradient.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * MMFF Component
 * In any MMFF94 FF Provider component has to be derived from this one
 *
 */
public abstract class MMFFComponent {

	/**
	 * OutOfPlane/LinearAngle/StretchBend
	 */
	public abstract int getType();

	protected FFProvider.FFProviderTools tools;

	public abstract  double getEnergy();

	public abstract double[] getDerivative();

	public MMFFComponent(FFProvider.FFProviderTools tools) {
		super();
		this.tools = tools;
	}

	/**
	 * Chain rule: der[j] scales coordinate j's B-matrix line, and the k-th atom's three entries
	 * (offset 3k) are added into grad at offset 3 times that atom's index, so atom 4 lands in
	 * grad[12..14].
	 */
	public void addGradient(double[] grad){
		double[] der; 
		int[] indeces;
		double[] d;
		der = getDerivative();
		for (int j = 0; j < der.length; j++) {
			indeces = getInternalCoordinates()[j].getAtomIndeces();
			d = JLinAlg.VectScale(getInternalCoordinates()[j].getBMatrixLine().getLineArray(), der[j]);
			for (int k = 0; k < indeces.length; k++) {
				JLinAlg.VectAdd(3, d, 3*k, grad, 3*indeces[k], grad, 3*indeces[k]);
			}
		}
		
	}
	
	
	
	public abstract InternalCoordinate[] getInternalCoordinates();

}
