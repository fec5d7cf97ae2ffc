/*
 * Builds a stretch-bend force-field term for one angle coordinate i-j-k, with j as the apex.
 * getComponent(InternalCoordinate) fetches the i-j and j-k bond-length coordinates already held by
 * the provider's internal coordinate system. It then takes the reference bond lengths from the
 * bond map and the reference angle from the angle map, and copies in the two stored force
 * constants. The bond and angle maps are read once, in the constructor.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.mm.mmff94.AngleHashMap;
import beldetia.marvin.modelling.mm.mmff94.BondHashMap;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProvider;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.mm.mmff94.StretchBendComponent;

import java.io.IOException;

public class ExtraStretchBendParameters implements FFComponentProvider {
    
	private int i;
    private int j;
    private int k;
    
    /**
     * Copied unchanged into every component this provider builds.
     */
    private double kbaIJK;
    private double kbaKJI;
    
    private FFProvider.FFProviderTools ffpt;
    private BondHashMap bhm;
    private AngleHashMap ahm;
    private StretchBendComponent sbc;
    
    public int getI() {
        return this.i;
    }

    public void setI(int value) {
        this.i = value;
    }

    public int getJ() {
        return this.j;
    }

    public void setJ(int value) {
        this.j = value;
    }

    public int getK() {
        return this.k;
    }

    public void setK(int value) {
        this.k = value;
    }

    public double getKbaIJK() {
        return this.kbaIJK;
    }

    public void setKbaIJK(double value) {
        this.kbaIJK = value;
    }

    public double getKbaKJI() {
        return this.kbaKJI;
    }

    public void setKbaKJI(double value) {
        this.kbaKJI = value;
    }
    
    @Override
    public MMFFComponent getComponent(InternalCoordinate q) {
            
        // A new component is made on each call, and the field holds only the most recent one.
        sbc = new StretchBendComponent(ffpt);
        
        // Get components of current internal coordinate
        int[] atomIndeces = q.getAtomIndeces();
        
        int[] aiIJ = {atomIndeces[0],atomIndeces[1]};
        int[] aiKJ = {atomIndeces[1],atomIndeces[2]};
        
        InternalCoordinate[] intcoord = new InternalCoordinate[3];
        // The temporary bond-length object only produces the lookup key, so the component gets the
        // instance already held in the coordinate system's map.
        intcoord[0] = (InternalCoordinate)ffpt.getInternalCoordinateSystem().
            getInternalCoordinateHashMap().get(InternalCoordinateSystem.
            getKeyForInternalCoordinate(new Internals.InternalBondLength(q.getCartesianCoordinates(),aiIJ)));
        intcoord[1] = (InternalCoordinate)ffpt.getInternalCoordinateSystem().
            getInternalCoordinateHashMap().get(InternalCoordinateSystem.
            getKeyForInternalCoordinate(new Internals.InternalBondLength(q.getCartesianCoordinates(),aiKJ)));
        // The component receives the coordinates in the order bond i-j, bond j-k, angle.
        intcoord[2] = q;
            
        // atomIndeces: ijk ; kbaIJK: ij; kbaKJI: kj;
        int[] ij = {atomIndeces[0],atomIndeces[1]};
        int[] kj = {atomIndeces[1],atomIndeces[2]};

        sbc.setInternalCoordinates(intcoord);
        // Reference lengths are looked up with the same atom pairs as the bond coordinates above.
        sbc.setRij0(bhm.getOptimalValues(ij));
        sbc.setRkj0(bhm.getOptimalValues(kj));
        
        // Angle parameters are chosen by both the angle type and the atom triple.
        FFComponentProvider ap = ahm.getParams(ffpt.getAngleType(atomIndeces),atomIndeces);
        // Extra angle parameters give a reference angle per atom triple, while any other
        // provider's first optimal value is taken as the reference angle.
        if (ap instanceof ExtraAngleParameters) {
        	sbc.setTheta0(((ExtraAngleParameters)ap).getTheta(atomIndeces));
        } else {	// consider ap is instance of AngleParameters
        	sbc.setTheta0(ap.getOptimalValues()[0]);
        }
        sbc.setKbaIJK(kbaIJK);
        sbc.setKbaKJI(kbaKJI);
        
        return sbc;
        
    }
    
    /**
     * The bond and angle maps are read from ffpt here once, so a map that ffpt provides later is
     * not seen.
     */
    public ExtraStretchBendParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
        bhm = ffpt.getBondHashMap();
        ahm = ffpt.getAngleHashMap();
        
    }

	@Override
	public MMFFComponent getComponent(int[] atomindeces, double[] coord)
			throws IOException {
		return null;
	}

	@Override
	public double[] getOptimalValues() {
		return null;
	}

}
