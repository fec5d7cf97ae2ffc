package beldetia.calculations;

import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.charges.GasteigerMarsiliPartialCharges;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import java.util.Arrays;

/**
 * Partial charges of the atoms of a molecule: Gasteiger-Marsili charges computed by CDK, the
 * implicit hydrogens taken as real atoms. CDK equalizes the molecule as if neutral, so each atom's
 * formal charge is added to its partial charge.
 */
public class Charge {

    /** Set when a calculation fails; the charges are then NaN. */
    public boolean criticalError = false;

    private Molecule mol;
    private double[] total;
    private double[] accumulated;

    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    /** Computes the charges of the molecule set last; on failure sets criticalError. */
    public void calcCharges() {
        int n = mol.getAtomCount();
        // The arrays are allocated before the try so that a failure leaves NaN-filled arrays, not
        // null ones. Both are sized to the molecule's atoms, without the added hydrogens.
        total = new double[n];
        accumulated = new double[n];
        try {
            IAtomContainer c = CDKConverter.toCDK(mol);
            Kekulization.kekulize(c);
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(c);
            // The loop below reads atoms 0 to n-1 of the container as the molecule's own atoms, so
            // the hydrogens added here must come after them.
            AtomContainerManipulator.convertImplicitToExplicitHydrogens(c);
            // The true argument stores the charges on the atoms, which is where the loop reads
            // them.
            new GasteigerMarsiliPartialCharges().assignGasteigerMarsiliSigmaPartialCharges(c, true);
            for (int i = 0; i < n; i++) {
                IAtom a = c.getAtom(i);
                total[i] = a.getCharge() + a.getFormalCharge();
                accumulated[i] = total[i];
                for (IAtom h : c.getConnectedAtomsList(a)) {
                    // Only hydrogen neighbours add to the accumulated charge; heavy neighbours
                    // keep their charge to themselves.
                    if (h.getAtomicNumber() == 1 && h.getIndex() != i) {
                        accumulated[i] += h.getCharge() + h.getFormalCharge();
                    }
                }
            }
        } catch (Exception e) {
            criticalError = true;
            Arrays.fill(total, Double.NaN);
            Arrays.fill(accumulated, Double.NaN);
        }
    }

    /** Partial charge of the atom with the given index. */
    public double getTotalCharge(int atom) {
        return total[atom];
    }

    /** Partial charge of the atom with the given index plus those of its hydrogens. */
    public double getAccumulatedCharge(int atom) {
        return accumulated[atom];
    }
}
