package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * MMFF94 specific bond (harmonic stretch) interaction energy component
 */
public class BondComponent extends MMFFComponent {

    private double kb;
    private double r0;

    /**
     * Constructs a new <code>BondComponent</code> For internal usage only. Use the <code>MMFFFactory</code>, instead
     *
     * @param tools pointer to the tools needed by this component
     */
    public BondComponent(FFProvider.FFProviderTools tools) {
        super(tools);
    }

    /**
     * Get the bond stretching constant.
     *
     * @return kb parameter of the bond parameter set
     */
    public double getKb() {
        return kb;
    }

    /**
     * Set the bond streatching constant.
     *
     * @param kb kb parameter of the bond parameter set
     */
    public void setKb(double kb) {
        this.kb = kb;
    }

    /**
     * Get the equillibrium bond length.
     *
     * @return r0 parameter of the bond parameter set
     */
    public double getR0() {
        return r0;
    }

    /**
     * Set the equillibrium bond length.
     *
     * @param r0 r0 parameter of the bond parameter set
     */
    public void setR0(double r0) {
        this.r0 = r0;
    }
    /**
     * A one-element array, so getInternalCoordinates can return it directly. The caller gets the
     * live array.
     */
    private InternalCoordinate[] intcoord = new InternalCoordinate[1];

    /**
     * Gets the i-j related internal coordinate.
     *
     * @return internal coordinate describing the i-j bond length
     */
    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return intcoord;
    }

    /**
     * Set the i-j related internal coordinate.
     *
     * @param intcoord pointer to the internal coordinate describing the i-j bond length
     */
    public void setInternalCoordinate(InternalCoordinate intcoord) {
        this.intcoord[0] = intcoord;
    }

    @Override
    public double[] getDerivative() {
        // This needs setInternalCoordinate first; intcoord[0] is null until then.
        return new double[] {tools.getFunction().bondStretchingDer(kb, intcoord[0].getValue(), r0)};
    }

    @Override
    public double getEnergy() {
        return tools.getFunction().bondStretching(kb, intcoord[0].getValue(), r0);
    }

    @Override
    public int getType() {
        // Type 0 tags bond stretching components; AngleComponent uses 1.
        return 0;
    }
}
