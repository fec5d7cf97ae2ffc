package beldetia.marvin.modelling.mm.mmff94;

import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stores the out of plane parameters
 * 
 */
public class OutOfPlaneHashMap extends FFProviderHM {

	
	
	/**
	 * Looks up the parameters by atom types; the outer types are sorted
	 */
	public FFComponentProvider getParams(int iType, int jType, 
			int kType, int lType){
		// Only i, k, l are sorted, and j stays in place; e.g. 8,2,5,1 gives key "1 2 5 8".
		int[] types = new int[]{iType,  kType, lType};
		Arrays.sort(types);
		if(getParams(
				types[0] + " " +  jType + " " + types[1] + " " +types[2])
				!= null){
			return getParams(
				types[0] + " " +  jType + " " + types[1] + " " +types[2]);
		}
		
		return null;
		
	}
	/**
	 * Returns the parameters into an out of plane component
	 */
	public FFComponentProvider getParams(int[] atomIndeces){
		return getParams(ffpt.getAtomType(atomIndeces[0]),
				ffpt.getAtomType(atomIndeces[1]),
				ffpt.getAtomType(atomIndeces[2]),
				ffpt.getAtomType(atomIndeces[3]));
	}
	/**
	 * Reads the parameter of force field part from an xml
	 * @param xml
	 */
	@Override
	public void xmlImport(XMLParser xml) {
		NodeList nl = xml.readParameters("out-of-plane");
		OutOfPlaneParameters oopp;
		String key;
		for (int i = 0; i < nl.getLength(); i++) {
			oopp = new OutOfPlaneParameters(ffpt);
			oopp.setI(Integer.parseInt(((Element)nl.item(i)).getAttribute("i")));
			oopp.setJ(Integer.parseInt(((Element)nl.item(i)).getAttribute("j")));
			oopp.setK(Integer.parseInt(((Element)nl.item(i)).getAttribute("k")));
			oopp.setL(Integer.parseInt(((Element)nl.item(i)).getAttribute("l")));
			oopp.setKoop(Double.parseDouble(((Element)nl.item(i)).getAttribute("koop")));
			oopp.setSource(((Element)nl.item(i)).getAttribute("source"));
			// Stored keys are used as read, so file entries must already have the outer types
			// ascending to be found.
			key = oopp.getI()+" "+oopp.getJ()+" "+oopp.getK()+" "+oopp.getL();
			addParams(key, oopp);
		}		
	}
	
	
	
	public OutOfPlaneHashMap(FFProvider.FFProviderTools ffpt) {
		super(ffpt);
	}

	
	
}
