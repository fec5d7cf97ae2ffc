/*
 * A multiple S-group that keeps its own list of repeating-unit atoms beside the state held by the
 * base Sgroup. Cloning copies the base state through copyTo, then maps each unit atom through the
 * atom map.
 */
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A multiple group: the repeating unit atoms are shown once, the group holds all copies.
 */
public class MultipleSgroup extends Sgroup {

    /**
     * Unit atoms in the order they were added; addRepeatingUnitAtom checks for neither duplicates
     * nor null.
     */
    private final List<MolAtom> unit = new ArrayList<>();

    public MultipleSgroup(Molecule parent) {
        super(parent, 1);
    }

    public void addRepeatingUnitAtom(MolAtom a) {
        unit.add(a);
    }

    public int getRepeatingUnitAtomCount() {
        return unit.size();
    }

    public MolAtom getRepeatingUnitAtom(int i) {
        return unit.get(i);
    }

    @Override
    public Sgroup cloneSgroup(Molecule parent, Map<MolAtom, MolAtom> map) {
        MultipleSgroup sg = new MultipleSgroup(parent);
        copyTo(sg, map);
        for (MolAtom a : unit) {
            // An atom missing from the map stays the same object, so the copy can point at atoms
            // of the source molecule.
            sg.unit.add(map.getOrDefault(a, a));
        }
        return sg;
    }
}
