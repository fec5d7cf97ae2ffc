/*
 * Writes molecules, and the documents that hold them, as XML through the `xmlStreamWriter`
 * inherited from the CML exporter. `open` forces atom-array output and can first write an `MHead`
 * block of global GUI properties. `convert` exports the result of `cloneMoleculeWithDocument`; for
 * the duration of the export it flattens hierarchic properties and marks the molecule
 * GUI-contracted, then `convert0` walks the document's objects in order. Graphics points that
 * refer to atoms are resolved to "mN.aK" references by `findMolAtomIds`, which counts molecules in
 * document order and skips empty structures under the same condition as `convert0`, so the two
 * must be changed together. Sgroups are written recursively as nested molecule elements and share
 * the inherited `currentMoleculeCount` counter for their `molID` values. The remaining protected
 * methods are hooks that add attributes to the molecule, reaction, atom and bond tags the
 * superclass writes.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.common.util.ColorParser;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.ResidueInfo;
import beldetia.marvin.util.AttachmentConverter;
import beldetia.marvin.util.OptionDescriptor;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Format-specific exporter layered on `CMLExportNew`. It keeps a single piece of its own state,
 * the global GUI property container, and otherwise writes through the superclass's stream writer
 * and counters.
 */
public class MrvExportNew extends CMLExportNew implements MrvReservedWords {

    /**
     * Global GUI properties. `open` reads them, so they must be set before `open` is called. They
     * are written only when they contain a `saveproperties` entry whose boolean value is true; a
     * null container writes nothing.
     */
    protected MPropertyContainer globalGUIProperties;

    /**
     * The no-argument form runs the implicit superclass constructor and only sets the format name
     * to "mrv".
     */
    public MrvExportNew() throws MolExportException {
        theFormat = "mrv";
    }

    /**
     * The superclass receives the stream; the format name is set afterwards so that it is "mrv"
     * whatever the superclass stored.
     */
    public MrvExportNew(OutputStream stream) throws MolExportException {
        super(stream);
        theFormat = "mrv";
    }

    /**
     * Both parameters are ignored. The superclass is always asked for the "cml" descriptors
     * restricted to the fixed option list "a_gen a_bas -a H -H", so this format offers exactly
     * that subset.
     */
    protected void getOptionDescriptors(String fmtname, String optnames, List<OptionDescriptor> l) {
        super.getOptionDescriptors("cml", "a_gen a_bas -a H -H", l);
    }

    /**
     * Opens the root `cml` element with no attributes. The matching end element is not written by
     * this method.
     */
    protected void appendCMLHeader() throws XMLStreamException {
        xmlStreamWriter.writeStartElement("cml");
    }

    /**
     * The superclass `open` runs first, and only then is `useAtomArray` forced to true, so
     * atom-array output applies whatever the options say. The optional `MHead` block is written
     * here, before any `convert` call adds an `MDocument`. StAX errors are wrapped in
     * `MolExportException`, and the method always returns null.
     */
    public Object open(String fmtopts) throws MolExportException {
        super.open(fmtopts);
        useAtomArray = true;
        if (guiPropertiesToBeSaved()) {
            try {
                doSaveProperties();
            } catch (XMLStreamException e) {
                throw new MolExportException(e);
            }
        }
        return null;
    }

    /**
     * Identity hook: property keys are written exactly as stored.
     */
    protected String modifyPropertyKeyCallback(String key) {
        return key;
    }

    /**
     * Only reached when `guiPropertiesToBeSaved` is true, so `globalGUIProperties` is non-null
     * here. `MHead` is written even when the container is empty, because
     * `appendGlobalPropertyList` then returns without writing its inner element, leaving an empty
     * `MHead`.
     */
    private void doSaveProperties() throws XMLStreamException, MolExportException {
        xmlStreamWriter.writeStartElement("MHead");
        appendGlobalPropertyList(globalGUIProperties, "marvin");
        xmlStreamWriter.writeEndElement();
    }

    /**
     * Adds all valid properties as mprop elements of a MarvinGUI element.
     * @param props The properties to add.
     * @param dictName Not used.
     */
    protected void appendGlobalPropertyList(MPropertyContainer props, String dictName) throws XMLStreamException, MolExportException {
        // An empty container returns before the wrapper element is started. A non-empty container
        // whose properties all fail `isValid` still produces the wrapper element, just with no
        // children.
        int nprop = props.size();
        if (nprop == 0) {
            return;
        }
        xmlStreamWriter.writeStartElement("MarvinGUI");
        // Walks the properties by position and looks each value up again by its key. Entries
        // rejected by `isValid` are skipped silently.
        for (int i = 0; i < nprop; i++) {
            String key = props.getKey(i);
            MProp val = props.get(key);
            if (props.isValid(val)) {
                xmlStreamWriter.writeStartElement("mprop");
                xmlStreamWriter.writeAttribute("name", key);
                String xsdtype = val.getPropXSDType();
                // The string type is the implicit default and gets no `dataType` attribute. Any
                // other type is prefixed, so a type of "boolean" is written as
                // `dataType="xsd:boolean"`.
                if (!xsdtype.equalsIgnoreCase("string")) {
                    xmlStreamWriter.writeAttribute("dataType", "xsd:" + xsdtype);
                }
                // The value text comes from the inherited `propertyToString`, which also receives
                // the whole container.
                xmlStreamWriter.writeAttribute("value", propertyToString(val, props));
                xmlStreamWriter.writeEndElement(); // mprop
            }
        }
        xmlStreamWriter.writeEndElement(); // MarvinGUI
    }    
    
    /**
     * Yields true only when the container is set and holds a `saveproperties` entry that is true.
     * A missing key or a null container means false. The cast requires the entry to be an
     * `MBooleanProp`; any other type makes it throw `ClassCastException`.
     */
    private boolean guiPropertiesToBeSaved() {
        boolean saveProps = false;
        if (globalGUIProperties != null) {
            MBooleanProp doSave = (MBooleanProp)globalGUIProperties.get("saveproperties");
            if (doSave != null) {
                saveProps = doSave.booleanValue();
            }
        }
        return saveProps;
    }

    /**
     * Exports one molecule together with its document into an `MDocument` element and returns
     * null.
     */
    public Object convert(Molecule mol) throws MolExportException {
        // Every later step, including flattening, sorting and contraction, works on the object
        // returned by `cloneMoleculeWithDocument`.
        mol = (mol == null) ? mol : mol.cloneMoleculeWithDocument();
        MPropertyContainer props = mol.properties();
        // Both original states are recorded before anything changes, so the `finally` block can
        // restore exactly what it altered.
        boolean hierarchic = props.isHierarchic();
        boolean guicontracted = mol.isGUIContracted();

        // Hierarchic properties are flattened for writing. The `finally` block hierarchizes them
        // again even when `convert0` throws.
        if (hierarchic) {
            props.flatten();
        }
        // Sgroup crossing bonds are sorted before any Sgroup is written, so bond order in the
        // output follows the sorted order.
        mol.sortSgroupXBonds();
        // The export always runs in GUI-contracted mode. The flag is reset afterwards only when it
        // was false at entry, so a molecule that was already contracted stays contracted.
        if (!guicontracted) {
            mol.setGUIContracted(true);
        }
        try {
            convert0(mol);
        } catch (XMLStreamException e) {
            throw new MolExportException(e);
        } finally {
            if (!guicontracted) {
                mol.setGUIContracted(false);
            }
            if (hierarchic) {
                props.hierarchize();
            }
        }
        return null;
    }

    /**
     * Without a document, the molecule alone becomes one `MChemicalStruct`. With a document, the
     * palette and page attributes are written first because StAX accepts attributes only while the
     * start element is still open, before any child such as the property list or an object
     * element.
     */
    private void convert0(Molecule mol) throws MolExportException, XMLStreamException {
        MDocument doc = mol.getDocument();
        xmlStreamWriter.writeStartElement("MDocument");
        if (doc == null) {
            appendChemicalStruct(mol);
        } else {
            writeSetPaletteAttrs(doc);
            writePageSettingsAttrs(doc);
            appendPropertyList(doc.properties());
            // Objects are visited in document order, and the loop index `i` becomes each generic
            // object's id "o(i+1)". Ids therefore follow document positions even when some objects
            // are skipped.
            for (int i = 0; i < doc.getObjectCount(); i++) {
                MObject o = doc.getObject(i);
                if (o instanceof MChemicalStruct) {
                    MChemicalStruct mo = (MChemicalStruct)o;
                    Molecule m = (Molecule)mo.getMoleculeGraph();
                    // A structure counts as empty only when it has no atoms, no properties and an
                    // empty name. `findMolAtomIds` uses the same test when it counts molecules, so
                    // atom references stay aligned.
                    if (m.isEmpty() &&
                        m.getPropertyCount() == 0 &&
                        m.getName().isEmpty()) {
						//do not export empty molecules
                    } else {
                    	appendChemicalStruct(m);
                    }
                } else if (o instanceof MMoleculeMovie) {
                    // Each movie frame is written as its own chemical structure, in frame order.
                    MMoleculeMovie mmm = (MMoleculeMovie)o;
                    appendMoleculeMovie(mmm);
                } else if (o instanceof MRArrow) {
                    // do nothing
                } else {
                    // Reached for every object that is not a structure, a movie or an `MRArrow`.
                    // `MRArrow` objects are not written at all.
                    appendMObject(doc, o, i);
                }
            }
        }
        xmlStreamWriter.writeEndElement();
    }

    /**
     * Writes a graphics object as an element named after its class, with the package prefix
     * removed. For example, beldetia.struc.graphics.MPolyline becomes MPolyline, while classes
     * from other packages keep their full name. An index of -1, as used for Sgroup brackets,
     * writes no id attribute.
     */
    private void appendMObject(MDocument doc, MObject o, int index)
            throws XMLStreamException, MolExportException {

        // The element name is taken from the runtime class, so subclasses produce their own
        // element names.
        String s = o.getClass().getName();
        List<String> attrs = new ArrayList<String>();

        if (s.startsWith("beldetia.struc.graphics.")) {
            s = s.substring("beldetia.struc.graphics.".length());
        }
        // The element is started before any attribute is added; plain attributes and the id must
        // all follow before the first child element.
        xmlStreamWriter.writeStartElement(s);
        if (index != -1) {
            xmlStreamWriter.writeAttribute("id", "o" + (index+1));
        }
        // One list is reused: it is filled first with plain attribute keys and then, after
        // clearing, with CDATA keys. The second fill needs the `clear` so that plain keys are not
        // turned into `Field` children.
        attrs.clear();
        o.addAttributeKeys(attrs);
        for (int j = 0; j < attrs.size(); j++) {
            String key = attrs.get(j);
            String v = o.getAttribute(key);
            // A key whose value is null produces no attribute.
            if (v != null) {
                xmlStreamWriter.writeAttribute(key, v);
            }
        }
        attrs.clear();
        o.addCdataAttributeKeys(attrs);
        int nc = attrs.size();

        int np = o.getPointCount();
        // With no points and no CDATA fields, the element is closed at once as an empty element.
        if (np == 0 && nc == 0) {
            xmlStreamWriter.writeEndElement(); // s
        } else {
            // CDATA attributes become `Field` children, written before the point children, each
            // with its name attribute and the value as text.
            for (int j = 0; j < nc; j++) {
                String key = attrs.get(j);
                String v = o.getAttribute(key);
                xmlStreamWriter.writeStartElement("Field");
                xmlStreamWriter.writeAttribute("name", key);
                xmlStreamWriter.writeCharacters(v);
                xmlStreamWriter.writeEndElement(); // Field
            }

            for (int j = 0; j < np; j++) {
                MPoint p = o.getPoint(j);
                // Each point is resolved against the document, so atom-bound points can be turned
                // into molecule and atom references.
                appendPoint(p, doc);
            }

            xmlStreamWriter.writeEndElement(); // s
        }
    }

    /**
     * Reports that this exporter writes a whole document rather than a single molecule.
     */
    public boolean isDocumentExport() {
        return true;
    }

    /**
     * Returns {molId, atomId}, both zero-based. `atomId` is the atom's index in its parent graph.
     * `molId` is the number of molecules emitted by earlier document objects plus the atom's
     * molecule position inside its own object. Example: a first structure holding a reaction whose
     * listed components total 3, then a plain molecule holding the atom at index 4, gives {3, 4},
     * which `appendPoint` writes as "m4.a5".
     */
    private int[] findMolAtomIds(MDocument doc, MolAtom a, String errtail)
            throws MolExportException {

        MoleculeGraph ma = a.getParent();
        if (ma == null) {
            // An atom without a parent graph cannot be located, so export fails with the atom in
            // the message.
            throw new MolExportException("atom without parent: " + a);
        }
        int molcount = 0;
        int molId = -1, atomId = -1;

        atomId = ma.indexOf(a);

        for (int j = 0; j < doc.getObjectCount(); j++) {
            MObject mo = doc.getObject(j);
            if (mo instanceof MChemicalStruct) {
                MChemicalStruct mcs = (MChemicalStruct)mo;
                MoleculeGraph m = mcs.getMoleculeGraph();

                // Every structure before the match adds its molecules to the running count, except
                // an empty one that convert0 leaves out.
                if (mcs.containsAtom(a)) {
                    // Components are matched by identity against the atom's parent graph. If the
                    // structure contains the atom but no component matches (k < 0), the search
                    // goes on and this structure is counted like any other.
                    int k = getMoleculeId(m, ma);
                    if (k >= 0) {
                        molId = molcount+k;
                        break;
                    }
                }
                // The cast assumes the structure's graph is a `Molecule`, as `convert0` also
                // assumes.
                if (!m.isEmpty() || ((Molecule)m).getPropertyCount() != 0 || !((Molecule)m).getName().isEmpty()) {
                    molcount += countMolecules(m);
                }
            } else if (mo instanceof MMoleculeMovie) {
                MMoleculeMovie mmm = (MMoleculeMovie)mo;
                // A movie that does not contain the atom adds every frame's molecule count and
                // moves on to the next object.
                if (!mmm.containsAtom(a)) {
                    for (int k = 0; k < mmm.getMoleculeCount(); k++) {
                        molcount += countMolecules(mmm.getMolecule(k));
                    }
                    continue;
                }
                // Inside the movie that contains the atom, frames before the matching one add
                // their molecule counts. The `break` leaves only this frame loop.
                for (int k = 0; k < mmm.getMoleculeCount(); k++) {
                    Molecule m = mmm.getMolecule(k);
                    int l = getMoleculeId(m, ma);
                    if (l >= 0) {
                        molId = molcount+l;
                        break;
                    }
                    molcount += countMolecules(m);
                }
            }
        }
        // A negative `atomId` means the parent graph did not index the atom; a negative `molId`
        // means no structure or movie matched. `errtail` names the point that held the reference.
        if (atomId < 0 || molId < 0) {
            throw new MolExportException("document does not contain " + a + " " + errtail);
        }
        return new int[] {molId, atomId};
    }

    /**
     * Counts the component molecules of a reaction, or of an R-group molecule (the components of
     * a reaction root, or else the root itself, plus every R-group member). A plain molecule
     * counts as 1.
     */
    private static int countMolecules(MoleculeGraph main) {
        // Only a reaction root is expanded recursively. Example: an R-group molecule with a plain
        // root and two R-groups of 2 and 3 members counts 1 + 2 + 3 = 6.
        int count = 0;
        if (main instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule)main;
            // Reaction components are counted over each list id in `REACTION_LIST_IDS`.
            // `getMoleculeId` walks the same lists in the same order, so the two methods agree on
            // positions.
            for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
                int f = REACTION_LIST_IDS[i];
                count += rxn.getComponentCount(f);
            }
        } else if (main instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)main;
            Molecule root = rgmol.getRoot();
            if (root instanceof RxnMolecule) {
                count += countMolecules(root);
            } else {
                count++;
            }
            for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                count += rgmol.getRgroupMemberCount(i);
            }
        } else {
            count++;
        }
        return count;
    }

    /**
     * Returns the zero-based position of `m` inside `main`, in the order `countMolecules` counts,
     * or -1 when `m` is not found. Example: plain root R, then R-groups with members [x, y] and
     * [z]: R gives 0, x 1, y 2, z 3.
     */
    private static int getMoleculeId(MoleculeGraph main, MoleculeGraph m) {
        int count = 0;

        if (main instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule)main;
            for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
                int f = REACTION_LIST_IDS[i];
                int n = rxn.getComponentCount(f);
                for (int j = 0; j < n; j++) {
                    Molecule mj = rxn.getComponent(f, j);
                    // Components are compared by identity, not by equality. Positions run across
                    // all reaction lists in turn.
                    if (mj == m) {
                        return count;
                    }
                    count++;
                }
            }
        } else if (main instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)main;
            Molecule root = rgmol.getRoot();
            // The root itself is position 0 even when the root is a reaction.
            if (root == m) {
                return count;
            }
            if (root instanceof RxnMolecule) {
                RxnMolecule rxn = (RxnMolecule)root;
                // For a reaction root, a hit among its components is returned directly. Otherwise
                // the offset skips all of those components before the R-group members are
                // numbered.
                int i = getMoleculeId(root, m);
                if (i >= 0) {
                    return i;
                }
                count += countMolecules(rxn);
            } else {
                count++;
            }
            for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
                    Molecule rg = rgmol.getRgroupMember(i, j);
                    if (rg == m) {
                        return count;
                    }
                    count++;
                }
            }
        } else {
            // A plain molecule has one position, 0, and matches only itself.
            if (main == m) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Chooses the point element by the point's kind. Atom-bound and sticky points become
     * references; anything else falls through to plain coordinates.
     */
    private void appendPoint(MPoint p, MDocument doc)
            throws XMLStreamException, MolExportException {
        if (p instanceof MAtomSetPoint) {
            MAtomSetPoint acp = (MAtomSetPoint)p;
            MolAtom[] atoms = acp.getAtoms();
            double[] weights = acp.getWeights();
            xmlStreamWriter.writeStartElement("MAtomSetPoint");
            StringBuffer atomSbuf = new StringBuffer();
            // Each atom becomes "m<mol+1>.a<atom+1>", separated by spaces. Ids {0, 2} and {1, 0}
            // give "m1.a3 m2.a1". A failed lookup aborts the whole export, and the error names the
            // atom's position in the point.
            for (int i = 0; i < atoms.length; i++) {
                MolAtom a = atoms[i];
                if (i > 0) {
                    atomSbuf.append(' ');
                }
                int ids[] = findMolAtomIds(doc, a, "(" + i + ") in MAtomSetPoint");
                atomSbuf.append('m');
                atomSbuf.append(ids[0]+1);
                atomSbuf.append(".a");
                atomSbuf.append(ids[1]+1);
            }
            xmlStreamWriter.writeAttribute("atomRefs", atomSbuf.toString());
            // Weights are optional. Each is printed with Java's default `double` formatting, for
            // example "0.5 0.5".
            if (weights != null) {
                StringBuffer weightSbuf = new StringBuffer();
                for (int i = 0; i < weights.length; i++) {
                    if (i > 0) {
                        weightSbuf.append(' ');
                    }
                    weightSbuf.append(weights[i]);
                }
                xmlStreamWriter.writeAttribute("weights", weightSbuf.toString());
            }
            xmlStreamWriter.writeEndElement(); // "MAtomSetPoint"
        } else if (p instanceof MMidPoint.Sticky &&
                doc.indexOf(((MMidPoint)p).getParentLine()) > 0) {
            MMidPoint mp = (MMidPoint)p;
            xmlStreamWriter.writeStartElement("MMidPoint");
            int pos = mp.getPositionInPolyline();
            // Position 0 is the default and is omitted.
            if (pos != 0) {
                xmlStreamWriter.writeAttribute("pos", String.valueOf(pos));
            }
            int index = doc.indexOf(mp.getParentLine());
            // Uses the same "o(index+1)" id that `appendMObject` gives the line's own element, so
            // the reference points at it.
            xmlStreamWriter.writeAttribute("lineRef", "o" + (index+1));
            xmlStreamWriter.writeEndElement(); // "MMidPoint"
        } else if (p instanceof MRectanglePoint.Sticky &&
                doc.indexOf(((MRectanglePoint)p).getParentRect()) > 0) {
            MRectanglePoint rp = (MRectanglePoint)p;
            xmlStreamWriter.writeStartElement("MRectanglePoint");
            // Unlike the midpoint's position, the rectangle position is always written, zero
            // included.
            xmlStreamWriter.writeAttribute("pos", String.valueOf(rp.getPositionInRect()));
            int index = doc.indexOf(rp.getParentRect());
            xmlStreamWriter.writeAttribute("rectRef", "o" + (index+1));
            xmlStreamWriter.writeEndElement(); // "MRectanglePoint"
        } else if (p instanceof MEFlowBasePoint) {
            MEFlowBasePoint mp = (MEFlowBasePoint)p;
            xmlStreamWriter.writeStartElement("MEFlowBasePoint");
            StringBuffer atomSbuf = new StringBuffer();
            // An electron-flow base point refers to one atom and uses the same "mN.aK" form as
            // atom set points.
            int ids[] = findMolAtomIds(doc, mp.getAtom(), "in MEFlowBasePoint");
            atomSbuf.append('m');
            atomSbuf.append(ids[0]+1);
            atomSbuf.append(".a");
            atomSbuf.append(ids[1]+1);
            xmlStreamWriter.writeAttribute("atomRef", atomSbuf.toString());
            xmlStreamWriter.writeEndElement(); // "MEFlowBasePoint"
        } else {
            xmlStreamWriter.writeStartElement("MPoint");
            DPoint3 q = p.getLocation();
            xmlStreamWriter.writeAttribute("x", String.valueOf(q.x));
            xmlStreamWriter.writeAttribute("y", String.valueOf(q.y));
            // z is written only when it is non-zero, so planar points carry only x and y.
            if (q.z != 0) {
                xmlStreamWriter.writeAttribute("z", String.valueOf(q.z));
            }
            xmlStreamWriter.writeEndElement(); // "MPoint"
        }
    }

    /**
     * Frames are written in the same order in which `findMolAtomIds` counts them.
     */
    private void appendMoleculeMovie(MMoleculeMovie mmm)
            throws XMLStreamException, MolExportException {

        xmlStreamWriter.writeStartElement("MMoleculeMovie");
        for (int i = 0; i < mmm.getMoleculeCount(); i++) {
            appendChemicalStruct(mmm.getMolecule(i));
        }
        xmlStreamWriter.writeEndElement(); // "MMoleculeMovie"
    }


    /**
     * Nothing is written unless page settings exist and are enabled, so `multipageEnabled` is
     * always "true" when present. The selected page is stored zero-based and written one-based, so
     * 0 becomes "1".
     */
    private void writePageSettingsAttrs(MDocument doc) throws XMLStreamException {
        PageSettings ps = doc.getPageSettings();
        if (ps != null && ps.isEnabled()) {
            xmlStreamWriter.writeAttribute("multipageEnabled", String.valueOf(ps.isEnabled()));
            xmlStreamWriter.writeAttribute("multipageSelectedPage", String.valueOf(ps.getSelectedPage()+1));
            xmlStreamWriter.writeAttribute("multipageColumnCount", String.valueOf(ps.getColumnCount()));
            xmlStreamWriter.writeAttribute("multipageRowCount", String.valueOf(ps.getRowCount()));
            xmlStreamWriter.writeAttribute("multipageWidth", String.valueOf(ps.getWidth()));
            xmlStreamWriter.writeAttribute("multipageHeight", String.valueOf(ps.getHeight()));
            xmlStreamWriter.writeAttribute("multipageLeft", String.valueOf(ps.getLeftMargin()));
            xmlStreamWriter.writeAttribute("multipageRight", String.valueOf(ps.getRightMargin()));
            xmlStreamWriter.writeAttribute("multipageTop", String.valueOf(ps.getTopMargin()));
            xmlStreamWriter.writeAttribute("multipageBottom", String.valueOf(ps.getBottomMargin()));
        }
    }

    /**
     * Formats one palette entry as "<set>:<color>", with the color text coming from `ColorParser`.
     */
    private static String makeColorString(int i, int rgb) {
        return String.valueOf(i) + ":" + ColorParser.toString(rgb);
    }

    /**
     * The long packs two colors, which `MolAtom.getExtraLabelColor` extracts at indices 0 and 1.
     * The second is appended after "|" only when it is non-zero.
     */
    private static String makeColorString(int i, long rgbs) {
        int rgb1 = MolAtom.getExtraLabelColor(rgbs, 0);
        int rgb2 = MolAtom.getExtraLabelColor(rgbs, 1);
        String res = String.valueOf(i) + ":" + ColorParser.toString(rgb1);
        if (rgb2 != 0) {
            res += "|" + ColorParser.toString(rgb2);

        }
        return res;
    }

    /**
     * Formats "<set>:<family>-<STYLE>-<size>". The size is truncated toward zero, so set 2 in
     * family "Serif", style 1, size 12.7 gives "2:Serif-BOLD-12". A style outside 0..3 leaves the
     * style empty, giving "2:Serif--12".
     */
    private static String makeFontString(int i, MFont f) {
        String s = String.valueOf(i) + ":" + f.getFamily() + "-";
        int style = f.getStyle();
        String st = "";
        if (style >= 0 && style <= 3) {
            st = (style == 0) ? "PLAIN":
                (style == 1) ? "BOLD":
                (style == 2) ? "ITALIC": "BOLDITALIC";
        }
        s += st + "-" + (int)f.getSizeDouble();
        return s;
    }

    /**
     * Marks every extra label set number used by an atom of the graph union. The 64-slot array is
     * created only when the first atom is seen, and an array passed in is reused, so flags
     * accumulate across molecules. A set number must be in 0..63 to index the array. With no
     * atoms, the argument is returned unchanged and may be null.
     */
    private boolean[] findExtraLabelSets(MoleculeGraph m, boolean[] els) {
        MoleculeGraph u = m.getGraphUnion();
        for (int i = 0; i < u.getAtomCount(); i++) {
            int seq = u.getAtom(i).getExtraLabelSetSeq();
            if (els == null) {
                els = new boolean[64];
            }
            els[seq] = true;
        }
        return els;
    }


    /**
     * Does the same for atom and bond set numbers at once and returns both arrays in one
     * two-element array. Either entry stays null when the union has no atoms or no bonds and none
     * was passed in.
     */
    private boolean[][] findAtomAndBondSets(MoleculeGraph m, boolean[] atomsets, boolean[] bondsets) {
        MoleculeGraph u = m.getGraphUnion();
        for (int j = 0; j < u.getAtomCount(); j++) {
            int seq = u.getAtom(j).getSetSeq();
            if (atomsets == null) {
                atomsets = new boolean[64];
            }
            atomsets[seq] = true;
        }
        for (int j = 0; j < u.getBondCount(); j++) {
            int seq = u.getBond(j).getSetSeq();
            if (bondsets == null) {
                bondsets = new boolean[64];
            }
            bondsets[seq] = true;
        }
        boolean[][] res = new boolean[2][];
        res[0] = atomsets;
        res[1] = bondsets;
        return res;
    }

    /**
     * Collects the set numbers in use across all structures and movie frames, then writes the
     * atom, bond and extra label palettes as attributes of the still-open `MDocument` start
     * element. It must run before any child element is written.
     */
    private void writeSetPaletteAttrs(MDocument doc) throws XMLStreamException {
        boolean[] atomsets = null;
        boolean[] bondsets = null;
        boolean[] extraLabelSets = null;
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject mo = doc.getObject(i);
            if (mo instanceof MChemicalStruct) {
                MoleculeGraph m = ((MChemicalStruct)mo).getMoleculeGraph();
                // Molecules that use no kind of set are skipped without scanning their atoms.
                if (!(m.hasAtomSet() || m.hasBondSet() || m.hasExtraLabelSet())) {
                    continue;
                }
                if (m.hasAtomSet() || m.hasBondSet()) {
                    boolean[][] s = findAtomAndBondSets(m, atomsets, bondsets);
                    atomsets = s[0];
                    bondsets = s[1];
                }
                if (m.hasExtraLabelSet()) {
                    extraLabelSets = findExtraLabelSets(m, extraLabelSets);
                }
            } else if (mo instanceof MMoleculeMovie) {
                MMoleculeMovie mmm = (MMoleculeMovie)mo;
                for (int j = 0; j < mmm.getMoleculeCount(); j++) {
                    Molecule m = mmm.getMolecule(j);
                    if (!(m.hasAtomSet() || m.hasBondSet() || m.hasExtraLabelSet())) {
                        continue;
                    }
                    if (m.hasAtomSet() || m.hasBondSet()) {
                        boolean[][] s = findAtomAndBondSets(m, atomsets, bondsets);
                        atomsets = s[0];
                        bondsets = s[1];
                    }
                    if (m.hasExtraLabelSet()) {
                        extraLabelSets = findExtraLabelSets(m, extraLabelSets);
                    }
                }
            }
        }
        // color modes: 0 default, 1 RGB, 2 none
        if (atomsets == null && doc.getAtomSetColorMode(0) != 1 && doc.getAtomSetFont(0) == null) {
        } else {
            // Reached when some atom set is in use, or when set 0 alone has RGB mode or a font.
            StringBuffer sb = new StringBuffer();
            StringBuffer sbf = new StringBuffer();
            // Only sets in use are listed, in ascending order. Colors and fonts go into two
            // separate comma lists, so the font list can be shorter. Example: set 0 default and
            // set 2 RGB with a font gives atomSetRGB "0:D,2:<color>" and atomSetFont "2:<font>".
            if (atomsets != null) {
                boolean first = true, firstf = true;
                for (int i = 0; i < atomsets.length; i++) {
                    if (atomsets[i]) {
                        int rgb = doc.getAtomSetRGB(i);
                        int cmode = doc.getAtomSetColorMode(i);
                        MFont f = doc.getAtomSetFont(i);
                        if (!first) {
                            sb.append(',');
                        }
                        first = false;
                        // Color mode 1 writes the color, mode 0 writes "D" and mode 2 writes "N".
                        if (cmode == 1) {
                            sb.append(makeColorString(i, rgb));
                        } else if (cmode == 0) {
                            sb.append(String.valueOf(i));
                            sb.append(":D");
                        } else if (cmode == 2) {
                            sb.append(String.valueOf(i));
                            sb.append(":N");
                        }
                        if (f != null) {
                            if (!firstf) {
                                sbf.append(',');
                            }
                            sbf.append(makeFontString(i, f));
                            firstf = false;
                        }
                    }
                }
            } else {
                // With no set in use, only set 0 is considered, and its color is written only in
                // RGB mode; a default-mode set 0 writes nothing here.
                int cmode = doc.getAtomSetColorMode(0);
                int rgb = doc.getAtomSetRGB(0);
                MFont f = doc.getAtomSetFont(0);
                if (cmode == 1) {
                    sb.append(makeColorString(0, rgb));
                }
                if (f != null) {
                    sbf.append(makeFontString(0, f));
                }
            }
            // An attribute is written only when its list is not empty.
            if (sb.length() > 0) {
                xmlStreamWriter.writeAttribute("atomSetRGB", sb.toString());
            }
            if (sbf.length() > 0) {
                xmlStreamWriter.writeAttribute("atomSetFont", sbf.toString());
            }
        }
        // The bond palette is skipped when no bond set is in use, set 0 is not in RGB mode and set
        // 0 has zero thickness.
        if (bondsets == null && doc.getBondSetColorMode(0) != 1 && doc.getBondSetThickness(0) == 0.0) {
        } else {
            StringBuffer sb = new StringBuffer();
            StringBuffer sbt = new StringBuffer();
            if (bondsets != null) {
                boolean first = true, firstt = true;
                for (int i = 0; i < bondsets.length; i++) {
                    if (bondsets[i]) {
                        int rgb = doc.getBondSetRGB(i);
                        int cmode = doc.getBondSetColorMode(i);
                        double thickness = doc.getBondSetThickness(i);
                        if (!first) {
                            sb.append(',');
                        }
                        first = false;
                        // Any bond set not in RGB mode is written as "N"; unlike atom sets, there
                        // is no "D" form here.
                        if (cmode == 1) {
                            sb.append(makeColorString(i, rgb));
                        } else {
                            sb.append(String.valueOf(i));
                            sb.append(":N");
                        }
                        // Thickness is listed only for sets with a positive value, so set 1 at 0.2
                        // adds "1:0.2" to `bondSetLineThickness`.
                        if (thickness > 0) {
                            if (!firstt) {
                                sbt.append(',');
                            }
                            sbt.append(String.valueOf(i));
                            sbt.append(":");
                            sbt.append(thickness);
                            firstt = false;
                        }
                    }
                }
            } else {
                int cmode = doc.getBondSetColorMode(0);
                int rgb = doc.getBondSetRGB(0);
                double thickness = doc.getBondSetThickness(0);
                if (cmode == 1) {
                    sb.append(makeColorString(0, rgb));
                }
                if (thickness > 0) {
                    sbt.append(String.valueOf(0));
                    sbt.append(":");
                    sbt.append(thickness);
                }
            }
            if (sb.length() > 0) {
                xmlStreamWriter.writeAttribute("bondSetRGB", sb.toString());
            }
            if (sbt.length() > 0) {
                xmlStreamWriter.writeAttribute("bondSetLineThickness", sbt.toString());
            }
        }
        // As for atom sets, nothing is written when no set is in use and set 0 has neither an RGB
        // color nor a font.
        if (extraLabelSets == null &&
                doc.getExtraLabelSetColorMode(0) != 1 &&
                doc.getExtraLabelSetFont(0) == null) {
        } else {
            StringBuffer sb = new StringBuffer();
            StringBuffer sbf = new StringBuffer();
            if (extraLabelSets != null) {
                boolean first = true, firstf = true;
                for (int i = 0; i < extraLabelSets.length; i++) {
                    if (extraLabelSets[i]) {
                        // Extra label sets carry a packed pair of colors, so the long overload of
                        // `makeColorString` formats them.
                        long rgb = doc.getExtraLabelSetRGBs(i);
                        int cmode = doc.getExtraLabelSetColorMode(i);
                        MFont f = doc.getExtraLabelSetFont(i);
                        if (!first) {
                            sb.append(',');
                        }
                        first = false;
                        if (cmode == 1) {
                            sb.append(makeColorString(i, rgb));
                        } else if (cmode == 0) {
                            sb.append(String.valueOf(i));
                            sb.append(":D");
                        } else if (cmode == 2) {
                            sb.append(String.valueOf(i));
                            sb.append(":N");
                        }
                        if (f != null) {
                            if (!firstf) {
                                sbf.append(',');
                            }
                            sbf.append(makeFontString(i, f));
                            firstf = false;
                        }
                    }
                }
            } else {
                int cmode = doc.getExtraLabelSetColorMode(0);
                long rgb = doc.getExtraLabelSetRGBs(0);
                MFont f = doc.getExtraLabelSetFont(0);
                if (cmode == 1) {
                    sb.append(makeColorString(0, rgb));
                }
                if (f != null) {
                    sbf.append(makeFontString(0, f));
                }
            }
            // A color list of exactly "0:D", meaning set 0 in default mode and nothing else, is
            // left out.
            if (sb.length() > 0 && !sb.toString().equals("0:D")) {
                xmlStreamWriter.writeAttribute("extraLabelSetRGB", sb.toString());
            }
            if (sbf.length() > 0) {
                xmlStreamWriter.writeAttribute("extraLabelSetFont", sbf.toString());
            }
        }
    }

    /**
     * The molecule is written first. For an R-group molecule, one `Rgroup` element per group
     * follows, holding that group's members, all inside the same `MChemicalStruct`.
     */
    private void appendChemicalStruct(Molecule mol) throws XMLStreamException, MolExportException {
        xmlStreamWriter.writeStartElement("MChemicalStruct");
        appendMolecule(mol);
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                int k = rgmol.getRgroupId(i);
                xmlStreamWriter.writeStartElement("Rgroup");
                xmlStreamWriter.writeAttribute("rgroupID", String.valueOf(k));
                int f = rgmol.getRlogic(i);
                // When bit 0x8000 is set, bits 16..30 hold `thenR`. For example, an rlogic value
                // of 0x00038000 writes `thenR="3"`.
                if ((f & 0x8000) != 0) {
                    int thenR = (f >> 16) & 0x7fff;
                    xmlStreamWriter.writeAttribute("thenR", String.valueOf(thenR));
                }
                // The sign bit of the rlogic value turns on `restH`.
                if ((f & 0x80000000) != 0) {
                    xmlStreamWriter.writeAttribute("restH", "on");
                }
                String range = rgmol.getRlogicRange(i);
                // An empty range and the range ">0" are both omitted.
                if (!range.equals("")) {
                    if (!range.equals(">0")) {
                        xmlStreamWriter.writeAttribute("rlogicRange", range);
                    }
                }
                int n = rgmol.getRgroupMemberCount(i);
                for (int j = 0; j < n; j++) {
                    Molecule m = rgmol.getRgroupMember(i, j);
                    appendMolecule(m);
                }
                xmlStreamWriter.writeEndElement();  // Rgroup
            }
        }
        xmlStreamWriter.writeEndElement();  // MChemicalStruct
    }

    /**
     * Adds `absStereo` to the reaction tag in the same way as to a molecule tag.
     */
    protected void extendReactionTag(RxnMolecule rxn) throws XMLStreamException {
        writeAbsStereo(rxn);
    }

    /**
     * Only a true flag is written; a missing attribute stands for false.
     */
    private void writeAbsStereo(Molecule mol) throws XMLStreamException {
        if (mol.isAbsStereo()) {
            xmlStreamWriter.writeAttribute("absStereo", "true");
        }
    }

    /**
     * Writes the agents of the reaction into an agentList element.
     * @param rxn
     * @param sCount
     * @throws XMLStreamException
     */
    protected void reactionListExtension(RxnMolecule rxn, int sCount) throws XMLStreamException, MolExportException {
        // The `agentList` element is written even when `sCount` is 0. Each agent is written with
        // its own property container.
        xmlStreamWriter.writeStartElement("agentList");
        for (int j = 0; j < sCount; j++) {
            Molecule m = rxn.getComponent(RxnMolecule.AGENTS, j);
            appendMolecule0(m, m.properties());
        }
        xmlStreamWriter.writeEndElement(); // agentList
    }

    /**
     * Adds the `absStereo` flag to each molecule tag.
     */
    protected void extendMoleculeTag(Molecule mol) throws XMLStreamException {
        writeAbsStereo(mol);
    }

    /**
     * Writes the top level Sgroups of the molecule.
     * @param mol
     * @param atomHash
     * @throws XMLStreamException
     */
    protected void sgroupExtension(Molecule mol, HashMap<MolAtom,String> atomHash) throws XMLStreamException {
        // Only top-level Sgroups are started here, and appendSgroup writes their children
        // recursively. An Sgroup that fails to export fails the export, since its element is
        // already open.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getParentSgroup() != null) {
                continue;
            }
            try {
                appendSgroup(sg, atomHash);
            } catch (MolExportException e) {
                // The hook may only throw `XMLStreamException`, so Sgroup export errors are
                // wrapped in it.
                throw new XMLStreamException(e);
            }
        }
    }

    // any polymer, copolymer, crosslink, graft, modification and SRU types
    private boolean isPolymer(int type) {
        return type == 11 || type == 5 || type == 6 || type == 15 || type == 7 || type == 2;
    }

    /**
     * Types 2, 5, 6, 7, 11 and 15 here are exactly the types `isPolymer` accepts. A copolymer
     * (type 5) with a subtype outside 0..3 yields null, which `writeGeneralAttributes` then writes
     * as the role.
     */
    private String getPolymerGroupName(Sgroup sg) {
        switch (sg.getType()) {
            case 2:
                return "SruSgroup";
            case 5:
                if (sg.getSubType() == 1) {
                    return "AlternatingCopolymerSgroup";
                } else if (sg.getSubType() == 3) {
                    return "BlockCopolymerSgroup";
                } else if (sg.getSubType() == 2) {
                    return "RandomCopolymerSgroup";
                } else if (sg.getSubType() == 0) {
                    return "CopolymerSgroup";
                } else {
                    return null;
                }
            case 11:
                return "AnyPolymerSgroup";
            case 15:
                return "GraftSgroup";
            case 6:
                return "CrosslinkSgroup";
            case 7:
                return "ModificationSgroup";
            default:
                return null;
        }
    }

    // component, generic, mer and monomer Sgroups
    private boolean canHaveCharge(int id) {
    	return id == 13 || id == 12 || id == 4 || 
    		   id == 3;
    }

    /**
     * Each Sgroup becomes a molecule element. The type-specific writer closes it when nothing
     * follows. Otherwise it stays open, and this method writes the child Sgroups, and the writer
     * its brackets, inside it before closing it at the end, so the closing conditions here and in
     * the writers must match.
     */
    private void appendSgroup(Sgroup sg, HashMap<MolAtom,String> atomHash)
            throws XMLStreamException, MolExportException {
        Molecule pmol = sg.getParentMolecule();
        xmlStreamWriter.writeStartElement("molecule");

        // All attributes, the general ones, the superatom names and then `molID`, come before any
        // child element.
        writeGeneralAttributes(sg, pmol);
        if (sg.getType() == 0) {
            writeSuperatomSgroup((SuperatomSgroup)sg);
        }
        // The shared counter is incremented before use, so a counter value of 2 gives this Sgroup
        // "m3". Children take later numbers because they are written afterwards.
        currentMoleculeCount++;
        xmlStreamWriter.writeAttribute("molID", "m" + currentMoleculeCount);

        int nchildren = sg.getChildSgroupCount();
        // A contracted superatom writes its own graph inside the element. An expanded one gets
        // only its general attributes through the final branch.
        if (sg.getType() == 0 && !((Expandable)sg).isExpanded()) {
            writeContractedSuperatomSgroup(sg, sg.getSgroupGraph(), atomHash, nchildren);
        } else if (sg.getType() == 1) {
            writeMultipleSgroup((MultipleSgroup)sg, pmol, nchildren);
        } else if (sg.getType() == 10) {
            writeDataSgroup((DataSgroup)sg, atomHash, nchildren);
        } else if (sg.getType() == 13 ||
                sg.getType() == 9 ||
                sg.getType() == 8 || 
                sg.getType() == 12 || 
                sg.getType() == 4 || 
                sg.getType() == 3) {
            // These types are written with atom references and brackets.
            writeSimpleSgroup(sg, pmol, atomHash);
        } else if (isPolymer(sg.getType()) && sg instanceof RepeatingUnitSgroup) {
            writeSruSgroup(sg, pmol, atomHash, nchildren);
        } else if (sg.getType() == 14) {
            writeMulticenterSgroup(sg, atomHash, nchildren);
        } else {
            // Types with no dedicated writer keep only the general attributes and are closed here
            // when they have no children.
            if (nchildren == 0) {
                xmlStreamWriter.writeEndElement();
            }
        }
        // Child Sgroups are written depth-first inside the parent element, which is then closed
        // here.
        if (nchildren != 0 || sg.getBracketCount() != 0) {
            for (int j = 0; j < sg.getChildSgroupCount(); j++) {
                Sgroup child = sg.getChildSgroup(j);
                appendSgroup(child, atomHash);
            }
            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * Writes the member atom references and the central atom's id as `center`, then closes the
     * element when there are no children.
     */
    private void writeMulticenterSgroup(Sgroup sg, HashMap<MolAtom,String> atomHash, int nchildren) throws XMLStreamException {
        MulticenterSgroup msg = (MulticenterSgroup)sg;
        appendAtomRefs(msg, atomHash);
        String id = getAtomId(msg.getCentralAtom(), atomHash);
        xmlStreamWriter.writeAttribute("center", id);
        appendAtom(msg.getCentralAtom(), atomHash);
        if (nchildren == 0) {
            xmlStreamWriter.writeEndElement();
        }
    }

    private void appendAtom(MolAtom centralAtom, HashMap<MolAtom, String> atomHash) {
    }

    /**
     * Writes `correspondence` from the bond connection info and `bondList` from the ladder
     * crossing bonds; a non-ladder polymer gets an empty `bondList`. `connect` takes the first two
     * characters of the superscript, so a non-null superscript needs at least two characters.
     */
    private void writeSruSgroup(Sgroup sg, Molecule pmol, HashMap<MolAtom,String> atomHash, int nchildren)
            throws XMLStreamException, MolExportException {
        RepeatingUnitSgroup srusg = (RepeatingUnitSgroup)sg;
        appendAtomRefs(srusg, atomHash);

        appendRefsList(srusg.getBondConnectionInfo(), "correspondence", pmol);
        MolBond bonds[] = getBondList(srusg);
        appendRefsList(bonds, "bondList", pmol);

        String superscript = srusg.getSuperscript();
        if (superscript != null) {
            xmlStreamWriter.writeAttribute("connect", superscript.substring(0, 2));
        }
        // Closes the element early only when no children or brackets follow; `appendDisplayInfo`
        // then writes nothing.
        if (nchildren == 0 && sg.getBracketCount() == 0) {
            xmlStreamWriter.writeEndElement();
        }
        appendDisplayInfo(sg, pmol.getDocument());
    }

    /**
     * For a ladder polymer, returns four bonds: two head-crossing bonds followed by two
     * tail-crossing bonds. For any other polymer, returns null.
     */
    private MolBond[] getBondList(RepeatingUnitSgroup srusg) {
        MolBond bonds[] = null;
        if (srusg.containsLadderTypePolymer()) {
            bonds = new MolBond[4];
            MolBond[] b = srusg.getHeadCrossingBonds();
            bonds[0] = b[0];
            bonds[1] = b[1];
            b = srusg.getTailCrossingBonds();
            bonds[2] = b[0];
            bonds[3] = b[1];
        }
        return bonds;
    }

    /**
     * A null list writes the attribute with an empty value. Bonds at indices 0 and 4 give "b1 b5".
     */
    private void appendRefsList(MolBond[] blist, String listName, Molecule pmol) throws XMLStreamException, MolExportException {
        StringBuffer sb = new StringBuffer();
        if (blist != null) {
            for (int j = 0; j < blist.length; j++) {
                // Bond references are one-based within the parent molecule. A bond that is not in
                // the molecule fails the export.
                int k = pmol.indexOf(blist[j]);
                if (k < 0) {
                    throw new MolExportException("invalid Sgroup bond");
                }
                String id = "b" + (k + 1);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(id);
            }
        }
        xmlStreamWriter.writeAttribute(listName, sb.toString());
    }

    private void writeSimpleSgroup(Sgroup sg, Molecule pmol, HashMap<MolAtom,String> atomHash)
            throws XMLStreamException, MolExportException {
        appendAtomRefs(sg, atomHash);
        appendDisplayInfo(sg, pmol.getDocument());
        if (sg.getChildSgroupCount() == 0 && sg.getBracketCount() == 0) {
            // nothing follows, and appendSgroup does not close the element
            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * Each bracket is written as a generic graphics object with index -1, so it gets no id. Its
     * points are resolved against the parent molecule's document.
     */
    private void appendDisplayInfo(Sgroup sg, MDocument doc) throws MolExportException, XMLStreamException {
        ArrayList<MBracket> brackets = sg.getBrackets();
        if (sg.getBracketCount() != 0) {
            for (int i = 0; i < brackets.size(); i++) {
                appendMObject(doc, brackets.get(i), -1);
            }
        }        
    }

    /**
     * Atom ids come from the inherited `getAtomId` and `atomHash` and are joined by spaces. An
     * Sgroup with no atoms gets an empty `atomRefs` value.
     */
    private void appendAtomRefs(Sgroup sg, HashMap<MolAtom,String> atomHash) throws XMLStreamException {
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < sg.getAtomCount(); j++) {
            MolAtom a = sg.getAtom(j);
            String id = getAtomId(a, atomHash);
            if (j > 0) {
                sb.append(' ');
            }
            sb.append(id);
        }
        xmlStreamWriter.writeAttribute("atomRefs", sb.toString());

    }

    /**
     * Every data field is written as an attribute, so all of them precede any child element. The
     * element is closed here when the Sgroup has no children.
     */
    private void writeDataSgroup(DataSgroup dsg, HashMap<MolAtom,String> atomHash, int nchildren) throws XMLStreamException {
        appendAtomRefs(dsg, atomHash);
        xmlStreamWriter.writeAttribute("fieldName", dsg.getFieldName());
        String typeS = "";
        // Field type codes 1 to 4 map to F, N, T and U; any other code writes no `fieldType`.
        if (dsg.getFieldType() == 1) {
            typeS = "F";
        } else if (dsg.getFieldType() == 2) {
            typeS = "N";
        } else if (dsg.getFieldType() == 3) {
            typeS = "T";
        } else if (dsg.getFieldType() == 4) {
            typeS = "U";
        }
        if (typeS.length() > 0) {
            xmlStreamWriter.writeAttribute("fieldType", typeS);
        }
        String units = dsg.getUnits();
        if (units != null && units.length() > 0) {
            xmlStreamWriter.writeAttribute("units", units);
        }
        xmlStreamWriter.writeAttribute("x", Double.toString(dsg.getX()));
        xmlStreamWriter.writeAttribute("y", Double.toString(dsg.getY()));

        // Only non-default flags are written: `dataDetached` appears only when false, and
        // `placement` only when relative.
        if (!dsg.isDataDetached()) {
            xmlStreamWriter.writeAttribute("dataDetached", "false");
        }

        if (!dsg.isAbsolutePlacement()) {
            xmlStreamWriter.writeAttribute("placement", "Relative");
        }
        if (dsg.isUnitDisplayed()) {
            xmlStreamWriter.writeAttribute("unitsDisplayed", "Unit displayed");
        }
        int dispChars = dsg.getDisplayedChars();
        if (dispChars > 0) {
            xmlStreamWriter.writeAttribute("displayedChars", Integer.toString(dispChars));
        }
        if (dsg.getDisplayedLines() != 0) {
            xmlStreamWriter.writeAttribute("displayedLines", Integer.toString(dsg.getDisplayedLines()));
        }
        // A space character means no tag.
        if (dsg.getTag() != ' ') {
            Character tag = Character.valueOf(dsg.getTag());
            xmlStreamWriter.writeAttribute("tag", tag.toString());
        }
        if (dsg.getPos() != 0) {
            xmlStreamWriter.writeAttribute("pos", Integer.toString(dsg.getPos()));
        }
        if (dsg.getQueryCode() != null) {
            xmlStreamWriter.writeAttribute("queryType", dsg.getQueryCode());
        }
        if (dsg.getQueryOp() != null) {
            xmlStreamWriter.writeAttribute("queryOp", dsg.getQueryOp());
        }
        if (dsg.getContext() != null) {
            xmlStreamWriter.writeAttribute("context", dsg.getContext());
        }

        // The first data line is written as `fieldData` and later lines as `fieldData1`,
        // `fieldData2` and so on; three lines give `fieldData`, `fieldData1` and `fieldData2`.
        for (int j = 0; j < dsg.getDataLineCount(); j++) {
            String lNoS = (j == 0)? "" : Integer.toString(j);
            xmlStreamWriter.writeAttribute("fieldData" + lNoS, dsg.getDataLine(j));
        }
        if (nchildren == 0) {
            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * Repeating unit atoms become one-based indices in the parent molecule, so atoms at 0 and 2
     * give "a1 a3". An atom missing from the parent aborts the export.
     */
    private void writeMultipleSgroup(MultipleSgroup mulsg, Molecule pmol, int nchildren)
            throws XMLStreamException, MolExportException {

        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < mulsg.getRepeatingUnitAtomCount(); j++) {
            MolAtom a = mulsg.getRepeatingUnitAtom(j);
            int k = pmol.indexOf(a);
            if (k < 0) {
                throw new MolExportException("invalid Sgroup atom");
            }
            String id = "a" + (k + 1);
            if (j > 0) {
                sb.append(' ');
            }
            sb.append(id);
        }
        xmlStreamWriter.writeAttribute("atomRefs", sb.toString());
        // Closes early only when no children or brackets follow, as for SRU Sgroups.
        if (nchildren == 0 && mulsg.getBracketCount() == 0) {
            xmlStreamWriter.writeEndElement();
        }
        appendDisplayInfo(mulsg, pmol.getDocument());
    }

    /**
     * The contracted superatom's graph is written through the inherited `appendMoleculeGraph` into
     * the open Sgroup element, sharing `atomHash`.
     */
    private void writeContractedSuperatomSgroup(Sgroup sg, MoleculeGraph mg, HashMap<MolAtom,String> atomHash, int nchildren)
            throws XMLStreamException {
        appendMoleculeGraph(mg, sg, atomHash);
        if (nchildren == 0) {
            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * Writes the superatom's left and right names when set. A label center of 0 is omitted and -1
     * is written as "AUTO".
     */
    private void writeSuperatomSgroup(SuperatomSgroup sg) throws XMLStreamException {
        SgroupAtom supat = sg.getSuperAtom();
        String leftName = supat.getLeftName();
        if (leftName != null) {
            xmlStreamWriter.writeAttribute("leftName", leftName);
        }
        String rightName = supat.getRightName();
        if (rightName != null) {
            xmlStreamWriter.writeAttribute("rightName", rightName);
        }
        int labelCenter = supat.getLabelCenter();
        if (labelCenter != 0) {
            if (labelCenter == -1) {
                xmlStreamWriter.writeAttribute("labelCenter", "AUTO");
            } else {
                xmlStreamWriter.writeAttribute("labelCenter", String.valueOf(labelCenter));
            }
        }
        SuperatomSgroup superAtomParent = null;
        Sgroup psg = sg.getParentSgroup();
        // Walks up the parent chain to the nearest ancestor of type 0.
        while (superAtomParent == null && psg != null) {
            if (psg.getType() == 0) {
                superAtomParent = (SuperatomSgroup)psg;
            }
            psg = psg.getParentSgroup();
        }
        // attachment points of a nested superatom are set while its superatom ancestor is expanded
        if (superAtomParent != null) {
            // Runs only when this Sgroup and that ancestor both have `XState` 2. The `expand(4)`
            // and `contract(4)` calls bracket the attachment update.
            if (sg.getXState() == 2 && superAtomParent.getXState() == 2) {
                superAtomParent.expand(4);
                updateAttachmentPoints(sg.getAttachAtoms());
                superAtomParent.contract(4);
            }
        }
    }

    /**
     * Changes only atoms whose attach value is 0, and only for one or two attach atoms. One atom
     * gets 1; the same atom listed twice gets 3, which `getAtomAttachmentPoint` writes as "both";
     * two distinct atoms get 1 and 2. Any other count leaves the atoms untouched.
     */
    private void updateAttachmentPoints(MolAtom[] attachAtoms) {
        if (attachAtoms.length == 1 && attachAtoms[0].getAttach() == 0) {
            attachAtoms[0].setAttach(1);
        } else if (attachAtoms.length == 2) {
            if (attachAtoms[0] == attachAtoms[1] && attachAtoms[0].getAttach() == 0) {
                attachAtoms[0].setAttach(3);
            } else {
                if (attachAtoms[0].getAttach() == 0) {
                    attachAtoms[0].setAttach(1);
                }
                if (attachAtoms[1].getAttach() == 0) {
                    attachAtoms[1].setAttach(2);
                }
            }
        }
    }

    /**
     * The id is the Sgroup's one-based index in the parent molecule, for example "sg3" for index
     * 2.
     */
    private void writeGeneralAttributes(Sgroup sg, Molecule pmol) throws XMLStreamException {
        int i = pmol.indexOf(sg);
        xmlStreamWriter.writeAttribute("id", "sg" + (i + 1));

        // The role is the first match in order: class checks come before type codes, and "Sgroup"
        // is the fallback.
        String role = "Sgroup";
        if (sg instanceof SuperatomSgroup) {
            role = "SuperatomSgroup";
        } else if (sg instanceof MultipleSgroup) {
            role = "MultipleSgroup";
        } else if (sg instanceof DataSgroup) {
            role = "DataSgroup";
        } else if (sg.getType() == 13) {
            role = "ComponentSgroup";
        } else if (sg.getType() == 8) {
            role = "MixtureSgroup";
        } else if (sg.getType() == 9) {
            role = "FormulationSgroup";
        } else if (isPolymer(sg.getType())) {
            role = getPolymerGroupName(sg);
        } else if (sg.getType() == 14) {
        	role = "MulticenterSgroup";
        } else if (sg.getType() == 12) {
        	role = "GenericSgroup";
        } else if (sg.getType() == 4) {
        	role = "MerSgroup";
        } else if (sg.getType() == 3) {
        	role = "MonomerSgroup"; 
        }
        
        xmlStreamWriter.writeAttribute("role", role);
        String subscript = sg.getSubscript();
        // The subscript becomes `title` for every Sgroup except data Sgroups.
        if (subscript.length() != 0) {
            if (!(sg instanceof DataSgroup)) {
                xmlStreamWriter.writeAttribute("title", subscript);
            }
        }
        // Charge placement is written only for types 3, 4, 12 and 13: "onAtoms" when the charge
        // location is 1, and "onBracket" otherwise.
        if (canHaveCharge(sg.getType())) {
            xmlStreamWriter.writeAttribute("charge", (sg.getChargeLocation() == 1)? "onAtoms" : "onBracket");
        }
    }

    /**
     * Writes the per-atom attributes for one atom, each only when it differs from its default.
     */
    protected void writeAtomExtensions(MoleculeGraph molg, Sgroup psg, int i, HashMap<MolAtom,String> atomHash)
            throws XMLStreamException {
        MolAtom a = molg.getAtom(i);
        int valence = a.getValenceProp();
        int residueType = a.getResidueType();
        int residueId = a.getResidueSeq();
        int residueAtomId = a.getResidueAtomId();
        int mrvAtomMap = a.getAtomMap();
        int reactionStereo = a.getReactionStereo();
        int mrvStereoGroup = a.getStereoGroupType();
        boolean mrvSpecIsoSym = a.isSpecIsotopeSymbolPreferred();
        if (isImplicitHcountImportant(a)) {
            // The written hydrogen count is the non-query implicit count plus the explicit count,
            // so 2 and 1 give "3".
            int h = a.getNonQueryImplicitHcount() + a.getExplicitHcount();
            xmlStreamWriter.writeAttribute("hydrogenCount", String.valueOf(h));
        }
        if (valence != -1) {
            xmlStreamWriter.writeAttribute("mrvValence", String.valueOf(valence));
        }
        // Residue data is written when any of the three residue values is non-zero. A type with no
        // symbol is written as "UNK" followed by the number, for example "UNK42". The id is
        // written as "r" followed by the sequence number.
        if (residueType != 0 || residueId != 0 || residueAtomId != 0) {
            String sym = MolAtom.residueSymbolOf(residueType);
            if (sym == null) {
                sym = "UNK" + residueType;
            }
            xmlStreamWriter.writeAttribute("residueType", sym);
            xmlStreamWriter.writeAttribute("residueId", "r" + residueId);
            if (residueAtomId != 0) {
                String v = ResidueInfo.getAtomName(residueType, residueAtomId);
                if (v == null) {
                    v = String.valueOf(residueAtomId);
                }
                xmlStreamWriter.writeAttribute("residueAtomName", v);
            }
        }
        // Sgroup membership is looked up in the enclosing Sgroup's parent molecule, or else in the
        // graph itself when it is a `Molecule`. An atom that belongs directly to the enclosing
        // Sgroup gets no `sgroupRef`.
        Molecule mol = (psg != null)? psg.getParentMolecule() :
                       (molg instanceof Molecule)?  (Molecule)molg : null;
        Sgroup sg = (mol != null)? mol.findSgroupOf(a) : null;
        if (sg != null && sg != psg) {
            xmlStreamWriter.writeAttribute("sgroupRef", getAtomSgroupRef(sg, mol));
        }
        if (mrvAtomMap != 0) {
            xmlStreamWriter.writeAttribute("mrvMap", String.valueOf(mrvAtomMap));
        }
        if (reactionStereo != 0) {
            xmlStreamWriter.writeAttribute("reactionStereo", getAtomRxnStereo(reactionStereo));
        }
        if (mrvStereoGroup != 0) {
            xmlStreamWriter.writeAttribute("mrvStereoGroup", getAtomStereoGroup(a));
        }
        if (mrvSpecIsoSym) {
            xmlStreamWriter.writeAttribute("mrvSpecIsotopeSymbolPreferred", "1");
        }

        if (a.getRadical() != 0) {
            xmlStreamWriter.writeAttribute("radical", getAtomRadical(a));
        }
        if (a.getElectronProp() > 0) {
            xmlStreamWriter.writeAttribute("lonePair", String.valueOf(a.getElectronProp()));
        }
        // Atoms with atomic number 134 carry their R-group number as `rgroupRef`.
        if (a.getAtno() == 134) {
            xmlStreamWriter.writeAttribute("rgroupRef", getAtomRgroupRef(a));
        }
        // An explicit attach value is written to both attachment attributes. Otherwise, an atom
        // bonded to a ligand of atomic number 138 gets the R-group attachment string, with
        // `sgroupAttachmentPoint` "0".
        if (a.getAttach() != 0) {
            xmlStreamWriter.writeAttribute("attachmentPoint", getAtomAttachmentPoint(a));
            xmlStreamWriter.writeAttribute("sgroupAttachmentPoint", getAtomAttachmentPoint(a));
        }
        if (hasRgroupAttachmentPoint(a) && a.getAttach() == 0) {
            xmlStreamWriter.writeAttribute("attachmentPoint", getAttachmentPointString(a));
            xmlStreamWriter.writeAttribute("sgroupAttachmentPoint", "0");
        }
        if (isQuery(a)) {
            xmlStreamWriter.writeAttribute("mrvQueryProps", getAtomQueryProps(a));
        }
        // For atoms of number 136 the alias is written as `mrvPseudo` instead, and no extra label
        // is written for them.
        if (a.getAtno() != 136 && a.getAliasstr() != null) {
            xmlStreamWriter.writeAttribute("mrvAlias", getAtomAlias(a, false));
        }
        if (a.getAtno() != 136 && a.getExtraLabel() != null) {
            xmlStreamWriter.writeAttribute("mrvExtraLabel", getAtomExtraLabel(a, false));
            // The extra label set number is written only alongside an extra label, and only when
            // it is non-zero.
            if (a.getExtraLabelSetSeq() != 0) {
                xmlStreamWriter.writeAttribute("mrvSetExtraLabelSeq", String.valueOf(a.getExtraLabelSetSeq()));
            }
        }
        if (a.getAtno() == 136) {
            xmlStreamWriter.writeAttribute("mrvPseudo", getPseudoAtomName(a, false));
        }
        if (a.getSetSeq() != 0) {
            xmlStreamWriter.writeAttribute("mrvSetSeq", String.valueOf(a.getSetSeq()));
        }
        // A link node, meaning repetitions other than exactly 1, writes both its repetition range
        // and its outer atoms.
        if (a.getMinRepetitions() != 1 || a.getMaxRepetitions() != 1) {
            xmlStreamWriter.writeAttribute("mrvLinkNodeRep", getRepetitions(a));
            xmlStreamWriter.writeAttribute("mrvLinkNodeOut", getLinkNodeOutAtoms(a, atomHash));
        }
    }

    /**
     * Atom-array form. A first pass finds which attributes any atom needs; each needed attribute
     * is then written as a space-separated list with exactly one entry per atom, using
     * placeholders such as "0" or "-" for atoms without a value so that positions match atom
     * order.
     */
    protected void extendAtomArrayAttributes(MoleculeGraph molg, Sgroup psg, HashMap<MolAtom,String> atomHash)
            throws XMLStreamException {
        boolean hasValenceProp = false;
        boolean hasResidue = false;
        boolean hasMap = false;
        boolean hasRxnStereo = false;
        boolean hasStereoGroup = false;
        boolean hasSpecIsoSym = false;
        boolean hasRadical = false;
        boolean hasLonePair = false;
        boolean hasRgroupRef = false;
        boolean hasSgroupRef;
        boolean hasSgroupAttach = false;
        boolean hasAttach = false;
        boolean hasQuery = false;
        boolean hasAlias = false;
        boolean hasExtraLabel = false;
        boolean hasPseudo = false;
        boolean hasSetSeq = false;
        boolean hasRepetitions = false;
        boolean hasExtraLabelSetSeq = false;
        int na = molg.getAtomCount();

        for (int i = 0; i < na; i++) {
            MolAtom a = molg.getAtom(i);
            int atno = a.getAtno();
            boolean pseudo = (atno == 136);

            // Here a valence counts as present when it is at least 0, and a negative value is
            // written as "-". Two atoms with valence -1 and 3 give "- 3".
            hasValenceProp |= a.getValenceProp() >= 0;
            // Residue lists are triggered by type or sequence number only; a residue atom id alone
            // does not trigger them.
            hasResidue |= (a.getResidueType() != 0 || a.getResidueSeq() != 0);
            hasMap |= a.getAtomMap() != 0;
            hasRxnStereo |= a.getReactionStereo() != 0;
            hasStereoGroup |= a.getStereoGroupType() != 0;
            hasSpecIsoSym |= a.isSpecIsotopeSymbolPreferred();
            hasRadical |= a.getRadical() != 0;
            hasLonePair |= a.getElectronProp() > 0;
            hasRgroupRef |= atno == 134;
            hasSgroupAttach |= a.getAttach() != 0;
            hasAttach |= a.getAttach() != 0 || hasRgroupAttachmentPoint(a);
            hasQuery |= isQuery(a);
            hasAlias |= !pseudo && a.getAliasstr() != null;
            // This flag also counts pseudo atoms, which the per-atom form excludes.
            hasExtraLabel |= a.getExtraLabel() != null;
            hasPseudo |= pseudo;
            hasSetSeq |= a.getSetSeq() != 0;
            hasExtraLabelSetSeq |= a.getExtraLabelSetSeq() != 0;
            hasRepetitions |= a.getMinRepetitions() != 1 || a.getMaxRepetitions() != 1;
        }

        // Inside an Sgroup, references are listed only when that Sgroup has children. At the top
        // level, they are listed when any atom belongs to an Sgroup.
        hasSgroupRef = (psg != null && psg.getChildSgroupCount() != 0);
        if (psg == null && molg instanceof Molecule) {
            Molecule m = (Molecule)molg;
            for (int i = 0; i < na; i++) {
                MolAtom a = m.getAtom(i);
                hasSgroupRef |= m.findSgroupOf(a) != null;
            }
        }

        if (hasValenceProp) {
            StringBuffer sb = new StringBuffer();
            for(int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int v = a.getValenceProp();
                if (j > 0) {
                    sb.append(' ');
                }
                if (v < 0) {
                    sb.append('-');
                } else {
                    sb.append(v);
                }
            }
            xmlStreamWriter.writeAttribute("mrvValence", sb.toString());
        }
        if (hasResidue) {
            StringBuffer sb = new StringBuffer();
            for(int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int residueType = a.getResidueType();
                String sym = Molecule.residueSymbolOf(residueType);
                if (sym == null) {
                    sym = "UNK" + residueType;
                }
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(sym);
            }
            xmlStreamWriter.writeAttribute("residueType", sb.toString());
            sb.setLength(0);
            for(int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int r = a.getResidueSeq();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append('r');
                sb.append(r);
            }
            xmlStreamWriter.writeAttribute("residueId", sb.toString());
            sb.setLength(0);
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                int r = a.getResidueAtomId();
                if (j > 0) {
                    sb.append(' ');
                }
                // Atoms without a residue atom id are written as "0". Otherwise the name comes
                // from `ResidueInfo`, falling back to the number.
                if (r != 0) {
                    int t = a.getResidueType();
                    String v = ResidueInfo.getAtomName(t, r);
                    if (v == null) {
                        v = String.valueOf(r);
                    }
                    sb.append(v);
                } else {
                    sb.append('0');
                }
            }
            xmlStreamWriter.writeAttribute("residueAtomName", sb.toString());
        }
        if (hasMap) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                int map = molg.getAtom(j).getAtomMap();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(map);
            }
            xmlStreamWriter.writeAttribute("mrvMap", sb.toString());
        }
        if (hasRxnStereo) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                int r = molg.getAtom(j).getReactionStereo();
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomRxnStereo(r));
            }
            xmlStreamWriter.writeAttribute("reactionStereo", sb.toString());
        }
        if (hasStereoGroup) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomStereoGroup(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("mrvStereoGroup", sb.toString());
        }
        if (hasSpecIsoSym) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getSpecIsotopeSymbolPreferred(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("mrvSpecIsotopeSymbolPreferred", sb.toString());
        }

        if (hasRadical) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomRadical(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("radical", sb.toString());
        }
        if (hasLonePair) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                // Non-positive electron values are written as 0.
                sb.append(String.valueOf(molg.getAtom(j).getElectronProp() > 0 ? molg.getAtom(j).getElectronProp() : 0));
            }
            xmlStreamWriter.writeAttribute("lonePair", sb.toString());
        }
        if (hasRgroupRef) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomRgroupRef(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("rgroupRef", sb.toString());
        }
        if (hasSgroupRef) {
            Molecule m = (psg != null)? psg.getParentMolecule() : (Molecule)molg;
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                if (j > 0) {
                    sb.append(' ');
                }
                // At the top level, each atom's own Sgroup is referenced, or "0" for none. Inside
                // an Sgroup, atoms that belong to that Sgroup itself are written as "0".
                if (psg == null) {
                    sb.append(getAtomSgroupRef(m.findSgroupOf(a), m));
                } else {
                    Sgroup sg = psg.getParentMolecule().findSgroupOf(a);
                    if (sg != null && sg != psg) {
                        sb.append(getAtomSgroupRef(sg, m));
                    } else {
                        sb.append('0');
                    }
                }
            }
            xmlStreamWriter.writeAttribute("sgroupRef", sb.toString());
        }
        if (hasAttach) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                if (molg.getAtom(j).getAttach() != 0) {
                    sb.append(getAtomAttachmentPoint(molg.getAtom(j)));
                } else {
                    sb.append(getAttachmentPointString(molg.getAtom(j)));
                }
            }
            xmlStreamWriter.writeAttribute("attachmentPoint", sb.toString());
        }
        // The Sgroup list keeps only explicit attach values and writes "0" for every other atom,
        // including atoms that have only an R-group attachment.
        if (hasAttach) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                if (molg.getAtom(j).getAttach() != 0) {
                    sb.append(getAtomAttachmentPoint(molg.getAtom(j)));
                } else {
                    sb.append("0");
                }
            }
            xmlStreamWriter.writeAttribute("sgroupAttachmentPoint", sb.toString());
        }
        if (hasQuery) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomQueryProps(molg.getAtom(j)));
            }
            xmlStreamWriter.writeAttribute("mrvQueryProps", sb.toString());
        }
        if (hasAlias) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomAlias(molg.getAtom(j), true));
            }
            xmlStreamWriter.writeAttribute("mrvAlias", sb.toString());
        }
        if (hasExtraLabel) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getAtomExtraLabel(molg.getAtom(j), true));
            }
            xmlStreamWriter.writeAttribute("mrvExtraLabel", sb.toString());
        }
        if (hasExtraLabelSetSeq) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(molg.getAtom(j).getExtraLabelSetSeq());
            }
            xmlStreamWriter.writeAttribute("mrvSetExtraLabelSeq", sb.toString());
        }
        if (hasPseudo) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getPseudoAtomName(molg.getAtom(j), true));
            }
            xmlStreamWriter.writeAttribute("mrvPseudo", sb.toString());
        }
        if (hasSetSeq) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(molg.getAtom(j).getSetSeq());
            }
            xmlStreamWriter.writeAttribute("mrvSetSeq", sb.toString());
        }
        if (hasRepetitions) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getRepetitions(a));
            }
            xmlStreamWriter.writeAttribute("mrvLinkNodeRep", sb.toString());
            sb.setLength(0);
            for (int j = 0; j < na; j++) {
                MolAtom a = molg.getAtom(j);
                if (j > 0) {
                    sb.append(' ');
                }
                sb.append(getLinkNodeOutAtoms(a, atomHash));
            }
            xmlStreamWriter.writeAttribute("mrvLinkNodeOut", sb.toString());
        }
    }

    private static String getSpecIsotopeSymbolPreferred(MolAtom atom) {
        return atom.isSpecIsotopeSymbolPreferred() ? "1" : "0";
    }

    /**
     * Follows up to two outer-atom ligand indices. An index of -1, or one not below the bond
     * count, is skipped. Two found atoms give their ids joined by a comma; none gives "-".
     */
    private static String getLinkNodeOutAtoms(MolAtom a, HashMap<MolAtom, String> atomHash) {
        StringBuffer sb = new StringBuffer();
        int written = 0;
        for (int i = 0; i < 2; i++) {
            int outerIdx = a.getLinkNodeOuterAtom(i);
            if (outerIdx != -1 && outerIdx < a.getBondCount()) {
                MolAtom outer = a.getLigand(outerIdx);
                String ref = getAtomId(outer, atomHash);
                if (written > 0) {
                    sb.append(",");
                }
                sb.append(ref);
                written++;
            }
        }
        if (written == 0) {
            sb.append("-");
        }
        return sb.toString();
    }


    /**
     * A minimum of 1 is left out, so 1..4 gives "4" and 2..5 gives "2-5".
     */
    private static String getRepetitions(MolAtom a) {
        StringBuffer sb = new StringBuffer();
        int min = a.getMinRepetitions();
        if (min != 1) {
            sb.append(min);
            sb.append('-');
        }
        sb.append(a.getMaxRepetitions());
        return sb.toString();
    }

    /**
     * `queryType` is always written. `mrvQueryProps` is added only for a `QueryBond` that has a
     * query string.
     */
    protected void writeBondExtension0(MolBond b, String sq) throws XMLStreamException {
        xmlStreamWriter.writeAttribute("queryType", sq);
        if (b instanceof QueryBond) {
            String s = getBondQueryProps(b);
            if (!s.equals("0")) {
                xmlStreamWriter.writeAttribute("mrvQueryProps", s);
            }
        }
    }

    /**
     * Gives "str:" followed by the query string, or "0" when there is none.
     */
    private static String getBondQueryProps(MolBond b) {
        String querystr = b.getQuerystr();
        if (querystr != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("str:");
            sb.append(querystr);
            return sb.toString();
        } else {
            return "0";
        }
    }

    protected void writeBondExtension1(MolBond b) throws XMLStreamException {
        int flags = b.getFlags();

        // topology bits; 1024 means ring
        int topo = flags & 0xc00;
        if (topo != 0) {
            xmlStreamWriter.writeAttribute("topology", (topo == 1024) ? "ring" : "chain");
        }
        // Bits 24..29 hold the set number, so flags 0x05000400 give topology "ring" and
        // `mrvSetSeq` "5".
        int setseq = (flags >>> 24) & 0x3f;
        if (setseq != 0) {
            xmlStreamWriter.writeAttribute("mrvSetSeq", String.valueOf(setseq));
        }
        if (b.isBold()) {
            xmlStreamWriter.writeAttribute("mrvBold", String.valueOf(true));
        }
        if (b.isHashed()) {
            xmlStreamWriter.writeAttribute("mrvHashed", String.valueOf(true));
        }

        // reacting center bits
        int rcFlags = flags & 0xf000;
        if (rcFlags != 0) {
            String rcValue = "0";
            switch (rcFlags) {
                case 4096:
                    rcValue = "1";
                    break;
                case 24576:
                    rcValue = "2";
                    break;
                case 8192:
                    rcValue = "4";
                    break;
                case 12288:
                    rcValue = "8";
                    break;
                case 16384:
                    rcValue = "12";
                    break;
                case 20480:
                    rcValue = "-1";
                    break;
                default:
                    break;
            }
            xmlStreamWriter.writeAttribute("mrvReactingCenter", rcValue);
        }
    }

    private static String getPseudoAtomName(MolAtom a, boolean escapews) {
        String s = (a.getAtno() == 136) ? a.getAliasstr() : null;
        if (s == null) {
            return "0";
        }
        if (s.equals("0")) {
            return "\\u0030";
        }
        if (s.equals("")) {
            return ".";
        }
        if (s.equals(".")) {
            return "\\u002e";
        }
        s = s.replaceAll(" ", "\\\\u0020");
        StringBuffer sb = new StringBuffer();
        appendEscapedString(sb, s, escapews);
        return sb.toString();
    }

    private static String getAtomExtraLabel(MolAtom a, boolean escapews) {
        return getEscapedProperty(a.getExtraLabel(), escapews);
    }

    /**
     * Uses the same placeholder scheme as pseudo atom names, but a literal "0" or "." is written
     * as the numeric character reference text "&#48;" or "&#46;".
     */
    private static String getEscapedProperty(String s, boolean escapews) {
        if (s == null) {
            return "0";
        }
        if (s.equals("0")) {
            return "&#48;";
        }
        if (s.equals("")) {
            return ".";
        }
        if (s.equals(".")) {
            return "&#46;";
        }
        StringBuffer sb = new StringBuffer();
        appendEscapedString(sb, s, escapews);
        return sb.toString();
    }

    private static String getAtomAlias(MolAtom a, boolean escapews) {
        return getEscapedProperty(a.getAliasstr(), escapews);
    }

    /**
     * Builds a prefix for list atoms (128 uses "," before each symbol, 129 uses "!"), for 132
     * ("Q:") and for 131 ("A:"). Then come the integer query properties joined by ";", and finally
     * "str:" with the query string. For example, atom 131 with rb 2 and s -2 gives "A:rb2;s*".
     * Anything that yields no content returns "0".
     */
    private static String getAtomQueryProps(MolAtom a) {
        if (isQuery(a)) {
            StringBuffer sb = new StringBuffer();
            boolean found = false;
            int z = a.getAtno();
            if (z == 128 || z == 129) {
                sb.append("L");
                int[] list = a.getList();
                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        sb.append((z == 128) ? ',' : '!');
                        sb.append(MolAtom.symbolOf(list[i]));
                    }
                }
                sb.append(':');
                found = true;
            } else if (z == 132) {
                sb.append("Q:");
                found = true;
            } else if (z == 131) {
                sb.append("A:");
                found = true;
            }
            boolean foundprop = false;
            String[] qpropNames = a.getQPropNames();
            for (int k = 0; k < qpropNames.length; k++) {
                String key = qpropNames[k];
                // For "rb" and "s", the value -2 is written as "*". Other keys are written only
                // when their value is an `Integer`, and "str" is handled separately after the
                // loop.
                if (key.equals("rb") || key.equals("s")) {
                    if (foundprop) {
                        sb.append(';');
                    }
                    sb.append(key);
                    int i = a.getQPropAsInt(key);
                    if (i == -2) {
                        sb.append('*');
                    } else {
                        sb.append(i);
                    }
                    foundprop = true;
                    found = true;
                } else if (!key.equals("str")){
                    Object o = a.getQProp(key);
                    if (o instanceof Integer) {
                        int i = (Integer)o;
                        if (foundprop) {
                            sb.append(';');
                        }
                        sb.append(key);
                        sb.append(i);
                        foundprop = true;
                        found = true;
                    }
                }
            }
            String querystr = a.getQuerystr();
            if (querystr != null) {
                if (foundprop) {
                    sb.append(';');
                }
                sb.append("str:");
                sb.append(querystr);
                found = true;
            }
            if (found) {
                return sb.toString();
            }
        }
        return "0";
    }

    /**
     * Query atoms count, except those of number 134; so does any atom with a non-"str" integer
     * query property.
     */
    private static boolean isQuery(MolAtom a) {
        return (a.isQuery() && a.getAtno() != 134) || hasIntegerAttribute(a);
    }

    private static boolean hasIntegerAttribute(MolAtom a) {
        String[] qpropNames = a.getQPropNames();
        for (String key : qpropNames) {
            if (key.equals("str")) {
                continue;
            }
            Object o = a.getQProp(key);
            if (o instanceof Integer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Value 3 is written as "both" and every other value as its number.
     */
    private String getAttachmentPointString(MolAtom a) {
        int apo = AttachmentConverter.getRgroupAttachmentPoint(a, null);
        return (apo == 3) ? "both" : String.valueOf(apo);
    }

    /**
     * True when any bonded ligand has atomic number 138.
     */
    private boolean hasRgroupAttachmentPoint(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getLigand(i).getAtno() == 138) {
                return true;
            }
        }
        return false;
    }

    private static String getAtomAttachmentPoint(MolAtom a) {
        int r = a.getAttach();
        if (r == 3) {
            return "both";
        }
        return String.valueOf(r);
    }

    private static String getAtomRgroupRef(MolAtom a) {
        if (a.getAtno() == 134) {
            return String.valueOf(a.getRgroup());
        }
        return "0";
    }

    /**
     * Group type 1 gives "abs", 3 gives "and" plus the group number, and 2 gives "or" plus the
     * number, for example "or2". Any other type gives "0".
     */
    private static String getAtomStereoGroup(MolAtom a) {
        int g = a.getStereoGroupType();
        if (g == 1) {
            return "abs";
        }
        if (g == 3) {
            return "and" + a.getStereoGroupNumber();
        }
        if (g == 2) {
            return "or" + a.getStereoGroupNumber();
        }
        return "0";
    }

    /**
     * Listed radical codes are written as words; any other code is written as its number.
     */
    private static String getAtomRadical(MolAtom a) {
        int r = a.getRadical();
        if (r == 1) {
            return "monovalent";
        }
        if (r == 2) {
            return "divalent";
        }
        if (r == 6) {
            return "divalent1";
        }
        if (r == 10) {
            return "divalent3";
        }
        if (r == 3) {
            return "trivalent";
        }
        if (r == 7) {
            return "trivalent2";
        }
        if (r == 11) {
            return "trivalent4";
        }
        return String.valueOf(r);
    }

    /**
     * 1 gives "Inv", 2 gives "Ret", and anything else gives "0".
     */
    private static String getAtomRxnStereo(int r) {
        if (r == 1) {
            return "Inv";
        }
        if (r == 2) {
            return "Ret";
        }
        return "0";
    }

    /**
     * The reference is the Sgroup's one-based index in the molecule, for example index 0 gives
     * "sg1"; null gives "0".
     */
    private static String getAtomSgroupRef(Sgroup sg, Molecule m) {
        if (sg != null) {
            int k = m.indexOf(sg);
            return "sg" + (k + 1);
        } else {
            return "0";
        }
    }

    /**
     * Returns null for every molecule.
     */
    protected Molecule expandBeforeWrite(Molecule mol) {
        return null;
    }

    /**
     * Names the attribute that carries molecule ids.
     */
    protected String getMolIDString() {
        return "molID";
    }

    /**
     * Passes on the superclass result when it is a non-empty string, and returns null otherwise.
     */
    public Object close() throws MolExportException {
        StringBuffer sb = new StringBuffer();
        String s = (String)super.close();
        if (s != null) {
            sb.append(s);
        }
        return (sb.length() != 0) ? sb.toString() : null;
    }

    /**
     * Must be called before `open`, which is where the properties are read.
     */
    public void setGlobalGUIProperties(MPropertyContainer ggp) {
        this.globalGUIProperties = ggp;
    }

    public MPropertyContainer getGlobalGUIProperties() {
        return globalGUIProperties;
    }

    /**
     * The `arrow` element is always written, but it gets attributes only when the step has an
     * arrow. The first two arrow points give the start and end coordinates, so the arrow needs at
     * least two points; z values are written only for 3D steps.
     */
    public void appendArrow(RxnMolecule step) throws XMLStreamException {
        xmlStreamWriter.writeStartElement("arrow");
        MPolyline arrow = step.getItsArrow();
        if (arrow != null) {
            String type = step.getReactionArrowTypeName();
            xmlStreamWriter.writeAttribute("type", type);

            MPoint[] aPoints = arrow.getPoints();
            DPoint3 loc1 = aPoints[0].getLocation();
            DPoint3 loc2 = aPoints[1].getLocation();
            xmlStreamWriter.writeAttribute("x1", String.valueOf(loc1.x));
            xmlStreamWriter.writeAttribute("y1", String.valueOf(loc1.y));
            if (step.getDim() == 3) {
                xmlStreamWriter.writeAttribute("z1", String.valueOf(loc1.z));
            }
            xmlStreamWriter.writeAttribute("x2", String.valueOf(loc2.x));
            xmlStreamWriter.writeAttribute("y2", String.valueOf(loc2.y));
            if (step.getDim() == 3) {
                xmlStreamWriter.writeAttribute("z2", String.valueOf(loc2.z));
            }
        }
        xmlStreamWriter.writeEndElement();
    }

    @Override
    protected void writeBicycloStereoInformation(MolAtom a, HashMap<MolAtom, String> atomHash, MoleculeGraph molg) throws XMLStreamException {
        // Writes one `atomBicycloStereo` element per descriptor, holding the connection atom, the
        // bridge atom references and the stereo word as its text.
        BicycloStereoDescriptor[] descriptors = a.getBicycloStereo();
        for (BicycloStereoDescriptor descriptor : descriptors) {
            xmlStreamWriter.writeStartElement("atomBicycloStereo");
            xmlStreamWriter.writeAttribute("connectionAtom", getAtomId(descriptor.getConnectionAtom(), atomHash));
            xmlStreamWriter.writeAttribute("lowBridge", getAtomIndexRefs(descriptor.getLowBridgeAtoms(), molg, atomHash));
            xmlStreamWriter.writeAttribute("highBridge", getAtomIndexRefs(descriptor.getHighBridgeAtoms(), molg, atomHash));

            xmlStreamWriter.writeCharacters(getStereoString(descriptor.getStereoValue()));
            xmlStreamWriter.writeEndElement();
        }
    }

    /**
     * Maps 6, 5 and 4 to "either", "lower" and "higher". Any other value gives empty text content.
     */
    protected String getStereoString(int stereoValue) {
        if (stereoValue == 6) {
            return "either";
        } else if (stereoValue == 5) {
            return "lower";
        } else if (stereoValue == 4) {
            return "higher";
        } else {
            return "";
        }
    }

    @Override
    protected boolean hasBicycloStereoInformation(MolAtom atom, MoleculeGraph molg) {
        // True only for atoms with at least one descriptor, in a graph whose dimension is 0.
        if (molg == null || atom.getBicycloStereo() == null) {
            return false;
        }
        return atom.getBicycloStereo().length > 0 && molg.getDim() == 0;
    }

    /**
     * Writes the attachment order of R-group attachment points and the ligand order of R-group atoms.
     *
     * @param a
     * @param molg
     * @param atomHash
     * @throws XMLStreamException
     */
    @Override
    protected void writeRGroupAttachmentPointInformation(MolAtom a, MoleculeGraph molg, HashMap<MolAtom, String> atomHash) throws XMLStreamException {
        // Atoms of number 138 get their attachment order; atoms of number 134 get their ligand
        // order as atom index references.
        if (a.getAtno() == 138) {
            xmlStreamWriter.writeAttribute("attachmentOrder", String.valueOf(a.getRgroupAttachmentPointOrder()));
        }
        if (a.getAtno() == 134) {
            xmlStreamWriter.writeAttribute("ligandOrder", getAtomIndexRefs(a, molg, atomHash));
        }
    }

}
