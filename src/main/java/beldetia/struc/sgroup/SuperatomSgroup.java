package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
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

    /**
     * One superatom object serves every contract and expand cycle, so references to it stay valid.
     */
    private final SgroupAtom superAtom = new SgroupAtom();
    /**
     * Both lists are filled by contract or setContracted and added back to the molecule by expand.
     * The crossing bonds join group atoms, not the superatom.
     */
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
        // The subscript is the group's name, so it also becomes the superatom's label.
        superAtom.setAliasstr(s);
    }

    public int getXState() {
        return xstate;
    }

    @Override
    public boolean isExpanded() {
        return xstate == XSTATE_EXPANDED;
    }

    /** Sorts the crossing bonds kept while contracted by the attachment number of their group atom. */
    public void sortXBonds() {
        // The key is the inner atom's attachment number, so bonds on atoms without one (0) sort
        // first.
        crossingBonds.sort((x, y) -> Integer.compare(innerAtom(x).getAttach(), innerAtom(y).getAttach()));
    }

    private MolAtom innerAtom(MolBond b) {
        // This expects one end in the group; when neither end is, atom2 is returned.
        return hasAtom(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
    }

    /** Atoms of the group that bond to outside atoms, or carry an attachment flag. */
    public MolAtom[] getAttachAtoms() {
        List<MolAtom> l = new ArrayList<>();
        // While expanded, the crossing bonds are found in the molecule. While contracted, the
        // stored ones are used, because the group atoms are out of the molecule.
        for (MolBond b : isExpanded() ? java.util.Arrays.asList(findCrossingBonds()) : crossingBonds) {
            // An atom with several crossing bonds is listed once per bond. Flagged atoms are added
            // only if they are not already listed.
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
        // Nothing happens when the group is already contracted, has no molecule or is empty. The
        // empty check also keeps the center from dividing by zero.
        if (!isExpanded() || m == null || atoms.isEmpty()) {
            return;
        }
        // The bonds are collected before any atom is removed, while the group graph and the
        // crossing bonds can still be read from the molecule.
        innerBonds.clear();
        innerBonds.addAll(java.util.Arrays.asList(getSgroupGraph().getBondArray()));
        crossingBonds.clear();
        crossingBonds.addAll(java.util.Arrays.asList(findCrossingBonds()));
        double x = 0, y = 0, z = 0;
        // The center is the mean position. For example, atoms at x 0 and 2 put the superatom at x
        // 1.
        for (MolAtom a : atoms) {
            x += a.getX() / atoms.size();
            y += a.getY() / atoms.size();
            z += a.getZ() / atoms.size();
        }
        superAtom.setXYZ(x, y, z);
        // Numbering uses the crossing bonds in the order they were found, before the atoms leave
        // the molecule.
        numberAttachAtoms();
        for (MolAtom a : atoms) {
            m.removeAtom(a);
        }
        m.add(superAtom);
        for (MolBond b : crossingBonds) {
            MolAtom out = hasAtom(b.getAtom1()) ? b.getAtom2() : b.getAtom1();
            // New bonds join the superatom to the outside atoms. The original crossing bonds are
            // kept for expand.
            m.add(b.cloneBond(superAtom, out));
        }
        xstate = XSTATE_CONTRACTED;
    }

    /**
     * Gives the group atoms of the crossing bonds that have no attachment number one: 1 for the
     * first, 2 for the second, 3 when one atom has both.
     */
    private void numberAttachAtoms() {
        MolAtom[] at = new MolAtom[crossingBonds.size()];
        for (int i = 0; i < at.length; i++) {
            MolBond b = crossingBonds.get(i);
            at[i] = hasAtom(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
        }
        // One atom holding both of two crossing bonds gets 3, which the bit test in setContracted
        // reads as both the first and the second attachment.
        if (at.length == 2 && at[0] == at[1] && at[0].getAttach() == 0) {
            at[0].setAttach(3);
        }
        // Only the first two crossing bonds are numbered, and an atom that already has a number
        // keeps it. For example, bonds on atoms A and B give A 1 and B 2.
        for (int i = 0; i < at.length && i < 2; i++) {
            if (at[i].getAttach() == 0) {
                at[i].setAttach(i + 1);
            }
        }
    }

    /**
     * Makes the group contracted as read from a file: the placeholder atom of the molecule stands
     * for the group; it is replaced by the superatom. Its bonds become the crossing bonds of the
     * group atoms with attachment numbers 1 and 2 (3 for both), in the order of the bonds.
     * @param placeholder the atom of the parent molecule standing for the group
     * @param groupAtoms the group's atoms, in no molecule
     * @param groupBonds the bonds between them, not linked to the atoms
     */
    public void setContracted(MolAtom placeholder, MolAtom[] groupAtoms, MolBond[] groupBonds) {
        Molecule m = getParentMolecule();
        atoms.clear();
        innerBonds.clear();
        crossingBonds.clear();
        for (MolAtom a : groupAtoms) {
            add(a);
        }
        innerBonds.addAll(java.util.Arrays.asList(groupBonds));
        superAtom.setXYZ(placeholder.getX(), placeholder.getY(), placeholder.getZ());
        // The placeholder's bonds are read before it is removed, keeping their order and their
        // outside atoms.
        MolBond[] outside = new MolBond[placeholder.getBondCount()];
        for (int i = 0; i < outside.length; i++) {
            outside[i] = placeholder.getBond(i);
        }
        m.removeAtom(placeholder);
        m.add(superAtom);
        for (int i = 0; i < outside.length; i++) {
            MolAtom out = outside[i].getOtherAtom(placeholder);
            MolAtom in = null;
            for (MolAtom a : groupAtoms) {
                // For the first two bonds, attachment numbers are tested as bits with mask i + 1,
                // so 3 matches both. A lone group atom without a number takes the first bond. When
                // several atoms match, the last one wins.
                if ((a.getAttach() & (i + 1)) != 0 || (in == null && i == 0 && a.getAttach() == 0 && groupAtoms.length == 1)) {
                    in = a;
                }
            }
            // With no match the bond goes to the first group atom, so an empty groupAtoms throws
            // here when the placeholder has bonds.
            if (in == null) {
                in = groupAtoms[0];
            }
            // Each outside bond is cloned twice: once to the group atom, kept for expand, and once
            // to the superatom in the molecule.
            crossingBonds.add(outside[i].cloneBond(in, out));
            m.add(outside[i].cloneBond(superAtom, out));
        }
        xstate = XSTATE_CONTRACTED;
    }

    /** The group's atoms and the bonds between them; the inner bonds kept while contracted. */
    @Override
    public MoleculeGraph getSgroupGraph() {
        // Expanded, the graph comes from the molecule. Contracted, it is built from the stored
        // atoms and inner bonds.
        if (isExpanded()) {
            return super.getSgroupGraph();
        }
        SelectionMolecule g = new SelectionMolecule();
        for (MolAtom a : atoms) {
            g.addSelected(a);
        }
        for (MolBond b : innerBonds) {
            g.addSelected(b);
        }
        if (getParentMolecule() != null) {
            // The selection takes the molecule's dimension so its coordinates are read the same
            // way.
            g.setDim(getParentMolecule().getDim());
        }
        return g;
    }

    /** Puts the atoms and their bonds back in place of the superatom. */
    @Override
    public void expand(int opts) {
        Molecule m = getParentMolecule();
        // Nothing happens when the group is already expanded or has no molecule.
        if (isExpanded() || m == null) {
            return;
        }
        m.removeAtom(superAtom);
        // Atoms are added before the bonds that join them. Attachment numbers given on contraction
        // stay on the atoms.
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
        // A contracted group's atoms are in no molecule, so the caller's map lacks them. They are
        // cloned into gmap, and gmap entries override the caller's map.
        if (!isExpanded()) {
            Map<MolAtom, MolAtom> gmap = new HashMap<>(map);
            for (MolAtom a : atoms) {
                gmap.put(a, a.cloneAtom());
            }
            for (MolBond b : innerBonds) {
                sg.innerBonds.add(b.cloneBond(gmap.get(b.getAtom1()), gmap.get(b.getAtom2())));
            }
            for (MolBond b : crossingBonds) {
                sg.crossingBonds.add(b.cloneBond(gmap.get(b.getAtom1()), gmap.get(b.getAtom2())));
            }
            // The caller cloned the superatom as a plain atom. That copy is replaced by the new
            // group's own superatom, which takes its position and its bonds to the ligands.
            MolAtom copy = map.get(superAtom);
            if (copy != null) {
                sg.superAtom.setXYZ(copy.getX(), copy.getY(), copy.getZ());
                // The ligands are read from the copy before it is removed.
                for (MolAtom l : copy.getLigands()) {
                    parent.add(copy.getBondTo(l).cloneBond(sg.superAtom, l));
                }
                parent.removeAtom(copy);
                parent.add(sg.superAtom);
            }
            sg.xstate = xstate;
            // Group membership is then copied through gmap, so the copy holds the cloned group
            // atoms.
            map = gmap;
        }
        copyTo(sg, map);
        sg.superAtom.setLeftName(superAtom.getLeftName());
        sg.superAtom.setRightName(superAtom.getRightName());
        sg.superAtom.setLabelCenter(superAtom.getLabelCenter());
        // The alias is set last because setRightName overwrites it; this restores the source's
        // alias exactly.
        sg.superAtom.setAliasstr(superAtom.getAliasstr());
        return sg;
    }
}
