package beldetia.struc;

import beldetia.formats.MolExporter;

import java.io.IOException;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A molecule: its graph, name, properties and S-groups.
 */
public class Molecule extends MoleculeGraph implements Cloneable {

    private String name = "";
    private MPropertyContainer properties = new MPropertyContainer();
    protected final List<Sgroup> sgroups = new ArrayList<>();
    private boolean absStereo;
    private boolean guiContracted;
    private String inputFormat;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // A null name is stored as the empty string, so getName never returns null.
        this.name = name == null ? "" : name;
    }

    /** The property as text, null when it is not set. */
    public String getProperty(String key) {
        MProp p = properties.get(key);
        return p == null ? null : p.convertToString(null, 0);
    }

    /** Sets a string property; a null value removes it. */
    public void setProperty(String key, String value) {
        properties.set(key, value == null ? null : new MStringProp(value));
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public String[] getPropertyKeys() {
        return properties.getKeys();
    }

    /** The typed properties of the molecule. */
    public MPropertyContainer properties() {
        return properties;
    }

    /** Whether a property refers back to this molecule; string and number properties never do. */
    public boolean hasSelfReferringProperty() {
        for (int i = 0; i < properties.size(); i++) {
            if (properties.isSelfReference(properties.get(properties.getKey(i)))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the stereo of the molecule is absolute (the chiral flag). */
    public boolean isAbsStereo() {
        return absStereo;
    }

    public void setAbsStereo(boolean absStereo) {
        this.absStereo = absStereo;
    }

    /** The format the molecule was read from, null when not read. */
    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String fmt) {
        inputFormat = fmt;
    }

    /**
     * Empties the molecule before a file is read into it: atoms, bonds, S-groups, name and
     * properties go; the input format is remembered.
     */
    public void clearForImport(String fmt) {
        // clear() also resets the dimension to 0.
        clear();
        sgroups.clear();
        name = "";
        // A new container replaces the old one, so a container got earlier from properties() no
        // longer belongs to this molecule.
        properties = new MPropertyContainer();
        absStereo = false;
        guiContracted = false;
        inputFormat = fmt;
    }

    /** Ends the import of n atoms: the atom and bond lists keep only the room they need. */
    public void endReuse(int n) {
        ((ArrayList<MolAtom>) atoms).trimToSize();
        ((ArrayList<MolBond>) bonds).trimToSize();
    }

    /**
     * Sets the dimension from the coordinates when none was given: 3 when an atom has a
     * nonzero z, 2 when an atom has a nonzero x or y.
     */
    public void revalidateCoordDependentProps() {
        // Dimension 0 means unset; a set dimension is left alone, and all-zero coordinates keep 0.
        if (getDim() != 0) {
            return;
        }
        for (MolAtom a : atoms) {
            // A nonzero z decides at once. A nonzero x or y only sets 2 and the scan goes on, so
            // atoms (1,0,0) then (0,0,2) give 3.
            if (a.getZ() != 0) {
                setDim(3);
                return;
            }
            if (a.getX() != 0 || a.getY() != 0) {
                setDim(2);
            }
        }
    }

    /** Whether the expandable groups are shown contracted in the editor. */
    public boolean isGUIContracted() {
        return guiContracted;
    }

    public void setGUIContracted(boolean b) {
        guiContracted = b;
    }

    /** Expands every expandable S-group (abbreviations) into its atoms. */
    public void expandSgroups() {
        // Iterates over a copy so that expanding, if it changes the S-group list, does not break
        // the loop.
        for (Sgroup sg : new ArrayList<>(sgroups)) {
            if (sg instanceof Expandable && !((Expandable) sg).isExpanded()) {
                ((Expandable) sg).expand(0);
            }
        }
    }

    /** Contracts every expandable S-group (abbreviations) into its superatom. */
    public void contractSgroups() {
        for (Sgroup sg : new ArrayList<>(sgroups)) {
            if (sg instanceof Expandable && ((Expandable) sg).isExpanded()) {
                ((Expandable) sg).contract(0);
            }
        }
    }

    /** Puts the crossing bonds of each abbreviation group in the order of their attachment numbers. */
    public void sortSgroupXBonds() {
        for (Sgroup sg : sgroups) {
            if (sg instanceof SuperatomSgroup) {
                ((SuperatomSgroup) sg).sortXBonds();
            }
        }
    }

    public int indexOf(Sgroup sg) {
        return sgroups.indexOf(sg);
    }

    public void removeSgroup(Sgroup sg) {
        sgroups.remove(sg);
    }

    /** The residue symbol of a residue type code, null when unknown. */
    public static String residueSymbolOf(int type) {
        return MolAtom.residueSymbolOf(type);
    }

    /** A deep copy that also copies the document holding the molecule, with the copy in its place. */
    public Molecule cloneMoleculeWithDocument() {
        Molecule m = cloneMolecule();
        if (getDocument() != null) {
            Map<MolAtom, MolAtom> map = new HashMap<>();
            // cloneMolecule keeps the atom order, so atom i here maps to atom i of the copy.
            for (int i = 0; i < atoms.size() && i < m.atoms.size(); i++) {
                map.put(atoms.get(i), m.atoms.get(i));
            }
            getDocument().cloneWithMain(m, map);
        }
        return m;
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    public void addSgroup(Sgroup sg) {
        // No duplicate check: adding the same S-group twice lists it twice.
        sgroups.add(sg);
        sg.setParentMolecule(this);
    }

    /** The first S-group that holds the atom, or whose superatom it is; null when none. */
    public Sgroup findSgroupOf(MolAtom a) {
        for (Sgroup sg : sgroups) {
            if (sg.hasAtom(a) || sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).getSuperAtom() == a) {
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
            // A '*' atom with an alias string does not count as a query atom.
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
        // Loops over an array copy because removeAtom shrinks the atom list.
        for (MolAtom a : getAtomArray()) {
            // A hydrogen bonded to another hydrogen stays, so H2 keeps both atoms. Removing the
            // bond runs the valence check on the neighbour, which gives it the implicit hydrogen.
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

    /** Copies this molecule into m. */
    public void copyTo(Molecule m) {
        copyGraphTo(m);
        m.name = name;
        // The container is cloned, not shared with the copy.
        m.properties = (MPropertyContainer) properties.clone();
        m.absStereo = absStereo;
        m.guiContracted = guiContracted;
        m.inputFormat = inputFormat;
        m.sgroups.clear();
        Map<MolAtom, MolAtom> map = new HashMap<>();
        // copyGraphTo keeps the atom order, so atom i here maps to atom i of m.
        for (int i = 0; i < atoms.size(); i++) {
            map.put(atoms.get(i), m.atoms.get(i));
        }
        Map<Sgroup, Sgroup> sgmap = new HashMap<>();
        for (Sgroup sg : sgroups) {
            Sgroup c = sg.cloneSgroup(m, map);
            sgmap.put(sg, c);
            m.addSgroup(c);
        }
        // Parent links are set in a second pass, once every clone exists, since a child may come
        // before its parent in the list. A parent that is not an S-group of this molecule is left
        // out.
        for (Sgroup sg : sgroups) {
            if (sg.getParentSgroup() != null && sgmap.containsKey(sg.getParentSgroup())) {
                sgmap.get(sg.getParentSgroup()).addChildSgroup(sgmap.get(sg));
            }
        }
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

    /**
     * Aromatizes rings with a Hueckel electron count: their bonds become aromatic (type 4). Method 1
     * (basic) counts no double bond out of the ring; 0 (general) follows the Daylight model.
     */
    public void aromatize(int method) {
        CDKConverter.aromatize(this, method);
    }

    public void aromatize() {
        // Uses the general method 0.
        aromatize(0);
    }

    /** Turns aromatic bonds into alternating single and double bonds. */
    public void dearomatize() {
        CDKConverter.dearomatize(this);
    }

    /** The molecule in the given format, for example "smiles", "sdf", "mol", "cml", "mrv". */
    public String toFormat(String fmt) {
        try {
            return MolExporter.exportToFormat(this, fmt);
        } catch (IOException e) {
            // The checked IOException becomes an unchecked IllegalArgumentException, so toString
            // needs no try block.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        // Exports SMILES, so it throws IllegalArgumentException when the export fails.
        return toFormat("smiles");
    }
}
