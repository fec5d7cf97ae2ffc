package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A sequence of molecules shown one after the other as frames.
 */
public class MMoleculeMovie extends MObject {

    private final Molecule[] frames;

    public MMoleculeMovie(Molecule[] frames) {
        // The array is cloned but the molecules are shared with the caller.
        this.frames = frames.clone();
    }

    public int getMoleculeCount() {
        return frames.length;
    }

    public Molecule getMolecule(int i) {
        return frames[i];
    }

    /** Whether the atom belongs to one of the frames. */
    public boolean containsAtom(MolAtom a) {
        for (Molecule m : frames) {
            // Each frame's graph union is searched, so atoms of a frame's components also count.
            // The search stops at the first match.
            if (m.getGraphUnion().indexOf(a) >= 0) {
                return true;
            }
        }
        return false;
    }
}
