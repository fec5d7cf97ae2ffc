/*
 * Writes molecules, reactions and R-group roots as CML XML through a StAX XMLStreamWriter onto one
 * OutputStream. Callers must go in this order: the constructor, then open (parses options, starts
 * the document and leaves the cml root element open), then convert once per structure, then close
 * (ends the root and the document). convert flattens hierarchic properties, clones and expands
 * S-groups, then sends reactions to reaction/reactionList output and sends other structures to
 * molecule output. A molecule is written as a property list, an atomArray and a bondArray, and a
 * per-molecule atomHash lets atoms and bonds share the lazily assigned "aN" ids. Many empty
 * protected hooks let subclasses add attributes or child elements at fixed points while the
 * relevant start tag is still open.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.OptionDescriptor;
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

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class CMLExportNew extends MolExportModule implements StereoConstants {

    /**
     * Created for the default encoding in the constructor; open replaces it when an encoding
     * option is set, so every write after open goes through the replacement.
     */
    protected XMLStreamWriter xmlStreamWriter = null;
    /**
     * Kept so that open can build a new writer on the same stream and so that close can tell
     * whether the output is the internal StringOutputStream.
     */
    protected OutputStream outputStream = null;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int ALIGNMENT = 3;
    public static final int SIGNED = 4;
    
    /**
     * Element names that line up index by index with REACTION_LIST_IDS; appendReactionStep uses
     * one index i into both arrays, so reordering one array without the other pairs the wrong name
     * with the wrong component group.
     */
    protected static final String[] REACTION_LIST_STRINGS = {
        "reactantList",
        "agentList",
        "productList",
    };

    /**
     * Filled once in the static block below, holding one flag per character code from 0 to 255.
     */
    private static final boolean[] NEEDS_CDATA = new boolean[256];

    static {

        // A code keeps false only when it is a letter, digit or one of the listed punctuation
        // characters; every other code, for example space (32) or '<', is set to true.
        for (int c = 0; c < 256; c++) {
            if ((      c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                || ("*\\/!?+-%$^=.,_#()[]{}:~|".indexOf(c) >= 0)
            ) {
                continue;
            }
            NEEDS_CDATA[c] = true;
        }

    }


    /**
     * Component groups that appendReactionStep visits in this order: reactants, then agents, then
     * products.
     */
    protected static final int[] REACTION_LIST_IDS = {
        RxnMolecule.REACTANTS, // reactantList
        RxnMolecule.AGENTS, // agentList
        RxnMolecule.PRODUCTS, // productList
    };

    /**
     * Writes into an internal StringOutputStream, which is the only case where close returns the
     * document as a String.
     */
    public CMLExportNew() throws MolExportException {
        this(new StringOutputStream());
    }

    /**
     * The writer built here uses the factory's default encoding; open rebuilds it whenever an
     * encoding option names a charset.
     */
    public CMLExportNew(OutputStream stream) throws MolExportException {
        this.outputStream = stream;
        XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
        try {
            xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(this.outputStream);
        } catch (XMLStreamException ex) {
            throw new MolExportException(ex);
        }

    }

    /**
     * Minimum count of digits after the decimal point that formatNumber pads a coordinate to.
     */
    private static final int MIN_FRACTION_DIGITS_FOR_NUMBER_FORMAT = 15;

    /**
     * an option boolean value governing the fact if the export works on
     * self-referring properties. Initial value of this variable is
     * <code>true</code>, means that the export works on self-referring
     * properties.
     */
    private boolean writeSelfRefProps = true;

    /**
     * true for writing atom array coordinates
     */
    protected boolean useAtomArray = false;

    /**
     * next molecule ID number
     */
    protected int currentMoleculeCount = 0;

    /**
     * a format descriptor protected field to notify the called methods about the
     * output format
     */
    protected String theFormat = "cml";

    /**
     * Collects the parent's descriptors with a null format name and then adds this class's
     * descriptors from its own resource bundle, so both option sets appear in one list.
     */
    @Override
    protected void getOptionDescriptors(String fmtname, String optnames,
            List<OptionDescriptor> l) {

        super.getOptionDescriptors(null, optnames, l);

        ResourceBundle rc = LocaleUtil.getResourceBundle(
                CMLExportNew.class.getName(), null);
        getOptionDescriptors(rc, fmtname, optnames, l);

    }

    @Override
    public Object open(String fmtopts, MPropertyContainer props)
            throws MolExportException {
        // set false value for opening or reopening 
        useAtomArray = false;
        // useAtomArray is cleared before the options are parsed because parseOption only ever sets
        // it to true; without the reset an 'A' from an earlier open would carry over.
        super.open(fmtopts, props);    //parse options


        // Molecule ids restart at "m1" for each opened document.
        currentMoleculeCount = 0;
        String encoding = this.getEncoding();
        try {
            // With an encoding, a fresh writer is built so that the bytes match the encoding named
            // in the XML declaration; without one, the writer from the constructor is kept.
            if (encoding != null) {
                // the bytes are written in the encoding that the declaration names
                xmlStreamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(this.outputStream, encoding);
                xmlStreamWriter.writeStartDocument(encoding, "1.0");
            } else {
                xmlStreamWriter.writeStartDocument("1.0");
            }
            // The cml start tag stays open until close writes the matching end element.
            appendCMLHeader();
        } catch (XMLStreamException ex) {
            throw new MolExportException(ex);
        }
        // Always returns null; the text is only available from close.
        return null;
    }

    /**
     * The tag beginning of CML document is in this method. It can be overriden
     * in order to add additional keys and values or extend it
     * with a new namespace prefix
     *
     * @throws XMLStreamException if the writing is unsuccessful
     */
    protected void appendCMLHeader() throws XMLStreamException {
        // Every attribute here has to be written before any child element, because a StAX writer
        // only attaches attributes to the start tag that is still open.
        this.xmlStreamWriter.writeStartElement("cml");
        this.xmlStreamWriter.writeAttribute("xmlns", "http://www.xml-cml.org/schema");
        this.xmlStreamWriter.writeAttribute("xmlns:convention", "http://www.xml-cml.org/convention");
        this.xmlStreamWriter.writeAttribute("convention", "convention:molecular");
        this.xmlStreamWriter.writeAttribute("xmlns:marvin", "http://www.marvin-vendor.example/marvin/marvinDictRef");
    }

    /**
     * Must follow open, because its first end element closes the cml root that appendCMLHeader
     * opened.
     */
    public Object close() throws MolExportException {

        try {
            this.xmlStreamWriter.writeEndElement();
            this.xmlStreamWriter.writeEndDocument();
            this.xmlStreamWriter.close();
        } catch (XMLStreamException ex) {
            throw new MolExportException(ex);
        }
        // A string is returned only when the exporter writes to its own StringOutputStream (the
        // no-argument constructor), decoded from the encoding written. For a caller-supplied
        // stream the result is null.
        if (this.outputStream instanceof StringOutputStream) {
            StringOutputStream sos = (StringOutputStream) this.outputStream;
            // The internal buffer is decoded with the same charset that open declared, or with the
            // buffer's own default conversion when no encoding was set.
            return getEncoding() != null ? sos.toString(Charset.forName(getEncoding())) : sos.getString();
        }
        return null;

    }

    /**
     * Hierarchic properties are flattened for the export and rebuilt in the finally block, so the
     * caller's container is restored even when writing throws.
     */
    public Object convert(Molecule mol) throws MolExportException {
        final MPropertyContainer props = mol.properties();
        final boolean hierarchic = props.isHierarchic();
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
        // A non-null molecule is replaced by an expanded clone, so the export never changes the
        // caller's object.
        mol = mol == null ? mol : expandBeforeWrite(mol);
        appendMolecule(mol);
        return null;
    }

    /**
     * RxnMolecule is tested before RgMolecule, so an object of both types is written as a
     * reaction.
     */
    protected void appendMolecule(Molecule mol) throws MolExportException {
        if (mol instanceof RxnMolecule) {
            appendReaction((RxnMolecule) mol);
        } else if (mol instanceof RgMolecule) {
            appendRgMolecule((RgMolecule) mol);
        } else {
            appendMolecule0(mol, mol.properties());
        }

    }

    /**
     * Only the root structure is written; a reaction root goes back through appendMolecule and any
     * other root is written as a single molecule.
     */
    private void appendRgMolecule(RgMolecule rgmol) throws MolExportException {
        Molecule root = rgmol.getRoot();
        if (root instanceof RxnMolecule) {
            appendMolecule((RxnMolecule) root);
        } else {
            appendMolecule0(root, root.properties());
        }

    }

    /**
     * Tries to make a clone of the molecule and tries to expand the C-abbrevietions
     */
    protected Molecule expandBeforeWrite(Molecule mol) {
        // The clone absorbs the S-group expansion so that the input molecule keeps its S-groups.
        Molecule newM = (Molecule) mol.clone();
        newM.expandSgroups();
        return newM;

    }
    /**
     * this method appends the reaction to the XML output; it is the
     * top-level method for each reaction. This method iterates through the
     * reaction steps and appends them one by one between the cml tags.
     *
     * @param rxn the reaction to append
     */
    private void appendReaction(RxnMolecule rxn) throws MolExportException {
        // A multi-step reaction is wrapped in a reactionScheme element that holds one reaction
        // element per step; a single-step reaction is written as one reaction element with no
        // wrapper.
        try {
            // adding a reaction scheme tag to the beginning of rxn
            if (!rxn.isSingleStepReaction()) {
                this.xmlStreamWriter.writeStartElement("reactionScheme");
                String schemeTitle = rxn.getName();
                // extendReactionSchemeTag runs only when the scheme has a non-empty title, so
                // subclasses get no scheme hook for untitled schemes.
                if (!schemeTitle.isEmpty()) {
                    this.xmlStreamWriter.writeAttribute("title", schemeTitle);
                    extendReactionSchemeTag(rxn);
                }
            }

            // Maps each component already written to its "mN" id, and it is shared by every step
            // of the scheme, so a molecule that is the product of one step and the reactant of the
            // next is written in full once and then referenced.
            Hashtable<Molecule, String> writtenRxns = new Hashtable<Molecule, String>();
            if (rxn.isSingleStepReaction()) {
                appendReactionStep(rxn, writtenRxns);
            } else {
                ArrayList<RxnMolecule> steps = rxn.getReactionSteps();
                Iterator<RxnMolecule> iter = steps.iterator();
                while (iter.hasNext()) {
                    RxnMolecule singleStep = iter.next();
                    appendReactionStep(singleStep, writtenRxns);
                }
            }

            // adding reaction scheme end tag added to the end of the rxn
            if (!rxn.isSingleStepReaction()) {
                this.xmlStreamWriter.writeEndElement();
            }
        } catch (XMLStreamException ex) {
            throw new MolExportException(ex);
        }
    }

    /**
     * this method appends the actual reaction step of the reaction to the
     * XML output
     *
     * @param step the actual reaction step to append
     */
    private void appendReactionStep(RxnMolecule step,
            Hashtable<Molecule, String> writtenRxns) throws MolExportException {
        try {
            // Child order inside reaction: title attribute and tag hook first (while the start tag
            // is open), then the arrow property list, then the step's own properties, then the
            // component lists.
            this.xmlStreamWriter.writeStartElement("reaction");
            String title = step.getName();
            if (!title.isEmpty()) {
                this.xmlStreamWriter.writeAttribute("title", title);
            }
            this.extendReactionTag(step);

            this.appendArrow(step);

            // The component lists are skipped only when properties were written and the step has a
            // self-referring property; with selfrefprops turned off, such a step's properties are
            // left out and its components are written instead.
            boolean rxnwritten = false;
            if (writeSelfRefProps || !step.hasSelfReferringProperty()) {
                this.appendPropertyList(step.properties());
                rxnwritten = step.hasSelfReferringProperty();
            }

            if (!rxnwritten) {
                for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
                    int f = REACTION_LIST_IDS[i];
                    int n = step.getComponentCount(f);
                    // Empty agent groups are skipped, but reactantList and productList are always
                    // written, even when empty; for example, a step with 0 agents takes this
                    // continue.
                    if (n == 0 && f != RxnMolecule.REACTANTS && f != RxnMolecule.PRODUCTS) {
                        continue;
                    }

                    // Agents never reach the generic list code; they go to reactionListExtension
                    // together with their count, and the plain hook writes nothing.
                    if (f == RxnMolecule.AGENTS) {
                        reactionListExtension(step, n);
                    } else {
                        this.xmlStreamWriter.writeStartElement(REACTION_LIST_STRINGS[i]);
                        for (int j = 0; j < n; j++) {
                            Molecule m = step.getComponent(f, j);
                            // A component already in the table is written as a placeholder that
                            // refers to its earlier id instead of being written again.
                            if (writtenRxns.containsKey(m)) {
                                appendMoleculePlaceHolder(writtenRxns.get(m));
                            } else {
                                appendMolecule0(m, m.properties(), writtenRxns);
                            }

                        }
                       this.xmlStreamWriter.writeEndElement();
                    }
                }
            }
           this.xmlStreamWriter.writeEndElement();
        } catch (Exception ex) {
            throw new MolExportException(ex);
        }
    }

    protected void appendMolecule0(Molecule mol, MPropertyContainer props)
            throws MolExportException {
        // Calls with no placeholder table, so ids of stand-alone molecules are not recorded for
        // later references.
        this.appendMolecule0(mol, props, null);
    }

    /**
     * this method appends the molecule passed as the first parameter to the
     * XML output
     *
     * @param molecule the molecule object to append
     */
    private void appendMolecule0(final Molecule molecule, MPropertyContainer props, 
            Hashtable<Molecule, String> writtenRxnFragments) throws MolExportException {
        try {
            // The prepared copy is what gets written, but the table below is keyed by the original
            // molecule, because later reaction steps look components up by the objects they hold.
            final Molecule mol = prepareForExport(molecule);
            this.xmlStreamWriter.writeStartElement("molecule");
            String title = mol.getName();
            if (!title.isEmpty()) {
                this.xmlStreamWriter.writeAttribute("title", title);
            }
            // The counter spans the whole document since open, so the third molecule written,
            // whether stand-alone or a reaction component, gets id "m3".
            currentMoleculeCount++;
            String molCount = "m" + currentMoleculeCount;
            this.xmlStreamWriter.writeAttribute(getMolIDString(), molCount);
            if (writtenRxnFragments != null) { // if there is a molecule place holder there has to be a molID attribute
                writtenRxnFragments.put(molecule, molCount);
            }
            extendMoleculeTag(mol);
            boolean molwritten = false;
            // The props argument is written, not the properties of the prepared copy; the same
            // self-referring rule as in appendReactionStep decides whether the atoms and bonds are
            // skipped.
            if (writeSelfRefProps || !mol.hasSelfReferringProperty()) {
                appendPropertyList(props);
                molwritten = mol.hasSelfReferringProperty();
            }
            // A new table for each molecule, so atom ids restart at "a1" in every molecule
            // element.
            HashMap<MolAtom, String> atomHash = new HashMap<MolAtom, String>();
            if (!molwritten) {
                appendMoleculeGraph(mol, null, atomHash);
                sgroupExtension(mol, atomHash);
            }
            this.xmlStreamWriter.writeEndElement();
        } catch (XMLStreamException ex) {
            throw new MolExportException(ex);
        }
    }

    /**
     * The array-attribute form is used only when option A is set and useAtomicAttributes finds no
     * atom that needs its own element; otherwise one atom element is written per atom.
     */
    protected void appendMoleculeGraph(MoleculeGraph molg, Sgroup psg,
            HashMap<MolAtom, String> atomHash) throws XMLStreamException {

        this.xmlStreamWriter.writeStartElement("atomArray");
        // aldt ::= " atomID elementType hydrogenCount isotope attachmentOrder
        //           width formalCharge spin x2,y2,z2 x3,y3,z3"
        // atomParity 
        if (useAtomArray && !useAtomicAttributes(molg)) {
            writeAtomArrayAttributes(molg, psg, atomHash);
            this.xmlStreamWriter.writeEndElement();
        } else {
            int na = molg.getAtomCount();
            for (int i = 0; i < na; i++) {
                writeAtom(molg, psg, i, atomHash);
            }
            this.xmlStreamWriter.writeEndElement();
        }

        // Bonds are written after all atoms, so they reuse the ids the atoms already received
        // instead of creating new ones.
        this.xmlStreamWriter.writeStartElement("bondArray");
        for (int i = 0; i < molg.getBondCount(); i++) {
            writeBond(molg, i, atomHash);
        }
        this.xmlStreamWriter.writeEndElement(); //ending bondArray
    }

    /**
     * Bond types from SINGLE to TRIPLE write their own number as order and AROMATIC writes "A";
     * type 9 writes only a convention attribute with no order; types 5, 6, 7 and any other type
     * write order "1" or "2" and pass a short code to writeBondExtension0.
     */
    private void writeBond(MoleculeGraph molg, int i, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        MolBond bond = molg.getBond(i);



        String ref1 = getAtomId(bond.getAtom1(), atomHash);
        String ref2 = getAtomId(bond.getAtom2(), atomHash);

        this.xmlStreamWriter.writeStartElement("bond");
        this.xmlStreamWriter.writeAttribute("atomRefs2", ref1 + " " + ref2);

        int flags = bond.getFlags();
        int type = bond.getType();
        if ((type >= MolBond.SINGLE && type <= MolBond.TRIPLE)
                || type == MolBond.AROMATIC) {
            String s = type == MolBond.AROMATIC ? "A" : String.valueOf(type);
            this.xmlStreamWriter.writeAttribute("order", s);
        } else if (type == 9) {
            this.xmlStreamWriter.writeAttribute("convention", "cxn:coord");
        } else {
            String sq;
            String so;
            switch (type) {
                case 5:
                    so = "1";
                    sq = "SD";
                    break;
                case 6:
                    so = "1";
                    sq = "SA";
                    break;
                case 7:
                    so = "2";
                    sq = "DA";
                    break;
                default: // any bond
                    so = "1";
                    sq = "Any";
                    break;
            }
            this.xmlStreamWriter.writeAttribute("order", so);
            writeBondExtension0(bond, sq);
        }
        // Called for every bond while the bond start tag is still open, so a subclass can still
        // add attributes here.
        writeBondExtension1(bond);

        // hilite, widthproc, slashprop omitted
        int stereo1 = flags & MolBond.STEREO1_MASK;
        // Keeps the bits worth 64, 128, 256 and 512 (0x40, 0x80, 0x100 and 0x200).
        int stereo2 = flags & 0x3c0;


        // Without stereo bits the bond element is closed at once; with them, bondStereo children
        // are nested inside it and the bond is closed at the end.
        final boolean extrastuff = stereo1 != 0 || stereo2 != 0;

        if (!extrastuff) {
            this.xmlStreamWriter.writeEndElement(); 
        }

        // STEREO1_UP writes "W", STEREO1_DOWN writes "H", and a value equal to the whole mask
        // writes the MDL convention value 4; any other value writes no child.
        if (stereo1 != 0) {
            if (stereo1 == MolBond.STEREO1_UP) {
                this.xmlStreamWriter.writeStartElement("bondStereo");
                this.xmlStreamWriter.writeCharacters("W");
                this.xmlStreamWriter.writeEndElement(); 
            } else if (stereo1 == MolBond.STEREO1_DOWN) {
                this.xmlStreamWriter.writeStartElement("bondStereo");
                this.xmlStreamWriter.writeCharacters("H");
                this.xmlStreamWriter.writeEndElement();
            } else if (stereo1 == MolBond.STEREO1_MASK) {
                this.xmlStreamWriter.writeStartElement("bondStereo");
                this.xmlStreamWriter.writeAttribute("convention", "MDL");
                this.xmlStreamWriter.writeAttribute("conventionValue", "4");
                this.xmlStreamWriter.writeEndElement();
            } // else oops
        }

        if (stereo2 != 0) {
            // The 0x200 bit is tested first, so whenever it is set the BeldeTia convention value
            // is used, whatever the cis/trans bits hold.
            if ((stereo2 & 0x200) != 0) {
                this.xmlStreamWriter.writeStartElement("bondStereo");
                this.xmlStreamWriter.writeAttribute("convention", "BeldeTia");
                String s = getStereo2InBeldetiaConvention(stereo2);
                this.xmlStreamWriter.writeAttribute("conventionValue", s);
                this.xmlStreamWriter.writeEndElement();
            } else if ((stereo2 & 0xc0) == 128) {
                this.xmlStreamWriter.writeStartElement("bondStereo");
                this.xmlStreamWriter.writeCharacters("C");
                this.xmlStreamWriter.writeEndElement();
            } else if ((stereo2 & 0xc0) == 64) {
                this.xmlStreamWriter.writeStartElement("bondStereo");
                this.xmlStreamWriter.writeCharacters("T");
                this.xmlStreamWriter.writeEndElement();
            } else if (stereo2 == 192) {
                this.xmlStreamWriter.writeStartElement("bondStereo");
                this.xmlStreamWriter.writeAttribute("convention", "MDL");
                this.xmlStreamWriter.writeAttribute("conventionValue", "3");
                this.xmlStreamWriter.writeEndElement();
            } else if ((stereo2 & 0x100) != 0) {
                this.xmlStreamWriter.writeStartElement("bondStereo");
                this.xmlStreamWriter.writeAttribute("convention", "BeldeTia");
                String s = getStereo2InBeldetiaConvention(stereo2);
                this.xmlStreamWriter.writeAttribute("conventionValue", s);
                this.xmlStreamWriter.writeEndElement();
            }             // else?? oops

        }
        if (extrastuff) {
            this.xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * Builds a comma-separated list: the cis/trans part comes from bits 0xc0, or "CTUnspec" from
     * 0x100 when those are clear, and "CARE" is appended for 0x200; for example, 0x280 gives
     * "C,CARE" and 0x200 alone gives "CARE".
     */
    private String getStereo2InBeldetiaConvention(int stereo2) {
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

    protected void writeBondExtension1(MolBond b) throws XMLStreamException {
    }

    /**
     * Receives the code string chosen for bond types outside the plain order mapping, while the
     * bond start tag is still open.
     */
    protected void writeBondExtension0(MolBond b, String sq) throws XMLStreamException {
    }


    /**
     * Attributes are written in a fixed order: id, elementType, isotope, formalCharge, extension
     * attributes, coordinates, attachment point. All of them must come before the parity, property
     * and bicyclo child elements, which the writer cannot follow with more attributes.
     */
    private void writeAtom(MoleculeGraph molg, Sgroup psg, int i,
            HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        MolAtom atom = molg.getAtom(i);

        final int dim = molg.getDim();
        final String elemtyp = getElementType(atom);
        final int formalCharge = atom.getCharge();
        final int isotope = atom.getMassno();
        final double x = atom.getX();
        final double y = atom.getY();
        final double z = atom.getZ();

        this.xmlStreamWriter.writeStartElement("atom");
        //  -- hydrogenCount, attachmentOrder, width, spin 

        this.xmlStreamWriter.writeAttribute("id", getAtomId(atom, atomHash));
        this.xmlStreamWriter.writeAttribute("elementType", elemtyp);
        if (isotope != 0) {
            this.xmlStreamWriter.writeAttribute("isotope", String.valueOf(isotope));
        }
        if (formalCharge != 0) {
            this.xmlStreamWriter.writeAttribute("formalCharge", String.valueOf(formalCharge));
        }
        writeAtomExtensions(molg, psg, i, atomHash);

        // A dimension of 2 writes x2/y2, 3 writes x3/y3/z3, and any other value such as 0 writes
        // no coordinates.
        if (dim == 2 || dim == 3) {
            if (dim == 2) {
                this.xmlStreamWriter.writeAttribute("x2", formatNumber(x));
                this.xmlStreamWriter.writeAttribute("y2", formatNumber(y));
            } else if (dim == 3) {
                this.xmlStreamWriter.writeAttribute("x3", formatNumber(x));
                this.xmlStreamWriter.writeAttribute("y3", formatNumber(y));
                this.xmlStreamWriter.writeAttribute("z3", formatNumber(z));
            }
        }

        writeRGroupAttachmentPointInformation(atom, molg, atomHash);

        int nb = atom.getBondCount();
        // Parity is read only for atoms with 3 or 4 bonds; a parity of 3 is then folded to 0 and
        // handled like no parity.
        int parity = nb == 3 || nb == 4
                ? molg.getParity(i)
                : 0;

        parity = parity == 3 ? 0 : parity;

        final boolean hasProperty = atom.propertyCount() != 0;
        // The atomParity child is written only for molecules of dimension 0, so atoms that have
        // coordinates never get one.
        final boolean hasParityInfo =
                molg.getDim() == 0
                && parity != 0;


        if (hasParityInfo) {
            this.writeAtomParity(molg, i, atomHash, parity);
        }
        if (hasProperty) {
            this.writePropertyList(atom, atomHash);
        }
        if (hasBicycloStereoInformation(atom, molg)) {
            this.writeBicycloStereoInformation(atom, atomHash, molg);

        }

        // Both branches close the atom element.
        if (hasProperty || hasParityInfo || hasBicycloStereoInformation(atom, molg)) {

            this.xmlStreamWriter.writeEndElement();
        } else {


            this.xmlStreamWriter.writeEndElement();
        }

    }

    /**
     * Returns the index after whatever was consumed; an unchanged index tells the caller that
     * nothing was recognized at i.
     */
    @Override
    protected int parseOption(String opts, int i) throws IllegalArgumentException {

        // An optional sign is read first, so "-selfrefprops" turns self-referring property output
        // off, while "selfrefprops" with no sign or a positive sign keeps it on.
        i = parseCharIfOptionSign(opts, i);


        // The length check comes first so that substring cannot run past the end of the options
        // string.
        if (i + "selfrefprops".length() <= opts.length()
                && opts.substring(i, i + "selfrefprops".length()).equals("selfrefprops")) {
            writeSelfRefProps = getOptionSign() >= 0;
            i+= "selfrefprops".length();
        }
        //  special case for "(s)"

        if (i >= opts.length()) {
            return i;
        }

        // Options known to the parent are tried before 'A', which is only checked when the parent
        // consumed nothing.
        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii;
        }

        if (i >= opts.length()) {
            return i;
        }
        char c = opts.charAt(i);
        if (c == 'A') {
            useAtomArray = true;
            i++;
        }
        return i;

    }

    protected void writeBicycloStereoInformation(MolAtom a, HashMap<MolAtom, String> atomHash, MoleculeGraph molg)
            throws XMLStreamException {
        // nothing is written by the basic CML writer
    }

    /**
     * Keys are sorted so that the output order does not depend on the key set's order, and ids use
     * the 1-based sorted position; for example, the second key of atom a3 gives "a3:prop2", even
     * when an earlier key was skipped for an unsupported type.
     */
    private void writePropertyList(MolAtom atom, HashMap<MolAtom, String> atomHash)
            throws XMLStreamException {

        final String[] keys =
                atom.propertyKeySet().toArray(new String[atom.propertyCount()]);
        Arrays.sort(keys);
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Object value = atom.getProperty(key);
            String type = getTypeOf(value);
            if (type != null) {
                this.xmlStreamWriter.writeStartElement("scalar");

                // The atom already has an id here, because writeAtom asked getAtomId for it before
                // calling this method.
                this.xmlStreamWriter.writeAttribute("id", atomHash.get(atom) + ":prop" + (i + 1));
                this.xmlStreamWriter.writeAttribute("title", key);
                this.xmlStreamWriter.writeAttribute("convention", "marvin:atomprop");
                this.xmlStreamWriter.writeAttribute("dataType", "xsd:" + type);
                if (value == null) {
                    this.xmlStreamWriter.writeAttribute("value", "null");
                } else {
                    this.xmlStreamWriter.writeAttribute("value", value.toString());
                }
                this.xmlStreamWriter.writeEndElement();
            }
        }
    }

    /**
     * A null value yields "unknown", so it is still written, with the value "null"; types not
     * listed return null, and the caller skips them.
     */
    private String getTypeOf(Object value) {
        if (value == null) {
            return "unknown";
        } else if (value instanceof String) {
            return "string";
        } else if (value instanceof Integer) {
            return "integer";
        } else if (value instanceof Boolean) {
            return "boolean";
        } else if (value instanceof Double) {
            return "double";
        } else if (value instanceof Float) {
            return "float";
        }
        return null;
    }

    private void writeAtomParity(MoleculeGraph molg, int i,
            HashMap<MolAtom, String> atomHash, int parity)
            throws XMLStreamException {
        MolAtom a = molg.getAtom(i);
        this.xmlStreamWriter.writeStartElement("atomParity");
        this.xmlStreamWriter.writeAttribute("atomRefs4", getAtomParityAtomRefs(a, atomHash));
        this.xmlStreamWriter.writeCharacters(PostProcessingUtil.getParityText(molg, a, parity));
        this.xmlStreamWriter.writeEndElement();
    }

    /**
     * A three-bond atom lists itself first so that four references are always written; for
     * example, atom a2 with ligands a1, a3, a4 gives "a2 a1 a3 a4". Ligands without ids get new
     * ones here, which affects the numbers of atoms written later.
     */
    private String getAtomParityAtomRefs(MolAtom a,
            HashMap<MolAtom, String> atomHash) {
        StringBuffer sb = new StringBuffer();
        int nb = a.getBondCount();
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

    protected void writeRGroupAttachmentPointInformation(MolAtom a, MoleculeGraph molg, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
    }

    /**
     * Pads the decimal form to at least 15 digits after the point. Example: 1.5 becomes
     * "1.500000000000000". Longer fractions are left as they are. In exponent form the zeros go
     * before the exponent: 1.0E-5 becomes "1.000000000000000E-5".
     */
    private String formatNumber(double number) {
        String numberString = Double.toString(number).trim();
        // end is the index of 'E', or the length when there is no exponent, so the zeros are
        // always inserted just before the exponent.
        int end = numberString.indexOf('E') < 0 ? numberString.length() : numberString.indexOf('E');

        int fractiondigits = 0;
        if (numberString.contains(".")) {
            fractiondigits = numberString.substring(numberString.indexOf(".") + 1, end).length();
        }

        StringBuilder builder = new StringBuilder(numberString);
        // Each insert goes at the same position, so the zeros pile up after the existing digits;
        // for example, "-0.25" has 2 fraction digits and gets 13 zeros.
        if (fractiondigits < MIN_FRACTION_DIGITS_FOR_NUMBER_FORMAT) {
            for (int i = fractiondigits; i < MIN_FRACTION_DIGITS_FOR_NUMBER_FORMAT; i++) {
                builder.insert(end, "0");
            }
        }

        return builder.toString();
    }

    /** Plain CML writes the hydrogen count (implicit and explicit) where the valence check would not give it. */
    protected void writeAtomExtensions(MoleculeGraph molg, Sgroup psg,
            int i, HashMap<MolAtom, String> atomHash)
            throws XMLStreamException {
        MolAtom a = molg.getAtom(i);
        // The attribute is the sum of implicit and explicit hydrogens, written only for atoms
        // where isImplicitHcountImportant is true.
        if (isImplicitHcountImportant(a)) {
            this.xmlStreamWriter.writeAttribute("hydrogenCount",
                    String.valueOf(a.getImplicitHcount() + a.getExplicitHcount()));
        }
    }

    /**
     * The atomID list comes first, so in a fresh table the atoms get ids a1..an in index order.
     * Each optional list is written only when at least one atom needs it, and then it covers every
     * atom, zeros included; for example, charges 0, 1, 0 give "0 1 0".
     */
    private void writeAtomArrayAttributes(MoleculeGraph molg, Sgroup psg,
            HashMap<MolAtom, String> atomHash) throws XMLStreamException {

        int na = molg.getAtomCount();
        final int dim = molg.getDim();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < na; i++) {
            MolAtom a = molg.getAtom(i);
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(getAtomId(a, atomHash));
        }
        this.xmlStreamWriter.writeAttribute("atomID", sb.toString());

        sb.setLength(0);
        for (int i = 0; i < na; i++) {
            String sym = getElementType(molg.getAtom(i));
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(sym);
        }
        this.xmlStreamWriter.writeAttribute("elementType", sb.toString());

        boolean hasIsotope = false,
                hasFormalCharge = false,
                hasHydrogenCount = false,
                hasRgroupAPO = false;


        for (int i = 0; i < na; i++) {
            MolAtom a = molg.getAtom(i);
            hasIsotope |= a.getMassno() != 0;
            hasFormalCharge |= a.getCharge() != 0;
            hasHydrogenCount |= isImplicitHcountImportant(a);
            // Atomic number 138 is the same number that getElementType writes as "*".
            hasRgroupAPO |= a.getAtno() == 138;
        }

        if (hasRgroupAPO) {
            sb.setLength(0);
            for (int j = 0; j < na; j++) {
                int apo = 0;
                if (molg.getAtom(j).getAtno() == 138) {
                    apo = molg.getAtom(j).getRgroupAttachmentPointOrder();
                }

                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(apo);
            }
            this.xmlStreamWriter.writeAttribute("attachmentOrder", sb.toString());

        }

        if (hasIsotope) {
            sb.setLength(0);
            for (int j = 0; j < na; j++) {
                int iso = molg.getAtom(j).getMassno();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(iso);
            }
            this.xmlStreamWriter.writeAttribute("isotope", sb.toString());
        }

        if (hasFormalCharge) {
            sb.setLength(0);
            for (int j = 0; j < na; j++) {
                int chg = molg.getAtom(j).getCharge();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(chg);
            }
            this.xmlStreamWriter.writeAttribute("formalCharge", sb.toString());
        }

        if (hasHydrogenCount) {
            sb.setLength(0);
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int h = a.getImplicitHcount() + a.getExplicitHcount();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(h);

            }
            this.xmlStreamWriter.writeAttribute("hydrogenCount", sb.toString());

        }
        //here come the extensions

        extendAtomArrayAttributes(molg, psg, atomHash);


        //{x,y,z}2{2,3 specifies the dimension} }
        if (dim == 2 || dim == 3) {
            // Coordinates here use Double's plain string form without the padding that writeAtom
            // applies.
            for (int i = 0; i < dim; i++) {
                sb.setLength(0);
                for (int j = 0; j < na; j++) {
                    MolAtom a = molg.getAtom(j);
                    double coord =
                            i == 0
                            ? a.getX()
                            : (i == 1 ? a.getY() : a.getZ());
                    if (j > 0) {
                        sb.append(' ');
                    }
                    sb.append(coord);
                }
                // The attribute name is built from a character: i = 0 with dim 2 gives "x2", and i
                // = 2 with dim 3 gives "z3".
                this.xmlStreamWriter.writeAttribute((char) ('x' + i) + String.valueOf(dim), sb.toString());
            }
        }
    }

    /**
     * Writes out the extra atr:val pairs.
     *
     * @param molg the molecule
     * @param psg the parent s-group or {@code null}
     * @param atomHash the atom - atomID hash for atomrefs
     * @throws XMLStreamException thrown by {@code xmlStreamWriter}
     */
    protected void extendAtomArrayAttributes(final MoleculeGraph molg, final Sgroup psg,
            final HashMap<MolAtom, String> atomHash) throws XMLStreamException {
    }

    // CML element type symbol of an atom
    private String getElementType(MolAtom a) {
        // The listed special atomic numbers are written as fixed symbols. For 128 the first entry
        // of the atom's list is used, or "C" when the list is null or empty, and every other
        // number goes through MolAtom.symbolOf.
        int atno = a.getAtno();
        if (atno == 137) {
            return "X";
        } else if (atno == 138) {
            return "*";
        } else if (atno == 134 || atno == 135) {
            return "R";
        } else if (atno == 131 || atno == 132 || atno == 129 || atno == 136) {
            return "C";
        } else if (atno == 128) {
            int[] list = a.getList();
            return list != null && list.length != 0 ? MolAtom.symbolOf(list[0]) : "C";
        } else {
            return MolAtom.symbolOf(atno);
        }
    }

    /**
     * Ids are assigned when an atom is first referenced, numbered from the table size, so the
     * third distinct atom gets "a3"; this depends on entries never being removed from the table.
     */
    protected static String getAtomId(MolAtom a, HashMap<MolAtom, String> atomHash) {
        String id = atomHash.get(a);
        if (id == null) {
            id = "a" + (atomHash.size() + 1);
            atomHash.put(a, id);
        }
        return id;
    }

    /**
     * True means per-atom elements are required. A 3D molecule always returns false, so the array
     * form is allowed there; otherwise any parity other than 0 and 3, important hydrogen counts,
     * properties, atomic number 134 or bicyclo data force per-atom output.
     */
    private boolean useAtomicAttributes(MoleculeGraph molg) {
        if (molg.getDim() == 3) {
            return false;
        }

        for (int i = 0; i < molg.getAtomCount(); i++) {
            int p = molg.getParity(i);
            if ((p != 0 && p != 3) || isImplicitHcountImportant(molg.getAtom(i))) {
                return true;
            }
            if (hasExtendedAttributes(molg.getAtom(i), molg)) {
                return true;
            }


        }
        return false;
    }

    private boolean hasExtendedAttributes(MolAtom atom, MoleculeGraph molg) {
        return atom.propertyCount() != 0
                || atom.getAtno() == 134
                || hasBicycloStereoInformation(atom, molg);
    }

    protected boolean hasBicycloStereoInformation(MolAtom atom, MoleculeGraph molg) {
        return false;
    }

    protected void sgroupExtension(Molecule mol, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
    }

    protected void extendMoleculeTag(Molecule mol) throws XMLStreamException {
    }

    /**
     * Names the attribute that holds the "mN" id; placeholders refer to that id through a molID
     * attribute.
     */
    protected String getMolIDString() {
        return "id";
    }

    /**
     * Preconverts the molecule and contracts its S-groups for output.
     */
    private Molecule prepareForExport(Molecule mol) {
        // The clone is made only when preconvert returned the input object itself and S-groups
        // exist, so setting the contracted flag never touches the caller's molecule.
        Molecule pmol = preconvert(mol, false);

        if (mol.getSgroupCount() != 0) {
            if (pmol == mol) {
                pmol = (Molecule) mol.clone();
            }
            pmol.setGUIContracted(true);
        }
        return pmol;
    }

    protected void appendMoleculePlaceHolder(String ref) throws XMLStreamException {
        // An empty molecule element whose molID holds an earlier id such as "m2".
        this.xmlStreamWriter.writeEmptyElement("molecule");
        this.xmlStreamWriter.writeAttribute("molID", ref);

    }

    protected void reactionListExtension(RxnMolecule step, int sCount)
            throws XMLStreamException, MolExportException {
    }

    protected void appendPropertyList(MPropertyContainer props)
            throws MolExportException {
        this.appendPropertyList(null, props);
    }

    /**
     * An empty props container writes nothing, not even propertyList. Valid string-typed entries
     * of tagProps become attributes of propertyList, and other types are ignored. Each valid entry
     * of props becomes a property element holding an array or scalar child.
     */
    protected void appendPropertyList(MPropertyContainer tagProps, MPropertyContainer props) throws MolExportException {
        int nprop = props.size();
        if (nprop == 0) {
            return;
        }

        try {
            this.xmlStreamWriter.writeStartElement("propertyList");
            if (tagProps != null && tagProps.size() > 0) {
                int nTagProps = tagProps.size();

                for (int i = 0; i < nTagProps; i++) {
                    String key = tagProps.getKey(i);
                    MProp val = tagProps.get(key);                    
                    if (!tagProps.isValid(val)) {
                        continue;
                    }
                    String xsdtype = val.getPropXSDType();
                    if (xsdtype.equalsIgnoreCase("string")) {
                        this.xmlStreamWriter.writeAttribute(key, ((MStringProp)val).stringValue());
                    }
                }
            }

            for (int i = 0; i < nprop; i++) {
                String key = props.getKey(i);
                MProp val = props.get(key);
                if (!props.isValid(val)) {
                    continue;
                }
                this.xmlStreamWriter.writeStartElement("property");
                this.xmlStreamWriter.writeAttribute("dictRef", modifyPropertyKeyCallback(key));
                this.xmlStreamWriter.writeAttribute("title", key);
                
                String xsdtype = val.getPropXSDType();
                int arrsize = val.getPropArraySize();
                // A non-negative array size chooses the array form with size and dataType
                // attributes; a negative size gives a scalar.
                if (arrsize >= 0) {
                    this.xmlStreamWriter.writeStartElement("array");
                    this.xmlStreamWriter.writeAttribute("size", String.valueOf(arrsize));
                    this.xmlStreamWriter.writeAttribute("dataType", "xsd:" + val.getPropXSDType());
                    this.writeArrayData(propertyToString(val, props), ' ');
                    this.xmlStreamWriter.writeEndElement();
                } else {
                    this.xmlStreamWriter.writeStartElement("scalar");
                    // The dataType attribute is left out for strings, since string is the default.
                    if (!xsdtype.equals("string")) { //dataType = "string" is the default type
                        this.xmlStreamWriter.writeAttribute("dataType", "xsd:" + val.getPropXSDType());
                    }
                    this.xmlStreamWriter.writeCharacters(propertyToString(val, props));
                    this.xmlStreamWriter.writeEndElement();
                }
                this.xmlStreamWriter.writeEndElement();

            }
            this.xmlStreamWriter.writeEndElement();
        } catch (XMLStreamException ex) {
            throw new MolExportException(ex);
        }

    }
    
    private void writeArrayData(String v, char delim) {
        //TODO: implement
    }

    protected String propertyToString(MProp p, MPropertyContainer props) throws MolExportException {
        String xsdtype = p.getPropXSDType();
        // The flag passed to convertToString is 1 for a self-referring property and 0 otherwise.
        int f = props.isSelfReference(p) ? 1 : 0;
        String s = null;
        try {
            // ENTITY values get a "MProp:" prefix and their property type in front of the
            // converted text.
            if (xsdtype.equals("ENTITY")) {
                return "MProp:" + p.getPropType() + ":"
                        + p.convertToString(theFormat, f);
            }
            s = p.convertToString(theFormat, f);
        } catch (IllegalArgumentException e) {
            throw new MolExportException(e);
        }
        if (s != null) {
            return s;
        }

        // A null conversion is reported as a NullPointerException whose message contains the
        // property.
        throw new NullPointerException("" + p + " contains null");

    }

    /**
     * a callback that can/should be overriden in order to make changes on the
     * title attribute of the property being processed
     *
     * @param key the original title of the property
     * @return the modified title of the property
     */
    protected String modifyPropertyKeyCallback(String key) {
        // Prefixes the key with the dictionary namespace so that dictRef differs from the plain
        // title.
        return "marvin:" + key;
    }

    public void appendArrow(RxnMolecule step)
            throws MolExportException, XMLStreamException {

        MPropertyContainer tagProps =
                new MPropertyContainer();
        tagProps.set("dictRef", new MStringProp("marvin:arrow"));
        // The arrow's properties are wrapped in a propertyList carrying a dictRef attribute; when
        // the arrow container is empty, nothing is written.
        appendPropertyList(tagProps, step.getArrowAsProperty());

    }

    /**
     * Lists ligand ids in bond order without the atom itself, unlike the parity references, and
     * assigns ids to ligands that have none yet.
     */
    protected String getAtomIndexRefs(MolAtom a, MoleculeGraph mol, HashMap<MolAtom, String> atomHash) {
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

    /**
     * Same id joining, but over a given array of atoms in array order.
     */
    protected String getAtomIndexRefs(MolAtom[] atoms, MoleculeGraph mol, HashMap<MolAtom, String> atomHash) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < atoms.length; i++) {
            if (i != 0) {
                sb.append(' ');
            }
            sb.append(getAtomId(atoms[i], atomHash));
        }
        return sb.toString();
    }

    protected void extendReactionTag(RxnMolecule step) 
            throws XMLStreamException {
    }

    protected void extendReactionSchemeTag(RxnMolecule rxn) throws XMLStreamException {
    }

    /**
     * Letters, digits, the listed punctuation and (when escapews is false) spaces are copied.
     * Markup characters become entities and all others become numeric references. Example: a
     * newline becomes "&#10;", and with escapews a space becomes "&#32;".
     */
    protected static void appendEscapedString(StringBuffer sb, String v, boolean escapews) {
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            appendEscapedChar(sb, c, escapews);
        }
    }

    /**
     * Markup characters are tested before the copy set, so '&' always becomes "&amp;". Other
     * characters become decimal references of their UTF-16 unit, so a character outside the basic
     * plane becomes two references.
     */
    private static void appendEscapedChar(StringBuffer sb, char c, boolean escapews) {
        if (c == '>') {
            sb.append("&gt;");
        } else if (c == '<') {
            sb.append("&lt;");
        } else if (c == '"') {
            sb.append("&quot;");
        } else if (c == '&') {
            sb.append("&amp;");
        } else if ((c >= 'a' && c <= 'z')
                || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9')
                || "!@#$%()[]{}.,:/\\?|-+*^_~=".indexOf(c) >= 0
                || c == ' ' && !escapews) {
            sb.append(c);
        } else {

            sb.append("&#");
            sb.append(Integer.toString(c));
            sb.append(';');
        }

    }


    /**
     * Timing comparison: each exporter writes the same molecule 1000 times in each of 10 passes,
     * and the first three passes are discarded.
     */
    public static void main(String[] args) throws IOException {
        MolImporter mi = new MolImporter("D:\\mrv_speedup_workspace\\mrv-speedup\\junit\\in\\mrv\\badButImportable.cml");
        Molecule m = mi.read();
        int N = 1000;
        double[] oldTime = new double[7];

        for (int i = 0; i < 10; i++) {
            long t1 = System.nanoTime();

            FileWriter fstream = new FileWriter("d:\\work\\MRV-5276\\proba.xml");
            BufferedWriter out = new BufferedWriter(fstream);
            CMLExport exporter = new CMLExport();
            out.write((String) exporter.open("cml"));
            for (int j = 0; j < N; j++) {
                out.write((String) exporter.convert(m));
            }
            out.write((String) exporter.close());
            out.close();
            long t2 = System.nanoTime();
            // Passes 3 to 9 fill slots 0 to 6, so the seven timings in milliseconds are averaged.
            if (i > 2) {
                oldTime[i-3] = (t2 - t1) * 1e-6;
            }
        }

        double oldAvg = 0.0;
        for (int i = 0; i < 7; i++) {
            oldAvg += oldTime[i];
        }
        oldAvg /= 7;

        double[] newTime = new double[7];

        for (int i = 0; i < 10; i++) {
            long t1 = System.nanoTime();
            // Here the exporter writes straight to a file stream, so close returns null and
            // nothing is cast.
            CMLExportNew exporterNew = new CMLExportNew(new FileOutputStream("d:\\work\\MRV-5276\\probaNew.xml"));
            exporterNew.open("");
            for (int j = 0; j < N; j++) {
                exporterNew.convert(m);
            }
            exporterNew.close();
            long t2 = System.nanoTime();
            if (i > 2) {
                newTime[i-3] = (t2 - t1) * 1e-6;
            }

        }
        double newAvg = 0.0;
        for (int i = 0; i < 7; i++) {
            newAvg += newTime[i];
        }
        newAvg /= 7;

        System.out.println("Old: " + oldAvg);
        System.out.println("New: " + newAvg);
        
    }
}
