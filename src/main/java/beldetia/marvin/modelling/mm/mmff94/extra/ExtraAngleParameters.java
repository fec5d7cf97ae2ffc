/*
 * Estimates a harmonic angle term for an angle i-j-k when no tabulated parameter exists. The hash
 * map sets Zi, Cj and Zk first. getComponent then derives the reference angle from the central
 * atom's type properties and takes bond lengths from the bond map. It returns an AngleComponent
 * carrying that angle and a force constant. The reference angle is computed once per instance and
 * cached in theta0, which getOptimalValues also exposes.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.mm.mmff94.AngleComponent;
import beldetia.marvin.modelling.mm.mmff94.BondHashMap;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProvider;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;

import java.io.IOException;

public class ExtraAngleParameters  implements FFComponentProvider{
    
    FFProvider.FFProviderTools ffpt;
    BondHashMap bhm;
    
    private double Zi;
    private double Cj;
    private double Zk;
    /**
     * Degrees-to-radians factor, applied once when the reference angle is computed.
     */
    private double scale = Math.PI/180.0;
    /**
     * Zero means not yet computed. getTheta fills it in radians, and a nonzero value preset
     * through setTheta0 is returned by getTheta as is.
     */
    private double theta0;
    
    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }
    
    public void setZi(double zi) {
        this.Zi = zi;
    }
    
    public void setCj(double cj) {
        this.Cj = cj;
    }
    
    public void setZk(double zk) {
        this.Zk = zk;
    }
    
    @Override
    public MMFFComponent getComponent(int[] atomIndeces, double[] coordinates) throws IOException{
        return null;
    }
    
    @Override
    public MMFFComponent getComponent(InternalCoordinate q){
        
        // Indices are expected in the order end, centre, end; the bonds i-j and j-k and the
        // central atom's type all rely on that order.
        int[] ai = q.getAtomIndeces();
        
        double theta0 = getTheta(ai);
        
        int ringSize = ffpt.getRing(ai).length;
        // The ring size from ffpt.getRing picks the scale factor: 0.0875 for three-membered rings,
        // 1.4875 for four-membered rings, and 1.75 otherwise.
        double beta = 1.75;
        if (ringSize == 3) beta = 0.0875;
        if (ringSize == 4) beta = 1.4875;
        
        int[] ij = new int[]{ai[0],ai[1]};
        int[] jk = new int[]{ai[1],ai[2]};
        double rij = bhm.getOptimalValues(ij);
        double rjk = bhm.getOptimalValues(jk);
        // D measures how unequal the two bond lengths are. Equal lengths give D = 0 and exp(-2D) =
        // 1, so ka reduces to beta*Zi*Cj*Zk/((rij+rjk)*theta0^2), with theta0 in radians.
        double D = Math.pow((rij-rjk),2)/Math.pow((rij+rjk),2);
        double ka = beta*Zi*Cj*Zk*Math.exp(-2.0*D)/((rij+rjk)*Math.pow(theta0,2));
        
        AngleComponent ac = new AngleComponent(ffpt);
        ac.setTheta0(theta0);
        ac.setKa(ka);
        ac.setInternalCoordinate(q);
        
        return ac;
        
    }
    
    @Deprecated
    public MMFFComponent getComponent(InternalCoordinate q, double theta0){
        
        int[] ai = q.getAtomIndeces();
        
        int ringSize = ffpt.getRing(ai).length;
        double beta = 1.75;
        if (ringSize == 3) beta = 1.6625;
        if (ringSize == 4) beta = 0.2625;
        
        int[] ij = new int[]{ai[0],ai[1]};
        int[] jk = new int[]{ai[1],ai[2]};
        double rij = bhm.getParams(ij).getOptimalValues()[0];
        double rjk = bhm.getParams(jk).getOptimalValues()[0];
        double D1 = Math.pow((rij-rjk),2)/Math.pow((rij+rjk),2);
        double ka = beta*Zi*Cj*Zk*Math.exp(-2.0*D1)/((rij+rjk)*Math.pow(theta0,2));
        
        AngleComponent ac = new AngleComponent(ffpt);
        ac.setTheta0(theta0);
        ac.setKa(ka);
        ac.setInternalCoordinate(q);
        
        return ac;
        
    }
    
    @Override
    public double[] getOptimalValues(){
        return new double[] {theta0};
    }
    
    // computes theta0 (in radians) on first use and caches it
    public double getTheta(int[] ai){
        
        if (theta0 == 0d) {
            int jType = ffpt.getAtomType(ai[1]);
            int z = ffpt.getInputMolecule().getAtom(ai[1]).getAtno();
            int crd = ffpt.getAtomTypeProp().getCrd(jType);
            int lin = ffpt.getAtomTypeProp().getLin(jType);
            int val = ffpt.getAtomTypeProp().getVal(jType);
            int mltb = ffpt.getAtomTypeProp().getMltb(jType);
            
            // Later rules override earlier ones, so their order matters: a two-coordinate linear
            // type gets 180 even when z > 10, and the ring checks below override all of them. For
            // example, nitrogen with crd 3, val 3 and mltb 0 first gets 92, then 107, which
            // becomes about 1.8675 radians.
            theta0 = 120.0;
            if (crd == 4)
                theta0 = 109.45;
            if (crd == 2 && z == 8)
                theta0 = 105.0;
            if (crd == 2 && z > 10)
                theta0 = 95.0;
            if (crd == 2 && lin == 1)
                theta0 = 180.0;
            
            if (crd == 3 && val == 3 && mltb == 0)
                theta0 = 92.0;
            if (crd == 3 && val == 3 && mltb == 0 && z == 7)
                theta0 = 107.0;
            
            int ringSize = ffpt.getRing(ai).length;
            if (ringSize == 3) theta0 = 60.0;
            if (ringSize == 4) theta0 = 90.0;
            
            theta0 *= scale;
        }
        
        return theta0;
    }
    
    /**
     * Creates a new <code>ExtraAngleParameters</code> instance.
     *
     */
    public ExtraAngleParameters(FFProvider.FFProviderTools ffpt){
        this.ffpt = ffpt;
        this.bhm = ffpt.getBondHashMap();
    }
    
}
