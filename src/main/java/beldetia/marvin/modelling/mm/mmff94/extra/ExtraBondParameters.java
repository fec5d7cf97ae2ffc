/*
 * Estimates a bond stretch term for an atom pair that has only extension parameters. The hash map
 * sets the reference r0 and kb from XML. getComponent then computes a new reference length from
 * covalent radii, bond order, hybridization and electronegativity difference. It scales kb by the
 * sixth power of r0 over that length. Bond order and hybridization come from each atom's
 * multiple-bond, pi-lone-pair and aromatic flags in the shared atom type table, or from the
 * molecule's bond type.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.mm.mmff94.BondComponent;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProvider;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;

public class ExtraBondParameters  implements FFComponentProvider{
    
    /**
     * Atomic numbers of the pair this entry was loaded for; together they form its key in
     * ExtraBondHashMap.
     */
    private int i;
    private int j;
    private double r0;
    private double kb;
    
    private FFProvider.FFProviderTools ffpt;
    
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
    
    public double getR0() {
        return r0;
    }
    
    public void setR0(double r0) {
        this.r0 = r0;
    }
    
    public double getKb() {
        return kb;
    }
    
    public void setKb(double kb) {
        this.kb = kb;
    }
    
    @Override
    public MMFFComponent getComponent(int[] atomIndeces, double[] coordinates) throws IOException{
        return null;
    }
    
    @Override
    public MMFFComponent getComponent(InternalCoordinate q){
        
        int[] ai = q.getAtomIndeces();
        
        double[] cr = new double[ai.length];
        double[] en = new double[ai.length];
        // Scale for the electronegativity term, lowered to 0.05 when either atom is hydrogen.
        // Electronegativities are divided by ten before use.
        double c = 0.085;
        
        for (int i = 0; i < ai.length; i++) {
            int z = ffpt.getInputMolecule().getAtom(ai[i]).getAtno();
            cr[i] = AtomTypeProperties.getCovalentRadius(z);
            en[i] = MolAtom.electronegOf(z) / 10.0;
            if (z == 1) c = 0.05;
        }
        
        // Radii shrink according to bond order. For single bonds, only sp and sp2 atoms are
        // adjusted; double, triple and the mixed multiple-bond orders 4 and 5 adjust both atoms.
        // Order 0 matches no case and leaves the radii unchanged.
        switch (getBondOrder(ai)) {
        case 1:
            if (getHybrState(ai[0]) == 1)
                cr[0] -= 0.08;
            if (getHybrState(ai[0]) == 2)
                cr[0] -= 0.03;
            if (getHybrState(ai[1]) == 1)
                cr[1] -= 0.08;
            if (getHybrState(ai[1]) == 2)
                cr[1] -= 0.03;
            break;
        case 2:
            cr[0] -= 0.1;
            cr[1] -= 0.1;
            break;
        case 3:
            cr[0] -= 0.17;
            cr[1] -= 0.17;
            break;
        case 4:
            cr[0] -= 0.075;
            cr[1] -= 0.075;
            break;
        case 5:
            cr[0] -= 0.04;
            cr[1] -= 0.04;
            break;
        }
        
        // Example: a single bond between two carbons whose types have mltb 0 and are not both
        // aromatic. Radii 0.77 + 0.77, with no hybridization change and no electronegativity
        // difference, give r = 1.54 - 0.008 = 1.532, and k = kb*(r0/1.532)^6. A shorter estimated
        // bond therefore raises the constant.
        double r = cr[0] + cr[1] - c * Math.pow(Math.abs(en[0] - en[1]), 1.4) - 0.008;
        double k = kb * Math.pow(r0 / r, 6);
        
        BondComponent bc = new BondComponent(ffpt);
        bc.setR0(r);
        bc.setKb(k);
        bc.setInternalCoordinate(q);
        
        return bc;
    }
    
    @Override
    public double[] getOptimalValues(){
        return new double[] {r0};
    }
    
    // 1 = sp, 2 = sp2, 3 = sp3
    private int getHybrState(int atomIdx) {
        int type = ffpt.getAtomType(atomIdx);
        int mltb = ffpt.getAtomTypeProp().getMltb(type);
        
        if ((mltb == 1) || (mltb == 2))
            return 2;
        else if (mltb == 3)
            return 1;
        
        return 3;
    }
    
    private int getBondOrder(int[] atomIdx) {
        // Checks run in order. Both mltb 1 gives 4, and mltb 1 with 2 gives 5. Two aromatic types
        // print a message and give 0. Otherwise a molecule bond type of 1 to 3 is passed through,
        // and any other type gives 0.
        int typeI = ffpt.getAtomType(atomIdx[0]);
        int typeJ = ffpt.getAtomType(atomIdx[1]);
        int mltbI = ffpt.getAtomTypeProp().getMltb(typeI);
        int mltbJ = ffpt.getAtomTypeProp().getMltb(typeJ);
        int pilpI = ffpt.getAtomTypeProp().getPilp(typeI);
        int pilpJ = ffpt.getAtomTypeProp().getPilp(typeJ);
        
        if ((mltbI == 1) && (mltbJ == 1))
            return 4;
        else if (((mltbI == 1) && (mltbJ == 2))|| ((mltbI == 2) && (mltbJ == 1)))
            return 5;
        else if ((ffpt.getAtomTypeProp().getArom(typeI) == 1) && (ffpt.getAtomTypeProp().getArom(typeJ) == 1)) {
            System.err.println("Not supported! (Aromatic rings)");
        }else{
            switch (getBondType(atomIdx)) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return 0;
            }
        }
        
        
        return 0;
    }
    
    private int getBondType(int[] atomIdx){
        Molecule m = ffpt.getInputMolecule();
        // The two atoms must be bonded in the input molecule, because the returned bond is used
        // without a check.
        MolBond bond = m.getAtom(atomIdx[0]).getBondTo(m.getAtom(atomIdx[1]));
        return bond.getType();
    }
    
    public ExtraBondParameters(FFProvider.FFProviderTools ffpt){
        this.ffpt = ffpt;
    }
    
}
