/*
 * Static helpers build molecules from the attribute text of CML and MRV elements:
 * whitespace-separated value lists, bond flags, S-group roles, graphics points and document style
 * lists. Atoms come first, through createAtom or readAtomIdentifiers, which record each id in two
 * caller-owned maps, idAtomHash and atomIdHash. Each atom-array list then applies its i-th value
 * to the i-th of the last n atoms, n being the list length. Anything that names atoms or objects
 * not yet built is kept in caller-owned maps, atom properties or pending lists. It is resolved
 * later by processBondArrays, setAtomParities, setLinkNodeOuters, setBicycloStereoDescriptors and
 * endObjectReading, so those must run after the atoms, bonds or objects they name exist.
 * valenceCheck must come last, once all bonds are in place.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.common.util.ColorParser;
import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.marvin.modules.ResidueInfo;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The parsing and building steps of the CML and MRV readers: attribute lists of atom and bond
 * arrays, atom and bond properties, S-groups, graphics objects and document settings.
 */
final class PostProcessingUtil {

    /** S-group roles by type code (index). */
    private static final String[] ROLES = {"SuperatomSgroup", "MultipleSgroup", "SruSgroup", "MonomerSgroup",
        "MerSgroup", "CopolymerSgroup", "CrosslinkSgroup", "ModificationSgroup", "MixtureSgroup",
        "FormulationSgroup", "DataSgroup", "AnyPolymerSgroup", "GenericSgroup", "ComponentSgroup",
        "MulticenterSgroup", "GraftSgroup"};

    /**
     * Every member is static, so the class is never instantiated.
     */
    private PostProcessingUtil() {
    }

    // ---- atoms of atom arrays

    private static String[] tokens(String s) {
        // StringTokenizer splits on its default whitespace set, so repeated, leading or trailing
        // blanks and newlines give no empty tokens: "a1  a2\n a3" gives three tokens, and a blank
        // string gives none.
        StringTokenizer st = new StringTokenizer(s);
        // countTokens is taken before any token is read, so the array holds exactly the tokens
        // that the loop then pulls one by one.
        String[] t = new String[st.countTokens()];
        for (int i = 0; i < t.length; i++) {
            t[i] = st.nextToken();
        }
        return t;
    }

    /**
     * Creates an atom with the given id in the molecule. Its charge is given, 0 unless the input
     * says otherwise, so the valence checks run while the atom is read leave it.
     */
    static MolAtom createAtom(Molecule mol, Map<MolAtom, String> atomIdHash, Map<String, MolAtom> idAtomHash,
            String id) {
        // The atom starts with atomic number 6 and keeps it until an elementType list, query list,
        // pseudo or R-group list changes it.
        MolAtom a = new MolAtom(6);
        a.setCharge(0);
        // The atom is appended, so it becomes the last atom; the attribute lists read next rely on
        // that through atomOf.
        mol.add(a);
        // An atom without an id is still added, but no bond, parity or S-group reference can reach
        // it. A repeated id overwrites the idAtomHash entry, and the earlier atom stays only in
        // atomIdHash.
        if (id != null) {
            atomIdHash.put(a, id);
            idAtomHash.put(id, a);
        }
        return a;
    }

    /** Creates one atom for each id of the list; returns their number. */
    static int readAtomIdentifiers(Molecule mol, Map<MolAtom, String> atomIdHash, Map<String, MolAtom> idAtomHash,
            String s) {
        // The count returned tells the caller how many trailing atoms the attribute lists of this
        // array cover.
        String[] ids = tokens(s);
        for (String id : ids) {
            createAtom(mol, atomIdHash, idAtomHash, id);
        }
        return ids.length;
    }

    /** The atoms an attribute list applies to: the last n atoms of the molecule. */
    private static MolAtom atomOf(Molecule mol, int n, int i) throws MolFormatException {
        // Values are aligned to the end of the atom list. With 5 atoms and a 3-value list, values
        // 0, 1 and 2 go to atoms 2, 3 and 4. A list shorter than the atoms touches only the last
        // ones.
        int k = mol.getAtomCount() - n + i;
        // A list with more values than atoms gives a negative index for its first values, and the
        // read stops with a format error.
        if (k < 0) {
            throw new MolFormatException("more values than atoms in atomArray");
        }
        return mol.getAtom(k);
    }

    /** Sets one value on an atom; the values of an atom array attribute are given one by one. */
    private interface AtomValueSetter {
        /**
         * A dedicated interface lets the setters throw the checked MolFormatException, which the
         * java.util.function interfaces do not allow.
         */
        void set(MolAtom a, String value) throws MolFormatException;
    }

    /** Hands each token of s to the setter with its atom, the last atoms of the molecule in order. */
    private static void forEachAtomValue(Molecule mol, String s, AtomValueSetter setter) throws MolFormatException {
        // Each token is applied as soon as it is read, so when token i fails, the atoms before it
        // already carry their new values.
        String[] t = tokens(s);
        for (int i = 0; i < t.length; i++) {
            setter.set(atomOf(mol, t.length, i), t[i]);
        }
    }

    static void readElementTypes(Molecule mol, String s) throws MolFormatException {
        forEachAtomValue(mol, s, (a, v) -> setElementType(a, v));
    }

    /** Sets the element from its symbol: "R" R-group atom, "*" any atom, "X" any halogen. */
    static void setElementType(MolAtom a, String sym) throws MolFormatException {
        // Three symbols are handled before the element lookup; everything else must be an element
        // symbol.
        switch (sym) {
            case "R":
                a.setAtno(134);
                return;
            case "*":
                a.setAtno(MolAtom.ANY);
                return;
            case "X":
                a.setAtno(137);
                return;
            default:
                // The lookup comes from the CDK library.
                int z = org.openscience.cdk.config.Elements.ofString(sym).number();
                // A lookup result of 0 counts as an unknown symbol and stops the read instead of
                // leaving the atom with number 0.
                if (z == 0) {
                    throw new MolFormatException("unknown element type: " + sym);
                }
                a.setAtno(z);
        }
    }

    static void readFormalCharges(Molecule mol, String s) throws MolFormatException {
        // parseInt trims and turns bad numbers into MolFormatException, so a non-numeric charge
        // aborts the read.
        forEachAtomValue(mol, s, (a, v) -> a.setCharge(parseInt(v)));
    }

    /** Atoms read without a formalCharge list have charge 0. */
    static void initCharges(Molecule mol) {
        // Every atom of the molecule is reset, not only the last array's atoms, so this must run
        // before any formalCharge list is applied.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setCharge(0);
        }
    }

    static void readIsotopes(Molecule mol, String s) throws MolFormatException {
        forEachAtomValue(mol, s, (a, v) -> a.setMassno(parseInt(v)));
    }

    static void readHydrogenCounts(Molecule mol, Set<MolAtom> atomsWithHcount, String s) throws MolFormatException {
        // The hydrogen-count list is handled here rather than through forEachAtomValue, because
        // each atom must also be recorded in atomsWithHcount.
        String[] t = tokens(s);
        for (int i = 0; i < t.length; i++) {
            MolAtom a = atomOf(mol, t.length, i);
            // The value read is the total hydrogen count, so explicit hydrogens already bonded are
            // taken off and the result floored at 0. Example: a count of 3 with one bonded H gives
            // 2 implicit; a count of 0 with two bonded H gives 0.
            a.setImplicitHcount(Math.max(0, parseInt(t[i]) - a.getExplicitHcount()));
            // Recording the atom makes valenceCheck skip it at the end of the import, so the given
            // count is not recomputed.
            atomsWithHcount.add(a);
        }
    }

    static void readMrvValences(Molecule mol, String s) throws MolFormatException {
        // "-" is stored as -1; any other token must be an integer.
        forEachAtomValue(mol, s, (a, v) -> a.setValenceProp(v.equals("-") ? -1 : parseInt(v)));
    }

    static void readResidueTypes(Molecule mol, String s) throws MolFormatException {
        forEachAtomValue(mol, s, (a, v) -> setResidueType(a, v));
    }

    static void readResidueIdentifiers(Molecule mol, Map<String, Integer> atomResidueIdHash, String s)
            throws MolFormatException {
        // Residue ids go through the shared cache in atomResidueIdHash, so one id text always
        // yields the same sequence number.
        String[] t = tokens(s);
        for (int i = 0; i < t.length; i++) {
            setResidueSeq(atomOf(mol, t.length, i), t[i], atomResidueIdHash);
        }
    }

    static void readResidueAtomNames(Molecule mol, String s) throws MolFormatException {
        // A name the residue table does not know falls back to a numeric id in setResidueAtomId.
        forEachAtomValue(mol, s, (a, v) -> setResidueAtomId(a, v));
    }

    static void readMrvMappings(Molecule mol, String s) throws MolFormatException {
        forEachAtomValue(mol, s, (a, v) -> a.setAtomMap(parseInt(v)));
    }

    static void readReactionStereos(Molecule mol, String s) throws MolFormatException {
        forEachAtomValue(mol, s, (a, v) -> setAtomRxnStereo(a, v));
    }

    static void readMrvStereoGroups(Molecule mol, String s) throws MolFormatException {
        forEachAtomValue(mol, s, (a, v) -> setAtomStereoGroup(a, v));
    }

    static void readMrvSpecIsotopes(Molecule mol, String s) throws MolFormatException {
        forEachAtomValue(mol, s, (a, v) -> setSpecIsotopeSymbolPreferred(a, v));
    }

    static void readRadicals(Molecule mol, String s) throws MolFormatException {
        forEachAtomValue(mol, s, (a, v) -> setAtomRadical(a, v));
    }

    static void readLonePairs(Molecule mol, String s) throws MolFormatException {
        forEachAtomValue(mol, s, (a, v) -> a.setElectronProp(parseInt(v)));
    }

    static void readMrvQueryProps(Molecule mol, String s) throws MolFormatException {
        String[] t = tokens(s);
        for (int i = 0; i < t.length; i++) {
            // A "0" token leaves that atom without query properties, but it still takes its slot,
            // so the following values stay aligned to their atoms.
            if (!t[i].equals("0")) {
                setAtomQueryProps(atomOf(mol, t.length, i), t[i]);
            }
        }
    }

    static void readMrvAliasValues(Molecule mol, String s) throws MolFormatException {
        forEachAtomValue(mol, s, (a, v) -> setAtomAlias(a, v));
    }

    static void readMrvExtraLabels(Molecule mol, String s) throws MolFormatException {
        forEachAtomValue(mol, s, (a, v) -> setAtomExtraLabel(a, v));
    }

    static void readMrvPseudos(Molecule mol, String s) throws MolFormatException {
        String[] t = tokens(s);
        for (int i = 0; i < t.length; i++) {
            // As with query properties, "0" means no pseudo name; the atom keeps its element.
            if (!t[i].equals("0")) {
                setPseudoAtomName(atomOf(mol, t.length, i), t[i]);
            }
        }
    }

    static void readMrvSetSeq(Molecule mol, String s) throws MolFormatException {
        // Set sequence numbers are plain integers; a bad value aborts the read.
        forEachAtomValue(mol, s, (a, v) -> a.setSetSeq(parseInt(v)));
    }

    static void readMrvSetExtraLabelSeq(Molecule mol, String s) throws MolFormatException {
        forEachAtomValue(mol, s, (a, v) -> a.setExtraLabelSetSeq(parseInt(v)));
    }

    static void readMrvLinkNodeRepetitions(Molecule mol, String s) throws MolFormatException {
        // "max" or "min-max"; see setLinkNodeRep.
        forEachAtomValue(mol, s, (a, v) -> setLinkNodeRep(a, v));
    }

    /** Keeps the outer atom ids of link nodes; returns whether any atom has them. */
    static boolean readMrvLinkNodeOutValues(Molecule mol, String s, boolean needsUpdate) throws MolFormatException {
        String[] t = tokens(s);
        for (int i = 0; i < t.length; i++) {
            // The flag is threaded through each atom: once any atom stores outer ids it stays
            // true. The caller passes it on to setLinkNodeOuters so that step can be skipped when
            // no atom needs it.
            needsUpdate = storeLinkNodeOuters(atomOf(mol, t.length, i), t[i], needsUpdate);
        }
        return needsUpdate;
    }

    /** Sets the R-group numbers of the "R" atoms; returns which atoms are R-group atoms. */
    static boolean[] readRgroupReferences(Molecule mol, String s) throws MolFormatException {
        String[] t = tokens(s);
        // The flags are indexed by list position, not atom index. readSgroupReferences reads them
        // at the same position, so both lists must cover the same trailing atoms.
        boolean[] isRgroup = new boolean[t.length];
        for (int i = 0; i < t.length; i++) {
            isRgroup[i] = setAtomRgroupRef(atomOf(mol, t.length, i), t[i]);
        }
        return isRgroup;
    }

    /** Puts the atoms into the S-groups named by the "sgN" references ("0" for none). */
    static void readSgroupReferences(Molecule mol, Sgroup psg, Map<MolAtom, String> atomIdHash,
            Map<String, MolAtom> idAtomHash, Map<String, Sgroup> atomSgroupRefHash, boolean[] isRgroup, String s)
            throws MolFormatException {
        String[] t = tokens(s);
        for (int i = 0; i < t.length; i++) {
            // The index follows the same trailing alignment as atomOf: with 6 atoms and 2 tokens,
            // the tokens go to atoms 4 and 5.
            int k = mol.getAtomCount() - t.length + i;
            // Without an R-group list (isRgroup null), every atom counts as a non-R-group atom.
            setAtomSgroupRef(mol, k, t[i], psg, isRgroup != null && isRgroup[i], atomIdHash, idAtomHash,
                    atomSgroupRefHash);
        }
    }

    static void readAttachmentPoints(Molecule mol, String s) throws MolFormatException {
        forEachAtomValue(mol, s, (a, v) -> setAtomAttach(a, v, mol));
    }

    /** R-group attachment point orders; an atom with a nonzero order is an attachment point (138). */
    static void readAttachmentOrders(Molecule mol, String s) throws MolFormatException {
        String[] t = tokens(s);
        for (int i = 0; i < t.length; i++) {
            MolAtom a = atomOf(mol, t.length, i);
            // The order is read back after it is set, so the atom number changes only when the
            // stored order is nonzero. Example: "0 1 2" leaves the first atom alone and gives the
            // other two atno 138.
            a.setRgroupAttachmentPointOrder(parseInt(t[i]));
            if (a.getRgroupAttachmentPointOrder() != 0) {
                a.setAtno(138);
            }
        }
    }

    /**
     * Reads one coordinate list (j: 0 x, 1 y, 2 z) of dimension dim; returns the molecule's new
     * dimension, raised by nonzero values.
     */
    static int readCoordinates(Molecule mol, int dimension, int dim, int j, String s) {
        // The caller's running dimension comes in and the updated one goes out, so the x, y and z
        // lists of one array can be read in any order.
        String[] t = tokens(s);
        for (int i = 0; i < t.length; i++) {
            // Coordinates use the same trailing alignment as atomOf. A malformed number raises
            // NumberFormatException, not MolFormatException.
            MolAtom a = mol.getAtom(mol.getAtomCount() - t.length + i);
            double v = Double.parseDouble(t[i]);
            if (j == 0) {
                a.setX(v);
            } else if (j == 1) {
                a.setY(v);
            } else {
                a.setZ(v);
            }
            // Only nonzero values raise the dimension: a nonzero x or y gives at least 2, a
            // nonzero z gives 3. A molecule whose coordinates are all zero keeps the dimension it
            // came with, for example 0.
            if (v != 0) {
                dimension = Math.max(dimension, j == 2 ? 3 : 2);
            }
        }
        // A z list in an array declared 3D keeps the result at 3 even when all z are zero, but
        // only once x or y has already raised it to 2.
        if (dim == 3 && dimension == 2 && j == 2) {
            dimension = 3;
        }
        return dimension;
    }

    // ---- single atom attributes

    static Integer getTagPropertyAsInteger(String s) throws MolFormatException {
        // A missing attribute stays null instead of turning into 0, so callers can tell absence
        // from zero.
        return s == null ? null : parseInt(s);
    }

    static double[] getTagPropertyAsDoubleArray(String s) throws MolFormatException {
        if (s == null) {
            return null;
        }
        // Commas count as separators too, so "0.5,0.5" and "0.5 0.5" both give two weights.
        String[] t = tokens(s.replace(',', ' '));
        double[] d = new double[t.length];
        for (int i = 0; i < t.length; i++) {
            d[i] = readDoubleValue(t[i], "weights");
        }
        return d;
    }

    private static int parseInt(String s) throws MolFormatException {
        try {
            // Trimming lets padded values such as " 2 " through. The library's
            // NumberFormatException becomes the format exception the readers declare, with the bad
            // text in its message.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new MolFormatException("invalid integer: " + s);
        }
    }

    static double readDoubleValue(String s, String name) throws MolFormatException {
        try {
            // The name argument goes only into the error message, so the user sees which attribute
            // failed.
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw new MolFormatException("invalid " + name + ": " + s);
        }
    }

    static void setResidueType(MolAtom a, String s) {
        // When the residue-name lookup gives 0, an "UNK" name with a number is tried: "UNK7" gives
        // 7, while "UNKX" or a bare "UNK" gives 0.
        int t = MolAtom.residueTypeOf(s);
        if (t == 0 && s.startsWith("UNK")) {
            try {
                t = Integer.parseInt(s.substring(3));
            } catch (NumberFormatException e) {
                t = 0;
            }
        }
        a.setResidueType(t);
    }

    /** Sets the residue sequence number from an "rN" id. */
    static void setResidueSeq(MolAtom a, String s, Map<String, Integer> atomResidueIdHash) throws MolFormatException {
        // The cache keeps the number parsed for each id text. "r12" and "12" both parse to 12 but
        // are cached under separate keys.
        Integer k = atomResidueIdHash.get(s);
        if (k == null) {
            k = parseInt(s.startsWith("r") ? s.substring(1) : s);
            atomResidueIdHash.put(s, k);
        }
        a.setResidueSeq(k);
    }

    static void setResidueAtomId(MolAtom a, String s) {
        // A name the residue table does not know is tried as a number; text that is neither keeps
        // id 0.
        int id = ResidueInfo.getAtomId(s);
        if (id == 0) {
            try {
                id = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                id = 0;
            }
        }
        a.setResidueAtomId(id);
    }

    /** "Inv" inversion, "Ret" retention, else none. */
    static void setAtomRxnStereo(MolAtom a, String s) {
        // Codes: "Inv" gives 1, "Ret" gives 2, and any other text, including "0", gives 0.
        a.setReactionStereo(s.equals("Inv") ? 1 : s.equals("Ret") ? 2 : 0);
    }

    /** "abs", "andN" or "orN"; "0" for none. */
    static void setAtomStereoGroup(MolAtom a, String s) throws MolFormatException {
        // Examples: "abs" gives (1, 0), "and2" gives (3, 2) and "or1" gives (2, 1). "and" with no
        // number fails in parseInt on the empty rest; any other text clears the group with (0, 0).
        if (s.equals("abs")) {
            a.setStereoGroup(1, 0);
        } else if (s.startsWith("and")) {
            a.setStereoGroup(3, parseInt(s.substring(3)));
        } else if (s.startsWith("or")) {
            a.setStereoGroup(2, parseInt(s.substring(2)));
        } else {
            a.setStereoGroup(0, 0);
        }
    }

    static void setSpecIsotopeSymbolPreferred(MolAtom a, String s) {
        // Only "1" or "true" in any case turns the preference on; all other text turns it off.
        a.setSpecIsotopeSymbolPreferred(s.equals("1") || s.equalsIgnoreCase("true"));
    }

    /** Radical names as written by the MRV writer, or their numeric code. */
    static void setAtomRadical(MolAtom a, String s) throws MolFormatException {
        // The position of a name in this array is the radical code it sets: "divalent1" gives 6
        // and "trivalent4" gives 11.
        String[] names = {"0", "monovalent", "divalent", "trivalent", "", "", "divalent1", "trivalent2", "", "",
            "divalent3", "trivalent4"};
        for (int i = 0; i < names.length; i++) {
            // Empty entries are skipped, so codes with no name can be reached only as numbers
            // through parseInt below.
            if (!names[i].isEmpty() && names[i].equals(s)) {
                a.setRadical(i);
                return;
            }
        }
        // Text matching no name must be an integer; it is used as the code directly.
        a.setRadical(parseInt(s));
    }

    /** Sets the R-group number of an R-group atom; returns whether the atom is one. */
    static boolean setAtomRgroupRef(MolAtom a, String s) throws MolFormatException {
        // A value of 0 means the atom is not an R-group atom: it is left untouched and false is
        // returned.
        int r = parseInt(s);
        if (r == 0) {
            return false;
        }
        a.setAtno(134);
        a.setRgroup(r);
        return true;
    }

    /** "1", "2", "both" (3) or "0". */
    static void setAtomAttach(MolAtom a, String s, Molecule mol) throws MolFormatException {
        // "both" gives 3; any other text must be an integer and is stored as it is.
        a.setAttach(s.equals("both") ? 3 : parseInt(s));
    }

    /** Text attribute values: "0" none, "." empty, else escaped text. */
    private static String unescapeLabel(String s) {
        // "0" gives null, which clears the label.
        if (s.equals("0")) {
            return null;
        }
        // "." gives an empty label, because an empty token cannot be written in a space-separated
        // list.
        if (s.equals(".")) {
            return "";
        }
        // Any other text goes through EncodingUtil.unescape.
        return EncodingUtil.unescape(s);
    }

    static void setAtomAlias(MolAtom a, String s) {
        a.setAliasstr(unescapeLabel(s));
    }

    static void setAtomExtraLabel(MolAtom a, String s) {
        a.setExtraLabel(unescapeLabel(s));
    }

    /** Makes the atom a pseudo atom (atno 136) with the given name. */
    static void setPseudoAtomName(MolAtom a, String s) {
        // The name is stored as the atom's alias string, using the same "0", "." and escape rules
        // as alias values.
        a.setAtno(136);
        a.setAliasstr(unescapeLabel(s));
    }

    /**
     * Atom query properties: an optional "L,C,N:" list, "Q:" or "A:" prefix, then "keyN" integer
     * properties separated by ';' and "str:" the query string.
     */
    static void setAtomQueryProps(MolAtom a, String s) throws MolFormatException {
        String rest = s;
        // The character after "L" is a separator that also marks negation. "L,C,N:" gives list
        // ",C,N", so atno 128 with [C, N]. "L!C!N:" gives list "!C!N", so atno 129, the same
        // symbols, split on '!'.
        if (rest.startsWith("L")) {
            int colon = rest.indexOf(':');
            String list = rest.substring(1, colon);
            a.setAtno(list.startsWith("!") ? 129 : 128);
            String[] syms = list.substring(1).split("[,!]");
            int[] z = new int[syms.length];
            for (int i = 0; i < syms.length; i++) {
                // Each symbol is turned into an atomic number by MolAtom.numOf; the order of the
                // list is kept.
                z[i] = MolAtom.numOf(syms[i]);
            }
            a.setList(z);
            // Only the text after the list's colon is parsed further.
            rest = rest.substring(colon + 1);
        } else if (rest.startsWith("Q:") || rest.startsWith("A:")) {
            // A "Q:" prefix gives atno 132 and "A:" gives 131; the two-character prefix is then
            // dropped.
            a.setAtno(rest.charAt(0) == 'Q' ? 132 : 131);
            rest = rest.substring(2);
        }
        // Everything after "str:" is the query string, taken whole even if it contains ';'. It is
        // cut off before the key list is split.
        int str = rest.indexOf("str:");
        if (str >= 0) {
            a.setQuerystr(rest.substring(str + 4));
            rest = rest.substring(0, str);
        }
        for (String p : rest.split(";")) {
            // Empty pieces, such as the one after a trailing ';', are skipped.
            if (p.isEmpty()) {
                continue;
            }
            int k = 0;
            // The key is the run of leading letters and the value is the rest. Example: "rb2" sets
            // key "rb" to 2 and "s*" sets key "s" to -2.
            while (k < p.length() && Character.isLetter(p.charAt(k))) {
                k++;
            }
            String v = p.substring(k);
            a.setQProp(p.substring(0, k), v.equals("*") ? -2 : parseInt(v));
        }
    }

    /** Link node repetitions "max" or "min-max". */
    static void setLinkNodeRep(MolAtom a, String s) throws MolFormatException {
        int dash = s.indexOf('-');
        // The dash must come after the first character, so a leading '-' is read as a sign and not
        // as a range. "2-5" gives (2, 5), and "3" gives (1, 3).
        if (dash > 0) {
            a.setLinkNodeRepetitions(parseInt(s.substring(0, dash)), parseInt(s.substring(dash + 1)));
        } else {
            a.setLinkNodeRepetitions(1, parseInt(s));
        }
    }

    /** Keeps the outer atom ids ("a1,a2" or "-") as a property until the bonds exist. */
    static boolean storeLinkNodeOuters(MolAtom a, String s, boolean needsUpdate) {
        // "-" means the atom has no outer atoms; the flag comes back unchanged.
        if (s.equals("-")) {
            return needsUpdate;
        }
        // The ids are kept as text in an atom property, because the bonds needed to turn them into
        // ligand indexes do not exist yet.
        a.putProperty(LINK_NODE_OUTERS, s);
        return true;
    }

    /**
     * This key is shared by storeLinkNodeOuters and setLinkNodeOuters.
     */
    private static final String LINK_NODE_OUTERS = "mrvLinkNodeOut";

    /** Turns the stored outer atom ids of link nodes into ligand indexes. */
    static void setLinkNodeOuters(Molecule mol, Map<String, MolAtom> idAtomHash, boolean needsUpdate) {
        // The flag comes from readMrvLinkNodeOutValues; when it is false no atom holds the
        // property, so the scan over all atoms is skipped.
        if (!needsUpdate) {
            return;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            Object o = a.getProperty(LINK_NODE_OUTERS);
            if (o == null) {
                continue;
            }
            // The property is cleared before parsing, so the temporary text does not stay on the
            // atom.
            a.putProperty(LINK_NODE_OUTERS, null);
            String[] ids = o.toString().split(",");
            // Only the first two ids are used, as outer atoms 0 and 1.
            for (int k = 0; k < ids.length && k < 2; k++) {
                MolAtom outer = idAtomHash.get(ids[k]);
                // The outer atom is stored as the index of the bond that leads to it. When no bond
                // of the atom reaches that id, nothing is set for that position.
                for (int j = 0; j < a.getBondCount(); j++) {
                    if (a.getLigand(j) == outer) {
                        a.setLinkNodeOuterAtom(k, j);
                    }
                }
            }
        }
    }

    static String[] getRefsArray(String s) {
        // A missing attribute gives an empty array, so callers can loop without a null check.
        return s == null ? new String[0] : tokens(s);
    }

    /** Keeps the parity text (its sign) with its four reference atom ids. */
    static void readAtomParity(String[] atoms, String text, MolAtom a, Map<MolAtom, String[]> atomParityHash) {
        // The stored array holds the references followed by the trimmed parity text.
        // setAtomParities accepts only length 5, that is four references plus the text. A later
        // call for the same atom replaces the entry.
        String[] v = new String[atoms.length + 1];
        System.arraycopy(atoms, 0, v, 0, atoms.length);
        v[atoms.length] = text.trim();
        atomParityHash.put(a, v);
    }

    /** The atomParity references of a: with three ligands the atom itself first, then the ligands in bond order. */
    static List<MolAtom> getParityRefs(MolAtom a) {
        List<MolAtom> refs = new ArrayList<>();
        // An atom with three ligands lists itself first, which makes four references; an atom with
        // four ligands lists only those. Other bond counts give lists of other sizes.
        if (a.getBondCount() == 3) {
            refs.add(a);
        }
        for (int i = 0; i < a.getBondCount(); i++) {
            refs.add(a.getLigand(i));
        }
        return refs;
    }

    /**
     * Whether the atoms are an odd permutation of the order that the parity of centre a is defined
     * over: its ligands by index, hydrogens last, and a itself last, standing for its implicit
     * hydrogen. In that order a positive atomParity is odd (1), a negative one even (2).
     */
    static boolean isOddParityOrder(MoleculeGraph g, MolAtom a, List<MolAtom> atoms) {
        int n = g.getAtomCount();
        int[] rank = new int[atoms.size()];
        boolean odd = false;
        for (int i = 0; i < rank.length; i++) {
            MolAtom r = atoms.get(i);
            // Ranks set the reference order: ligands by molecule index, hydrogens moved after all
            // non-hydrogens by adding n, and the centre a last at 3n.
            rank[i] = r == a ? 3 * n : g.indexOf(r) + (r.getAtno() == 1 ? n : 0);
            // Each pair out of rank order flips the result, so odd is the parity of the inversion
            // count. With n = 10 and ligands at indexes 2, 5 and 7, the list [a, 2, 5, 7] ranks
            // [30, 2, 5, 7]: three inversions, so odd.
            for (int j = 0; j < i; j++) {
                odd ^= rank[j] > rank[i];
            }
        }
        return odd;
    }

    /** The atomParity text of parity 1 (odd) or 2 (even) of a, for its references as written. */
    static String getParityText(MoleculeGraph g, MolAtom a, int parity) {
        // The sign is chosen so setAtomParities gets the same parity back. Parity 1 over an even
        // order writes "1", over an odd order "-1"; parity 2 does the opposite.
        return (parity == 1) != isOddParityOrder(g, a, getParityRefs(a)) ? "1" : "-1";
    }

    /**
     * Sets the parities read from the sign of each atomParity against the order of its reference
     * atoms (see isOddParityOrder). References that are not the atom's parity references leave the
     * sign alone: negative odd, positive even.
     */
    static void setAtomParities(Molecule mol, Map<String, MolAtom> idAtomHash, Map<MolAtom, String[]> atomParityHash)
            throws MolFormatException {
        // The map holds the raw data from readAtomParity; parities can only be set here, after the
        // atoms and bonds exist.
        for (Map.Entry<MolAtom, String[]> e : atomParityHash.entrySet()) {
            MolAtom a = e.getKey();
            String[] v = e.getValue();
            int k = mol.indexOf(a);
            // Atoms that have left the molecule, and entries without exactly four references, are
            // skipped.
            if (k < 0 || v.length != 5) {
                continue;
            }
            double p = readDoubleValue(v[4], "atom parity");
            // A parity of 0 leaves the atom's parity unset.
            if (p == 0) {
                continue;
            }
            List<MolAtom> refs = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                // Ids not in idAtomHash enter the list as null, so containsAll then fails and only
                // the sign is used.
                refs.add(idAtomHash.get(v[i]));
            }
            // When the references are the atom's own, the sign is combined with the order: a
            // positive sign over an even order gives odd (1). Example: "1" over an order with one
            // inversion gives even (2).
            boolean odd = getParityRefs(a).containsAll(refs) ? (p > 0) ^ isOddParityOrder(mol, a, refs) : p < 0;
            mol.setParity(k, odd ? 1 : 2);
        }
    }

    /** Atom scalar properties: title, value and XSD data type. */
    static void readAtomProperties(String title, String value, String dataType, MolAtom a) {
        // A property with no title or no value is dropped.
        if (title == null || value == null) {
            return;
        }
        Object v = value;
        // The "xsd:" prefix is optional; a missing type leaves the text as a String.
        String t = dataType == null ? "" : dataType.replace("xsd:", "");
        try {
            if (t.equals("integer") || t.equals("int")) {
                v = Integer.valueOf(value.trim());
            } else if (t.equals("double")) {
                v = Double.valueOf(value.trim());
            } else if (t.equals("boolean")) {
                // Boolean.valueOf does not throw: any text other than "true" in any case gives
                // false.
                v = Boolean.valueOf(value.trim());
            }
        } catch (NumberFormatException e) {
            // A number that fails to parse keeps its text instead of aborting the read.
            v = value;
        }
        a.putProperty(title, v);
    }

    /** Bicyclo stereo as written: the value, possibly in quotes, "higher", "lower" or "either". */
    static BicycloStereoIndexDescriptor readAtomBicycloStereo(String connectionAtom, String[] low, String[] high,
            String text) {
        // Quotes are stripped before matching. "higher" gives 4, "lower" 5 and "either" 6; any
        // other text gives 0.
        String t = text.replace("\"", "").trim();
        int v = t.equals("higher") ? 4 : t.equals("lower") ? 5 : t.equals("either") ? 6 : 0;
        return new BicycloStereoIndexDescriptor(connectionAtom, low, high, v);
    }

    /** Resolves the atom ids of the bicyclo stereo descriptors read. */
    static void setBicycloStereoDescriptors(Molecule mol, Map<String, MolAtom> idAtomHash,
            HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>> bicycloStereoHash) {
        for (Map.Entry<MolAtom, ArrayList<BicycloStereoIndexDescriptor>> e : bicycloStereoHash.entrySet()) {
            // Empty lists are skipped, so such atoms keep whatever bicyclo stereo they had.
            if (e.getValue().isEmpty()) {
                continue;
            }
            List<BicycloStereoDescriptor> l = new ArrayList<>();
            for (BicycloStereoIndexDescriptor d : e.getValue()) {
                MolAtom c = idAtomHash.get(d.connectionAtom);
                MolAtom[] low = atomsOf(d.lowBridge, idAtomHash);
                MolAtom[] high = atomsOf(d.highBridge, idAtomHash);
                // A descriptor with any unknown atom id is dropped. If all of an atom's
                // descriptors are dropped, it gets an empty array.
                if (c != null && low != null && high != null) {
                    l.add(new BicycloStereoDescriptor(c, low, high, d.stereoValue));
                }
            }
            e.getKey().setBicycloStereo(l.toArray(new BicycloStereoDescriptor[0]));
        }
    }

    private static MolAtom[] atomsOf(String[] ids, Map<String, MolAtom> idAtomHash) {
        MolAtom[] a = new MolAtom[ids.length];
        for (int i = 0; i < ids.length; i++) {
            a[i] = idAtomHash.get(ids[i]);
            // The first missing id stops the lookup and returns null, so the caller drops the
            // whole descriptor.
            if (a[i] == null) {
                return null;
            }
        }
        return a;
    }

    /** Orders the bonds of R-group atoms by the ligand order given ("a3 a1"). */
    static void processLigandOrderHash(Molecule mol, Map<MolAtom, String> ligandOrderHash,
            Map<String, MolAtom> idAtomHash) {
        for (Map.Entry<MolAtom, String> e : ligandOrderHash.entrySet()) {
            List<MolAtom> ligands = new ArrayList<>();
            // The ligands follow the order of the tokens; each id is looked up in idAtomHash, so
            // all atoms must be read before this runs.
            for (String id : tokens(e.getValue())) {
                ligands.add(idAtomHash.get(id));
            }
            e.getKey().setLigandOrder(ligands);
        }
    }

    /** Valence check, from no hydrogens, of all atoms but those whose hydrogen count was given. */
    static void valenceCheck(Molecule mol, Set<MolAtom> atomsWithHcount) {
        // This must run after all bonds are added, because the valence check works from the bonds.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (!atomsWithHcount.contains(a)) {
                // The implicit count is reset to 0 before the check, so hydrogen counts estimated
                // during reading do not remain.
                a.setImplicitHcount(0);
                a.valenceCheck();
            }
        }
    }

    // ---- bonds

    static boolean readAtomRefs1(String s, List<String> refs) {
        // Tokens are appended, so the caller's list grows until processBondArrays empties it. A
        // missing attribute adds nothing and returns false.
        if (s == null) {
            return false;
        }
        refs.addAll(java.util.Arrays.asList(tokens(s)));
        return true;
    }

    static boolean readAtomRefs2(String s, List<String> refs) {
        // The second atom list is read in the same way as the first.
        return readAtomRefs1(s, refs);
    }

    /** Reads the order list of a compact bond array. */
    static boolean readOrder(String s, IntVector flags, List<Object[]> xprops) throws MolFormatException {
        if (s == null) {
            return false;
        }
        for (String t : tokens(s)) {
            // Each order adds one flags entry and one single-slot xprops entry whose slot stays
            // null, keeping flags and xprops aligned with the atom reference lists.
            flags.add(readBondOrder(t, 0));
            xprops.add(new Object[1]);
        }
        return true;
    }

    /** The bond type in the low 4 bits of the flags: "1", "2", "3", "A" (4), "S", "D", "T". */
    static int readBondOrder(String s, int flags) throws MolFormatException {
        int type;
        switch (s) {
            case "1":
            case "S":
                type = MolBond.SINGLE;
                break;
            case "2":
            case "D":
                type = MolBond.DOUBLE;
                break;
            case "3":
            case "T":
                type = MolBond.TRIPLE;
                break;
            case "A":
            case "a":
                type = MolBond.AROMATIC;
                break;
            default:
                throw new MolFormatException("invalid bond order: " + s);
        }
        // Only the low 4 bits are replaced; stereo, topology and reacting-center bits already in
        // flags stay.
        return (flags & ~0xf) | type;
    }

    /** "cxn:coord" makes a coordinative bond (type 9). */
    static int readBondConvention(String s, int flags) {
        // Any text other than "cxn:coord" leaves the flags as they are.
        return s.equals("cxn:coord") ? (flags & ~0xf) | 9 : flags;
    }

    /** Topology "ring" or "chain" as the query bits 10-11 (1024 ring, 2048 chain). */
    static int readBondTopology(String s, int flags) {
        int t = s.equals("ring") ? 1 : s.equals("chain") ? 2 : 0;
        // The two bits are cleared first: "ring" gives 0x400 (1024) and "chain" gives 0x800
        // (2048). Any other text leaves both clear.
        return (flags & ~0xc00) | (t << 10);
    }

    /** Query bond types "SD" (5), "SA" (6), "DA" (7), "Any" (8). */
    static int readBondQueryType(String s, int flags) {
        // Text that names no query type keeps the current bond type, flags & 0xf.
        int type = s.equals("SD") ? 5 : s.equals("SA") ? 6 : s.equals("DA") ? 7 : s.equals("Any") ? 8 : flags & 0xf;
        return (flags & ~0xf) | type;
    }

    /** Reacting center values 1, 4, 8, 12, -1, 2 as codes 1 to 6 in bits 12-15 of the flags. */
    static int readReactingCenterProperty(String s, int flags) throws MolFormatException {
        // The position in the list plus one is the code. Example: value 12 is at position 3, so
        // code 4, giving 0x4000 in the flags. A value not in the list gives code 0, which clears
        // the bits.
        int code = Arrays.asList(1, 4, 8, 12, -1, 2).indexOf(parseInt(s)) + 1;
        return (flags & ~0xf000) | (code << 12);
    }

    /** bondStereo text: "W" wedge, "H" hash, "C" cis, "T" trans. */
    static int setStereoValue(int flags, String s) {
        switch (s) {
            case "W":
                // Wedge and hash replace the whole STEREO1 field; other bits stay.
                return (flags & ~MolBond.STEREO1_MASK) | MolBond.STEREO1_UP;
            case "H":
                return (flags & ~MolBond.STEREO1_MASK) | MolBond.STEREO1_DOWN;
            case "C":
                // Cis and trans exclude each other: each sets its own bit (0x80 or 0x40) and
                // clears the other.
                return (flags & ~0xc0) | 0x80;
            case "T":
                return (flags & ~0xc0) | 0x40;
            default:
                return flags;
        }
    }

    /** bondStereo with a convention: MDL 4 either wedge, MDL 3 either double bond, program values. */
    static int readStereoValue(int flags, String conv, String val) {
        // In the MDL convention, "4" sets every STEREO1 bit and "3" sets both cis and trans bits.
        // Other values change nothing.
        if (conv.equals("MDL")) {
            if (val.equals("4")) {
                return flags | MolBond.STEREO1_MASK;
            }
            if (val.equals("3")) {
                return flags | 0xc0;
            }
            return flags;
        }
        int f = flags;
        // Other conventions give a comma list whose bits are ORed on and never cleared. Example:
        // "C,CARE" adds 0x80 | 0x200.
        for (String t : val.split(",")) {
            if (t.equals("C")) {
                f |= 0x80;
            } else if (t.equals("T")) {
                f |= 0x40;
            } else if (t.equals("CARE")) {
                f |= 0x200;
            } else if (t.equals("CTUnspec")) {
                f |= 0x100;
            }
        }
        return f;
    }

    /**
     * Creates the bonds collected from the bond arrays and empties the lists; returns whether
     * any bond was created.
     */
    static boolean processBondArrays(Molecule mol, Map<String, MolAtom> idAtomHash, List<String> refs1,
            List<String> refs2, IntVector flags, List<Object[]> xprops) throws MolFormatException {
        int n = refs1.size();
        // The three lists must have one entry per bond; otherwise no bond of the array is made.
        if (refs2.size() != n || flags.size() != n) {
            throw new MolFormatException("bondArray lists of different length");
        }
        for (int i = 0; i < n; i++) {
            MolAtom a1 = idAtomHash.get(refs1.get(i));
            MolAtom a2 = idAtomHash.get(refs2.get(i));
            // An atom id not read earlier aborts the read instead of creating a bond with a
            // missing end.
            if (a1 == null || a2 == null) {
                throw new MolFormatException("bond refers to unknown atom " + (a1 == null ? refs1.get(i) : refs2.get(i)));
            }
            int f = flags.get(i);
            // The low 4 bits are the bond type; 0 means no order was given, and such a bond
            // becomes single.
            int type = f & 0xf;
            String qprops = xprops.get(i) == null ? null : (String) xprops.get(i)[0];
            // Query types 5 to 8, or any query properties, give a QueryBond. The slot holding the
            // query properties is read as a String.
            MolBond b = type >= 5 && type <= 8 || qprops != null ? new QueryBond(a1, a2, type == 0 ? MolBond.SINGLE : type)
                    : new MolBond(a1, a2, type == 0 ? MolBond.SINGLE : type);
            // All flags above the type go to the bond; the type itself goes to the constructor.
            b.setFlags(f & ~0xf);
            // Only properties starting with "str:" set a query string; it is the text after that
            // prefix.
            if (qprops != null && qprops.startsWith("str:")) {
                b.setQuerystr(qprops.substring(4));
            }
            // A hydrogen count read is the total: it stays, less the explicit hydrogens bonded. The
            // import ends with the valence check of the atoms whose count was not given.
            int h1 = a1.getImplicitHcount() - (a2.getAtno() == 1 ? 1 : 0);
            int h2 = a2.getImplicitHcount() - (a1.getAtno() == 1 ? 1 : 0);
            mol.add(b);
            a1.setImplicitHcount(Math.max(0, h1));
            a2.setImplicitHcount(Math.max(0, h2));
        }
        // The lists are emptied so the next bond array starts from nothing.
        refs1.clear();
        refs2.clear();
        flags.clear();
        xprops.clear();
        return n > 0;
    }

    /** Bond indexes ("b1 b2") of a polymer S-group as a 0-based index list; null when none. */
    static IntVector readBondList(String s) throws MolFormatException {
        if (s == null) {
            return null;
        }
        IntVector v = new IntVector();
        for (String t : tokens(s)) {
            // The "b" prefix is optional and the result is 0-based: "b3 7" gives [2, 6].
            v.add(parseInt(t.startsWith("b") ? t.substring(1) : t) - 1);
        }
        return v;
    }

    /** Sets the head and tail crossing bonds and the corresponding bonds of polymer S-groups. */
    static void processBondCorrespondence(Molecule mol, Map<String, Sgroup> sgroups,
            Map<String, IntVector> bondListIdHash, Map<String, IntVector> correspondenceIdHash) {
        for (Map.Entry<String, IntVector> e : bondListIdHash.entrySet()) {
            Sgroup sg = sgroups.get(e.getKey());
            Molecule pm = sg == null ? null : sg.getParentMolecule();
            // Only repeating-unit S-groups that have a bond list and a parent molecule are
            // handled; other entries are skipped.
            if (!(sg instanceof RepeatingUnitSgroup) || e.getValue() == null || pm == null) {
                continue;
            }
            MolBond[] bonds = RepeatingUnitSgroup.bondsOf(pm, e.getValue().toArray());
            // The first half of the bonds goes to the first argument and the rest to the second.
            // With 4 bonds, 2 and 2; with 3, 1 and 2; a single bond goes wholly to the first; with
            // none, both are empty.
            int half = bonds.length / 2;
            ((RepeatingUnitSgroup) sg).setCrossingBonds(java.util.Arrays.copyOf(bonds, Math.max(half, 1) <= bonds.length
                    ? (bonds.length == 1 ? 1 : half) : 0), java.util.Arrays.copyOfRange(bonds,
                    bonds.length == 1 ? 1 : half, bonds.length));
            // Corresponding bonds are looked up under the same S-group id and set only when given.
            IntVector c = correspondenceIdHash.get(e.getKey());
            if (c != null) {
                ((RepeatingUnitSgroup) sg).setBondConnectionInfo(RepeatingUnitSgroup.bondsOf(pm, c.toArray()));
            }
        }
    }

    // ---- S-groups

    static String getMolID(String id, String molID) {
        // The element's own id wins over the molecule id; null when both are missing.
        return id != null ? id : molID;
    }

    /** S-group type of a polymer role name, -1 for other names. */
    static int getPolymerFromName(String role) {
        // The returned codes equal the positions of these names in ROLES, so either source gives
        // one type per role. The three copolymer variants share 5 and differ only in the subtype
        // set by newSgroup.
        switch (role) {
            case "SruSgroup":
                return 2;
            case "CopolymerSgroup":
            case "AlternatingCopolymerSgroup":
            case "RandomCopolymerSgroup":
            case "BlockCopolymerSgroup":
                return 5;
            case "CrosslinkSgroup":
                return 6;
            case "ModificationSgroup":
                return 7;
            case "AnyPolymerSgroup":
                return 11;
            case "GraftSgroup":
                return 15;
            default:
                return -1;
        }
    }

    /** A nested molecule is an S-group when it has an id and a known role. */
    static boolean isAcceptableRole(String id, String role) {
        if (id == null || role == null) {
            return false;
        }
        // Any ROLES name is accepted. The copolymer variant names are not in ROLES and are
        // accepted through getPolymerFromName.
        for (String r : ROLES) {
            if (r.equals(role)) {
                return true;
            }
        }
        return getPolymerFromName(role) >= 0;
    }

    /** Creates the S-group of the role, registers it under its id and adds it to the molecule. */
    static Sgroup createSgroup(Sgroup psg, Map<String, Sgroup> sghash, String role, String id, Molecule mol) {
        // One S-group exists per id: a later element with the same id reuses the registered group.
        Sgroup sg = sghash.get(id);
        if (sg == null) {
            sg = newSgroup(role, mol);
            sghash.put(id, sg);
        } else if (sg.getClass() == Sgroup.class) {
            // the group made for the atoms' sgroupRef becomes a group of the role
            Sgroup s = newSgroup(role, mol);
            for (int i = 0; i < sg.getAtomCount(); i++) {
                s.add(sg.getAtom(i));
            }
            // The old group leaves the molecule and the map, so only the role's group remains
            // under the id.
            mol.removeSgroup(sg);
            sghash.put(id, s);
            sg = s;
        }
        // The molecule gets the group only once, even when this runs again for the same id.
        if (mol.indexOf(sg) < 0) {
            mol.addSgroup(sg);
        }
        // Superatom groups are never made children of the enclosing group, and a group is never
        // its own child.
        if (psg != null && psg != sg && !(sg instanceof SuperatomSgroup)) {
            psg.addChildSgroup(sg);
        }
        return sg;
    }

    private static Sgroup newSgroup(String role, Molecule mol) {
        switch (role) {
            case "SuperatomSgroup":
                return new SuperatomSgroup(mol);
            case "MultipleSgroup":
                return new MultipleSgroup(mol);
            case "DataSgroup":
                return new DataSgroup(mol);
            case "MulticenterSgroup":
                return new MulticenterSgroup(mol);
            default:
                int p = getPolymerFromName(role);
                if (p >= 0) {
                    RepeatingUnitSgroup s = new RepeatingUnitSgroup(mol, p);
                    // The subtype comes from the name prefix: Alternating gives 1, Random 2, Block
                    // 3; plain polymer names give 0.
                    s.setSubType(role.startsWith("Alternating") ? 1 : role.startsWith("Random") ? 2
                            : role.startsWith("Block") ? 3 : 0);
                    return s;
                }
                // Other roles use their position in ROLES as the type code; a name not in ROLES
                // gets 12, the position of "GenericSgroup".
                int k = java.util.Arrays.asList(ROLES).indexOf(role);
                return new Sgroup(mol, k < 0 ? 12 : k);
        }
    }

    /** Title and charge location of an S-group; returns the title. */
    static String readGeneralSgroupAttributes(String title, String charge, Sgroup sg) {
        // A missing attribute leaves the S-group's current value.
        if (title != null) {
            sg.setSubscript(title);
        }
        if (charge != null) {
            // "onAtoms" gives 1; any other given value gives 0.
            sg.setChargeLocation(charge.equals("onAtoms") ? 1 : 0);
        }
        return title;
    }

    /** Puts the atom into the S-group with the given reference ("sgN"); "0" for none. */
    static MolAtom setAtomSgroupRef(Molecule mol, int i, String ref, Sgroup psg, boolean isRgroup,
            Map<MolAtom, String> atomIdHash, Map<String, MolAtom> idAtomHash, Map<String, Sgroup> atomSgroupRefHash) {
        MolAtom a = mol.getAtom(i);
        // "0" leaves the atom outside any group.
        if (ref.equals("0")) {
            return a;
        }
        // Atoms with the same reference text share one group across calls through
        // atomSgroupRefHash. A new group is a plain Sgroup of type 12 with no parent molecule, and
        // it is not added to the molecule here.
        Sgroup sg = atomSgroupRefHash.get(ref);
        if (sg == null) {
            sg = new Sgroup(null, 12);
            atomSgroupRefHash.put(ref, sg);
        }
        sg.add(a);
        return a;
    }

    private static void addAtoms(String refs, Sgroup sg, Map<String, MolAtom> idAtomHash,
            Map<String, MolAtom> idAtomHash0) throws MolFormatException {
        for (String id : getRefsArray(refs)) {
            MolAtom a = idAtomHash.get(id);
            // Ids are looked up in the current molecule first, then in idAtomHash0 when given; an
            // id found in neither aborts the read.
            if (a == null && idAtomHash0 != null) {
                a = idAtomHash0.get(id);
            }
            if (a == null) {
                throw new MolFormatException("S-group refers to unknown atom " + id);
            }
            // An atom named twice is added only once.
            if (!sg.hasAtom(a)) {
                sg.add(a);
            }
        }
    }

    static DataSgroup createDataSgroup(Molecule mol, String atomRefs, Map<String, MolAtom> idAtomHash0,
            Map<String, MolAtom> idAtomHash, Sgroup sg) throws MolFormatException {
        // A group of another class is swapped for a new DataSgroup in the molecule. Only its
        // subscript and charge location carry over; the atoms come from atomRefs.
        DataSgroup dsg = sg instanceof DataSgroup ? (DataSgroup) sg : new DataSgroup(mol);
        if (dsg != sg) {
            mol.removeSgroup(sg);
            mol.addSgroup(dsg);
            dsg.setSubscript(sg.getSubscript());
            dsg.setChargeLocation(sg.getChargeLocation());
        }
        addAtoms(atomRefs, dsg, idAtomHash, idAtomHash0);
        return dsg;
    }

    static Sgroup createSimpleSgroup(Map<String, MolAtom> idAtomHash0, Map<String, MolAtom> idAtomHash, String atomRefs,
            String role, Sgroup sg, Molecule mol, String id, Sgroup psg, Map<String, Sgroup> sghash)
            throws MolFormatException {
        // The S-group is registered under id after its atoms are added, replacing any earlier
        // entry with that id.
        addAtoms(atomRefs, sg, idAtomHash, idAtomHash0);
        sghash.put(id, sg);
        return sg;
    }

    static void readSelectionMol(String atomRefs, SelectionMolecule smol, Map<String, MolAtom> idAtomHash,
            Map<String, MolAtom> idAtomHash0) throws MolFormatException {
        // A temporary group resolves and removes duplicates from the ids, so the selection gets
        // each atom once, in reference order.
        Sgroup tmp = new Sgroup();
        addAtoms(atomRefs, tmp, idAtomHash, idAtomHash0);
        for (int i = 0; i < tmp.getAtomCount(); i++) {
            smol.addSelected(tmp.getAtom(i));
        }
    }

    static RepeatingUnitSgroup createRUSgroup(Molecule mol, String role, Sgroup sg, SelectionMolecule smol) {
        // The S-group passed in must be a RepeatingUnitSgroup; the cast fails otherwise.
        RepeatingUnitSgroup ru = (RepeatingUnitSgroup) sg;
        for (int i = 0; i < smol.getAtomCount(); i++) {
            // Selected atoms already in the group are not added again.
            if (!ru.hasAtom(smol.getAtom(i))) {
                ru.add(smol.getAtom(i));
            }
        }
        return ru;
    }

    /** "ht", "hh" or "eu" connectivity. */
    static void readConnectivity(String s, RepeatingUnitSgroup sg) {
        if (s != null) {
            // The connectivity text is stored as the superscript; a missing attribute leaves the
            // current one.
            sg.setSuperscript(s);
        }
    }

    /** The atoms given are the repeating unit; the group holds them too. */
    static MultipleSgroup readMultipleSgroup(Map<String, Sgroup> sghash, Sgroup sg, String title, Molecule mol, String id,
            Sgroup psg, SelectionMolecule smol) {
        MultipleSgroup m = (MultipleSgroup) sg;
        for (int i = 0; i < smol.getAtomCount(); i++) {
            // Every selected atom is recorded as a repeating-unit atom; it is added to the group's
            // atoms only when not already there.
            m.addRepeatingUnitAtom(smol.getAtom(i));
            if (!m.hasAtom(smol.getAtom(i))) {
                m.add(smol.getAtom(i));
            }
        }
        sghash.put(id, m);
        return m;
    }

    static void readMulticenterSgroup(String atomRefs, String center, Sgroup sg, String id, Sgroup psg,
            Map<String, Sgroup> sghash, Map<String, MolAtom> idAtomHash, Map<String, MolAtom> idAtomHash0, Molecule mol)
            throws MolFormatException {
        MulticenterSgroup mc = (MulticenterSgroup) sg;
        addAtoms(atomRefs, mc, idAtomHash, idAtomHash0);
        // The central atom is looked up like the group's atoms, current molecule first. A missing
        // or unknown centre sets null.
        MolAtom c = center == null ? null : idAtomHash.get(center);
        if (c == null && center != null && idAtomHash0 != null) {
            c = idAtomHash0.get(center);
        }
        mc.setCentralAtom(c);
        sghash.put(id, mc);
    }

    /**
     * Moves the atoms and bonds read for a superatom into the parent molecule; the group holds
     * those atoms. When the parent molecule has a pseudo atom referring to the group, the group
     * is contracted: that atom stands for it.
     */
    static void readSuperatomSgroup(Sgroup sg, Molecule parentMol, Molecule smol) {
        // The atoms and bonds are taken before smol is cleared, so they can then be added to the
        // parent molecule.
        MolAtom[] atoms = smol.getAtomArray();
        MolBond[] bonds = smol.getBondArray();
        smol.clear();
        MolAtom placeholder = null;
        // The contracting atom is the last pseudo atom (atno 136) of the group that is also in the
        // parent molecule.
        for (int i = 0; i < sg.getAtomCount(); i++) {
            MolAtom a = sg.getAtom(i);
            if (a.getAtno() == 136 && parentMol.indexOf(a) >= 0) {
                placeholder = a;
            }
        }
        // When the S-group is a SuperatomSgroup with such an atom and the read atoms are not
        // empty, it is contracted. The read atoms then stay inside the group and are not added to
        // the parent.
        if (placeholder != null && sg instanceof SuperatomSgroup && atoms.length > 0) {
            ((SuperatomSgroup) sg).setContracted(placeholder, atoms, bonds);
            return;
        }
        // Otherwise the read atoms and bonds move into the parent, and each atom joins the group
        // once.
        for (MolAtom a : atoms) {
            parentMol.add(a);
            if (!sg.hasAtom(a)) {
                sg.add(a);
            }
        }
        for (MolBond b : bonds) {
            parentMol.add(b);
        }
    }

    // ---- reactions and R-groups

    /** The molecule as a reaction: itself, its R-group root, or a new reaction set as root. */
    static RxnMolecule initRxnMolecule(Molecule mol) {
        if (mol instanceof RxnMolecule) {
            return (RxnMolecule) mol;
        }
        // An R-group molecule whose root is not a reaction gets a new, empty reaction as its root,
        // replacing the old root.
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            if (rg.getRoot() instanceof RxnMolecule) {
                return (RxnMolecule) rg.getRoot();
            }
            RxnMolecule rxn = new RxnMolecule();
            rg.setRoot(rxn);
            return rxn;
        }
        // A plain molecule cannot hold a reaction, so the read stops with an unchecked exception.
        throw new IllegalArgumentException("a reaction cannot be read into a plain molecule");
    }

    /** The reaction's dimension: that of its components. */
    static void setRxnAttributes(RxnMolecule rxn, int dim) {
        rxn.setDim(dim);
    }

    /** thenR (R number), restH ("on") and the occurrence range of an R-group definition. */
    static void setRlogic(RgMolecule rgmol, int id, String thenR, String restH, String range)
            throws MolFormatException {
        int f = 0;
        if (thenR != null) {
            // thenR sets flag 0x8000 and puts the R number, masked to 15 bits, in bits 16 and up:
            // "3" gives 0x8000 | 0x30000 = 0x38000.
            f |= 0x8000 | ((parseInt(thenR) & 0x7fff) << 16);
        }
        // restH sets the top bit, so the flags int is negative when it is on.
        if ("on".equals(restH) || "true".equals(restH)) {
            f |= 0x80000000;
        }
        // A missing occurrence range becomes ">0".
        rgmol.setRlogic(id, f, range == null ? ">0" : range);
    }

    // ---- properties

    /** Sets a typed property from its XSD type ("xsd:double", ...) and text. */
    static void setProperty(MPropertyContainer props, String key, String xsdType, String value)
            throws MolFormatException {
        // A missing type counts as string; "xsd:" is optional.
        String t = xsdType == null ? "string" : xsdType.replace("xsd:", "");
        try {
            switch (t) {
                case "boolean":
                    // Booleans never fail: any text other than "true" in any case gives false.
                    props.set(key, new MBooleanProp(Boolean.parseBoolean(value.trim())));
                    break;
                case "double":
                case "float":
                    props.set(key, new MDoubleProp(Double.parseDouble(value.trim())));
                    break;
                case "integer":
                case "int":
                    props.set(key, new MIntegerProp(Integer.parseInt(value.trim())));
                    break;
                default:
                    // Unknown types, and strings, keep their text untrimmed.
                    props.set(key, new MStringProp(value));
            }
        } catch (NumberFormatException e) {
            // Only numeric types can fail; the message names the value and the type.
            throw new MolFormatException("Cannot convert \"" + value + "\" to " + t);
        }
    }

    // ---- graphics objects

    /** Sets the attributes and points of a graphics object and registers it by its id. */
    static void initGraphicsObject(Map<String, String> attrs, MObject o, Map<String, MObject> objHash, MPoint[] points) {
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            // The id attribute is not copied onto the object; it serves only as the key in
            // objHash.
            if (!e.getKey().equals("id")) {
                o.setAttribute(e.getKey(), e.getValue());
            }
        }
        o.setPoints(points);
        // Objects without an id, or read with no objHash, cannot be targets of midpoints or
        // rectangle points.
        if (objHash != null && attrs.get("id") != null) {
            objHash.put(attrs.get("id"), o);
        }
    }

    static void readMPoint(boolean add, List<MPoint> points, String x, String y, String z) throws MolFormatException {
        // When add is false nothing is parsed, so bad coordinates in skipped points raise no
        // error. A missing z gives 0.
        if (add) {
            points.add(new MPoint(readDoubleValue(x, "x"), readDoubleValue(y, "y"),
                    z == null ? 0 : readDoubleValue(z, "z")));
        }
    }

    /**
     * Atom set points refer to atoms of the document ("m1.a2"); they are kept as index and
     * resolved by endObjectReading once the structures are read.
     */
    static List<Object> readMAtomSetPoint(List<Object> pending, boolean add, List<MPoint> points, String atomRefs,
            double[] weights) {
        if (!add) {
            return pending;
        }
        // The pending list is created on first use; the caller must keep the list returned.
        List<Object> l = pending == null ? new ArrayList<>() : pending;
        // The record holds the points list, the index the point will take, the atom reference text
        // and the weights. Its four elements mark it as an atom set point for endObjectReading.
        l.add(new Object[] {points, points.size(), atomRefs, weights});
        // A zero point fills index k, so later points keep their positions; endObjectReading
        // overwrites it.
        points.add(new MPoint(0, 0, 0));
        return l;
    }

    static List<Object> readMEFlowBasePoint(List<Object> pending, boolean add, List<MPoint> points, String atomRef) {
        if (!add) {
            return pending;
        }
        List<Object> l = pending == null ? new ArrayList<>() : pending;
        // The record has three elements (list, index, atom reference); endObjectReading tells it
        // apart from atom set points by that length.
        l.add(new Object[] {points, points.size(), atomRef});
        points.add(new MPoint(0, 0, 0));
        return l;
    }

    /** Midpoints and rectangle points refer to objects by id; resolved by endObjectReading. */
    static void readMMidPoint(boolean add, List<MPoint> points, String pos, String lineRef) {
        if (add) {
            // A missing position gives 0; a non-numeric one throws NumberFormatException. The
            // false flag marks a midpoint.
            points.add(new RefPoint(lineRef, pos == null ? 0 : Integer.parseInt(pos), false));
        }
    }

    static void readMRectanglePoint(boolean add, List<MPoint> points, String pos, String rectRef) {
        if (add) {
            points.add(new RefPoint(rectRef, pos == null ? 0 : Integer.parseInt(pos), true));
        }
    }

    /** A point referring to another object, until the object is known. */
    private static class RefPoint extends MPoint {
        /**
         * The id of the object this point will follow.
         */
        final String ref;
        final int pos;
        /**
         * True for a rectangle point, false for a midpoint.
         */
        final boolean rect;

        RefPoint(String ref, int pos, boolean rect) {
            super(0, 0, 0);
            this.ref = ref;
            this.pos = pos;
            this.rect = rect;
        }
    }

    static MPoint[] toArray(List<MPoint> points) {
        return points.toArray(new MPoint[0]);
    }

    /** Resolves the points that refer to atoms and to other objects of the document. */
    static void endObjectReading(MDocument doc, Map<String, MObject> objHash, List<Object> atomSetPoints,
            List<Object> eflowBasePoints) throws MolFormatException {
        List<Molecule> mols = new ArrayList<>();
        // Structures are collected in document order, which is the numbering that "mN" references
        // use.
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct) {
                mols.add((Molecule) ((MChemicalStruct) o).getMoleculeGraph());
            }
        }
        Map<List<MPoint>, MObject> owners = new HashMap<>();
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            for (int j = 0; j < o.getPointCount(); j++) {
                MPoint p = o.getPoint(j);
                // Each reference point is replaced by a sticky point on its target; an unknown
                // target id aborts the read.
                if (p instanceof RefPoint) {
                    RefPoint r = (RefPoint) p;
                    MObject target = objHash.get(r.ref);
                    if (target == null) {
                        throw new MolFormatException("unknown object " + r.ref);
                    }
                    MPoint[] pts = o.getPoints();
                    pts[j] = r.rect ? new MRectanglePoint.Sticky(target, r.pos) : new MMidPoint.Sticky(target, r.pos);
                    o.setPoints(pts);
                }
            }
        }
        List<Object> all = new ArrayList<>();
        if (atomSetPoints != null) {
            all.addAll(atomSetPoints);
        }
        if (eflowBasePoints != null) {
            all.addAll(eflowBasePoints);
        }
        for (Object x : all) {
            Object[] v = (Object[]) x;
            @SuppressWarnings("unchecked")
            List<MPoint> points = (List<MPoint>) v[0];
            int k = (Integer) v[1];
            MObject owner = null;
            // The owner is found by identity: an object with the same point count whose point k is
            // the very object stored at k in the reader's list. A record with no such object is
            // skipped silently.
            for (int i = 0; i < doc.getObjectCount() && owner == null; i++) {
                MObject o = doc.getObject(i);
                if (o.getPointCount() == points.size() && k < o.getPointCount() && o.getPoint(k) == points.get(k)) {
                    owner = o;
                }
            }
            if (owner == null) {
                continue;
            }
            MPoint p;
            // Four-element records are atom set points, with the weights from their fourth
            // element; three-element records are flow base points.
            if (v.length == 4) {
                String[] refs = getRefsArray((String) v[2]);
                MolAtom[] atoms = new MolAtom[refs.length];
                for (int i = 0; i < refs.length; i++) {
                    atoms[i] = documentAtom(mols, refs[i]);
                }
                p = new MAtomSetPoint(atoms, (double[]) v[3]);
            } else {
                p = new MEFlowBasePoint(documentAtom(mols, (String) v[2]));
            }
            // The object's point array is changed at k and set back, so the object sees the new
            // point.
            MPoint[] pts = owner.getPoints();
            pts[k] = p;
            owner.setPoints(pts);
        }
    }

    /** The atom of a "mN.aK" reference: the K-th atom of the N-th molecule (1-based). */
    private static MolAtom documentAtom(List<Molecule> mols, String ref) throws MolFormatException {
        try {
            int dot = ref.indexOf('.');
            // "m2.a5" gives the molecule at index 1 and its atom at index 4. dot + 2 skips the
            // ".a".
            int m = Integer.parseInt(ref.substring(1, dot)) - 1;
            int a = Integer.parseInt(ref.substring(dot + 2)) - 1;
            return mols.get(m).getAtom(a);
        } catch (RuntimeException e) {
            throw new MolFormatException("invalid atom reference " + ref);
        }
    }

    /** Nothing is left to resolve once the objects are read; the S-group brackets are set. */
    static void postProcessDocument(MDocument doc, boolean useSgroupAPO) {
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            // Only structures that hold a Molecule are converted.
            if (o instanceof MChemicalStruct && ((MChemicalStruct) o).getMoleculeGraph() instanceof Molecule) {
                Molecule m = (Molecule) ((MChemicalStruct) o).getMoleculeGraph();
                // R-group attachments are converted only when the S-group attachment points are
                // not in use; the general attachment conversion runs on the graph union in every
                // case.
                if (!useSgroupAPO) {
                    beldetia.marvin.util.MolImportUtil.convertRgroupAttachments(m);
                }
                beldetia.marvin.util.MolImportUtil.convertAttachments(m.getGraphUnion());
            }
        }
    }

    // ---- document settings

    /**
     * Parses a palette color list "0:#ff0000,1:D,2:N" (n colors per entry separated by '|');
     * each row is {index, mode, rgb...}; null when the attribute is missing.
     */
    static int[][] readSetRGB(String s, String name, int n) throws MolFormatException {
        if (s == null) {
            return null;
        }
        // Example with n = 1: "0:#ff0000,1:D,2:N" gives three rows: {0, 1, rgb}, {1, 0, 0} and {2,
        // 2, 0}.
        String[] entries = s.split(",");
        int[][] rows = new int[entries.length][];
        for (int i = 0; i < entries.length; i++) {
            String[] kv = entries[i].split(":");
            // Each entry must have exactly one colon.
            if (kv.length != 2) {
                throw new MolFormatException("invalid " + name + ": " + s);
            }
            int[] row = new int[2 + n];
            row[0] = parseInt(kv[0]);
            // "D" gives mode 0 and "N" gives mode 2, both leaving the color slots at 0; any other
            // value gives mode 1 with colors.
            if (kv[1].equals("D")) {
                row[1] = 0;
            } else if (kv[1].equals("N")) {
                row[1] = 2;
            } else {
                row[1] = 1;
                String[] cs = kv[1].split("\\|");
                // Colors separated by '|' fill up to n slots; extra colors are ignored, and
                // missing ones stay 0.
                for (int j = 0; j < cs.length && j < n; j++) {
                    try {
                        row[2 + j] = ColorParser.parse(cs[j]);
                    } catch (NumberFormatException e) {
                        throw new MolFormatException("invalid " + name + ": " + s);
                    }
                }
            }
            rows[i] = row;
        }
        return rows;
    }

    /** Parses a font list "0:Arial-BOLD-12"; index to font; null when missing. */
    static Map readSetFont(String s, String name) throws MolFormatException {
        if (s == null) {
            return null;
        }
        Map<Integer, MFont> m = new LinkedHashMap<>();
        for (String e : s.split(",")) {
            int colon = e.indexOf(':');
            // The part after the colon must be name-STYLE-size with exactly three parts, so a font
            // name containing '-' is rejected. An entry without a colon is also rejected.
            String[] f = e.substring(colon + 1).split("-");
            if (colon < 0 || f.length != 3) {
                throw new MolFormatException("invalid " + name + ": " + s);
            }
            // A style not in the list gives -1, which Math.max turns into 0 (PLAIN).
            int style = java.util.Arrays.asList("PLAIN", "BOLD", "ITALIC", "BOLDITALIC").indexOf(f[1]);
            m.put(parseInt(e.substring(0, colon)), new MFont(f[0], Math.max(style, 0), parseInt(f[2])));
        }
        return m;
    }

    /** Parses a line thickness list "0:1.5"; null when missing. */
    static Map readSetLT(String s, String name) throws MolFormatException {
        if (s == null) {
            return null;
        }
        // A LinkedHashMap keeps entries in input order; a repeated index keeps the last value.
        Map<Integer, Double> m = new LinkedHashMap<>();
        for (String e : s.split(",")) {
            int colon = e.indexOf(':');
            if (colon < 0) {
                throw new MolFormatException("invalid " + name + ": " + s);
            }
            // "0:1.5,2:0.8" maps 0 to 1.5 and 2 to 0.8; a bad number aborts with the attribute
            // name.
            m.put(parseInt(e.substring(0, colon)), readDoubleValue(e.substring(colon + 1), name));
        }
        return m;
    }

    static void setAtomSetRGB(MDocument doc, int[][] rows) {
        if (rows != null) {
            for (int[] r : rows) {
                // Each row gives the set index, mode and first color; any further colors are not
                // used here.
                doc.setAtomSetColor(r[0], r[1], r[2]);
            }
        }
    }

    static void setBondSetRGB(MDocument doc, int[][] rows) {
        if (rows != null) {
            for (int[] r : rows) {
                doc.setBondSetColor(r[0], r[1], r[2]);
            }
        }
    }

    static void setExtraLabelSetRGB(MDocument doc, int[][] rows) {
        if (rows != null) {
            for (int[] r : rows) {
                // Two colors go into one long: the first in the low 32 bits, masked so its sign
                // does not spread, the second in the high 32 bits. Rows therefore need n of at
                // least 2.
                doc.setExtraLabelSetColor(r[0], r[1], (r[2] & 0xffffffffL) | ((long) r[3] << 32));
            }
        }
    }

    @SuppressWarnings("unchecked")
    static void setAtomSetFont(MDocument doc, Map fonts) {
        if (fonts != null) {
            // The raw map is cast to the type readSetFont builds.
            for (Map.Entry<Integer, MFont> e : ((Map<Integer, MFont>) fonts).entrySet()) {
                doc.setAtomSetFont(e.getKey(), e.getValue());
            }
        }
    }

    @SuppressWarnings("unchecked")
    static void setBondSetThickness(MDocument doc, Map lt) {
        if (lt != null) {
            // The raw map is cast to the type readSetLT builds.
            for (Map.Entry<Integer, Double> e : ((Map<Integer, Double>) lt).entrySet()) {
                doc.setBondSetThickness(e.getKey(), e.getValue());
            }
        }
    }

    static void setPageEnabled(PageSettings ps, String s) {
        if (s != null) {
            // Boolean.parseBoolean gives true only for "true" in any case.
            ps.setEnabled(Boolean.parseBoolean(s));
        }
    }

    /** The selected page is written 1-based. */
    static void setSelectedPage(PageSettings ps, String s) throws MolFormatException {
        if (s != null) {
            // "1" selects page index 0.
            ps.setSelectedPage(parseInt(s) - 1);
        }
    }

    static void setColumnCount(PageSettings ps, String s) throws MolFormatException {
        if (s != null) {
            ps.setColumnCount(parseInt(s));
        }
    }

    static void setRowCount(PageSettings ps, String s) throws MolFormatException {
        if (s != null) {
            ps.setRowCount(parseInt(s));
        }
    }
}
