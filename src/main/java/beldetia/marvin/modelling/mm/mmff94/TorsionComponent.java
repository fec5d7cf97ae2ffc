/*
 * Torsion energy term for one dihedral. The energy is computed from V1–V3 at the dihedral angle
 * through the tools function object. It is damped by one factor per bond angle once that angle
 * exceeds linAngLimit. getEnergy runs calc, which fills both E and dE; getDerivative only returns
 * dE, so it gives current values only after getEnergy.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class TorsionComponent
        extends MMFFComponent {
    private double V1;
    private double V2;
    private double V3;

    public TorsionComponent(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }

    /**
     * Order: dihedral angle, then the two bond angles.
     */
    private InternalCoordinate[] phi = new InternalCoordinate[3];
    private double E;
    private double dE[] = new double[3];
    private double angle1;
    private double angle2;
    private double scale1;
    private double scale2;
    // bond angles above this limit (radians) scale the torsion down
    private double linAngLimit = 2.96705972839036;

    public double getV1() {
        return V1;
    }

    public void setV1(double v1) {
        V1 = v1;
    }

    public double getV2() {
        return V2;
    }

    public void setV2(double v2) {
        V2 = v2;
    }

    public double getV3() {
        return V3;
    }

    public void setV3(double v3) {
        V3 = v3;
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return phi;
    }

    public void setInternalCoordinates(InternalCoordinate[] phi) {
        this.phi = phi;
    }

    private void calc() {
        angle1 = phi[1].getValue();
        angle2 = phi[2].getValue();
        // Argument is how far the angle exceeds the limit, and the span is the remaining distance
        // to π; the code treats a result below 1 as active damping.
        scale1 = tools.getFunction().scale(angle1 - linAngLimit, Math.PI - linAngLimit);
        scale2 = tools.getFunction().scale(angle2 - linAngLimit, Math.PI - linAngLimit);

        E = tools.getFunction().torsion(V1, V2, V3, phi[0].getValue());
        dE[0] = tools.getFunction().torsionDer(V1, V2, V3, phi[0].getValue());
        // The dihedral derivative takes both damping factors; dE[1] and dE[2] are derivatives with
        // respect to the two bond angles.
        dE[0] = dE[0] * scale1 * scale2;
        dE[1] = 0;
        dE[2] = 0;
        if (scale1 < 1 || scale2 < 1) {
            // By the product rule each angle derivative uses the undamped E, which is why E is
            // multiplied by the scales only afterwards.
            dE[1] = (scale1 < 1) ?
                             E * tools.getFunction().scaleGrad(angle1 - linAngLimit, Math.PI - linAngLimit) * scale2 : 0;
            dE[2] = (scale2 < 1) ?
                             E * tools.getFunction().scaleGrad(angle2 - linAngLimit, Math.PI - linAngLimit) * scale1 : 0;
            E = E * scale1 * scale2;
        }
    }

    @Override
    public double getEnergy() {
        calc();
        return E;
    }

    @Override
    public double[] getDerivative() {
        // Returns the internal array, which the next calc overwrites.
        return dE;
    }

    @Override
    public int getType() {
        return 4;
    }
}
