/*
 * Assigns force-field atom types and formal charges to a molecule's atoms by substructure search
 * against SMILES patterns read from XML. The constructor parses each pattern into a query molecule
 * and keeps the formal charges in a parallel array with the same indexing. getMoleculeProp runs
 * every pattern over the target and, for each hit, records the type and charge on the atom mapped
 * from the pattern's labelled atom.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Vector;

public class FFAtomTypeArray {
    
    //array of FFAtomTypes as read from the XML file
    private Vector<FFAtomType> atomtypes = new Vector<FFAtomType>();
    /**
     * Parallel to atomtypes by index; it stays null when the no-argument constructor is used.
     */
    private double[] fcharge;
    
    private void addAtomType(Molecule m, int type){
        FFAtomType atomtype = new FFAtomType(m, type);
        atomtypes.add(atomtype);
    }
    
    private void addAtomType(String smiles, int type){
        SmilesImport si = new SmilesImport();
        Molecule m = new Molecule();
        // A SMILES parse error is only printed, and the pattern is still added with whatever m
        // holds.
        try {
            si.readMol(smiles, m);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        addAtomType(m, type);
    }
    
    private FFAtomType getAtomType(int index){
        return atomtypes.get(index);
    }
    
    public MoleculeTypeCharge getMoleculeProp(Molecule m) {
        // Aromatizes the passed molecule itself before matching, so the caller's molecule is
        // changed.
        m.aromatize(1);
        int[] molAtomTypes = new int[m.getAtomCount()];
        double[] molFormalCharges = new double[m.getAtomCount()];
        
        //creating new substructure search
        Substructure3DSearch ss = new Substructure3DSearch();
        ss.setIgnoreCharge(false);
        ss.setIgnoreQueryProperties(false);
        ss.setTarget(m);
        
        Molecule qm = new Molecule();
        
        //searching for molecule in the atomtypes
        for(int i=0; i<atomtypes.size(); i++) {
            qm = getAtomType(i).getMolecule();
            ss.setQuery(qm);
            if(ss.findFirst()){
                do{
                    int[] map = ss.getResult();
                    // A null mapping ends the hits for this pattern.
                    if (map == null) {
                        break;
                    }
                    int iLabel = getAtomType(i).getLabel();
                    molAtomTypes[map[iLabel]] = getAtomType(i).getType();
                    molFormalCharges[map[iLabel]] = fcharge[i];
                } while(ss.findNext());
                
            }
        }
        
        MoleculeTypeCharge mtc = new MoleculeTypeCharge();
        mtc.setMolAtomTypes(molAtomTypes);
        mtc.setMolFormalCharges(molFormalCharges);
        
        // Any atom left at type 0 had no pattern hit, and it marks the whole result invalid.
        for (int i=0; i<molAtomTypes.length; i++) {
            if (molAtomTypes[i] == 0)
                mtc.setIsValid(false);
        }
        
        return mtc;
    }

    
    public FFAtomTypeArray(XMLParser xml){
        
        xml.readAtomtypes();
        
        for(int i=0; i < xml.smiles.length; i++){
            addAtomType(xml.smiles[i], xml.type[i]);
        }
        
        this.fcharge = xml.fcharge;
    }
    
    /**
     * Leaves the pattern list empty, so getMoleculeProp assigns no types.
     */
    public FFAtomTypeArray(){
        
    }

    /**
     * Builds an MMFF94 instance and prints the stack trace if construction fails.
     */
    public static void main(String[] args){
        try {
            new MMFF94();
        } catch (MMFF94Exception e) {
            e.printStackTrace();
        }
    }
}
