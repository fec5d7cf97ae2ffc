/*
 * Writes Marvin documents: it turns a molecule, and the document it belongs to, into nested XML of
 * MDocument, MChemicalStruct, molecule, S-group and graphics elements, with an optional MHead
 * block of GUI settings. open writes the header, and writes the MHead block only if
 * globalGUIProperties was set beforehand and asks for it. convert clones the molecule, prepares
 * its properties and contraction state, and passes it to convert0, which walks the document
 * objects in order. Protected hooks add Marvin-only atom-array lists, per-atom attributes, bond
 * flags, S-groups, agents and arrows to the inherited CML writing. Graphic points refer to atoms
 * as mN.aM, where N comes from findMolAtomIds, getMoleculeId and countMolecules, which skip the
 * same empty structures that convert0 skips.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Marvin document exporter built on the CML exporter. It keeps one piece of its own state, the GUI
 * property container; the output buffer and molecule counter it uses are inherited.
 */
public class MrvExport extends CMLExport implements MrvReservedWords {
	
	/**
	 * GUI settings for the MHead block. When this is null, open writes no MHead, so
	 * setGlobalGUIProperties must be called before open for the settings to appear.
	 */
	protected MPropertyContainer globalGUIProperties;	

	public MrvExport() {
		theFormat = "mrv";
	}

	/**
	 * Describes the options with the CML format's descriptors and a fixed option list; the fmtname
	 * and optnames arguments are not passed on.
	 */
	protected void getOptionDescriptors(String fmtname, String optnames, List<OptionDescriptor> l) {
		super.getOptionDescriptors("cml", "a_gen a_bas -a H -H", l);
	}

	/**
	 * Builds the opening text from the parent's header and, when requested, appends the MHead
	 * block of GUI properties after it. The result is returned as a String.
	 */
	public Object open(String fmtopts) throws MolExportException {
		Object o = super.open(fmtopts);
		// Set after super.open returns, so any value the parent's open left in useAtomArray is
		// overwritten to true.
		useAtomArray = true;
		StringBuffer sbuf = new StringBuffer(o.toString());
		
		// A missing container, or a missing or false "saveproperties" entry, leaves the header as
		// the parent built it.
		if(guiPropertiesToBeSaved()) {
				try {
				sbuf = doSaveProperties(sbuf);

			} catch(MolExportException mex) {
				// A property that cannot be written is reported on standard error; the header is
				// still returned and export goes on.
				System.err.println("Could not export GUI properties.");
				mex.printStackTrace();
			}
			
		}
		
		return sbuf.toString();
	}

	/**
	 * The root element is written as a bare "<cml>" line with no attributes.
	 */
	protected void appendCMLHeader(StringBuilder sb) {
		sb.append("<cml>\n");
	}

	/**
	 * Property keys are written unchanged.
	 */
	protected String modifyPropertyKeyCallback(String key) {
		return key;
	}

	/**
	 * Wraps the MarvinGUI list in an MHead element at indent 0, with the list one level deeper. It
	 * appends to the buffer it is given and returns that same buffer.
	 */
	private StringBuffer doSaveProperties(StringBuffer sbuf) throws MolExportException {
		beginTag(sbuf, "MHead", 0);
		sbuf.append(">\n");
		appendGlobalPropertyList(sbuf, globalGUIProperties, "marvin", 1);		
		endTag(sbuf, "MHead", 0);
		return sbuf;
	}

	/**
	 * Returns true only when a container is set and its "saveproperties" entry is a boolean
	 * property holding true. The cast expects that entry, when present, to be an MBooleanProp.
	 */
	private boolean guiPropertiesToBeSaved() {
		boolean saveProps = false;
		if(globalGUIProperties != null) {
			// check if there's a 'saveproperties' property. If there is and it's 'true',
			// then save GUI properties, else don't.
			MBooleanProp doSave = (MBooleanProp) globalGUIProperties.get("saveproperties");
			if(doSave != null) saveProps = doSave.booleanValue();
		}
		return saveProps;
	}

	/**
	 * Writes each valid property as a self-closing mprop element with name, optional dataType and
	 * value attributes, all inside one MarvinGUI element.
	 */
	protected void appendGlobalPropertyList(StringBuffer sb, MPropertyContainer props, String dictName,
																													 int indent) throws MolExportException {
		int nprop = props.size();
		
		// An empty container produces no output at all, not even an empty MarvinGUI element.
		if (nprop == 0)
		    return;
		beginTag(sb, "MarvinGUI", indent);
		sb.append(">\n");		
		
		for (int i = 0; i < nprop; i++){
		    String key = props.getKey(i);
		    MProp val = props.get(key);
		    
		    // Values the container rejects are skipped, so fewer mprop elements than nprop may be
		    // written.
		    if(props.isValid(val) == false)
		    	continue;		    

		    beginTag(sb, "mprop", indent+1);
		    
		    writeAttr(sb, "name", key);

		    // The XSD type name gets an "xsd:" prefix; for example a type "int" is written as
		    // dataType="xsd:int".
		    String xsdtype = val.getPropXSDType();

		    // default type is "string", no need for writing attr in that case
		    if(!xsdtype.equalsIgnoreCase("string"))
		    	writeAttr(sb, "dataType", "xsd:"+xsdtype);

		    // The value text comes from propertyToString, which is given the container as well as
		    // the value.
		    writeAttr(sb, "value", propertyToString(val, props));
		    sb.append("/>\n");		    
		}
		endTag(sb, "MarvinGUI", indent);
	}	
	/**
	 * Works on a clone so that flattening properties, sorting S-group crossing bonds and forcing
	 * GUI contraction never change the caller's molecule.
	 */
	public Object convert(Molecule mol) throws MolExportException {
		mol = mol == null ? mol : mol.cloneMoleculeWithDocument();
		MPropertyContainer props = mol.properties();
		boolean hierarchic = props.isHierarchic();
		boolean guicontracted = mol.isGUIContracted();
		// Hierarchic properties are flattened for writing and turned back into a hierarchy in the
		// finally block.
		if (hierarchic)
		    props.flatten();
		// Crossing bonds of S-groups are sorted before any S-group is written, so their order in
		// the output follows the sorted order.
		mol.sortSgroupXBonds();
		// The molecule is GUI-contracted for the whole export; if it was not contracted on entry,
		// it is expanded again in finally.
		if (!guicontracted)
		    mol.setGUIContracted(true);
		try {
		    return convert0(mol);
		} finally {
		    if (!guicontracted)
			mol.setGUIContracted(false);
		    if (hierarchic)
			props.hierarchize();
		}
	}

	/**
	 * Writes one MDocument element. Without a document, the element holds just the molecule. With
	 * a document, it holds palette and page attributes, the document properties and then each
	 * document object in order.
	 */
	private Object convert0(Molecule mol) throws MolExportException {
		// The inherited buffer is reused and cleared for each call; the String returned is a
		// separate copy, so later calls do not change earlier results.
		StringBuffer sbuf = stringBuffer;
		sbuf.setLength(0);
		
		MDocument doc = mol.getDocument();
		beginTag(sbuf, "MDocument", 0);
		// Without a document there are no palette or page attributes, and only this molecule is
		// written.
		if (doc == null) {
			sbuf.append(">\n");
			appendChemicalStruct(sbuf, mol, 1);
		} else {
			// Palette and page settings are attributes of the MDocument start tag, so they must
			// come before the closing ">".
			writeSetPaletteAttrs(sbuf, doc, 0);
			writePageSettingsAttrs(sbuf, doc, 0);
			sbuf.append(">\n");
			appendPropertyList(sbuf, doc.properties(), 1);
			// The loop index i gives each graphic its "o" id (i+1), and the lineRef and rectRef
			// attributes of sticky points use the same index. Skipped objects therefore still use
			// up a number.
			for (int i = 0; i < doc.getObjectCount(); i++) {
				MObject o = doc.getObject(i);
				if (o instanceof MChemicalStruct) {
					MChemicalStruct mo = (MChemicalStruct) o;
					Molecule m = (Molecule) mo.getMoleculeGraph();
					// A structure with no atoms, no properties and an empty name is left out.
					// findMolAtomIds skips the same structures when it counts molecules, so atom
					// references stay in line with the output.
					if (m.isEmpty() && 
							m.getPropertyCount() == 0 && m.getName().isEmpty()) //skip useless chemical struct
						continue;
					appendChemicalStruct(sbuf, m, 1);
				} else if (o instanceof MMoleculeMovie) {
					MMoleculeMovie mmm = (MMoleculeMovie) o;
					appendMoleculeMovie(sbuf, mmm, 1);
				} else if (o instanceof MRArrow) { 			//skip R-arrows
				    continue;
                } else {
					appendMObject(sbuf, doc, o, i, 1);
				}
			}
		}
		endTag(sbuf, "MDocument", 0);
		return sbuf.toString();
	}
	
	/**
	 * Writes a graphic object as an element named after its class, with its plain attributes in
	 * the start tag, CDATA attributes as Field children and its points as child point elements.
	 */
	private void appendMObject(StringBuffer sbuf, MDocument doc, MObject o,
			int index, int indent) throws MolExportException { 		
		String s = o.getClass().getName();
		List<String> attrs = new ArrayList<String>();
		
		// Removing the 24 characters of the package prefix leaves the simple class name, so an
		// MPolyline is written as an MPolyline element.
		if (s.startsWith("beldetia.struc.graphics."))
			s = s.substring(24);
		beginTag(sbuf, s, indent);
		
		// An index of -1, used for S-group brackets, writes no id; any other index i writes id "o"
		// plus (i+1), for example "o3" for index 2.
		if (index != -1)
		    writeAttr(sbuf, "id", "o" + (index + 1));

		attrs.clear();
		// Attributes whose value is null are left out rather than written empty.
		o.addAttributeKeys(attrs);
		for (int j = 0; j < attrs.size(); j++) {
			String key = attrs.get(j);
			String v = o.getAttribute(key);
			if (v == null)
			    continue;
			writeAttr(sbuf, key, v, indent);
		}
		attrs.clear();
		// The same list is reused for the CDATA keys; each of these becomes a Field child holding
		// the value as element data.
		o.addCdataAttributeKeys(attrs);
		
		int nc = attrs.size();
		int np = o.getPointCount();
		// An object with neither points nor CDATA attributes is written as a self-closing element
		// and gets no end tag.
		if (np == 0 && nc == 0)
			sbuf.append(" />\n");
		else {
			sbuf.append(">\n");
			for (int j = 0; j < nc; j++) {
				String key = attrs.get(j);
				String v = o.getAttribute(key);
				
				beginTag(sbuf, "Field", indent+1);
				
				writeAttr(sbuf, "name", key);	
 				sbuf.append('>');
 				

				writeData(sbuf, v);
				
				// The end tag follows the data on the same line, so it is written with no indent.
				endTag(sbuf, "Field", 0);
			}
			for (int j = 0; j < np; j++) {
				MPoint p = o.getPoint(j);
				appendPoint(sbuf, p, doc, indent+1);
			}
			endTag(sbuf, s, indent);
		}
	}
	public boolean isDocumentExport() {
		return true;
	}

	/**
	 * Returns {molecule index, atom index}, both zero-based. The atom index is the atom's place in
	 * its parent graph. The molecule index counts molecules across the document's structures and
	 * movie frames up to the one holding the atom.
	 */
	private int[] findMolAtomIds(MDocument doc, MolAtom a, String errtail)
			throws MolExportException {
		MoleculeGraph ma = a.getParent();
		if (ma == null)
			throw new MolExportException("atom without parent: " + a);
		int molcount = 0;
		int molId = -1, atomId = -1;
		// The atom index is taken within the parent graph, not across the whole document.
		atomId = ma.indexOf(a);
		for (int j = 0; j < doc.getObjectCount(); j++) {
			MObject mo = doc.getObject(j);
			if (mo instanceof MChemicalStruct) {
				MChemicalStruct mcs = (MChemicalStruct) mo;
				MoleculeGraph m = mcs.getMoleculeGraph();
				// Every structure before the match adds its molecules to molcount, except an empty
				// one that convert leaves out.
				if (mcs.containsAtom(a))
				{					
					// getMoleculeId gives the parent graph's place inside this structure; a
					// negative result means the atom's graph is not numbered there, and counting
					// goes on.
					int k = getMoleculeId(m, ma);
					if(k >= 0)
					{
						molId = molcount + k;
						break;						
					}
				}
				if (!m.isEmpty() || ((Molecule) m).getPropertyCount() != 0 || !((Molecule) m).getName().isEmpty())
					molcount += countMolecules(m);
			} else if (mo instanceof MMoleculeMovie) {
				MMoleculeMovie mmm = (MMoleculeMovie) mo;
				// In a movie each frame is counted on its own; frames before the one holding the
				// atom add their molecule counts to molcount.
				if (mmm.containsAtom(a)) {
					for (int k = 0; k < mmm.getMoleculeCount(); k++) {
						Molecule m = mmm.getMolecule(k);
						int l = getMoleculeId(m, ma);
						if(l >= 0)
						{
							molId = molcount + l;
							break;													
						}						
						molcount += countMolecules(m);
					}					
				} else {
					for (int k = 0; k < mmm.getMoleculeCount(); k++)
						molcount += countMolecules(mmm.getMolecule(k));
				}
			}
		}
		
		// The exception message ends with errtail, which names the point and, for atom sets, the
		// atom's place in the set.
		if (atomId < 0 || molId < 0)
			throw new MolExportException("document does not contain " + a + " "
					+ errtail);
		return new int[] { molId, atomId };
	}
	
	/**
	 * Writes one point of a graphic. Atom-bound and sticky points are written as references, and
	 * any other point as plain x, y and optional z coordinates.
	 */
	private void appendPoint(StringBuffer sbuf, MPoint p, MDocument doc, int indent)
			throws MolExportException {
		if (p instanceof MAtomSetPoint) {
			MAtomSetPoint acp = (MAtomSetPoint) p;
			MolAtom atoms[] = acp.getAtoms();
			double[] weights = acp.getWeights();
			beginTag(sbuf, "MAtomSetPoint", indent);
			StringBuffer atomSbuf = new StringBuffer();
			for (int i = 0; i < atoms.length; i++) {
				MolAtom a = atoms[i];
				if (i > 0) {
					atomSbuf.append(' ');
				}
				// Each reference is one-based: ids {1, 4} become "m2.a5". References are joined
				// with spaces, as in "m1.a1 m2.a5".
				int ids[] = findMolAtomIds(doc, a, "(" + i	+ ") in MAtomSetPoint");
				atomSbuf.append('m').append(ids[0] + 1);
				atomSbuf.append('.').append('a').append(ids[1] + 1);
			}
			writeAttr(sbuf, "atomRefs", atomSbuf.toString());
			// Weights are written only when the point has them.
			if (weights != null)
				writeAttr(sbuf, "weights", weights);
			sbuf.append(" />\n");
		} else if (p instanceof MMidPoint.Sticky
				&& doc.indexOf(((MMidPoint) p).getParentLine()) > 0) {
			MMidPoint mp = (MMidPoint) p;
			beginTag(sbuf, "MMidPoint", indent);
			int pos = mp.getPositionInPolyline();
			// Position 0 in the polyline is left out of the output.
			if (pos != 0)
				writeAttr(sbuf, "pos", String.valueOf(pos));
			int index = doc.indexOf(mp.getParentLine());
			// lineRef uses the same "o" plus index-plus-one id that convert0 gives the line, so
			// index 4 gives "o5".
			writeAttr(sbuf, "lineRef", "o" + (index + 1));
			sbuf.append(" />\n");
		} else if (p instanceof MRectanglePoint.Sticky
				&& doc.indexOf(((MRectanglePoint) p).getParentRect()) > 0) {
			MRectanglePoint rp = (MRectanglePoint) p;
			beginTag(sbuf, "MRectanglePoint", indent);
			// Unlike the midpoint branch, the rectangle position is always written, even when it
			// is 0.
			writeAttr(sbuf, "pos", String.valueOf(rp.getPositionInRect()));
			int index = doc.indexOf(rp.getParentRect());
			writeAttr(sbuf, "rectRef", "o" + (index + 1));
			sbuf.append(" />\n");
		} else if (p instanceof MEFlowBasePoint) {
			MEFlowBasePoint mp = (MEFlowBasePoint) p;
			beginTag(sbuf, "MEFlowBasePoint", indent);
			StringBuffer atomSbuf = new StringBuffer();
			// The base point refers to one atom, formatted like the atom-set references, for
			// example "m1.a3".
			int ids[] = findMolAtomIds(doc, mp.getAtom(), "in MEFlowBasePoint");
			atomSbuf.append('m').append(ids[0] + 1);
			atomSbuf.append('.').append('a').append(ids[1] + 1);
			writeAttr(sbuf, "atomRef", atomSbuf.toString());
			sbuf.append(" />\n");
		} else {
			beginTag(sbuf, "MPoint", indent);
			DPoint3 q = p.getLocation();
			writeAttr(sbuf, "x", String.valueOf(q.x));
			writeAttr(sbuf, "y", String.valueOf(q.y));
			// Points with z equal to 0 are written with x and y only.
			if (q.z != 0)
				writeAttr(sbuf, "z", String.valueOf(q.z));
			sbuf.append(" />\n");
		}
	}

	/**
	 * Each movie frame is written as its own MChemicalStruct, in frame order, inside one
	 * MMoleculeMovie element.
	 */
	private void appendMoleculeMovie(StringBuffer sbuf, MMoleculeMovie mmm,
			int indent) throws MolExportException {
		beginTag(sbuf, "MMoleculeMovie", indent);
		sbuf.append(">\n");
		for (int i = 0; i < mmm.getMoleculeCount(); i++) {
			appendChemicalStruct(sbuf, mmm.getMolecule(i), indent + 1);
		}
		endTag(sbuf, "MMoleculeMovie", indent);
	}

	/**
	 * Writes the molecule. For an R-group molecule it then writes one Rgroup element per
	 * definition, with its logic attributes and each member molecule nested inside.
	 */
	private void appendChemicalStruct(StringBuffer sbuf, Molecule mol, int indent)
			throws MolExportException {
		beginTag(sbuf, "MChemicalStruct", indent);
		sbuf.append(">\n");
		
		appendMolecule(sbuf, mol, indent + 1);
		if (mol instanceof RgMolecule) {
			RgMolecule rgmol = (RgMolecule) mol;
			for (int i = 0; i < rgmol.getRgroupCount(); i++) {
				int k = rgmol.getRgroupId(i);
				beginTag(sbuf, "Rgroup", indent + 1);
				writeAttr(sbuf, "rgroupID", String.valueOf(k));
				int f = rgmol.getRlogic(i);
				// When bit 0x8000 of the logic word is set, the thenR value is taken from bits 16
				// to 30. For example f = 0x00028000 gives thenR 2.
				if ((f & 0x8000) != 0) {
					int thenR = ((f >> 16) & 0x7fff);
				    writeAttr(sbuf, "thenR", String.valueOf(thenR), indent+1);
				}
				// The sign bit of the logic word switches on the restH attribute.
				if ((f & 0x80000000) != 0) {
					writeAttr(sbuf, "restH", "on", indent+1);
				}
				
				String range = rgmol.getRlogicRange(i);
				// An empty range and ">0" are not written.
				if(!range.equals("") && !range.equals(">0"))
				    writeAttr(sbuf, "rlogicRange", range, indent+1);
				sbuf.append(">\n");
				
				int n = rgmol.getRgroupMemberCount(i);
				for (int j = 0; j < n; j++) {
					Molecule m = rgmol.getRgroupMember(i, j);
					appendMolecule(sbuf, m, indent + 2);
				}
				endTag(sbuf, "Rgroup", indent + 1);
			}
		}
		endTag(sbuf, "MChemicalStruct", indent);
	}

	// color modes: 0 = default, 1 = RGB, 2 = inherited
	private void writeSetPaletteAttrs(StringBuffer sb, MDocument doc, int indent) {
		// First pass: collects which set numbers the atoms, bonds and extra labels of every
		// structure and movie frame use, in 64-slot flag arrays. An array stays null if no
		// structure reports that kind of set.
		boolean[] atomsets = null;
		boolean[] bondsets = null;
		boolean[] extraLabelSets = null;
		for (int i = 0; i < doc.getObjectCount(); i++) {
			MObject mo = doc.getObject(i);
			if (mo instanceof MChemicalStruct) {
				MoleculeGraph m = ((MChemicalStruct) mo).getMoleculeGraph();
				if (m.hasAtomSet() || m.hasBondSet() || m.hasExtraLabelSet()) {
					if (m.hasAtomSet() || m.hasBondSet()) {
						boolean s[][] = findAtomAndBondSets(m, atomsets, bondsets);
						atomsets = s[0];
						bondsets = s[1];
					}
					if (m.hasExtraLabelSet()) {
						extraLabelSets = findExtraLabelSets(m, extraLabelSets);
					}
				}
			} else if (mo instanceof MMoleculeMovie) {
				MMoleculeMovie mmm = (MMoleculeMovie) mo;
				for (int j = 0; j < mmm.getMoleculeCount(); j++) {
					Molecule m = mmm.getMolecule(j);
					if (m.hasAtomSet() || m.hasBondSet() || m.hasExtraLabelSet()) {
						if (m.hasAtomSet() || m.hasBondSet()) {
							boolean s[][] = findAtomAndBondSets(m, atomsets,
									bondsets);
							atomsets = s[0];
							bondsets = s[1];
						}
						if (m.hasExtraLabelSet()) {
							extraLabelSets = findExtraLabelSets(m, extraLabelSets);
						}
					}
				}
			}
		}
		// The atom palette is written if some atom set is used, or if set 0 has RGB mode (1) or a
		// font even when no structure uses sets.
		if (atomsets != null || doc.getAtomSetColorMode(0) == 1
				|| doc.getAtomSetFont(0) != null) {
			StringBuffer sb1 = new StringBuffer(), sbf = new StringBuffer();
			if (atomsets != null) {
				boolean first = true, firstf = true;
				for (int i = 0; i < atomsets.length; i++) {
					if (atomsets[i]) {
						int rgb = doc.getAtomSetRGB(i);
						int cmode = doc.getAtomSetColorMode(i);
						MFont f = doc.getAtomSetFont(i);
						if (!first) {
							sb1.append(',');
						}
						first = false;

						// Entries are "index:value" joined by commas. For example, used sets 0 and
						// 2, with set 0 in mode 0 and set 2 in mode 1, give "0:D,2:" followed by
						// set 2's colour.
						if (cmode == 1) {
							sb1.append(makeColorString(i, rgb));
						} else if (cmode == 0) {
							sb1.append(String.valueOf(i));
							sb1.append(":D");
						} else if (cmode == 2) {
							sb1.append(String.valueOf(i));
							sb1.append(":N");
						}
						// Fonts are listed only for used sets that have one, with their own comma
						// logic, so the font list can be shorter than the colour list.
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
				// With no used sets, only set 0 is written, and only as a colour in mode 1 or as a
				// font.
				int cmode = doc.getAtomSetColorMode(0);
				int rgb = doc.getAtomSetRGB(0);
				MFont f = doc.getAtomSetFont(0);
				if (cmode == 1) {
					sb1.append(makeColorString(0, rgb));
				}
				if (f != null) {
					sbf.append(makeFontString(0, f));
				}
			}
			if (sb1.length() > 0)
				writeAttr(sb, "atomSetRGB", sb1.toString(), indent);
			if (sbf.length() > 0)
				writeAttr(sb, "atomSetFont", sbf.toString(), indent);
		}
		// The bond palette is written if some bond set is used, or if set 0 has RGB mode (1) or a
		// non-zero line thickness.
		if (bondsets != null || doc.getBondSetColorMode(0) == 1
				|| doc.getBondSetThickness(0) != 0) {
			StringBuffer sb1 = new StringBuffer(), sbt = new StringBuffer();
			if (bondsets != null) {
				boolean first = true, firstt = true;
				for (int i = 0; i < bondsets.length; i++) {
					if (bondsets[i]) {
						int rgb = doc.getBondSetRGB(i);
						int cmode = doc.getBondSetColorMode(i);
						double thickness = doc.getBondSetThickness(i);
						if (!first) {
							sb1.append(',');
						}
						first = false;

						// Bond sets have no ":D" form: any mode other than 1 is written as ":N".
						if (cmode == 1) {
							sb1.append(makeColorString(i, rgb));
						} else {
							sb1.append(String.valueOf(i));
							sb1.append(":N");
						}
						// Only positive thicknesses are listed, for example "0:2.0,3:1.5".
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
					sb1.append(makeColorString(0, rgb));
				}
				if (thickness > 0) {
					sbt.append(String.valueOf(0));
					sbt.append(":");
					sbt.append(thickness);
				}
			}
			if (sb1.length() > 0)
				writeAttr(sb, "bondSetRGB", sb1.toString(), indent);
			if (sbt.length() > 0)
				writeAttr(sb, "bondSetLineThickness", sbt.toString(), indent);
		}
		// Extra-label palette: the same rules as for atoms, but each colour entry packs up to two
		// colours into a long.
		if (extraLabelSets != null
				|| doc.getExtraLabelSetColorMode(0) == 1
				|| doc.getExtraLabelSetFont(0) != null) {
			StringBuffer sb1 = new StringBuffer(), sbf = new StringBuffer();
			if (extraLabelSets != null) {
				boolean first = true, firstf = true;
				for (int i = 0; i < extraLabelSets.length; i++) {
					if (extraLabelSets[i]) {
						long rgb = doc.getExtraLabelSetRGBs(i);
						int cmode = doc.getExtraLabelSetColorMode(i);
						MFont f = doc.getExtraLabelSetFont(i);
						if (!first) {
							sb1.append(',');
						}
						first = false;

						if (cmode == 1) {
							sb1.append(makeColorString(i, rgb));
						} else if (cmode == 0) {
							sb1.append(String.valueOf(i));
							sb1.append(":D");
						} else if (cmode == 2) {
							sb1.append(String.valueOf(i));
							sb1.append(":N");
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
				if (cmode == 1)
					sb1.append(makeColorString(0, rgb));
				if (f != null)
					sbf.append(makeFontString(0, f));
			}
			// A colour list that is exactly "0:D" is not written, so a lone default set 0 adds no
			// attribute.
			if (sb1.length() > 0 && !sb1.toString().equals("0:D"))
				writeAttr(sb, "extraLabelSetRGB", sb1.toString(), indent);
			if (sbf.length() > 0)
				writeAttr(sb, "extraLabelSetFont", sbf.toString(), indent);
		}
	}
	
	/**
	 * Marks the extra-label set number of each atom of the graph union. The array is created on
	 * the first atom and passed back in for the next structure, so flags add up across the
	 * document.
	 */
	private static boolean[] findExtraLabelSets(MoleculeGraph m, boolean[] els) {
		MoleculeGraph u = m.getGraphUnion();
		for (int i = 0; i < u.getAtomCount(); i++) {
			int seq = u.getAtom(i).getExtraLabelSetSeq();
			if (els == null)
				els = new boolean[64];
			els[seq] = true;
		}
		return els;
	}

	/**
	 * Same as findExtraLabelSets, but for the atom and bond set numbers. Both arrays are returned
	 * together because either may be created here.
	 */
	private static boolean[][] findAtomAndBondSets(MoleculeGraph m,
			boolean[] atomsets, boolean[] bondsets) {
		MoleculeGraph u = m.getGraphUnion();
		for (int j = 0; j < u.getAtomCount(); j++) {
			int seq = u.getAtom(j).getSetSeq();
			if (atomsets == null)
				atomsets = new boolean[64];
			atomsets[seq] = true;
		}
		for (int j = 0; j < u.getBondCount(); j++) {
			int seq = u.getBond(j).getSetSeq();
			if (bondsets == null)
				bondsets = new boolean[64];
			bondsets[seq] = true;
		}
		boolean res[][] = new boolean[2][];
		res[0] = atomsets;
		res[1] = bondsets;
		return res;
	}

	/**
	 * Multipage attributes are written only when page settings exist and are enabled; the selected
	 * page is written one-based, so page 0 becomes "1".
	 */
	private void writePageSettingsAttrs(StringBuffer sb, MDocument doc, int indent) {
		PageSettings ps = doc.getPageSettings();
		if (ps != null && ps.isEnabled()) {
			writeAttr(sb, "multipageEnabled",
					String.valueOf(ps.isEnabled()), indent);
			writeAttr(sb, "multipageSelectedPage",
					String.valueOf(ps.getSelectedPage() + 1), indent);
			writeAttr(sb, "multipageColumnCount",
					String.valueOf(ps.getColumnCount()), indent);
			writeAttr(sb, "multipageRowCount", String.valueOf(ps
					.getRowCount()), indent);
			writeAttr(sb, "multipageWidth", String.valueOf(ps.getWidth()),
					indent);
			writeAttr(sb, "multipageHeight", String.valueOf(ps.getHeight()),
					indent);
			writeAttr(sb, "multipageLeft", String.valueOf(ps.getLeftMargin()),
					indent);
			writeAttr(sb, "multipageRight", String.valueOf(ps.getRightMargin()),
					indent);
			writeAttr(sb, "multipageTop", String.valueOf(ps.getTopMargin()),
					indent);
			writeAttr(sb, "multipageBottom",
					String.valueOf(ps.getBottomMargin()), indent);
		}
	}

	/**
	 * Formats one palette entry as the set index, a colon and the colour text from ColorParser.
	 */
	private static String makeColorString(int i, int rgb) {
		return String.valueOf(i) + ":" + ColorParser.toString(rgb);
	}
	
	/**
	 * The second colour is added after "|" only when it is non-zero, so a single-colour entry
	 * looks like the int form.
	 */
	private static String makeColorString(int i, long rgbs) {
		int rgb1 = MolAtom.getExtraLabelColor(rgbs, 0);
		int rgb2 = MolAtom.getExtraLabelColor(rgbs, 1);
		String res = String.valueOf(i) + ":" + ColorParser.toString(rgb1);
		if(rgb2 != 0)
			res +=  "|" + ColorParser.toString(rgb2);
		return res;
	}

	/**
	 * Produces "index:family-STYLE-size". For example set 1, family "Serif", style 1 and size 12.7
	 * give "1:Serif-BOLD-12", since the size is cut to an int. A style outside 0 to 3 leaves the
	 * style text empty, as in "1:Serif--12".
	 */
	private static String makeFontString(int i, MFont f) {
		String s = String.valueOf(i) + ":" + f.getFamily() + "-";
		int style = f.getStyle();
		String st = "";
		if (style >= 0 && style <= 3) {
			st = (style == 0) ? "PLAIN" : ((style == 1) ? "BOLD"
					: ((style == 2) ? "ITALIC" : "BOLDITALIC"));
		}
		s += st + "-" + (int) f.getSizeDouble();
		return s;
	}

	/**
	 * Reaction tags get absStereo on the same terms as molecule tags.
	 */
	protected void extendReactionTag(StringBuffer s, RxnMolecule rxn) {
		writeAbsStereo(s, rxn);
	}

	
	/**
	 * The attribute is written only when the flag is true; false is left out.
	 */
	private void writeAbsStereo(StringBuffer sb, Molecule mol) {
	    if(mol.isAbsStereo())		
		writeAttr(sb, "absStereo", "true");		
	}
	/* 
	 * Write the "agentList" tag for reactions with agents.
	 */
	protected void reactionListExtension(StringBuffer s, RxnMolecule rxn,
			int indent, int sCount) throws MolExportException {
		
			beginTag(s, "agentList", indent+1);
				s.append(">\n");

				// Each agent is written in component order with its own property container.
				for (int j = 0; j < sCount; j++) {
					Molecule m = rxn.getComponent(RxnMolecule.AGENTS, j);
					appendMolecule0(s, m, m.properties(), indent + 2);
				}

			endTag(s, "agentList", indent+1);

	}

	/**
	 * Molecule tags get absStereo when the molecule's flag is set.
	 */
	protected void extendMoleculeTag(StringBuffer sb, Molecule mol) {
		writeAbsStereo(sb, mol);
	}

	protected void sgroupExtension(StringBuffer sb, Molecule mol,
			HashMap<MolAtom, String> atomHash, int indent) throws MolExportException {
		// write out sgroups only on the outermost level of supatoms
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			Sgroup sg = mol.getSgroup(i);
			// Child S-groups are written nested inside their parent by appendSgroup, so writing
			// only root S-groups here keeps each one from appearing twice.
			if (sg.getParentSgroup() == null)
				appendSgroup(sb, sg, atomHash, indent+1);
		}
	}	

	// any polymer, copolymer, crosslink, graft, modification, SRU
	private boolean isPolymer(int type) {
		return type == 11
				|| type == 5 || type == 6
				|| type == 15
				|| type == 7
				|| type == 2;
	}

	/**
	 * Maps the polymer S-group types to their role names. For type 5 the subtype decides: 1
	 * alternating, 3 block, 2 random, 0 plain copolymer. Any other subtype, and any non-polymer
	 * type, gives null.
	 */
	private String getPolymerGroupName(Sgroup sg) {
		switch (sg.getType()) {
		case 11:
			return "AnyPolymerSgroup";
		case 5:
			if (sg.getSubType() == 1)
				return "AlternatingCopolymerSgroup";
			if (sg.getSubType() == 3)
				return "BlockCopolymerSgroup";
			if (sg.getSubType() == 2)
				return "RandomCopolymerSgroup";
			if (sg.getSubType() == 0)
				return "CopolymerSgroup";
			return null;
		case 6:
			return "CrosslinkSgroup";
		case 15:
			return "GraftSgroup";
		case 7:
			return "ModificationSgroup";
		case 2:
			return "SruSgroup";
		}
		return null;
	}

	// component, generic, mer and monomer Sgroups
	private boolean canHaveCharge(int id) {
		return id == 13 || id == 12
				|| id == 4 || id == 3;
	}

	/**
	 * Writes an S-group as a molecule element: the common attributes and a molID first, then the
	 * part for its type, then its children. The type writers decide whether the start tag is
	 * self-closed.
	 */
	private void appendSgroup(StringBuffer sb, Sgroup sg, HashMap<MolAtom, String> atomHash, int indent)
			throws MolExportException {
		Molecule pmol = sg.getParentMolecule();
		// write mol tag
		beginTag(sb, "molecule", indent);

		writeGeneralAttributes(sg, pmol, sb, indent);
		if (sg.getType() == 0)
			writeSuperatomSgroup((SuperatomSgroup) sg, sb, indent);

		// The molecule counter is shared with the rest of the export, so S-group molIDs go on from
		// the numbers already given out, for example "m4" after three earlier molecules.
		++currentMoleculeCount;
		writeAttr(sb, "molID", "m" + currentMoleculeCount);

		int nchildren = sg.getChildSgroupCount();

		// write atomArray for contracted Sgroups
		if (sg.getType() == 0 && !((Expandable) sg).isExpanded()) {
			writeContractedSuperatomSgroup(sg, sb, indent, sg.getSgroupGraph(),
					atomHash, nchildren);

		} else if (sg.getType() == 1) {
			writeMultipleSgroup((MultipleSgroup) sg, sb, indent, pmol, nchildren);

		} else if (sg.getType() == 10) {
			writeDataSgroup((DataSgroup) sg, sb, indent, atomHash, nchildren);

		} else if (sg.getType() == 13
				|| sg.getType() == 9
				|| sg.getType() == 8
				|| sg.getType() == 12
				|| sg.getType() == 4
				|| sg.getType() == 3) {
			writeSimpleSgroup(sg, pmol, sb, indent,atomHash);

		} else if (isPolymer(sg.getType()) && sg instanceof RepeatingUnitSgroup) {
			writeSruSgroup(sg, sb, indent, pmol, atomHash, nchildren);
		} else if (sg.getType() == 14) {
			writeMulticenterSgroup(sg, sb, indent,atomHash, nchildren);
		} else {
			// Other types write no body; the tag self-closes unless children follow.
			sb.append(nchildren == 0 ? " />\n" : ">\n");
		}

		// The end tag is written here only when children or brackets follow; type writers that
		// self-closed or closed their own element leave nothing open.
		if (nchildren != 0 || sg.getBracketCount() != 0) {
			for (int j = 0; j < sg.getChildSgroupCount(); j++) {
				Sgroup child = sg.getChildSgroup(j);
				appendSgroup(sb, child,atomHash, indent+1);
			}
			endTag(sb, "molecule", indent);
		}
	}

	/**
	 * Writes the contracted superatom's atoms and bonds inside the molecule element. It closes the
	 * element itself only when there are no children, since appendSgroup closes it otherwise.
	 */
	private void writeContractedSuperatomSgroup(Sgroup sg, StringBuffer sb, int indent,
			MoleculeGraph m, HashMap<MolAtom, String> atomHash, int nchildren) {
		sb.append(">\n");
		appendMoleculeGraph(sb, m, sg, atomHash, indent + 1);

		if (nchildren == 0)
			endTag(sb, "molecule", indent);
	}	

	/**
	 * Writes the atom references for the simple S-group kinds (component, formulation, mixture,
	 * generic, mer and monomer, by the roles writeGeneralAttributes gives them), then their
	 * brackets.
	 */
	private void writeSimpleSgroup(Sgroup sg, MoleculeGraph pmol, StringBuffer sb,
			int indent, HashMap<MolAtom, String> atomHash) throws MolExportException {
		sb.append(" ");
		appendAtomRefs(sb, sg,atomHash);
		if (sg.getChildSgroupCount() == 0 && sg.getBracketCount() == 0) {
			// nothing follows, and appendSgroup does not close the element
			sb.append(" />\n");
			return;
		}
		sb.append(">\n");
		appendDisplayInfo(sb, sg, indent+1, pmol.getDocument());
	}

	/**
	 * Writes the id, role, optional title and charge placement shared by all S-groups. The id is
	 * the S-group's one-based place in its parent molecule, for example "sg3" for index 2.
	 */
	private void writeGeneralAttributes(Sgroup sg, Molecule pmol, StringBuffer sb, int indent) {
		// write sgroup id
		int i = pmol.indexOf(sg);
		writeAttr(sb, "id", "sg" + (i + 1));
		// write sgroup role
		String role = "Sgroup";
		// Class checks come before type checks, so superatom, multiple and data S-groups get their
		// class role whatever their type number is.
		if (sg instanceof SuperatomSgroup)
			role = "SuperatomSgroup";
		else if (sg instanceof MultipleSgroup)
			role = "MultipleSgroup";
		else if (sg instanceof DataSgroup)
			role = "DataSgroup";
		else if (sg.getType() == 13)
			role = "ComponentSgroup";
		else if (sg.getType() == 8)
			role = "MixtureSgroup";
		else if (sg.getType() == 9)
			role = "FormulationSgroup";
		else if (isPolymer(sg.getType()))
			role = getPolymerGroupName(sg);
		else if (sg.getType() == 14)
			role = "MulticenterSgroup";
		else if (sg.getType() == 12)
				role = "GenericSgroup";
		 else if(sg.getType() == 4)
				role = "MerSgroup";
		 else if(sg.getType() == 3)
				role = "MonomerSgroup";
		 	
		writeAttr(sb, "role", role, indent);
		String subscript = sg.getSubscript();
		// Data S-groups have no title attribute; their text goes into fieldData.
		if (subscript.length() != 0 && !(sg instanceof DataSgroup))
			writeAttr(sb, "title", subscript, indent);

		if (canHaveCharge(sg.getType())) {
			// Charge location 1 is written as "onAtoms"; any other value is written as
			// "onBracket".
			writeAttr(sb, "charge", sg.getChargeLocation() == 1 ? "onAtoms" : "onBracket", indent);
		} 
	}

	/**
	 * Writes the data S-group's atoms, field description, placement, display settings and data
	 * lines as attributes of the molecule start tag, spread over indented lines.
	 */
	private void writeDataSgroup(DataSgroup dsg, StringBuffer sb, int indent,
			HashMap<MolAtom, String> atomHash, int nchildren) throws MolExportException {
		
		sb.append('\n');
		appendIndentSpaces(sb, indent+1);
		appendAtomRefs(sb, dsg, atomHash);
		sb.append(' ');
		writeAttr(sb, "fieldName", dsg.getFieldName());
		String typeS = "";
		// Field types 1 to 4 become F, N, T and U; any other value writes no fieldType.
		if (dsg.getFieldType() == 1)
			typeS = "F";
		else if (dsg.getFieldType() == 2)
			typeS = "N";
		else if (dsg.getFieldType() == 3)
			typeS = "T";
		else if (dsg.getFieldType() == 4)
			typeS = "U";
		if (typeS.length() > 0)
			writeAttr(sb, "fieldType", typeS);
		String units = dsg.getUnits();
		if (units != null && units.length() > 0)
			writeAttr(sb, "units", units);
		sb.append('\n');
		
		
		appendIndentSpaces(sb, indent+1);
		writeAttr(sb, "x", Double.toString(dsg.getX()));		
		writeAttr(sb, "y", Double.toString(dsg.getY()));

		// Only values that differ from the format's defaults are written: dataDetached appears
		// only as "false", and placement only as "Relative".
		if (!dsg.isDataDetached())
			writeAttr(sb, "dataDetached", "false");
		
		if (!dsg.isAbsolutePlacement())
			writeAttr(sb, "placement", "Relative");
		
		if (dsg.isUnitDisplayed())
			writeAttr(sb, "unitsDisplayed", "Unit displayed");		
		
		
		// Only a positive character count is written; displayedLines is written for any non-zero
		// value.
		int dispChars = dsg.getDisplayedChars();
		if(dispChars > 0)
			writeAttr(sb, "displayedChars", Integer.toString(dispChars));
		if(dsg.getDisplayedLines() != 0)
			writeAttr(sb, "displayedLines", Integer.toString(dsg.getDisplayedLines()));
		
		// A space tag means no tag, so no attribute is written for it.
		if(dsg.getTag() != ' '){
			Character tag = new Character(dsg.getTag());			
			writeAttr(sb, "tag", tag.toString());
		}
		if(dsg.getPos() != 0)
			writeAttr(sb, "pos", Integer.toString(dsg.getPos()));
		
		if (dsg.getQueryCode() != null)
			writeAttr(sb, "queryType", dsg.getQueryCode());
		if (dsg.getQueryOp() != null)
			writeAttr(sb, "queryOp", dsg.getQueryOp());
		if (dsg.getContext() != null)
			writeAttr(sb, "context", dsg.getContext());

		sb.append('\n');
		appendIndentSpaces(sb, indent+1);
		// The first line is written as fieldData, the next ones as fieldData1, fieldData2 and so
		// on; three lines give fieldData, fieldData1 and fieldData2.
		for (int j = 0; j < dsg.getDataLineCount(); j++) {
			String lNoS = (j == 0) ? "" : Integer.toString(j);
			writeAttr(sb, "fieldData" + lNoS, dsg.getDataLine(j));
		}

		// With no children the tag is self-closed. Otherwise it is left open for appendSgroup to
		// add the children and the end tag.
		if (nchildren == 0) {
			sb.append("\n");
			appendIndentSpaces(sb, indent+1);
			sb.append("/>\n");
		} else
			sb.append(">\n");
	}

	/**
	 * Writes the superatom's label attributes. When this superatom and its nearest superatom
	 * ancestor are both in X state 2, it also fills in missing attachment points.
	 */
	private void writeSuperatomSgroup(SuperatomSgroup sg, StringBuffer sb, int indent) {
		// write superatom info
		SgroupAtom supat = sg.getSuperAtom();
		String leftName = supat.getLeftName();
		if (leftName != null)
			writeAttr(sb, "leftName", leftName, indent);
		String rightName = supat.getRightName();
		if (rightName != null)
			writeAttr(sb, "rightName", rightName, indent);

		int labelCenter = supat.getLabelCenter();
		// A label centre of 0 is not written, and -1 is written as "AUTO".
		if(labelCenter != 0)
		{
			if (labelCenter == -1)
				writeAttr(sb, "labelCenter", "AUTO", indent);
			else 
				// warning! even if label_center is set to n/a, this value is exported
				writeAttr(sb, "labelCenter", String.valueOf(labelCenter), indent);
		}

		// if this and its nearest superatom parent are both contracted,
		// fill in missing attachment points while the parent is expanded
		SuperatomSgroup superAtomParent = null;
		// Walks up the parents until the first one of type 0 is found, so non-superatom parents in
		// between are passed over.
		for (Sgroup psg = sg.getParentSgroup(); superAtomParent == null
				&& psg != null; psg = psg.getParentSgroup()) {
			if (psg.getType() == 0)
				superAtomParent = (SuperatomSgroup) psg;
		}
		if (superAtomParent != null) {
			if (sg.getXState() == 2
					&& superAtomParent.getXState() == 2) {
				// The parent is expanded with option 4 before the attachment atoms are updated and
				// contracted again right after, so the parent ends in the same X state it started
				// in.
				superAtomParent.expand(4);
				updateAttachmentPoints(sg.getAttachAtoms());
				superAtomParent.contract(4);
			}
		}

	}

	/**
	 * Gives default attachment numbers only to atoms whose value is still 0. One atom gets 1. Two
	 * different atoms get 1 and 2. The same atom listed twice gets 3, which getAtomAttachmentPoint
	 * writes as "both". Lists of other lengths are left as they are.
	 */
	private void updateAttachmentPoints(MolAtom[] attachAtoms) {
		if (attachAtoms.length == 1) {
			if (attachAtoms[0].getAttach() == 0)
				attachAtoms[0].setAttach(1);
		}
		if (attachAtoms.length == 2) {
			if (attachAtoms[0] == attachAtoms[1]
					&& attachAtoms[0].getAttach() == 0) {
				attachAtoms[0].setAttach(3);
				return;
			}
			if (attachAtoms[0].getAttach() == 0) {
				attachAtoms[0].setAttach(1);
			}
			if (attachAtoms[1].getAttach() == 0) {
				attachAtoms[1].setAttach(2);
			}
		}

	}

	/**
	 * Writes the atoms of the multiple S-group's repeating unit as "a" plus their one-based index
	 * in the parent molecule. For example, indexes 0 and 3 give atomRefs="a1 a4".
	 */
	private void writeMultipleSgroup(MultipleSgroup mulsg, StringBuffer sb, int indent,
			Molecule pmol, int nchildren) throws MolExportException {
		sb.append('\n');
		appendIndentSpaces(sb, indent+1);
		sb.append("atomRefs=\"");
		for (int j = 0; j < mulsg.getRepeatingUnitAtomCount(); j++) {
			MolAtom a = mulsg.getRepeatingUnitAtom(j);
			int k = pmol.indexOf(a);
			// An atom missing from the parent molecule stops the export with a MolExportException,
			// since it could not be referenced.
			if (k < 0)
				throw new MolExportException("invalid Sgroup atom");
			String id = "a" + (k + 1);
			if (j > 0)
				sb.append(' ');
			sb.append(id);
		}
		sb.append("\"");
		// The tag is self-closed only when there are no children and no brackets; otherwise it
		// stays open.
		if (nchildren == 0 && mulsg.getBracketCount() == 0) {
			sb.append("\n");
			appendIndentSpaces(sb, indent+1);
			sb.append("/>\n");
		} else {
			sb.append(">\n");
		}
		// After a self-closed tag the bracket count is 0, so this writes nothing.
		appendDisplayInfo(sb, mulsg, indent+1, pmol.getDocument());
	}	

	/**
	 * Writes a polymer S-group's atoms, its correspondence and bondList references, and its
	 * connectivity, then the brackets.
	 */
	private void writeSruSgroup(Sgroup sg, StringBuffer sb, int indent, Molecule pmol,
			HashMap<MolAtom, String> atomHash, int nchildren) throws MolExportException {
		RepeatingUnitSgroup srusg = (RepeatingUnitSgroup) sg;
		sb.append('\n');
		appendIndentSpaces(sb, indent+1);
		sb.append(" ");
		appendAtomRefs(sb, srusg, atomHash);
		sb.append(' ');

		// Correspondence bonds and bondList bonds are both written as one-based "b" ids within the
		// parent molecule.
		appendRefsList(sb, srusg.getBondConnectionInfo(), "correspondence", pmol);
		sb.append(' ');
		// For a ladder-type polymer the list holds the two head crossing bonds, then the two tail
		// crossing bonds. Otherwise it is null, which appendRefsList writes as bondList="".
		MolBond[] bonds = getBondList(srusg);
		appendRefsList(sb, bonds, "bondList", pmol);

		String superscript = srusg.getSuperscript();
		// Only the first two characters of the superscript go into connect.
		if (superscript != null)
			writeAttr(sb, "connect", superscript.substring(0, 2));

		if (nchildren == 0 && sg.getBracketCount() == 0) {
			sb.append("\n");
			appendIndentSpaces(sb, indent+1);
			sb.append("/>\n");
		} else
			sb.append(">\n");
		appendDisplayInfo(sb, sg, indent+1, pmol.getDocument());
	}

	/**
	 * Writes the atoms of a multicenter S-group and, as center, the id of its central atom; the
	 * element is self-closed only when there are no children.
	 */
	private void writeMulticenterSgroup(Sgroup sg, StringBuffer sb, int indent,
			HashMap<MolAtom, String> atomHash, int nchildren) throws MolExportException {
		MulticenterSgroup msg = (MulticenterSgroup) sg;
		sb.append('\n');
		appendIndentSpaces(sb, indent+1);
		sb.append(" ");
		appendAtomRefs(sb, msg, atomHash);
		sb.append(' ');

		sb.append(" ");
		sb.append("center=\"");
		// An index of 0 is passed so that no leading space comes before the single central atom
		// id.
		appendAtom(sb, msg.getCentralAtom(),atomHash, 0);
		sb.append("\"");
		if (nchildren == 0) {
			sb.append("\n");
			appendIndentSpaces(sb, indent+1);
			sb.append("/>\n");
		} else
			sb.append(">\n");
	}

	/**
	 * Returns the four crossing bonds of a ladder-type polymer, or null for any other repeating
	 * unit.
	 */
	private MolBond[] getBondList(RepeatingUnitSgroup srusg) {
		MolBond[] bonds = null;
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
	 * Writes name="b1 b4 …" from the bonds' indexes in pmol; a null list gives an empty value, and
	 * a bond not in pmol throws.
	 */
	private void appendRefsList(StringBuffer sb, MolBond[] blist, String listName, Molecule pmol)
			throws MolExportException {
		sb.append(listName + "=\"");
		if (blist != null) {
			for (int j = 0; j < blist.length; j++) {
				int k = pmol.indexOf(blist[j]);
				if (k < 0)
					throw new MolExportException("invalid Sgroup bond");
				String id = "b" + (k + 1);
				if (j > 0)
					sb.append(' ');
				sb.append(id);
			}
		}
		sb.append("\"");
	}
	
	/**
	 * Atom ids come from the shared atom map, so they match the ids of the atoms written elsewhere
	 * in the same molecule.
	 */
	private void appendAtomRefs(StringBuffer sb, Sgroup sg, HashMap<MolAtom, String> atomHash) throws MolExportException {
		sb.append("atomRefs=\"");
		for (int j = 0; j < sg.getAtomCount(); j++) {
			MolAtom a = sg.getAtom(j);
			appendAtom(sb, a,atomHash, j);
		}
		sb.append("\"");
	}
	
	/**
	 * Any position after the first gets a leading space, so the ids end up separated by single
	 * spaces.
	 */
	private void appendAtom(StringBuffer sb, MolAtom a, HashMap<MolAtom, String> atomHash, int j)
			throws MolExportException {
		String id = getAtomId(a,atomHash);
		if (j > 0)
			sb.append(' ');
		sb.append(id);
	}

	/**
	 * Brackets are written as graphic objects with index -1, so they get no "o" id.
	 */
	private void appendDisplayInfo(StringBuffer sb, Sgroup sg, int indent, MDocument doc) throws MolExportException {

		ArrayList<MBracket> brackets = sg.getBrackets();
		if (sg.getBracketCount() != 0)
			for (int i = 0; i < brackets.size(); i++)
				appendMObject(sb, doc, brackets.get(i), -1, indent);
	}	

	/**
	 * Writes the Marvin-only attributes of one atom in the single-atom form. Each attribute is
	 * written only when its value differs from the default, unlike the array form, which writes a
	 * value for every atom.
	 */
	protected void writeAtomExtensions(MoleculeGraph molg, StringBuffer sb, int indent,
			Sgroup psg, int i, HashMap<MolAtom, String> atomHash) {
		MolAtom a = molg.getAtom(i);
		int valence = a.getValenceProp();
		int residueType = a.getResidueType();
		int residueId = a.getResidueSeq();
		int residueAtomId = a.getResidueAtomId();
		int mrvAtomMap = a.getAtomMap();
		int reactionStereo = a.getReactionStereo();
		int mrvStereoGroup = a.getStereoGroupType();
		boolean mrvSpecIsoSym = a.isSpecIsotopeSymbolPreferred();
		
		// hydrogenCount is the implicit (non-query) count plus the explicit count; for example 2
		// implicit and 1 explicit give "3".
		if(isImplicitHcountImportant(a))
    	{
    	    int h = a.getNonQueryImplicitHcount()+a.getExplicitHcount();
    	    writeAttr(sb, "hydrogenCount", String.valueOf(h));    	
    	}					
			
		if (valence != -1)
			writeAttr(sb, "mrvValence", String.valueOf(valence), indent);

		// Residue symbols that cannot be found are written as "UNK" plus the type number, for
		// example "UNK42". The residue id gets an "r" prefix.
		if (residueType != 0 || residueId != 0 || residueAtomId != 0) {
			String sym = MolAtom.residueSymbolOf(residueType);
			if (sym == null)
				sym = "UNK" + residueType;
			writeAttr(sb, "residueType", sym, indent);
			writeAttr(sb, "residueId", "r" + residueId, indent);
			if (residueAtomId != 0) {
				String v = ResidueInfo.getAtomName(residueType, residueAtomId);
				if (v == null)
					v = String.valueOf(residueAtomId);
				writeAttr(sb, "residueAtomName", v, indent);
			}
		}
		// The molecule whose S-groups are searched is the enclosing S-group's parent when there is
		// one, otherwise molg itself if it is a Molecule.
		Molecule mol = (psg != null) ? psg.getParentMolecule()
				: ((molg instanceof Molecule) ? (Molecule) molg : null);
		Sgroup sg = (mol != null) ? mol.findSgroupOf(a) : null;
		// An atom that belongs only to the S-group being written needs no sgroupRef, since it is
		// already inside that element.
		if (sg != null && sg != psg) {
			writeAttr(sb, "sgroupRef", getAtomSgroupRef(sg, mol), indent);
		}

		if (mrvAtomMap != 0) {
			writeAttr(sb, "mrvMap", String.valueOf(mrvAtomMap), indent);
		}

		if (reactionStereo != 0) {
			writeAttr(sb, "reactionStereo", getAtomRxnStereo(reactionStereo), indent);
		}

		if (mrvStereoGroup != 0) {
		    	writeAttr(sb, "mrvStereoGroup", getAtomStereoGroup(a), indent);
		}

		if (mrvSpecIsoSym) {
		    	writeAttr(sb, "mrvSpecIsotopeSymbolPreferred", "1", indent);
		}

		if (a.getRadical() != 0)
			writeAttr(sb, "radical", getAtomRadical(a), indent);

		if (a.getElectronProp() > 0)
			writeAttr(sb, "lonePair",
					String.valueOf(a.getElectronProp()), indent);

		// 134: R-group atom
		if (a.getAtno() == 134)
			writeAttr(sb, "rgroupRef", getAtomRgroupRef(a), indent);

		// A stored attachment value is written to both attributes; for example 3 gives "both" in
		// each.
		if (a.getAttach() != 0) {
			writeAttr(sb, "attachmentPoint", getAtomAttachmentPoint(a), indent);
			writeAttr(sb, "sgroupAttachmentPoint", getAtomAttachmentPoint(a), indent);
		}
		
		// With no stored value, a neighbouring atom of number 138 sets attachmentPoint from the
		// converter, and sgroupAttachmentPoint is written as "0".
		if(hasRgroupAttachmentPoint(a)) {
		    // we have 138 attached to the atom
		    if(a.getAttach() == 0) {
			writeAttr(sb, "attachmentPoint", getAttachmentPointString(a), indent);
			writeAttr(sb, "sgroupAttachmentPoint", "0", indent);
		    }
		}

		if (isQuery(a))
			writeAttr(sb, "mrvQueryProps", getAtomQueryProps(a), indent);
		
		// 136: pseudo atom
		if (a.getAtno() != 136 && a.getAliasstr() != null)
			writeEscapedAttr(sb, "mrvAlias", getAtomAlias(a, false), indent);
		// The extra-label set number is written only alongside an extra label and only when it is
		// not 0.
		if (a.getAtno() != 136 && a.getExtraLabel() != null) {
			writeEscapedAttr(sb, "mrvExtraLabel", getAtomExtraLabel(a, false), indent);
			if(a.getExtraLabelSetSeq() != 0)
				writeEscapedAttr(sb, "mrvSetExtraLabelSeq", String.valueOf(a.getExtraLabelSetSeq()), indent);
		}
		if (a.getAtno() == 136)
			writeEscapedAttr(sb, "mrvPseudo", getPseudoAtomName(a, false), indent);

		if(a.getSetSeq() != 0)
				writeEscapedAttr(sb, "mrvSetSeq", String.valueOf(a.getSetSeq()), indent);

		// Repetition and outer-atom attributes are written together whenever either bound differs
		// from 1.
		if ((a.getMinRepetitions() != 1) || (a.getMaxRepetitions() != 1))	{
			writeAttr(sb, "mrvLinkNodeRep", getRepetitions(a), indent);
			writeAttr(sb, "mrvLinkNodeOut", getLinkNodeOutAtoms(a,atomHash), indent);
		}
	}

	/**
	 * An R-group attachment value of 3 is written as "both"; any other value is written as its
	 * number.
	 */
	private String getAttachmentPointString(MolAtom a) {
		int apo = AttachmentConverter.getRgroupAttachmentPoint(a, null);
		return apo == 3 ? "both" : String.valueOf(apo);
	}

	/**
	 * Writes the atom-array form of the Marvin-only attributes: one space-separated list per
	 * attribute, with one token per atom in atom order. A list is written only if at least one
	 * atom has a value for it.
	 */
	protected void extendAtomArrayAttributes(MoleculeGraph molg, StringBuffer sb,
			int indent, Sgroup psg, HashMap<MolAtom, String> atomHash) {
		boolean hasValenceProp = false;
		boolean hasResidue = false;
		boolean hasMap = false;
		boolean hasRxnStereo = false;
		boolean hasStereoGroup = false;
		boolean hasSpecIsoSym = false;
		boolean hasRadical = false;
		boolean hasLonePair = false;
		boolean hasRgroupRef = false;
		boolean hasSgroupAttach = false;
		boolean hasAttach = false;
		boolean hasQuery = false;
		boolean hasAlias = false;
		boolean hasExtraLabel = false;
		boolean hasPseudo = false;
		boolean hasSetSeq = false;
		boolean hasRepetitions = false;
		boolean hasExtraLabelSetSeq = false;

		// First pass: OR-ing each atom's test into the flags decides which lists will be needed,
		// so the second part can write whole lists.
		int na = molg.getAtomCount();
		for (int i = 0; i < na; i++) {
			MolAtom a = molg.getAtom(i);
			int atno = a.getAtno();
			boolean pseudo = atno == 136;

			hasValenceProp |= (a.getValenceProp() >= 0);
			hasResidue |= (a.getResidueType() != 0 || a.getResidueSeq() != 0);
			hasMap |= (a.getAtomMap() != 0);
			hasRxnStereo |= (a.getReactionStereo() != 0);
			hasStereoGroup |= (a.getStereoGroupType() != 0);
			hasSpecIsoSym |= a.isSpecIsotopeSymbolPreferred();
			hasRadical |= (a.getRadical() != 0);
			hasLonePair |= (a.getElectronProp() > 0);
			hasRgroupRef |= (atno == 134);
			hasSgroupAttach |= (a.getAttach() != 0);
			hasAttach |= (a.getAttach() != 0 || hasRgroupAttachmentPoint(a));
			hasQuery |= isQuery(a);
			hasAlias |= (!pseudo && a.getAliasstr() != null);
			hasExtraLabel |= (a.getExtraLabel() != null);
			hasPseudo |= pseudo;
			hasSetSeq |= a.getSetSeq() != 0;
			hasExtraLabelSetSeq |= a.getExtraLabelSetSeq() != 0;
			hasRepetitions |= ((a.getMinRepetitions() != 1) || (a.getMaxRepetitions() != 1));
		}
		// Inside an S-group the reference list is needed only if it has child S-groups. At top
		// level it is needed if any atom belongs to an S-group.
		boolean hasSgroupRef = psg != null && psg.getChildSgroupCount() != 0;
		if (psg == null && (molg instanceof Molecule)) {
			Molecule m = (Molecule) molg;
			for (int i = 0; i < na; i++) {
				MolAtom a = m.getAtom(i);
				hasSgroupRef |= (m.findSgroupOf(a) != null);
			}
		}
		// Atoms without a valence property are written as "-"; for example values -1, 2 and -1
		// give mrvValence="- 2 -".
		if (hasValenceProp) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("mrvValence=\"");
			for (int j = 0; j < na; j++) {
				MolAtom a = molg.getAtom(j);
				int v = a.getValenceProp();
				if (j > 0)
					sb.append(' ');
				if (v < 0)
					sb.append('-');
				else
					sb.append(v);
			}
			sb.append('"');
		}
		// When residues are present, three lists are written together, each with an entry for
		// every atom: type, id and atom name.
		if (hasResidue) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("residueType=\"");
			for (int j = 0; j < na; j++) {
				MolAtom a = molg.getAtom(j);
				int residueType = a.getResidueType();
				String sym = Molecule.residueSymbolOf(residueType);
				if (sym == null)
					sym = "UNK" + residueType;
				if (j > 0)
					sb.append(' ');
				sb.append(sym);
			}
			sb.append("\"\n");
			
			appendIndentSpaces(sb, indent);
			sb.append("residueId=\"");
			for (int j = 0; j < na; j++) {
				MolAtom a = molg.getAtom(j);
				int r = a.getResidueSeq();
				if (j > 0)
					sb.append(' ');
				sb.append('r');
				sb.append(r);
			}
			sb.append("\"\n");
			
			appendIndentSpaces(sb, indent);
			sb.append("residueAtomName=\"");
			for (int j = 0; j < na; j++) {
				MolAtom a = molg.getAtom(j);
				int r = a.getResidueAtomId();
				if (j > 0)
					sb.append(' ');
				// An atom with residue atom id 0 is written as "0". Otherwise its name from
				// ResidueInfo is used, or the number when no name is found.
				if (r != 0) {
					int t = a.getResidueType();
					String v = ResidueInfo.getAtomName(t, r);
					if (v == null)
						v = String.valueOf(r);
					sb.append(v);
				} else
					sb.append('0');
			}
			sb.append('"');

		}
		if (hasMap) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("mrvMap=\"");
			for (int j = 0; j < na; j++) {
				int map = molg.getAtom(j).getAtomMap();
				if (j > 0)
					sb.append(' ');
				sb.append(map);
			}
			sb.append('"');
		}
		if (hasRxnStereo) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("reactionStereo=\"");
			for (int j = 0; j < na; j++) {
				int r = molg.getAtom(j).getReactionStereo();
				if (j > 0)
					sb.append(' ');
				sb.append(getAtomRxnStereo(r));
			}
			sb.append('"');
		}
		if (hasStereoGroup) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("mrvStereoGroup=\"");
			for (int j = 0; j < na; j++) {
				if (j > 0)
					sb.append(' ');
				sb.append(getAtomStereoGroup(molg.getAtom(j)));
			}
			sb.append('"');
		}

		if (hasSpecIsoSym) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("mrvSpecIsotopeSymbolPreferred=\"");
			for (int j = 0; j < na; j++) {
				if (j > 0)
					sb.append(' ');
				sb.append(getSpecIsotopeSymbolPreferred(molg.getAtom(j)));
			}
			sb.append('"');
		}

		if (hasRadical) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("radical=\"");
			for (int j = 0; j < na; j++) {
				if (j > 0)
					sb.append(' ');
				sb.append(getAtomRadical(molg.getAtom(j)));
			}
			sb.append('"');
		}
		if (hasLonePair) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("lonePair=\"");
			for (int j = 0; j < na; j++) {
				if (j > 0)
					sb.append(' ');
				// Atoms with no positive electron property are written as 0.
				sb.append(String.valueOf(molg.getAtom(j).getElectronProp() > 0 ? molg
						.getAtom(j).getElectronProp() : 0));
			}
			sb.append('"');
		}
		if (hasRgroupRef) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("rgroupRef=\"");
			for (int j = 0; j < na; j++) {
				if (j > 0)
					sb.append(' ');
				sb.append(getAtomRgroupRef(molg.getAtom(j)));
			}
			sb.append('"');
		}
		if (hasSgroupRef) {
			Molecule m = (psg != null) ? psg.getParentMolecule() : (Molecule) molg;
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("sgroupRef=\"");
			for (int j = 0; j < na; j++) {
				MolAtom a = molg.getAtom(j);
				if (j > 0)
					sb.append(' ');
				// At top level each atom's own S-group is written, or "0" when it has none. Inside
				// an S-group, atoms of that same S-group are written as "0".
				if (psg == null) {
					sb.append(getAtomSgroupRef(m.findSgroupOf(a), m));
				} else {
					Sgroup sg = psg.getParentMolecule().findSgroupOf(a);
					if (sg != null && sg != psg) {
						sb.append(getAtomSgroupRef(sg, m));
					} else
						sb.append('0');
				}
			}
			sb.append('"');
		}
		// Atoms with no stored attachment value fall back to the R-group attachment point string,
		// so atoms next to a 138 atom still get a value.
		if (hasAttach) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("attachmentPoint=\"");
			for (int j = 0; j < na; j++) {
				if (j > 0)
					sb.append(' ');
				if (molg.getAtom(j).getAttach() != 0)
					sb.append(getAtomAttachmentPoint(molg.getAtom(j)));
				else
				{
				    // maybe we have a 138
				    sb.append(getAttachmentPointString(molg.getAtom(j)));
				}
			}
			sb.append('"');
		}
		
		// This list uses only the stored attachment value, with "0" for every other atom, so an
		// R-group-only attachment shows in attachmentPoint but not here.
		if (hasAttach) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("sgroupAttachmentPoint=\"");
			
			for (int j = 0; j < na; j++) {
				if (j > 0)
					sb.append(' ');
				if (molg.getAtom(j).getAttach() != 0) {
					sb.append(getAtomAttachmentPoint(molg.getAtom(j)));
				} else {
					sb.append("0");
				}
					
			}
			sb.append('"');
		}
		
		if (hasQuery) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("mrvQueryProps=\"");
			for (int j = 0; j < na; j++) {
				if (j > 0)
					sb.append(' ');
				sb.append(getAtomQueryProps(molg.getAtom(j)));
			}
			sb.append('"');
		}
		if (hasAlias) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("mrvAlias=\"");
			for (int j = 0; j < na; j++) {
				if (j > 0)
					sb.append(' ');
				// true is passed so that whitespace is escaped and a value cannot split into two
				// tokens of the space-separated list.
				sb.append(getAtomAlias(molg.getAtom(j), true));
			}
			sb.append('"');
		}
		if (hasExtraLabel) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("mrvExtraLabel=\"");
			for (int j = 0; j < na; j++) {
				if (j > 0)
					sb.append(' ');
				sb.append(getAtomExtraLabel(molg.getAtom(j), true));
			}
			sb.append('"');
		}
		
		if (hasExtraLabelSetSeq) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("mrvSetExtraLabelSeq=\"");
			for (int j = 0; j < na; j++) {
				if (j > 0)
					sb.append(' ');
				sb.append(molg.getAtom(j).getExtraLabelSetSeq());
			}
			sb.append('"');
		}
		if (hasPseudo) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("mrvPseudo=\"");
			for (int j = 0; j < na; j++) {
				if (j > 0)
					sb.append(' ');
				sb.append(getPseudoAtomName(molg.getAtom(j), true));
			}
			sb.append('"');
		}
		
		if (hasSetSeq) {			
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("mrvSetSeq=\"");							
			for (int j = 0; j < na; j++) {
				if (j > 0)
					sb.append(' ');
				sb.append(molg.getAtom(j).getSetSeq());					  
			}
			sb.append('"');			
		}

		// Both link-node lists are written together, so readers get repetitions and outer atoms
		// for the same atoms.
		if(hasRepetitions) {
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("mrvLinkNodeRep=\"");							
			for (int j = 0; j < na; j++) {
				MolAtom a = molg.getAtom(j);
				if (j > 0)
					sb.append(' ');
				sb.append(getRepetitions(a));				
			}
			sb.append('"');			
			
			sb.append('\n');
			appendIndentSpaces(sb, indent);
			sb.append("mrvLinkNodeOut=\"");							
			for (int j = 0; j < na; j++) {
				MolAtom a = molg.getAtom(j);
				if (j > 0)
					sb.append(' ');
				sb.append(getLinkNodeOutAtoms(a,atomHash));				
			}
			sb.append('"');			
	}
	}

	// 138: R-group attachment point atom
	private boolean hasRgroupAttachmentPoint(MolAtom atom) {
	    // True when any neighbour has atom number 138, the R-group attachment point atom.
	    for(int i=0; i<atom.getBondCount(); i++) {
		if(atom.getLigand(i).getAtno() == 138)
		    return true;
	    }
	    return false;
	}

	/**
	 * Joins the ids of up to two outer atoms of a link node with a comma. Entries that are -1 or
	 * not below the bond count are skipped, and "-" is written when none are left.
	 */
	private static String getLinkNodeOutAtoms(MolAtom a, HashMap<MolAtom, String> atomHash) {
		StringBuffer sb = new StringBuffer();
		int written = 0;
		for(int i=0;i<2;i++) {
			int outerIdx = a.getLinkNodeOuterAtom(i);			
			if(outerIdx != -1 && outerIdx < a.getBondCount()) {
				MolAtom outer = a.getLigand(outerIdx);
				String ref = getAtomId(outer,atomHash);
				if(written>0) sb.append(",");
				sb.append(ref);
				written++;
			}			
		}
		if(written == 0) sb.append("-");
		return sb.toString();
	}	

	/**
	 * Reaction stereo 1 is written as "Inv", 2 as "Ret", and any other value as "0".
	 */
	private static String getAtomRxnStereo(int r) {
		 if (r == 1) {
	            return "Inv";
	        } else if (r == 2) {
	            return "Ret";
	        }
		 return "0";
	}

	/**
	 * Group type 1 is written as "abs", 3 as "and" plus the group number, and 2 as "or" plus the
	 * number; for example type 3 with number 2 gives "and2". Other types give "0".
	 */
	private static String getAtomStereoGroup(MolAtom a) {
		int g = a.getStereoGroupType();
		if (g == 1) {
			return "abs";
		} else if (g == 3) {
			return "and" + a.getStereoGroupNumber();
		} else if (g == 2) {
			return "or" + a.getStereoGroupNumber();
		}
		return "0";
	}

	private static String getSpecIsotopeSymbolPreferred(MolAtom a) {
		return a.isSpecIsotopeSymbolPreferred() ? "1" : "0";
	}

	
	/**
	 * Named radical codes are written as words; any other code is written as its number, so 0
	 * gives "0".
	 */
	private static String getAtomRadical(MolAtom a) {
		 	int r = a.getRadical();
	         if (r == 1) {		
	            return "monovalent";
	        } else if (r == 2) {
	            return "divalent";
	        } else if (r == 6) {
	            return "divalent1";
		 } else if (r == 10) {
		    return "divalent3";
		 } else if (r == 3) {
	            return "trivalent";
		 } else if (r == 7) {
		    return "trivalent2";
		 } else if (r == 11) {
			return "trivalent4";			
	        }
		 return String.valueOf(r);
	}

	/**
	 * Only R-group atoms (134) carry their R-group number; all other atoms give "0".
	 */
	private static String getAtomRgroupRef(MolAtom a) {
		if (a.getAtno() == 134) {
			return String.valueOf(a.getRgroup());
		}
		return "0";
	}

	/**
	 * Gives the same "sg" id that writeGeneralAttributes writes for the S-group, for example "sg2"
	 * for index 1; null gives "0".
	 */
	private static String getAtomSgroupRef(Sgroup sg, Molecule m) {
		if (sg != null) {
			int k = m.indexOf(sg);
			return "sg" + (k + 1);
		}
		return "0";
	}

	/**
	 * Attachment value 3 is written as "both", any other value as its number.
	 */
	private static String getAtomAttachmentPoint(MolAtom a) {
		int r = a.getAttach();
		if (r == 3)
			return "both";
		return String.valueOf(r);
	}

	/**
	 * R-group atoms are not treated as query atoms on their flag alone; any atom with an integer
	 * query property other than "str" counts as one.
	 */
	private static boolean isQuery(MolAtom a) {
		return (a.isQuery() && a.getAtno() != 134) || hasIntegerAttribute(a);
	}

	/**
	 * True when some query property other than "str" holds an Integer.
	 */
	private static boolean hasIntegerAttribute(MolAtom a) {
		String[] qpropNames = a.getQPropNames();
		for (String key : qpropNames){
			if (!key.equals("str")) {
				Object o = a.getQProp(key);
				if (o instanceof Integer)
					return true;
			}
		}
		return false;
		
	    }

	/**
	 * Builds the query text: an atom-list, Q or A prefix, then ";"-separated integer properties,
	 * then "str:" and the query string. Because the prefix is not followed by ";", an A atom with
	 * rb -2 and s 3 gives "A:rb*;s3". If nothing was found the result is "0".
	 */
	private static String getAtomQueryProps(MolAtom a) {
		if (isQuery(a)) {
			StringBuffer sb = new StringBuffer();
			boolean found = false;
			int z = a.getAtno();
			// 128: atom list, 129: negated atom list
			if (z == 128 || z == 129) {
				// An atom list puts a separator before each element symbol: "," for a plain list,
				// as in "L,X,Y:", and "!" for a negated list, as in "L!X!Y:".
				sb.append("L");
				int list[] = a.getList();
				if (list != null) {
					for (int i = 0; i < list.length; i++) {
						sb.append(z == 128 ? ',' : '!');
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
				// rb and s are read as ints, and -2 is written as "*".
				if (((key.equals("rb")) || (key.equals("s"))))
					{
						if (foundprop)
							sb.append(';');
						sb.append(key);
						int i = a.getQPropAsInt(key);
						if (i == -2)
							sb.append('*');
						else
							sb.append(i);
						foundprop = true;
						found = true;
					}
				else if (!key.equals("str")) {

					Object o = a.getQProp(key);
					if (o instanceof Integer) {
						int i = (Integer) o;
						if (foundprop)
							sb.append(';');
						sb.append(key);
						sb.append(i);
						foundprop = true;
						found = true;
					}
				}
			}
			// The query string comes last and is separated by ";" only when properties came before
			// it.
			String querystr = a.getQuerystr();
			if (querystr != null) {
				if (foundprop)
					sb.append(';');
				sb.append("str:");
				sb.append(querystr);
				found = true;
			}
			if (found)
				return sb.toString();
		}
		return "0";
	}

	private static String getAtomAlias(MolAtom a, boolean escapews) {
		return getEscapedProperty(a.getAliasstr(), escapews);
	}

	private static String getAtomExtraLabel(MolAtom a, boolean escapews) {
		return getEscapedProperty(a.getExtraLabel(), escapews);
	}

	/**
	 * "0", "" and "." are reserved placeholders in the atom arrays, so a real value equal to one
	 * of them is escaped. For example, "0" becomes "&#48;" and "" becomes ".".
	 */
	private static String getEscapedProperty(String s, boolean escapews) {
		if (s == null)
			return "0";
		if (s.equals("0"))
			return "&#48;";
		if (s.equals(""))
			return ".";
		if (s.equals("."))
			return "&#46;";
		// Any other value is escaped by appendEscapedString, with whitespace escaped only when
		// escapews is true.
		StringBuffer sb = new StringBuffer();
		appendEscapedString(sb, s, escapews);
		return sb.toString();
	}
	
	/**
	 * Only pseudo atoms (136) give a name; for all others the alias is ignored and "0" is
	 * returned. The placeholder values are written as literal backslash-u escapes rather than XML
	 * character references.
	 */
	private static String getPseudoAtomName(MolAtom a, boolean escapews) {
		String s = (a.getAtno() == 136) ? a.getAliasstr(): null;
		
		if (s == null)
			return "0";
		if (s.equals("0"))
			return "\\u0030";
		if (s.equals(""))
			return ".";
		if (s.equals("."))
			return "\\u002e";

		s = s.replaceAll(" ", "\\\\u0020");
		
		StringBuffer sb = new StringBuffer();
		appendEscapedString(sb, s, escapews);
		return sb.toString();
	}

	/**
	 * A minimum of 1 is left out: bounds 1 and 3 give "3", while 2 and 4 give "2-4".
	 */
	private static String getRepetitions(MolAtom a) {
		StringBuffer sb = new StringBuffer();
		int min = a.getMinRepetitions();
		if(min != 1) {
			sb.append(min);
			sb.append('-');
		}
		
		sb.append(a.getMaxRepetitions());
		
		return sb.toString();
	}	

	/**
	 * queryType is always written; mrvQueryProps is added only for a QueryBond that has a query
	 * string.
	 */
	protected void writeBondExtension0(StringBuffer sb, int indent, MolBond b, String sq) {
		writeAttr(sb, "queryType", sq, indent);
		if (b instanceof QueryBond) {
			String s = getBondQueryProps(b);
			if (!s.equals("0")) {
				writeAttr(sb, "mrvQueryProps", s, indent);
			}
		}
	}

	/**
	 * A bond's query text is just "str:" plus its query string, or "0" when it has none.
	 */
	private static String getBondQueryProps(MolBond b) {		
		String querystr = b.getQuerystr();				
		if (querystr != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("str:");
			sb.append(querystr);			
			return sb.toString();
		}
		return "0";
	}
	
	/**
	 * Reads the bond flags: topology from bits 10 and 11, a set number from bits 24 to 29, bold
	 * and hashed display, and reacting-centre bits 12 to 15.
	 */
	protected void writeBondExtension1(StringBuffer sb, MolBond b) {
		int flags = b.getFlags();
		// ring/chain topology bits
		int topo = flags & 0xc00;
		// Only 1024 (0x400) is written as "ring"; the other non-zero values, 2048 and 3072, are
		// written as "chain".
		if (topo != 0)
			writeAttr(sb, "topology", topo == 1024 ? "ring" : "chain");
		// Six bits give set numbers 0 to 63; for example flags 0x05000400 give set 5 and ring
		// topology.
		int setseq = (flags >>> 24) & 0x3f;
		if (setseq != 0)
			writeAttr(sb, "mrvSetSeq", String.valueOf(setseq));
		if(b.isBold())
			writeAttr(sb, "mrvBold", String.valueOf(true));
		if(b.isHashed())
			writeAttr(sb, "mrvHashed", String.valueOf(true));
		
		// reacting center bits
		int rcFlags = flags & 0xf000;
		// Each of the listed bit patterns maps to one output code. Any other non-zero pattern, for
		// example 28672 (0x7000), is written as "0".
		if(rcFlags != 0) {
			String rcValue = "0";
			switch (rcFlags) {
				case 4096:
				    rcValue = "1";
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
				case 24576:				    
			    	    rcValue = "2";
			    	    break;
			}
			writeAttr(sb, "mrvReactingCenter", rcValue);
		}
	}

	/**
	 * Returns m's zero-based place in main, or -1 if m is not part of main. Reaction components
	 * are counted in REACTION_LIST_IDS order. An R-group molecule counts its root first (or the
	 * root's reaction components), then its R-group members in order. A plain graph is 0 only when
	 * it is m itself.
	 */
	protected static int getMoleculeId(MoleculeGraph main, MoleculeGraph m) {
	    	int count = 0;
		if (main instanceof RxnMolecule) {			
			RxnMolecule rxn = (RxnMolecule) main;
			for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
				int f = REACTION_LIST_IDS[i];
				int n = rxn.getComponentCount(f);
				for (int j = 0; j < n; j++) {
					Molecule mj = rxn.getComponent(f, j);
					if (mj == m)						
				    		return count;
					count++;				
				}
			}
		} else if (main instanceof RgMolecule) {
			RgMolecule rgmol = (RgMolecule) main;
			Molecule root = rgmol.getRoot();
			if (root == m)
		    		return count;

			if (root instanceof RxnMolecule) {
				RxnMolecule rxn = (RxnMolecule) root;
				// The count is still 0 here, so the index inside the root reaction is also the
				// index inside the R-group molecule.
				int i = getMoleculeId(root, m);
				if(i >= 0)
					return i;

			    	// A reaction root uses as many numbers as it has components; a plain root uses
			    	// one.
			    	count += countMolecules(rxn);
			} else
				count++;
			
			// Members are numbered one after another across all R-group definitions; for example a
			// plain root with definitions of 2 and 1 members numbers those members 1, 2 and 3.
			for (int i = 0; i < rgmol.getRgroupCount(); i++) {
				for (int j = 0; j < rgmol.getRgroupMemberCount(i); j++) {
					Molecule rg = rgmol.getRgroupMember(i, j);
					if (rg == m)
				    		return count;					
					count++;
				}
			}			
		} else if(main == m) {
		
			return 0;		
		}
		return -1;
	}
	
	/**
	 * Counts the molecules getMoleculeId can number. A plain molecule, and a non-reaction R-group
	 * root, count as 1, as getMoleculeId numbers them.
	 */
	protected static int countMolecules(MoleculeGraph main) {
		int count = 0;

		if (main instanceof RxnMolecule) {
			RxnMolecule rxn = (RxnMolecule) main;
			for (int i = 0; i < REACTION_LIST_IDS.length; i++) {
				int f = REACTION_LIST_IDS[i];
                count += rxn.getComponentCount(f);                				
			}
		} else if (main instanceof RgMolecule) {
			RgMolecule rgmol = (RgMolecule) main;
			Molecule root = rgmol.getRoot();			

			// A reaction root adds all its components, in line with the numbering getMoleculeId
			// gives it.
			if (root instanceof RxnMolecule) {				
			    	count += countMolecules(root);
			} else
				count++;
			
			for (int i = 0; i < rgmol.getRgroupCount(); i++) {
			    	count += rgmol.getRgroupMemberCount(i);									
			}			
		} else
			count++;
		return count;
	}

	protected Molecule expandBeforeWrite(Molecule mol) {
		return null;
	}

	protected String getMolIDString() {
		return "molID";
	}	

	/**
	 * Returns the parent's closing text, or null instead of an empty string when there is none.
	 */
	public Object close() throws MolExportException {
		StringBuffer sb = new StringBuffer();
		String s = (String) super.close();
		if (s != null)
			sb.append(s);
		return sb.length() != 0 ? sb.toString() : null;
	}

	/**
	 * Must be called before open for the settings to be written in the MHead block.
	 */
	public void setGlobalGUIProperties(MPropertyContainer ggp) {
		globalGUIProperties = ggp;
	}
	
	public MPropertyContainer getGlobalGUIProperties() { return globalGUIProperties; }

	/**
	 * Writes the reaction arrow as a self-closing element. When the step has an arrow, its type
	 * and the coordinates of its first two points are added, with z values only for 3D steps.
	 * Without an arrow the element has no attributes.
	 */
	public void appendArrow(StringBuffer s, RxnMolecule step, int indent) throws MolExportException {
		beginTag(s, "arrow", indent);		
		MPolyline arrow = step.getItsArrow();			
		if (arrow != null) {
			String type = step.getReactionArrowTypeName();
			writeAttr(s, "type", type);
			MPoint[] aPoints = arrow.getPoints();
			DPoint3 loc1 = aPoints[0].getLocation(), 
			        loc2 = aPoints[1].getLocation();
					
			writeAttr(s, "x1", String.valueOf(loc1.x));
			writeAttr(s, "y1", String.valueOf(loc1.y));
			if (step.getDim() == 3) {
				writeAttr(s, "z1", String.valueOf(loc1.z));
			}
			writeAttr(s, "x2", String.valueOf(loc2.x));
			writeAttr(s, "y2", String.valueOf(loc2.y));
			if (step.getDim() == 3) {
				writeAttr(s, "z2", String.valueOf(loc2.z));
			}			
		}
		s.append(" />\n");
	}
	
	/**
	 * Writes one atomBicycloStereo element per descriptor, with the connection atom and the low
	 * and high bridge atoms as attributes and the stereo word in quotes as text, for example
	 * "lower".
	 */
	@Override
	protected void writeBicycloStereoInformation(StringBuffer sb, MolAtom a, int indent, HashMap<MolAtom, String> atomHash, MoleculeGraph molg) {		
		BicycloStereoDescriptor[] descriptors = a.getBicycloStereo();
		
		for (BicycloStereoDescriptor descriptor : descriptors) {
		    beginTag(sb, "atomBicycloStereo",indent); 

		    writeAttr(sb, "connectionAtom", getAtomId(descriptor.getConnectionAtom(),atomHash), indent);

		    writeAttr(sb, "lowBridge", getAtomIndexRefs(descriptor.getLowBridgeAtoms(),molg,atomHash), indent);

		    writeAttr(sb, "highBridge", getAtomIndexRefs(descriptor.getHighBridgeAtoms(),molg,atomHash), indent);

		    sb.append('>');
		    sb.append('"');
		    sb.append(getStereoString(descriptor.getStereoValue()));
		    sb.append('"');
		    endTag(sb, "atomBicycloStereo",0);	
		}      	       
	}	
	
	/**
	 * Stereo value 6 gives "either", 5 "lower" and 4 "higher"; any other value gives an empty
	 * string.
	 */
	protected String getStereoString(int stereoValue) {
	    if(stereoValue == 6) return "either";
	    if(stereoValue == 5) return "lower";
	    if(stereoValue == 4) return "higher";
	    return "";
	}

	/**
	 * True only for a non-null graph whose dimension is 0 and for an atom with at least one
	 * bicyclo stereo descriptor.
	 */
	@Override
	protected boolean hasBicycloStereoInformation(MolAtom atom, MoleculeGraph molg) {
	    if(molg == null) return false;
	    
	    if(atom.getBicycloStereo() == null) return false;
	    
	    return (atom.getBicycloStereo().length > 0) && (molg.getDim() == 0);	    
	}

	/**
	 * R-group attachment point atoms (138) get their attachment order, and R-group atoms (134) get
	 * the ids of their ligands as ligandOrder.
	 */
	@Override
	protected void writeRGroupAttachmentPointInformation(MolAtom a,
		StringBuffer sb, int indent, MoleculeGraph molg,
		HashMap<MolAtom, String> atomHash) {
	    
	    if(a.getAtno() == 138)
		writeAttr(sb, "attachmentOrder", String.valueOf(a.getRgroupAttachmentPointOrder()), indent);
	    
	    if(a.getAtno() == 134) {
		writeAttr(sb, "ligandOrder", getAtomIndexRefs(a,molg,atomHash), indent);
	    }
	}
}
