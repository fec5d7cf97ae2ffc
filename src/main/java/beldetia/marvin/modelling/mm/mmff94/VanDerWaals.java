/*
 * Computes van der Waals energy and gradient from per-atom-type parameters read from the
 * van-der-waals section of the XML. readParameters fills arrays indexed by atom type and
 * precomputes R and aN from them. calc sums over every pair i<j whose closeAtoms bit is clear, and
 * getE/getdE evaluate one pair the same way. The fields iType, jType, r, e and der are overwritten
 * for each pair evaluated.
 */
package beldetia.marvin.modelling.mm.mmff94;

import java.util.BitSet;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VanDerWaals extends NonBondedComponent {
    /**
     * Parameter arrays are indexed by atom type, not atom index.
     */
    double[] alpha;
    double[] N;
    double[] A;
    double[] G;
    char[] DA;
    double[] R;
    double[] aN;
    private int iType;
    private int jType;
    private double vdwLimit = 0.7;
    private double e;
    private double der;

    public VanDerWaals(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }


    @Override
    public int getType() {
        return 6;
    }

    @Override
    public void readParameters(XMLParser xml) {
        NodeList nl = xml.readParameters("van-der-waals");
        int type;
        // Fixed size 100, so every atomtype read must lie in 0..99 or indexing throws.
        alpha = new double[100];
        N = new double[100];
        A = new double[100];
        G = new double[100];
        R = new double[100];
        aN = new double[100];
        DA = new char[100];
        for (int i = 0; i < nl.getLength(); i++) {
            type = Integer.parseInt(((Element) nl.item(i)).getAttribute("atomtype"));
            alpha[type] = Double.parseDouble(((Element) nl.item(i)).getAttribute("alpha"));
            N[type] = Double.parseDouble(((Element) nl.item(i)).getAttribute("N"));
            A[type] = Double.parseDouble(((Element) nl.item(i)).getAttribute("A"));
            G[type] = Double.parseDouble(((Element) nl.item(i)).getAttribute("G"));
            // Only the first character of DA is kept; an empty attribute makes charAt throw.
            DA[type] = ((Element) nl.item(i)).getAttribute("DA").charAt(0);
            // Example: A = 1 and alpha = 16 give R = 1·16^0.25 = 2; with N = 4, aN = sqrt(16/4) =
            // 2.
            R[type] = A[type] * Math.pow(alpha[type], 0.25);
            aN[type] = Math.sqrt(alpha[type] / N[type]);
        }
    }

    //given atom indices, for which atom-atom interactions should be calculated
    public double getE(int i, int j) {
        // Each call reruns the whole pair calculation, so getE followed by getdE does the work
        // twice.
        calcIJ(i, j);
        return e;
    }

    //given atom indices, for which atom-atom interactions should be calculated
    public double getdE(int i, int j) {
        calcIJ(i, j);
        return der;
    }

    private void calcIJ(int i, int j) {
        // Coordinates are refreshed before getDist so the distance uses the current geometry.
        coord = tools.getInternalCoordinateSystem().getCartesianCoordinates();
        BitSet[] closeAtoms = tools.getInternalCoordinateSystem().getCloseAtoms();
        // A close pair (1-2 or 1-3) has no van der Waals term.
        e = 0;
        der = 0;
        // A set bit marks a close pair, which keeps the zero energy and derivative.
        if (!closeAtoms[i].get(j)) {
            iType = tools.getAtomType(i);
            jType = tools.getAtomType(j);
            r = getDist(i, j);
            // below the limit distance a scaled form is used
            if (r < vdwLimit) {
                // Parameters are set up at the limit distance, and the scaled function then takes
                // the actual r.
                tools.getFunction()
                        .initVanDerWaals(vdwLimit, alpha[iType], G[iType], DA[iType], alpha[jType], G[jType], DA[jType],
                                         R[iType], R[jType], aN[iType], aN[jType]);
                e = tools.getFunction().scaledVanDerWaals(r);
                der = tools.getFunction().scaledVanDerWaalsDer(r);
            }
            else {
                tools.getFunction()
                        .initVanDerWaals(r, alpha[iType], G[iType], DA[iType], alpha[jType], G[jType], DA[jType],
                                         R[iType], R[jType], aN[iType], aN[jType]);
                e = tools.getFunction().vanDerWaals();
                der = tools.getFunction().vanDerWaalsDer();
            }
        }
    }

    @Override
    protected void calc() {
        int maxIndex = tools.getInputMolecule().getAtomCount();
        coord = tools.getInternalCoordinateSystem().getCartesianCoordinates();
        energy = 0;
        // Local der shadows the field, so calc leaves the value last computed by getdE untouched.
        double der = 0.0d;
        // The gradient array is reallocated only when the atom count changes; otherwise it is
        // reused and zeroed.
        if (gradient == null || gradient.length != 3 * maxIndex) {
            gradient = new double[3 * maxIndex];
        }
        for (int i = 0; i < gradient.length; i++) {
            gradient[i] = 0;
        }
        BitSet[] closeAtoms = tools.getInternalCoordinateSystem().getCloseAtoms();
        for (int i = 0; i < maxIndex; i++) {
            // Starting j at i+1 counts each unordered pair once.
            for (int j = i + 1; j < maxIndex; j++) {
                if (!closeAtoms[i].get(j)) {
                    iType = tools.getAtomType(i);
                    jType = tools.getAtomType(j);
                    r = getDist(i, j);
                    if (r < vdwLimit) {
                        tools.getFunction()
                                .initVanDerWaals(vdwLimit, alpha[iType], G[iType], DA[iType], alpha[jType], G[jType],
                                                 DA[jType], R[iType], R[jType], aN[iType], aN[jType]);
                        energy += tools.getFunction().scaledVanDerWaals(r);
                        der = tools.getFunction().scaledVanDerWaalsDer(r);
                    }
                    else {
                        tools.getFunction()
                                .initVanDerWaals(r, alpha[iType], G[iType], DA[iType], alpha[jType], G[jType],
                                                 DA[jType], R[iType], R[jType], aN[iType], aN[jType]);
                        energy += tools.getFunction().vanDerWaals();
                        der = tools.getFunction().vanDerWaalsDer();
                    }
                    // Passes the pair's derivative with both atom indices to addDerivative.
                    addDerivative(der, i, j);
                }
            }
        }
    }


}
