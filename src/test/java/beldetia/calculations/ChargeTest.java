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
        for (String smiles : new String[] {"CCO", "c1ccccc1O", "CC(=O)[O-]"}) {
            Molecule m = MolImporter.importMol(smiles);
            m.aromatize();
            Charge c = new Charge();
            c.setMolecule(m);
            c.calcCharges();
            assertFalse(smiles, c.criticalError);
            double sum = 0;
            for (int i = 0; i < m.getAtomCount(); i++) {
                sum += c.getAccumulatedCharge(i);
            }
            assertEquals(smiles, m.getTotalCharge(), sum, 1e-6);
        }
        Molecule ethanol = MolImporter.importMol("CCO");
        Charge c = new Charge();
        c.setMolecule(ethanol);
        c.calcCharges();
        assertTrue(c.getTotalCharge(2) < c.getAccumulatedCharge(2) && c.getTotalCharge(2) < c.getTotalCharge(1));
    }
}
