package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

/**
 * This class represent the angle bending parameters of a molecule. This class is suitable for storing harmonic, linear
 * and special angle bending parameters. Additionally, this class is responsible for calculating the appropriate angle
 * component paramters from the angle parameters.
 */
public class AngleParameters extends MultipleFFComponentProvider implements FFComponentProvider {

    /**
     * angle type of the parameters
     */
    private int at;
    /**
     * atom type of atom i
     */
    private int i;
    /**
     * atom type of atom j
     */
    private int j;
    /**
     * atom type of atom k
     */
    private int k;
    /**
     * ka parameter of the angle bending of i, j, k pair
     */
    private double ka;
    /**
     * theta0 parameter; optimal angle between atoms i, j and k
     */
    private double theta0;
    /**
     * source of the data, if the parameter set exist in multiple different sources
     */
    private String source;
    /**
     * smiles structure of the parameter
     */
    private String smiles;
    private FFProvider.FFProviderTools ffpt;

    /**
     * Gives back the <code>AT</code> type of the parameters.
     */
    public int getAt() {
        return at;
    }

    /**
     * Sets the <code>AT</code> type of the parameters.
     */
    public void setAt(int at) {
        this.at = at;
    }

    /**
     * Gives back the i atom type of the parameters
     */
    public int getI() {
        return i;
    }

    /**
     * Sets the i atom type of the parameters
     */
    public void setI(int i) {
        this.i = i;
    }

    /**
     * Gives back the j atom type of the parameters
     */
    public int getJ() {
        return j;
    }

    /**
     * Sets the j atom type of the parameters
     */
    public void setJ(int j) {
        this.j = j;
    }

    /**
     * Gives back the k atom type of the parameters
     */
    public int getK() {
        return k;
    }

    /**
     * Sets the k atom type of the parameters
     */
    public void setK(int k) {
        this.k = k;
    }

    /**
     * The <code>ka</code> parameter of the parameter set.
     *
     * @return <code>ka</code> parameter of the parameter set
     */
    public double getKa() {
        return ka;
    }

    /**
     * Sets the <code>ka</code> parameter of the parameter set.
     *
     * @param ka <code>ka</code> parameter of the parameter set
     */
    public void setKa(double ka) {
        this.ka = ka;
    }

    /**
     * The <code>theta0</code> parameter of the parameter set.
     *
     * @return <code>theta0</code> parameter of the parameter set
     */
    public double getTheta0() {
        return theta0;
    }

    /**
     * Sets the <code>theta0</code> parameter of the parameter set.
     *
     * @param theta0 <code>theta0</code> parameter of the parameter set
     */
    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }

    /**
     * Gives back the <code>SOURCE</code> of the parameter.
     *
     * @return <code>SOURCE</code> of the parameter
     */
    public String getSource() {
        return source;
    }

    /**
     * Sets the <code>SOURCe</code> of the parameter.
     *
     * @param source <code>SOURCE</code> of the parameter
     */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Gives back the <code>SMILES</code> string of the parameter.
     *
     * @return <code>SMILES</code> of the parameter
     */
    public String getSmiles() {
        return smiles;
    }

    /**
     * Sets the <code>SMILES</code> string of the parameter.
     *
     * @param smiles <code>SMILES</code> of the parameter
     */
    public void setSmiles(String smiles) {
        this.smiles = smiles;
    }

    /**
     * Should not be used. Gives back the appropriate component, according to the actual geometry of the system
     *
     * @param atomIndeces indeces of the atoms which takes part in the system
     * @param coordinates coordinates of the atoms
     */
    @Deprecated
    public MMFFComponent getComponent(int[] atomIndeces, double[] coordinates) {
        return null;
    }

    @Override
    public MMFFComponent getComponent(InternalCoordinate q) {
        // An optimum within 1e-3 radians of pi counts as linear and gets the linear component,
        // which has no theta0.
        double eps = 1.0e-3;
        if (getOptimalValues()[0] < Math.PI + eps && getOptimalValues()[0] > Math.PI - eps) {
            LinearAngleComponent lac = new LinearAngleComponent(ffpt);
            lac.setKa(ka);
            // For a linear angle, a type 2 coordinate is swapped for a cosine-of-angle coordinate
            // and registered in the shared coordinate system, so other users see the replacement.
            if (q.getType() == 2) {		//linear angle is described by the cosine of the angle
                InternalCoordinate ic = new Internals.InternalCosAngle(q.getCartesianCoordinates(), q.getAtomIndeces());
                ffpt.getInternalCoordinateSystem().replaceInternalCoordinate(q, ic);
                lac.setInternalCoordinate(ic);
            } else {
                lac.setInternalCoordinate(q);
            }
            return lac;
        } else {
            AngleComponent ac = new AngleComponent(ffpt);
            ac.setKa(ka);
            ac.setTheta0(getOptimalValues()[0]);
            // The reverse case: a type 6 coordinate is replaced by a plain bond angle for harmonic
            // bending. Any other type is used as given.
            if (q.getType() == 6) {
                InternalCoordinate ic = new Internals.InternalBondAngle(q.getCartesianCoordinates(), q.getAtomIndeces());
                ffpt.getInternalCoordinateSystem().replaceInternalCoordinate(q, ic);
                ac.setInternalCoordinate(ic);
            } else {
                ac.setInternalCoordinate(q);
            }
            return ac;
        }
    }

    /**
     * Optimal values
     *
     * @return optimal values of the parameter set; for angle comp it is theta0
     */
    public double[] getOptimalValues() {
        // A fresh array on every call, so changing it does not alter theta0.
        return new double[] {theta0};
    }

    /**
     * Constructs angle parameters For internal usage only. Use the <code>MMFFFactory</code>, instead
     */
    public AngleParameters(FFProvider.FFProviderTools ffpt) {
        this.ffpt = ffpt;
    }
}
