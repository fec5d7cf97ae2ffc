/*
 * Serializes molecules, R-group molecules and reactions into CML text in three pieces: open
 * returns the XML declaration and the root start tag, each convert call returns one molecule or
 * reaction element, and close returns the root end tag. All text is built by hand in StringBuffers
 * through beginTag, writeAttr and endTag. beginTag leaves a tag open and records a width that the
 * wrapping writeAttr overload uses to align continued attributes, so attributes must be written
 * after beginTag and before the closing '>'. Molecule ids m1, m2, ... count across every convert
 * call since open, while atom ids a1, a2, ... come from a map created for each molecule and filled
 * the first time getAtomId sees an atom. Reactions share one map from molecule to id across all
 * their steps, so a repeated component is written once and later referenced; the empty protected
 * methods are hooks for subclasses.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MStringProp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Exports molecules into Chemical Markup Language (CML, http://www.xml-cml.org) format.
 *
 * <p>Reactions are exported in the following way:
 * <ul>
 *  <li>Multi-step reactions are written in a reactionScheme tag whose title attribute holds the name of the reaction.
 *         The tag has one reaction tag for each reaction step, their title attribute also holds the name.</li>
 *  <li>A molecule already written in the reaction is referenced by a molecule tag having only a molID attribute,
 *         which refers to the id of the molecule written before.</li>
 *  <li>The arrow of each reaction step is written as a propertyList tag with the dictRef attribute "marvin:arrow".</li>
 * </ul>
 * </p>
 */
public class CMLExport extends MolExportModule
        implements StereoConstants {
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int ALIGNMENT = 3;
    public static final int SIGNED = 4;
    // component list ids in the order reactants, agents, products
    protected static final int[] REACTION_LIST_IDS = {
        RxnMolecule.REACTANTS,
        RxnMolecule.AGENTS,
        RxnMolecule.PRODUCTS
    };
    /**
     * Tag names parallel to REACTION_LIST_IDS: the same index gives a component list id and its
     * tag, so both arrays must keep the same order and length.
     */
    protected static final String[] REACTION_LIST_STRINGS = {
        "reactantList",
        "agentList",
        "productList"
    };

    /**
     * Minimum fraction digits that formatNumber pads to; it affects coordinates in atom tags and
     * double arrays, not atomArray coordinate lists, which use the default double text.
     */
    private static final int MIN_FRACTION_DIGITS_FOR_NUMBER_FORMAT = 15;
    /**
     * Each namespace and convention constant starts with a space so appendCMLHeader can append
     * them directly after the tag name.
     */
    private static final String CML_NAMESPACE = " xmlns=\"http://www.xml-cml.org/schema\"";
    private static final String CML_CONVENTION_NAMESPACE = " xmlns:convention=\"http://www.xml-cml.org/convention\"";
    private static final String CML_MOLECULAR_CONVENTION = " convention=\"convention:molecular\"";
    private static final String MARVIN_DICTREF_NAMESPACE = " xmlns:marvin=\"http://www.beldetia.com/marvin/marvinDictRef\"";
    /**
     * Set by the selfrefprops option, true by default: a molecule or step with a self-referring
     * property is then written as its property list only; when false, that property list is left
     * out and the structure is written instead.
     */
    private boolean writeSelfRefProps = true;

    /**
     * Set by the A option; it asks appendMoleculeGraph for atomArray attributes, which it still
     * declines when useAtomicAttributes finds an atom that needs its own tag.
     */
    protected boolean useAtomArray = false;
    /**
     * Width of "<tag " recorded by beginTag, used to align attributes that the wrapping
     * writeEscapedAttr moves onto a new line.
     */
    private int attrExtraIndent = 0;
    /**
     * Counter behind the molecule ids; it is reset only in open, so ids stay unique across every
     * convert call between open and close.
     */
    protected int currentMoleculeCount = 0;
    /**
     * Format name passed to each property's convertToString.
     */
    protected String theFormat = "cml";

    @Override
	protected void getOptionDescriptors(String fmtname, String optnames,
            List<OptionDescriptor> l) {
        // Inherited descriptors are collected with no format name passed up, then the descriptors
        // from this class's resource bundle are added for the requested format.
        super.getOptionDescriptors(null, optnames, l);
        ResourceBundle rc = LocaleUtil.getResourceBundle(
                CMLExport.class.getName(), null);
        getOptionDescriptors(rc, fmtname, optnames, l);
    }

    @Override
	public Object open(String fmtopts, MPropertyContainer props)
            throws MolExportException {
        // Cleared on every open, before the inherited open runs, so an A option from an earlier
        // export does not carry over.
        useAtomArray = false;
        super.open(fmtopts, props);
        // Molecule ids restart at m1 for each output document.
        currentMoleculeCount = 0;

        // Example with encoding UTF-8: <?xml version="1.0" encoding="UTF-8" ?> followed by the
        // root start tag; without an encoding the attribute is left out.
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\"");
        String str = getEncoding();
        if (str != null) {
            sb.append(" encoding=\"");
            sb.append(str);
            sb.append("\"");
        }
        sb.append(" ?>\n");
        appendCMLHeader(sb);

        return sb.toString();
    }

    /**
     * Writes the root start tag with the CML namespace, the convention namespace and molecular
     * convention, and the dictRef prefix namespace used by property and arrow dictRefs; subclasses
     * may override it to write another root.
     */
    protected void appendCMLHeader(StringBuilder sb) {
        sb.append("<cml");
        sb.append(CML_NAMESPACE);
        sb.append(CML_CONVENTION_NAMESPACE);
        sb.append(CML_MOLECULAR_CONVENTION);
        sb.append(MARVIN_DICTREF_NAMESPACE);
        sb.append(">\n");
    }

    /**
     * Returns only the root end tag; it must follow the last convert output to close the element
     * opened by open.
     */
    public Object close() throws MolExportException {
        return "</cml>\n";
    }

    /**
     * A hierarchic property container is flattened for the write and restored in finally, so the
     * caller's molecule gets its hierarchy back even when conversion throws.
     */
    public Object convert(Molecule mol) throws MolExportException {
        MPropertyContainer props = mol.properties();
        boolean hierarchic = props.isHierarchic();
        if (hierarchic) {
            props.flatten();
        }
        try {
            return convert0(mol);
        } finally {
            if (hierarchic) {
                props.hierarchize();
            }
        }
    }

    private Object convert0(Molecule mol) throws MolExportException {
        // The inherited buffer is cleared and reused on each call, so each result is a separate
        // string and the buffer keeps nothing between molecules.
        StringBuffer sbuf = stringBuffer;
        sbuf.setLength(0);
        // Work goes on an expanded clone, so expanding S-groups leaves the caller's molecule
        // unchanged.
        mol = (mol == null) ? mol : expandBeforeWrite(mol);
        appendMolecule(sbuf, mol, 0);
        return sbuf.toString();
    }

    /**
     * Returns a clone with S-groups expanded; the input itself is not changed.
     */
    protected Molecule expandBeforeWrite(Molecule mol) {
        Molecule newM = (Molecule) mol.clone();
        newM.expandSgroups();
        return newM;
    }

    protected void appendMolecule(StringBuffer s, Molecule mol, int indent)
            throws MolExportException {
        // Dispatches on runtime type: reactions, R-group molecules through their root, and plain
        // molecules each take their own path; only the reaction path shares a written-molecule
        // map.
        if (mol instanceof RxnMolecule) {
            appendReaction(s, (RxnMolecule) mol, indent);
        } else if (mol instanceof RgMolecule) {
            appendRgMolecule(s, (RgMolecule) mol, indent);
        } else {
            appendMolecule0(s, mol, mol.properties(), indent);
        }
    }

    private void appendRgMolecule(StringBuffer s, RgMolecule rmol, int indent)
            throws MolExportException {
        // Only the root structure is written; a plain root is written with the R-group molecule's
        // own properties rather than the root's.
        Molecule root = rmol.getRoot();
        if (root instanceof RxnMolecule) {
            appendReaction(s, (RxnMolecule) root, indent);
        } else {
            appendMolecule0(s, root, rmol.properties(), indent);
        }
    }

    // Each reaction step is written as a reaction tag, its arrow
    // as a propertyList with the dictRef "marvin:arrow".

    private void appendReaction(StringBuffer s, RxnMolecule rxn, int indent)
            throws MolExportException {
        // Multi-step reactions get a reactionScheme wrapper whose steps sit one level deeper; a
        // single-step reaction is written as a bare reaction tag at the given indent.
        if (!rxn.isSingleStepReaction()) {
            beginTag(s, "reactionScheme", indent);
            String schemeTitle = rxn.getName();
            if (schemeTitle.length() != 0) {
                writeAttr(s, "title", schemeTitle);
            }
            extendReactionSchemeTag(s, rxn);
            s.append(">\n");
        }

        // One map for all steps: a molecule first written in any step is stored with its id, and
        // every later occurrence in the same or a later step becomes a molID placeholder.
        Hashtable<Molecule, String> writtenRxns = new Hashtable<Molecule, String>();

        if (rxn.isSingleStepReaction()) {
            appendReactionStep(s, rxn, writtenRxns, indent);
        } else {
            ArrayList<RxnMolecule> steps = rxn.getReactionSteps();
            Iterator<RxnMolecule> iter = steps.iterator();
            while (iter.hasNext()) {
                RxnMolecule singleStep = iter.next();
                appendReactionStep(s, singleStep, writtenRxns, indent + 1);
            }
        }

        if (!rxn.isSingleStepReaction()) {
            endTag(s, "reactionScheme", indent);
        }
    }

    public void appendArrow(StringBuffer s, RxnMolecule step, int indent)
            throws MolExportException {
        // The only tag attribute is the arrow dictRef; if the arrow property container is empty,
        // appendPropertyList writes nothing.
        MPropertyContainer tagProps = new MPropertyContainer();
        tagProps.set("dictRef", new MStringProp("marvin:arrow"));
        appendPropertyList(s, tagProps, step.getArrowAsProperty(), indent);
    }

    protected void appendReactionStep(StringBuffer s, RxnMolecule step,
            Hashtable<Molecule, String> writtenRxns, int indent)
            throws MolExportException {
        beginTag(s, "reaction", indent);
        String title = step.getName();
        if (title.length() != 0) {
            writeAttr(s, "title", title);
        }
        extendReactionTag(s, step);
        s.append(">\n");
        // The arrow list comes first inside the reaction tag, before the step's own properties and
        // its component lists.
        appendArrow(s, step, indent + 1);

        boolean rxnwritten = false;
        // Properties are written unless self-referring output is off and the step has such a
        // property; when they are written and one refers to the step itself, the step counts as
        // written and its component lists are skipped.
        if (writeSelfRefProps || !step.hasSelfReferringProperty()) {
            appendPropertyList(s, step.properties(), indent + 1);
            rxnwritten = step.hasSelfReferringProperty();
        }

        if (!rxnwritten) {
            for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
                int f = REACTION_LIST_IDS[i];
                int n = step.getComponentCount(f);

                if (n == 0 && f != RxnMolecule.REACTANTS &&
                        f != RxnMolecule.PRODUCTS) {
                    // reactantList and productList are written even if empty
                    continue;
                }

                // Agents never pass through the list loop below; they go to reactionListExtension
                // with their count, which writes nothing in this class, so a subclass decides how
                // agents appear.
                if (f == RxnMolecule.AGENTS) {
                    reactionListExtension(s, step, indent, n);
                } else {
                    // reactantList and productList are always opened and closed, so an empty side
                    // still gives an empty list tag.
                    beginTag(s, REACTION_LIST_STRINGS[i], indent + 1);
                    s.append(">\n");
                    for (int j = 0; j < n; j++) {
                        Molecule m = step.getComponent(f, j);

                        // The lookup uses the component object itself: the same Molecule instance
                        // written in an earlier step becomes a placeholder carrying that earlier
                        // id.
                        if (writtenRxns.containsKey(m)) {
                        	String ref = writtenRxns.get(m);
                            appendMoleculePlaceholder(s, ref, indent + 2);
                        } else {
                            appendMolecule0(s, m, m.properties(), writtenRxns,
                                    indent + 2);
                        }
                    }
                    endTag(s, REACTION_LIST_STRINGS[i], indent + 1);
                }
            }
        }
        endTag(s, "reaction", indent);
    }

    protected void appendMoleculePlaceholder(StringBuffer s, String ref,
            int indent) {
        // Writes an empty molecule tag with only molID, for example <molecule molID="m2"/> for a
        // component first written as m2.
        beginTag(s, "molecule", indent);
        writeAttr(s, "molID", ref);
        s.append("/>\n");
    }

    /**
     * Hook for extra reactionScheme attributes, called after the title and before '>'; it writes
     * nothing here.
     */
    protected void extendReactionSchemeTag(StringBuffer s, RxnMolecule rxn) {
    }

    /**
     * Hook for extra reaction attributes, called after the title and before '>'; it writes nothing
     * here.
     */
    protected void extendReactionTag(StringBuffer s, RxnMolecule rxn) {
    }

    /**
     * Hook for the agent list, called only when the step has at least one agent since empty agent
     * lists are skipped before; it writes nothing here.
     */
    protected void reactionListExtension(StringBuffer s, RxnMolecule rxn,
            int indent, int sCount) throws MolExportException {
    }

    /**
     * Writes the molecule without registering it as a reaction fragment.
     */
    protected void appendMolecule0(StringBuffer sb, Molecule mol,
            MPropertyContainer props, int indent) throws MolExportException {
        // Passing null skips registration, so no placeholder can refer to a molecule written this
        // way.
        appendMolecule0(sb, mol, props, null, indent);
    }

    /**
     * @param writtenRxnFragments may be null, otherwise the written molecule is stored in it with its ID
     */
	protected void appendMolecule0(StringBuffer sb, Molecule molecule,
            MPropertyContainer props, Hashtable<Molecule, String> writtenRxnFragments,
            int indent) throws MolExportException {
        // Tag content comes from the prepared copy, which may differ from the argument.
        Molecule mol = prepareForExport(molecule);
        beginTag(sb, "molecule", indent);
        String title = mol.getName();

        if (title.length() != 0) {
            writeAttr(sb, "title", title);
        }

        // Ids count across the whole document: the third molecule written since open gets "m3",
        // whether it stands alone or is a reaction component.
        currentMoleculeCount++;
        String molCount = "m" + currentMoleculeCount;
        // The attribute name comes from getMolIDString so subclasses can rename it; placeholders
        // always use molID regardless.
        writeAttr(sb, getMolIDString(), molCount);

        // The original argument, not the prepared copy, is the key, because appendReactionStep
        // looks up the step's own component objects.
        if (writtenRxnFragments != null) {
            writtenRxnFragments.put(molecule, molCount);
        }

        extendMoleculeTag(sb, mol);
        sb.append(">\n");

        boolean molwritten = false;
        // Same rule as for reaction steps: when the written properties include a self-referring
        // one, the atom and bond arrays are left out.
        if (writeSelfRefProps || !mol.hasSelfReferringProperty()) {
            appendPropertyList(sb, props, indent + 1);
            molwritten = mol.hasSelfReferringProperty();
        }

        // A fresh map per molecule, so atom ids restart at a1 in each molecule; the graph write
        // fills it and sgroupExtension then receives it.
        HashMap<MolAtom, String> atomHash = new HashMap<MolAtom, String>();

        if (!molwritten) {
            appendMoleculeGraph(sb, mol, null, atomHash, indent + 1);
            // sgroupExtension runs after the arrays, so every atom already has its id in atomHash.
            sgroupExtension(sb, mol, atomHash, indent);
        }

        endTag(sb, "molecule", indent);
    }

    private Molecule prepareForExport(Molecule mol) {
        Molecule pmol = preconvert(mol, false);
        // Only molecules with S-groups change here: the result of preconvert is marked
        // GUI-contracted, never the caller's instance.
        if (mol.getSgroupCount() != 0) {
            if (pmol == mol) {
                // clone so that the original molecule is not modified
                pmol = (Molecule) mol.clone();
            }
            pmol.setGUIContracted(true);
        }
        return pmol;
    }

    /**
     * Attribute name for molecule ids; here it is id.
     */
    protected String getMolIDString() {
        return "id";
    }

    /**
     * Hook for extra molecule attributes, called after the id and before '>'; it writes nothing
     * here.
     */
    protected void extendMoleculeTag(StringBuffer sb, Molecule mol) {
    }

    /**
     * Hook for S-group output after the atom and bond arrays, receiving the filled atom id map; it
     * writes nothing here.
     */
    protected void sgroupExtension(StringBuffer sb, Molecule mol,
            HashMap<MolAtom, String> atomHash, int indent) throws MolExportException {
    }

    protected void appendPropertyList(StringBuffer sb, MPropertyContainer props,
            int indent) throws MolExportException {
        // Writes the properties with no extra tag attributes.
        appendPropertyList(sb, null, props, indent);
    }

    /**
     * @param tagProps attribute properties to describe the "content" of the
     * propertyList tag. If its value is null, it is ignored. If it is not
     * empty, its string properties will be written as tag attributes.
     */
    protected void appendPropertyList(StringBuffer sb, MPropertyContainer tagProps, MPropertyContainer props,
            int indent) throws MolExportException {
        // An empty container writes nothing at all, not even an empty propertyList tag.
        int nprop = props.size();
        if (nprop != 0) {
            beginTag(sb, "propertyList", indent);
            // Only valid string-typed tag properties become attributes; any other type is ignored.
            if (tagProps != null && tagProps.size() > 0) {
                int nTagProps = tagProps.size();

                for (int i = 0; i < nTagProps; i++) {
                    String key = tagProps.getKey(i);
                    MProp val = tagProps.get(key);

                    if (tagProps.isValid(val)) {
                        String xsdtype = val.getPropXSDType();
                        if (xsdtype.equalsIgnoreCase("string")) {
                            writeAttr(sb, key, ((MStringProp)val).stringValue());
                        }
                    }
                }
            }
            sb.append(">\n");

            for (int i = 0; i < nprop; i++) {
                String key = props.getKey(i);
                MProp val = props.get(key);

                // Invalid entries are skipped, so the list may hold fewer property tags than
                // props.size().
                if (props.isValid(val)) {
                    beginTag(sb, "property", indent + 1);
                    // dictRef is the key after modifyPropertyKeyCallback, title the raw key; for
                    // key "MW" the title is "MW" and the dictRef is "MW" with the prefix added.
                    writeAttr(sb, "dictRef", modifyPropertyKeyCallback(key));
                    writeAttr(sb, "title", key);
                    String xsdtype = val.getPropXSDType();
                    sb.append(">\n");
                    int arrsize = val.getPropArraySize();
                    // A non-negative array size selects an array child with size and dataType
                    // attributes; its text is split on spaces and each token is written through
                    // writeData.
                    if (arrsize >= 0) {
                        beginTag(sb, "array", indent + 2);
                        writeAttr(sb, "size", String.valueOf(arrsize));
                        writeAttr(sb, "dataType", "xsd:" + val.getPropXSDType());
                        sb.append('>');
                        writeArrayData(sb, propertyToString(val, props), ' ');
                        // Indent 0 because the end tag follows the data on the same line.
                        endTag(sb, "array", 0);
                    } else {
                        beginTag(sb, "scalar", indent + 2);
                        if (!xsdtype.equals("string")) {
                            // string is the default type in CML
                            writeAttr(sb, "dataType", "xsd:" + val.getPropXSDType());
                        }
                        sb.append('>');
                        writeData(sb, propertyToString(val, props));
                        endTag(sb, "scalar", 0);
                    }

                    endTag(sb, "property", indent + 1);
                }
            }
            endTag(sb, "propertyList", indent);
        }
    }

    /**
     * Returns the dictRef written for the given property key.
     */
    protected String modifyPropertyKeyCallback(String key) {
	    return "marvin:" + key;
	}

    protected String propertyToString(MProp p, MPropertyContainer props) throws MolExportException {
        String xsdtype = p.getPropXSDType();
        // The second argument to convertToString is 1 when the property refers to its own
        // container, otherwise 0.
        int f = props.isSelfReference(p) ? 1 : 0;
        String s = null;
        try {
            // ENTITY values get a "MProp:" prefix plus the property type, so the type survives in
            // the text.
            if (xsdtype.equals("ENTITY"))
                return "MProp:" + p.getPropType() + ":" + p.convertToString(theFormat, f);
            s = p.convertToString(theFormat, f);
        } catch (IllegalArgumentException e) {
            // Conversion errors reach the caller as a MolExportException; a null result below
            // throws NullPointerException rather than writing "null".
            throw new MolExportException(e);
        }
        if (s != null)
            return s;
        throw new NullPointerException("" + p + " contains null");
    }

    /**
     * Writes the atomArray and bondArray of a molecule graph.
     *
     * @param sb the string buffer to write the data into
     * @param molg the molecule graph to write
     * @param psg the parent S-group, may be null
     * @param atomHash hash map for associating {@link beldetia.struc.MolAtom} keys with the ID
     *  of the atom in the written molecule. The {@link #getAtomId} returns the ID of the
     *  {@link beldetia.struc.MolAtom} parameter atom of this hash table. If the atom is the
     *  nth atom in the hash table, then the ID is "a<i>n</i>".
     * @param indent indentation to add to the atomArray and bondArray tags
     */
    protected void appendMoleculeGraph(StringBuffer sb, MoleculeGraph molg, Sgroup psg,
            HashMap<MolAtom, String> atomHash, int indent) {
        beginTag(sb, "atomArray", indent);

        // Atom tags are the default; atomArray attributes are used only when the A option is on
        // and useAtomicAttributes finds nothing that needs an atom tag.
        if (!useAtomArray || useAtomicAttributes(molg)) {
            // Atom ids are assigned in atom order as writeAtom calls getAtomId, so the bonds
            // written afterwards refer to ids that already exist.
            int na = molg.getAtomCount();
            sb.append(">\n");

            for (int i = 0; i < na; i++) {
                writeAtom(sb, molg, psg, i, atomHash, indent + 1);
            }
            endTag(sb, "atomArray", indent);

        } else {
            // Attribute form: each list goes on its own line and the tag self-closes, so no
            // atomArray end tag is written.
            sb.append('\n');
            writeAtomArrayAttributes(sb, molg, psg, atomHash, indent + 2);
            appendIndentSpaces(sb, indent + 2);
            sb.append("/>\n");
        }

        beginTag(sb, "bondArray", indent);
        sb.append(">\n");

        // Bonds are always written as separate bond tags, whichever atom form was chosen.
        for (int i = 0; i < molg.getBondCount(); i++) {
            writeBond(sb, molg, i, atomHash, indent + 1);
        }
        endTag(sb, "bondArray", indent);
    }

    /**
     * Decides whether atoms must be written as separate atom tags instead of atomArray attributes.
     *
     * @return false for 3D molecules, otherwise true if an atom has parity, an important
     * implicit hydrogen count or extended attributes.
     */
    private boolean /* should use atomic attributes */useAtomicAttributes(MoleculeGraph molg) {
        // A 3D graph returns false at once, so with the A option it is always written as atomArray
        // attributes.
        if(molg.getDim()==3)
            return false;

        for (int i = 0; i < molg.getAtomCount(); i++) {
            int p = molg.getParity(i);

            // Parity values 0 and 3 count as nothing to write, matching writeAtom, which also
            // turns 3 into 0.
            if ((p == 0) || (p == 3)) {
                // no parity to write, check the implicit H count
                if(isImplicitHcountImportant(molg.getAtom(i)))
                    return true;
            } else{ // has parity to write? use atomic attributes then
                return true;
            }

			// extended attributes can only be written in atom tags
			if (hasExtendedAttributes(molg.getAtom(i), molg)) {
				return true;
			}
        }
        return false;
    }

    private boolean hasExtendedAttributes(MolAtom atom, MoleculeGraph molg) {
        // True when the atom has any atom properties, has atomic number 134, or carries bicyclo
        // stereo data according to the hook; each of these can only be written inside an atom tag.
        return atom.propertyCount() != 0
            || atom.getAtno() == 134
            || hasBicycloStereoInformation(atom, molg);
    }

    protected boolean hasBicycloStereoInformation(MolAtom atom, MoleculeGraph molg) {
        // Hook consulted by both writeAtom and useAtomicAttributes; returning false here means no
        // atom needs bicyclo stereo output unless a subclass overrides it.
        return false;
    }

    private void writeAtomArrayAttributes(StringBuffer sb, MoleculeGraph molg,
            Sgroup psg, HashMap<MolAtom, String> atomHash, int indent) {
        // Every list holds one space-separated entry per atom in atom order, so entry k of each
        // attribute belongs to the atom whose id appears at position k.
        int na = molg.getAtomCount();
        int dim = molg.getDim();
        // write ids and symbols always
        appendIndentSpaces(sb, indent);
        sb.append("atomID=\"");

        for (int i = 0; i < na; i++) {
            MolAtom a = molg.getAtom(i);
            if (i > 0) {
                sb.append(' ');
            }
            // Ids are assigned here for the first time, giving a1 to an in atom order before any
            // bond is written.
            sb.append(getAtomId(a, atomHash));
        }
        sb.append("\"\n");
        appendIndentSpaces(sb, indent);
        sb.append("elementType=\"");

        for (int i = 0; i < na; i++) {
            String sym = getElementType(molg.getAtom(i));
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(sym);
        }
        sb.append('"');

        // An optional list is written only when at least one atom has a non-default value; then
        // every atom gets an entry, with 0 for the rest.
        boolean hasIsotope = false;
        boolean hasFormalCharge = false;
        boolean hasHydrogenCount = false;
        boolean hasRgroupAPO = false;

        for (int i = 0; i < na; i++) {
        	MolAtom a = molg.getAtom(i);
            hasIsotope |= (a.getMassno() != 0);
            hasFormalCharge |= (a.getCharge() != 0);
            hasHydrogenCount |= isImplicitHcountImportant(a);
			hasRgroupAPO |= a.getAtno() == 138;
        }

		if (hasRgroupAPO) {
			sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("attachmentOrder=\"");

            for (int j = 0; j < na; j++) {
            	// Atoms with another atomic number get 0, so three atoms where only the second has
            	// number 138 and order 1 give attachmentOrder="0 1 0".
            	int apo = 0;

            	if (molg.getAtom(j).getAtno() == 138) {
            		apo = molg.getAtom(j).getRgroupAttachmentPointOrder();
            	}
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(apo);
            }
            sb.append('"');
        }

        if (hasIsotope) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("isotope=\"");
            for (int j = 0; j < na; j++) {
                int iso = molg.getAtom(j).getMassno();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(iso);
            }
            sb.append('"');
        }

        if (hasFormalCharge) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("formalCharge=\"");
            for (int j = 0; j < na; j++) {
                int chg = molg.getAtom(j).getCharge();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(chg);
            }
            sb.append('"');
        }

        if (hasHydrogenCount) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            sb.append("hydrogenCount=\"");
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                // The written count is implicit plus explicit hydrogens, for every atom once any
                // one atom's count is important.
                int h = a.getImplicitHcount() + a.getExplicitHcount();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(h);
            }
            sb.append('"');
        }

        // Subclass hook runs after the standard lists and before the coordinates.
        extendAtomArrayAttributes(molg, sb, indent, psg, atomHash);

        // ('x' + i) yields x, y and z, and the dimension digit follows: dim 2 writes x2 and y2,
        // dim 3 writes x3, y3 and z3, each from Double's own text without formatNumber padding;
        // any other dimension writes no coordinates.
        if (dim == 2 || dim == 3) {
            for (int i = 0; i < dim; i++) {
                sb.append('\n');
                appendIndentSpaces(sb, indent);
                sb.append((char) ('x' + i));
                sb.append(String.valueOf(dim));
                sb.append("=\"");
                for (int j = 0; j < na; j++) {
                    MolAtom a = molg.getAtom(j);
                    double coord =
                            (i == 0) ? a.getX() : (i == 1) ? a.getY() : a.getZ();
                    if (j > 0) {
                        sb.append(' ');
                    }
                    sb.append(coord);
                }
                sb.append('"');
            }
        }
        // The trailing newline lets the caller indent the closing "/>" on its own line.
        sb.append('\n');
    }

    protected void extendAtomArrayAttributes(MoleculeGraph molg, StringBuffer sb,
            int indent, Sgroup psg, HashMap<MolAtom, String> atomHash) {
    }

    private void writeAtom(StringBuffer sb, MoleculeGraph molg, Sgroup psg,
            int i, HashMap<MolAtom, String> atomHash, int indent) {
        MolAtom a = molg.getAtom(i);
        int dim = molg.getDim();
        String elemtyp = getElementType(a);
        int formalCharge = a.getCharge();
        int isotope = a.getMassno();

        double x = a.getX();
        double y = a.getY();
        double z = a.getZ();
        // Attributes follow a fixed order: id, elementType, optional isotope and formalCharge,
        // writeAtomExtensions output, coordinates, then attachment point data.
        beginTag(sb, "atom", indent);
        writeAttr(sb, "id", getAtomId(a, atomHash));
        writeAttr(sb, "elementType", elemtyp);

        if (isotope != 0) {
            writeAttr(sb, "isotope", String.valueOf(isotope));
        }
        if (formalCharge != 0) {
            writeAttr(sb, "formalCharge", String.valueOf(formalCharge));
        }

        writeAtomExtensions(molg, sb, indent, psg, i, atomHash);

        if (dim == 2 || dim == 3) {
            if (dim == 2) {
                // Coordinates start on a continuation line indented by six spaces plus the atom's
                // indent.
                sb.append("\n      ");
                appendIndentSpaces(sb, indent);
                // Coordinates go through formatNumber, so 1.5 is written as 1.500000000000000.
                writeAttr(sb, "x2", formatNumber(x));
                writeAttr(sb, "y2", formatNumber(y));
            } else if (dim == 3) {
                sb.append("\n      ");
                appendIndentSpaces(sb, indent);
                writeAttr(sb, "x3", formatNumber(x));
                writeAttr(sb, "y3", formatNumber(y));
                writeAttr(sb, "z3", formatNumber(z));
            }
        }

        writeRGroupAttachmentPointInformation(a, sb, indent, molg, atomHash);

        int nb = a.getBondCount();
        // Parity is read only for atoms with three or four bonds; any other bond count, and parity
        // value 3, mean no parity.
        int parity = nb == 3 || nb == 4 ? molg.getParity(i) : 0;
        parity = parity == 3 ? 0 : parity;
        boolean hasProperty = a.propertyCount() != 0;
        // atomParity is written only for graphs of dimension 0; a graph with coordinates gets no
        // parity child.
        boolean hasParityInfo = molg.getDim() == 0 && parity != 0;

        // The tag is closed with ">" only when a child follows. Otherwise the end of this method
        // self-closes it, so both checks must use the same three conditions.
        if (hasProperty || hasParityInfo || hasBicycloStereoInformation(a, molg)) {
            sb.append(">\n");
        }

        if (hasParityInfo) {
            writeAtomParity(sb, molg, i, atomHash, parity, indent + 1);
        }

        if (hasProperty) {
            writePropertyList(sb, a, indent + 1, atomHash);
        }

        if (hasBicycloStereoInformation(a, molg)) {
        	writeBicycloStereoInformation(sb, a, indent + 1, atomHash, molg);
        }

        if (!hasProperty && !hasParityInfo && !hasBicycloStereoInformation(a, molg)) {
            sb.append(" />\n");
        } else {
            endTag(sb, "atom", indent);
        }
    }

    /**
     * Hook for bicyclo stereo children inside the atom tag; it writes nothing here.
     */
    protected void writeBicycloStereoInformation(StringBuffer sb, MolAtom a, int indent, HashMap<MolAtom, String> atomHash, MoleculeGraph molg) {
    }

    /**
     * Hook for attachment point attributes, called before the atom tag is closed; it writes
     * nothing here.
     */
    protected void writeRGroupAttachmentPointInformation(MolAtom a, StringBuffer sb, int indent, MoleculeGraph molg, HashMap<MolAtom, String> atomHash) {
	}

    /**
     * Pads the fraction to at least 15 digits, while longer fractions are kept as they are.
     * Example: 1.5 has one fraction digit, so 14 zeros are appended, giving "1.500000000000000".
     * In exponent form the zeros go before the exponent: 1.0E-5 gives "1.000000000000000E-5".
     */
    private String formatNumber(double number) {
        String str = Double.toString(number).trim ();
        int end = str.indexOf ('E') < 0 ? str.length () : str.indexOf ('E');
        int fractiondigits = 0;
        if (str.contains (".")) {
            fractiondigits = str.substring (str.indexOf (".") + 1, end).length ();
        }

        StringBuilder builder = new StringBuilder(str);
        if (fractiondigits < MIN_FRACTION_DIGITS_FOR_NUMBER_FORMAT) {
            for (int i = fractiondigits; i < MIN_FRACTION_DIGITS_FOR_NUMBER_FORMAT; i++) {
                builder.insert(end, "0");
            }
        }

        return builder.toString();
    }

    /** Plain CML writes the hydrogen count (implicit and explicit) where the valence check would not give it. */
    protected void writeAtomExtensions(MoleculeGraph molg, StringBuffer sb,
            int indent, Sgroup psg, int i, HashMap<MolAtom, String> atomHash) {
        MolAtom a = molg.getAtom(i);
        // Only atoms whose count is important get the attribute, for example 2 implicit and 1
        // explicit hydrogens give hydrogenCount="3".
        if (isImplicitHcountImportant(a)) {
            writeAttr(sb, "hydrogenCount", String.valueOf(a.getImplicitHcount() + a.getExplicitHcount()));
        }
    }

    private void writeAtomParity(StringBuffer sb, MoleculeGraph molg,
            int i, HashMap<MolAtom, String> atomHash, int parity, int indent) {
        MolAtom a = molg.getAtom(i);

        beginTag(sb, "atomParity", indent);
        // The wrapping writeAttr is used for atomRefs4, so a long reference list moves to a
        // continuation line; the text content then comes from PostProcessingUtil for the given
        // parity.
        writeAttr(sb, "atomRefs4", getAtomParityAtomRefs(a, atomHash), indent);

        sb.append('>');
        sb.append(PostProcessingUtil.getParityText(molg, a, parity));
        endTag(sb, "atomParity", 0);
    }


    private String getAtomParityAtomRefs(MolAtom a,
            HashMap<MolAtom, String> atomHash) {
        // Ids follow ligand order: atom a2 with three ligands a1, a3 and a4 gives "a2 a1 a3 a4",
        // while with four ligands only the four ligand ids are written.
        StringBuffer sb = new StringBuffer();
        int nb = a.getBondCount();

        // with three ligands the atom itself is the first of the four references
        if (nb == 3) {
            sb.append(getAtomId(a, atomHash));
            sb.append(' ');
        }

        for (int i = 0; i < nb; i++) {
            if (i != 0) {
                sb.append(' ');
            }
            sb.append(getAtomId(a.getLigand(i), atomHash));
        }
        return sb.toString();
    }

    protected String getAtomIndexRefs(MolAtom a, MoleculeGraph mol,
            HashMap<MolAtom, String> atomHash) {
        // Space-separated ids of the atom's ligands in ligand order; a ligand not yet in the map
        // gets the next free id.
        StringBuffer sb = new StringBuffer();
        int nb = a.getBondCount();

        for (int i = 0; i < nb; i++) {
            if (i != 0) {
                sb.append(' ');
            }
            sb.append(getAtomId(a.getLigand(i), atomHash));
        }

        return sb.toString();
    }

    protected String getAtomIndexRefs(MolAtom[] atoms, MoleculeGraph mol,
            HashMap<MolAtom, String> atomHash) {
        // Space-separated ids of the given atoms in array order; an empty array gives an empty
        // string.
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < atoms.length; i++) {
            if (i != 0) {
                sb.append(' ');
            }
            sb.append(getAtomId(atoms[i], atomHash));
        }

        return sb.toString();
    }

    private void writeBond(StringBuffer sb, MoleculeGraph molg, int i,
            HashMap<MolAtom, String> atomHash, int indent) {
        MolBond b = molg.getBond(i);
        // Endpoint ids come from the shared map; an atom not yet in it would receive the next free
        // id here.
        String ref1 = getAtomId(b.getAtom1(), atomHash);
        String ref2 = getAtomId(b.getAtom2(), atomHash);

        beginTag(sb, "bond", indent);

        writeAttr(sb, "atomRefs2", ref1 + " " + ref2);

        int flags = b.getFlags();
        int type = b.getType();

        // Plain bond types are written as their numeric type value and aromatic bonds as "A".
        if ((type >= MolBond.SINGLE && type <= MolBond.TRIPLE) ||
                type == MolBond.AROMATIC) {
            String s = (type == MolBond.AROMATIC) ? "A" : String.valueOf(type);

            writeAttr(sb, "order", s);
        } else if (type == 9) {
            writeAttr(sb, "convention", "cxn:coord");
        } else {
            // Remaining types are query bonds: the order attribute gets a plain fallback order,
            // and the query code SD, SA, DA or Any goes only to writeBondExtension0, which writes
            // nothing in this class.
            String sq;
            String so; // this is the CML order for query bonds

            switch (type) {
            case 5:
                sq = "SD";
                so = "1";
                break;

            case 6:
                sq = "SA";
                so = "1";
                break;

            case 7:
                sq = "DA";
                so = "2";
                break;
            default: // any other query bond
                sq = "Any";
                so = "1";
            }

            // The wrapping writeAttr is used here, unlike for the other bond attributes.
            writeAttr(sb, "order", so, indent);
            writeBondExtension0(sb, indent, b, sq);
        }

        writeBondExtension1(sb, b);

        // stereo1 keeps the STEREO1 bits and stereo2 keeps bits 0x40 through 0x200 of the flags;
        // either being nonzero opens the bond tag for bondStereo children.
        int stereo1 = flags & MolBond.STEREO1_MASK;
        int stereo2 = flags & 0x3c0;
        boolean extrastuff = stereo1 != 0 || stereo2 != 0;

        if (extrastuff) {
            sb.append(">\n");
        } else {
            sb.append(" />\n");
        }

        // Exact matches on the masked value: up gives W, down gives H, and all STEREO1 bits set
        // give convention value 4; any other nonzero value opens the tag with no child.
        if (stereo1 != 0) {
            if (stereo1 == MolBond.STEREO1_UP) {
                beginTag(sb, "bondStereo", indent + 1);
                sb.append('>');
                sb.append('W');
                endTag(sb, "bondStereo", 0);
            } else if (stereo1 == MolBond.STEREO1_DOWN) {
                beginTag(sb, "bondStereo", indent + 1);
                sb.append('>');
                sb.append('H');
                endTag(sb, "bondStereo", 0);
            } else if (stereo1 == MolBond.STEREO1_MASK) {
                beginTag(sb, "bondStereo", indent + 1);
                writeAttr(sb, "convention", "MDL");
                writeAttr(sb, "conventionValue", "4");
                sb.append(" />\n");
            }
        }

        if (stereo2 != 0) {
            // The 0x200 bit takes precedence and writes the combined BeldeTia value. The MDL value
            // 3 is used only when stereo2 is exactly 192, that is, with neither 0x100 nor 0x200
            // set.
            if ((stereo2 & 0x200) != 0) {
                beginTag(sb, "bondStereo", indent + 1);
                writeAttr(sb, "convention", "BeldeTia");
                String s = getStereo2InBeldetiaConvention(stereo2);
                writeAttr(sb, "conventionValue", s);
                sb.append(" />\n");
            } else if ((stereo2 & 0xc0) == 128) {
                beginTag(sb, "bondStereo", indent + 1);
                sb.append('>');
                sb.append('C');
                endTag(sb, "bondStereo", 0);
            } else if ((stereo2 & 0xc0) == 64) {
                beginTag(sb, "bondStereo", indent + 1);
                sb.append('>');
                sb.append('T');
                endTag(sb, "bondStereo", 0);
            } else if (stereo2 == 192) {
                beginTag(sb, "bondStereo", indent + 1);
                writeAttr(sb, "convention", "MDL");
                writeAttr(sb, "conventionValue", "3");
                sb.append(" />\n");
            } else if ((stereo2 & 0x100) != 0) {
                beginTag(sb, "bondStereo", indent + 1);
                writeAttr(sb, "convention", "BeldeTia");
                String s = getStereo2InBeldetiaConvention(stereo2);
                writeAttr(sb, "conventionValue", s);
                sb.append(" />\n");
            }
        }
        if (extrastuff) {
            endTag(sb, "bond", indent);
        }
    }

    /**
     * Hook receiving the query bond code; it writes nothing here.
     */
    protected void writeBondExtension0(StringBuffer sb, int indent, MolBond b,
            String sq) {
    }

    /**
     * Hook for extra bond attributes, called before the bond tag is closed; it writes nothing
     * here.
     */
    protected void writeBondExtension1(StringBuffer sb, MolBond b) {
    }

    @Override
    protected int parseOption(String opts, int i)
            throws IllegalArgumentException {
        // An optional sign is read first; for "selfrefprops" a sign value below 0 turns
        // self-referring property output off, and any other value turns it on.
        i = parseCharIfOptionSign(opts, i);
        if (i + 12 <= opts.length() &&
                opts.substring(i, i + 12).equals("selfrefprops")) {
            writeSelfRefProps = getOptionSign() >= 0;
            i += 12;
        }
        if (i >= opts.length()) {
            return i;
        }
        // Inherited options are tried next; if the inherited parser consumed characters, its
        // position is returned at once, so A is checked only when nothing else matched.
        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii;
        }

        if (i >= opts.length()) {
            return i;
        }

        // A single A sets useAtomArray; any other character is left unconsumed for the caller.
        char c = opts.charAt(i);
        if (c == 'A') { // write atoms as atomArray attributes where possible
            useAtomArray = true;
            i += 1;
        }
        return i;
    }

    // builder functions
    protected static void beginArrayBuiltin(StringBuffer sb, String tag,
            String name, int indent) {
        // Writes a complete opening tag with a builtin attribute on its own line; the name is
        // written unescaped.
        appendIndentSpaces(sb, indent);
        sb.append('<');
        sb.append(tag);
        sb.append(" builtin=\"");
        sb.append(name);
        sb.append("\">\n");
    }

    protected void beginTag(StringBuffer sb, String tag, int indent) {
        // The tag is left open for attributes, so the caller must append ">", "/>" or " />".
        // attrExtraIndent becomes the tag length plus two, for example 6 for "bond", the width of
        // "<bond ".
        appendIndentSpaces(sb, indent);
        sb.append('<');
        sb.append(tag);
        attrExtraIndent = tag.length() + 2;
    }

    protected static void endTag(StringBuffer sb, String tag, int indent) {
        // Indent 0 is used where the end tag follows text content on the same line.
        appendIndentSpaces(sb, indent);
        sb.append("</");
        sb.append(tag);
        sb.append(">\n");
    }

    protected static void appendIndentSpaces(StringBuffer sb, int indent) {
        // Each indent level adds two spaces.
        for (int i = 0; i < indent; i++) {
            sb.append("  ");
        }
    }

    private static String getElementType(MolAtom a) {
        // Special atomic numbers map to placeholder symbols (137 to X, 138 to *, 134 and 135 to R,
        // and 129, 131, 132 and 136 to C) before the element table lookup. For 128 the symbol of
        // the first list entry is used, or C when the list is null or empty.
        int atno = a.getAtno();
        if (atno == 137) {
            return "X";
        } else if (atno == 138) {
            return "*";
        } else if (atno == 134 || atno == 135) {
            return "R";
        } else if (atno == 131 || atno == 132 ||
                atno == 129 || atno == 136) {
            return "C";
        } else if (atno == 128) {
            int[] list = a.getList();
            return (list == null || list.length == 0) ? "C" : MolAtom.symbolOf(list[0]);
        } else {
            return MolAtom.symbolOf(atno);
        }
    }

    private static String getStereo2InBeldetiaConvention(int stereo2) {
        // Builds a comma-separated value: C, T, C,T or CTUnspec from the low bits, then CARE when
        // 0x200 is set. For example 128 plus 0x200 gives "C,CARE", and 0x100 plus 0x200 gives
        // "CTUnspec,CARE".
        StringBuffer sb = new StringBuffer();

        if ((stereo2 & 0xc0) == 128) {
            sb.append("C");
        } else if ((stereo2 & 0xc0) == 64) {
            sb.append("T");
        } else if ((stereo2 & 0xc0) == 192) {
            sb.append("C,T");
        } else if ((stereo2 & 0x100) != 0) {
            sb.append("CTUnspec");
        }
        if ((stereo2 & 0x200) != 0) {
            if (sb.length() != 0) {
                sb.append(',');
            }
            sb.append("CARE");
        }
        return sb.toString();
    }

    protected static void writeAttr(StringBuffer sb, String name, String v) {
        // The value is escaped through appendEscapedString, with no line wrapping, unlike the
        // overload that takes an indent.
        writeAttrName(sb, name);
        appendEscapedString(sb, v, false);
        sb.append('"');
    }

    protected void writeAttr(StringBuffer sb, String name, double[] x) {
        // Formats each number with formatNumber and joins them with spaces, so {1, 2.5} gives
        // "1.000000000000000 2.500000000000000".
        StringBuffer sb2 = new StringBuffer();
        for (int i = 0; i < x.length; i++) {
            if (i != 0) {
                sb2.append(' ');
            }
            sb2.append(formatNumber(x[i]));
        }
        writeAttr(sb, name, sb2.toString());
    }

    protected static void writeEscapedAttr(StringBuffer sb, String name,
            String v) {
        // v is written as given, so callers must pass text already escaped for an attribute.
        writeAttrName(sb, name);
        sb.append(v);
        sb.append('"');
    }

    private static void writeAttrName(StringBuffer sb, String name) {
        // A separating space is added only when the buffer does not already end with one; this
        // reads the last character, so the buffer must not be empty.
        if (sb.charAt(sb.length() - 1) != ' ') {
            sb.append(' ');
        }
        sb.append(name);
        sb.append("=\"");
    }

    protected void writeAttr(StringBuffer sb, String name, String v,
            int indent) {
        // Escapes v first, then writes it with line wrapping.
        StringBuffer sb2 = new StringBuffer();
        appendEscapedString(sb2, v, false);
        writeEscapedAttr(sb, name, sb2.toString(), indent);
    }

    protected void writeEscapedAttr(StringBuffer sb, String name, String v,
            int indent) {
        // l is the full width of the attribute: name, value, '=' and two quotes, plus one for a
        // separating space when needed.
        int l = name.length() + v.length() + 3;
        boolean appspace = false;

        if (sb.charAt(sb.length() - 1) != ' ') {
            appspace = true;
            l += 1;
        }

        int n = 0;
        // length of the current line: characters after the last '\n'
        for (int i = sb.length() - 1; i >= 0 && sb.charAt(i) != '\n'; i--) {
            n++;
        }

        // Wraps when the line would reach 76 characters: a current line of 70 plus order="1" (nine
        // wide plus a space) gives 80, so the attribute moves to a new line indented by the level
        // plus attrExtraIndent spaces, with no separating space added.
        if (n + l >= 76) {
            sb.append('\n');
            appendIndentSpaces(sb, indent);
            for (int i = 0; i < attrExtraIndent; i++) {
                sb.append(' ');
            }
        } else if (appspace) {
            sb.append(' ');
        }

        sb.append(name);
        sb.append("=\"");
        sb.append(v);
        sb.append('"');
    }

    /**
     * Any character not listed becomes a decimal character reference, for example 'é' becomes
     * "&#233;". A space becomes "&#32;" only when escapews is set.
     */
    private static void appendEscapedChar(StringBuffer sb, char c,
            boolean escapews) {
        if (c == '>') {
            sb.append("&gt;");
        } else if (c == '<') {
            sb.append("&lt;");
        } else if (c == '"') {
            sb.append("&quot;");
        } else if (c == '&') {
            sb.append("&amp;");
        } else if (c >= 'a' && c <= 'z' ||
                c >= 'A' && c <= 'Z' ||
                c >= '0' && c <= '9' ||
                "!@#$%()[]{}.,:/\\?|-+*^_~=".indexOf(c) >= 0 ||
                (c == ' ' && !escapews)) {
            sb.append(c);
        } else {
            sb.append("&#");
            sb.append(Integer.toString(c));
            sb.append(';');
        }
    }

    protected static void appendEscapedString(StringBuffer sb, String v,
            boolean escapews) {
        // Every call site in this class passes escapews false, so spaces stay literal in
        // attributes.
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            appendEscapedChar(sb, c, escapews);
        }
    }

    protected void writeArrayData(StringBuffer s, String v, char delim) {
        // StringTokenizer drops empty tokens, so runs of delimiters collapse and leading or
        // trailing ones vanish: "1  2 " becomes "1 2". Each token goes through writeData, so CDATA
        // is decided per token.
        StringTokenizer st = new StringTokenizer(v, String.valueOf(delim));
        int i = 0;
        while (st.hasMoreTokens()) {
            if (i != 0) {
                s.append(delim);
            }
            writeData(s, st.nextToken());
            i++;
        }
    }

    protected void writeData(StringBuffer s, String v) {
        boolean needscdata = false;
        // The choice between plain text and CDATA is made on the value after EncodingUtil.escape.
        v = EncodingUtil.escape(v, 0);

        // A short value stays plain only if every character is in the allowed set; an escaped
        // value "12.5" is written as is, while one containing a space goes into CDATA.
        if (v.length() < 64) {
            for (int i = 0; i < v.length() && !needscdata; i++) {
                final char c = v.charAt(i);

                // NEEDS_CDATA marks every character below 256 except for:
                // a-z A-Z 0-9 * \ / ! ? + - % $ ^ = . , _ # ( ) [ ] { } : ~ |
                // Characters outside the table need CDATA as well.
                needscdata = (c < 0 || c >= NEEDS_CDATA.length || NEEDS_CDATA[c]);
            }
        } else {
            // values of 64 or more characters are always written as CDATA
            needscdata = true;
        }
        if (needscdata) {
            int i = 0;

            // Example: "a]]>b" becomes "<![CDATA[a]]>]]&gt;<![CDATA[b]]>". Empty pieces, such as a
            // value starting with "]]>", produce no empty CDATA section because writeCdata skips
            // them.
            while (i < v.length()) {
                // "]]>" cannot appear inside a CDATA section, so the value is
                // split there and the sequence itself is written escaped
                int j = v.indexOf("]]>", i);

                if (j >= 0) {
                    writeCdata(s, v.substring(i, j));
                    s.append("]]&gt;");
                    i = j + 3;
                } else {
                    // Without a split so far the whole value is written, avoiding a substring
                    // copy.
                    writeCdata(s, i > 0 ? v.substring(i) : v);
                    i = v.length();
                }
            }
        } else {
            s.append(v);
        }
    }

    private static void writeCdata(StringBuffer sb, String s) {
        if (s.length() != 0) {
            sb.append("<![CDATA[");
            sb.append(s);
            sb.append("]]>");
        }
    }

    protected static String getAtomId(MolAtom a,
            HashMap<MolAtom, String> h) {
        // Ids are assigned lazily: an atom not yet in the map gets "a" plus the map size plus one,
        // so the first three new atoms get a1, a2 and a3, and a repeated atom keeps its id.
        String id = h.get(a);
        if (id == null) {
            id = "a" + (h.size() + 1);
            h.put(a, id);
        }
        return id;
    }

    private void writePropertyList(StringBuffer sb, MolAtom atom, int indent,
            HashMap<MolAtom, String> atomHash) {
        String[] keys =
                atom.propertyKeySet().toArray(
                new String[atom.propertyCount()]);

        // Keys are sorted so the property order is the same between runs.
        Arrays.sort(keys);

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Object value = atom.getProperty(key);
            String type = getTypeOf(value);

            // Values of unsupported types are skipped, but their sorted position still counts, so
            // with keys a, b and c where b is unsupported the ids end in prop1 and prop3.
            if (type != null) {
                beginTag(sb, "scalar", indent);
                // The atom already has its id because writeAtom called getAtomId before writing
                // children, giving for example "a3:prop1".
                writeAttr(sb, "id", atomHash.get(atom) + ":prop" + (i + 1));
                writeAttr(sb, "title", key);
                writeAttr(sb, "convention", "marvin:atomprop");
                writeAttr(sb, "dataType", "xsd:" + type);
                // A null value has type unknown and is written as the text null.
                if (value == null) {
                    writeAttr(sb, "value", "null");
                } else {
                    writeAttr(sb, "value", value.toString());
                }
                sb.append(" />\n");
            }
        }
    }

    private String getTypeOf(Object value) {
        // Maps a value to an xsd type name; null gives unknown, and any type other than String,
        // Integer, Boolean, Double or Float gives null, which the caller skips.
        if (value == null) {
            return "unknown";
        }
        if (value instanceof String) {
            return "string";
        } else if (value instanceof Integer) {
            return "integer";
        } else if (value instanceof Boolean) {
            return "boolean";
        } else if (value instanceof Double) {
            return "double";
        } else if (value instanceof Float) {
            return "float";
        } else {
            return null;
        }
    }

    /**
     * Lookup table indexed by character code for writeData, where true means the character forces
     * CDATA; the static block below fills it once.
     */
    private static final boolean[] NEEDS_CDATA = new boolean[256];
    static {
        for (int c = 0; c < 256; c++) {
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') &&
                (c < '0' || c > '9') &&
                "*\\/!?+-%$^=.,_#()[]{}:~|".indexOf(c) < 0) {
                NEEDS_CDATA[c] = true;
            }
        }
    }
}
