package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * The atom that stands for a contracted superatom S-group; its label is the group's name, shown
 * as leftName when the group is drawn to the left.
 */
public class SgroupAtom extends MolAtom {

    /** Atomic number of S-group atoms (pseudo atom). */
    public static final int SGROUP_ATNO = 136;

    private String leftName;
    private String rightName;
    private int labelCenter;

    public SgroupAtom() {
        // Every S-group atom carries the same pseudo atomic number, SGROUP_ATNO.
        super(SGROUP_ATNO);
    }

    public String getLeftName() {
        return leftName;
    }

    public void setLeftName(String s) {
        leftName = s;
    }

    public String getRightName() {
        return rightName;
    }

    public void setRightName(String s) {
        rightName = s;
        // The right name also becomes the alias string, which is the atom's shown label;
        // setLeftName does not touch it.
        setAliasstr(s);
    }

    /** Index of the label character placed at the atom position; -1 automatic, 0 not set. */
    public int getLabelCenter() {
        return labelCenter;
    }

    public void setLabelCenter(int c) {
        labelCenter = c;
    }
}
