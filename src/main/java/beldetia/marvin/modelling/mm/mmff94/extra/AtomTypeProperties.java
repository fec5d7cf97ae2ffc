/*
 * Loads a table of per-atom-type properties from the "MMFF-atom-type-properties" parameter
 * elements into parallel arrays indexed by type number, and serves them back by type. The
 * constructor fills all arrays in one pass, and the getters then read them without checks. Two
 * static tables sit alongside: covalent radii by atomic number and two-value torsion rule
 * parameters by element. The bond and angle estimators in this package read coordination, valence,
 * multiple-bond, pi-lone-pair and aromatic flags through ffpt.getAtomTypeProp().
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.XMLParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AtomTypeProperties {
    
    /**
     * Each array is indexed directly by the numeric type attribute, so slot n holds type n. Types
     * absent from the XML keep null labels and zero properties.
     */
    private String[] label;
    private int[] aspec;    //atomspecies
    private int[] crd;      //coordination
    private int[] val;
    private int[] pilp;
    private int[] mltb;
    private int[] arom;
    private int[] lin;
    private int[] sbmb;
    
    /**
     * Holds one pair of values per supported element, in the order used by getEmpTorsPar: the even
     * index is the first value and the odd index the second.
     */
    private static final double EMP_RULE_TORSION[] =
    {2.0, 2.12,
            2.0, 1.5,
            2.0, 0.2,
            1.25, 1.22,
            1.25, 2.4,
            1.25, 0.49};
    
    // covalent radii indexed by atomic number - 1, -1.00 where not defined
    private static final double[] MMFF_COVALENT_RADIUS = {0.33, -1.00, // index #}0, 1
            1.34,   0.90,  0.81,  0.77,  0.73, // ..2..6
            0.72,   0.74, -1.00,  1.54,  1.30, // ..7
            1.22,   1.15,  1.09,  1.03,  1.01, // ..12
            -1.00,   1.96,  1.74,  1.44,  1.36, //....17
            -1.00,  -1.00, -1.00, -1.00, -1.00, //...22
            -1.00,   1.38,  1.31,  1.19,  1.20, //...27
            1.20,    1.16,  1.15, -1.00,  2.11, //...32
            1.92,    1.62,  1.48, -1.00, -1.00, //...37
            -1.00,   -1.00, -1.00, -1.00, 1.53,  //..42
            1.48,   1.46,  1.40,  1.41,  1.35,
            1.33,  -1.00
    };
    
    /**
     * Getters do no bounds check. A type outside 0..99 throws ArrayIndexOutOfBoundsException, and
     * a type that was not loaded returns null or 0 rather than failing.
     */
    public String getLabel(int atomType){
        return label[atomType];
    }
    public int getAspec(int atomType){
        return aspec[atomType];
    }
    public int getCrd(int atomType){
        return crd[atomType];
    }
    public int getVal(int atomType){
        return val[atomType];
    }
    public int getPilp(int atomType){
        return pilp[atomType];
    }
    public int getMltb(int atomType){
        return mltb[atomType];
    }
    public int getArom(int atomType){
        return arom[atomType];
    }
    public int getLin(int atomType){
        return lin[atomType];
    }
    public int getSbmb(int atomType){
        return sbmb[atomType];
    }
    
    /**
     * Shifts the atomic number to a zero-based index: z = 6 reads index 5 and gives 0.77. z = 2
     * gives the -1.00 marker, which callers receive unchanged, and z beyond the table length
     * throws.
     */
    public static double getCovalentRadius(int z){
        return MMFF_COVALENT_RADIUS[z-1];
    }
    
    /**
     * getEmpTorsPar
     * Returns the EMP Torsion parameters used
     * in the New EMP rule.
     *
     * Returns an array of parameters for atom sp3 atomType
     *
     *  double[0] = Vi
     *  double[1] = Xi
     *
     * @param z int atomic number
     * @return the parameters, or null if the element is not supported
     */
    public static double[] getEmpTorsPar(int z){
        // Supported elements are carbon, nitrogen, oxygen, silicon, phosphorus and sulfur. Each
        // call returns a fresh two-element array, so callers may change it without altering the
        // table.
        switch (z) {
            case 6:
                return new double[] { EMP_RULE_TORSION[0], EMP_RULE_TORSION[1] };
            case 7:
                return new double[] { EMP_RULE_TORSION[2], EMP_RULE_TORSION[3] };
            case 8:
                return new double[] { EMP_RULE_TORSION[4], EMP_RULE_TORSION[5] };
            case 14:
                return new double[] { EMP_RULE_TORSION[6], EMP_RULE_TORSION[7] };
            case 15:
                return new double[] { EMP_RULE_TORSION[8], EMP_RULE_TORSION[9] };
            case 16:
                return new double[] { EMP_RULE_TORSION[10], EMP_RULE_TORSION[11] };
            default:
                return null;
        }
    }
    
    public AtomTypeProperties(XMLParser xml){
        
        NodeList nl = xml.readParameters("MMFF-atom-type-properties");
        
        // Fixed capacity of 100 slots, so every type attribute must lie between 0 and 99.
        label = new String[100];
        aspec = new int[100];
        crd = new int[100];
        val = new int[100];
        pilp = new int[100];
        mltb = new int[100];
        arom = new int[100];
        lin = new int[100];
        sbmb = new int[100];
        
        int type;
        
        // Each element must carry all nine attributes as integer text, or Integer.parseInt throws.
        // A repeated type overwrites the earlier entry.
        for (int i = 0; i < nl.getLength(); i++) {
            type = Integer.parseInt(((Element)nl.item(i)).getAttribute("type"));
            label[type] = ((Element)nl.item(i)).getAttribute("label");
            aspec[type] = Integer.parseInt(((Element)nl.item(i)).getAttribute("aspec"));
            crd[type] = Integer.parseInt(((Element)nl.item(i)).getAttribute("crd"));
            val[type] = Integer.parseInt(((Element)nl.item(i)).getAttribute("val"));
            pilp[type] = Integer.parseInt(((Element)nl.item(i)).getAttribute("pilp"));
            mltb[type] = Integer.parseInt(((Element)nl.item(i)).getAttribute("mltb"));
            arom[type] = Integer.parseInt(((Element)nl.item(i)).getAttribute("arom"));
            lin[type] = Integer.parseInt(((Element)nl.item(i)).getAttribute("lin"));
            sbmb[type] = Integer.parseInt(((Element)nl.item(i)).getAttribute("sbmb"));
        }
        
    }
    
}
