package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

import java.io.IOException;

/**
 * Out-of-plane bending constant koop of a central atom type j and its three neighbour types.
 */
public class OutOfPlaneParameters extends MultipleFFComponentProvider implements FFComponentProvider {

    private int i;
    private int j;
    private int k;
    private int l;
    private double koop;
    private FFProvider.FFProviderTools ffpt;

    public OutOfPlaneParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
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

    public void setKoop(double koop) {
        this.koop = koop;
    }

    /** The source named by the parameter file is not kept. */
    public void setSource(String source) {
    }

    /** An out-of-plane component on the angle q, damped by the bond angle of its first three atoms. */
    public MMFFComponent getComponent(InternalCoordinate q) {
        // koop is the only per-entry value. The reference out-of-plane angle is fixed at 0 (see
        // getOptimalValues).
        OutOfPlaneComponent oc = new OutOfPlaneComponent(ffpt);
        oc.setKoop(koop);
        int[] a = q.getAtomIndeces();
        // The order is fixed: the out-of-plane angle first, then the bond angle a[0]-a[1]-a[2]. q
        // needs at least three atom indices.
        oc.setInternalCoordinates(new InternalCoordinate[] {q,
                new Internals.InternalBondAngle(q.getCartesianCoordinates(), new int[] {a[0], a[1], a[2]})});
        return oc;
    }

    @Deprecated
    public MMFFComponent getComponent(int[] atomIndeces, double[] coordinates) throws IOException {
        // The coordinates come before the atom indices here, the reverse of this method's own
        // parameters.
        return getComponent(new Internals.InternalOutOfPlaneAngle(coordinates, atomIndeces));
    }

    public double[] getOptimalValues() {
        // One value, always 0. Out-of-plane entries differ only in koop, not in their reference
        // geometry.
        return new double[] {0.0};
    }
}
