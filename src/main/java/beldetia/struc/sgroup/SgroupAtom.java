package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

/**
 * The atom that stands for a contracted abbreviation (superatom) S-group in its molecule; it
 * shows the group's label, and may have the names the group is written with when it stands left
 * or right of its attachment.
 */
public class SgroupAtom extends MolAtom {

    private final Sgroup sgroup;
    private String leftName;
    private String rightName;

    /** The atom for the given abbreviation group, labelled with its subscript. */
    public SgroupAtom(Sgroup sgroup) {
        super(ANY);
        this.sgroup = sgroup;
        setAliasstr(sgroup.getSubscript());
    }

    /** The S-group this atom stands for. */
    public Sgroup getSgroup() {
        return sgroup;
    }

    public String getLeftName() {
        return leftName;
    }

    public void setLeftName(String leftName) {
        this.leftName = leftName;
    }

    public String getRightName() {
        return rightName;
    }

    public void setRightName(String rightName) {
        this.rightName = rightName;
    }
}
