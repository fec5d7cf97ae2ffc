package beldetia.struc;

import beldetia.formats.MolExporter;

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

    /** Removes the S-groups; their atoms stay in the molecule. */
    public void ungroupSgroups() {
        sgroups.clear();
    }

    /** Whether the molecule has query features: '*' atoms, atom query properties or query bonds. */
    public boolean isQuery() {
        for (MolAtom a : atoms) {
            if ((a.getAtno() == MolAtom.ANY && a.getAliasstr() == null) || a.getQPropNames().length > 0
                    || a.hasQueryBonds()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the hydrogen atoms that are bonded to one heavy atom and carry no isotope, charge or
     * map; their neighbours get them back as implicit hydrogens.
     * @param flags which hydrogens to remove; every kind is removed
     */
    public void implicitizeHydrogens(int flags) {
        for (MolAtom a : getAtomArray()) {
            if (a.getAtno() == 1 && a.getMassno() == 0 && a.getCharge() == 0 && a.getAtomMap() == 0
                    && a.getBondCount() == 1 && a.getLigand(0).getAtno() != 1) {
                removeAtom(a);
            }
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

    /** A deep copy together with its document; a molecule of this model has no document besides itself. */
    public Molecule cloneMoleculeWithDocument() {
        return cloneMolecule();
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
