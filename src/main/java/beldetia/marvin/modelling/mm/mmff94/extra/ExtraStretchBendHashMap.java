/*
 * Loads stretch-bend extension constants keyed by the periodic table rows of three atoms, and
 * returns the entry for a given angle. xmlImport stores each entry under "i j k" built from the
 * parsed integers. getParams builds the same form of key from the rows of the three atoms, after
 * putting the lower end row first.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProviderHM;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;
import beldetia.struc.Molecule;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExtraStretchBendHashMap extends FFProviderHM{
    
    @Override
    public void xmlImport(XMLParser xml){
        
        NodeList nl = xml.readParameters("stretch-bend-extension");
        
        for (int i = 0; i < nl.getLength(); i++) {
            ExtraStretchBendParameters extrasbp = new ExtraStretchBendParameters(ffpt);
            
            extrasbp.setI(Integer.parseInt(((Element)nl.item(i)).getAttribute("i")));
            extrasbp.setJ(Integer.parseInt(((Element)nl.item(i)).getAttribute("j")));
            extrasbp.setK(Integer.parseInt(((Element)nl.item(i)).getAttribute("k")));
            extrasbp.setKbaIJK(Double.parseDouble(((Element)nl.item(i)).getAttribute("kbaIJK")));
            extrasbp.setKbaKJI(Double.parseDouble(((Element)nl.item(i)).getAttribute("kbaKJI")));
            
            String key = extrasbp.getI() + " " + extrasbp.getJ() + " "
                            + extrasbp.getK();
            
            addParams(key, extrasbp);
        }
        
    }
    
    /**
     * getParams
     * Swaps the first and last entries of atomIndeces if needed so that
     * the key is ordered by periodic table row.
     *
     * @param atomIndeces int[]
     * @return ExtraStretchBendParameters
     */
    @Override
    public FFComponentProvider getParams(int[] atomIndeces){
        Molecule m = ffpt.getInputMolecule();
        // Sized for three atoms, so an angle must be passed as exactly three indices.
        int[] rows = new int[3];
        
        for (int i = 0; i < atomIndeces.length; i++) {
            rows[i] = getRowInPeriodicTable(m.getAtom(atomIndeces[i]).getAtno());
        }
        
        // Only the two ends are compared, so both directions of an angle yield the same key. The
        // swap is also applied to the caller's atomIndeces array, which therefore comes back
        // reordered. Example: chlorine, carbon, hydrogen give rows 2 1 0, become key "0 1 2", and
        // indices 0 and 2 trade places.
        if (rows[0] > rows[2]) {
            int ii = rows[0];
            rows[0] = rows[2];
            rows[2] = ii;
            ii = atomIndeces[0];
            atomIndeces[0] = atomIndeces[2];
            atomIndeces[2] = ii;
        }
        
        String key = rows[0] + " " + rows[1] + " " + rows[2];
        return getParams(key);
    }
    
    /**
     * Rows count from 0. Atomic numbers below 3 give 0, 3 to 10 give 1, 11 to 18 give 2, 19 to 36
     * give 3, and 37 to 54 give 4. Atomic numbers of 55 or above give -1, which still enters the
     * key.
     */
    private int getRowInPeriodicTable(int atno) {
        if (atno < 3)
            return 0;
        else if (atno < 11)
            return 1;
        else if (atno < 19)
            return 2;
        else if (atno < 37)
            return 3;
        else if (atno < 55)
            return 4;
        
        return -1;
    }
    
    /**
     * Creates a new <code>ExtraStretchBendHashMap</code> instance.
     *
     */
    public ExtraStretchBendHashMap(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }
    
    
}
