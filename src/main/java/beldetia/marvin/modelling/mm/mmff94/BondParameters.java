/*
 * Holds one bond-stretch parameter record and turns it into a BondComponent for a given bond
 * length. A single record carries the bond type, both atom types, the force constant kb and the
 * rest length r0. As a multiple provider it instead groups several such records, and getComponent
 * picks among them per bond: a record applies when its SMILES pattern is empty or when the pattern
 * matches the bond's atoms through the shared FFProviderTools.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

import java.io.IOException;

public class BondParameters extends MultipleFFComponentProvider implements FFComponentProvider{
    
    private int bt;
    private int i;
    private int j;
    private double kb;
    private double r0;
    private String source;
    private String smiles;
    
    /**
     * Tool object from the constructor; it is handed to every BondComponent built here and also
     * answers the SMILES matching and bond-type queries.
     */
    private FFProvider.FFProviderTools ffpt;
    
    public int getBt() {
        return bt;
    }
    public void setBt(int bt) {
        this.bt = bt;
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
    
    public double getKb() {
        return kb;
    }
    public void setKb(double kb) {
        this.kb = kb;
    }
    public double getR0() {
        return r0;
    }
    public void setR0(double r0) {
        this.r0 = r0;
    }
    public String getSource() {
        return source;
    }
    public void setSource(String source) {
        this.source = source;
    }
    public String getSmiles() {
        return smiles;
    }
    public void setSmiles(String smiles) {
        this.smiles = smiles;
    }
    
    public MMFFComponent getComponent(InternalCoordinate q){
        
        BondComponent bc = new BondComponent(ffpt);
        
        // A single record applies its own kb and r0 without any pattern test.
        if(!isMultipleFFComponentProvider()) {
            bc.setKb(this.kb);
            bc.setR0(this.r0);
            bc.setInternalCoordinate(q);
            
            return bc;
        }
        
        // Each sub-record is checked in order, and a later applicable one overwrites values set by
        // an earlier one, so with records [empty pattern, matching pattern] the matching one wins;
        // if none applies, bc comes back as constructed.
        for(int i=0; i<size(); i++) {
            String smiles = ((BondParameters) getFFComponentProvider(i)).getSmiles();
            
            // Comparing from the literal side keeps a null pattern from throwing here; such a
            // record falls through to isMatch.
            if("".equals(smiles)) {
                bc.setKb(((BondParameters) getFFComponentProvider(i)).getKb());
                bc.setR0(((BondParameters) getFFComponentProvider(i)).getR0());
                bc.setInternalCoordinate(q);
            }
            
            else if(ffpt.isMatch(smiles, q.getAtomIndeces())){
                bc.setKb(((BondParameters) getFFComponentProvider(i)).getKb());
                bc.setR0(((BondParameters) getFFComponentProvider(i)).getR0());
                bc.setInternalCoordinate(q);
            }
        }
        
        return bc;
    }
    
    public MMFFComponent getComponent(int[] atomIndeces, double[] coordinates) throws IOException {
        // Builds the bond-length coordinate from the raw coordinates and the atom index pair, then
        // takes the same path as the InternalCoordinate overload.
        return getComponent(new Internals.InternalBondLength(coordinates, atomIndeces));
    }
    
    public double[] getOptimalValues(){
        return new double[] {r0};
    }
    
    @Deprecated
    public double[] getOptimalValues(int atomIndeces[]) {
        
        if (this.isMultipleFFComponentProvider()){            
            for(int i=0; i<size(); i++){                
                BondParameters bp = (BondParameters) getFFComponentProvider(i);
                
                if ( ffpt.getBondType(atomIndeces) == bp.getBt() ){
                    return bp.getOptimalValues();
                }
            }
        }
        
        return new double[] {r0};
    }
    
    public BondParameters(FFProvider.FFProviderTools ffpt){
        this.ffpt = ffpt;
    }
}
