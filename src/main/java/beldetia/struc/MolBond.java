package beldetia.struc;

import java.io.Serializable;

/**
 * A bond between two atoms. Types: 1 single, 2 double, 3 triple, 4 aromatic, 5 to 8 query bonds.
 */
public class MolBond implements Serializable {

    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;
    /** Flag bits of the wedge of a single bond, its first atom at the narrow end. */
    public static final int STEREO1_UP = 0x40;
    public static final int STEREO1_DOWN = 0x80;
    public static final int STEREO1_MASK = STEREO1_UP | STEREO1_DOWN;

    private MolAtom atom1;
    private MolAtom atom2;
    private int type;
    private int flags;

    public MolBond(MolAtom atom1, MolAtom atom2, int type) {
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.type = type;
    }

    public MolBond(MolAtom atom1, MolAtom atom2) {
        this(atom1, atom2, SINGLE);
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom2 == a ? atom1 : null;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        if (atom1.parent != null) {
            atom1.valenceCheck();
            atom2.valenceCheck();
        }
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setFlags(int f, int mask) {
        this.flags = (flags & ~mask) | (f & mask);
    }

    /** A bond of the same type and flags between the two given atoms. */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        MolBond b = new MolBond(a1, a2, type);
        b.flags = flags;
        return b;
    }

    @Override
    public String toString() {
        return atom1 + (type == 2 ? "=" : type == 3 ? "#" : type == 4 ? ":" : "-") + atom2;
    }
}
