package beldetia.calculations.nmr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * <p>A class providing the basic functions to store the data of a multiplett containing one or more peaks
 * of spectral lines.</p>
 */

public class Multiplett implements Serializable {

    private static final long serialVersionUID = 6704329573256047712L;

    /**
     * <p>
     * The array of the indices of the atoms whose 1D {@code NMR} spectrum is represented by the current
     * {@code Multiplett} instance.
     * </p>
     */

    private int[] atomIndices = new int[0];

    /**
     * <p>
     * The {@link ArrayList} of the spectral {@code lines} representing individual (singlett) peaks.
     * </p>
     *
     * @see SpectrumLine
     */

    private ArrayList<SpectrumLine> lines = new ArrayList<SpectrumLine>();

    /**
     * <p>
     * The chemical shift expressed in ppm.
     * </p>
     */

    private double shift;

    /**
     * <p>
     * The half width value to be used in the generation of each spectral line.
     * </p>
     */

    private double halfWidth;

    /**
     * <p>
     * The minimal abscissa value of the area represented by the {@code Multiplett}.
     * </p>
     */

    private double domainMin;

    /**
     * <p>
     * The maximal abscissa value of the area represented by the {@code Multiplett}.
     * </p>
     */

    private double domainMax;

    /**
     * <p>
     * The {@code array} of minimal abscissas of each peak contained by the {@code Multiplett}.
     * </p>
     */

    private double[] peakDomainMin;

    /**
     * <p>
     * The {@code array} of maximal abscissas of each peak contained by the {@code Multiplett}.
     * </p>
     */

    private double[] peakDomainMax;

    /**
     * <p>
     * {@code true} if the splittings defined by {@code couplingConstants} should be applied to the {@code Multiplett};
     * {@code false} otherwise.
     * </p>
     */

    private boolean couplingNeeded;

    /**
     * <p>
     * An {@link ArrayList} of the {@code double} arrays holding the coupling constants of each nucleus
     * represented by the {@code Multiplett}. 
     * </p>
     */

    private ArrayList<double[]> couplingConstants = new ArrayList<double[]>();

    /**
     * <p>
     * Two-dimensional {@code int} array holding the multiplicities of each nucleus represented by the
     * {@code Multiplett}.
     * </p>
     */

    private int[][] multiplicities;

    /**
     * <p>
     * The constructor.
     * </p>
     *
     * @param couplingNeeded {@code true} if coupling should be taken into account during generation
     * of the spectral lines of the {@code Multiplett}; {@code false} otherwise.
     */

    public Multiplett(boolean couplingNeeded) {
        this.couplingNeeded = couplingNeeded;
    }

    /**
     * <p>
     *  Generates the {@code Multiplett}.
     * </p>
     */

    public void generateMultiplett() {

        lines.clear();
        // One multiplicity row per atom, rebuilt on every call so it always matches the current
        // atom count.
        multiplicities = new int[getAtomCount()][];

        if(couplingNeeded) generateSplittings();

        else {
            // Without coupling the multiplett is a single line at the shift, its intensity equal
            // to the number of atoms, and every atom gets multiplicity 1.
            lines.add(new SpectrumLine(shift, getNetIntensity()));
            for(int i = 0; i < multiplicities.length; i++) {
                multiplicities[i] = new int[1];
                multiplicities[i][0] = 1;
            }
        }

        // Lines are sorted by position, so index 0 is the lowest and the last index the highest;
        // the domain extends five half widths beyond each. With no atoms and coupling on, lines is
        // empty and this throws.
        domainMin = lines.get(0).getPosition() - 5.0 * halfWidth;
        domainMax = lines.get(lines.size()-1).getPosition() + 5.0 * halfWidth;

        if(couplingNeeded) {

            int numberOfLines = getNumberOfLines();
            peakDomainMin = new double[numberOfLines];
            peakDomainMax = new double[numberOfLines];
            peakDomainMin[0] = domainMin;
            peakDomainMax[numberOfLines-1] = domainMax;

            // Neighbouring peaks share a boundary at the midpoint of their positions. Lines at 1.0
            // and 1.2 give a boundary of 1.1, which is the max of peak 0 and the min of peak 1.
            for(int i = 1; i < numberOfLines; i++) {
                peakDomainMin[i] = (getPosition(i-1) + getPosition(i)) / 2.0;
                peakDomainMax[i-1] = peakDomainMin[i];
            }
        }

        else {
            peakDomainMin = new double[1];
            peakDomainMax = new double[1];
            peakDomainMin[0] = domainMin;
            peakDomainMax[0] = domainMax;
        }
    }

    /*
     * Generates coupling-splittings.
     */

    private void generateSplittings() {

        // Lines of all nuclei are collected here, and lines at equal positions are merged
        // afterwards in mergeLines.
        ArrayList<SpectrumLine> linesWithDuplicates = new ArrayList<SpectrumLine>();

        multiplicities = new int[getAtomCount()][];

        for(int i = 0; i < atomIndices.length; i++) {

            ArrayList<SpectrumLine> linesOfANucleus = new ArrayList<SpectrumLine>();
            ArrayList<Integer> mult = new ArrayList<Integer>();
            ArrayList<Double> Js = new ArrayList<Double>();
            linesOfANucleus.add(new SpectrumLine(shift, 1.0));
            // Coupling constants are read by atom index, so one array must have been added per
            // atom, in the same order as addAtom; otherwise get(i) throws.
            double[] couplings = couplingConstants.get(i);
            boolean[] examined = new boolean[couplings.length];

            for(int j = 0; j < couplings.length; j++) {

                double J = couplings[j];

                // Only positive constants split the line; zero and negative values are skipped.
                // Constants equal within Double.MIN_VALUE, so in effect exactly equal, are
                // grouped: n equal couplings give one multiplicity of n+1.
                if(J > Double.MIN_VALUE  && !examined[j]) {
                    int count = 1;
                    examined[j] = true;

                    for(int k = j+1; k < couplings.length; k++) {
                        if(Math.abs(J - couplings[k]) < Double.MIN_VALUE) {
                            count++;
                            examined[k] = true;
                        }
                    }

                    int multiplicity = count+1;
                    mult.add(new Integer(multiplicity));
                    Js.add(new Double(Math.abs(J)));
                    ArrayList<SpectrumLine> linesTemp = new ArrayList<SpectrumLine>();

                    for(SpectrumLine line : linesOfANucleus) {

                        double firstPosition = 0.0;
                        double intensity = line.getIntensity();

                        // The pattern is centred on the parent line. A multiplicity of 2 with J=7
                        // starts at -3.5; a multiplicity of 3 starts at -7, giving -7, 0 and +7.
                        if(multiplicity % 2 == 0) firstPosition = line.getPosition() - (multiplicity/2 - 0.5) * J;  // even
                        else firstPosition = line.getPosition() - Math.floor(multiplicity/2.0) * J;  // odd

                        for(int k = 0; k < multiplicity; k++) {
                            double position = firstPosition + k*J;
                            // Pascal-triangle weights normalised to sum 1. A multiplicity of 3
                            // gives 1/4, 2/4 and 1/4 of the parent intensity, so each nucleus
                            // contributes a total of 1.
                            double intens = intensity * binom(multiplicity-1, k)/Math.pow(2.0, multiplicity-1);
                            linesTemp.add(new SpectrumLine(position, intens));
                        }
                    }

                    // Each distinct coupling splits every line produced so far, so the line count
                    // is the product of the multiplicities.
                    linesOfANucleus = linesTemp;
                }
            }

            linesWithDuplicates.addAll(linesOfANucleus);
            multiplicities[i] = new int[mult.size()];

            // sorting mult. (and Js) according to the coupling constants

            for(int j = 0; j < mult.size(); j++) {
                int maxInd = j;
                Double max = Js.get(j);

                for(int k = j+1; k < mult.size(); k++) {
                    if(Js.get(k).compareTo(max) > 0) {
                        maxInd = k;
                        max = Js.get(k);
                    }
                }

                multiplicities[i][j] = mult.get(maxInd).intValue();
                Double tempJs = max;
                Js.set(maxInd, Js.get(j));
                Js.set(j, tempJs);
                Integer tempMult = mult.get(maxInd);
                mult.set(maxInd, mult.get(j));
                mult.set(j, tempMult);
            }
        }

        mergeLines(linesWithDuplicates);
    }

    /*
     * Merges the lines of multiple nuclei.
     *
     * @param linesWithDuplicates  the {@link ArrayList} of merging {@link SpectrumLine} objects
     */

    private void mergeLines(ArrayList<SpectrumLine> linesWithDuplicates) {

        // Lines are merged only when positions are exactly equal as doubles. The merged intensity
        // is the sum of the merged lines' intensities.
        boolean[] linesExamined = new boolean[linesWithDuplicates.size()];

        for(int i = 0; i < linesWithDuplicates.size(); i++) {

            if(!linesExamined[i]) {

                SpectrumLine line1 = linesWithDuplicates.get(i);
                linesExamined[i] = true;
                double intensity = line1.getIntensity();

                for(int j = i+1; j < linesWithDuplicates.size(); j++) {

                    SpectrumLine line2 = linesWithDuplicates.get(j);

                    if(!linesExamined[j] && line1.getPosition() == line2.getPosition()) {
                        intensity += line2.getIntensity();
                        linesExamined[j] = true;
                    }
                }

                lines.add(new SpectrumLine(line1.getPosition(), intensity));
            }
        }

        // The sort gives ascending positions, which generateMultiplett relies on for its domain
        // and peak boundaries.
        Collections.sort(lines, new SpectrumLineComparator());
    }

    /**
     * <p>
     * Returns the multiplicities of the nucleus specified with {@code i}.
     * </p>
     *
     * @param i the index of the specified nucleus within {@code Multiplett.atomIndices}.
     */

    public int[] getMultiplicities(int i) {
        return multiplicities[i];
    }

    /**
     * <p>
     * Adds a new nucleus represented by the given atom to the
     * {@code Multiplett}.
     * </p>
     *
     * @param index the atom index of the spectrum of which is represented by the {@code Multiplett}.
     */

    public void addAtom(int index) {

        // Grows the array by one and appends the index; order of addition defines the nucleus
        // index i used by couplingConstants and multiplicities.
        int len = atomIndices.length;
        int[] temp = new int[len];
        System.arraycopy(atomIndices, 0, temp, 0, len);
        atomIndices = new int[len+1];
        System.arraycopy(temp, 0, atomIndices, 0, len);
        atomIndices[len] = index;
    }

    /**
     * Shift and domain bounds use one scale while half width and couplings use the other, then
     * lines are regenerated. The coupling arrays are scaled in place, so the caller's arrays
     * passed to addCouplingConstants change too.
     */
    public void convert(double scaleForShift, double scaleForCoupling) {

        shift *= scaleForShift;
        halfWidth *= scaleForCoupling;
        domainMin *= scaleForShift;
        domainMax *= scaleForShift;

        for(double[] c : couplingConstants) for(int i = 0; i < c.length; i++) c[i] *= scaleForCoupling;

        generateMultiplett();
    }

    /*
     * Calculates binomial coefficients.
     *
     * @param n  the first operand of the binomial operator
     * @param k  the second operand of the binomial operator
     *
     * @return   the result of the binomial operator
     */

    private int binom(int n, int k) {

        // Computes n!/((n-k)!k!) with int products; k is reduced to its mirror to keep the
        // products smaller. Example: binom(3,1) = 3/1 = 3.
        int x = 1;
        int y = 1;

        if(k > n/2) k = n-k;
        for(int i = n - k + 1; i <= n; i++) x *= i;
        for(int i = 1; i <= k; i++) y *= i;

        return x/y;
    }

    /**
     * <p>
     * Returns the common chemical shift of the nuclei generating the {@code Multiplett}.
     * </p>
     *
     * @return the common chemical shift of the given nuclei expressed in ppm.
     */

    public double getShift() {
        return shift;
    }

    /**
     * <p>
     * Sets the common chemical shift of the nuclei generating the {@code Multiplett}.
     * </p>
     *
     * @param shift the common chemical shift of the given nuclei expressed in ppm
     */

    public void setShift(double shift) {
        this.shift = shift;
    }

    /**
     * <p>
     * Returns the intensity of the {@code Multiplett} as a whole.
     * </p>
     *
     * @return the intensity value of the whole {@code Multiplett}
     */

    public double getNetIntensity() {
        return atomIndices.length;
    }

    /**
     * <p>
     * Returns the number of nuclei represented by the {@code Multiplett}.
     * </p>
     *
     * @return the number of nuclei represented by the {@code Multiplett}
     */

    public int getAtomCount() {
        return atomIndices.length;
    }

    /**
     * <p>
     * Returns the number of spectral lines that come into existence as a result of
     * the generation of the {@code Multiplett}.
     * </p>
     *
     * @return the number of the individual spectral lines comprising the {@code Multiplett}
     */

    public int getNumberOfLines() {
        return lines.size();
    }

    /**
     * <p>
     * Returns the peak position of a given line in the {@code Multiplett}.
     * </p>
     *
     * @param i the index of the line within {@code lines}.
     * @return the position of the spectral line on the horizontal axis
     */

    public double getPosition(int i) {
        return lines.get(i).getPosition();
    }

    /**
     * <p>
     * Sets the peak position of a given line in the {@code Multiplett}.
     * </p>
     *
     * @param i        the index of the line within {@code lines}.
     * @param position the new position of the spectral line on the horizontal axis.
     */

    public void setPosition(int i, double position) {
        lines.get(i).setPosition(position);
    }

    /**
     * <p>
     * Returns the intensity of a given line in the {@code Multiplett}.
     * </p>
     *
     * @param i the index of the line within {@code lines}.
     * @return the intensity of the spectral line
     */

    public double getIntensity(int i) {
        return lines.get(i).getIntensity();
    }

    /**
     * <p>
     * Sets the intensity of a given line in the {@code Multiplett}.
     * </p>
     *
     * @param i         the index of the line within {@code lines}.
     * @param intensity the new intensity of the spectral line.
     */

    public void setIntensity(int i, double intensity) {
        lines.get(i).setIntensity(intensity);
    }

    /**
     * <p>
     * Returns the intensity distribution of the peaks of the {@code Multiplett}.
     * </p>
     *
     * @return the {@code double} array holding the intensity distribution of the peaks of the {@code Multiplett}
     */

    public double[] getIntesityPattern() {

        // Intensities are divided by the smallest one, so the smallest becomes 1. Lines of 0.25,
        // 0.5 and 0.25 give 1, 2 and 1.
        if(lines.isEmpty()) return null;

        double[] intensityPattern = new double[getNumberOfLines()];
        double min = lines.get(0).getIntensity();

        for(int i = 0; i < intensityPattern.length; i++) {
            intensityPattern[i] = lines.get(i).getIntensity();
            if(min > intensityPattern[i]) min = intensityPattern[i];
        }

        for(int i = 0; i < intensityPattern.length; i++) intensityPattern[i] /= min;

        return intensityPattern;
    }

    /**
     * <p>
     * Returns the array of the indices of the atoms whose 1D {@code NMR} spectrum is represented by the current
     * {@code Multiplett} instance.
     * </p>
     *
     * @return the reference to the {@code atomIndices}
     */

    public int[] getAtomIndices() {
        return atomIndices;
    }

    /**
     * <p>
     * Returns the i-th element of the array of the indices of the atoms whose 1D {@code NMR} spectrum
     * is represented by the current {@code Multiplett} instance.
     * </p>
     *
     * @param i the index of the element in {@code atomIndices}.
     * @return the specified element of {@code atomIndices}
     */

    public int getAtomIndex(int i) {
        return atomIndices[i];
    }

    /**
     * <p>
     * Returns the lower bound of the area occupied by the {@code Multiplett} on the
     * horizontal axis in real coordinates.
     * </p>
     *
     * @return the minimal abscissa of the {@code Multiplett}
     */

    public double getDomainMin() {
        return domainMin;
    }

    /**
     * <p>
     * Sets the lower bound of the area occupied by the {@code Multiplett} on the
     * horizontal axis in real coordinates.
     * </p>
     *
     * @param domainMin the new minimal abscissa of the {@code Multiplett}
     */

    public void setDomainMin(double domainMin) {
        this.domainMin = domainMin;
    }

    /**
     * <p>
     * Returns the upper bound of the area occupied by the {@code Multiplett} on the
     * horizontal axis in real coordinates.
     * </p>
     *
     * @return the maximal abscissa of the {@code Multiplett}
     */

    public double getDomainMax() {
        return domainMax;
    }

    /**
     * <p>
     * Sets the upper bound of the area occupied by the {@code Multiplett} on the
     * horizontal axis in real coordinates.
     * </p>
     *
     * @param domainMax the new maximal abscissa of the {@code Multiplett}
     */

    public void setDomainMax(double domainMax) {
        this.domainMax = domainMax;
    }

    /**
     * <p>
     * Returns the {@code double} array of lower bounds of the areas occupied by the peaks of the {@code Multiplett}
     * on the horizontal axis in real coordinates.
     * </p>
     *
     * @return the array of the lower limits of the {@code Multiplett} peak areas
     */

    public double[] getPeakDomainMin() {
        return peakDomainMin;
    }

    /**
     * <p>
     * Sets the {@code double} array of lower bounds of the areas occupied by the peaks of the {@code Multiplett}
     * on the horizontal axis in real coordinates.
     * </p>
     *
     * @param peakDomainMin the array of the new minimal abscissas of the {@code Multiplett} peaks
     */

    public void setPeakDomainMin(double[] peakDomainMin) {
        this.peakDomainMin = new double[peakDomainMin.length];
        System.arraycopy(peakDomainMin, 0, this.peakDomainMin, 0, peakDomainMin.length);
    }

    /**
     * <p>
     * Returns the {@code double} array of upper bounds of the areas occupied by the peaks of the {@code Multiplett}
     * on the horizontal axis in real coordinates.
     * </p>
     *
     * @return the array of the upper limits of the {@code Multiplett} peak areas
     */

    public double[] getPeakDomainMax() {
        return peakDomainMax;
    }

    /**
     * <p>
     * Sets the {@code double} array of upper bounds of the areas occupied by the peaks of the {@code Multiplett}
     * on the horizontal axis in real coordinates.
     * </p>
     *
     * @param peakDomainMax the array of the new maximal abscissas of the {@code Multiplett} peaks
     */

    public void setPeakDomainMax(double[] peakDomainMax) {
        this.peakDomainMax = new double[peakDomainMax.length];
        System.arraycopy(peakDomainMax, 0, this.peakDomainMax, 0, peakDomainMax.length);
    }

    /**
     * <p>
     * Returns a member of {@code peakDomainMin}.
     * </p>
     *
     * @param i the index of the element
     * @return the specified element of {@code peakDomainMin} array
     */

    public double getPeakDomainMin(int i) {
        // Out-of-range or unset indexes return NaN rather than throwing; the range check uses the
        // line count, not the array length.
        if(peakDomainMin == null || i < 0 || i >= getNumberOfLines()) return Double.NaN;
        else return peakDomainMin[i];
    }

    /**
     * <p>
     * Sets a member of {@code peakDomainMin}.
     * </p>
     *
     * @param i     the index of the element
     * @param value the new value
     */

    public void setPeakDomainMin(int i, double value) {
        if(peakDomainMin != null && i >= 0 && i < getNumberOfLines()) peakDomainMin[i] = value;
    }

    /**
     * <p>
     * Returns a member of {@code peakDomainMax}.
     * </p>
     *
     * @param i the index of the element
     * @return the specified element of {@code peakDomainMax} array
     */

    public double getPeakDomainMax(int i) {
        if(peakDomainMax == null || i < 0 || i >= getNumberOfLines()) return Double.NaN;
        else return peakDomainMax[i];
    }

    /**
     * <p>
     * Sets a member of {@code peakDomainMax}.
     * </p>
     *
     * @param i     the index of the element
     * @param value the new value
     */

    public void setPeakDomainMax(int i, double value) {
        if(peakDomainMax != null && i >= 0 && i < getNumberOfLines()) peakDomainMax[i] = value;
    }

    /**
     * <p>
     * Returns the halfwidth value the {@code Multiplett} is generated with.
     * </p>
     *
     * @return the half width associated with the generation of the {@code Multiplett}
     */

    public double getHalfWidth() {
        return halfWidth;
    }

    /**
     * <p>
     * Sets the halfwidth value the {@code Multiplett} is generated with.
     * </p>
     *
     * @param halfWidth the new half width of the {@code Multiplett}
     */

    public void setHalfWidth(double halfWidth) {
        this.halfWidth = halfWidth;
    }

    /**
     * <p>
     * Returns the logical variable indicating whether {@code lines} are regenerated by coupling upon a value change.
     * </p>
     *
     * @return {@code true} if {@code lines} are regenerated by coupling upon a value change; {@code false} otherwise
     */

    public boolean getCouplingNeeded() {
        return couplingNeeded;
    }

    /**
     * <p>
     * Used for setting the logical variable indicating whether {@code lines} are regenerated by coupling upon a value change.
     * </p>
     *
     * @param couplingNeeded The variable to be set.
     */

    public void setCouplingNeeded(boolean couplingNeeded) {

        // Regenerates only on an actual change, which rebuilds the lines, multiplicities and
        // domains.
        if(this.couplingNeeded != couplingNeeded) {
            this.couplingNeeded = couplingNeeded;
            generateMultiplett();
        }
    }

    /**
     * <p>
     * Returns the coupling constants of the nucleus specified with {@code i}.
     * </p>
     *
     * @param i the index of the specified nucleus within {@code Multiplett.atomIndices}.
     * @return the {@code double} array of coupling constants associated with the nucleus
     */

    public double[] getCouplingConstants(int i) {
        return couplingConstants.get(i);
    }

    /**
     * <p>
     * Adds a set of new coupling constants to the currently existing ones.
     * Coupling constants are expressed in Hz.
     * </p>
     *
     * @param couplings the {@code double} array holding the new coupling constants to be set.
     */

    public void addCouplingConstants(double[] couplings) {
        // The array is stored by reference, not copied.
        this.couplingConstants.add(couplings);
    }
}
