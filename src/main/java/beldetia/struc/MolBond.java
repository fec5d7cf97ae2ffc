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
    public static final int STEREO1_UP = 0x10;
    public static final int STEREO1_DOWN = 0x20;
    public static final int STEREO1_MASK = STEREO1_UP | STEREO1_DOWN;

    /** Flag bits of the bond's atom set sequence (bits 24-29), bold (bit 30) and hashed (bit 31). */
    public static final int SET_MASK = 0x3f000000;
    public static final int BOLD = 0x40000000;
    /**
     * This is the int sign bit, so a hashed bond has negative flags; test it with != 0.
     */
    public static final int HASHED = 0x80000000;

    private MolAtom atom1;
    private MolAtom atom2;
    private int type;
    private int flags;
    private String querystr;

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

    /** Exchanges the two atoms, so that a wedge starts at the other one. */
    void swapAtoms() {
        MolAtom a = atom1;
        atom1 = atom2;
        atom2 = a;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        // Null when a is neither end.
        return a == atom1 ? atom2 : atom2 == a ? atom1 : null;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        // Valence checks run only when the first atom is in a graph; a bond not yet added is
        // checked by add.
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
        // Only the bits in mask change; flags 0x31 with f 0x20 and STEREO1_MASK (0x30) give 0x21.
        this.flags = (flags & ~mask) | (f & mask);
    }

    /** Index of the bond set (0..63) of the bond, kept in the flag bits 24-29. */
    public int getSetSeq() {
        // The mask keeps bits 24-29 and the unsigned shift moves them down, so the result is
        // 0..63; flags 0x05000000 give set 5.
        return (flags & SET_MASK) >>> 24;
    }

    public boolean isBold() {
        return (flags & BOLD) != 0;
    }

    public boolean isHashed() {
        return (flags & HASHED) != 0;
    }

    /** Query string of a query bond, null when none. */
    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String querystr) {
        this.querystr = querystr;
    }

    /** A bond of the same type and flags between the two given atoms. */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        MolBond b = new MolBond(a1, a2, type);
        // The copy is not put into its atoms' bond lists; adding it to a graph does that.
        b.flags = flags;
        b.querystr = querystr;
        return b;
    }

    @Override
    public String toString() {
        return atom1 + (type == DOUBLE ? "=" : type == TRIPLE ? "#" : type == AROMATIC ? ":" : "-") + atom2;
    }
}
