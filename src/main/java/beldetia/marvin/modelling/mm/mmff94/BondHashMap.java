package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.mmff94.extra.ExtraBondParameters;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Hash map for bond parameters
 */
public class BondHashMap extends FFProviderHM {

    /**
     * Should be used only implicitly by the <code>MMFFFactory</code>. Searches for parameters in order <code>i
     * j</code>, <code>j i</code>.
     *
     * @param iType numeric type of the i atom
     * @param jType numeric type of the j atom
     *
     * @deprecated
     */
    @Deprecated
    public FFComponentProvider getParams(int iType, int jType) {
        // Tried as i-j, then j-i. The bond type is not part of the key, so entries with different
        // bond types share one key.
        if (getParams(iType + " " + jType) != null) {
            return getParams(iType + " " + jType);
        } else if (getParams(jType + " " + iType) != null) {
            return getParams(jType + " " + iType);
        }
        return null;
    }

    /**
     * imports bond parameters from the parameter xml
     *
     * @param xml xml parser pointing to the data
     */
    @Override
    public void xmlImport(XMLParser xml) {
        NodeList nl = xml.readParameters("bond");
        for (int i = 0; i < nl.getLength(); i++) {
            BondParameters bp = new BondParameters(ffpt);
            bp.setBt(Integer.parseInt(((Element) nl.item(i)).getAttribute("BT")));
            bp.setI(Integer.parseInt(((Element) nl.item(i)).getAttribute("i")));
            bp.setJ(Integer.parseInt(((Element) nl.item(i)).getAttribute("j")));
            bp.setKb(Double.parseDouble(((Element) nl.item(i)).getAttribute("kb")));
            bp.setR0(Double.parseDouble(((Element) nl.item(i)).getAttribute("r0")));
            bp.setSource(((Element) nl.item(i)).getAttribute("source"));
            bp.setSmiles(((Element) nl.item(i)).getAttribute("smiles"));
            // The key leaves out BT, so parameters differing only in bond type meet under one key.
            // Multiple entries are then resolved by bond type in getOptimalValues.
            String key = bp.getI() + " " + bp.getJ();
            addParams(key, bp);
        }
    }

    /**
     * Gives back the optimal length of the i, j bond. 
     *
     * @param atomIndeces indeces of the atoms i and j
     *
     * @return optimal value 
     */
    public double getOptimalValues(int[] atomIndeces) {
        // Extra parameters take priority and are used as they are.
        if (getParams(atomIndeces) instanceof ExtraBondParameters) {
            return getParams(atomIndeces).getOptimalValues()[0];
        }
        // If no parameters are found for these atoms, bp is null and the call below throws.
        BondParameters bp = (BondParameters) getParams(atomIndeces);
        // When several bond types share the key, the one matching the actual bond type is chosen.
        // If none matches, the value of the combined entry is used.
        if (bp.isMultipleFFComponentProvider()) {
            for (int i = 0; i < bp.size(); i++) {
                BondParameters bp2 = (BondParameters) bp.getFFComponentProvider(i);
                if (ffpt.getBondType(atomIndeces) == bp2.getBt()) {
                    return bp2.getOptimalValues()[0];
                }
            }
        }
        return bp.getOptimalValues()[0];
    }

    /**
     * Constructs a new bond parameters hash map For internal usage only.
     *
     * @param ffpt tools for the PHM
     */
    public BondHashMap(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }
}
