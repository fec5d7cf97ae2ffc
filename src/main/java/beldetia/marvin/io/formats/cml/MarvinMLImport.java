package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MDoubleProp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Import class for MRV files.
 */
public class MarvinMLImport extends ChemMLImport {

	private MPropertyContainer globalGUIProperties;

	/**
	 * Initializes a new instance of MarvinML Stream.
	 *
	 * @param	inputStream
	 *			The InputStream containing the MarvinML.
	 * @throws	XMLStreamException
	 *			if the wrapped XMLStreamReader encounters a fatal error.
	 */
	public MarvinMLImport(InputStream inputStream) throws XMLStreamException, IOException {
		super(inputStream);
	}
	
    /**
     * Reports that this importer reads whole documents, not single molecules.
     */
    public boolean isDocumentImporter() {
        return true;
    }
	
    public MPropertyContainer getGlobalGUIProperties() {
    	return globalGUIProperties;
    }

    @Override
    public Molecule read() throws IOException {
        // Returns null once the stream is used up, so callers can loop until null.
        if (reader.getEventType() == XMLStreamReader.END_DOCUMENT) {
            return null;
        }
        // The RgMolecule is the document's main graph to begin with, but readMRV may replace it;
        // the molecule returned is the document's main structure after reading.
        RgMolecule molecule = new RgMolecule();
        MDocument doc = new MDocument(molecule);
        try {
            if (!readDocument(doc)) {
            	return null;
            } else {
            	return (Molecule) doc.getMainMoleculeGraph();
            }
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }
    
	@Override
    protected void readHeader() throws XMLStreamException, IOException {
		// The optional cml wrapper is stepped over so the MHead check sees its first child.
		reader.next();
		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("cml")) {
			reader.next();
		}
		readMarvinHeader();
	}
    
    private void readMarvinHeader() throws XMLStreamException, IOException {
    	skipNotStartElements();
    	if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("MHead")) {
    		// Only a MarvinGUI element that comes first inside MHead is read; any other first
    		// child means no global GUI properties.
    		reader.next();
    		skipNotStartElements();
    		if (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("MarvinGUI")) {
    			reader.next();
    			readHeaderGUIProperties();
    		} else {
    			// no <MarvinGUI> in the header => no global GUI properties
    			globalGUIProperties = null;
			}
        }
    }
    
    private void readHeaderGUIProperties() throws XMLStreamException, IOException {
    	// property list is needed to be created for the document as well
    	globalGUIProperties = new MPropertyContainer();
    	skipNotStartElements();
        while (reader.isStartElement() && reader.getLocalName().equalsIgnoreCase("mprop")) {
        	readHeaderGUIProperty();
        	// Reading mprop tags stops at the first start element that is not mprop.
        	reader.next();
        	skipNotStartElements();
    	}
    }
    
    private void readHeaderGUIProperty() throws XMLStreamException, MolFormatException {
    	String key = null, xdType = null, value = null;
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			// Attribute names are matched case-sensitively; a later duplicate of the same name
			// replaces an earlier one.
			if (reader.getAttributeValue(i) == null) {
				continue;
			}
			if (reader.getAttributeLocalName(i).equals("name")) {
				key = reader.getAttributeValue(i);
			} else if (reader.getAttributeLocalName(i).equals("dataType")) {
				xdType = reader.getAttributeValue(i);
			} else if (reader.getAttributeLocalName(i).equals("value")) {
				value = reader.getAttributeValue(i);
			}
		}
    	if (key == null) {
    		throw new MolFormatException("Missing name attribute in mprop tag.");
    	}
    	if (value == null) {
    		throw new MolFormatException("Missing value attribute in mprop tag.");
    	}
		PostProcessingUtil.setProperty(globalGUIProperties, key, xdType, value);
    }
	
	public boolean readDocument(MDocument doc) 
	throws MolFormatException, IOException, XMLStreamException {
		// Reset for each document, because parsing may set it to true and the value is handed to
		// post-processing.
		useSgroupAPO = false; // in some cases this may be set to true during parsing
		doc.clear();
		// clear() would otherwise reset the input format.
		doc.setInputFormat("mrv"); // set the format after clear is called
        if (globalGUIProperties != null) {
        	// properties defined in the header need to be added to the output document
        	// but the same property container instance cannot be set for the document
        	// because it would be reached from more than one place
        	doc.setGUIPropertyContainer( (MPropertyContainer)(globalGUIProperties.clone()) );
        }
		if (this.readMRV(doc)) { // import MRV
			PostProcessingUtil.postProcessDocument(doc, this.useSgroupAPO);
			return true; // a document was read
		} else {
			return false; // document empty
		}
	}
	
	// gets the next <MDocument>, <molecule>, <reaction> tag, and calls the import method
	private boolean readMRV(MDocument doc) throws XMLStreamException, IOException {
		// Only the first start element is looked at; if it is not one of the allowed tags, the
		// document counts as empty.
		this.skipNotStartElements();
		if (reader.isStartElement() && isLegalMRVStartElement(reader.getLocalName())) {
			if (reader.getLocalName().equals("MDocument")) {
				this.readMDocument(reader, doc); // import MDocument
				return true; // MDocument was read
			} else {
				Molecule mol = (Molecule)doc.getMainMoleculeGraph();
				if (reader.getLocalName().equals("molecule")) { // "molecule" tag
					// A plain molecule tag replaces a reaction main graph, so it is never read
					// into an RxnMolecule.
					if (mol instanceof RxnMolecule) {
						// if the rcn tag is alone, it's always the first object
						// in the document, so the RxnMolecule should not be empty
						doc.setMainMoleculeGraph(mol = new Molecule()); // previous RxnMolecule is replaced
					}
					this.readMolecule(reader, mol); // import molecule tag
					return true; // document not empty => at least one MChemicalStruct was found
				} else if (reader.getLocalName().equals("reactionScheme")) { // "reactionScheme" tag
					if (!(mol instanceof RxnMolecule)) {
						doc.setMainMoleculeGraph(mol = new RxnMolecule());
					}
					this.readChemicalStruct(reader, mol);
					return true; // document not empty => at least one MChemicalStruct was found
				} else if (reader.getLocalName().equals("reaction")) { // "reaction" tag
					if (mol instanceof RgMolecule) {
						// the reaction becomes the root of the molecule that read() returns
						mol = PostProcessingUtil.initRxnMolecule(mol);
					} else if (!(mol instanceof RxnMolecule)) {
						doc.setMainMoleculeGraph(mol = new RxnMolecule());
					}
					this.readReaction(reader, mol);
					return true; // document not empty => at least one MChemicalStruct was found
				}
				// Not reachable in practice, since isLegalMRVStartElement passes only the tags
				// handled above.
				return false; // unsupported tag
			}
		}
		return false; // no MDocument, molecule, reaction tag was found
	}
	
	// reads in an MDocument tag and adds its objects to the document
	private void readMDocument(XMLStreamReader reader, MDocument doc) throws XMLStreamException, IOException {
		Object o;
		boolean mainmmmadded = false; // set true when the MMoleculeMovie is added to the MDocument
		// Point vectors from an earlier document must not carry over into this one's
		// endObjectReading.
		atomSetPointVector = null;
		eflowBasePointVector = null;
		readMDocumentSettings(reader, doc);
		int nmcs = 0; // counts the MChemicalStructs
		Map<String, MObject> objHash = new HashMap<String, MObject>();
		/*
		 * stopping when MDocument tag end is reached
		 * or by end of document when the input is invalid and missing </MDocument> tag
		 */
		next(reader);
		// The loop also stops at end of document, so a missing closing MDocument tag does not make
		// it loop forever.
		while ((!reader.isEndElement() || !reader.getLocalName().equals("MDocument")) 
				&& reader.getEventType() != XMLStreamReader.END_DOCUMENT) { 
			o = null;
			MChemicalStruct mcs;
			Molecule mol = null;
			MMoleculeMovie mmm = null;
			if (reader.getLocalName().equalsIgnoreCase("MChemicalStruct")) {
				// only the first MChemicalStruct is read into the main molecule graph
				MoleculeGraph m = ((nmcs==0)?doc.getMainMoleculeGraph():null);
				if (!(m instanceof Molecule)) { m = null; }
				++nmcs;
				mcs = readChemicalStruct(reader, (Molecule)m);
				o = mcs;
				if(mcs != null) {mol = (Molecule) mcs.getMoleculeGraph();}
				// Called even when mol is null.
				MolImportUtil.fixBeilsteinRDF(mol);
			} else if (reader.getLocalName().equalsIgnoreCase("propertyList")) {
				this.readGUIProperties(doc, reader);
			} else if (reader.getLocalName().equalsIgnoreCase("MMoleculeMovie")) {
				o = mmm = readMoleculeMovie(reader);
			}
			else if (reader.getLocalName().equalsIgnoreCase("MPolyline")) {
				o = new MPolyline();
				initGraphicsObject(reader, (MObject)o, objHash);
			}
			else if (reader.getLocalName().equalsIgnoreCase("MEFlow")) {
				o = new MEFlow();
				initGraphicsObject(reader, (MObject)o, objHash);
			} else if (reader.getLocalName().equalsIgnoreCase("MRectangle")) {
				o = new MRectangle();
				initGraphicsObject(reader, (MObject)o, objHash);
			} else if (reader.getLocalName().equalsIgnoreCase("MTextBox")) {
				o = new MTextBox();
				initGraphicsObject(reader, (MObject)o, objHash);
			} else if (reader.getLocalName().equalsIgnoreCase("MBracket")) {
				o = new MBracket();
				initGraphicsObject(reader, (MObject)o, objHash);
			} else if (reader.getLocalName().equalsIgnoreCase("MNameTextBox")) {
				o = new MNameTextBox();
				initGraphicsObject(reader, (MObject)o, objHash);
			} else if (reader.getLocalName().equalsIgnoreCase("MRoundedRectangle")) {
				o = new MRoundedRectangle();
				initGraphicsObject(reader, (MObject)o, objHash);
			} else if (reader.getLocalName().equalsIgnoreCase("MEllipse")) {
				o = new MEllipse();
				initGraphicsObject(reader, (MObject)o, objHash);
			} // else unsupported tag
			// Tags that are not handled leave o null, and addObject then does nothing.
			mainmmmadded = addObject(doc,mainmmmadded,(MObject)o,mol,mmm);
			next(reader);
		}
		PostProcessingUtil.endObjectReading(doc, objHash, atomSetPointVector, eflowBasePointVector);
	}
	// reads in property list
	private void readGUIProperties(MDocument doc, XMLStreamReader reader) throws XMLStreamException {
		// reads the view Euler angles and the scale into the document properties
		MProp prop = null;
		int eventCode = goToNextSTARTProperty(reader);
		while(eventCode == XMLStreamReader.START_ELEMENT && reader.getLocalName().equals("property")) {
			// Throws NullPointerException if a property element has no dictRef attribute.
			if(reader.getAttributeValue(null, "dictRef").equals(modifyPropertyKeyCallback("viewEulerAngles"))) {
				goToNext(reader, "array");
				if(reader.getAttributeValue(null, "size") != null) {
					// A size that is not an integer throws NumberFormatException, which is not
					// wrapped.
					int size = Integer.valueOf(reader.getAttributeValue(null, "size"));
					reader.next();
					if(reader.isCharacters()) {
						if(reader.getText() != null) {
							prop = new MDoubleArrayProp(reader.getText(), size, -1);
							doc.properties().set("viewEulerAngles", prop);
						}
					}
				}
			} else if(reader.getAttributeValue(null, "dictRef").equals(modifyPropertyKeyCallback("scale"))) {
				goToNext(reader, "scalar");
				reader.next();
				if(reader.isCharacters()) {
					if(reader.getText() != null) {
						prop = new MDoubleProp(reader.getText());
					}
				}
				// If no scalar text follows, prop keeps the earlier value, which may be null or
				// the angle array.
				doc.properties().set("scale", prop);
			} 
			eventCode = goToNextSTARTProperty(reader);
		} 
	}
	private boolean addObject(MDocument doc, boolean mainmmmadded,
			MObject mo, Molecule mol, MMoleculeMovie mmm) {
		if (mo != null) {
			// Only the structure read into the main graph stays the main graph and is moved to the
			// front; the other chemical structs are added as objects.
			boolean mainadded = mol != doc.getMainMoleculeGraph();
			if (mol != null && !mainadded) {
				doc.setMainMoleculeGraph(mol);
				doc.moveMainMoleculeGraphToFront();
				mainadded = true;
			} else if (mmm != null && !mainmmmadded) {
				doc.setMoleculeMovie(mmm);
				doc.moveMoleculeMovieToFront();
				mainmmmadded = true;
			} else {
				doc.addObject(mo);
			}
		}
		return mainmmmadded;
	}

	private MMoleculeMovie readMoleculeMovie(XMLStreamReader reader)
	throws XMLStreamException, IOException {
        List<MoleculeGraph> vmols = new ArrayList<MoleculeGraph>();
        MChemicalStruct mcs;

        next(reader);
        // There is no end-of-document check here, so input with no closing MMoleculeMovie tag is
        // not stopped by this loop.
        while (!reader.isEndElement() || !reader.getLocalName().equalsIgnoreCase("MMoleculeMovie")) {
        	if (reader.getLocalName().equalsIgnoreCase("MChemicalStruct")) {
        		mcs = readChemicalStruct(reader, null);
        		vmols.add(mcs.getMoleculeGraph());
            }
            next(reader);
        }

        Molecule[] mols = new Molecule[vmols.size()];
        vmols.toArray(mols);
        return new MMoleculeMovie(mols);
	}

	private boolean isMainStructTag(XMLStreamReader reader) {
		return	reader.isStartElement() && (
				reader.getLocalName().equals("molecule") ||
				reader.getLocalName().equals("reaction") ||
				reader.getLocalName().equals("Rgroup") ||
				reader.getLocalName().equals("reactionScheme"));
	}
	
	// molecules/reactions/R-groups in MChemicalStruct
	private MChemicalStruct readChemicalStruct(XMLStreamReader reader, Molecule m)
        throws XMLStreamException, IOException {
		MChemicalStruct mcs = null;
		Molecule mol = null;

        next(reader);       
        while (isMainStructTag(reader)) {
			if (reader.getLocalName().equalsIgnoreCase("molecule")) {	// "molecule" tag
				// Only the first molecule or reaction in a struct is read; later ones are skipped,
				// though an Rgroup can still be added.
				if (mol == null) {
					mol = ((m != null) && !(m instanceof RxnMolecule))?m:new Molecule();
					mol.clearForImport("mrv");
					readMolecule(reader, mol); // import molecule tag
					mcs = new MChemicalStruct(mol);
				}
            } else if (reader.getLocalName().equalsIgnoreCase("reaction") 
            		|| reader.getLocalName().equalsIgnoreCase("reactionScheme")) {
            	if (mol == null) {
				    RxnMolecule rxn;
					if (m == null) {
						rxn = new RxnMolecule();
						rxn.clearForImport("mrv");
					} else if (m instanceof RxnMolecule) {
						rxn = (RxnMolecule)m;
						rxn.clearForImport("mrv");
					} else if (m instanceof RgMolecule) {
						RgMolecule rmol = (RgMolecule)m;
						if (rmol.getRoot() instanceof RxnMolecule) { 
							rxn = (RxnMolecule)rmol.getRoot();
						} else {
							rxn = new RxnMolecule();
							MolImportUtil.addProperties(rxn.properties(), rmol.getRoot().properties());
							rmol.setRoot(rxn);
						}
						rmol.clearForImport("mrv");
					} else {
						rxn = new RxnMolecule();
						rxn.clearForImport("mrv");
					}	
					if (reader.getLocalName().equalsIgnoreCase("reactionScheme")) {
						readReactionScheme(reader, rxn); // import reactionScheme tag
					} else {
						readReaction(reader, rxn); // import reaction tag
					}
					mol = rxn;
					mcs = new MChemicalStruct(rxn);
            	}
			} else if (reader.getLocalName().equalsIgnoreCase("Rgroup")) {
				// An Rgroup needs a root structure read before it.
				if (mcs == null) {
					throw new MolFormatException("<molecule> or <reaction> tag must precede <Rgroup>");
				} 
				mcs = readRgroup(reader, mcs); // import Rgroup tag
				mol = (Molecule)mcs.getMoleculeGraph();
			} // else unsupported tag
			next(reader);
		}
		if (mol != null) { mol.revalidateCoordDependentProps(); }
		// Never returns null; an empty struct gives an empty Molecule.
		return (mcs != null)?mcs:new MChemicalStruct(new Molecule());
	}
	// R-group tag (child of MChemicalStruct)
	private MChemicalStruct readRgroup(XMLStreamReader reader, MChemicalStruct mcs)
	throws XMLStreamException, IOException {
		// rgRoot matter
		RgMolecule rgmol = initRgMolecule(mcs);

		// R-group ID
		int id = readRgroupId(reader.getAttributeValue(null, "rgroupID"));

		// rlogic
		String thenR = reader.getAttributeValue(null, "thenR");
		String restH = reader.getAttributeValue(null, "restH");
		String rlogicRange = reader.getAttributeValue(null, "rlogicRange");

		next(reader);		
		while (!reader.isEndElement() || !reader.getLocalName().equalsIgnoreCase("Rgroup")) {
			if (reader.getLocalName().equalsIgnoreCase("molecule")) {
				Molecule m = new Molecule();
				// R-group members are cleared as "cml" while other graphs here are cleared as
				// "mrv".
				m.clearForImport("cml");
				readMolecule(reader, m); // import molecule tag
				// All molecules inside one Rgroup element share the same id and rlogic.
				rgmol.addRgroup(id, m);
				PostProcessingUtil.setRlogic(rgmol, id, thenR, restH, rlogicRange);
			}
			next(reader);
		}
		// a root that was not yet an R-group query is now the root of rgmol
		return (rgmol == mcs.getMoleculeGraph()) ? mcs : new MChemicalStruct(rgmol);
	}
	private int readRgroupId(String rgroupId) throws MolFormatException {
		int id = 0;
		try {
			// A missing rgroupID attribute gives null here, which is reported as a non-integer ID.
			id = Integer.parseInt(rgroupId);
		} catch (NumberFormatException ex) {
			throw new MolFormatException("Rgroup ID \""+rgroupId+"\" is not an integer");
		}
		return id;
	}

	private RgMolecule initRgMolecule(MChemicalStruct mcs) {
		Molecule mol = (Molecule)mcs.getMoleculeGraph();
		RgMolecule rgmol;
		if (mol instanceof RgMolecule) {
			rgmol = (RgMolecule)mol; // rgRoot is already there
		} else {
			rgmol = new RgMolecule();
			rgmol.clearForImport("mrv");
			rgmol.setDim(mol.getDim());
			rgmol.setRoot(mol);
			mol = rgmol;
			// The new struct made here is not returned; readRgroup makes one for rgmol.
			mcs = new MChemicalStruct(rgmol);
		}
		return rgmol;
	}

	// document settings
	private void readMDocumentSettings(XMLStreamReader reader, MDocument doc)
	throws MolFormatException {
		int[][] atomSetRGB = PostProcessingUtil.readSetRGB(reader.getAttributeValue(null, "atomSetRGB"), "atomSetRGB", 1);
		PostProcessingUtil.setAtomSetRGB(doc, atomSetRGB);

		// atomSetFont attribute
		Map atomSetFont = PostProcessingUtil.readSetFont(reader.getAttributeValue(null, "atomSetFont"), "atomSetFont");
		PostProcessingUtil.setAtomSetFont(doc, atomSetFont);

		int[][] bondSetRGB = PostProcessingUtil.readSetRGB(reader.getAttributeValue(null, "bondSetRGB"), "bondSetRGB", 1);
		PostProcessingUtil.setBondSetRGB(doc, bondSetRGB);

		// This set uses 2 where the atom and bond sets use 1.
		int[][] extraLabelSetRGB = PostProcessingUtil.readSetRGB(reader.getAttributeValue(null, "extraLabelSetRGB"), "extraLabelSetRGB", 2);
		PostProcessingUtil.setExtraLabelSetRGB(doc, extraLabelSetRGB);

		// bondSetLineThickness
		Map bondSetLT = PostProcessingUtil.readSetLT(reader.getAttributeValue(null, "bondSetLineThickness"), "bondSetLineThickness");
		PostProcessingUtil.setBondSetThickness(doc, bondSetLT);

		readPageSetting(reader, doc.getPageSettings());
	}
	
	private void readPageSetting(XMLStreamReader reader, PageSettings pageSettings) throws MolFormatException {

		PostProcessingUtil.setPageEnabled(pageSettings, reader.getAttributeValue(null, "multipageEnabled"));
		PostProcessingUtil.setSelectedPage(pageSettings, reader.getAttributeValue(null, "multipageSelectedPage"));
		PostProcessingUtil.setColumnCount(pageSettings, reader.getAttributeValue(null, "multipageColumnCount"));
		PostProcessingUtil.setRowCount(pageSettings, reader.getAttributeValue(null, "multipageRowCount"));

		if (reader.getAttributeValue(null, "multipageWidth") != null) {
			pageSettings.setWidth(PostProcessingUtil.readDoubleValue(reader.getAttributeValue(null, "multipageWidth"), "multipageWidth"));
		}

		if (reader.getAttributeValue(null, "multipageHeight") != null) {
			pageSettings.setHeight(PostProcessingUtil.readDoubleValue(reader.getAttributeValue(null, "multipageHeight"), "multipageHeight"));
		}

		if (reader.getAttributeValue(null, "multipageLeft") != null) {
			pageSettings.setLeftMargin(PostProcessingUtil.readDoubleValue(reader.getAttributeValue(null, "multipageLeft"), "multipageLeft"));
		}

		if (reader.getAttributeValue(null, "multipageRight") != null) {
			pageSettings.setRightMargin(PostProcessingUtil.readDoubleValue(reader.getAttributeValue(null, "multipageRight"), "multipageRight"));
		}

		if (reader.getAttributeValue(null, "multipageTop") != null) {
			pageSettings.setTopMargin(PostProcessingUtil.readDoubleValue(reader.getAttributeValue(null, "multipageTop"), "multipageTop"));
		}

		if (reader.getAttributeValue(null, "multipageBottom") != null) {
			pageSettings.setBottomMargin(PostProcessingUtil.readDoubleValue(reader.getAttributeValue(null, "multipageBottom"), "multipageBottom"));
		}
	}


	// returns true for MDocument, molecule, reactionScheme and reaction start tags
	private boolean isLegalMRVStartElement(String localName)
	throws IOException {
		if (localName.equals("molecule")
			|| localName.equals("reactionScheme")
			|| localName.equals("reaction")
			|| localName.equals("MDocument")) {
			return true;
		}
		return false;
	}
	
	@Override
    protected String modifyPropertyKeyCallback(String key) {
		// MRV property keys are used unchanged.
		return key;
	}
}
