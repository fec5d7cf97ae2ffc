package beldetia.marvin.modules;

import beldetia.struc.MolAtom;

/**
 * Names of the atoms of residues.
 */
public final class ResidueInfo {

    /** Backbone atom names of amino acid residues by residue atom id (1-based). */
    private static final String[] BACKBONE = {"N", "CA", "C", "O", "CB", "OXT"};

    private ResidueInfo() {
    }

    /**
     * The name of the atom with the given id in a residue of the given type, null when unknown.
     */
    public static String getAtomName(int residueType, int atomId) {
        // Every residue type with a symbol gets the same backbone names; ids outside 1..6 give
        // null.
        if (MolAtom.residueSymbolOf(residueType) == null || atomId < 1 || atomId > BACKBONE.length) {
            return null;
        }
        // Example: id 2 gives "CA".
        return BACKBONE[atomId - 1];
    }

    /** The id of the atom with the given name, 0 when unknown. */
    public static int getAtomId(String name) {
        for (int i = 0; i < BACKBONE.length; i++) {
            // Case is ignored, so "ca" gives 2. A null name matches nothing and gives 0.
            if (BACKBONE[i].equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return 0;
    }
}
