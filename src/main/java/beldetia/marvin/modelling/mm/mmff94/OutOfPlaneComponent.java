/*
 * Out-of-plane bending term whose energy is scaled by a factor computed from the bond angle of its
 * first three atoms, measured against a 170-degree limit. getEnergy recomputes everything and has
 * to run before getDerivative, which returns the two values left by that call: one for the
 * out-of-plane coordinate chi[0] and one for the angle held in chi[1].
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

/**
 * energy and derivatives of the out-of-plane move 
 */
public class OutOfPlaneComponent extends MMFFComponent{
	
	public double getKoop() {
		return koop;
	}
	public void setKoop(double koop) {
		this.koop = koop;
	}
	public InternalCoordinate[] getInternalCoordinates() {
		return chi;
	}
	public void setInternalCoordinates(InternalCoordinate[] chi) {
		this.chi = chi;
	}
	public OutOfPlaneComponent(FFProvider.FFProviderTools tools) {
		super(tools);
	}
	@Override
	public int getType() {
		return 3;
	}
	
	
	private InternalCoordinate[] chi = new InternalCoordinate[2];

	private double koop;
	private double E;
	private double dE[] = new double[2];
	private double[] crds;
	private int idx[];
	private double angle;
	private double scale;
	private double linAngLimit = 170*Math.PI/180;
	
	/**
	 * Calculation of energy and the derivatives
	 */
	private void calc(){
		
		crds = chi[0].getCartesianCoordinates();
		idx =  chi[0].getAtomIndeces();
		// chi[1] is rebuilt on every call from chi[0]'s coordinates and first three atoms, so the
		// angle always follows chi[0].
		chi[1] = new Internals.InternalBondAngle(crds, new int[]{idx[0],idx[1],idx[2]});
		angle = chi[1].getValue();
		
		
		scale = tools.getFunction().scale(angle - linAngLimit, Math.PI - linAngLimit);
		E = tools.getFunction().corrOutOfPlaneBending(koop, chi[0].getValue());
		dE[0] = tools.getFunction().corrOutOfPlaneBendingDer(koop, chi[0].getValue())*scale;
		// Product rule: E is still unscaled here, so dE[1] is the raw energy times the scale's
		// gradient; E is scaled only on the next line.
		dE[1] = E*tools.getFunction().scaleGrad(angle - linAngLimit, Math.PI - linAngLimit);
		E *= scale;

	}
	@Override
	public double getEnergy() {
		calc();		
		return E ;
	}
	
	@Override
	public double[] getDerivative() {
		return dE;
	}
	
}
