package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An abbreviation (superatom) group: contracted, its atoms are replaced by one {@link SgroupAtom}
 * bonded to the outside atoms; expanded, its atoms are back in the molecule.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {

    /** Expansion states: the group is expanded or contracted. */
    public static final int XSTATE_EXPANDED = 1;
    public static final int XSTATE_CONTRACTED = 2;

    private final SgroupAtom superAtom = new SgroupAtom();
    private final List<MolBond> innerBonds = new ArrayList<>();
    private final List<MolBond> crossingBonds = new ArrayList<>();
    private int xstate = XSTATE_EXPANDED;

    public SuperatomSgroup(Molecule parent) {
        super(parent, 0);
    }

    public SgroupAtom getSuperAtom() {
        return superAtom;
    }

    @Override
    public void setSubscript(String s) {
        super.setSubscript(s);
        superAtom.setAliasstr(s);
    }

    public int getXState() {
        return xstate;
    }

    @Override
    public boolean isExpanded() {
        return xstate == XSTATE_EXPANDED;
    }

    /** Atoms of the group that bond to outside atoms, or carry an attachment flag. */
    public MolAtom[] getAttachAtoms() {
        List<MolAtom> l = new ArrayList<>();
        for (MolBond b : isExpanded() ? java.util.Arrays.asList(findCrossingBonds()) : crossingBonds) {
            l.add(hasAtom(b.getAtom1()) ? b.getAtom1() : b.getAtom2());
        }
        for (MolAtom a : atoms) {
            if (a.getAttach() != 0 && !l.contains(a)) {
                l.add(a);
            }
        }
        return l.toArray(new MolAtom[0]);
    }

    /** Replaces the atoms by the superatom at their center, bonded to the outside atoms. */
    @Override
    public void contract(int opts) {
        Molecule m = getParentMolecule();
        if (!isExpanded() || m == null || atoms.isEmpty()) {
            return;
        }
        innerBonds.clear();
        innerBonds.addAll(java.util.Arrays.asList(getSgroupGraph().getBondArray()));
        crossingBonds.clear();
        crossingBonds.addAll(java.util.Arrays.asList(findCrossingBonds()));
        double x = 0, y = 0, z = 0;
        for (MolAtom a : atoms) {
            x += a.getX() / atoms.size();
            y += a.getY() / atoms.size();
            z += a.getZ() / atoms.size();
        }
        superAtom.setXYZ(x, y, z);
        for (MolAtom a : atoms) {
            m.removeAtom(a);
        }
        m.add(superAtom);
        for (MolBond b : crossingBonds) {
            MolAtom out = hasAtom(b.getAtom1()) ? b.getAtom2() : b.getAtom1();
            m.add(b.cloneBond(superAtom, out));
        }
        xstate = XSTATE_CONTRACTED;
    }

    /** Puts the atoms and their bonds back in place of the superatom. */
    @Override
    public void expand(int opts) {
        Molecule m = getParentMolecule();
        if (isExpanded() || m == null) {
            return;
        }
        m.removeAtom(superAtom);
        for (MolAtom a : atoms) {
            m.add(a);
        }
        for (MolBond b : innerBonds) {
            m.add(b);
        }
        for (MolBond b : crossingBonds) {
            m.add(b);
        }
        xstate = XSTATE_EXPANDED;
    }

    @Override
    public Sgroup cloneSgroup(Molecule parent, Map<MolAtom, MolAtom> map) {
        SuperatomSgroup sg = new SuperatomSgroup(parent);
        copyTo(sg, map);
        sg.superAtom.setLeftName(superAtom.getLeftName());
        sg.superAtom.setRightName(superAtom.getRightName());
        sg.superAtom.setLabelCenter(superAtom.getLabelCenter());
        sg.superAtom.setAliasstr(superAtom.getAliasstr());
        return sg;
    }
}
