package beldetia.struc;

/**
 * A selection of atoms and bonds of another molecule; the atoms keep their parent.
 */
public class SelectionMolecule extends MoleculeGraph {

    /** Adds an atom of another molecule to the selection. */
    public void addSelected(MolAtom a) {
        // Each atom is added only once. The atom itself is added, not a copy, so its parent does
        // not change.
        if (!atoms.contains(a)) {
            atoms.add(a);
        }
    }

    /** Adds a bond of another molecule to the selection. */
    public void addSelected(MolBond b) {
        // Each bond is added only once, by the same rule as atoms.
        if (!bonds.contains(b)) {
            bonds.add(b);
        }
    }
}
