/*
 * Turns a molecule and one focus atom into a fixed-length vector of 420 counts for NMR training.
 * Heavy atoms are grouped into shells by bond distance from the focus, up to six shells, plus one
 * range for everything farther or unconnected. getDescriptors drives the walk: getAtomType and its
 * per-element helpers map each heavy atom to one of 28 type slots. findPiSystem marks the network
 * reached through bonds that isConjugatedBond accepts, so each range gets a second block limited
 * to it, and ring closures from getCSSR are tallied per shell. If any heavy atom gets no type, the
 * whole result is an empty array.
 */
package beldetia.calculations.nmr;

import beldetia.calculations.training.TrainingModel;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.LinkedList;
import java.util.Stack;

public class SphericalNMRTrainingModel implements TrainingModel<MoleculeWithFocusAtom> {
    
    /**
     * DETAILED_SPHERE_COUNT and SUM_SPHERE_COUNT only size the array. Their sum, 3 + 4 = 7, must
     * equal MAX_SPHERE_COUNT + 1 (six shells plus the beyond range), because getDescriptors
     * indexes blocks up to 2 * MAX_SPHERE_COUNT + 1 = 13; changing one pair without the other
     * indexes past the end.
     */
    public static final int DETAILED_SPHERE_COUNT = 3;
    public static final int SUM_SPHERE_COUNT = 4;
    public static final int TOTAL_SPHERE_COUNT = DETAILED_SPHERE_COUNT + SUM_SPHERE_COUNT;
    public static final int MAX_SPHERE_COUNT = 6;
    /**
     * getAtomType returns 0 to 27, one slot per type; DESCRIPTOR_TYPE_COUNT adds slot 28 for
     * hydrogen counts and slot 29 for ring closures, giving 30 slots per block.
     */
    public static final int ATOM_TYPE_COUNT = 28;
    public static final int DESCRIPTOR_TYPE_COUNT = ATOM_TYPE_COUNT + 2;
    /**
     * Two 30-slot blocks (all atoms, then pi-system atoms) for each of the 7 ranges: 2*3*30 +
     * 2*4*30 = 420.
     */
    public static final int DESCRIPTOR_COUNT = 2 * DETAILED_SPHERE_COUNT * DESCRIPTOR_TYPE_COUNT + 2 * SUM_SPHERE_COUNT * DESCRIPTOR_TYPE_COUNT;
        
    /**
     * Atomic numbers compared with getAtno; atoms of number 1 or lower are kept out of the shells.
     */
    private static final int HAtNo = 1;
    private static final int CAtNo = 6;
    private static final int NAtNo = 7;
    private static final int OAtNo = 8;
    private static final int FAtNo = 9;
    private static final int PAtNo = 15;
    private static final int SAtNo = 16;
    private static final int ClAtNo = 17;
    private static final int BrAtNo = 35;
    private static final int IAtNo = 53;
    
    @Override
    public double[] getDescriptors(MoleculeWithFocusAtom data, boolean forceData) {
        // aromatize and calcHybridization are applied to the molecule returned by cloneMolecule,
        // not to data's molecule. Both must run before any typing, since getAtomType and
        // isConjugatedBond read aromatic bonds and hybridization states.
        Molecule mol = data.getMolecule().cloneMolecule();
        int focusAtomIndex = data.getAtomIndex();
        
        // An index outside the molecule yields an empty array, the same result as an untypable
        // atom below, so callers must check the length.
        if (focusAtomIndex < 0 || focusAtomIndex >= mol.getAtomCount()) {
            return new double[0];
        }
        MolAtom focusAtom = mol.getAtom(focusAtomIndex);
        
        mol.aromatize(2);
        mol.calcHybridization();
        int[][] cTab = mol.getCtab();
        
        // Each sphere has a block of DESCRIPTOR_TYPE_COUNT values for all atoms,
        // followed by a block of the same size for atoms in the pi system.
        double[] descriptors = new double[DESCRIPTOR_COUNT];
        
        boolean[] piSystem = findPiSystem(mol, focusAtomIndex);
        
        // atomsExamined keeps the breadth-first walk from revisiting atoms. spheresOfAtoms keeps
        // each heavy atom's distance for the ring pass; the focus and hydrogens stay 0.
        boolean[] atomsExamined = new boolean[mol.getAtomCount()];
        int[] spheresOfAtoms = new int[mol.getAtomCount()];
        LinkedList<Integer> neighbors = new LinkedList<>();
        neighbors.add(new Integer(focusAtomIndex));
        atomsExamined[focusAtomIndex] = true;        
        // The focus atom never gets a type slot; only its hydrogens are counted, at slot 28 of
        // block 0. Throughout, slot 28 of shell c's block holds the hydrogens of shell c-1, with
        // the focus as shell 0.
        descriptors[ATOM_TYPE_COUNT] = focusAtom.getImplicitHcount() + focusAtom.getExplicitHcount();
        // The focus's hydrogens are copied to the pi block only if some other atom is in the pi
        // system, because findPiSystem always clears the focus itself.
        for (int i = 0; i < piSystem.length; ++i) {
            
            if (piSystem[i]) {
                descriptors[DESCRIPTOR_TYPE_COUNT + ATOM_TYPE_COUNT] = descriptors[ATOM_TYPE_COUNT];
                break;
            }
        }
        // Each pass polls the atoms of shell count-1 and enqueues their unseen heavy neighbours as
        // shell count. ++count runs only while the queue is non-empty, and the test fails after
        // shell 6. Atoms at distance 7 or more, and atoms in other fragments, therefore stay
        // unexamined for the beyond loop.
        for(int count = 0; !neighbors.isEmpty() && ++count <= MAX_SPHERE_COUNT; ) {
            // Take the size first so that atoms added during this pass belong to the next shell.
            int atomCount = neighbors.size();            
            for(int i = 0; i < atomCount; ++i) {
                int atomInd = neighbors.poll().intValue();                
                for(int j = 0; j < cTab[atomInd].length; ++j) {
                    int ind = cTab[atomInd][j];
                    // Hydrogens are never enqueued, so they get no shell and no type.
                    if(!atomsExamined[ind] && mol.getAtom(ind).getAtno() > HAtNo) {
                        atomsExamined[ind] = true;
                        spheresOfAtoms[ind] = count;
                        neighbors.add(new Integer(ind));
                    }
                }
            }
            
            int hydrogenCount = 0;
            int piHydrogenCount = 0;
            // After the loop above, the queue holds exactly the current shell.
            for(Integer atomInd : neighbors) {
                int index = atomInd.intValue();
                MolAtom atom = mol.getAtom(index);

                int atomType = getAtomType(atom);
                if(atomType != -1) {
                    // Worked: a type-5 carbon in shell 2 adds 1 at index (2-1)*60+5 = 65. If it is
                    // in the pi system, it also adds 1 at (4-1)*30+5 = 95.
                    descriptors[(count - 1) * 2 * DESCRIPTOR_TYPE_COUNT + atomType] += 1;
                    if (piSystem[index]) {
                        descriptors[(count * 2 - 1) * DESCRIPTOR_TYPE_COUNT + atomType] += 1;
                    }
                    
                    hydrogenCount += atom.getImplicitHcount() + atom.getExplicitHcount();
                    if (piSystem[index]) {
                        piHydrogenCount += atom.getImplicitHcount() + atom.getExplicitHcount();
                    }
                }
                else {                    
                    // Returning here discards every count made so far.
                    return new double[0];
                }
                
            }
            // This shell's hydrogen total lands in slot 28 of the next shell's block; for example,
            // shell 2 writes index 4*30+28 = 148. An empty shell writes 0. For shell 6 the target
            // is block 12, the beyond block, where the loop below adds to it.
            descriptors[count * 2 * DESCRIPTOR_TYPE_COUNT + ATOM_TYPE_COUNT] = hydrogenCount;
            descriptors[(count * 2 + 1) * DESCRIPTOR_TYPE_COUNT + ATOM_TYPE_COUNT] = piHydrogenCount;
            
        }
        // Atoms beyond the last sphere are summed into a final block.
        for(int i = 0; i < atomsExamined.length; ++i) {
            // Every heavy atom still unexamined is counted in block 12 (all) and block 13 (pi) and
            // is given sphere 7, so the ring pass can place it.
            if(!atomsExamined[i] && mol.getAtom(i).getAtno() > HAtNo) {
                spheresOfAtoms[i] = MAX_SPHERE_COUNT + 1;
                MolAtom atom = mol.getAtom(i);
                int atomType = getAtomType(atom);
                if (atomType == -1) {
                    return new double[0];
                }
                
                // 2*6*30 = 360 is the first index of the beyond block.
                descriptors[2 * MAX_SPHERE_COUNT * DESCRIPTOR_TYPE_COUNT + 
                            atomType] += 1;
                if (piSystem[i]) {
                    descriptors[(2 * MAX_SPHERE_COUNT + 1) * DESCRIPTOR_TYPE_COUNT + 
                            atomType] += 1;
                }
                descriptors[2 * MAX_SPHERE_COUNT * DESCRIPTOR_TYPE_COUNT + 
                            ATOM_TYPE_COUNT] += (atom.getImplicitHcount() + atom.getExplicitHcount());
                if (piSystem[i]) {
                    descriptors[(2 * MAX_SPHERE_COUNT + 1) * DESCRIPTOR_TYPE_COUNT + 
                            ATOM_TYPE_COUNT] += (atom.getImplicitHcount() + atom.getExplicitHcount());
                }
            }
        }
                
        // Each row of rings is a list of atom indices for one ring.
        int[][] rings = mol.getCSSR();
        for(int i = 0; i < rings.length; ++i) {
            // The closure atom is the first ring member with the largest sphere, since the strict
            // > keeps the earliest on ties. Its pi flag alone decides whether the pi blocks are
            // updated.
            int ringClosureSphere = 0;
            int ringClosureAtom = 0;
            for(int j = 0; j < rings[i].length; ++j) {
                int ind = rings[i][j];
                if(spheresOfAtoms[ind] > ringClosureSphere) {
                    ringClosureSphere = spheresOfAtoms[ind];
                    ringClosureAtom = ind;
                }
            }
            
            // An even ring closes at an atom of the farthest sphere, so both that sphere and the
            // one before it get +1. An odd ring closes across a bond between two atoms of the same
            // sphere, so that sphere gets +2, as does the beyond block for an even ring with no
            // member in the sphere before (all of it beyond). Either way each ring adds 2 in total.
            boolean closesFromSphereBefore = false;
            for(int j = 0; j < rings[i].length; ++j) {
                if(spheresOfAtoms[rings[i][j]] == ringClosureSphere - 1) closesFromSphereBefore = true;
            }
            // Worked: cyclohexane with the focus on the ring has spheres 0,1,1,2,2,3. Length 6 is
            // even and a sphere-2 member exists, so slot 29 of shells 3 and 2 (indices 149 and 89)
            // each gain 1. Cyclopentane has spheres 0,1,1,2,2; its length is odd, so index 89
            // gains 2.
            if(rings[i].length % 2 == 0 && closesFromSphereBefore) {
                descriptors[2 * DESCRIPTOR_TYPE_COUNT * (ringClosureSphere - 1) + DESCRIPTOR_TYPE_COUNT - 1] += 1;
                descriptors[2 * DESCRIPTOR_TYPE_COUNT * (ringClosureSphere - 2) + DESCRIPTOR_TYPE_COUNT - 1] += 1;

                if (piSystem[ringClosureAtom]) {
                    // Adding 2*DESCRIPTOR_TYPE_COUNT - 1 = 59 to a shell's block start reaches
                    // slot 29 of that shell's pi block.
                    descriptors[2 * DESCRIPTOR_TYPE_COUNT * (ringClosureSphere - 1) + 2 * DESCRIPTOR_TYPE_COUNT - 1] += 1;
                    descriptors[2 * DESCRIPTOR_TYPE_COUNT * (ringClosureSphere - 2) + 2 * DESCRIPTOR_TYPE_COUNT - 1] += 1;
                }                
            }
            else {
                descriptors[2 * DESCRIPTOR_TYPE_COUNT * (ringClosureSphere - 1) + DESCRIPTOR_TYPE_COUNT - 1] += 2;
                
                if (piSystem[ringClosureAtom]) {
                    descriptors[2 * DESCRIPTOR_TYPE_COUNT * (ringClosureSphere - 1) + 2 * DESCRIPTOR_TYPE_COUNT - 1] += 2;
                }                
            }
        }
        
        return descriptors;        
    }
    
    /**
     * Returns distances from the focus on the given molecule, with no stopping at six shells. The
     * counter stops rising at 7, so every heavy atom at distance 7 or more is recorded as 7, while
     * the focus, hydrogens and atoms never reached keep 0.
     */
    public int[] bfs(Molecule mol, int focusAtomIndex) {
        int molAtomCount = mol.getAtomCount();
        int[] spheresOfAtoms = new int[molAtomCount];
        int[][] cTab = mol.getCtab();
        boolean[] atomsExamined = new boolean[molAtomCount];
        LinkedList<Integer> neighbors = new LinkedList<>();
        neighbors.add(new Integer(focusAtomIndex));
        atomsExamined[focusAtomIndex] = true;
        int count = 0;
        while(!neighbors.isEmpty()) {
            if(count <= 6) {
                ++count;
            }
            int atomCount = neighbors.size();            
            for(int i = 0; i < atomCount; ++i) {
                int atomInd = neighbors.poll().intValue();                
                for(int j = 0; j < cTab[atomInd].length; ++j) {
                    int ind = cTab[atomInd][j];
                    if(!atomsExamined[ind] && mol.getAtom(ind).getAtno() > HAtNo) {
                        atomsExamined[ind] = true;
                        spheresOfAtoms[ind] = count;
                        neighbors.add(new Integer(ind));
                    }
                }
            }
        }
        
        return spheresOfAtoms;
    }
    
    /**
     * Depth-first walk from the focus that pushes a neighbour only when it has a bond
     * isConjugatedBond accepts; the focus is pushed whatever its bonds are. An atom with no
     * unvisited qualifying neighbour is popped, and unless it is the focus, all its neighbours are
     * marked as well. The result is therefore the reached network plus a one-bond fringe, with the
     * focus cleared at the end.
     */
    private boolean[] findPiSystem(Molecule mol, int focusAtomIndex) {
        boolean[] piSystem = new boolean[mol.getAtomCount()];
        int[][] cTab = mol.getCtab();
        
        Stack<Integer> dfs = new Stack<>();
        piSystem[focusAtomIndex] = true;
        dfs.add(new Integer(focusAtomIndex));
        while(!dfs.empty()) {
            // peek, not pop: the atom stays on the stack until every qualifying neighbour has been
            // explored, one per iteration.
            int atom = dfs.peek().intValue();
            
            boolean stepFurther = false;
            for (int i = 0; i < cTab[atom].length; ++i) {
                int index = cTab[atom][i];
                
                if (!piSystem[index] && hasConjugatedBond(mol.getAtom(index))) {
                    dfs.add(new Integer(index));
                    piSystem[index] = true;
                    stepFurther = true;
                    // The break descends into one neighbour at a time, which keeps the walk
                    // depth-first.
                    break;
                }
            }       
            
            if (!stepFurther) {
                // Neighbours marked here cannot block the walk. The popped atom had no unvisited
                // qualifying neighbour, and unqualified atoms are never pushed.
                int index = dfs.pop().intValue();
                //close the system if the atom is double / aromatic bonded
                if (index != focusAtomIndex) {
                    for (int i = 0; i < cTab[index].length; ++i) {
                        piSystem[cTab[index][i]] = true;
                    }
                }
            }            
        }
        
        piSystem[focusAtomIndex] = false;
        return piSystem;
    }
    
    public int getAtomType(MolAtom atom) {
        int atomicNumber = atom.getAtno();
        switch (atomicNumber) {
            case CAtNo: return getCType(atom);
            case NAtNo: return getNType(atom);
            case OAtNo: return getOType(atom);
            case FAtNo: return getFType(atom);
            case PAtNo: return getPType(atom);
            case SAtNo: return getSType(atom);
            case ClAtNo: return getClType(atom);
            case BrAtNo: return getBrType(atom);
            case IAtNo: return getIType(atom);
            
        }
        
        return -1;
    }
    
    /**
     * A carbon with an aromatic bond gets 7 or 8 by hydrogen count, whatever its hybridization.
     * Otherwise, state 2 gives 6 for any hydrogen count, state 3 merges one and two hydrogens into
     * 5, and state 4 maps 0 to 3 hydrogens onto 0 to 3. Any other combination, such as state 4
     * with four hydrogens, returns -1.
     */
    public int getCType(MolAtom atom) {
        if (atom.getAtno() != CAtNo) {
            return -1;
        }
        
        int hybridization = atom.getHybridizationState();
        int hydrogenCount = atom.getImplicitHcount() + atom.getExplicitHcount();
        
        if (atom.hasAromaticBond()) {
            switch (hydrogenCount) {
                case 0: return 7;
                case 1: return 8;
                default: return -1;
            }            
        }
        else {        
            switch (hybridization) {
                case 2: {
                    return 6;
                }            
                case 3: {
                    switch (hydrogenCount) {
                        case 0: return 4;
                        case 1: return 5;
                        case 2: return 5;
                        default: return -1;
                    }
                }
                case 4: {
                    switch (hydrogenCount) {
                        case 0: return 0;
                        case 1: return 1;
                        case 2: return 2;
                        case 3: return 3;
                        default: return -1;
                    }
                }
                default: return -1;
            }        
        }
    }
    
    /**
     * Aromatic nitrogen is 15 regardless of anything else. State 3 gives 14 when exactly two
     * ligands are oxygen, of any bond order, and 12 otherwise. State 4 accepts at most two
     * hydrogens.
     */
    public int getNType(MolAtom atom) {
        if (atom.getAtno() != NAtNo) {
            return -1;
        }
        
        int hybridization = atom.getHybridizationState();
        int hydrogenCount = atom.getImplicitHcount() + atom.getExplicitHcount();
        MolAtom[] ligands = atom.getLigands();
        
        if (atom.hasAromaticBond()) {
            return 15;
        }
        else {        
            switch (hybridization) {
                case 2: {
                    return 13; 
                }
                case 3: {
                    int oxygenCount = 0;
                    for (MolAtom ligand : ligands) {
                        if (ligand.getAtno() == OAtNo) {
                            ++oxygenCount;
                        }                    
                    }
                    if (oxygenCount == 2) {
                        return 14; 
                    }
                    return 12; 
                }
                case 4: {
                    switch(hydrogenCount) {
                        case 0: return 9; 
                        case 1: return 10; 
                        case 2: return 11; 
                        default: return -1;
                    }            
                }
                default: return -1;
            }
        }
    }
    
    /**
     * Oxygen is typed by hybridization alone, with no aromatic check: state 3 gives 18, and state
     * 4 gives 16 with no hydrogen or 17 with one or more.
     */
    public int getOType(MolAtom atom) {
        if (atom.getAtno() != OAtNo) {
            return -1;
        }
        
        int hybridization = atom.getHybridizationState();
        int hydrogenCount = atom.getImplicitHcount() + atom.getExplicitHcount();
        
        switch(hybridization) {
            case 3: {
                return 18;
            }
            case 4: {
                if (hydrogenCount == 0) {
                    return 16; 
                }
                return 17; 
            }
            default: return -1;
        }
    }
    
    /**
     * Only state 4, or state 3 with exactly one doubly bonded oxygen ligand, gets a type.
     * Otherwise case 3 falls out of the switch to -1.
     */
    public int getPType(MolAtom atom) {
        if (atom.getAtno() != PAtNo) {
            return -1;
        }
        
        int hybridization = atom.getHybridizationState();
        MolAtom[] ligands = atom.getLigands();
                
        switch(hybridization) {
            case 4: {
                return 19; 
            }
            case 3: {
                int oxygenCount = 0;
                for (MolAtom ligand : ligands) {
                    int bondType = atom.getBondTo(ligand).getType();
                    
                    if (ligand.getAtno() == OAtNo && bondType == MolBond.DOUBLE) {
                        ++oxygenCount;
                    }                    
                }
                if (oxygenCount == 1) {
                    return 20; 
                }
            }
        }
        return -1; 
    }
    
    /**
     * bondCount counts bonds, not hydrogens or valence. State 4 needs at most two bonds for 21,
     * state 3 needs exactly one bond for 22, and state 2 needs two doubly bonded oxygens for 23.
     */
    public int getSType(MolAtom atom) {
        if (atom.getAtno() != SAtNo) {
            return -1;
        }
        
        int hybridization = atom.getHybridizationState();
        int bondCount = atom.getBondCount();
        MolAtom[] ligands = atom.getLigands();
                
        switch(hybridization) {
            case 4: {
                if (bondCount <= 2) {
                    return 21; 
                }
                return -1;  
            }
            case 2: {
                int oxygenCount = 0;
                for (MolAtom ligand : ligands) {
                    int bondType = atom.getBondTo(ligand).getType();
                    
                    if (ligand.getAtno() == OAtNo && bondType == MolBond.DOUBLE) {
                        ++oxygenCount;
                    }                    
                }
                if (oxygenCount == 2) {
                    return 23; 
                }
                break;
            }
            case 3: {
                if (bondCount == 1) {
                    return 22; 
                }
                return -1;
            }
        }
        
        return -1; 
    }
    
    /**
     * Each halogen has one fixed type, 24 to 27, whatever its bonds.
     */
    public int getFType(MolAtom atom) {
        if (atom.getAtno() != FAtNo) {
            return -1;
        }
        
        return 24;
    }
    
    public int getClType(MolAtom atom) {
        if (atom.getAtno() != ClAtNo) {
            return -1;
        }
        
        return 25;
    }
    
    public int getBrType(MolAtom atom) {
        if (atom.getAtno() != BrAtNo) {
            return -1;
        }
        
        return 26;
    }
    
    public int getIType(MolAtom atom) {
        if (atom.getAtno() != IAtNo) {
            return -1;
        }
        
        return 27;
    }
    
    /**
     * True as soon as one of the atom's bonds passes isConjugatedBond; an atom with no bonds gives
     * false.
     */
    private boolean hasConjugatedBond(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); ++i) {
            if (isConjugatedBond(atom.getBond(i))) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Single, double and aromatic bonds are tested below; any other type, triple included, falls
     * through to false.
     */
    private boolean isConjugatedBond(MolBond bond) {
   
        // Aromatic bond.        
        if (bond.getType() == MolBond.AROMATIC) {
            return true;
        }
        
        // Double bond whose atoms have no other double bond.
        if(bond.getType() == MolBond.DOUBLE) {
            // Because each end must have exactly one double bond, the central atom of C=C=C
            // disqualifies both of its double bonds, while an isolated C=C still qualifies.
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            int doubleBondCount1 = 0;
            int doubleBondCount2 = 0;
            for (int i = 0; i < atom1.getBondCount(); ++i) {
                if (atom1.getBond(i).getType() == MolBond.DOUBLE) {
                    ++doubleBondCount1;
                }
            }
            for (int i = 0; i < atom2.getBondCount(); ++i) {
                if (atom2.getBond(i).getType() == MolBond.DOUBLE) {
                    ++doubleBondCount2;
                }
            }
            //If any of the atoms has more than one double bond, it is not conjugated.
            return doubleBondCount1 == 1 && doubleBondCount2 == 1;
        }
        
        // Single bond with a double or aromatic bond next to it.
        if(bond.getType() == MolBond.SINGLE) {
            // A single bond qualifies between two double-bonded atoms, as in C=C-C=C. With one
            // double-bonded end, the other end needs an aromatic bond; with neither, both ends
            // need aromatic bonds.
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            boolean doubleBond1 = false;
            boolean doubleBond2 = false;
            
            // The bond under test is single, so these loops find only the ends' other bonds.
            for (int i = 0; i < atom1.getBondCount(); ++i) {
                if (atom1.getBond(i).getType() == MolBond.DOUBLE) {
                    doubleBond1 = true;
                    break;
                }
            }
            for (int i = 0; i < atom2.getBondCount(); ++i) {
                if (atom2.getBond(i).getType() == MolBond.DOUBLE) {
                    doubleBond2 = true;
                    break;
                }
            }
            if (doubleBond1 && doubleBond2) {
                return true;
            }
            if (doubleBond1 && !doubleBond2) {
                return atom2.hasAromaticBond();
            }
            if (!doubleBond1 && doubleBond2) {
                return atom1.hasAromaticBond();
            }
            if (!doubleBond1 && !doubleBond2) {
                return atom1.hasAromaticBond() && atom2.hasAromaticBond();
            }
            
            return false;
            
        }
        
        return false;
    }   
}
