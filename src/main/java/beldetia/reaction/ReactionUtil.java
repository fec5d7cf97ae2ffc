package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Static helpers for reactions.
 */
public final class ReactionUtil {

    private ReactionUtil() {
    }

    /** Whether no atom of the molecule, or of any component of the reaction, has an atom map. */
    public static boolean isUnmapped(Molecule m) {
        RxnMolecule rxn = RxnMolecule.getReaction(m);
        if (rxn != null) {
            // Each component is checked as a plain molecule; one mapped atom anywhere makes the
            // whole reaction mapped.
            for (int type = RxnMolecule.REACTANTS; type <= RxnMolecule.AGENTS; type++) {
                for (int i = 0; i < rxn.getComponentCount(type); i++) {
                    if (!isUnmapped(rxn.getComponent(type, i))) {
                        return false;
                    }
                }
            }
            return true;
        }
        for (int i = 0; i < m.getAtomCount(); i++) {
            // Atom map 0 means unmapped, so an empty molecule counts as unmapped.
            if (m.getAtom(i).getAtomMap() != 0) {
                return false;
            }
        }
        return true;
    }
}
