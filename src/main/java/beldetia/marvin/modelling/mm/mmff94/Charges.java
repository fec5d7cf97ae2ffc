/*
 * Computes partial atom charges and the electrostatic energy and gradient between non-bonded atom
 * pairs. readParameters fills the bond charge increment table and the per-atom-type arrays.
 * getPartialAtomCharges then derives one charge per atom from formal charges, theta and the bond
 * increments, and stores the result in partAtomCharges. calc and calcIJ read those stored charges,
 * the close and 1-4 pair sets and the current Cartesian coordinates, so readParameters and
 * getPartialAtomCharges must both run before any energy is requested.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Charges extends NonBondedComponent {
    /**
     * Keyed by the key each BondCharge builds; a later entry with the same key replaces an earlier
     * one.
     */
    private HashMap<String,BondCharge> bondCharges;
    /**
     * These three arrays are indexed directly by atom type and sized 100 in readParameters; a type
     * never listed in the parameters keeps 0.
     */
    private double[] partBondCharges;
    private double[] theta;
    private double[] primCharges;
    
    /**
     * Stays null until getPartialAtomCharges runs; calc and calcIJ index it without a check.
     */
    private double[] partAtomCharges = null;
    /**
     * Distance below which the scaled electrostatic form replaces the plain one; it is static, so
     * every instance shares it.
     */
    private static double l = 0.7;
    
    /**
     * Results of the last calcIJ call, overwritten by each getE or getdE call.
     */
    private double e;
    private double de;
    
    private int getNeighborCount(Molecule m, int k) {
        // Row k of the molecule's connection table lists k's neighbour indices, so its length is
        // the neighbour count.
        return m.getCtab()[k].length;
    }
    
    private int getNeighbor(Molecule m, int k, int i) {
        return m.getCtab()[k][i];
    }
    
    public double[] getPartialAtomCharges() {
        // A fresh array is allocated on each call and replaces the stored one, so repeated calls
        // do not accumulate.
        partAtomCharges = new double[tools.getInputMolecule().getAtomCount()];
        Molecule m = tools.getInputMolecule();
        
        // First pass: each atom starts from its formal charge and, for every neighbour, moves
        // theta of its own type times that formal charge to the neighbour, which keeps the total
        // charge unchanged; with theta 0.5, formal charge -1 and two neighbours, the atom ends at
        // 0 and each neighbour gains -0.5.
        for(int i=0; i<partAtomCharges.length; i++){
            int iType = tools.getAtomType(i);
            partAtomCharges[i] += tools.getFCharge(i);
            for(int j=0; j<getNeighborCount(m,i); j++){
                int k = getNeighbor(m,i,j);
                partAtomCharges[i] -= theta[iType] * tools.getFCharge(i);
                partAtomCharges[k] += theta[iType] * tools.getFCharge(i);
            }
        }
        
        // The second pass runs only after the first has finished for all atoms, and it adds
        // omega(k, i) for every neighbour k of each atom.
        for(int i=0; i<partAtomCharges.length; i++){
            int k;
            double sumOmega = 0.0;
            for(int j=0; j< getNeighborCount(m,i); j++){
                k = getNeighbor(m, i, j);
                sumOmega += getOmega(k, i);
            }
            partAtomCharges[i] += sumOmega;
        }
        
        return partAtomCharges;
    }
    
    @Override
    public void readParameters(XMLParser xml) {
        bondCharges = new HashMap<String,BondCharge>();
        NodeList nl;
        
        // read bond charge parameters
        nl = xml.readParameters("electrostatic-bond-charge-increments");
        
        // Each element supplies the bond type, both atom types and the increment; a missing or
        // non-numeric attribute makes parseInt or parseDouble throw.
        for(int i=0; i < nl.getLength(); i++){
            BondCharge bc = new BondCharge();
            
            bc.setBT(Integer.parseInt(((Element) nl.item(i)).getAttribute("bt")));
            bc.setIType(Integer.parseInt(((Element) nl.item(i)).getAttribute("i")));
            bc.setJType(Integer.parseInt(((Element) nl.item(i)).getAttribute("j")));
            bc.setCharge(Double.parseDouble(((Element) nl.item(i)).getAttribute("bci")));
            bc.setSource(((Element) nl.item(i)).getAttribute("source"));
            
            bondCharges.put(bc.getKey(), bc);
        }
        
        // read partial bond charge parameters
        nl = xml.readParameters("electrostatic-partial-bond-charge");
        // Atom types index these arrays directly, so a type of 100 or more throws
        // ArrayIndexOutOfBoundsException.
        this.partBondCharges = new double[100];
        this.theta = new double[100];
        this.primCharges = new double[100];
        
        for(int i=0; i < nl.getLength(); i++){
            int type;
            type = Integer.parseInt(((Element) nl.item(i)).getAttribute("atomtype"));
            this.partBondCharges[type] = Double.parseDouble(((Element) nl.item(i)).getAttribute("pbc"));
            this.theta[type] = Double.parseDouble(((Element) nl.item(i)).getAttribute("theta"));
            this.primCharges[type] = Double.parseDouble(((Element) nl.item(i)).getAttribute("pcharge"));
        }
    }
    
    private BondCharge getBondCharge(int bt, int iType, int jType){
        // Joins the three numbers with single spaces, so bond type 0 with types 1 and 5 gives "0 1
        // 5"; returns null when the key is absent.
        return bondCharges.get(bt + " " + iType + " " + jType);
    }
    
    /*
     * Omega is the omega_kapa_i_j factor modifying the
     * partialbond charges.
     */
    
    private double getOmega(int kAtom, int iAtom){
        
        // The pair (k, i) is looked up first and returns its increment as stored; the reversed
        // pair returns the negated increment; with no table entry the partial bond charges are
        // subtracted, so pbc 0.10 for i's type and 0.25 for k's type gives -0.15.
        int[] atomIndeces = {kAtom, iAtom};
        
        int kType = tools.getAtomType(kAtom);
        int iType = tools.getAtomType(iAtom);
        
        int bondType = tools.getBondType(atomIndeces);
        
        if(getBondCharge(bondType, kType, iType) != null) {
            return getBondCharge(bondType, kType, iType).getCharge();
        }
        else if (getBondCharge(bondType, iType, kType) != null) {
            return -getBondCharge(bondType, iType, kType).getCharge();
        }
        return partBondCharges[iType] - partBondCharges[kType];
    }
    
    public double getE(int i, int j){
        // Recomputes the pair through calcIJ on every call, so asking for both the energy and the
        // derivative of one pair evaluates it twice.
        calcIJ(i, j);
        
        return this.e;
    }
    
    public double getdE(int i, int j){
        calcIJ(i, j);
        
        return this.de;
    }
    
    /**
     * Sets e and de for one pair; pairs in closeAtoms contribute nothing, and then e and de are 0.
     */
    private void calcIJ(int i, int j){
        
        this.coord = tools.getInternalCoordinateSystem().getCartesianCoordinates();
        
        BitSet closeAtoms[] = tools.getInternalCoordinateSystem().getCloseAtoms();
        BitSet close14Atoms[] = tools.getInternalCoordinateSystem().getClose14Atoms();
        
        this.e = 0;
        this.de = 0;
        if (!closeAtoms[i].get(j)){
            
            // 1-4 pairs are included but scaled by 0.75, while all other pairs outside closeAtoms
            // count in full.
            if(close14Atoms[i].get(j)){
                this.r = getDist(i, j);
                
                // scaledElectr, which also takes l, is used for pairs closer than l; electr is
                // used otherwise.
                if(r < l){
                    this.e= 0.75 * tools.getFunction().scaledElectr(r, l, partAtomCharges[i],partAtomCharges[j]);
                    this.de = 0.75 * tools.getFunction().scaledElectrDer(r);
                }
                else{
                    this.e = 0.75 * tools.getFunction().electr(r, partAtomCharges[i], partAtomCharges[j]);
                    this.de = 0.75 * tools.getFunction().electrDer();
                }
            }
            else{
                
                this.r = getDist(i, j);
                
                if(r < l){
                    this.e = tools.getFunction().scaledElectr(r,l,partAtomCharges[i],partAtomCharges[j]);
                    this.de = tools.getFunction().scaledElectrDer(r);
                }
                else{
                    this.e = tools.getFunction().electr(r, partAtomCharges[i], partAtomCharges[j]);
                    this.de = tools.getFunction().electrDer();
                }
            }
        }
    }
    
    @Override
    protected void calc(){
        
        int maxIndex= tools.getInputMolecule().getAtomCount();
        this.coord = tools.getInternalCoordinateSystem().getCartesianCoordinates();
        this.energy = 0;
        // This local de shadows the field, so calc leaves the e and de fields set by calcIJ
        // untouched.
        double de = 0;
        
        // The gradient array is reused when it already holds three entries per atom and is
        // reallocated otherwise; either way it is zeroed before summing, so 3 atoms give 9 zeroed
        // entries.
        if(this.gradient ==null || this.gradient.length!=3*maxIndex){
            this.gradient=new double[3*maxIndex];
        }
        for(int i=0;i<gradient.length;i++){
            gradient[i]=0;
        }
        
        BitSet closeAtoms[]=tools.getInternalCoordinateSystem().getCloseAtoms();
        BitSet close14Atoms[]=tools.getInternalCoordinateSystem().getClose14Atoms();
        
        // Each unordered pair is visited once with j > i, so 3 atoms give (0,1), (0,2) and (1,2),
        // and only closeAtoms[i] is consulted for a pair.
        for(int i=0;i<maxIndex;i++){
            for(int j=i+1;j<maxIndex;j++){
                if(!closeAtoms[i].get(j)){
                    
                    if(close14Atoms[i].get(j)){
                        this.r=getDist(i,j);
                        if(r<l){
                            this.energy += 0.75*tools.getFunction().scaledElectr(r,l,partAtomCharges[i],partAtomCharges[j]);
                            de= 0.75*tools.getFunction().scaledElectrDer(r);
                        }
                        else{
                            this.energy += 0.75*tools.getFunction().electr(r,partAtomCharges[i],partAtomCharges[j]);
                            de= 0.75*tools.getFunction().electrDer();
                        }
                        addDerivative(de,i,j);
                    }
                    else{
                        this.r=getDist(i,j);
                        if(r<l){
                            this.energy += tools.getFunction().scaledElectr(r,l,partAtomCharges[i],partAtomCharges[j]);
                            de= tools.getFunction().scaledElectrDer(r);
                        }
                        else{
                            this.energy += tools.getFunction().electr(r,partAtomCharges[i],partAtomCharges[j]);
                            de= tools.getFunction().electrDer();
                        }
                        addDerivative(de,i,j);
                    }
                }
            }
        }
    }
    
    public Charges(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }
    
    public int getType() {
        return 5;
    }
}
