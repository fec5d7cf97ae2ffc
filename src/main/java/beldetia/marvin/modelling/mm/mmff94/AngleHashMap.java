package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.mmff94.extra.ExtraAngleParameters;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Hash map for angle parameters
 */
public class AngleHashMap extends FFProviderHM {

    /**
     * Should be used only implicitly by the <code>MMFFFactory</code>. Searches for parameters in order <code>AT i j
     * k</code>, <code>AT k j i</code>.
     *
     * @param at angle type
     * @param iType atom type of atom i
     * @param jType atom type of atom j
     * @param kType atom type of atom k
     *
     * @deprecated
     */
    @Deprecated
    public FFComponentProvider getParams(int at, int iType, int jType, int kType) {
        // The i-j-k and k-j-i orders are tried, since an angle reads the same both ways. The angle
        // type stays first in the key.
        if (getParams(at + " " + iType + " " + jType + " " + kType) != null) {
            return getParams(at + " " + iType + " " + jType + " " + kType);
        } else if (getParams(at + " " + kType + " " + jType + " " + iType) != null) {
            return getParams(at + " " + kType + " " + jType + " " + iType);
        }
        return null;
    }

    /**
     * Gives back parameters from the parameter hash map. This method can search for parameters occue in extra parameters. 
     * Called by the factory method only, not for public usage. 
     *
     * @param angletype angle type
     * @param atomIndeces indeces of the three atoms of the system
     *
     * @return pointer of the default angle parameters, optimal value calculated from extra angle parameters if exists
     */
    public FFComponentProvider getParams(int angletype, int[] atomIndeces) {
        // The exact key is tried first. If it misses, a wildcard key with 0 for both outer atoms
        // and only the central atom type is tried.
        String key = angletype + " " + getKeyForIndeces(atomIndeces);
        if (getParams(key) != null) {
            return getParams(key);
        }

        key = angletype + " " + 0 + " " + ffpt.getAtomType(atomIndeces[1]) + " " + 0;
        if (getParams(key) != null) {
            // On a wildcard hit, the extra parameter set supplies the component but its theta0 is
            // replaced by the wildcard entry's theta0. This assumes the extra map returns an
            // ExtraAngleParameters for these atoms.
            ExtraAngleParameters ret = (ExtraAngleParameters) extraComponentProviderHM.getParams(atomIndeces);
            ret.setTheta0(getParams(key).getOptimalValues()[0]);
            return ret;
        }
        // With no table entry at all, the extra parameters are used unchanged; the result may be
        // null if the extra map has none.
        return (ExtraAngleParameters) extraComponentProviderHM.getParams(atomIndeces);
    }

    /**
     * imports angle parameters from the parameter xml
     *
     * @param xml xml parser pointing to the data
     */
    @Override
    public void xmlImport(XMLParser xml) {
        NodeList nl = xml.readParameters("angle");
        int length = nl.getLength();
        for (int i = 0; i < length; i++) {
            AngleParameters ap = new AngleParameters(ffpt);
            ap.setAt(Integer.parseInt(((Element) nl.item(i)).getAttribute("AT")));
            ap.setI(Integer.parseInt(((Element) nl.item(i)).getAttribute("i")));
            ap.setJ(Integer.parseInt(((Element) nl.item(i)).getAttribute("j")));
            ap.setK(Integer.parseInt(((Element) nl.item(i)).getAttribute("k")));
            ap.setKa(Double.parseDouble(((Element) nl.item(i)).getAttribute("ka")));
            // Angles are stored in radians; for example, 120 degrees becomes about 2.094.
            ap.setTheta0(Double.parseDouble(((Element) nl.item(i)).getAttribute("theta0")) * Math.PI / 180.0);
            ap.setSource(((Element) nl.item(i)).getAttribute("source"));
            ap.setSmiles(((Element) nl.item(i)).getAttribute("smiles"));
            // Keys are stored only in the order given in the file; reversed lookups are left to
            // the getParams callers.
            String key = ap.getAt() + " " + ap.getI() + " " + ap.getJ() + " " + ap.getK();
            addParams(key, ap);
        }
    }

    /**
     * Constructs a new angle parameters hash map For internal usage only.
     *
     * @param ffpt tools for the PHM
     */
    public AngleHashMap(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }
}
