package beldetia.marvin.modelling.mm.mmff94;

import beldetia.struc.Molecule;

/**
 * One atom-type pattern: the query molecule, the MMFF type it assigns and the query atom it types
 * (the atom with map number 1).
 */
class FFAtomType {

    private Molecule molecule;
    private int type;
    private int label;

    FFAtomType(Molecule m, int type) {
        this.molecule = m;
        this.type = type;
        // Runs downward and overwrites, so the lowest-index atom with map 1 wins. Without such an
        // atom the label stays 0, the first atom.
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            if (m.getAtom(i).getAtomMap() == 1) {
                label = i;
            }
        }
    }

    Molecule getMolecule() {
        return molecule;
    }

    int getType() {
        return type;
    }

    /** Index of the typed query atom. */
    int getLabel() {
        return label;
    }
}
