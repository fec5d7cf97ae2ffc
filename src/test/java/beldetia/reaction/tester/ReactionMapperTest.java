/*
 * Tests ReactionMapper through main and through map on a RxnMolecule. main is run with a file or
 * SMILES argument and the -o, -f, -S, -a and -u options. The checks cover full and unique atom
 * maps, the three ways of handling unmapped components, given maps kept under the other mapping
 * styles, the output for an invalid style, standardized RXN output, and RDF records that keep
 * their properties. The two helpers gather the map numbers of one side, either for every heavy
 * atom or for every mapped atom.
 */
package beldetia.reaction.tester;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ReactionMapperTest {

    /**
     * The acyl chloride and the amine nitrogen carry maps, triethylamine carries none, and the
     * product side repeats the given numbers.
     */
    private static final String PARTLY_MAPPED =
            "[CH3:1][C:2](=[O:3])[Cl:4].[NH2:5]CC.CCN(CC)CC>>[CH3:1][C:2](=[O:3])[NH:5]CC.[ClH:4]";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void automapMapsEveryHeavyAtomOnceOnEachSide() throws Exception {
        File in = tmp.newFile("in.smiles");
        Files.write(in.toPath(), "CC(=O)O.OCC>>CC(=O)OCC.O\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out.smiles");
        ReactionMapper.main(new String[] {in.getPath(), "-o", out.getPath()});
        MolImporter imp = new MolImporter(out.getPath());
        int n = 0;
        // n counts the reactions read back, and exactly one is expected.
        for (Molecule m; (m = imp.read()) != null; n++) {
            RxnMolecule r = (RxnMolecule) m;
            List<Integer> left = maps(r, RxnMolecule.REACTANTS), right = maps(r, RxnMolecule.PRODUCTS);
            // Map 0 on a heavy reactant atom would mean the atom was left unmapped.
            assertFalse(left.contains(0));
            assertEquals(left.size(), right.size());
            Collections.sort(left);
            Collections.sort(right);
            // After sorting, equal lists mean both sides carry the same multiset of map numbers.
            assertEquals(left, right);
            // distinct() returning the full size means no number is used twice on the reactant
            // side.
            assertEquals(left.size(), left.stream().distinct().count());
        }
        assertEquals(1, n);
    }

    @Test
    public void unmappedComponentsLeftRemovedOrMadeAgents() throws Exception {
        // Per handling type this gives the reactant and agent counts: triethylamine kept as a
        // reactant, removed, or moved to the agents.
        int[][] expected = {{3, 0}, {2, 0}, {2, 1}};
        for (int type = ReactionMapper.UNMAPPED_LEAVE; type <= ReactionMapper.UNMAPPED_AGENT; type++) {
            RxnMolecule r = (RxnMolecule) MolImporter.importMol(PARTLY_MAPPED);
            ReactionMapper mapper = new ReactionMapper();
            mapper.setUnmappedTransformType(type);
            mapper.map(r);
            assertEquals(expected[type][0], r.getReactantCount());
            assertEquals(expected[type][1], r.getAgentCount());
            assertEquals(2, r.getProductCount());
            // changing style: the given maps are left as they are
            assertEquals("[NH2:5]CC", r.getReactant(1).toFormat("smiles"));
        }
    }

    @Test
    public void matchingAndPartialKeepGivenMaps() throws Exception {
        String rxn = "[CH3:1][C:2](=[O:3])[Cl:4].NC*>>[CH3:1][C:2](=[O:3])NC*.[ClH:4]";
        // With style 1 every atom of the amine fragment gets a map; with style 2 only the * atom
        // does.
        String[] expected = {"[NH2:5][CH2:6][*:7]", "NC[*:5]"};
        for (int style = 1; style <= 2; style++) {
            RxnMolecule r = (RxnMolecule) MolImporter.importMol(rxn);
            ReactionMapper mapper = new ReactionMapper();
            mapper.setMappingStyle(style);
            mapper.map(r);
            assertEquals("[CH3:1][C:2](=[O:3])[Cl:4]", r.getReactant(0).toFormat("smiles"));
            assertEquals(expected[style - 1], r.getReactant(1).toFormat("smiles"));
            // The * atom of the reactant (atom 2) and atom 5 of the product must share one map
            // number.
            assertEquals(r.getReactant(1).getAtom(2).getAtomMap(), r.getProduct(0).getAtom(5).getAtomMap());
        }
    }

    @Test
    public void standardizedRxnOutput() throws Exception {
        File out = new File(tmp.getRoot(), "out.rxn");
        // -S aromatize turns the Kekulé benzene into aromatic bonds before the RXN is written.
        ReactionMapper.main(new String[] {"-S", "aromatize", "-f", "rxn", "-o", out.getPath(),
            "C1=CC=CC=C1Br.NCC>>C1=CC=CC=C1NCC.Br"});
        RxnMolecule r = (RxnMolecule) new MolImporter(out.getPath()).read();
        Molecule product = r.getProduct(0);
        assertEquals(2, product.getDim());
        assertEquals(MolBond.AROMATIC, product.getBond(0).getType());
        assertTrue(product.getAtom(0).getAtomMap() > 0);
    }

    @Test
    public void unknownStyleWritesNothing() throws Exception {
        File out = new File(tmp.getRoot(), "none.smiles");
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            // The invalid style is reported and no file is written; the call with no arguments
            // prints the usage text.
            ReactionMapper.main(new String[] {"-a", "fastest", "-o", out.getPath(), "C>>C"});
            ReactionMapper.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String text = buf.toString("UTF-8");
        assertTrue(text.startsWith("Invalid mapping style: fastest"));
        assertTrue(text.contains("Usage:"));
        // The output path of the invalid run must not exist.
        assertFalse(out.exists());
    }

    @Test
    public void numberIndigoGivesTwiceStaysOnOneAtomOfEachSide() throws Exception {
        RxnMolecule r = (RxnMolecule) MolImporter.importMol("CC(=O)O.NCC>>CC(=O)NCC.O");
        new ReactionMapper().map(r);
        Map<Integer, Integer> left = elements(r, RxnMolecule.REACTANTS);
        // All 7 heavy atoms of acetic acid and ethylamine are mapped, and the helper has already
        // failed if any number occurred twice.
        assertEquals(7, left.size());
        // The products must carry the same map numbers on the same elements.
        assertEquals(left, elements(r, RxnMolecule.PRODUCTS));
    }

    @Test
    public void rdfRoundTripKeepsProperties() throws Exception {
        File in = tmp.newFile("in.rdf");
        // The file holds two reactions, and only the first has a yield property.
        try (MolExporter ex = new MolExporter(in.getPath(), "rdf")) {
            Molecule m = MolImporter.importMol("CC(=O)O.OCC>>CC(=O)OCC.O");
            m.setProperty("yield", "87%");
            ex.write(m);
            ex.write(MolImporter.importMol("CC=O>>CCO"));
        }
        File out = new File(tmp.getRoot(), "out.rdf");
        ReactionMapper.main(new String[] {"-a", "matching", "-u", "agent", "-f", "rdf", "-o", out.getPath(),
            in.getPath()});
        MolImporter imp = new MolImporter(new FileInputStream(out));
        // Records come back in order: the first keeps its yield, and the second has none.
        for (String yield : new String[] {"87%", null}) {
            RxnMolecule r = (RxnMolecule) imp.read();
            assertEquals(yield, r.getProperty("yield"));
            assertTrue(r.getProduct(0).getAtom(0).getAtomMap() > 0);
        }
        // Exactly two records are written.
        assertNull(imp.read());
    }

    /** Map number to element of the mapped atoms of one side; a number twice fails. */
    private static Map<Integer, Integer> elements(RxnMolecule r, int type) {
        Map<Integer, Integer> elements = new HashMap<>();
        for (int i = 0; i < r.getComponentCount(type); i++) {
            for (MolAtom a : r.getComponent(type, i).getAtomArray()) {
                if (a.getAtomMap() != 0) {
                    // put returns the previous value, which is null only the first time a map
                    // number is seen.
                    assertNull(elements.put(a.getAtomMap(), a.getAtno()));
                }
            }
        }
        return elements;
    }

    private static List<Integer> maps(RxnMolecule r, int type) {
        List<Integer> maps = new ArrayList<>();
        for (int i = 0; i < r.getComponentCount(type); i++) {
            for (MolAtom a : r.getComponent(type, i).getAtomArray()) {
                // Hydrogens are skipped, so only heavy atoms count toward the map lists.
                if (a.getAtno() > 1) {
                    maps.add(a.getAtomMap());
                }
            }
        }
        return maps;
    }
}
