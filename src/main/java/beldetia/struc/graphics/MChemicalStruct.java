package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * A chemical structure (molecule, reaction or R-group query) placed in a document.
 */
public class MChemicalStruct extends MObject {

    private final MoleculeGraph mol;

    public MChemicalStruct(MoleculeGraph mol) {
        this.mol = mol;
    }

    public MoleculeGraph getMoleculeGraph() {
        return mol;
    }

    /** Whether the atom belongs to the structure or to one of its components. */
    public boolean containsAtom(MolAtom a) {
        // Searches the graph union, so atoms of reaction components and R-group members also
        // count. The union is rebuilt on every call.
        return mol.getGraphUnion().indexOf(a) >= 0;
    }
}
