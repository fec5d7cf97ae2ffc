package beldetia.core.spi;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Service that turns implicit hydrogens into explicit hydrogen atoms.
 */
public interface HydrogenizeIface {

    /**
     * Adds the implicit hydrogens of the given atoms (all atoms when null) as explicit atoms.
     *
     * @return true when a hydrogen was added
     */
    boolean addHAtoms(MoleculeGraph m, MolAtom[] atoms);
}
