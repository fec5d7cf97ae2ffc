package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.HashSet;

public class Transformer implements beldetia.util.reaction.ReactionPerformer {

    private beldetia.reaction.ReactionPerformer performer;

    public boolean setReaction(Molecule mol) {
        RxnMolecule rxn;
        if ((rxn = RxnMolecule.getReaction(mol)) != null) {
            try {
                // The reaction molecule is fused before wrapping; a ReactionException here makes
                // setReaction return false and leaves any earlier performer in place.
                performer = new beldetia.reaction.ReactionPerformer(new Reaction(ReactionUtil.fuseReactionMolecule(rxn)));
                performer.setTransform(true);
                // Transform mode with no duplicate filtering makes react change the given reactant
                // in place.
                performer.setDuplicateFiltering(0);
                return true;
            } catch (ReactionException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public Molecule performReaction(Molecule mol) {
        // Without a reaction set by setReaction the molecule is returned unchanged.
        if (performer == null || performer.getReaction() == null) {
            return mol;
        }
        HashSet<MolAtom> changedAtomSet = new HashSet<MolAtom>();
        // The performer fills this set with atoms touched by the reaction, used below to choose
        // which atoms stay fixed during cleaning.
        performer.setChangedAtomSet(changedAtomSet);

        try {
            performer.setReactant(mol);
            performer.react();
            // Only 2D molecules are re-cleaned; other dimensions are returned unchanged in
            // coordinates.
            if (mol.getDim() == 2) {
                mol.partialClean(2, getFixedComponent(mol, changedAtomSet), null);
            }
        } catch (ReactionException e) {
            // Reaction failures are wrapped as unchecked exceptions because this method declares
            // none.
            throw new RuntimeException(e);
        }
        return mol;
    }

    /*
     * When a 2D molecule is changed during reaction performing we don't want to
     * change its whole structure (by a cleaning algorithm). In order to minimalize 
     * the structural changes we introduce this trick.
     * 
     * The unchanged atoms are kept fixed; if they belong to more than one 
     * component, only the fixed atoms of the component with the most fixed 
     * atoms are returned.
     */
    private static int[] getFixedComponent(Molecule mol, HashSet<MolAtom> changedAtomSet) {
        ArrayList<MolAtom> fixedAtomList = new ArrayList<MolAtom>();

        // Atoms are visited from the last index down, so the fixed array lists indexes in
        // descending order.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {


            MolAtom atom = mol.getAtom(i);

            // With a null set no atom is added, so nothing is fixed.
            if (changedAtomSet != null && !changedAtomSet.contains(atom)) {
                fixedAtomList.add(atom);
            }
        }
        int[] fixed = new int[fixedAtomList.size()];

        for (int i = 0; i < fixed.length; i++) {
            MolAtom atom = fixedAtomList.get(i);
            fixed[i] = mol.indexOf(atom);
        }
        fixedAtomList.clear();
        // ids[i] is the component id of the atom at fixed[i]; the two arrays are parallel.
        int[] ids = mol.findComponentIds(fixed);

        boolean onecomp = true;

        // Zero or one fixed atom counts as a single component and is returned as is.
        for (int i = 1; i < ids.length; i++) {
            if (ids[i - 1] != ids[i]) {
                onecomp = false;
                break;
            }
        }
        if (onecomp) {
            return fixed;
        }

        /*
         * find the component with most fixed atoms
         */
        int m, j;
        // Sized by atom count, assuming every component id is below the number of atoms.
        int[] counts = new int[mol.getAtomCount()];

        for (int i = 0; i < ids.length; i++) {
            counts[ids[i]]++;
        }
        m = -1;

        int id = -1;

        for (int i = 0; i < ids.length; i++) {
            // Strict comparison keeps the first component reached on a tie, e.g. counts 3 and 3
            // keep the earlier one.
            if (counts[ids[i]] > m) {
                m = counts[ids[i]];
                id = ids[i];
            }
        }
        j = 0;

        // m equals the count of the chosen component, so the array is filled exactly by the loop
        // below.
        int[] compfixed = new int[m];

        for (int i = 0; i < fixed.length; i++) {
            if (ids[i] == id) {
                compfixed[j++] = fixed[i];
            }
        }
        return compfixed;
    }
}
