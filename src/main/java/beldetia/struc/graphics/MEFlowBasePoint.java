package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/**
 * The start of an electron flow arrow at an atom.
 */
public class MEFlowBasePoint extends MPoint {

    private final MolAtom atom;

    public MEFlowBasePoint(MolAtom atom) {
        super(0, 0, 0);
        this.atom = atom;
    }

    public MolAtom getAtom() {
        return atom;
    }

    @Override
    public DPoint3 getLocation() {
        return atom.getLocation();
    }
}
