package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * Abstract class used both for vdw and electrostatic component
 */
public abstract class NonBondedComponent extends MMFFComponent{
	protected double r;
	protected double energy = 0;
	protected double[] gradient = null;
	protected double[] coord = null;
	private double[] tmp3 = new double[3];
	private double[] coordA = new double[3];
	private double[] coordB = new double[3];
	private double BA0; 
	private double BA1;
	private double BA2;
	
	
	@Override
	public double[] getDerivative() {
		return gradient;
	}
	/**
	 * Reads entry from the parameter file
	 */
	public  abstract void readParameters(XMLParser xml);

	/**
	 * coord is flat x,y,z per atom; atom n starts at 3*n. Also fills coordA and coordB, which
	 * getIJUnitVector reuses.
	 */
	protected double getDist(int indexA, int indexB){
		coordA[0] = coord[3*indexA];
		coordA[1] = coord[3*indexA+1];
		coordA[2] = coord[3*indexA+2];
		coordB[0] = coord[3*indexB];
		coordB[1] = coord[3*indexB+1];
		coordB[2] = coord[3*indexB+2];
		BA0 = (coordB[0] - coordA[0])*(coordB[0] - coordA[0]);
		BA1 = (coordB[1] - coordA[1])*(coordB[1] - coordA[1]);
		BA2 = (coordB[2] - coordA[2])*(coordB[2] - coordA[2]);
		
		return Math.sqrt(BA0 + BA1 + BA2);
	}
	/**
	 * Unit vector pointing from atom A to atom B
	 * (returned in a shared buffer)
	 * @param indexA
	 * @param indexB
	 * @return
	 */
	protected double[] getIJUnitVector(int indexA, int indexB){
		// Coincident atoms give d of zero and a NaN vector.
		double d = getDist(indexA, indexB);
		tmp3[0] = (coordB[0] - coordA[0])/d;
		tmp3[1] = (coordB[1] - coordA[1])/d;
		tmp3[2] = (coordB[2] - coordA[2])/d;
		return tmp3;
	}
	/**
	 * Does the calculation of energy and first derivative
	 */
	protected abstract void  calc();
	
	
	
	@Override
	public double getEnergy() {
		calc();
		return energy;
	}
	
	
	/**
	 * Add the derivative at the atom's line into the gradient
	 * (Scaled with eDerivative)
	 * @param derivative
	 * @param iAtom
	 * @param jAtom
	 */
	protected void addDerivative(double derivative,
			int iAtom, int jAtom){
		// u is the shared tmp3 buffer, so it is overwritten by the next unit-vector call. It points
		// from atom j to atom i, the direction in which moving atom i lengthens the distance.
		double[] u = getIJUnitVector(jAtom, iAtom);
		
		u[0] *= derivative;
		u[1] *= derivative;
		u[2] *= derivative;
		iAtom *= 3;
		jAtom *= 3;
		// Equal and opposite contributions on the two atoms, so the pair adds no net force.
		gradient[iAtom] += u[0] ;
		gradient[iAtom + 1] += u[1];
		gradient[iAtom + 2] += u[2];
		
		gradient[jAtom] -= u[0];
		gradient[jAtom + 1] -= u[1];
		gradient[jAtom + 2] -= u[2];
	}
	/**
	 * Nonbonded atoms do not have internal coordinate
	 */
	public InternalCoordinate[] getInternalCoordinates() {
		// Null, so the base addGradient cannot be used; the override below adds the stored
		// Cartesian gradient directly.
		return null;
	}
	
	public NonBondedComponent(FFProvider.FFProviderTools tools) {
		super(tools);
	}
	/**
	 * gradient must already hold a full 3N Cartesian vector, filled by getEnergy through calc.
	 */
	public void addGradient(double[] grad) {
		JLinAlg.VectAdd(grad, getDerivative(), grad);
	}
	
	
	
}
