/*
 * Stretch-bend cross term for an i-j-k triple. Energy and derivatives come from the tools'
 * function object, which receives the two force constants and the current values of the three
 * internal coordinates alongside their references rij0, rkj0 and theta0.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * Energy and derivatives of the strechbend pair
 */
public class StretchBendComponent extends MMFFComponent{
	
	
	
	public StretchBendComponent(FFProvider.FFProviderTools tools) {
		super(tools);
	}
	/**
	 * Order matters: index 0 pairs with rij0, index 1 with rkj0 and index 2 with theta0 in both
	 * getEnergy and getDerivative, and addGradient reads the derivative array in that same order.
	 */
	private InternalCoordinate[] intcoord = new InternalCoordinate[3];
	
	/**
	 * stretchBend between I-j and j-k bond
	 */
	private double kbaIJK;
	/**
	 * stretchbend between k-j and j-i bond
	 */
	private double kbaKJI;
	/**
	 * Bond reference values
	 */
	private double rij0;
	/**
	 * Bond reference value
	 */
	private double rkj0;
	/**
	 * Angle reference value
	 */
	private double theta0;
	public double getKbaIJK() {
		return kbaIJK;
	}
	public void setKbaIJK(double kbaIJK) {
		this.kbaIJK = kbaIJK;
	}
	public double getKbaKJI() {
		return kbaKJI;
	}
	public void setKbaKJI(double kbaKJI) {
		this.kbaKJI = kbaKJI;
	}
	public double getRij0() {
		return rij0;
	}
	public void setRij0(double rij0) {
		this.rij0 = rij0;
	}
	public double getRkj0() {
		return rkj0;
	}
	public void setRkj0(double rkj0) {
		this.rkj0 = rkj0;
	}
	public double getTheta0() {
		return theta0;
	}
	public void setTheta0(double theta0) {
		this.theta0 = theta0;
	}
	/**
	 * i^---j^^-k type
	 */
	@Override
	public InternalCoordinate[] getInternalCoordinates() {
		return intcoord;
	}
	/**
	 * The array is stored as given, so it is shared with the caller; it needs three entries.
	 */
	public void setInternalCoordinates(InternalCoordinate[] intcoord) {
		this.intcoord = intcoord;
	}
	
	@Override
	public int getType() {
		return 2;
	}
	@Override
	public double[] getDerivative() {
		
		return tools.getFunction().stretchBendDer(
				kbaIJK, kbaKJI, intcoord[0].getValue(),
				rij0, intcoord[1].getValue(), rkj0, 
				intcoord[2].getValue(), theta0);
	}
	@Override
	public double getEnergy() {
		return tools.getFunction().stretchBend(
				kbaIJK, kbaKJI, intcoord[0].getValue(),
				rij0, intcoord[1].getValue(), rkj0, 
				intcoord[2].getValue(), theta0);
	}
	
	
}
