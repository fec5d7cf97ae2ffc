package beldetia.struc;

import beldetia.core.calculations.ValenceCheck;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.interfaces.IIsotope;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An atom of a molecule graph: element, charge, isotope, coordinates, hydrogen counts and its bonds.
 */
public class MolAtom implements Serializable {

    /** Atomic number of the '*' (any atom) pseudo atom. */
    public static final int ANY = 130;

    /** Oxidation states by atomic number for the elements whose valence check falls back on them. */
    private static final Map<Integer, int[]> OXSTATES = new HashMap<>();

    static {
        // Entries are separated by ';'. Each holds an atomic number, ':', then its states
        // separated by ','. For example "6:2,4" maps 6 to {2, 4}.
        String table = "1:1;3:1;4:2;5:3;6:2,4;7:3,5;8:2;9:1;11:1;12:2;13:3;14:4;15:3,5;16:2,4,6;17:1,3,5,7;"
                + "19:1;20:2;31:1,3;32:2,4;33:3,5;34:2,4,6;35:1,3,5,7;37:1;38:2;49:1,3;50:2,4;51:3,5;"
                + "52:2,4,6;53:1,3,5,7;55:1;56:2;81:1,3;82:2,4;83:3,5;84:2,4,6;85:1,3,5,7";
        // Runs once at class load; a malformed entry would make class initialization fail.
        for (String entry : table.split(";")) {
            String[] kv = entry.split(":");
            String[] states = kv[1].split(",");
            int[] s = new int[states.length];
            for (int i = 0; i < s.length; i++) {
                s[i] = Integer.parseInt(states[i]);
            }
            OXSTATES.put(Integer.parseInt(kv[0]), s);
        }
    }

    private int atno;
    private int charge;
    private int massno;
    private int radical;
    private int implicitH;
    private int flags;
    /**
     * -1 means no valence property was given.
     */
    private int valenceProp = -1;
    private boolean valenceError;
    private int atomMap;
    private int attach;
    private double x, y, z;
    private String aliasstr;
    private String extraLabel;
    private String querystr;
    private int electronProp;
    private int setSeq;
    private int extraLabelSetSeq;
    /**
     * 1..1 for an ordinary atom; link nodes set a range.
     */
    private int minRep = 1;
    private int maxRep = 1;
    /**
     * Both outer ligands stay unset (-1) until setLinkNodeOuterAtom is called.
     */
    private final int[] linkNodeOuter = {-1, -1};
    private int[] list;
    private int reactionStereo;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private boolean specIsotopeSymbolPreferred;
    private int residueType;
    private int residueSeq;
    private int residueAtomId;
    private int rgroup;
    private int rgroupAttachmentPointOrder;
    private BicycloStereoDescriptor[] bicycloStereo;
    int parity;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    /**
     * Null for a free atom; valenceCheckIfParent then skips the check.
     */
    MoleculeGraph parent;
    /**
     * The order of this list is the ligand order used by getLigand and by the link-node outer-atom
     * indexes.
     */
    final List<MolBond> bonds = new ArrayList<>();
    private final Map<String, Object> qprops = new LinkedHashMap<>();

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y, double z) {
        this(atno);
        setXYZ(x, y, z);
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
        // A new element changes the allowed valences, so the hydrogen count and the valence error
        // are refreshed, but only inside a graph.
        valenceCheckIfParent();
    }

    public String getSymbol() {
        return symbolOf(atno);
    }

    public static String symbolOf(int atno) {
        // Checked before the periodic table lookup, since 130 is not an element.
        if (atno == ANY) {
            return "*";
        }
        return PeriodicSystem.element(atno).symbol();
    }

    /** Atomic number of an element symbol, 0 when unknown. */
    public static int numOf(String symbol) {
        if ("*".equals(symbol)) {
            return ANY;
        }
        return org.openscience.cdk.config.Elements.ofString(symbol).number();
    }

    public static int numoxstatesOf(int atno) {
        // 0 for atomic numbers with no entry in the table.
        int[] s = OXSTATES.get(atno);
        return s == null ? 0 : s.length;
    }

    public static int oxstateOf(int atno, int i) {
        // Callers check numoxstatesOf first. An atomic number without an entry throws
        // NullPointerException, and i must be below the count.
        return OXSTATES.get(atno)[i];
    }

    /** Pauling electronegativity times 10 (25.5 for carbon), 0 when unknown. */
    public static double electronegOf(int atno) {
        return 10 * PeriodicSystem.getElectronegativity(atno);
    }

    public static int getRow(int atno) {
        return PeriodicSystem.getRow(atno);
    }

    public int getCharge() {
        return charge;
    }

    /** Sets the charge and marks it as set (flag 0x10000), so that the valence check keeps it. */
    public void setCharge(int charge) {
        this.charge = charge;
        // The flag is set even for a charge of 0, so an explicit zero is kept apart from an unset
        // charge.
        flags |= 0x10000;
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(int massno) {
        this.massno = massno;
    }

    /** Mass of the atom: the isotope's exact mass when a mass number is set, else the natural mass. */
    public double getMass() {
        try {
            Isotopes isotopes = Isotopes.getInstance();
            // An isotope unknown to CDK, or one with no exact mass, falls back on the natural
            // mass.
            if (massno > 0) {
                IIsotope iso = isotopes.getIsotope(getSymbol(), massno);
                if (iso != null && iso.getExactMass() != null) {
                    return iso.getExactMass();
                }
            }
            // Only 1..118 have natural masses; ANY and the other codes above 118 weigh 0.
            return atno > 0 && atno < 119 ? isotopes.getNaturalMass(atno) : 0;
        } catch (IOException e) {
            // Isotopes.getInstance reads its data and may throw IOException, which is wrapped here
            // as unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Number of unpaired electrons: the low two bits of the radical code. */
    public int getRadicalCount() {
        // For example 10 gives 2 and 7 gives 3. The bits above them separate the singlet, doublet,
        // triplet and quartet forms.
        return radical & 3;
    }

    /**
     * The radical code: 0 none, 1 monovalent, 2 divalent, 3 trivalent, 6 divalent singlet,
     * 10 divalent triplet, 7 trivalent doublet, 11 trivalent quartet.
     */
    public int getRadical() {
        return radical;
    }

    public void setRadical(int radical) {
        this.radical = radical;
    }

    public void setRadicalCount(int radical) {
        this.radical = radical;
    }

    public int getImplicitHcount() {
        return implicitH;
    }

    public void setImplicitHcount(int implicitH) {
        this.implicitH = implicitH;
    }

    /** Number of hydrogen atoms bonded to this atom as real atoms. */
    public int getExplicitHcount() {
        int n = 0;
        // Counts bonds, not bond orders: a hydrogen on a double bond counts once. Hydrogens in the
        // implicit count are not included.
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this).getAtno() == 1) {
                n++;
            }
        }
        return n;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /** Sets the bits of mask to the bits of f. */
    public void setFlags(int f, int mask) {
        // For example flags 1010b, f 0101b and mask 0011b give 1001b; bits outside mask stay as
        // they were.
        this.flags = (flags & ~mask) | (f & mask);
    }

    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int valenceProp) {
        this.valenceProp = valenceProp;
    }

    public boolean hasValenceError() {
        return valenceError;
    }

    public void setValenceError(boolean valenceError) {
        this.valenceError = valenceError;
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int atomMap) {
        this.atomMap = atomMap;
    }

    public int getAttach() {
        return attach;
    }

    public void setAttach(int attach) {
        this.attach = attach;
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String aliasstr) {
        this.aliasstr = aliasstr;
    }

    /** Number of lone pairs shown on the atom, 0 when not given. */
    public int getElectronProp() {
        return electronProp;
    }

    public void setElectronProp(int electronProp) {
        this.electronProp = electronProp;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String extraLabel) {
        this.extraLabel = extraLabel;
    }

    /** Query string (SMARTS-like atom query), null when none. */
    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String querystr) {
        this.querystr = querystr;
    }

    /** Index of the atom set (0..63) the atom belongs to for coloring. */
    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int setSeq) {
        this.setSeq = setSeq;
    }

    /** Index of the extra label set (0..63) of the atom. */
    public int getExtraLabelSetSeq() {
        return extraLabelSetSeq;
    }

    public void setExtraLabelSetSeq(int extraLabelSetSeq) {
        this.extraLabelSetSeq = extraLabelSetSeq;
    }

    /** Minimum repetition count of a link node, 1 for an ordinary atom. */
    public int getMinRepetitions() {
        return minRep;
    }

    /** Maximum repetition count of a link node, 1 for an ordinary atom. */
    public int getMaxRepetitions() {
        return maxRep;
    }

    public void setLinkNodeRepetitions(int min, int max) {
        this.minRep = min;
        this.maxRep = max;
    }

    /**
     * The ligand index (in bond order) of the i-th outer atom of a link node, -1 when not set.
     * @param i 0 or 1
     */
    public int getLinkNodeOuterAtom(int i) {
        // An i other than 0 or 1 throws ArrayIndexOutOfBoundsException.
        return linkNodeOuter[i];
    }

    public void setLinkNodeOuterAtom(int i, int ligandIndex) {
        linkNodeOuter[i] = ligandIndex;
    }

    /** Atomic numbers of an atom list (atno 128) or not-list (129), null otherwise. */
    public int[] getList() {
        // Both getList and setList copy, so the stored array never changes under a caller.
        return list == null ? null : list.clone();
    }

    public void setList(int[] list) {
        this.list = list == null ? null : list.clone();
    }

    /** Reaction stereo: 0 none, 1 inversion, 2 retention. */
    public int getReactionStereo() {
        return reactionStereo;
    }

    public void setReactionStereo(int reactionStereo) {
        this.reactionStereo = reactionStereo;
    }

    /** Enhanced stereo group type: 0 none, 1 absolute, 2 or, 3 and. */
    public int getStereoGroupType() {
        return stereoGroupType;
    }

    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public void setStereoGroup(int type, int number) {
        this.stereoGroupType = type;
        this.stereoGroupNumber = number;
    }

    public boolean isSpecIsotopeSymbolPreferred() {
        return specIsotopeSymbolPreferred;
    }

    public void setSpecIsotopeSymbolPreferred(boolean b) {
        this.specIsotopeSymbolPreferred = b;
    }

    /** Residue type code (see {@link #residueSymbolOf}), 0 when none. */
    public int getResidueType() {
        return residueType;
    }

    public void setResidueType(int residueType) {
        this.residueType = residueType;
    }

    public int getResidueSeq() {
        return residueSeq;
    }

    public void setResidueSeq(int residueSeq) {
        this.residueSeq = residueSeq;
    }

    public int getResidueAtomId() {
        return residueAtomId;
    }

    public void setResidueAtomId(int residueAtomId) {
        this.residueAtomId = residueAtomId;
    }

    /** The R-group number of an R-group atom (atno 134). */
    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int rgroup) {
        this.rgroup = rgroup;
    }

    public int getRgroupAttachmentPointOrder() {
        return rgroupAttachmentPointOrder;
    }

    public void setRgroupAttachmentPointOrder(int order) {
        this.rgroupAttachmentPointOrder = order;
    }

    /** Bicyclo stereo descriptors of the atom, an empty array when none. */
    public BicycloStereoDescriptor[] getBicycloStereo() {
        // Never null: a new empty array each time there are none.
        return bicycloStereo == null ? new BicycloStereoDescriptor[0] : bicycloStereo.clone();
    }

    public void setBicycloStereo(BicycloStereoDescriptor[] d) {
        this.bicycloStereo = d == null ? null : d.clone();
    }

    /** Whether the atom is a query atom: a query element (128-132) or with query properties. */
    public boolean isQuery() {
        // A query string or any query property makes even an element atom a query.
        return (atno >= 128 && atno <= 132) || !qprops.isEmpty() || querystr != null;
    }

    /** The implicit hydrogen count, 0 for query atoms whose hydrogens are left open. */
    public int getNonQueryImplicitHcount() {
        // Query atoms report 0, so their hydrogens are not fixed by the implicit count.
        return isQuery() ? 0 : implicitH;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /** Sets an atom property; a null value removes it. */
    public void putProperty(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public int propertyCount() {
        return properties.size();
    }

    public java.util.Set<String> propertyKeySet() {
        return properties.keySet();
    }

    /** Residue symbols by residue type code (1-based): the amino acids and nucleotides. */
    private static final String[] RESIDUES = {"Ala", "Arg", "Asn", "Asp", "Cys", "Gln", "Glu", "Gly", "His",
        "Ile", "Leu", "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val", "A", "C", "G", "T", "U"};

    /** The residue symbol of a type code, null when unknown. */
    public static String residueSymbolOf(int type) {
        // 1-based: 1 gives "Ala" and 25 gives "U"; 0, negative and larger codes give null.
        return type >= 1 && type <= RESIDUES.length ? RESIDUES[type - 1] : null;
    }

    /** The residue type code of a symbol (case-insensitive), 0 when unknown. */
    public static int residueTypeOf(String sym) {
        for (int i = 0; i < RESIDUES.length; i++) {
            // A null symbol matches nothing, so the result is 0.
            if (RESIDUES[i].equalsIgnoreCase(sym)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * One of the two colors packed into an extra-label color value: color 0 in the low 32 bits,
     * color 1 in the high 32 bits.
     */
    public static int getExtraLabelColor(long rgbs, int i) {
        // For example 0x00FF00000000FF00L gives 0x0000FF00 for i = 0 and 0x00FF0000 for i = 1. Any
        // i other than 0 selects the high color.
        return (int) (i == 0 ? rgbs : rgbs >>> 32);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3 getLocation() {
        return new DPoint3(x, y, z);
    }

    public MoleculeGraph getParent() {
        return parent;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /** Bonds that count for the valence: all bonds but those to '*' atoms. */
    public int getRealBondCount() {
        int n = 0;
        for (MolBond b : bonds) {
            // Bonds to '*' atoms do not count toward the valence.
            if (b.getOtherAtom(this).getAtno() != ANY) {
                n++;
            }
        }
        return n;
    }

    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    public MolAtom[] getLigands() {
        MolAtom[] l = new MolAtom[bonds.size()];
        for (int i = 0; i < l.length; i++) {
            l[i] = getLigand(i);
        }
        return l;
    }

    /** Puts the bonds to the given ligands first, in their order; the other bonds follow. */
    public void setLigandOrder(List<MolAtom> ligands) {
        // List.sort is stable. Unlisted ligands all get the key ligands.size(), so they keep their
        // order after the listed ones. Reordering changes which ligand a stored link-node outer
        // index refers to.
        bonds.sort(Comparator.comparingInt(b -> {
            // A ligand listed twice takes its first position.
            int i = ligands.indexOf(b.getOtherAtom(this));
            return i < 0 ? ligands.size() : i;
        }));
    }

    public MolBond getBondTo(MolAtom other) {
        for (MolBond b : bonds) {
            // Compares by identity; when there are several bonds to other, the first is returned.
            if (b.getOtherAtom(this) == other) {
                return b;
            }
        }
        return null;
    }

    public boolean hasAromaticBond() {
        for (MolBond b : bonds) {
            if (b.getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /** True when a bond has a query type (single or double, single or aromatic, double or aromatic, any). */
    public boolean hasQueryBonds() {
        for (MolBond b : bonds) {
            if (b.getType() >= 5 && b.getType() <= 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * Twice the sum of the bond orders, an aromatic bond counting 3 when arom is set (else 2);
     * with implicitH the implicit hydrogens add 2 each.
     */
    public int twicesumbonds(boolean arom, boolean implicitH) {
        int sum = 0;
        for (MolBond b : bonds) {
            int t = b.getType();
            // Orders are doubled so that an aromatic bond (1.5) stays an integer. For example
            // single, single and aromatic with arom give 2 + 2 + 3 = 7. Without arom the aromatic
            // bond counts 2, as do the query bond types.
            sum += t >= 1 && t <= 3 ? 2 * t : (t == MolBond.AROMATIC && arom ? 3 : 2);
        }
        // With one implicit hydrogen, that example gives 9.
        return implicitH ? sum + 2 * this.implicitH : sum;
    }

    public void setQProp(String name, int value) {
        qprops.put(name, value);
    }

    public void setQProp(String name, String value) {
        qprops.put(name, value);
    }

    public Object getQProp(String name) {
        return qprops.get(name);
    }

    /** An integer query property, -1 when not set or not an integer. */
    public int getQPropAsInt(String name) {
        Object o = qprops.get(name);
        // A string value and a stored -1 both give -1.
        return o instanceof Integer ? (Integer) o : -1;
    }

    public String[] getQPropNames() {
        return qprops.keySet().toArray(new String[0]);
    }

    /** Checks the query properties; an atom whose query properties are consistent has no valence error. */
    public void qpropCheck() {
        // Only clears the error flag; the hydrogen count is left as it is.
        valenceError = false;
    }

    /** The S-group of the parent molecule that holds this atom as an attachment point, null when none. */
    public Sgroup getAttachParentSgroup() {
        // An attach value of 0 marks an atom that is no attachment point. S-groups are looked up
        // only on a Molecule parent.
        if (attach == 0 || !(parent instanceof Molecule)) {
            return null;
        }
        return ((Molecule) parent).findSgroupOf(this);
    }

    /** Sets the implicit hydrogen count and valence error of this atom from the valence check. */
    public void valenceCheck() {
        ValenceCheck.check(this);
    }

    void valenceCheckIfParent() {
        // Free atoms skip the check, so their hydrogen count stays as set.
        if (parent != null) {
            valenceCheck();
        }
    }

    /** A copy of the atom without bonds and parent. */
    public MolAtom cloneAtom() {
        // The copy's bonds and parent stay empty.
        MolAtom a = new MolAtom(atno, x, y, z);
        a.charge = charge;
        a.massno = massno;
        a.radical = radical;
        a.implicitH = implicitH;
        a.flags = flags;
        a.valenceProp = valenceProp;
        a.valenceError = valenceError;
        a.atomMap = atomMap;
        a.attach = attach;
        a.aliasstr = aliasstr;
        // Query properties and atom properties are copied key by key; the values themselves are
        // shared.
        a.qprops.putAll(qprops);
        a.extraLabel = extraLabel;
        a.querystr = querystr;
        a.electronProp = electronProp;
        a.setSeq = setSeq;
        a.extraLabelSetSeq = extraLabelSetSeq;
        a.minRep = minRep;
        a.maxRep = maxRep;
        a.linkNodeOuter[0] = linkNodeOuter[0];
        a.linkNodeOuter[1] = linkNodeOuter[1];
        // The list array is shared. getList and setList always copy, so neither atom changes it in
        // place.
        a.list = list;
        a.reactionStereo = reactionStereo;
        a.stereoGroupType = stereoGroupType;
        a.stereoGroupNumber = stereoGroupNumber;
        a.specIsotopeSymbolPreferred = specIsotopeSymbolPreferred;
        a.residueType = residueType;
        a.residueSeq = residueSeq;
        a.residueAtomId = residueAtomId;
        a.rgroup = rgroup;
        a.rgroupAttachmentPointOrder = rgroupAttachmentPointOrder;
        a.parity = parity;
        a.properties.putAll(properties);
        return a;
    }

    @Override
    public String toString() {
        // The charge is shown only when it is nonzero; for example a charge of -1 appends "(-1)".
        return getSymbol() + (charge != 0 ? "(" + charge + ")" : "");
    }
}
