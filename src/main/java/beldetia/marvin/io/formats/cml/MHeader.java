package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.struc.MPropertyContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Header record of an MRV document, holding the raw header XML.
 */
class MHeader extends MRecord implements MrvReservedWords {
	
	//info about end line index
	private int endlineno = 0;
	// the ByteArrayOutputStream containing the header data
	private ByteArrayOutputStream headerStream = null;
	/**
	 * @param	start		offset in the stream to start of this object
	 * @param	end			offset in the stream to end of this object
	 * @param	lineno		line number the header block begins
	 * @param	endlineno	line number of the last line of the header block
	 * @param	stream		the header data
	 */
	public MHeader(long start, long end, int lineno, int endlineno, ByteArrayOutputStream stream) {
		super(start, end, lineno, null, null, null);
		this.endlineno = endlineno;
		this.headerStream = stream;
	}
	public ByteArrayOutputStream getHeaderStream() {
		return headerStream;
	}
	/**
	 * @return the line number of the end of the header block
	 */
    public int getEndLineCount() {
		return endlineno;
	}
	
    public MPropertyContainer getPropertyContainer() {
		// Each call hands out a clone, so callers cannot change the cached container; the header
		// is parsed only on the first call.
		if (properties != null) { return (MPropertyContainer) properties.clone(); }
		
		// The container is cached before parsing, so a parse failure leaves it partly filled or
		// empty, and later calls return that state without parsing again.
		properties = new MPropertyContainer();
		DocumentBuilderFactory docBuildFactory;
		DocumentBuilder builder;
		docBuildFactory = DocumentBuilderFactory.newInstance();
		// external entities and DTDs are not resolved
		try {
			// These three features stop the parser from fetching external entities or DTDs named
			// in the header; a parser that rejects any of them throws, and the remaining ones are
			// then left unset.
			docBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuildFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException fex) {
			// the parser does not support these features
		}
		docBuildFactory.setExpandEntityReferences(false);
		Document xmldoc = null;
		try {
			builder = docBuildFactory.newDocumentBuilder();
			// The header bytes are parsed as a complete XML document, so they must contain a
			// single root element.
			ByteArrayInputStream bis = new ByteArrayInputStream(headerStream.toByteArray());
			xmldoc = builder.parse(bis);
			// A malformed mprop ends reading at that point; properties read before it stay in the
			// container.
			readMarvinHead(xmldoc.getDocumentElement(), properties);
		} catch (ParserConfigurationException pcex) {
			pcex.printStackTrace();
		} catch (SAXException saxex) {
			saxex.printStackTrace();
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
		return (MPropertyContainer) properties.clone();
	}
	private void readMarvinHead(Element e, MPropertyContainer props) throws SAXException {
		// The root must be MHead (case is ignored); otherwise nothing is read and the container
		// stays empty.
		if (!e.getTagName().equalsIgnoreCase("MHead")) { 
			System.err.println("Missing \"MHead\" tag."); return;
		}
		// getElementsByTagName searches all descendants, not only direct children, and its match
		// is case-sensitive.
		NodeList nodes = e.getElementsByTagName("MarvinGUI");
		if (nodes.getLength() == 0) { return; } // no marvin gui settings are in this header
		// currently only the first marvin gui read is encountered
		readMarvinGUI(nodes.item(0), props);
	}
	
	private void readMarvinGUI(Node nd, MPropertyContainer props) throws SAXException {
		NodeList nodes = nd.getChildNodes();
		for (int i=0 ; i < nodes.getLength() ; ++i) {
			Node item = nodes.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				String s = item.getNodeName();
				// Only direct element children named mprop (any case) are read; text, comments and
				// other tags are skipped.
				if (s.equalsIgnoreCase("mprop")) {
					readMProp(item, props);
				}
			}
		}
	}
	
	private void readMProp(Node nd, MPropertyContainer props) throws SAXException {
		NamedNodeMap attrmap = nd.getAttributes();
		Node attr = attrmap.getNamedItem("name");
		if (attr == null) {
			throw new SAXException("Missing \"name\" attribute in \"mprop\" tag.");
		}
		String key = attr.getNodeValue();
		attr = attrmap.getNamedItem("dataType");
		String xdtype = null;
		if (attr != null) { xdtype = attr.getNodeValue(); }
		attr = attrmap.getNamedItem("value");
		String value = null;
		if (attr == null) {
			throw new SAXException("Missing \"value\" attribute in \"mprop\" tag.");
		}
		value = attr.getNodeValue();
		// A present value attribute may still be empty; it is passed on as an empty string.
		if (value == null) { value = ""; } // value cannot be null
		try {
			PostProcessingUtil.setProperty(props, key, xdtype, value);
		} catch (MolFormatException ex) {
			// The message names only the value and type, not the property key.
			throw new SAXException("Cannot convert \"" +value +"\" to " +xdtype +" type.");
		}
	}
}
