/*
 * Maps atomic numbers to a pair of angle-estimation constants read from "angle-extension"
 * elements, and builds per-angle parameter objects from them. xmlImport must run first to fill the
 * map. getParams then looks up each of the three atoms of an angle by atomic number. It combines
 * the first constant of the two end atoms with the second constant of the central atom.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.FFProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProviderHM;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExtraAngleHashMap extends FFProviderHM{
    
    /**
     * Keyed by the "atom" attribute text. Index 0 of each value holds Z and index 1 holds C. The
     * map is kept here rather than filled through addParams.
     */
    protected HashMap<String,double[]> hm = new HashMap<String,double[]>();
    
    @Override
    public void xmlImport(XMLParser xml){
        
        NodeList nl = xml.readParameters("angle-extension");
        
        for (int i = 0; i < nl.getLength(); i++) {
            double[] par = new double[2];
            
            par[0] = Double.parseDouble(((Element)nl.item(i)).getAttribute("Z"));
            par[1] = Double.parseDouble(((Element)nl.item(i)).getAttribute("C"));
            
            String key = ((Element)nl.item(i)).getAttribute("atom");
            
            hm.put(key, par);
        }
        
    }
    
    /**
     * getParams
     *
     * @param atomIndeces int[]
     * @return ExtraAngleParameters
     */
    @Override
    public ExtraAngleParameters getParams(int[] atomIndeces){
        
        ExtraAngleParameters extraap = new ExtraAngleParameters(ffpt);
        String key;
        
        // Keys are built with Integer.toString, so the XML attribute must use the same plain
        // decimal form, such as "6". Every atom in the angle must have an entry, because the
        // lookup result is dereferenced without a check.
        key = Integer.toString(ffpt.getInputMolecule().getAtom(atomIndeces[0]).getAtno());
        double[] par1 = hm.get(key);
        extraap.setZi(par1[0]);
        
        key = Integer.toString(ffpt.getInputMolecule().getAtom(atomIndeces[1]).getAtno());
        double[] par2 = hm.get(key);
        extraap.setCj(par2[1]);
        
        key = Integer.toString(ffpt.getInputMolecule().getAtom(atomIndeces[2]).getAtno());
        double[] par3 = hm.get(key);
        extraap.setZk(par3[0]);
        
        return extraap;
    }
    
    /**
     * Creates a new <code>ExtraAngleHashMap</code> instance.
     *
     */
    public ExtraAngleHashMap(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }
    
    
}
