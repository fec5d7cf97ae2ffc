/*
 * Loads "bond-extension" parameters keyed by the atomic numbers of two bonded atoms, and returns
 * the matching ExtraBondParameters for a bond. xmlImport must run before getParams. Each entry is
 * stored under "i j" built from the parsed integers, so leading zeros in the XML text do not
 * change the key.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProviderHM;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExtraBondHashMap extends FFProviderHM{
    
    @Override
    public void xmlImport(XMLParser xml){
        
        NodeList nl = xml.readParameters("bond-extension");
        
        for (int i = 0; i < nl.getLength(); i++) {
            ExtraBondParameters extrabp = new ExtraBondParameters(ffpt);
            
            extrabp.setI(Integer.parseInt(((Element)nl.item(i)).getAttribute("i")));
            extrabp.setJ(Integer.parseInt(((Element)nl.item(i)).getAttribute("j")));
            extrabp.setR0(Double.parseDouble(((Element)nl.item(i)).getAttribute("r0")));
            extrabp.setKb(Double.parseDouble(((Element)nl.item(i)).getAttribute("kb")));
            
            String key = extrabp.getI() + " " + extrabp.getJ();
            
            addParams(key, extrabp);
        }
        
    }
    
    @Override
    public FFComponentProvider getParams(int[] atomindeces){
        
        // Sized for two atoms, so a bond must be passed as at most two indices; more would throw
        // ArrayIndexOutOfBoundsException. Atomic numbers, not atom types, are what getKeyForTypes
        // turns into the lookup key.
        int[] atomspecies = new int[2];
        
        for (int i = 0; i < atomindeces.length; i++) {
            atomspecies[i] = ffpt.getInputMolecule().getAtom(atomindeces[i]).getAtno();
        }
        
        return getParams(getKeyForTypes(atomspecies));
    }
    
    
    /**
     * Creates a new <code>ExtraBondHashMap</code> instance.
     *
     */
    public ExtraBondHashMap(FFProvider.FFProviderTools ffpt) {
        
        super(ffpt);
    }
    
    
}
