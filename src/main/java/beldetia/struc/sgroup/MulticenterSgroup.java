package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

/**
 * A multicenter group: a central atom standing for a bond to several atoms (haptic ligands).
 */
public class MulticenterSgroup extends Sgroup {

    /**
     * The atom standing for the bond to the haptic ligand atoms; it may be null.
     */
    private MolAtom center;

    public MulticenterSgroup(Molecule parent) {
        super(parent, 14);
    }

    public MolAtom getCentralAtom() {
        return center;
    }

    public void setCentralAtom(MolAtom a) {
        center = a;
    }

    @Override
    public Sgroup cloneSgroup(Molecule parent, Map<MolAtom, MolAtom> map) {
        MulticenterSgroup sg = new MulticenterSgroup(parent);
        copyTo(sg, map);
        // A center absent from the map is kept as it is, so the copy can still refer to the source
        // molecule's atom.
        sg.center = center == null ? null : map.getOrDefault(center, center);
        return sg;
    }
}
