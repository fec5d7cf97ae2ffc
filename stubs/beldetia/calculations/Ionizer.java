package beldetia.calculations;

import beldetia.struc.Molecule;

/**
 * Stand-in for the pKa and microspecies engine. It finds no ionizable sites, so the input
 * molecule is the only microspecies, at 100 percent at every pH.
 */
public class Ionizer {

    private int maxIons = 8;
    private Molecule mol;
    private Molecule[] species = new Molecule[0];
    private double[] distribution = new double[0];

    public void setMaxIons(int maxIons) {
        this.maxIons = maxIons;
    }

    public int getMaxIons() {
        return maxIons;
    }

    /** Number of ionizable atoms found: none. */
    public int getMaxIonsCounter() {
        return 0;
    }

    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    public Molecule getMolecule() {
        return mol;
    }

    public void calcMicroSpecies() {
        species = new Molecule[] {mol};
    }

    /** The percentage of each microspecies at the given pH. */
    public void calcMsDistribution(double pH) {
        distribution = new double[] {100.0};
    }

    public int getMicroSpeciesCount() {
        return species.length;
    }

    /** The i-th largest microspecies percentage. */
    public double getSortedMsDistribution(int i) {
        return distribution[i];
    }

    /** The microspecies with the i-th largest percentage. */
    public Molecule getSortedMicroSpecies(int i) {
        return species[i];
    }

    public Molecule getMainMicroSpecies() {
        return species[0];
    }

    public boolean getCriticalErrorFlag() {
        return false;
    }

    public boolean getIonOverflowStatus() {
        return getMaxIonsCounter() > maxIons;
    }
}
