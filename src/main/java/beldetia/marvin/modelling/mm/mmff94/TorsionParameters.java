/*
 * Holds one row of torsion constants V1, V2 and V3 for four atom types and turns it into a
 * TorsionComponent for a given dihedral. Because it extends MultipleFFComponentProvider,
 * alternative rows under the same key can be chained onto the first one.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

import java.io.IOException;

/**
 * Torsion parameters V1, V2, V3 of a torsion type and four atom types.
 */
public class TorsionParameters extends MultipleFFComponentProvider implements FFComponentProvider {

    int tt;
    private int i;
    private int j;
    private int k;
    private int l;
    private double v1;
    private double v2;
    private double v3;
    /**
     * Passed unchanged to every TorsionComponent this entry builds, so all of them share it.
     */
    private FFProvider.FFProviderTools ffpt;

    public TorsionParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
    }

    public void setTt(int tt) {
        this.tt = tt;
    }

    public int getI() {
        return i;
    }

    public void setI(int i) {
        this.i = i;
    }

    public int getJ() {
        return j;
    }

    public void setJ(int j) {
        this.j = j;
    }

    public int getK() {
        return k;
    }

    public void setK(int k) {
        this.k = k;
    }

    public int getL() {
        return l;
    }

    public void setL(int l) {
        this.l = l;
    }

    public void setV1(double v1) {
        this.v1 = v1;
    }

    public void setV2(double v2) {
        this.v2 = v2;
    }

    public void setV3(double v3) {
        this.v3 = v3;
    }

    /** The source named by the parameter file is not kept. */
    public void setSource(String source) {
    }

    /**
     * A torsion component on the dihedral q and the two bond angles i-j-k and j-k-l that damp it
     * near linearity.
     */
    public MMFFComponent getComponent(InternalCoordinate q) {
        // The dihedral's indices are read in order, so a[0] to a[3] are the four atoms i-j-k-l
        // along the chain.
        int[] a = q.getAtomIndeces();
        double[] crd = q.getCartesianCoordinates();
        TorsionComponent tc = new TorsionComponent(ffpt);
        tc.setV1(v1);
        tc.setV2(v2);
        tc.setV3(v3);
        // The order is the dihedral first, then angle a0-a1-a2, then a1-a2-a3. Both angles read
        // the same coordinate array as q.
        tc.setInternalCoordinates(new InternalCoordinate[] {q,
                new Internals.InternalBondAngle(crd, new int[] {a[0], a[1], a[2]}),
                new Internals.InternalBondAngle(crd, new int[] {a[1], a[2], a[3]})});
        return tc;
    }

    @Deprecated
    public MMFFComponent getComponent(int[] atomIndeces, double[] coordinates) throws IOException {
        // Wraps the raw indices and coordinates in a dihedral, so both overloads build the same
        // component.
        return getComponent(new Internals.InternalDihedralAngle(coordinates, atomIndeces));
    }

    public double[] getOptimalValues() {
        // Returns the three constants rather than an angle, for example {0.5, 1.2, 0.3} for
        // V1=0.5, V2=1.2, V3=0.3.
        return new double[] {v1, v2, v3};
    }
}
