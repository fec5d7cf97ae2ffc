/*
 * Reads chemical structures from a CML XML stream, using StAX pull parsing, into Molecule objects:
 * single molecules, reactions with reactant, agent and product lists, and nested molecules that
 * become Sgroups. The stream constructor checks that the root is <cml>; each read() call then
 * fills a new RgMolecule from the next molecule, reaction or reactionScheme element and runs the
 * attachment, bracket and coordinate fix-ups. readMol0 is the core loop. It gathers atoms into id
 * maps and gathers bonds into parallel lists while it reads, and resolves bonds, stereo, link
 * nodes and valences only after the whole molecule has been read, because references may point
 * forward. State shared between calls lives in fields: the reader, the current dimension, the
 * sgroup attachment flag, the link-node flag and the scratch attribute map. readMol and
 * readMolecule reset that state for each molecule.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.util.MolImportUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * One instance carries per-read state in its fields (reader, dimension, flags, attrHash), so the
 * methods of one instance read one stream in sequence and are not meant to be interleaved.
 */
public class ChemMLImport implements StereoConstants, MoleculeImporterIface {

    /**
     * Built once per instance with external entities off and coalescing on. Only the stream
     * constructor uses it to create a reader.
     */
    protected XMLInputFactory xmlStreamReaderFactory;
    /**
     * Highest coordinate dimension seen in the molecule being read: 0, 2 or 3. readMolecule resets
     * it to 0, and readAtom and readCoordinates raise it. readReaction passes it on after its
     * molecules are read, so there it holds the value of the last molecule read.
     */
    private int dimension;
    /**
     * Maps a molID attribute to the first molecule seen with that id. It is only created and
     * consulted when useMolIDMap is true.
     */
    protected Map<String, Molecule> molMap;
    /**
     * Only readMoleculeAttributes reads this flag, and nothing sets it to true. When it is
     * true, molMap must be non-null before molecule attributes are read, and readMolecule creates
     * it lazily.
     */
    private boolean useMolIDMap = false; // If true, molecules with the same
                                         // molID are mapped to the same
                                         // molecule object.
    protected boolean useSgroupAPO = false;
    /**
     * Reset for each molecule in readMolecule. The two link-node-out readers update it, and it is
     * finally handed to setLinkNodeOuters at the end of readMol0.
     */
    private boolean linkNodeRefNeedsUpdating = false;

    /**
     * Both start null and are replaced by whatever readMAtomSetPoint and readMEFlowBasePoint
     * return, so they persist across the graphics objects of one importer.
     */
    protected List<Object> atomSetPointVector;
    protected List<Object> eflowBasePointVector;
    /**
     * Scratch map for the graphics object being read: its own attributes plus the text of its
     * Field children. initGraphicsObject clears it before each object.
     */
    protected Map<String, String> attrHash = new HashMap<String, String>();

    /**
     * Only the stream constructor sets these two fields. read() and close() depend on them, so an
     * importer built with the no-argument constructor has no reader of its own.
     */
    protected InputStream inputStream;
    protected XMLStreamReader reader;


    /**
     * Prepares only the factory. Callers of this constructor drive parsing through readMol with
     * their own reader.
     */
    public ChemMLImport() {
        xmlStreamReaderFactory = createInputFactory();
    }


    /**
     * External entity references are not resolved by readers from this factory, so text only comes
     * from the stream itself.
     */
    private static XMLInputFactory createInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // Text split by entity references ("a &amp; b") arrives as one characters event, as the
        // readers of names, fields and values expect.
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        return factory;
    }


    /**
     * Creates the reader and consumes the <cml> start tag at once, so the first read() starts
     * among the root's children. A missing or wrong root fails here with an IOException.
     */
    public ChemMLImport(InputStream inputStream) throws XMLStreamException, IOException {
        xmlStreamReaderFactory = createInputFactory();
        this.inputStream = inputStream;
        reader = xmlStreamReaderFactory.createXMLStreamReader(inputStream);
        readHeader();
    }


    /**
     * Each call starts from an empty RgMolecule. It returns null when readCML finds no molecule,
     * reaction or reactionScheme start element before </cml> or the end of the stream, so a loop
     * can call read() until null. Parser errors are rethrown wrapped in an IOException.
     */
    public Molecule read() throws IOException {
        RgMolecule molecule = new RgMolecule();
        try {
            if (!readMol(molecule, reader)) {
                return null;
            }
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
        return molecule;
    }


    /**
     * The event right after the document start must be the start of a root named cml in any case.
     * A comment, DTD or other element there makes this fail. The final next() steps off the root
     * tag.
     */
    protected void readHeader() throws IOException, XMLStreamException {
        int eventCode;
        try {
            eventCode = reader.next();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
        // The name check only runs for a START_ELEMENT, because getLocalName is only valid on
        // element events.
        if (eventCode != XMLStreamConstants.START_ELEMENT ||
                !reader.getLocalName().equalsIgnoreCase("cml")) {
            throw new IOException("CML root element is not <cml>");
        }
        reader.next();
    }


    /**
     * Returns the same molecule type that read() fills.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }


    /**
     * useSgroupAPO is cleared before reading because the atom readers set it while reading this
     * molecule. On a false return the molecule is left cleared and no fix-ups run. On success the
     * fix-ups run in a fixed order: R-group attachments (unless sgroup attachment points were
     * read), then attachments on the graph union, then RDF data, then coordinate-dependent
     * properties.
     */
    public boolean readMol(Molecule mol, XMLStreamReader xmlStreamReader) throws IOException, XMLStreamException {
        useSgroupAPO = false;
        mol.clearForImport("cml");
        if (readCML(xmlStreamReader, mol)) {
            if (!useSgroupAPO) {
                MolImportUtil.convertRgroupAttachments(mol);
            }
            MolImportUtil.convertAttachments(mol.getGraphUnion());
            MolImportUtil.fixBeilsteinRDF(mol);
            mol.setGUIContracted(false);
            mol.revalidateCoordDependentProps();
            return true;
        }
        return false;
    }


    /**
     * Skips whitespace and end tags up to the next start element and dispatches on its name. An
     * MDocument element raises an IOException. Any other name returns false, so read() returns
     * null even if a molecule follows later in the stream.
     */
    private boolean readCML(XMLStreamReader reader, Molecule mol) throws IOException, XMLStreamException {
        skipNotStartElements();
        if (reader.isStartElement() && isLegalCMLStartElement(reader.getLocalName())) {
            if (reader.getLocalName().equals("molecule")) {
                readMolecule(reader, mol);
                return true;
            } else if (reader.getLocalName().equals("reactionScheme")) {
                readReactionScheme(reader, mol);
                return true;
            } else if (reader.getLocalName().equals("reaction")) {
                readReaction(reader, mol);
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Returns true while the current event is neither a start element nor the </cml> end tag and
     * more events remain. Skipping therefore halts on a start tag, on the root's end tag or at the
     * end of the stream.
     */
    private boolean skipElement() throws XMLStreamException {
        boolean next = !reader.isStartElement() && 
        		!(reader.isEndElement() && reader.getLocalName().equalsIgnoreCase("cml"));
        return next && reader.hasNext();
    }


    /**
     * Finds the next start element.
     */
    protected void skipNotStartElements() throws XMLStreamException {
        while (skipElement()) {
            reader.next();
        }
    }


    /**
     * Consumes events up to the first </reactionScheme>, at whatever depth it occurs. Nothing is
     * added to mol, so a scheme yields an empty molecule that readMol still reports as read.
     */
    protected void readReactionScheme(XMLStreamReader reader, Molecule mol) throws XMLStreamException {
        int eventCode;
        do {
            eventCode = reader.next();
        } while (eventCode != XMLStreamConstants.END_ELEMENT || !reader.getLocalName().equals("reactionScheme"));
    }


    /**
     * molMap is created lazily only when the molID mapping is switched on. The attributes must be
     * read while the reader still sits on the <molecule> start tag, because StAX only exposes
     * attributes on START_ELEMENT events.
     */
    protected Molecule readMolecule(XMLStreamReader reader, Molecule mol) throws XMLStreamException, IOException {
        if (useMolIDMap && molMap == null) {
            molMap = new HashMap<String, Molecule>();
        }
        linkNodeRefNeedsUpdating = false;

        readMoleculeAttributes(reader, mol);

        // dimension starts at 0 for each molecule. readAtom raises it and sets it on mol as atoms
        // arrive, and the final value is applied again once all children are read.
        dimension = 0;
        mol.setDim(dimension);

        // readMol0 steps off the <molecule> start tag itself before looking at the first child.
        readMol00(reader, mol, null);

        mol.setDim(dimension);
        
        // Runs after the whole tree has been read, so every nested sgroup exists before empty ones
        // are reparented and before missing brackets are generated.
        MolImportUtil.reparentEmptySgroups(mol);
        
        // generates brackets for sgroups without brackets
        MolImportUtil.generateBrackets(mol);
        return mol;
    }


    /**
     * Handles title (the molecule name), molID (with the map) and absStereo, which is true only
     * for the exact text "true". Attributes with a null value are skipped. A molID already in
     * molMap returns the earlier molecule at once, so attributes after molID on that element are
     * not applied.
     */
    private Molecule readMoleculeAttributes(XMLStreamReader reader, Molecule mol) {
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            if (reader.getAttributeValue(i) == null) {
                continue;
            }
            if (reader.getAttributeLocalName(i).equals("title")) {
                mol.setName(reader.getAttributeValue(i));
            }
            if (reader.getAttributeLocalName(i).equals("molID") && useMolIDMap) {
                if (molMap.containsKey(reader.getAttributeValue(i))) {
                    return molMap.get(reader.getAttributeValue(i));
                }
                molMap.put(reader.getAttributeValue(i), mol);
            }
            if (reader.getAttributeLocalName(i).equals("absStereo")) {
                mol.setAbsStereo(reader.getAttributeValue(i).equals("true"));
            }
        }
        return mol;
    }


    /**
     * Entry for a top-level molecule: no parent sgroup and no outer id or sgroup maps.
     */
    private void readMol00(XMLStreamReader reader, Molecule mol, Sgroup psg) throws IOException, XMLStreamException {
        readMol0(reader, mol, psg, null, null);
    }


    /**
     * idAtomHash0 and atomSgroupRefHash0 are the maps of an enclosing molecule, passed when the
     * inner molecule of a superatom sgroup is read. They are null at top level. All other maps are
     * local to this molecule and are filled while its children are read.
     */
    private void readMol0(XMLStreamReader reader, Molecule mol, Sgroup psg,
            Map<String, MolAtom> idAtomHash0, Map<String, Sgroup> atomSgroupRefHash0)
            throws IOException, XMLStreamException {
        int eventCode;
        // Holds what processBondArrays returned when the bonds were flushed before a sub-molecule.
        // While it is true, a later bondArray is rejected.
        boolean bondsProcessed = false;
        HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>> bicycloStereoHash = // stores bicyclostereo informations
            new HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>>();
        Map<MolAtom, String> atomIdHash = new HashMap<MolAtom, String>(); // stores the atom -> id map
        Map<String, MolAtom> idAtomHash = new HashMap<String, MolAtom>(); // stores the atom.id -> atom map
        Map<MolAtom, String> ligandOrderHash = new HashMap<MolAtom, String>();
        Map<MolAtom, String[]> atomParityHash = new HashMap<MolAtom, String[]>();
        Map<String, Sgroup> atomSgroupRefHash = new HashMap<String, Sgroup>();
        Map<String, IntVector> bondListIdHash = new HashMap<String, IntVector>();
        Map<String, IntVector> correspondenceIdHash = new HashMap<String, IntVector>();
        // bond atom references, flags and extra properties collected from the bond arrays
        List<String> bondAtomRefs1Array = new ArrayList<String>();
        List<String> bondAtomRefs2Array = new ArrayList<String>();
        IntVector bondFlagsArray = new IntVector();
        List<Object[]> bondXPropsArray = new ArrayList<Object[]>();
        Set<MolAtom> atomsWithHcount = new HashSet<MolAtom>();
        // Counts atoms from every atomArray of this molecule: the attribute-array count plus each
        // <atom> element. endReuse receives the total.
        int na = 0;
        // next() skips whitespace text, so the loop starts on the first child's start tag or on
        // the molecule's own end tag.
        eventCode = next(reader);
        // The loop ends at the first child that is not atomArray, bondArray, molecule, name or
        // propertyList. Any other element ends the molecule early, and its content is not read.
        while (isMainMoleculeTag(reader, eventCode)) {
            if (reader.getLocalName().equalsIgnoreCase("atomArray")) {
                na += readAtomArray(reader, mol, psg, atomIdHash, idAtomHash, atomParityHash, atomSgroupRefHash,
                        atomsWithHcount, ligandOrderHash, bicycloStereoHash);
            } else if (reader.getLocalName().equalsIgnoreCase("bondArray")) {
                // Only the flag set by an earlier sub-molecule flush blocks a new bondArray. Two
                // bondArrays before any sub-molecule both append to the same lists.
                if (bondsProcessed) {
                    throw new MolFormatException("bonds already specified");
                }
                readBondArray(reader, bondAtomRefs1Array, bondAtomRefs2Array, bondFlagsArray, bondXPropsArray);
            } else if (reader.getLocalName().equalsIgnoreCase("molecule")) {
                // Bond arrays gathered so far are handed to processBondArrays before the
                // sub-molecule is read, and its result guards against a later bondArray.
                bondsProcessed = PostProcessingUtil.processBondArrays(mol, idAtomHash, bondAtomRefs1Array,
                        bondAtomRefs2Array, bondFlagsArray, bondXPropsArray);
                readSubMolecule(reader, reader.getLocalName(), mol, psg, idAtomHash, idAtomHash0, atomSgroupRefHash,
                        atomSgroupRefHash0, bondListIdHash, correspondenceIdHash);
                // readSubMolecule leaves the reader past the sub-molecule's end tag, so the event
                // there is looked at without advancing again.
                eventCode = reader.isCharacters() ? next(reader) : reader.getEventType();
                continue;
            } else if (reader.getLocalName().equalsIgnoreCase("name")) {
                readName(reader, mol);
            } else if (reader.getLocalName().equalsIgnoreCase("propertyList")) {
                readMoleculeProperties(reader, mol);
            }
            eventCode = next(reader);
        }
        // The post-processing order matters. Bonds come first; bond correspondence needs the
        // polymer sgroup lists stored by readSubMolecule; endReuse gets the atom count; parities,
        // bicyclo stereo, link nodes and ligand order resolve atom ids through idAtomHash once
        // every atom exists; the valence check runs last on the atoms given an explicit
        // hydrogenCount.
        PostProcessingUtil.processBondArrays(mol, idAtomHash, bondAtomRefs1Array, bondAtomRefs2Array, bondFlagsArray,
                bondXPropsArray);
        PostProcessingUtil.processBondCorrespondence(mol, atomSgroupRefHash, bondListIdHash, correspondenceIdHash);
        mol.endReuse(na);
        PostProcessingUtil.setAtomParities(mol, idAtomHash, atomParityHash);
        PostProcessingUtil.setBicycloStereoDescriptors(mol, idAtomHash, bicycloStereoHash);
        PostProcessingUtil.setLinkNodeOuters(mol, idAtomHash, linkNodeRefNeedsUpdating);
        PostProcessingUtil.processLigandOrderHash(mol, ligandOrderHash, idAtomHash);
        PostProcessingUtil.valenceCheck(mol, atomsWithHcount);
    }


    /**
     * For <name>X</name>, the first next() lands on the text and the second lands on </name>. For
     * an empty <name/>, the reader is already on </name>. In both cases readMol0's next() then
     * steps past the element.
     */
    private void readName(XMLStreamReader reader, Molecule mol) throws XMLStreamException {
        reader.next();
        if (reader.isCharacters() && reader.getText().length() != 0) {
            mol.setName(reader.getText());
            reader.next();
        }
    }


    /**
     * Reads a molecule's property list: each property's title is the key, and the text of its
     * scalar or array child is the value, typed by the dataType attribute. The reader is left on
     * the closing </propertyList>.
     */
    private void readMoleculeProperties(XMLStreamReader reader, Molecule mol) throws XMLStreamException, IOException {
        int eventCode = goToNextSTARTProperty(reader);
        while (eventCode == XMLStreamConstants.START_ELEMENT) {
            // A property without a title is not read, and goToNextSTARTProperty skips over its
            // contents.
            String key = reader.getAttributeValue(null, "title");
            next(reader);
            if (key != null && reader.isStartElement()) {
                String type = reader.getAttributeValue(null, "dataType");
                String size = reader.getAttributeValue(null, "size");
                // Example: <array dataType="xsd:double" size="3">1 2 3</array> becomes an
                // MDoubleArrayProp of size 3. Every other value, and any array lacking size or the
                // double type, goes to setProperty typed by dataType.
                boolean array = reader.getLocalName().equals("array");
                // getElementText reads the whole text and leaves the reader on the value element's
                // end tag, where the next property scan starts.
                String value = EncodingUtil.unescape(reader.getElementText());
                if (array && size != null && "xsd:double".equals(type)) {
                    mol.properties().set(key, new MDoubleArrayProp(value, Integer.parseInt(size), -1));
                } else {
                    PostProcessingUtil.setProperty(mol.properties(), key, type, value);
                }
            }
            eventCode = goToNextSTARTProperty(reader);
        }
    }


    /**
     * Names are matched case-sensitively here, while readMol0 dispatches them case-insensitively.
     * A child such as <AtomArray> therefore ends the molecule loop without being read.
     */
    private boolean isMainMoleculeTag(XMLStreamReader reader, int eventCode) {
        return (eventCode == XMLStreamConstants.START_ELEMENT &&
            (reader.getLocalName().equals("atomArray")
            || reader.getLocalName().equals("propertyList")
            || reader.getLocalName().equals("bondArray")
            || reader.getLocalName().equals("molecule")
            || reader.getLocalName().equals("name")));
    }


    /**
     * Only molecule, reactionScheme and reaction can start a read. An MDocument root element
     * aborts with an IOException that points to the other importer.
     */
    protected boolean isLegalCMLStartElement(String localName) throws IOException {
        if (localName.equals("MDocument")) {
            throw new IOException("CMLImport cannot parse MRV, use MrvImport");
        }
        return localName.equals("molecule") || localName.equals("reactionScheme") || localName.equals("reaction");
    }


    /**
     * Accepts both atom forms: per-atom arrays held in the atomArray's attributes and <atom> child
     * elements. Both can appear in the same element, and their counts add up in the returned
     * value.
     */
    private int readAtomArray(XMLStreamReader reader, Molecule mol, Sgroup psg, Map<MolAtom, String> atomIdHash,
            Map<String, MolAtom> idAtomHash, Map<MolAtom, String[]> atomParityHash,
            Map<String, Sgroup> atomSgroupRefHash, Set<MolAtom> atomsWithHcount, Map<MolAtom, String> ligandOrderHash,
            HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>> bicycloStereoHash)
            throws MolFormatException, XMLStreamException {
        // Residue ids are numbered per atomArray. Array-form and element-form atoms of this
        // atomArray share the map, but later atomArrays start afresh.
        Map<String, Integer> atomResidueIdHash = new HashMap<String, Integer>();
        int na = initUsingAtomArrayAttributes(reader, mol, psg, atomIdHash, idAtomHash, atomSgroupRefHash,
                atomResidueIdHash, atomsWithHcount);
        // The loop stops on the first event that is not an <atom> start tag, normally
        // </atomArray>, which readMol0's own next() steps past.
        int eventCode = next(reader);
        while (isAtomArrayTag(reader, eventCode)) {
            readAtom(reader, mol, psg, atomIdHash, idAtomHash, atomSgroupRefHash, atomResidueIdHash, atomParityHash,
                    atomsWithHcount, ligandOrderHash,
                    bicycloStereoHash);
            na++;
            eventCode = next(reader);
        }
        return na;
    }


    /**
     * Always advances at least once, then skips text events that are empty or whitespace only. It
     * returns the event type it stops on. Non-blank text, comments and processing instructions are
     * returned as they are. Example: from <a>, with "\n  <b/>" following, it skips the newline
     * text and returns START_ELEMENT for b.
     */
    protected int next(XMLStreamReader reader) throws XMLStreamException {
        reader.next();
        while (reader.isCharacters() && (reader.getText().length() == 0 || reader.isWhiteSpace())) {
            reader.next();
        }
        return reader.getEventType();
    }


    /**
     * Only a start tag named exactly atom continues the atom loop.
     */
    private boolean isAtomArrayTag(XMLStreamReader reader, int eventCode) {
        return (eventCode == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("atom"));
    }


    /**
     * Reads the array form of atoms from the atomArray's attributes. Only the atomID reader
     * reports how many atoms it created, so without atomID this returns 0 even if other arrays are
     * present. rgroupRef is read before sgroupRef because its per-atom flags are passed to
     * readSgroupReferences. When formalCharge is absent, initCharges runs instead. Coordinates are
     * read last.
     */
    private int initUsingAtomArrayAttributes(XMLStreamReader reader, Molecule mol, Sgroup psg,
            Map<MolAtom, String> atomIdHash, Map<String, MolAtom> idAtomHash, Map<String, Sgroup> atomSgroupRefHash,
            Map<String, Integer> atomResidueIdHash, Set<MolAtom> atomsWithHcount)
            throws MolFormatException {
        int na = 0;
        boolean[] isRgroup = null;

        // Each attribute is looked up again when passed on. A missing attribute skips its reader
        // entirely.
        if (reader.getAttributeValue(null, "atomID") != null) {
            na = PostProcessingUtil.readAtomIdentifiers(mol, atomIdHash, idAtomHash,
                    reader.getAttributeValue(null, "atomID"));
        }
        if (reader.getAttributeValue(null, "elementType") != null) {
            PostProcessingUtil.readElementTypes(mol, reader.getAttributeValue(null, "elementType"));
        }
        if (reader.getAttributeValue(null, "rgroupRef") != null) {
            isRgroup = PostProcessingUtil.readRgroupReferences(mol, reader.getAttributeValue(null, "rgroupRef"));
        }
        if (reader.getAttributeValue(null, "sgroupRef") != null) {
            PostProcessingUtil.readSgroupReferences(mol, psg, atomIdHash, idAtomHash, atomSgroupRefHash, isRgroup,
                    reader.getAttributeValue(null, "sgroupRef"));
        }
        if (reader.getAttributeValue(null, "attachmentPoint") != null) {
            PostProcessingUtil.readAttachmentPoints(mol, reader.getAttributeValue(null, "attachmentPoint"));
        }
        if (reader.getAttributeValue(null, "sgroupAttachmentPoint") != null) {
            // Set before reading the points, so readMol later skips the R-group attachment
            // conversion for this molecule.
            useSgroupAPO = true;
            PostProcessingUtil.readAttachmentPoints(mol, reader.getAttributeValue(null, "sgroupAttachmentPoint"));
        }
        if (reader.getAttributeValue(null, "attachmentOrder") != null) {
            PostProcessingUtil.readAttachmentOrders(mol, reader.getAttributeValue(null, "attachmentOrder"));
        }
        if (reader.getAttributeValue(null, "isotope") != null) {
            PostProcessingUtil.readIsotopes(mol, reader.getAttributeValue(null, "isotope"));
        }
        if (reader.getAttributeValue(null, "formalCharge") != null) {
            PostProcessingUtil.readFormalCharges(mol, reader.getAttributeValue(null, "formalCharge"));
        } else {
            PostProcessingUtil.initCharges(mol);
        }
        if (reader.getAttributeValue(null, "hydrogenCount") != null) {
            PostProcessingUtil.readHydrogenCounts(mol, atomsWithHcount,
                    reader.getAttributeValue(null, "hydrogenCount"));
        }
        if (reader.getAttributeValue(null, "mrvValence") != null) {
            PostProcessingUtil.readMrvValences(mol, reader.getAttributeValue(null, "mrvValence"));
        }
        if (reader.getAttributeValue(null, "residueType") != null) {
            PostProcessingUtil.readResidueTypes(mol, reader.getAttributeValue(null, "residueType"));
        }
        if (reader.getAttributeValue(null, "residueId") != null) {
            PostProcessingUtil.readResidueIdentifiers(mol, atomResidueIdHash,
                    reader.getAttributeValue(null, "residueId"));
        }
        if (reader.getAttributeValue(null, "residueAtomName") != null) {
            PostProcessingUtil.readResidueAtomNames(mol, reader.getAttributeValue(null, "residueAtomName"));
        }
        if (reader.getAttributeValue(null, "mrvMap") != null) {
            PostProcessingUtil.readMrvMappings(mol, reader.getAttributeValue(null, "mrvMap"));
        }
        if (reader.getAttributeValue(null, "reactionStereo") != null) {
            PostProcessingUtil.readReactionStereos(mol, reader.getAttributeValue(null, "reactionStereo"));
        }
        if (reader.getAttributeValue(null, "mrvStereoGroup") != null) {
            PostProcessingUtil.readMrvStereoGroups(mol, reader.getAttributeValue(null, "mrvStereoGroup"));
        }
        if (reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred") != null) {
            PostProcessingUtil.readMrvSpecIsotopes(mol, reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred"));
        }
        if (reader.getAttributeValue(null, "radical") != null) {
            PostProcessingUtil.readRadicals(mol, reader.getAttributeValue(null, "radical"));
        }
        if (reader.getAttributeValue(null, "lonePair") != null) {
            PostProcessingUtil.readLonePairs(mol, reader.getAttributeValue(null, "lonePair"));
        }
        if (reader.getAttributeValue(null, "mrvQueryProps") != null) {
            PostProcessingUtil.readMrvQueryProps(mol, reader.getAttributeValue(null, "mrvQueryProps"));
        }
        if (reader.getAttributeValue(null, "mrvAlias") != null) {
            PostProcessingUtil.readMrvAliasValues(mol, reader.getAttributeValue(null, "mrvAlias"));
        }
        if (reader.getAttributeValue(null, "mrvExtraLabel") != null) {
            PostProcessingUtil.readMrvExtraLabels(mol, reader.getAttributeValue(null, "mrvExtraLabel"));
        }
        if (reader.getAttributeValue(null, "mrvPseudo") != null) {
            PostProcessingUtil.readMrvPseudos(mol, reader.getAttributeValue(null, "mrvPseudo"));
        }
        if (reader.getAttributeValue(null, "mrvSetSeq") != null) {
            PostProcessingUtil.readMrvSetSeq(mol, reader.getAttributeValue(null, "mrvSetSeq"));
        }
        if (reader.getAttributeValue(null, "mrvSetExtraLabelSeq") != null) {
            PostProcessingUtil.readMrvSetExtraLabelSeq(mol, reader.getAttributeValue(null, "mrvSetExtraLabelSeq"));
        }
        if (reader.getAttributeValue(null, "mrvLinkNodeRep") != null) {
            PostProcessingUtil.readMrvLinkNodeRepetitions(mol, reader.getAttributeValue(null, "mrvLinkNodeRep"));
        }
        if (reader.getAttributeValue(null, "mrvLinkNodeOut") != null) {
            // The flag is threaded through the reader and comes back possibly changed, so that
            // readMol0 can pass it to setLinkNodeOuters.
            linkNodeRefNeedsUpdating = PostProcessingUtil
                    .readMrvLinkNodeOutValues(mol, reader.getAttributeValue(null, "mrvLinkNodeOut"), linkNodeRefNeedsUpdating);
        }
        
        // May raise dimension from the x2/y2/z2/x3/y3/z3 arrays.
        readCoordinates(reader, mol);
        return na;
    }


    /**
     * Every attribute is captured before readAtomInternalTags moves the reader off the <atom>
     * start tag, because StAX only exposes attributes on START_ELEMENT events. The values are
     * applied only after the child tags have been read.
     */
    private void readAtom(XMLStreamReader reader, Molecule mol, Sgroup psg, Map<MolAtom, String> atomIdHash,
            Map<String, MolAtom> idAtomHash, Map<String, Sgroup> atomSgroupRefHash,
            Map<String, Integer> atomResidueIdHash, Map<MolAtom, String[]> atomParityHash,
            Set<MolAtom> atomsWithHcount, Map<MolAtom, String> ligandOrderHash,
            HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>> bicycloStereoHash)
            throws MolFormatException, XMLStreamException {

        // The atom is registered under its id attribute in both id maps. mol.indexOf(a) later
        // depends on it already being part of mol.
        MolAtom a = PostProcessingUtil.createAtom(mol, atomIdHash, idAtomHash, reader.getAttributeValue(null, "id"));
        String elementType = reader.getAttributeValue(null, "elementType");
        Integer formalCharge = PostProcessingUtil
                .getTagPropertyAsInteger(reader.getAttributeValue(null, "formalCharge"));
        Integer hydrogenCount = PostProcessingUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "hydrogenCount"));
        Integer valenceProp = PostProcessingUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "mrvValence"));
        Integer isotope = PostProcessingUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "isotope"));
        String residueType = reader.getAttributeValue(null, "residueType");
        String residueId = reader.getAttributeValue(null, "residueId");
        String residueAtomName = reader.getAttributeValue(null, "residueAtomName");
        String sX2 = reader.getAttributeValue(null, "x2");
        String sY2 = reader.getAttributeValue(null, "y2");
        String sX3 = reader.getAttributeValue(null, "x3");
        String sY3 = reader.getAttributeValue(null, "y3");
        String sZ3 = reader.getAttributeValue(null, "z3");
        Integer mrvAtomMap = PostProcessingUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "mrvMap"));
        String reactionStereo = reader.getAttributeValue(null, "reactionStereo");
        String mrvStereoGroup = reader.getAttributeValue(null, "mrvStereoGroup");
        String mrvSpecIsoSym = reader.getAttributeValue(null, "mrvSpecIsotopeSymbolPreferred");
        String radical = reader.getAttributeValue(null, "radical");
        String lonePair = reader.getAttributeValue(null, "lonePair");
        String rgroupRef = reader.getAttributeValue(null, "rgroupRef");
        String sgroupRef = reader.getAttributeValue(null, "sgroupRef");
        String attachmentPoint = reader.getAttributeValue(null, "attachmentPoint");
        String sgroupAttachmentPoint = reader.getAttributeValue(null, "sgroupAttachmentPoint");
        String mrvQueryProps = reader.getAttributeValue(null, "mrvQueryProps");
        String mrvAlias = reader.getAttributeValue(null, "mrvAlias");
        String mrvExtraLabel = reader.getAttributeValue(null, "mrvExtraLabel");
        String mrvPseudo = reader.getAttributeValue(null, "mrvPseudo");
        String mrvSetSeq = reader.getAttributeValue(null, "mrvSetSeq");
        String mrvExtraLabelSeq = reader.getAttributeValue(null, "mrvSetExtraLabelSeq");
        String mrvLinkNodeRep = reader.getAttributeValue(null, "mrvLinkNodeRep");
        String mrvLinkNodeOut = reader.getAttributeValue(null, "mrvLinkNodeOut");
        String ligandOrder = reader.getAttributeValue(null, "ligandOrder");
        String attachmentOrder = reader.getAttributeValue(null, "attachmentOrder");

        // Coordinates default to the atom's current position, so any axis without an attribute
        // keeps its value.
        double x = a.getX();
        double y = a.getY();
        double z = a.getZ();

        try {
            // The 3D values are applied after the 2D ones and override them. Example: x2="1.0" and
            // x3="2.5" give x = 2.5. Any non-numeric coordinate is reported as a
            // MolFormatException.
            if (sX2 != null) {
                x = Double.valueOf(sX2);
            }
            if (sY2 != null) {
                y = Double.valueOf(sY2);
            }
            if (sX3 != null) {
                x = Double.valueOf(sX3);
            }
            if (sY3 != null) {
                y = Double.valueOf(sY3);
            }
            if (sZ3 != null) {
                z = Double.valueOf(sZ3);
            }
        } catch (NumberFormatException ex) {
            throw new MolFormatException("invalid property value");
        }
        // Leaves the reader on </atom>, which readAtomArray's next() steps past.
        readAtomInternalTags(reader, a, atomParityHash, bicycloStereoHash);

        if (elementType != null) {
            PostProcessingUtil.setElementType(a, elementType);
        }
        boolean isRgroup = false;
        if (rgroupRef != null) {
            isRgroup = PostProcessingUtil.setAtomRgroupRef(a, rgroupRef);
        }
        if (sgroupRef != null) {
            // setAtomSgroupRef may return a different atom, and a is reassigned to it, so every
            // setting below applies to the atom it returns.
            int i = mol.indexOf(a);
            a = PostProcessingUtil.setAtomSgroupRef(mol, i, sgroupRef, psg, isRgroup,
                            atomIdHash, idAtomHash, atomSgroupRefHash);
        }
        if (attachmentPoint != null) {
            PostProcessingUtil.setAtomAttach(a, attachmentPoint, mol);
        }
        if (sgroupAttachmentPoint != null) {
            PostProcessingUtil.setAtomAttach(a, sgroupAttachmentPoint, mol);
            useSgroupAPO = true;
        }
        // Without a formalCharge attribute, the atom gets flag bit 65536 set, passed as both mask
        // and value, instead of a charge.
        if (formalCharge != null) {
            a.setCharge(formalCharge);
        } else {
            a.setFlags(65536, 65536);
        }
        // The attribute gives the total hydrogen count, so explicit hydrogens already on the atom
        // are subtracted. Example: hydrogenCount="3" with 1 explicit H gives 2 implicit. The atom
        // is remembered for the final valence check.
        if (hydrogenCount != null) {
            a.setImplicitHcount(hydrogenCount - a.getExplicitHcount());
            atomsWithHcount.add(a);
        }
        if (valenceProp != null) {
            a.setValenceProp(valenceProp);
        }
        if (isotope != null) {
            a.setMassno(isotope);
        }
        if(residueType != null){
        	PostProcessingUtil.setResidueType(a, residueType);
        }
        if(residueId != null){
        	PostProcessingUtil.setResidueSeq(a, residueId, atomResidueIdHash);
        }
        if(residueAtomName != null){
        	PostProcessingUtil.setResidueAtomId(a, residueAtomName);
        }
        if (mrvAtomMap != null) {
            a.setAtomMap(mrvAtomMap);
        }
        if (reactionStereo != null) {
            PostProcessingUtil.setAtomRxnStereo(a, reactionStereo);
        }
        if (mrvStereoGroup != null) {
            PostProcessingUtil.setAtomStereoGroup(a, mrvStereoGroup);
        }
        if (mrvSpecIsoSym != null) {
            PostProcessingUtil.setSpecIsotopeSymbolPreferred(a, mrvSpecIsoSym);
        }
        if (radical != null) {
            PostProcessingUtil.setAtomRadical(a, radical);
        }
        if (lonePair != null) {
            // lonePair, mrvSetSeq, mrvSetExtraLabelSeq and attachmentOrder are parsed directly, so
            // a non-numeric value throws NumberFormatException rather than MolFormatException.
            a.setElectronProp(Integer.valueOf(lonePair));
        }
        if (mrvQueryProps != null) {
            PostProcessingUtil.setAtomQueryProps(a, mrvQueryProps);
        }
        if (mrvAlias != null) {
            PostProcessingUtil.setAtomAlias(a, mrvAlias);
        }
        if (mrvExtraLabel != null) {
            PostProcessingUtil.setAtomExtraLabel(a, mrvExtraLabel);
        }
        if (mrvPseudo != null) {
            PostProcessingUtil.setPseudoAtomName(a, mrvPseudo);
        }
        if (mrvSetSeq != null) {
            a.setSetSeq(Integer.parseInt(mrvSetSeq));
        }
        if (mrvExtraLabelSeq != null) {
            a.setExtraLabelSetSeq(Integer.parseInt(mrvExtraLabelSeq));
        }
        if (mrvLinkNodeRep != null) {
            PostProcessingUtil.setLinkNodeRep(a, mrvLinkNodeRep);
        }
        if (mrvLinkNodeOut != null) {
            linkNodeRefNeedsUpdating = PostProcessingUtil.storeLinkNodeOuters(a, mrvLinkNodeOut, linkNodeRefNeedsUpdating);
        }
        // The raw value is kept and handed to processLigandOrderHash, along with idAtomHash, only
        // after the whole molecule is read.
        if(ligandOrder != null) {
            ligandOrderHash.put(a, ligandOrder);
        }
        if (attachmentOrder != null) {
        	a.setRgroupAttachmentPointOrder(Integer.parseInt(attachmentOrder));
        }

        // dimension never drops within a molecule. An atom at (1,0,0) raises it to 2, any nonzero
        // z makes it 3, and an atom at (0,0,0) leaves it unchanged. Example: (0,0,5) skips the
        // first test and sets 3 directly.
        if ((x != 0 || y != 0) && dimension < 2) {
            dimension = 2;
        }
        if (z != 0) {
            dimension = 3;
        }
        // The molecule's dimension is updated before the coordinates are stored, as each atom
        // arrives.
        mol.setDim(dimension); // select proper dim
        a.setXYZ(x, y, z);
    }


    /**
     * Builds the keys x2, y2, z2, x3, y3, z3 from 'x' + j and the dimension digit. Each key
     * present is passed on as a coordinate array, and dimension is threaded through and updated.
     */
    private void readCoordinates(XMLStreamReader reader, Molecule mol) {
        for (int i = 2; i <= 3 ; i++) {
            for (int j = 0; j < 3; j++) {
                String key = String.valueOf((char)('x' + j)) + i;
                if (reader.getAttributeValue(null, key) != null) {
                    dimension = PostProcessingUtil.readCoordinates(mol, dimension, i, j, reader.getAttributeValue(null, key));
                }
            }
            
        }
    }


    /**
     * Every atom gets an entry in bicycloStereoHash, possibly an empty list. Each branch below
     * ends on or just before the child's end tag, and the next() at the bottom moves to the
     * following child or to </atom>, which ends the loop.
     */
    private void readAtomInternalTags(XMLStreamReader reader, MolAtom a, Map<MolAtom, String[]> atomParityHash,
            HashMap<MolAtom, ArrayList<BicycloStereoIndexDescriptor>> bicycloStereoHash)
            throws MolFormatException, XMLStreamException {
        ArrayList<BicycloStereoIndexDescriptor> list = new ArrayList<BicycloStereoIndexDescriptor>();
        int eventCode = next(reader);
        while (isAtomArraySubTag(reader)) {
            if (reader.getLocalName().equalsIgnoreCase("atomParity")) {
                // The four atom references of the parity are read before the reader moves to the
                // element text. The text is parsed only if a text event follows the start tag.
                String[] atoms = PostProcessingUtil.getRefsArray(reader.getAttributeValue(null, "atomRefs4"));
                eventCode = reader.next();
                if (eventCode == XMLStreamConstants.CHARACTERS) {
                    PostProcessingUtil.readAtomParity(atoms, reader.getText(), a, atomParityHash);
                }
                reader.next();
            } else if (reader.getLocalName().equalsIgnoreCase("scalar")) {
                // Atom scalars carry everything in attributes (title, value, dataType). The
                // reader.next() that follows moves to the scalar's end tag.
                PostProcessingUtil.readAtomProperties(reader.getAttributeValue(null, "title"), reader.getAttributeValue(null, "value"),
                        reader.getAttributeValue(null, "dataType"), a);
                reader.next();
            } else if (reader.getLocalName().equalsIgnoreCase("atomBicycloStereo")) {
                // The bridge attributes are read on the start tag. A descriptor is added only when
                // text follows, and it is resolved later by setBicycloStereoDescriptors.
                String connectionAtom = reader.getAttributeValue(null, "connectionAtom");
                String lowBridge = reader.getAttributeValue(null, "lowBridge");
                String highBridge = reader.getAttributeValue(null, "highBridge");
                eventCode = reader.next();
                if (eventCode == XMLStreamConstants.CHARACTERS) {
                    list.add(PostProcessingUtil.readAtomBicycloStereo(connectionAtom, PostProcessingUtil.getRefsArray(lowBridge),
                            PostProcessingUtil.getRefsArray(highBridge), reader.getText()));
                }
                reader.next();
            }
            eventCode = next(reader);
        }
        bicycloStereoHash.put(a, list);
    }


    /**
     * Only atomParity, scalar and atomBicycloStereo start tags, matched case-sensitively, keep the
     * atom's child loop going.
     */
    private boolean isAtomArraySubTag(XMLStreamReader reader) {
        return (reader.getEventType() == XMLStreamConstants.START_ELEMENT
                && (reader.getLocalName().equals("atomParity")
                        || reader.getLocalName().equals("scalar")
                        || reader.getLocalName().equals("atomBicycloStereo")));
    }


    /**
     * The array form and the bond element form append to the same parallel lists, array entries
     * first. If the element has any attribute, all three readers must return true. The || chain
     * stops at the first false and throws.
     */
    private void readBondArray(XMLStreamReader reader, List<String> bondAtomRefs1Array,
            List<String> bondAtomRefs2Array, IntVector bondFlagsArray, List<Object[]> bondXPropsArray)
            throws MolFormatException, XMLStreamException {
        //checking attributes
        if (reader.getAttributeCount() != 0) {
            if (!PostProcessingUtil.readAtomRefs1(reader.getAttributeValue(null, "atomRefs1"), bondAtomRefs1Array)
                    || !PostProcessingUtil.readAtomRefs2(reader.getAttributeValue(null, "atomRefs2"), bondAtomRefs2Array)
                    || !PostProcessingUtil.readOrder(reader.getAttributeValue(null, "order"), bondFlagsArray,
                            bondXPropsArray)) {
                throw new MolFormatException("<bondArray> with incomplete atomRef*/order specification");
            }
        }
        //checking tags
        int eventCode = next(reader);
        // Stops at </bondArray> or at any other event, which readMol0 then steps past.
        while (eventCode == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("bond")) {
            readBond(reader, bondAtomRefs1Array, bondAtomRefs2Array, bondFlagsArray, bondXPropsArray);
            eventCode = next(reader);
        }
    }


    /**
     * Flags are built up step by step: each reader gets the current flags and returns the updated
     * value, in the order order, convention, topology, query type, set sequence, reacting center,
     * bold, hashed and then stereo children. The atom references come from the first two tokens of
     * atomRefs2. If only one token is present, StringTokenizer throws NoSuchElementException.
     */
    private void readBond(XMLStreamReader reader, List<String> bondAtomRefs1Array, List<String> bondAtomRefs2Array,
            IntVector bondFlagsArray, List<Object[]> bondXPropsArray)
            throws MolFormatException, XMLStreamException {
        String atomRef1 = null;
        String atomRef2 = null;
        String sOrder = reader.getAttributeValue(null, "order");
        String sConvention = reader.getAttributeValue(null, "convention");
        String sQueryType = reader.getAttributeValue(null, "queryType");
        String mrvQueryProps = reader.getAttributeValue(null, "mrvQueryProps");
        int flags = 0;
        String atomRefs2 = reader.getAttributeValue(null, "atomRefs2");
        String sTopology = reader.getAttributeValue(null, "topology");
        String mrvSetSeq = reader.getAttributeValue(null, "mrvSetSeq");
        String mrvReactingCenter = reader.getAttributeValue(null, "mrvReactingCenter");
        String mrvBold = reader.getAttributeValue(null, "mrvBold");
        String mrvHashed = reader.getAttributeValue(null, "mrvHashed");

        if (atomRefs2 != null) {
            StringTokenizer st = new StringTokenizer(atomRefs2);
            atomRef1 = st.nextToken();
            atomRef2 = st.nextToken();
        }

        if (sOrder != null) {
            flags = PostProcessingUtil.readBondOrder(sOrder, flags);
        }

        if (sConvention != null) {
            flags = PostProcessingUtil.readBondConvention(sConvention, flags);
        }

        if (sTopology != null) {
            flags = PostProcessingUtil.readBondTopology(sTopology, flags);
        }

        if (sQueryType != null) {
            flags = PostProcessingUtil.readBondQueryType(sQueryType, flags);
        }

        if (mrvSetSeq != null) {
            // Example: mrvSetSeq="5" clears the SET_MASK bits and ORs in 5 << 24, which is
            // 0x05000000.
            int k = Integer.parseInt(mrvSetSeq);
            // set sequence is stored in bits 24-29 of the bond flags
            flags = (flags & ~MolBond.SET_MASK) | (k << 24);
        }

        if (mrvReactingCenter != null) {
            flags = PostProcessingUtil.readReactingCenterProperty(mrvReactingCenter, flags);
        }

        if (mrvBold != null) {
            // Boolean.parseBoolean is true only for "true" in any case. Any other text leaves the
            // bit clear without an error.
            boolean bold = Boolean.parseBoolean(mrvBold);
            if (bold) {
                flags |= MolBond.BOLD;
            }
        }

        if (mrvHashed != null) {
            if (Boolean.parseBoolean(mrvHashed)) {
                flags |= MolBond.HASHED;
            }
        }
        // After the stereo loop the reader sits on </bond>, and readBondArray's next() moves to
        // the following bond.
        int eventCode = next(reader);
        while (eventCode == XMLStreamConstants.START_ELEMENT
                && reader.getLocalName().equalsIgnoreCase("bondStereo")) {
            if (reader.getLocalName().equalsIgnoreCase("bondStereo")) {
                String conv = reader.getAttributeValue(null, "convention");
                String val = reader.getAttributeValue(null, "conventionValue");
                // bondStereo carries its value either in the convention and conventionValue
                // attributes or as element text. The reader.next() call after the text lands on
                // the end tag, and the outer next() then moves past it.
                if (conv != null && val != null) {
                    flags = PostProcessingUtil.readStereoValue(flags, conv, val);
                } else {
                    eventCode = reader.next();
                    if (eventCode == XMLStreamConstants.CHARACTERS) {
                        if (reader.getText() != null && reader.getText().length() != 0) {
                            flags = PostProcessingUtil.setStereoValue(flags, reader.getText().trim());
                        }
                    }
                }
                reader.next();
            }
            eventCode = next(reader);
        }
        // The references are checked only after the stereo children have been consumed. A bond
        // without atomRefs2 fails here and adds nothing to any list.
        if (atomRef1 == null || atomRef2 == null) {
            throw new MolFormatException("Less than two atomRefs defined");
        } else {
            bondAtomRefs1Array.add(atomRef1);
            bondAtomRefs2Array.add(atomRef2);
            bondFlagsArray.add(flags);
            // Each bond's extra-property array has one slot, the query properties string, which
            // stays null when the attribute is absent.
            Object[] xprops = new Object[1];
            xprops[0] = mrvQueryProps;
            bondXPropsArray.add(xprops);
        }
    }


    /**
     * Turns a nested <molecule> into an Sgroup chosen by its role attribute. When this level has
     * no sgroups of its own yet and an outer map exists, the outer map is used, so ids stay
     * resolvable inside superatom contents. Each role's reader consumes the element's own content.
     * Nested molecules found later are read recursively with this sgroup as parent, and the reader
     * ends past this element's end tag.
     */
    private void readSubMolecule(XMLStreamReader reader, String localName, Molecule mol, Sgroup psg, Map<String,
            MolAtom> idAtomHash, Map<String, MolAtom> idAtomHash0, Map<String, Sgroup> atomSgroupRefHash,
            Map<String, Sgroup> atomSgroupRefHash0, Map<String, IntVector> bondListIdHash,
            Map<String, IntVector> correspondenceIdHash) throws XMLStreamException, IOException {

        Map<String, Sgroup> sghash = atomSgroupRefHash.isEmpty() && atomSgroupRefHash0 != null ? atomSgroupRefHash0 : atomSgroupRefHash;
        String role = reader.getAttributeValue(null, "role");
        String id = PostProcessingUtil.getMolID(reader.getAttributeValue(null, "id"), reader.getAttributeValue(null, "molID"));
        // Sgroups are created on the root structure of an RgMolecule, not on the wrapper itself.
        Molecule parentMol = mol;
        if(mol instanceof RgMolecule) {
        	parentMol = ((RgMolecule)mol).getRoot();
        }

        if (PostProcessingUtil.isAcceptableRole(id, role)) {
            Sgroup sg = PostProcessingUtil.createSgroup(psg, sghash, role, id, parentMol);
            String title = PostProcessingUtil.readGeneralSgroupAttributes(reader.getAttributeValue(null, "title"), reader
                    .getAttributeValue(null, "charge"), sg);

            // The superatom's label attributes are read while the reader is still on the start
            // tag, before the role-specific reader moves on.
            if (sg instanceof SuperatomSgroup) {
                readSuperatomSgroup(sg, reader);
            }
            // Each branch below reads from the sub-molecule's start tag. DataSgroup and
            // MulticenterSgroup use only attributes, hence the single step past the start tag that
            // follows them.
            if (role.equals("MultipleSgroup")) {
                readMultipleSgroup(reader, idAtomHash, idAtomHash0, sghash, sg, title, parentMol, id, psg);
            } else if (role.equals("SuperatomSgroup")) {
                readSuperatomSgroup(psg, sg, reader, sghash, idAtomHash, parentMol);
            } else if (role.equals("DataSgroup")) {
                readDataSgroup(parentMol, reader, idAtomHash0, idAtomHash, sg, sghash, id, psg);
                // step past the start element
                reader.next();
            } else if (role.equals("ComponentSgroup") 
                    || role.equals("MixtureSgroup")
                    || role.equals("FormulationSgroup") 
                    || role.equals("GenericSgroup")
                    || role.equals("MerSgroup")
                    || role.equals("MonomerSgroup")) {
                readSimpleSgroups(idAtomHash0, idAtomHash, reader, role, sg, parentMol, id, psg, sghash);
            } else if (PostProcessingUtil.getPolymerFromName(role) > -1) {
                readPolymerSgroup(idAtomHash0, idAtomHash, reader, parentMol, role, sg, correspondenceIdHash, id, bondListIdHash, sghash, psg);
            } else if (role.equals("MulticenterSgroup")) {
                PostProcessingUtil.readMulticenterSgroup(
            			reader.getAttributeValue(null, "atomRefs"),
						reader.getAttributeValue(null, "center"),
			   			sg, id, psg, sghash, idAtomHash, idAtomHash0, parentMol);
				// step past the start element
                reader.next();
            }
        }
        // For every role except SuperatomSgroup, the reader scans forward to the next molecule
        // tag. Each start tag found is a nested sub-molecule, read with the sgroup registered
        // under this id as its parent. An end tag is this element's own </molecule>, and
        // reader.next() then steps past it.
        if (!role.equals("SuperatomSgroup") && !(reader.isEndElement() && reader.getLocalName().equals("molecule"))) {
            while (goToNext(reader, "molecule") == XMLStreamConstants.START_ELEMENT) {
                readSubMolecule(reader, localName, parentMol, sghash.get(id), idAtomHash, idAtomHash0, atomSgroupRefHash,
                        atomSgroupRefHash0, bondListIdHash, correspondenceIdHash);
            }
            // steps past this sub-molecule's end tag, as the branch below does
            reader.next();
        } else {
        	// The superatom reader has already consumed the inner molecule up to its end tag, so
        	// at most one step past </molecule> remains.
        	if (reader.isEndElement() && reader.getLocalName().equals("molecule")) {
        		reader.next();
        	}
		}
    }


    /**
     * Starts from the current event without advancing, so a reader already on a matching start or
     * end tag returns at once. It returns START_ELEMENT or END_ELEMENT, whichever tag named term
     * it reaches first.
     */
    protected int goToNext(XMLStreamReader reader, String term) throws XMLStreamException {
        int eventCode = reader.getEventType();
        while (!((eventCode == XMLStreamConstants.START_ELEMENT || eventCode == XMLStreamConstants.END_ELEMENT)
                && reader.getLocalName().equals(term))) {
            eventCode = reader.next();
        }
        return eventCode;
    }


    /**
     * Always advances at least once, so it can be called on term's start tag. It stops on the
     * first end tag named term, so a nested element of the same name would end the search at the
     * inner one.
     */
    private void goToNextEnd(XMLStreamReader reader, String term) throws XMLStreamException {
        reader.next();
        while (!(reader.isEndElement() && reader.getLocalName().equals(term))) {
            reader.next();
        }
    }


    /**
     * Scans forward, skipping everything else including the rest of a property already read, until
     * a <property> start tag or the </propertyList> end tag. It returns START_ELEMENT for the
     * first and END_ELEMENT for the second. Example: after a value was read, the reader on
     * </scalar> passes </property> and stops at the next <property>.
     */
    protected int goToNextSTARTProperty(XMLStreamReader reader) throws XMLStreamException {
        int eventCode = next(reader);
        while ((eventCode != XMLStreamConstants.START_ELEMENT || !reader.getLocalName().equals("property"))
                && (eventCode != XMLStreamConstants.END_ELEMENT || !reader.getLocalName().equals("propertyList"))) {
            eventCode = next(reader);
        }
        return (eventCode == XMLStreamConstants.START_ELEMENT) ? XMLStreamConstants.START_ELEMENT: XMLStreamConstants.END_ELEMENT;
    }


    /**
     * labelCenter "AUTO" is stored as -1 and any other value is parsed as an integer. When the
     * attribute is absent, the label center is left unchanged.
     */
    private void readSuperatomSgroup(Sgroup sg, XMLStreamReader reader) {
        SgroupAtom supat = ((SuperatomSgroup) sg).getSuperAtom();
        supat.setLeftName(reader.getAttributeValue(null, "leftName"));
        supat.setRightName(reader.getAttributeValue(null, "rightName"));
        String center = reader.getAttributeValue(null, "labelCenter");
        if (center != null) {
            if (center.equals("AUTO")) {
                supat.setLabelCenter(-1);
            } else {
                supat.setLabelCenter(Integer.parseInt(center));
            }
        }
    }


    /**
     * The atomRefs are resolved against this level's id map and the outer one into a selection.
     * The sgroup is then built from that selection, and any MBracket children after the start tag
     * are read.
     */
    private void readMultipleSgroup(XMLStreamReader reader, Map<String, MolAtom> idAtomHash,
            Map<String, MolAtom> idAtomHash0, Map<String, Sgroup> sghash, Sgroup sg, String title, Molecule parentMol,
            String id, Sgroup psg) throws MolFormatException, XMLStreamException {
        SelectionMolecule smol = new SelectionMolecule();
        PostProcessingUtil.readSelectionMol(reader.getAttributeValue(null, "atomRefs"), smol, idAtomHash, idAtomHash0);
        MultipleSgroup mulsg = PostProcessingUtil.readMultipleSgroup(sghash, sg, title, parentMol, id, psg, smol);
        readBracketInfo(reader, mulsg);
    }


    /**
     * Reads one MBracket element into a new bracket and attaches it to the sgroup. The reader ends
     * on </MBracket>.
     */
    private void readDisplayInfo(XMLStreamReader reader, Sgroup csg) throws MolFormatException, XMLStreamException {
        MBracket mo = new MBracket();
        initGraphicsObject(reader, mo, null);
        csg.addBracket(mo);
    }


    /**
     * Steps off the sgroup's start tag and reads consecutive MBracket children. It stops on the
     * first other event, which the caller handles, for example a nested <molecule> or </molecule>.
     */
    private void readBracketInfo(XMLStreamReader reader, Sgroup csg) throws MolFormatException, XMLStreamException {
        next(reader);
        while (reader.isStartElement() && reader.getLocalName().equals("MBracket")) {
            readDisplayInfo(reader, csg);
            next(reader);
        }
    }


    /**
     * Initializes a previously created graphics object. Object attributes are
     * read from the attributes of the current element, point elements are
     * read till the corresponding end element is found.
     * 
     * @param reader
     *            the stream reader positioned at the graphics object element.
     * @param o
     *            graphics object being initialized.
     * @param objHash
     *            object hash ( map between ids and objects ).
     */
    protected void initGraphicsObject(XMLStreamReader reader, MObject o, Map<String, MObject> objHash)
            throws MolFormatException, XMLStreamException {
        // Clearing first keeps attributes and Field texts of the previous object out of this one.
        // The object's attributes go in before readGraphicsObject adds its Field values to the
        // same map.
        attrHash.clear();
        addTagProperties(reader);
        MPoint[] points = readGraphicsObject(reader, true);
        PostProcessingUtil.initGraphicsObject(attrHash, o, objHash, points);
    }


    /**
     * Adds every attribute of the current start tag under its local name without clearing, so the
     * caller decides when the map starts fresh.
     */
    protected void addTagProperties(XMLStreamReader reader) {
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            attrHash.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
        }
    }


    /**
     * Reads the children of a graphics object until the end tag of any graphics-object element,
     * for example </MBracket>. Each point child is read from its attributes and consumed through
     * its own end tag, and the points are collected in document order. The add flag is passed
     * through to every point reader unchanged.
     */
    private MPoint[] readGraphicsObject(XMLStreamReader reader, boolean add) throws MolFormatException, XMLStreamException {
        List<MPoint> points = new ArrayList<MPoint>();
        next(reader);
        while (!reader.isEndElement() || !isGraphicsObject(reader)) {
            if (reader.getLocalName().equalsIgnoreCase("MAtomSetPoint")) {
                atomSetPointVector = PostProcessingUtil.readMAtomSetPoint(atomSetPointVector, add, points,
                        reader.getAttributeValue(null, "atomRefs"), PostProcessingUtil.getTagPropertyAsDoubleArray(reader
                                .getAttributeValue(null, "weights")));
                goToNextEnd(reader, "MAtomSetPoint");
            } else if (reader.getLocalName().equalsIgnoreCase("MEFlowBasePoint")) {
                eflowBasePointVector = PostProcessingUtil.readMEFlowBasePoint(eflowBasePointVector, add, points,
                        reader.getAttributeValue(null, "atomRef"));
                goToNextEnd(reader, "MEFlowBasePoint");
            } else if (reader.getLocalName().equalsIgnoreCase("MMidPoint")) {
                PostProcessingUtil.readMMidPoint(add, points, reader.getAttributeValue(null, "pos"),
                        reader.getAttributeValue(null, "lineRef"));
                goToNextEnd(reader, "MMidPoint");
            } else if (reader.getLocalName().equalsIgnoreCase("MRectanglePoint")) {
                PostProcessingUtil.readMRectanglePoint(add, points, reader.getAttributeValue(null, "pos"),
                        reader.getAttributeValue(null, "rectRef"));
                goToNextEnd(reader, "MRectanglePoint");
            } else if (reader.getLocalName().equalsIgnoreCase("MPoint")) {
                PostProcessingUtil.readMPoint(add, points, reader.getAttributeValue(null, "x"),
                        reader.getAttributeValue(null, "y"), reader.getAttributeValue(null, "z"));
                goToNextEnd(reader, "MPoint");
            } else if (reader.getLocalName().equalsIgnoreCase("Field")) {
                // readField puts the field's text into attrHash, and goToNextEnd then moves to
                // </Field>.
                readField(reader);
                goToNextEnd(reader, "Field");
            }
            // Moves from the child's end tag to the next child or to the object's closing tag,
            // which ends the loop.
            next(reader);
        }

        return PostProcessingUtil.toArray(points);
    }


    /**
     * Names of graphics-object elements whose end tag ends readGraphicsObject's child loop.
     */
    private boolean isGraphicsObject(XMLStreamReader reader) {
        return (reader.getLocalName().equals("MBracket")
                || reader.getLocalName().equals("MPolyline")
                || reader.getLocalName().equals("MEFlow")
                || reader.getLocalName().equals("MRectangle")
                || reader.getLocalName().equals("MTextBox")
                || reader.getLocalName().equals("MNameTextBox")
                || reader.getLocalName().equals("MRoundedRectangle") 
                || reader.getLocalName().equals("MEllipse"));
    }


    /**
     * The sgroup is attached to its parent first. The inner molecule's atoms and bonds are read by
     * readMol0 into a fresh Molecule, with sg as the parent sgroup and this level's maps as the
     * outer maps. The result is then handed over together with sg and parentMol. Nothing is read
     * unless the reader is on a <molecule> start tag.
     */
    private void readSuperatomSgroup(Sgroup psg, Sgroup sg, XMLStreamReader reader, Map<String,
            Sgroup> atomSgroupRefHash, Map<String, MolAtom> idAtomHash, Molecule parentMol)
            throws XMLStreamException, IOException {
    	
        if (psg != null) {
            psg.addChildSgroup(sg);
        }
        int eventCode = reader.getEventType();
        if (eventCode == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("molecule")) {
            Molecule smol0 = new Molecule();
            readMol0(reader, smol0, sg, idAtomHash, atomSgroupRefHash);
            PostProcessingUtil.readSuperatomSgroup(sg, parentMol, smol0);
        }
    }


    /**
     * Built entirely from the start tag's attributes. x and y are required: Double.parseDouble
     * throws NullPointerException when either is missing and NumberFormatException when it is not
     * numeric. The defaults depend on exact text: detached unless dataDetached is "false" in any
     * case, absolute unless placement is exactly "Relative", and units shown only for exactly
     * "Unit displayed".
     */
    private void readDataSgroup(Molecule parentMolecule, XMLStreamReader reader, Map<String, MolAtom> idAtomHash0, Map<String,MolAtom> idAtomHash,
            Sgroup sg, Map<String, Sgroup> sghash, String id, Sgroup psg) throws MolFormatException {
        DataSgroup dsg = PostProcessingUtil.createDataSgroup(parentMolecule, reader.getAttributeValue(null, "atomRefs"),
                idAtomHash0, idAtomHash, sg);
        dsg.setFieldName(reader.getAttributeValue(null, "fieldName"));
        dsg.setFieldType(reader.getAttributeValue(null, "fieldType"));
        dsg.setUnits(reader.getAttributeValue(null, "units"));
        dsg.setX(Double.parseDouble(reader.getAttributeValue(null, "x")));
        dsg.setY(Double.parseDouble(reader.getAttributeValue(null, "y")));
        dsg.setDataDetached(!"false".equalsIgnoreCase(reader.getAttributeValue(null, "dataDetached")));
        dsg.setAbsolutePlacement(!"Relative".equals(reader.getAttributeValue(null, "placement")));
        dsg.setUnitDisplayed("Unit displayed".equals(reader.getAttributeValue(null, "unitsDisplayed")));
        Integer dispChars = PostProcessingUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "displayedChars"));
        if (dispChars != null) {
        	dsg.setDisplayedChars(dispChars);
        }
        Integer dispLines = PostProcessingUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "displayedLines"));
        if (dispLines != null) {
        	dsg.setDisplayedLines(dispLines);
        }
        String tag = reader.getAttributeValue(null, "tag");
        // Only the first character of the tag attribute is kept. An empty tag attribute would make
        // charAt(0) throw.
        if (tag != null) {
            dsg.setTag(tag.charAt(0));
        }
		Integer pos = PostProcessingUtil.getTagPropertyAsInteger(reader.getAttributeValue(null, "pos"));
		if (pos != null) {
            dsg.setPos(pos);
        }
        String context = reader.getAttributeValue(null, "context");
        if (context != null) {
        	dsg.setContext(context);
        }
        dsg.setQueryCode(reader.getAttributeValue(null, "queryType"));
        dsg.setQueryOp(reader.getAttributeValue(null, "queryOp"));
        dsg.setChargeLocation(sg.getChargeLocation());     
        String nextLine;
		int lineNo = 0;
		// Data lines come from fieldData, fieldData1, fieldData2 and so on, read until the first
		// missing name. Example: fieldData="a", fieldData1="b" and fieldData3="d" give the lines a
		// and b only.
		String lNoS = lineNo == 0 ? "" : Integer.toString(lineNo);
		while ((nextLine = reader.getAttributeValue(null, "fieldData" + lNoS)) != null) {
			dsg.addDataLine(nextLine);
            lineNo++;
            lNoS = lineNo == 0 ? "" : Integer.toString(lineNo);
        }
        // When no fieldType attribute is given and dsg.getData() passes TextUtils.isURL, the field
        // type is set to 4.
        if (reader.getAttributeValue(null, "fieldType") == null && TextUtils.isURL(dsg.getData())) {
			dsg.setFieldType(4);
        }

        // Registered under its id so that nested sub-molecules find it as their parent sgroup.
        sghash.put(id, dsg);
        if (psg != null) {
            psg.addChildSgroup(dsg);
        }
    }


    /**
     * Creation and registration are left to createSimpleSgroup. Only the bracket children are read
     * here.
     */
    private Sgroup readSimpleSgroups(Map<String, MolAtom> idAtomHash0, Map<String, MolAtom> idAtomHash,
            XMLStreamReader reader, String role, Sgroup sg, Molecule parentMol, String id, Sgroup psg,
            Map<String, Sgroup> sghash) throws MolFormatException, XMLStreamException {
        Sgroup csg = PostProcessingUtil.createSimpleSgroup(idAtomHash0, idAtomHash, reader.getAttributeValue(null, "atomRefs"),
                role, sg, parentMol, id, psg, sghash);
        readBracketInfo(reader, csg);
        return csg;
    }


    /**
     * The correspondence and bondList attributes are stored under the sgroup id rather than
     * applied here. readMol0 resolves them in processBondCorrespondence after all bond arrays of
     * the molecule have been processed.
     */
    private Sgroup readPolymerSgroup(Map<String, MolAtom> idAtomHash0, Map<String, MolAtom> idAtomHash, XMLStreamReader reader,
            Molecule parentMol, String role, Sgroup sg, Map<String, IntVector> correspondenceIdHash, String id,
            Map<String, IntVector> bondListIdHash, Map<String, Sgroup> sghash, Sgroup psg) throws MolFormatException,
            XMLStreamException {
        SelectionMolecule smol = new SelectionMolecule();
        PostProcessingUtil.readSelectionMol(reader.getAttributeValue(null, "atomRefs"), smol, idAtomHash, idAtomHash0);
        RepeatingUnitSgroup csg = PostProcessingUtil.createRUSgroup(parentMol, role, sg, smol);
        correspondenceIdHash.put(id, PostProcessingUtil.readBondList(reader.getAttributeValue(null, "correspondence")));
        bondListIdHash.put(id, PostProcessingUtil.readBondList(reader.getAttributeValue(null, "bondList")));
        PostProcessingUtil.readConnectivity(reader.getAttributeValue(null, "connect"), csg);
        readBracketInfo(reader, csg);
        // Registered under its id and attached to its parent, as the data sgroup reader also does.
        sghash.put(id, csg);
        if (psg != null) {
            psg.addChildSgroup(csg);
        }
        return csg;
    }


    /**
     * Stores the text right after the <Field> start tag under its name attribute, unescaped. An
     * empty Field stores nothing.
     */
    private void readField(XMLStreamReader reader) throws XMLStreamException {
        if (reader.isStartElement()) {
            String key = reader.getAttributeValue(null, "name");
            reader.next();
            if (reader.isCharacters()) {
                attrHash.put(key, EncodingUtil.unescape(reader.getText()));
            }
        }
    }


    /**
     * Fills a reaction from the title and absStereo attributes, then dispatches its children
     * (arrow, the three component lists and propertyList) until some other event appears.
     * setRxnAttributes receives the dimension left by the last component molecule read.
     */
    protected void readReaction(XMLStreamReader reader, Molecule mol) throws XMLStreamException, IOException {
        RxnMolecule rxn = PostProcessingUtil.initRxnMolecule(mol);
        String name = reader.getAttributeValue(null, "title");
        if (name != null) {
            rxn.setName(name);
        }
        if (reader.getAttributeValue(null, "absStereo") != null) {
            rxn.setAbsStereo(reader.getAttributeValue(null, "absStereo").equals("true"));
        }
        int eventCode = next(reader);
        while (isMainReactionTag(reader)) {
            if (reader.getLocalName().equals("arrow")) {
                readMRVReactionProperties(reader, rxn);
            } else if (reader.getLocalName().equals("reactantList")) {
                readReactionPart(RxnMolecule.REACTANTS, reader, rxn);
            } else if (reader.getLocalName().equals("agentList")) {
                readReactionPart(RxnMolecule.AGENTS, reader, rxn);
            } else if (reader.getLocalName().equals("productList")) {
                readReactionPart(RxnMolecule.PRODUCTS, reader, rxn);
            } else if (reader.getLocalName().equals("propertyList")) {
                readCMLReactionProperties(reader, rxn);
            }
            eventCode = next(reader);
        }
        PostProcessingUtil.setRxnAttributes(rxn, dimension);
    }


    /**
     * Each <molecule> child is read into its own Molecule and added under the given component
     * type. readMolecule leaves the reader on the molecule's end tag, and next() moves to the
     * following molecule or to the list's end tag, which ends the loop.
     */
    private void readReactionPart(int componentType, XMLStreamReader reader, RxnMolecule rxn) throws XMLStreamException,
            IOException {
        next(reader);
        while (reader.isStartElement() && reader.getLocalName().equals("molecule")) {
            Molecule m = new Molecule();
            m.setInputFormat("cml");
            // readMolecule returns the molecule it filled, and that molecule is the one added.
            m = readMolecule(reader, m);
            rxn.addComponent(m, componentType);
            next(reader);
        }
    }


    /**
     * Reads the arrow type and coordinates from the arrow element's attributes. The arrow is set
     * only when x1, x2, y1 and y2 are all present, while z1 and z2 are optional. A coordinate that
     * is not a number raises an IOException naming the attribute and its text.
     */
    private void readMRVReactionProperties(XMLStreamReader reader, RxnMolecule mol) throws XMLStreamException, IOException {
    	boolean isX1Set = false;
    	boolean isX2Set = false;
    	boolean isY1Set = false;
    	boolean isY2Set = false;
    	DPoint3[] arrowPoints = new DPoint3[]{new DPoint3(), new DPoint3()};
        if (reader.getAttributeValue(null, "type") != null) {
            mol.setReactionArrowType(reader.getAttributeValue(null, "type"));
        }
        if (reader.getAttributeValue(null, "x1") != null) {
            arrowPoints[0].x = readDoubleValue(reader.getAttributeValue(null, "x1"), "Invalid reaction arrow coordinate(x1): ");
            isX1Set = true;
        }
        if (reader.getAttributeValue(null, "x2") != null) {
            arrowPoints[1].x = readDoubleValue(reader.getAttributeValue(null, "x2"), "Invalid reaction arrow coordinate(x2): ");
            isX2Set = true;
        }
        if (reader.getAttributeValue(null, "y1") != null) {
            arrowPoints[0].y = readDoubleValue(reader.getAttributeValue(null, "y1"), "Invalid reaction arrow coordinate(y1): ");
            isY1Set = true;
        }
        if (reader.getAttributeValue(null, "y2") != null) {
            arrowPoints[1].y = readDoubleValue(reader.getAttributeValue(null, "y2"), "Invalid reaction arrow coordinate(y2): ");
            isY2Set = true;
        }
        if (reader.getAttributeValue(null, "z1") != null) {
            arrowPoints[0].z = readDoubleValue(reader.getAttributeValue(null, "z1"), "Invalid reaction arrow coordinate(z1): ");
        }
        if (reader.getAttributeValue(null, "z2") != null) {
            arrowPoints[1].z = readDoubleValue(reader.getAttributeValue(null, "z2"), "Invalid reaction arrow coordinate(z2): ");
        }
        if (isX1Set && isX2Set && isY1Set && isY2Set) {
            mol.setReactionArrow(arrowPoints);
        }
		// Steps off the <arrow> start tag. readReaction's next() then moves past the rest.
		reader.next();
    }


    /**
     * Reads the arrow from property elements. A property counts only when both its dictRef equals
     * the prefixed key (for example "marvin:x1") and its title equals the plain key. Other
     * properties are skipped by the scan. As with the arrow element, the arrow is set only when
     * x1, x2, y1 and y2 were all found.
     */
    private void readCMLReactionProperties(XMLStreamReader reader, RxnMolecule mol) throws XMLStreamException, IOException {
    	boolean isX1Set = false;
    	boolean isX2Set = false;
    	boolean isY1Set = false;
    	boolean isY2Set = false;
    	DPoint3[] arrowPoints = new DPoint3[]{new DPoint3(), new DPoint3()};
        int eventCode = goToNextSTARTProperty(reader);
        while (eventCode == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("property")) {
            if (reader.getAttributeValue(null, "dictRef").equals(modifyPropertyKeyCallback("arrowType")) && reader.getAttributeValue(null, "title").equals("arrowType")) {
                readReactionArrowProperty(reader, mol);
            } else if (reader.getAttributeValue(null, "dictRef").equals(modifyPropertyKeyCallback("x1")) && reader.getAttributeValue(null, "title").equals("x1")) {
            	arrowPoints[0].x = readDoubleProperty(reader);
            	isX1Set = true;
            } else if (reader.getAttributeValue(null, "dictRef").equals(modifyPropertyKeyCallback("x2")) && reader.getAttributeValue(null, "title").equals("x2")) {
            	arrowPoints[1].x = readDoubleProperty(reader);
            	isX2Set = true;
            } else if (reader.getAttributeValue(null, "dictRef").equals(modifyPropertyKeyCallback("y1")) && reader.getAttributeValue(null, "title").equals("y1")) {
            	arrowPoints[0].y = readDoubleProperty(reader);
            	isY1Set = true;
            } else if (reader.getAttributeValue(null, "dictRef").equals(modifyPropertyKeyCallback("y2")) && reader.getAttributeValue(null, "title").equals("y2")) {
            	arrowPoints[1].y  = readDoubleProperty(reader);
            	isY2Set = true;
            } else if (reader.getAttributeValue(null, "dictRef").equals(modifyPropertyKeyCallback("z1")) && reader.getAttributeValue(null, "title").equals("z1")) {
            	arrowPoints[0].z  = readDoubleProperty(reader);
            } else if (reader.getAttributeValue(null, "dictRef").equals(modifyPropertyKeyCallback("z2")) && reader.getAttributeValue(null, "title").equals("z2")) {
            	arrowPoints[1].z  = readDoubleProperty(reader);
            }
            eventCode = goToNextSTARTProperty(reader);
        }
        if (isX1Set && isX2Set && isY1Set && isY2Set) {
            mol.setReactionArrow(arrowPoints);
        }
    }


    /**
     * The value must be the text of a <scalar> that is the property's first child. Anything else
     * raises an IOException. The reader is left on the text, and the property scan moves on from
     * there.
     */
    private double readDoubleProperty(XMLStreamReader reader) throws XMLStreamException, IOException {
        next(reader);
        if (reader.isStartElement() && reader.getLocalName().equals("scalar")) {
            reader.next();
            if (reader.isCharacters()) {
                return readDoubleValue(reader.getText(), "Invalid reaction arrow coordinate: ");
            }
        }
        throw new IOException("Invalid reaction arrow coordinate.");
    }


    /**
     * Wraps the parse failure in an IOException whose message is the prefix followed by the raw
     * text. Example: "abc" for x1 gives "Invalid reaction arrow coordinate(x1): abc".
     */
    private double readDoubleValue(String valueString, String errorMsg) throws IOException {
        try {
            return Double.parseDouble(valueString);
        } catch (NumberFormatException e) {
            throw new IOException(errorMsg + valueString);
        }
    }


    /**
     * The arrow type must be an integer in a <scalar> child and must pass isLegalRxnArrowType. A
     * property without a scalar child, or a scalar without text, is ignored without an error.
     */
    private void readReactionArrowProperty(XMLStreamReader reader, RxnMolecule rxn) throws XMLStreamException, IOException {
        next(reader);
        if (reader.isStartElement() && reader.getLocalName().equals("scalar")) {
            reader.next();
            if (reader.isCharacters()) {
                int type;
                try {
                    type = Integer.parseInt((reader.getText()));
                } catch (NumberFormatException e) {
                    throw new IOException("Invalid reaction arrow type: " + reader.getText());
                }
                if (!isLegalRxnArrowType(type)) {
                    throw new IOException("Invalid reaction arrow type: " + type);
                }
                rxn.setReactionArrowType(type);
            }
        }
    }


    /**
     * Accepts exactly the values 0 to 3. Example: 4 fails every test, and
     * readReactionArrowProperty raises an IOException.
     */
    private boolean isLegalRxnArrowType(int type) {
        return (type == 0
                || type == 2
                || type == 1
                || type == 3
                || type == 1
                || type == 3
                || type == 2);
    }


    /**
     * Only start tags named propertyList, reactantList, agentList, productList or arrow keep the
     * reaction loop going.
     */
    private boolean isMainReactionTag(XMLStreamReader reader) {
        return (reader.getEventType() == XMLStreamConstants.START_ELEMENT && (reader.getLocalName().equals("propertyList")
                || reader.getLocalName().equals("reactantList")
                || reader.getLocalName().equals("agentList")
                || reader.getLocalName().equals("productList") || reader.getLocalName().equals("arrow")));
    }


    /**
     * The dictRef that a reaction property must carry is built from this prefix. A subclass can
     * override it to expect different keys, for example "x1" giving "marvin:x1" here.
     */
    protected String modifyPropertyKeyCallback(String key) {
        return "marvin:" + key;
    }

    
    /**
     * XMLStreamReader.close does not close the underlying input source, so the stream is closed
     * separately. It is closed in finally so that it happens even when closing the reader fails.
     */
    public void close() throws IOException {
        try {
            reader.close();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        } finally {
            inputStream.close();
        }        
    }
}
