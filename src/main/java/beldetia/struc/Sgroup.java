package beldetia.struc;

import beldetia.struc.graphics.MBracket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of atoms of a molecule with a meaning of its own (abbreviation, repeating unit, data).
 * Types: 0 superatom, 1 multiple, 2 SRU, 3 monomer, 4 mer, 5 copolymer, 6 crosslink,
 * 7 modification, 8 mixture, 9 formulation, 10 data, 11 any polymer, 12 generic, 13 component,
 * 14 multicenter, 15 graft.
 */
public class Sgroup implements Serializable {

    protected final List<MolAtom> atoms = new ArrayList<>();
    private final List<Sgroup> children = new ArrayList<>();
    private final ArrayList<MBracket> brackets = new ArrayList<>();
    private int type;
    private int subType;
    private String subscript = "";
    private int chargeLocation;
    private Molecule parentMol;
    private Sgroup parentSgroup;

    public Sgroup() {
        // Defaults to type 12 (generic) with no parent molecule.
        this(null, 12);
    }

    /**
     * @param parent the molecule the group belongs to, may be null
     * @param type the S-group type
     */
    public Sgroup(Molecule parent, int type) {
        this.parentMol = parent;
        this.type = type;
    }

    public void add(MolAtom a) {
        // Duplicates are not checked; removeAtom removes only one occurrence.
        atoms.add(a);
    }

    public void removeAtom(MolAtom a) {
        atoms.remove(a);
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

    public int getType() {
        return type;
    }

    /** Copolymer subtype: 0 none, 1 alternating, 2 random, 3 block. */
    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    /** The label shown at the bracket, empty when none. */
    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String s) {
        subscript = s == null ? "" : s;
    }

    /** Where the charge of the group is shown: 0 on the bracket, 1 on the atoms. */
    public int getChargeLocation() {
        return chargeLocation;
    }

    public void setChargeLocation(int chargeLocation) {
        this.chargeLocation = chargeLocation;
    }

    public Molecule getParentMolecule() {
        return parentMol;
    }

    void setParentMolecule(Molecule m) {
        parentMol = m;
    }

    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    /** Adds a child group; the child's parent becomes this group. */
    public void addChildSgroup(Sgroup sg) {
        // The child is listed only once, but its parent link is set even when it was already
        // listed.
        if (!children.contains(sg)) {
            children.add(sg);
        }
        sg.parentSgroup = this;
    }

    public void removeChildSgroup(Sgroup sg) {
        children.remove(sg);
        // The parent link is cleared only if it points to this group.
        if (sg.parentSgroup == this) {
            sg.parentSgroup = null;
        }
    }

    public int getChildSgroupCount() {
        return children.size();
    }

    public Sgroup getChildSgroup(int i) {
        return children.get(i);
    }

    public void addBracket(MBracket b) {
        brackets.add(b);
    }

    public int getBracketCount() {
        return brackets.size();
    }

    public ArrayList<MBracket> getBrackets() {
        // Returns the live list, so changes made through it change this group's brackets.
        return brackets;
    }

    /** Whether the group is drawn with brackets: all types except superatom, data and multicenter. */
    public boolean isBracketed() {
        // Types 0 (superatom), 10 (data) and 14 (multicenter) are drawn without brackets.
        return type != 0 && type != 10 && type != 14;
    }

    /** The atoms of the group and the bonds between them as a graph; the atoms keep their parent. */
    public MoleculeGraph getSgroupGraph() {
        MoleculeGraph g = new MoleculeGraph();
        g.atoms.addAll(atoms);
        for (MolAtom a : atoms) {
            for (MolBond b : a.bonds) {
                // A bond between two group atoms appears in the lists of both atoms. Taking it
                // only from its first atom's side adds it once.
                if (b.getAtom1() == a && atoms.contains(b.getAtom2())) {
                    g.bonds.add(b);
                }
            }
        }
        if (parentMol != null) {
            // The dimension is copied only when the group has a parent molecule; otherwise the
            // graph keeps its default.
            g.setDim(parentMol.getDim());
        }
        return g;
    }

    /** Bonds between an atom of the group and an atom outside it. */
    public MolBond[] findCrossingBonds() {
        List<MolBond> l = new ArrayList<>();
        for (MolAtom a : atoms) {
            for (MolBond b : a.bonds) {
                // Only one end of such a bond is in the group, so each crossing bond is collected
                // once.
                if (!atoms.contains(b.getOtherAtom(a))) {
                    l.add(b);
                }
            }
        }
        return l.toArray(new MolBond[0]);
    }

    /** Copies the common fields into the group made for a clone, mapping atoms with the given map. */
    protected void copyTo(Sgroup sg, java.util.Map<MolAtom, MolAtom> map) {
        // Type and parent molecule come from the new group's constructor. Children and the parent
        // group are not carried over.
        for (MolAtom a : atoms) {
            MolAtom c = map.get(a);
            // An atom missing from the map is kept as the original atom, shared with this group.
            sg.atoms.add(c != null ? c : a);
        }
        sg.subType = subType;
        sg.subscript = subscript;
        sg.chargeLocation = chargeLocation;
        // The list is new, but the bracket objects are the same ones this group holds.
        sg.brackets.addAll(brackets);
    }

    /** A copy of the group for the given molecule, its atoms mapped through map. */
    public Sgroup cloneSgroup(Molecule parent, java.util.Map<MolAtom, MolAtom> map) {
        Sgroup sg = new Sgroup(parent, type);
        copyTo(sg, map);
        return sg;
    }
}
