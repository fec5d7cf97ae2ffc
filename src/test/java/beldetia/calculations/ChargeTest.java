/*
 * Checks charge calculation on two small molecules. In acetate, the accumulated charges of all
 * atoms must add up to the molecule's total charge. In ethanol, the oxygen's total charge must be
 * below both its own accumulated charge and the total charge of the carbon next to it.
 */
package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChargeTest {

    @Test
    public void hydrogensAccumulateOnTheirAtoms() throws Exception {
        Molecule m = MolImporter.importMol("CC(=O)[O-]");
        m.aromatize();
        Charge acetate = new Charge();
        acetate.setMolecule(m);
        acetate.calcCharges();
        assertFalse(acetate.criticalError);
        double sum = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            sum += acetate.getAccumulatedCharge(i);
        }
        // The 1e-6 tolerance absorbs rounding in the sum of doubles.
        assertEquals(m.getTotalCharge(), sum, 1e-6);
        Molecule ethanol = MolImporter.importMol("CCO");
        Charge c = new Charge();
        c.setMolecule(ethanol);
        c.calcCharges();
        assertTrue(c.getTotalCharge(2) < c.getAccumulatedCharge(2) && c.getTotalCharge(2) < c.getTotalCharge(1));
    }
}
