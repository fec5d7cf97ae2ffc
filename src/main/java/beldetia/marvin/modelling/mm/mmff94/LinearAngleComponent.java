/*
 * Linear angle-bending term: the energy and its single derivative both come from the tools'
 * function object, which is given the constant ka and the current value of the one internal
 * coordinate.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * energy and derivatives of the linear angle
 */

public class LinearAngleComponent extends MMFFComponent{
	@Override
	public double[] getDerivative() {
		// One entry, matching the one internal coordinate, so the base-class gradient step pairs
		// it with intcoord[0].
		return new double[] {tools.getFunction().angleBendingLinearDer(ka, intcoord[0].getValue())};
	}
	@Override
	public double getEnergy() {
		return tools.getFunction().angleBendingLinear(ka, intcoord[0].getValue());
	}
	private InternalCoordinate[] intcoord = new InternalCoordinate[1];
	private double ka;
	public double getKa() {
		return ka;
	}
	public void setKa(double ka) {
		this.ka = ka;
	}
	@Override
	public InternalCoordinate[] getInternalCoordinates() {
		return intcoord;
	}
	public void setInternalCoordinate(InternalCoordinate intcoord) {
		this.intcoord[0] = intcoord;
	}
	@Override
	public int getType() {
		return 1;
	}
	public LinearAngleComponent(FFProvider.FFProviderTools tools) {
		super(tools);
	}
}
