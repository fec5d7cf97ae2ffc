package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.mmff94.extra.ExtraAngleParameters;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TorsionHashMap extends FFProviderHM {
    @Deprecated
    public FFComponentProvider getParams(int tt, int iType, int jType, int kType, int lType) {
        // Keys are tried in written order and then reversed, so an entry stored as l-k-j-i also
        // matches i-j-k-l.
        if (getParams(tt + " " + iType + " " + jType + " " + kType + " " + lType) != null) {
            return getParams(tt + " " + iType + " " + jType + " " + kType + " " + lType);
        }
        else if (getParams(tt + " " + lType + " " + kType + " " + jType + " " + iType) != null) {
            return getParams(tt + " " + lType + " " + kType + " " + jType + " " + iType);
        }
        return null;


    }

    /**
     * <p>
     * looks for the torsion parameters for the atom types of the specified atoms.<br>
     * No parameters are returned if either of the two bond angles is (nearly) linear. If no parameters exist for the
     * exact type-sequence, the terminal types are replaced by the default type 0 (first, last, then both); finally the
     * extra parameter providers are asked.
     * </p>
     *
     * @param torsionType a number that defines the torsion type
     * @param indeces     that the type-sequence is derived from
     * @return An object of type torsion parameter that corresponds to the type-sequence
     */
    public FFComponentProvider getParams(int torsionType, int[] indeces) {
        double theta0 = 0;
        // With eps 0.01, a reference angle above about 3.1316 rad counts as linear and the torsion
        // gets no parameters.
        double eps = 1e-2;
        for (int i = 0; i < 2; i++) {
            int[] angleIdx = {indeces[i], indeces[i + 1], indeces[i + 2]};
            int angleType = ffpt.getAngleType(angleIdx);
            // The first pass checks angle i-j-k and the second j-k-l.
            FFComponentProvider ap = ffpt.getAngleHashMap().getParams(angleType, angleIdx);

            if (ap instanceof ExtraAngleParameters) {
                theta0 = ((ExtraAngleParameters) ap).getTheta(angleIdx);
            }
            else {
                theta0 = ap.getOptimalValues()[0];
            }
            if (theta0 > Math.PI - eps)
            {
                return null;
            }
        }


        // The code assumes four atoms; types[3] is written below without a length check.
        int[] types = new int[indeces.length];
        for (int i = 0; i < indeces.length; i++) {
            types[i] = ffpt.getAtomType(indeces[i]);
        }
        String key = torsionType + " " + getKeyForTypes(types);
        if (getParams(key) != null) {
            return getParams(key);
        }
        else {
            // Fallback order: first type set to 0, then the last only with the first put back,
            // then both ends 0.
            int tmp = types[0];
            types[0] = 0;
            key = torsionType + " " + getKeyForTypes(types);
            if (getParams(key) != null) {
                return getParams(key);
            }
            types[0] = tmp;
            types[3] = 0;
            key = torsionType + " " + getKeyForTypes(types);
            if (getParams(key) != null) {
                return getParams(key);
            }
            types[0] = 0;
            key = torsionType + " " + getKeyForTypes(types);
            if (getParams(key) != null) {
                return getParams(key);
            }


        }

        // When nothing matches in the table, the extra providers decide the result, which may be
        // null.
        return extraComponentProviderHM.getParams(indeces);
    }

    @Override
    public void xmlImport(XMLParser xml) {
        NodeList nl = xml.readParameters("torsion");
        TorsionParameters tp;
        int length = nl.getLength();
        for (int i = 0; i < length; i++) {
            tp = new TorsionParameters(ffpt);
            tp.setTt(Integer.parseInt(((Element) nl.item(i)).getAttribute("TT")));
            tp.setI(Integer.parseInt(((Element) nl.item(i)).getAttribute("i")));
            tp.setJ(Integer.parseInt(((Element) nl.item(i)).getAttribute("j")));
            tp.setK(Integer.parseInt(((Element) nl.item(i)).getAttribute("k")));
            tp.setL(Integer.parseInt(((Element) nl.item(i)).getAttribute("l")));
            tp.setV1(Double.parseDouble(((Element) nl.item(i)).getAttribute("V1")));
            tp.setV2(Double.parseDouble(((Element) nl.item(i)).getAttribute("V2")));
            tp.setV3(Double.parseDouble(((Element) nl.item(i)).getAttribute("V3")));
            tp.setSource(((Element) nl.item(i)).getAttribute("source"));
            // The key has the same layout the lookup builds: torsion type and then the four atom
            // types, separated by spaces.
            String key = tp.tt + " " + tp.getI() + " " + tp.getJ() + " " + tp.getK() + " " + tp.getL();
            this.addParams(key, tp);
        }
    }

    public TorsionHashMap(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }
}
