package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * MMFF94 specific angle bending energy component
 */
public class AngleComponent extends MMFFComponent {

    private double ka;
    private double theta0;

    /**
     * Constructs a new angle bending component For internal usage only. Use the <code>MMFFFactory</code>, instead
     *
     * @param tools pointer to the tools needed by this component
     */
    public AngleComponent(FFProvider.FFProviderTools tools) {
        super(tools);
    }
    /**
     * A one-element array, so getInternalCoordinates can return it directly. The caller receives
     * the live array, not a copy.
     */
    private InternalCoordinate[] intcoord = new InternalCoordinate[1];

    /**
     * Gives back the <code>ka</code> parameter of this angle bending component.
     *
     * @return <code>ka</code> parameter of this angle bending component
     */
    public double getKa() {
        return ka;
    }

    /**
     * Sets the <code>ka</code> parameter of this angle bending component.
     *
     * @param ka <code>ka</code> parameter of this angle bending component
     */
    public void setKa(double ka) {
        this.ka = ka;
    }

    /**
     * Gives the <code>theta0</code> the parameter of this angle bending component.
     *
     * @return <code>theta0</code> parameter of this angle bending component
     */
    public double getTheta0() {
        return theta0;
    }

    /**
     * Sets the <code>theta0</code> parameter of this angle bending component.
     *
     * @param theta0 <code>theta0</code> parameter of this angle bending component
     */
    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }

    /**
     * returns the internal coordinate entering the energy expression of this angle bending component
     */
    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return intcoord;
    }

    /**
     * sets the internal coordinate that enters the energy expression of this angle bending component
     *
     * @param intcoord sets the internal coordinate that enters the energy expression of this angle bending component
     */
    public void setInternalCoordinate(InternalCoordinate intcoord) {
        this.intcoord[0] = intcoord;
    }

    @Override
    public double[] getDerivative() {
        // The derivative is taken with respect to the single internal coordinate, at its current
        // value. setInternalCoordinate must be called before this.
        return new double[] {tools.getFunction().angleBendingDer(ka, intcoord[0].getValue(), theta0)};
    }

    @Override
    public double getEnergy() {
        return tools.getFunction().angleBending(ka, intcoord[0].getValue(), theta0);
    }

    @Override
    public int getType() {
        // Type 1 tags angle bending components; BondComponent uses 0.
        return 1;
    }
}
