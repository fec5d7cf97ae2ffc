/*
 * Holds one MMFF94 stretch-bend parameter record (type sbt, atom types i, j, k and two force
 * constants) or, as a multiple provider, a set of such records, and turns them into
 * StretchBendComponent objects. Each getComponent call builds a new component and looks up the I–J
 * and J–K bond-length coordinates and the I–J–K angle coordinate in the shared internal coordinate
 * system. It then fills in reference bond lengths from the bond map, the reference angle from the
 * angle map, and the two force constants. The last built component is kept in sbc, and
 * getOptimalValues reads it, so a getComponent call must come first.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraAngleParameters;

/**
 * <p>
 * In the MMFF94 model a stretch-bend (SB) class is defined for which each element corresponds to a
 * non-zero stretch-bend force constant <br> The main purpose of this class is to make easier the use of the stretch-
 * bend force constants. It could be built from the xml file underlying the MMFF94 model (see {@link XMLParser})
 */
public class StretchBendParameters extends MultipleFFComponentProvider
        implements FFComponentProvider {
    /**
     * Stretch-bend type of this record; the deprecated getComponent compares it with
     * ffpt.getStretchBendType to pick the matching sub-record.
     */
    protected int sbt;
    private int i, j, k;
    private double kbaIJK, kbaKJI;
    private String source;
    /**
     * Component built by the most recent getComponent call; each call replaces it.
     */
    private StretchBendComponent sbc;
    private BondHashMap bhm;
    private AngleHashMap ahm;
    private FFProvider.FFProviderTools ffpt;

    public int getSbt() {
        return sbt;
    }

    public void setSbt(int sbt) {
        this.sbt = sbt;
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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * retrieves the stretch-bend interaction component defined for the 3 atoms
     *
     * @param atomIndeces the index of the 3 atoms
     * @param coordinates cartesian coordinates that correspond to the atomIndeces array
     * @return {@link StretchBendComponent a stretch-bend component}
     */
    @Override
    @Deprecated
    public MMFFComponent getComponent(int[] atomIndeces, double[] coordinates) {
        // This variant derives every internal coordinate key from raw Cartesian coordinates and
        // atom indices given in I, J, K order with J central.
        sbc = new StretchBendComponent(ffpt);
        int[] aiIJ = {atomIndeces[0], atomIndeces[1]};
        // Holds J then K, the second bond of the angle.
        int[] aiKJ = {atomIndeces[1], atomIndeces[2]};
        InternalCoordinate[] intcoord = new InternalCoordinate[3];
        // The map lookup returns the coordinate object already held by the coordinate system, so
        // the component works on the shared instances rather than the freshly built ones used only
        // to form the key.
        intcoord[0] = ((InternalCoordinate) ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(
                InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondLength(coordinates, aiIJ))));
        intcoord[1] = ((InternalCoordinate) ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(
                InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondLength(coordinates, aiKJ))));
        intcoord[2] = ((InternalCoordinate) ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(
                InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondAngle(coordinates, atomIndeces))));
        int iType = ffpt.getAtomType(atomIndeces[0]);
        int jType = ffpt.getAtomType(atomIndeces[1]);
        int kType = ffpt.getAtomType(atomIndeces[2]);

        sbc.setInternalCoordinates(intcoord);
        // Reference bond lengths are the first optimal value of the bond parameters; the second
        // bond is looked up with the types (kType, jType).
        sbc.setRij0(bhm.getParams(iType, jType).getOptimalValues()[0]);
        sbc.setRkj0(bhm.getParams(kType, jType).getOptimalValues()[0]);
        sbc.setTheta0(ahm.getParams(ffpt.getAngleType(atomIndeces), iType, jType, kType).getOptimalValues()[0]);

        // A single record supplies its own constants as stored, with no type-order check.
        if (!this.isMultipleFFComponentProvider()) {
            sbc.setKbaIJK(this.getKbaIJK());
            sbc.setKbaKJI(this.getKbaKJI());
            return sbc;
        }

        // All sub-records are scanned with no break, so if several share the matching type the
        // last one wins; if none matches, the force constants are never set here.
        for (int i = 0; i < this.size(); i++) {

            if (ffpt.getStretchBendType(atomIndeces) ==
                ((StretchBendParameters) this.getFFComponentProvider(i)).getSbt()) {
                // the force constants are stored for the ordered types, swap them if the order is reversed
                if (iType > kType) {
                    // Example: for iType 5 and kType 3 the order is reversed, so the record's KJI
                    // constant becomes the component's IJK constant and vice versa.
                    sbc.setKbaIJK(((StretchBendParameters) this.getFFComponentProvider(i)).getKbaKJI());
                    sbc.setKbaKJI(((StretchBendParameters) this.getFFComponentProvider(i)).getKbaIJK());
                }
                else {
                    sbc.setKbaIJK(((StretchBendParameters) this.getFFComponentProvider(i)).getKbaIJK());
                    sbc.setKbaKJI(((StretchBendParameters) this.getFFComponentProvider(i)).getKbaKJI());
                }
            }
        }

        return sbc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MMFFComponent getComponent(InternalCoordinate q) {
        // Preferred variant: q is the bond-angle coordinate itself, so only the two bond lengths
        // need a lookup and q becomes the third coordinate.
        sbc = new StretchBendComponent(ffpt);
        int[] atomIndeces = q.getAtomIndeces();
        int[] aiIJ = {atomIndeces[0], atomIndeces[1]};
        int[] aiKJ = {atomIndeces[1], atomIndeces[2]};
        InternalCoordinate[] intcoord = new InternalCoordinate[3];
        intcoord[0] = ((InternalCoordinate) ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(
                InternalCoordinateSystem.getKeyForInternalCoordinate(
                        new Internals.InternalBondLength(q.getCartesianCoordinates(), aiIJ))));
        intcoord[1] = ((InternalCoordinate) ffpt.getInternalCoordinateSystem().getInternalCoordinateHashMap().get(
                InternalCoordinateSystem.getKeyForInternalCoordinate(
                        new Internals.InternalBondLength(q.getCartesianCoordinates(), aiKJ))));
        intcoord[2] = q;
        sbc.setInternalCoordinates(intcoord);
        sbc.setRij0(bhm.getOptimalValues(aiIJ));
        sbc.setRkj0(bhm.getOptimalValues(aiKJ));

        // Extra angle parameters give theta per atom index triple, not as one optimal value.
        FFComponentProvider ap = ahm.getParams(ffpt.getAngleType(atomIndeces), atomIndeces);

        if (ap instanceof ExtraAngleParameters) {
            sbc.setTheta0(((ExtraAngleParameters) ap).getTheta(atomIndeces));
        }
        else {
            sbc.setTheta0(ap.getOptimalValues()[0]);
        }

        // Constants come straight from this object, with no sub-record search or swap, so this
        // must be called on the record that matches the angle.
        sbc.setKbaIJK(this.getKbaIJK());
        sbc.setKbaKJI(this.getKbaKJI());

        return sbc;
    }


    @Override
    public double[] getOptimalValues() {
        // Returns {Rij0, Rkj0, Theta0} of the last built component.
        return new double[] {sbc.getRij0(), sbc.getRkj0(), sbc.getTheta0()};
    }

    /**
     * Caches the bond and angle maps from the tools object for later parameter lookups.
     */
    public StretchBendParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
        bhm = ffpt.getBondHashMap();
        ahm = ffpt.getAngleHashMap();
    }


}
