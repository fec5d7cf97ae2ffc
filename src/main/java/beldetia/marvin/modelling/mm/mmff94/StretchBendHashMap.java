/*
 * Stretch-bend parameters read from the XML stretch-bend entries, stored under the stretch-bend
 * type followed by the i, j, k types. Lookups build the same key from atom indices through the
 * inherited ordering, which puts the smaller outer type first.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.mmff94.extra.ExtraStretchBendParameters;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stores the parameter for the stretch bend contribution
 */
public class StretchBendHashMap extends FFProviderHM {
	
	public FFComponentProvider getParams(int stretchBendType, int[] atomIndeces) {

		int[] atomTypes = new int[atomIndeces.length];
		for (int i = 0; i < atomIndeces.length; i++)
			atomTypes[i] = ffpt.getAtomType(atomIndeces[i]);
		

		// getKeyForIndeces also swaps atomIndeces 0 and 2 in place when needed; for example, types
		// 22 1 5 with stretch-bend type 0 give the key "0 5 1 22".
		String key = stretchBendType + " " + getKeyForIndeces(atomIndeces);
		if (getParams(key) != null) {
			return getParams(key);
		} else {
			// On a miss, the extra map is searched by atom indices alone, without the stretch-bend
			// type, and it has to be set.
			return (ExtraStretchBendParameters)this.extraComponentProviderHM.getParams(atomIndeces);
		}
	}

	@Override
	public void xmlImport(XMLParser xml) {
		NodeList nl = xml.readParameters("stretch-bend");
		StretchBendParameters sbp;
		String key;
		for (int i = 0; i < nl.getLength(); i++) {
			sbp = new StretchBendParameters(ffpt);
			sbp.setSbt(Integer.parseInt(((Element)nl.item(i)).getAttribute("SBT")));
			sbp.setI(Integer.parseInt(((Element)nl.item(i)).getAttribute("i")));
			sbp.setJ(Integer.parseInt(((Element)nl.item(i)).getAttribute("j")));
			sbp.setK(Integer.parseInt(((Element)nl.item(i)).getAttribute("k")));
			sbp.setKbaIJK(Double.parseDouble(((Element)nl.item(i)).getAttribute("kbaIJK")));
			sbp.setKbaKJI(Double.parseDouble(((Element)nl.item(i)).getAttribute("kbaKJI")));
			sbp.setSource(((Element)nl.item(i)).getAttribute("source"));
			key = sbp.sbt+" "+sbp.getI()+" "+sbp.getJ()+" "+sbp.getK();
			addParams(key, sbp);
		}

	}

	public StretchBendHashMap(FFProvider.FFProviderTools ffpt) {
		super(ffpt);
	}
	
	
}
