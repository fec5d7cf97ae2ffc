package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of atoms of a molecule with a meaning of its own (abbreviation, repeating unit, data).
 */
public class Sgroup implements Serializable {

    protected final List<MolAtom> atoms = new ArrayList<>();
    private String subscript;

    public void add(MolAtom a) {
        atoms.add(a);
    }

    public boolean hasAtom(MolAtom a) {
        return atoms.contains(a);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    /** The label of an abbreviation (superatom) group, for example "COOH"; null for other groups. */
    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String subscript) {
        this.subscript = subscript;
    }
}
