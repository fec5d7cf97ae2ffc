/*
 * Holds two lists of abbreviation-to-group definitions, one for abbreviations and one for amino
 * acids, filled from comma-separated text, from an XML element, or from the full defaults. Lookups
 * go through static default lists that are built on first use and shared by all instances:
 * abbreviations come from a bundled resource via readGroupDefinitions, and amino acids come from
 * AminoAcidSource. Both loaders rewrite each atom's query properties so that an attachment point
 * counts as one extra connection, then clear the attachment marks.
 */
package beldetia.reaction;

import beldetia.checkers.StructureCheckerHelper;
import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.peptide.AminoAcidSource;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

/**
 * This class contains abbreviations and the corresponding groups.
 */
public class GroupList implements Serializable {

	private static final long serialVersionUID = 7511499720792606114L;

	/**
	 * The accessors hand out and take these lists as-is, so callers share them with this object.
	 */
	private List<GroupDefinition> abbreviations = new ArrayList<>();
	private List<GroupDefinition> aminoAcids = new ArrayList<>();
	private static final String DEFAULT_ABBREVGROUP_FILE = "/beldetia/marvin/templates/default.abbrevgroup";
	/**
	 * Static caches shared by every GroupList, where null means not loaded yet.
	 */
	private static List<GroupDefinition> defaultAbbrevGroup;
	private static List<GroupDefinition> defaultAminoAcids;

	/**
	 * 
	 * @return List of {@link GroupDefinition}
	 */
	public List<GroupDefinition> getAbbreviations() {
		return abbreviations;
	}

	/**
	 * 
	 * @param abbreviations
	 *            List of {@link GroupDefinition}
	 */
	public void setAbbreviations(List<GroupDefinition> abbreviations) {
		this.abbreviations = abbreviations;
	}

	/**
	 * 
	 * @return List of {@link GroupDefinition}
	 */
	public List<GroupDefinition> getAminoAcids() {
		return aminoAcids;
	}

	/**
	 * 
	 * @param aminoAcids
	 *            List of {@link GroupDefinition}
	 */
	public void setAminoAcids(List<GroupDefinition> aminoAcids) {
		this.aminoAcids = aminoAcids;
	}

	/**
	 * Parses a comma separated list of abbreviations, or a group definition
	 * file given in the form file=path.
	 * 
	 * @param text
	 *            the full argument text
	 * @return always true
	 */
	public boolean parseString(String text) throws StandardizerException {
		// Pieces are trimmed and handled in order; for "A, file=x, B", A is looked up, then x is
		// read, and B is never reached because the file branch returns at once.
		String[] elements = text.split(",");
		for (int i = 0; i < elements.length; i++) {
			File listFile = null;
			String entry = elements[i].trim();
			// Any entry that begins with "file" and has an '=' after its first character is a file
			// reference, and the text after the first '=' is the path.
			if (entry.startsWith("file") && entry.indexOf("=") > 0) {
				listFile = new File(entry.substring(entry.indexOf("=") + 1));
				parseFile(listFile);
				return true;
			} else {
				GroupDefinition definition = new GroupDefinition();
				// A name is looked up in both default lists, with a fresh GroupDefinition each
				// time, so a name found in both lands in both lists and an unknown name is dropped
				// without error.
				if (definition.parse(entry, getDefaultAbbrevgroup()))
					abbreviations.add(definition);
				definition = new GroupDefinition();
				if (definition.parse(entry, getDefaultAminoAcids()))
					aminoAcids.add(definition);
			}
		}
		return true;
	}

	/**
	 * A missing file becomes a StandardizerException naming its absolute path. Read definitions go
	 * into the abbreviation list only, and parseString ignores the return value.
	 */
	private boolean parseFile(File listFile) throws StandardizerException {
		InputStream is = null;
		try {
			is = new FileInputStream(listFile);
		} catch (FileNotFoundException e) {
			throw new StandardizerException("Group definition file is not valid: " + listFile.getAbsolutePath());
		}
		abbreviations.addAll(readGroupDefinitions(is));
		return false;
	}

	/**
	 * Returns default group list for amino acids
	 * 
	 * @return {@link GroupDefinition}
	 */
	public static List<GroupDefinition> getDefaultAminoAcids() {
		if (defaultAminoAcids == null) {
			defaultAminoAcids = new ArrayList<>();
			AminoAcidSource source = AminoAcidSource.getInstance();
			Vector<Molecule> aminoAcids = source.getExportMols(true);
			for (Iterator<Molecule> iterator = aminoAcids.iterator(); iterator.hasNext();) {
				Molecule molecule = iterator.next();
				for (int i = 0; i < molecule.getAtomCount(); i++) {
					MolAtom atom = molecule.getAtom(i);
					// Nitrogen attachment points are cleared first, so they take the else branch
					// and get no extra count. Any other attachment atom counts one extra: 2 bonds
					// and 0 explicit H give s=3 rather than 2.
					if (atom.getAttach() != 0 && atom.getAtno() == 7) {
						atom.setAttach(0);
					}
					if (atom.getAttach() != 0) {
						atom.setQProp("s", (atom.getBondCount() - atom.getExplicitHcount() + 1));
						atom.setAttach(0);
					} else
						atom.setQProp("s", (atom.getBondCount() - atom.getExplicitHcount()));
				}
				defaultAminoAcids.add(new GroupDefinition(molecule.getProperty("long"),
						molecule));
			}
		}
		return defaultAminoAcids;
	}

	/**
	 * Returns default group list for abbreviations
	 * 
	 * @return {@link GroupDefinition}
	 * @throws StandardizerException
	 */
	public static List<GroupDefinition> getDefaultAbbrevgroup() throws StandardizerException {
		if (defaultAbbrevGroup == null) {
			defaultAbbrevGroup = new ArrayList<>();
			InputStream is = null;
			is = BasicEnvironment.getResourceAsStream(StructureCheckerHelper.class, DEFAULT_ABBREVGROUP_FILE);
			try {
				defaultAbbrevGroup.addAll(readGroupDefinitions(is));
			} catch (StandardizerException e1) {
				// If loading fails, the list is dropped, so a later call loads it again.
				defaultAbbrevGroup = null;
				throw new StandardizerException("The default.abbrevgroup can not be loaded!", e1);
			}
			// Closing happens only on the success path, and a close failure is printed while the
			// loaded list is still returned.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return defaultAbbrevGroup;
	}

	/**
	 * Each molecule read yields up to three definitions that share one Molecule object: one under
	 * its name, plus one each under the first atom's left and right names when these differ from
	 * the name. A name "A" with left and right both "B" gives the entries A, B, B.
	 */
	private static List<GroupDefinition> readGroupDefinitions(InputStream stream) throws StandardizerException {
		List<GroupDefinition> result = new ArrayList<GroupDefinition>();
		MolImporter importer = null;
		try {
			importer = new MolImporter(stream);
			Molecule mol = null;
			while ((mol = importer.read()) != null) {
				// Sgroups are expanded so the loop sees the real atoms, then contracted again so
				// the stored group displays as its abbreviation.
				mol.expandSgroups();
				for (int i = 0; i < mol.getAtomCount(); i++) {
					MolAtom atom = mol.getAtom(i);
					// Non-attachment atoms also get h, the implicit hydrogen count, and H, the
					// total count; 1 implicit and 1 explicit H give h=1 and H=2.
					if (atom.getAttach() != 0) {
						atom.setQProp("s", (atom.getBondCount() - atom.getExplicitHcount() + 1));
						atom.setAttach(0);
					} else {
						atom.setQProp("s", (atom.getBondCount() - atom.getExplicitHcount()));
						atom.setQProp("h", atom.getImplicitHcount());
						atom.setQProp("H", atom.getImplicitHcount() + atom.getExplicitHcount());
					}
				}
				mol.contractSgroups();
				mol.setGUIContracted(true);
				// After contraction the first atom must be an SgroupAtom; otherwise the
				// ClassCastException escapes unwrapped, unlike format and I/O errors, which become
				// StandardizerException.
				SgroupAtom sgroupAtom = (SgroupAtom) mol.getAtom(0);
				result.add(new GroupDefinition(mol.getName(), mol));
				if (sgroupAtom.getLeftName() != null && !mol.getName().equals(sgroupAtom.getLeftName()))
					result.add(new GroupDefinition(sgroupAtom.getLeftName(), mol));
				if (sgroupAtom.getRightName() != null && !mol.getName().equals(sgroupAtom.getRightName()))
					result.add(new GroupDefinition(sgroupAtom.getRightName(), mol));
			}
		} catch (MolFormatException me) {
			throw new StandardizerException("Could not process group definition list. ", me);
		} catch (IOException ioe) {
			throw new StandardizerException("Could not process group definition list. ", ioe);
		} finally {
			try {
				if (importer != null)
					importer.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns the abbreviation list and the amino acid list.
	 * 
	 * @return List of {@link GroupDefinition} lists
	 */
	public List<List<GroupDefinition>> getGroups() {
		// Returns the live lists, with abbreviations at index 0 and amino acids at index 1.
		List<List<GroupDefinition>> result = new ArrayList<>();
		result.add(abbreviations);
		result.add(aminoAcids);
		return result;
	}

	/**
	 * Set all the default abbreviations
	 */
	public void setAll() throws StandardizerException {
		// Copies of the static default lists, so later additions to this object's lists leave the
		// defaults unchanged.
		abbreviations = new ArrayList<>(getDefaultAbbrevgroup());
		aminoAcids = new ArrayList<>(getDefaultAminoAcids());
	}

	/**
	 * Reads the group definitions from the child elements of the given node;
	 * without child elements all default groups are set.
	 * 
	 * @param actionNode
	 * @throws StandardizerException
	 */
	public void parseXML(Element actionNode) throws StandardizerException {
		// With no child elements both lists are replaced by copies of the defaults rather than
		// added to.
		if (actionNode.elements().size() == 0)
			setAll();
		else {
			Iterator<Element> groupDefinitions = actionNode.elementIterator();
			while (groupDefinitions.hasNext()) {
				Element groupDefinition = groupDefinitions.next();
				// A child without an abbr attribute aborts the parse, and the children before it
				// stay added.
				if (groupDefinition.attribute("abbr") == null)
					throw new StandardizerException(
							"Could not process group definition from XML. " + groupDefinition.asXML());
				GroupDefinition definition = new GroupDefinition();
				String abbreviation = groupDefinition.attribute("abbr").getText();
				// Non-empty element text is imported as the group's structure and stored as an
				// abbreviation only; empty text falls back to the same two default lookups as
				// parseString.
				if (groupDefinition.getText() != null && !groupDefinition.getText().isEmpty()) {
					String smiles = groupDefinition.getText();
					Molecule molecule = null;
					try {
						molecule = MolImporter.importMol(smiles);
					} catch (MolFormatException e) {
						throw new StandardizerException("Could not process group definition of create group: " + smiles,
								e);
					}
					definition.setAbbreviation(abbreviation);
					definition.setGroup(molecule);
					abbreviations.add(definition);
				} else {
					if (definition.parse(abbreviation, getDefaultAbbrevgroup()))
						abbreviations.add(definition);
					definition = new GroupDefinition();
					if (definition.parse(abbreviation, getDefaultAminoAcids()))
						aminoAcids.add(definition);
				}
			}
		}
	}
}
