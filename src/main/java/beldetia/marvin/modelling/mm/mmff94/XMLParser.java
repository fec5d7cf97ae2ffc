package beldetia.marvin.modelling.mm.mmff94;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the MMFF94 parameter file: one element per table row, named by its section, with the
 * row's values as attributes.
 */
public class XMLParser {

    /** Atom-type patterns in file order: SMILES with the typed atom mapped 1, type, formal charge. */
    public String[] smiles;
    public int[] type;
    public double[] fcharge;

    private Document doc;

    /**
     * Parses the whole stream.
     * @throws MMFF94Exception if the stream is not well-formed XML
     */
    public XMLParser(InputStream in) throws MMFF94Exception {
        try {
            // Any failure, including an I/O error on the stream, is rethrown as MMFF94Exception
            // carrying only its message.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new MMFF94Exception("Cannot read MMFF94 parameters: " + e.getMessage());
        }
    }

    /** Fills smiles, type and fcharge from the atomtype rows. */
    public void readAtomtypes() {
        NodeList nl = readParameters("atomtype");
        // The three arrays have one length and are read in step: entry i of each comes from row i.
        smiles = new String[nl.getLength()];
        type = new int[nl.getLength()];
        fcharge = new double[nl.getLength()];
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            smiles[i] = e.getAttribute("smiles");
            // A type or fcharge that is not a number throws an unchecked NumberFormatException,
            // not MMFF94Exception.
            type[i] = Integer.parseInt(e.getAttribute("type"));
            fcharge[i] = Double.parseDouble(e.getAttribute("fcharge"));
        }
    }

    /** The rows of a section, in file order. */
    public NodeList readParameters(String section) {
        // Matches the tag at any depth in document order, with no namespace handling.
        return doc.getElementsByTagName(section);
    }
}
