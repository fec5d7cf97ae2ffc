package beldetia.struc;

import beldetia.core.util.BondTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Atoms and the bonds between them, with the graph queries the program uses (connection table,
 * rings, fragments) and the coordinate dimension.
 */
public class MoleculeGraph implements Serializable {

    protected final List<MolAtom> atoms = new ArrayList<>();
    protected final List<MolBond> bonds = new ArrayList<>();
    private int dim;
    /**
     * Transient: the document link is not serialized and is null after deserialization.
     */
    private transient MDocument document;

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolAtom[] getAtomArray() {
        // The array is a snapshot; later adds and removes do not change it.
        return atoms.toArray(new MolAtom[0]);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolBond[] getBondArray() {
        return bonds.toArray(new MolBond[0]);
    }

    public int indexOf(MolAtom a) {
        return atoms.indexOf(a);
    }

    public int indexOf(MolBond b) {
        return bonds.indexOf(b);
    }

    /** Whether the structure, with its components, has no atoms. */
    public boolean isEmpty() {
        return getGraphUnion().atoms.isEmpty();
    }

    public void add(MolAtom a) {
        atoms.add(a);
        a.parent = this;
    }

    /** Adds a bond between two atoms of this graph and updates their implicit hydrogens. */
    public void add(MolBond b) {
        // Each end atom gets the bond appended to its own bond list, then both have their implicit
        // hydrogens recomputed.
        bonds.add(b);
        b.getAtom1().bonds.add(b);
        b.getAtom2().bonds.add(b);
        b.getAtom1().valenceCheck();
        b.getAtom2().valenceCheck();
    }

    public void removeBond(MolBond b) {
        bonds.remove(b);
        b.getAtom1().bonds.remove(b);
        b.getAtom2().bonds.remove(b);
        b.getAtom1().valenceCheck();
        b.getAtom2().valenceCheck();
    }

    /** Removes the atom with its bonds. */
    public void removeAtom(MolAtom a) {
        // Iterates over a copy because removeBond removes each bond from a.bonds.
        for (MolBond b : new ArrayList<>(a.bonds)) {
            removeBond(b);
        }
        atoms.remove(a);
        a.parent = null;
    }

    public void removeAtom(int i) {
        removeAtom(atoms.get(i));
    }

    /** Removes all atoms and bonds. */
    public void clear() {
        // Each atom is detached and its bond list emptied, so no removed atom still points at this
        // graph.
        for (MolAtom a : atoms) {
            a.parent = null;
            a.bonds.clear();
        }
        atoms.clear();
        bonds.clear();
        dim = 0;
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    /** The document holding this graph, null when none. */
    public MDocument getDocument() {
        return document;
    }

    void setDocument(MDocument doc) {
        document = doc;
    }

    /**
     * Parity of the i-th atom as read from a file: 0 none, 1 odd, 2 even, 3 either. It is kept
     * for structures without coordinates.
     */
    public int getParity(int i) {
        return atoms.get(i).parity;
    }

    public void setParity(int i, int p) {
        atoms.get(i).parity = p;
    }

    /**
     * All atoms and bonds of this graph and its parts (reaction components, R-group members)
     * as one graph; the atoms keep their parents.
     */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    /** A graph that lists the atoms and bonds of the given graphs without taking them over. */
    static MoleculeGraph union(List<? extends MoleculeGraph> parts) {
        MoleculeGraph u = new MoleculeGraph();
        for (MoleculeGraph g : parts) {
            MoleculeGraph gu = g.getGraphUnion();
            u.atoms.addAll(gu.atoms);
            u.bonds.addAll(gu.bonds);
            // Mixing 2D and 3D parts gives dimension 3. The atoms keep their parents because they
            // are not added through add.
            u.dim = Math.max(u.dim, gu.dim);
        }
        return u;
    }

    /** Whether an atom belongs to an atom set other than set 0. */
    public boolean hasAtomSet() {
        for (MolAtom a : getGraphUnion().atoms) {
            if (a.getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether a bond belongs to a bond set other than set 0. */
    public boolean hasBondSet() {
        for (MolBond b : getGraphUnion().bonds) {
            if (b.getSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether an atom has an extra label in a set other than set 0. */
    public boolean hasExtraLabelSet() {
        for (MolAtom a : getGraphUnion().atoms) {
            if (a.getExtraLabelSetSeq() != 0) {
                return true;
            }
        }
        return false;
    }

    /** Runs the valence check on every atom, setting implicit hydrogen counts and valence errors. */
    public void valenceCheck() {
        for (MolAtom a : atoms) {
            a.valenceCheck();
        }
    }

    /** Connection table: for each atom the indexes of its neighbours in bond order. */
    public int[][] getCtab() {
        int[][] ctab = new int[atoms.size()][];
        for (int i = 0; i < ctab.length; i++) {
            MolAtom a = atoms.get(i);
            ctab[i] = new int[a.getBondCount()];
            for (int j = 0; j < ctab[i].length; j++) {
                // A neighbour not in this graph's atom list gives -1.
                ctab[i][j] = atoms.indexOf(a.getLigand(j));
            }
        }
        return ctab;
    }

    public BondTable getBondTable() {
        return new BondTable(this);
    }

    /** Smallest set of smallest rings, each as the atom indexes along the ring. */
    public int[][] getSSSR() {
        int[][] paths = org.openscience.cdk.graph.Cycles.sssr(CDKConverter.toCDK(this)).paths();
        int[][] rings = new int[paths.length][];
        for (int i = 0; i < paths.length; i++) {
            // CDK gives each ring as a closed path with the first atom repeated at the end;
            // dropping it leaves a six-membered ring with 6 indexes, not 7.
            rings[i] = java.util.Arrays.copyOf(paths[i], paths[i].length - 1);
        }
        return rings;
    }

    /** Fragment (connected component) id of each atom, numbered from 0. */
    public int[] findFrags() {
        int[] frag = new int[atoms.size()];
        // -1 marks atoms not yet reached. Each unreached atom starts a breadth-first search that
        // gives its whole component the next id, so ids follow the lowest atom index: for bonds
        // 0-2 and 1-3, atoms 0..3 get 0, 1, 0, 1.
        java.util.Arrays.fill(frag, -1);
        int n = 0;
        int[][] ctab = getCtab();
        for (int i = 0; i < frag.length; i++) {
            if (frag[i] >= 0) {
                continue;
            }
            java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
            queue.add(i);
            frag[i] = n;
            while (!queue.isEmpty()) {
                for (int j : ctab[queue.poll()]) {
                    if (frag[j] < 0) {
                        frag[j] = n;
                        queue.add(j);
                    }
                }
            }
            n++;
        }
        return frag;
    }

    public int getFragCount() {
        // Starting at -1 gives an empty graph 0 fragments.
        int max = -1;
        for (int f : findFrags()) {
            max = Math.max(max, f);
        }
        return max + 1;
    }

    /** Sum of the atom charges. */
    public int getTotalCharge() {
        int q = 0;
        for (MolAtom a : atoms) {
            q += a.getCharge();
        }
        return q;
    }

    /** Molecular mass, implicit hydrogens included. */
    public double getMass() {
        double hmass = new MolAtom(1).getMass();
        double m = 0;
        for (MolAtom a : atoms) {
            // Explicit hydrogen atoms count by their own mass; each implicit one adds one hydrogen
            // mass.
            m += a.getMass() + a.getImplicitHcount() * hmass;
        }
        return m;
    }

    public boolean hasImplicitH() {
        for (MolAtom a : atoms) {
            if (a.getImplicitHcount() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Copies the atoms and bonds of this graph into g, which is cleared first; each atom keeps its bond order. */
    protected void copyGraphTo(MoleculeGraph g) {
        g.clear();
        for (MolAtom a : atoms) {
            g.atoms.add(a.cloneAtom());
            // The parent is set directly, not through add.
            g.atoms.get(g.atoms.size() - 1).parent = g;
        }
        Map<MolBond, MolBond> copies = new HashMap<>();
        for (MolBond b : bonds) {
            MolBond c = b.cloneBond(g.atoms.get(indexOf(b.getAtom1())), g.atoms.get(indexOf(b.getAtom2())));
            // Bonds go straight into the list, skipping add, so no valence check runs on the copy;
            // the atoms' bond lists are filled below.
            g.bonds.add(c);
            copies.put(b, c);
        }
        // Each copied atom gets its bonds in the same order as the source atom's bond list.
        for (int i = 0; i < atoms.size(); i++) {
            for (MolBond b : atoms.get(i).bonds) {
                // A bond of an atom that is not in this graph's bond list has no copy and is left
                // out.
                if (copies.containsKey(b)) {
                    g.atoms.get(i).bonds.add(copies.get(b));
                }
            }
        }
        // Set last because g.clear() reset it to 0.
        g.dim = dim;
    }
}
