/*
 * Tests reaction reading and writing: reaction SMILES with agents, atom maps and a name, RXN round
 * trips over a stream of several records, and the refusal of reactions in a molfile-only format.
 * RxnMolecule.getReaction gives the reaction view of a molecule read from SMILES, while the RXN
 * importer returns RxnMolecule records directly.
 */
package beldetia.formats;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ReactionFormatsTest {

    @Test
    public void reactionSmilesKeepsComponentsAndMaps() throws Exception {
        // Reactants come before the first '>', agents between the two, products after the second;
        // the text after the space is the name.
        Molecule m = MolImporter.importMol("[CH3:1][C:2](=[O:3])Cl.NCC>CCN(CC)CC>[CH3:1][C:2](=[O:3])NCC.Cl amide");
        RxnMolecule r = RxnMolecule.getReaction(m);
        assertEquals(2, r.getReactantCount());
        assertEquals(1, r.getAgentCount());
        assertEquals(2, r.getProductCount());
        assertEquals("amide", r.getName());
        // Atom 1 of the first product is the carbon mapped 2.
        assertEquals(2, r.getProduct(0).getAtom(1).getAtomMap());
        assertEquals("[CH3:1][C:2](=[O:3])Cl.NCC>CCN(CC)CC>[CH3:1][C:2](=[O:3])NCC.Cl amide", m.toFormat("smiles"));
    }

    @Test
    public void rxnRoundTripWithAgentsAndAromaticBonds() throws Exception {
        Molecule m = MolImporter.importMol("c1ccccc1[Br:1]>O>c1ccccc1[OH:1] r1");
        ((RxnMolecule) m).getReactant(0).aromatize();
        String rxn = m.toFormat("rxn");
        // An RXN record starts with the $RXN line and then the name line.
        assertTrue(rxn.startsWith("$RXN\nr1\n"));
        // Two records one after another, the second renamed r2, test that the importer reads a
        // stream of several records.
        String two = rxn + rxn.replace("r1", "r2");
        MolImporter imp = new MolImporter(new ByteArrayInputStream(two.getBytes(StandardCharsets.UTF_8)));
        assertEquals("rxn", imp.getFormat());
        RxnMolecule r = (RxnMolecule) imp.read();
        assertEquals("r1", r.getName());
        assertEquals(1, r.getAgentCount());
        assertEquals(MolBond.AROMATIC, r.getReactant(0).getBond(0).getType());
        assertEquals(1, r.getProduct(0).getAtom(6).getAtomMap());
        assertEquals("r2", imp.read().getName());
        // read gives null after the last record.
        assertNull(imp.read());
    }

    @Test(expected = MolFormatException.class)
    public void reactionIsNoMolfile() throws Exception {
        // SDF cannot hold a reaction, so the export throws MolFormatException.
        MolExporter.exportToFormat(MolImporter.importMol("C>>C"), "sdf");
    }
}
