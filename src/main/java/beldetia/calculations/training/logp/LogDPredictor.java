package beldetia.calculations.training.logp;

import beldetia.calculations.Ionizer;
import beldetia.calculations.Tautomerization;
import beldetia.struc.Molecule;

/**
 * <DL>
 * <DT> <B>The class calculates the logD of a molecule at different pH values.</B>
 * <DT> It use the methods Calculations.Ionizer and LogP.LogPPredictorImpl
 * <DL>
 * <DT><B>Basic usage:</B> </DT>
 * <DD>1. Set the molecule (mandatory).<BR>
 * 2. Set the pH range (not necessary).<BR>
 * 3. Set the concentration of ions (not necessary).<BR>
 * 4. Set the pKa correction library (not necessary).<BR>
 * 5. Set the weight of each of the methods in the case of unified method (not necessary).<BR>
 * 6. Call calclogD(). The result can be get by getlogD().<BR></DD></DL>
 * </DL>
 */

public class LogDPredictor {

    private Molecule mol;
    private Molecule molCopy = null;
    private Tautomerization tautomer;
    private LogPPredictorImpl atomiclogP;
    public double pHLower = 0.0;    
    public double pHUpper = 14.0; 
    public double pHStepSize = 1.0;
    private double[] pHPoints = null;
    private double ln10 = Math.log(10);
    public double[] pHlogD = null;
    public int pHStepCount;
    private boolean newCalc;
    private int ionCount;
    private double cAnion = 0.1;
    private double cKation = 0.1;

    boolean aromaticAzaError; 
    boolean covalentHydrationError;
    
    int[] io;
    double[] bpKa = null;
    double[] apKa = null;

    boolean takeTautomers = false;

    private String pKaCorrectionLibraryId = null;
 
    double weightVG = 1.0 / 3.0;
    double weightKLOP = 1.0 / 3.0;
    double weightPHYS = 1.0 / 3.0;
    double weightUSER = 0.0;

    double[] msplogP;
    boolean newMspSetDefined;

    /**
     * Ionizer instance that belongs to the present molecule ionization task
     */
    protected Ionizer ionizer = null;

    double[] userResults = null;

    public LogDPredictor() {

    }
    /**
     * Create a predictor for the given molecule
     *
     * @param m molecule to which the ionizable atoms are determined
     */
    public LogDPredictor(Molecule m) {
        setMolecule(m);
    }

    /**
     * Set the molecule to predict logD.
     *
     * @param m molecule
     */
    public void setMolecule(Molecule m) {

        mol = m;
        newCalc = true;

    }
    /**
     * Sets the pKa correction library.
     *
     * @param identifier identifier of the pKa correction library
     */
    public void setpKaCorrectionLibrary(String identifier) {
        pKaCorrectionLibraryId = identifier;
    }
    /**
     * Sets the weight of the logP calculation methods.
     */

    public void setWeightOflogPMethods(double wVG, double wKLOP, double wPHYS, double wUSER) {
        weightVG = wVG;
        weightKLOP = wKLOP;
        weightPHYS = wPHYS;
        weightUSER = wUSER;
    }

    public void setTakeTautomerizaiton(boolean logdTau) {
        takeTautomers = logdTau;
    }

    /**
     * Returns the critical error flag of the ionizer, or false if no calculation was done yet.
     */
    public boolean getCriticalErrorFlag() {
        return ionizer != null ? ionizer.getCriticalErrorFlag() : false;
    }

    /**
     * Set the chloride ion concentration in mol/dm^3
     * @param anion concentration
     */
    public void setCloridIonConcentration(double anion) {
        cAnion = anion;
    }
    /**
     * Set the Na<sup>+</sup>/K<sup>+</sup> ion concentration
     * @param kation concentration
     */
     public void setNaKIonConcentration(double kation) {
          cKation = kation;
     }
     
    /**
     * Get the molecule to predict logD.
     *
     * @return the molecule to predict logD.
     */
    public Molecule getMolecule() {

        return mol;
    }
    /**
     * Set the lower pH limit of the pK<sub>a</sub> distribution curve.
     * Default value is 0.
     *
     * @param pHL pH value
     */
    public void setpHLowerLimit(double pHL) {
        pHLower = pHL;
    }
    /**
     * Set the upper pH limit of the pK<sub>a</sub> distribution curve.
     * Default value is 14.
     *
     * @param pHU pH value
     */
    public void setpHUpperLimit(double pHU) {
        pHUpper = pHU;
    }
    /**
     * Set the stepsize between the pH points where the distribution
     * is calculated.
     * If the stepsize is 0 or larger than (upper limit - lower limit),
     * only the lower limit is used.
     * Default value is 1.0.
     *
     * @param Step pH value
     */
    public void setpHStepSize(double Step) {
        pHStepSize = Step;
    }
    /**
     * Get the lower pH limit of the pK<sub>a</sub> distribution curve.
     *
     * @return pH value
     */
    public double getpHLowerLimit() {
        return pHLower;
    }
    /**
     * Get the upper pH limit of the pK<sub>a</sub> distribution curve.
     *
     * @return pH value
     */
    public double getpHUpperLimit() {
        return pHUpper;
    }
    /**
     * Get the step size between the pH points where the distribution
     * is calculated.
     *
     * @return pH value
     */
    public double getpHStepSize() {
        return pHStepSize;
    }
    /**
     * Get the number of pH steps within the pH range.
     *
     * @return number of pH steps
     */
    public int getpHStepCount() {
        return pHStepCount;
    }

    /**
     * Get the pH points where the distribution is calculated.
     *
     * @return pH points array
     */
    public double[] getpH() {
        return pHPoints;
    }
    /**
     * Set all the pH values between the lower and upper pH limits
     * with the given stepsize.
     */
    private void setpH() {

        double dpH = pHUpper - pHLower;

        // A step larger than the range, or zero, yields a single pH point at pHLower. A negative
        // step gives a negative rounded count.
        if(pHStepSize > dpH || pHStepSize == 0){
            pHStepCount = 0;
        }else {
            // The count is rounded, so for example range 14 with step 1.5 gives 9 steps, and the
            // last point is 13.5 rather than 14. Range 10 with step 4 gives 3 steps, and the last
            // point is kept at the upper limit, 10 rather than 12.
            pHStepCount = (int)Math.round(dpH/pHStepSize);
        }

        // The array holds pHStepCount + 1 points, because both ends of the range are included.
        pHPoints = new double[pHStepCount + 1];
        for(int i = 0; i <= pHStepCount; i++) {
            pHPoints[i] = Math.min(pHLower + i*pHStepSize, pHUpper);
        }

    }
    /**
     * Get the calculated value(s) of logD, belonging to the pH values.
     * The returned array has as many elements as many pH values were set
     * in the given range.
     *
     * @return logD array
    */
    public double[] getlogD() {
        return pHlogD;
    }

    public boolean getAromaticAzaError() {
        return aromaticAzaError;
    }
    public boolean getCovalentHydrationError() {
        return covalentHydrationError;
    }
    /**
     * Calculate the logD values at given pH values.
     */
    public void calclogD() {

        setpH();
        pHlogD = new double[pHStepCount + 1];

        if (takeTautomers) {
            for (int i = 0; i <= pHStepCount; i++) {
                pHlogD[i] = calcTautomericLogD(pHPoints[i]);                
            }
            return;
        }

        // The ionizer and predictor are rebuilt only after setMolecule. Later calls reuse them, so
        // concentration or weight changes made in between are not applied.
        if (newCalc) {
            atomiclogP = new LogPPredictorImpl();
            atomiclogP.setTrainingResults(userResults);
            atomiclogP.setWeightOfMethods(weightVG, weightKLOP, weightPHYS, weightUSER);

            ionizer = new Ionizer();
            atomiclogP.setIonizer(ionizer);
            ionizer.setpKaPrefixType(1);
            // The ionizer works on a clone, so the caller's molecule is not changed by ionization.
            molCopy = mol.cloneMoleculeWithDocument();
            ionizer.setMolecule(molCopy);
            ionizer.setCorrectionLibrary(pKaCorrectionLibraryId);

            ionizer.calcMicroSpecies();
            ionCount = ionizer.getIonizableAtomCount();
            aromaticAzaError = ionizer.getAromaticAzaError();
            covalentHydrationError = ionizer.getCovalentHydrationFlag();

            newCalc = false;
            atomiclogP.setCloridIonConcentration(cAnion);
            atomiclogP.setNaKIonConcentration(cKation);

        } else {
            atomiclogP.setIonizer(ionizer);
        }

        if (ionCount != 0) {
         
            ionizer.setlogDFlag(true);

            // The first pH must be pHLower, because isNewpKaCalc recomputes the pKa arrays only at
            // pHLower.
            ionizer.calcMsDistribution(pHLower); // predefined; at pHLower it is needed.
            calcNewMicroSpecSet(pHLower);
            storeMslogP();
            setpHlogDPoint(0);

            for (int j = 1; j <= pHStepCount; j++) {
                calcNewMicroSpecSet(pHPoints[j]);
                // Microspecies logP values are recomputed only when a new microspecies set was
                // built. Otherwise the previous values are reused.
                if (newMspSetDefined) {
                    storeMslogP();
                }

                // Species order and distribution are refreshed at every pH point, while logP
                // values are not.
                ionizer.recalcSpeciesOrder(pHPoints[j]);
                ionizer.calcMsDistribution(pHPoints[j]);
                setpHlogDPoint(j);
            }
            // The ionizer's logD mode and major pH are reset so that later ionizer use is not
            // affected.
            ionizer.setDefaultMajpH();
            ionizer.setlogDFlag(false);
        } else if (ionCount == 0) {
            atomiclogP.setIonizer(ionizer);
            atomiclogP.setLogPMethod(LogPPredictor.MethodType.IONIC);
            double logP =  atomiclogP.predict(molCopy);
            for (int j = 0; j <= pHStepCount; j++) {
                pHlogD[j] =  logP;
            }
        }       
    }
   
    /**
     * Calculate the logD of the molecule at the given pH range.
     * 
     * @param molecule molecule
     * @return logD at the given pH range.
     */
    public double[] predict(Molecule molecule) {
        setMolecule(molecule);        
        calclogD();
        return getlogD();
    }

    /**
     * Calculate the logD of the molecule at the given pH.
     * @param molecule molecule
     * @param pH pH value
     * @return logD at the given pH
     */
    public double predict(Molecule molecule, double pH) {
        setMolecule(molecule);
        return calclogDatFixpH(pH);
    }



    /**
     * <DT><B>Usage:</B><DD>
     * Sets the training results of the logP calculation. The training parameters are set
     * as an atomic contribution training.
     *
     * @param results training results
     */

    public void setLogPTrainingResults(double[] results){
         userResults = results;
     }

    private void storeMslogP() {
        int msCount = ionizer.getMicroSpeciesCount();
        msplogP = new double[msCount];
        for (int i = 0; i < msCount; i++) {
            Molecule microSpecies = ionizer.getMicroSpecies(i);
            atomiclogP.setIonizer(ionizer);
            atomiclogP.setLogPMethod(LogPPredictor.MethodType.IONIC);
            double logP = atomiclogP.predict(microSpecies);
            msplogP[i] = logP;
        }
    }


    public double calclogDatFixpH(double fixpH){

        double logD = 0.0;
        double pHLowerLimit = pHLower;

        if (takeTautomers) {
            logD = calcTautomericLogD(fixpH);
            return logD;
        }

        if (newCalc) {

            // Setting pHLower makes isNewpKaCalc fill the pKa arrays on the first fixed-pH call.
            // The configured limit is restored before returning, so calclogD keeps its range.
            pHLower = fixpH; // isNewpKaCalc() uses pHLower as the reference pH point
                        
            atomiclogP = new LogPPredictorImpl();
            atomiclogP.setTrainingResults(userResults);
            atomiclogP.setWeightOfMethods(weightVG, weightKLOP, weightPHYS, weightUSER);

            ionizer = new Ionizer();
            atomiclogP.setIonizer(ionizer);
            ionizer.setpKaPrefixType(1);
            molCopy = mol.cloneMoleculeWithDocument();
            ionizer.setMolecule(molCopy);
            ionizer.setCorrectionLibrary(pKaCorrectionLibraryId);

            ionizer.calcMicroSpecies();
            ionCount = ionizer.getIonizableAtomCount();
            aromaticAzaError = ionizer.getAromaticAzaError();
            covalentHydrationError = ionizer.getCovalentHydrationFlag();

            newCalc = false;
            atomiclogP.setCloridIonConcentration(cAnion);
            atomiclogP.setNaKIonConcentration(cKation);

        } else {
            atomiclogP.setIonizer(ionizer);
        }

        if (ionCount != 0) {            

            ionizer.setlogDFlag(true);

            // If no distribution exists yet, it is built before the microspecies set. On later
            // calls it is refreshed after the set.
            if (!ionizer.speciesDistribution) {
                ionizer.calcMsDistribution(fixpH);
                calcNewMicroSpecSet(fixpH);
                storeMslogP();
            }else{
                calcNewMicroSpecSet(fixpH);
                if (newMspSetDefined) {                    
                    storeMslogP();
                }
                ionizer.recalcSpeciesOrder(fixpH);
                ionizer.calcMsDistribution(fixpH);
            }
            logD = computelogD();
            ionizer.setlogDFlag(false);

        } else if (ionCount == 0) {
            atomiclogP.setIonizer(ionizer);
            atomiclogP.setLogPMethod(LogPPredictor.MethodType.IONIC);
            logD =  atomiclogP.predict(molCopy);
        }
     
        pHLower = pHLowerLimit;
        return logD;
    }

    private void setpHlogDPoint(int count) {
        pHlogD[count] = computelogD();
    }

    private double computelogD() {
        int msCount = ionizer.getMicroSpeciesCount();
        double N = 0.0;
        double D = 0.0;
        double D1 = 0.0;
        for (int i = 0; i < msCount; i++) {
            // msplogP must hold at least as many entries as the ionizer's current microspecies
            // count.
            double logP = msplogP[i];
            double P = Math.pow(10,logP);

            double msdist = ionizer.getMsDist(i);
            N += P * msdist;
            D1 += msdist;
        }
        // logD is log10 of the distribution-weighted mean of the partition coefficients. For
        // example, P values 100 and 1 at weights 0.5 and 0.5 give log10(50.5), about 1.70.
        D = Math.log(N/D1);
        D /= ln10;

        return D;
    }
    /**
     * Determines whether the actual pH belongs to a major pH, where can be
     * calculated the acidic and basic side mask as new.
     *
     * @param actpH pH value to be tested
     * @return boolean
     */
    private boolean isNewpKaCalc(double actpH) {

        if (actpH == pHLower) {
            // The allocated array is replaced by the ionizer's own array on the next line.
            io = new int[ionCount];
            io = ionizer.getIonizableAtoms();
            ionizer.calcpKa(0.0);
            ionizer.recalcSpeciesOrder(actpH);
            ionizer.calcMsDistribution(actpH);

            bpKa = new double[ionCount];
            apKa = new double[ionCount];
            for (int i = 0; i < ionCount; i++) {
                bpKa[i] = Double.NaN;
                apKa[i] = Double.NaN;
                bpKa[i] = ionizer.getpKa(io[i],1); 
                apKa[i] = ionizer.getpKa(io[i],-1);
            }
        }

        double d1 = 0.0;
        double d2 = 0.0;
        for (int i = 0; i < ionCount; i++) {
            if (!Double.isNaN(bpKa[i]) && !Double.isNaN(apKa[i])) {
                // d1 and d2 have opposite signs when the mean of the basic and acidic pKa lies
                // between actpH and the current major pH.
                d1 = 2 * actpH - (bpKa[i] + apKa[i]);
                d2 = 2 * ionizer.getMajorpH() - (bpKa[i] + apKa[i]);
                // Only pairs whose pKa values differ by less than 12 count. A match moves the
                // major pH to actpH.
                if (d1 * d2 < 0 && Math.abs(bpKa[i] - apKa[i]) < 12.) {
                    ionizer.setMajorpH(actpH);
                    return true;
                }
            }
        }
        return false;
    }

    private void calcNewMicroSpecSet(double pH){
        newMspSetDefined = false;

        if (isNewpKaCalc(pH)) {
            // The microspecies are rebuilt from a fresh clone of the original molecule at this pH.
            molCopy = mol.cloneMoleculeWithDocument();
            ionizer.setMolecule(molCopy);
            ionizer.calcMicroSpecies();
            ionizer.calcMsDistribution(pH);
            newMspSetDefined = true;
        }    
    }    

    private double calcTautomericLogD(double ph){
        // Each call builds new tautomer and logP objects, so nothing is cached between pH points.
        tautomer = new Tautomerization();
        molCopy = mol.cloneMoleculeWithDocument();
        molCopy.dearomatize();
        molCopy.aromatize(2);
        tautomer.setMolecule(molCopy);            
        tautomer.setTakeDominantTautomers(true);
        tautomer.setpH(ph);
        tautomer.calcDominantTautomerDistribution();

        int msCount = tautomer.getTCount();
        double logP = 0.0;
        double P = 0.0;
        atomiclogP = new LogPPredictorImpl();
        atomiclogP.setTrainingResults(userResults);
        atomiclogP.setWeightOfMethods(weightVG, weightKLOP, weightPHYS, weightUSER);
        atomiclogP.setCloridIonConcentration(cAnion);
        atomiclogP.setNaKIonConcentration(cKation);
        double N = 0.0;
        double D = 0.0;
        double lD = Double.NaN;
        for (int i = 0; i < msCount; i++) {
            Molecule msp = tautomer.getTMolecule(i);
            double msdist = tautomer.getTauDistribution(i);
            msp.aromatize(1);
            // Only tautomers with a distribution above 0.1 contribute. If none qualify, N/D is 0/0
            // and the result is NaN.
            if (msdist > 0.1){
                atomiclogP.setLogPMethod(LogPPredictor.MethodType.IONIC);
                logP = atomiclogP.predict(msp);                    
                P = Math.pow(10,logP);
                N += P * msdist;
                D += msdist;
            }
        }
        // This is log10 of the weighted mean P, normalised by the retained weights only.
        lD = Math.log(N/D);
        lD /= ln10;

        return lD;
    }


    
}
