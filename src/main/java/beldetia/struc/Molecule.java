package beldetia.struc;

import beldetia.formats.MolExporter;
import beldetia.struc.sgroup.SgroupAtom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A molecule: its graph, name, properties and S-groups.
 */
public class Molecule extends MoleculeGraph implements Cloneable {

    private String name = "";
    private final Map<String, String> properties = new LinkedHashMap<>();
    protected final List<Sgroup> sgroups = new ArrayList<>();
    /** Contracted abbreviation groups: their atom and the group's bonds, kept for expansion. */
    private final Map<SgroupAtom, List<MolBond>> contracted = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public String[] getPropertyKeys() {
        return properties.keySet().toArray(new String[0]);
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    public void addSgroup(Sgroup sg) {
        sgroups.add(sg);
    }

    /** The first S-group that holds the atom, null when none does. */
    public Sgroup findSgroupOf(MolAtom a) {
        for (Sgroup sg : sgroups) {
            if (sg.hasAtom(a)) {
                return sg;
            }
        }
        return null;
    }

    /**
     * Contracts each expanded abbreviation group (an S-group with a subscript): its atoms are
     * replaced by one SgroupAtom, placed where the first of them was, which takes over the bonds to
     * the rest of the molecule.
     */
    public void contractSgroups() {
        for (Sgroup sg : sgroups) {
            if (sg.getSubscript() == null || sg.getAtomCount() == 0 || sg.getAtom(0).parent != this) {
                continue;
            }
            SgroupAtom sga = new SgroupAtom(sg);
            MolAtom sa = sga;
            sa.setLocation(sg.getAtom(0).getLocation());
            int pos = atoms.size();
            for (int i = 0; i < sg.getAtomCount(); i++) {
                pos = Math.min(pos, atoms.indexOf(sg.getAtom(i)));
            }
            List<MolBond> saved = new ArrayList<>();
            for (MolBond b : new ArrayList<>(bonds)) {
                boolean in1 = sg.hasAtom(b.getAtom1()), in2 = sg.hasAtom(b.getAtom2());
                if (in1 || in2) {
                    saved.add(b);
                    bonds.remove(b);
                }
                if (in1 != in2) {
                    MolAtom out = in1 ? b.getAtom2() : b.getAtom1();
                    out.bonds.remove(b);
                    MolBond nb = new MolBond(out, sa, b.getType());
                    bonds.add(nb);
                    out.bonds.add(nb);
                    sa.bonds.add(nb);
                }
            }
            for (int i = 0; i < sg.getAtomCount(); i++) {
                atoms.remove(sg.getAtom(i));
                sg.getAtom(i).parent = null;
            }
            atoms.add(pos, sa);
            sa.parent = this;
            contracted.put(sga, saved);
        }
    }

    /** Expands the contracted abbreviation groups: their atoms and bonds come back in place of the SgroupAtom. */
    public void expandSgroups() {
        for (Map.Entry<SgroupAtom, List<MolBond>> e : contracted.entrySet()) {
            MolAtom sa = e.getKey();
            Sgroup sg = e.getKey().getSgroup();
            int pos = atoms.indexOf(sa);
            for (MolBond b : sa.bonds) {
                bonds.remove(b);
                b.getOtherAtom(sa).bonds.remove(b);
            }
            atoms.remove(pos);
            sa.parent = null;
            for (int i = 0; i < sg.getAtomCount(); i++) {
                atoms.add(pos + i, sg.getAtom(i));
                sg.getAtom(i).parent = this;
            }
            for (MolBond b : e.getValue()) {
                bonds.add(b);
                MolAtom out = sg.hasAtom(b.getAtom1()) ? b.getAtom2() : b.getAtom1();
                if (!sg.hasAtom(out)) {
                    out.bonds.add(b);
                }
            }
        }
        contracted.clear();
    }

    /** Shows the abbreviation groups contracted (true) or expanded (false). */
    public void setGUIContracted(boolean c) {
        if (c) {
            contractSgroups();
        } else {
            expandSgroups();
        }
    }

    /** Whether this molecule is a reaction. */
    public boolean isReaction() {
        return false;
    }

    /** A deep copy: atoms, bonds, name and properties. */
    public Molecule cloneMolecule() {
        Molecule m = new Molecule();
        copyTo(m);
        return m;
    }

    /** Copies this molecule into m. */
    public void copyTo(Molecule m) {
        copyGraphTo(m);
        m.name = name;
        m.properties.clear();
        m.properties.putAll(properties);
    }

    @Override
    public Object clone() {
        return cloneMolecule();
    }

    /**
     * Computes coordinates: 2 for a 2D layout, 3 for a 3D conformer.
     * @param dim the dimension
     * @param opts cleaning options, may be null
     */
    public void clean(int dim, String opts) {
        CDKConverter.clean(this, dim);
    }

    /** Aromatizes rings with a Hueckel electron count: their bonds become aromatic (type 4). */
    public void aromatize(int method) {
        CDKConverter.aromatize(this);
    }

    public void aromatize() {
        aromatize(0);
    }

    /** Turns aromatic bonds into alternating single and double bonds. */
    public void dearomatize() {
        CDKConverter.dearomatize(this);
    }

    /** The molecule in the given format, for example "smiles", "sdf", "mol". */
    public String toFormat(String fmt) {
        try {
            return MolExporter.exportToFormat(this, fmt);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return toFormat("smiles");
    }
}
