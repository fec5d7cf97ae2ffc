/*
 * Tests MolImporter and MolExporter: SMILES parsing, stereo, implicit hydrogen counts, charges,
 * names and properties through several formats, valence checking, and format errors. Stereo is
 * compared through CDK's canonical SMILES, so two atom orders that describe the same configuration
 * still match. The helper hydrogens renders each atom as its symbol, its implicit hydrogen count
 * and a "!" on a valence error, which keeps the expected strings short. The last tests stream
 * in-memory SDF records through PropertyInjectorMoleculeIterator and ConvertMolecules.
 */
package beldetia.formats;

import beldetia.marvin.modelling.mm.mmff94.ConvertMolecules;
import beldetia.reaction.util.PropertyInjectorMoleculeIterator;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;
import org.junit.Test;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class MoleculeModelTest {

    private static String hydrogens(Molecule m) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            sb.append(a.getSymbol()).append(a.getImplicitHcount()).append(a.hasValenceError() ? "!" : "").append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Odd-numbered records are phenol and even ones ethanol; each is named mol<i> and has ID i, so
     * readers can check record order.
     */
    private static byte[] sdf(int count) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(bos, "sdf");
        for (int i = 1; i <= count; i++) {
            Molecule m = MolImporter.importMol(i % 2 == 0 ? "CCO" : "c1ccccc1O");
            m.setName("mol" + i);
            m.setProperty("ID", String.valueOf(i));
            ex.write(m);
        }
        // The exporter is closed before the bytes are taken, so its output is complete.
        ex.close();
        return bos.toByteArray();
    }

    /** CDK's canonical SMILES with stereo, to compare configurations. */
    private static String canonical(String smiles) throws Exception {
        return new SmilesGenerator(SmiFlavor.Absolute | SmiFlavor.Stereo)
                .create(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles));
    }

    @Test
    public void smilesKeepsChiralityAndDoubleBondConfiguration() throws Exception {
        for (String smi : new String[] {"N[C@@H](C)C(=O)O", "N[C@H](C)C(=O)O", "F/C=C/F", "F/C=C\\F"}) {
            // Both sides go through CDK canonicalisation; the input SMILES is the failure message.
            assertEquals(smi, canonical(smi), canonical(MolImporter.importMol(smi).toFormat("smiles")));
        }
        // As in a molfile: L-alanine's centre has parity 1 (odd), the double bond of F/C=C/F is trans (64).
        assertEquals(1, MolImporter.importMol("N[C@@H](C)C(=O)O").getParity(1));
        assertEquals(64, MolImporter.importMol("F/C=C/F").getBond(1).getFlags() & 0xc0);
    }

    @Test
    public void wedgedMolfileGivesIsomericSmiles() throws Exception {
        // A V2000 molfile of L-alanine with no chirality flag in the SMILES sense; the only stereo
        // comes from the bond from atom 1 to atom 3, which has bond stereo 6, the molfile down
        // wedge.
        String mol = "\n  L-alanine\n\n  6  5  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "   -0.8660    0.5000    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.0000   -1.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.8660    0.5000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.8660    1.5000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.7321    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0\n  1  3  1  6\n  1  4  1  0\n  4  5  2  0\n  4  6  1  0\nM  END\n";
        assertEquals(canonical("N[C@@H](C)C(=O)O"), canonical(MolImporter.importMol(mol).toFormat("smiles")));
        // A 2D clean draws the wedges of the centre.
        Molecule m = MolImporter.importMol("N[C@@H](C)C(=O)O");
        // clean(2, null) gives the molecule 2D coordinates; the molfile needs them to express the
        // centre by wedges.
        m.clean(2, null);
        assertEquals(canonical("N[C@@H](C)C(=O)O"), canonical(MolImporter.importMol(m.toFormat("mol")).toFormat("smiles")));
    }

    @Test
    public void smilesReadsAtomsBondsChargesAndHydrogens() throws Exception {
        Molecule m = MolImporter.importMol("C[N+](C)(C)C");
        assertEquals(5, m.getAtomCount());
        assertEquals(4, m.getBondCount());
        assertEquals(1, m.getAtom(1).getCharge());
        // The nitrogen keeps the charge given in brackets and gets no hydrogens; each methyl gets
        // three.
        assertEquals("C3 N0 C3 C3 C3", hydrogens(m));
        Molecule phenol = MolImporter.importMol("c1ccccc1O");
        // Aromatic SMILES are read as Kekulé bonds, so bond 0 is DOUBLE; the ring carbon that
        // carries the O gets no hydrogen.
        assertEquals("C1 C1 C1 C1 C1 C0 O1", hydrogens(phenol));
        assertEquals(MolBond.DOUBLE, phenol.getBond(0).getType());
        assertEquals("CCO", MolImporter.importMol("CCO").toFormat("smiles"));
    }

    /** Each SMILES written in every format and read back writes the same SMILES. */
    private static void assertSameThroughFormats(String... smiles) throws Exception {
        for (String s : smiles) {
            for (String f : new String[] {"smiles", "sdf", "mol", "mrv", "cml"}) {
                // Each SMILES is written as format f, read back with f named explicitly, then
                // written as SMILES again, which must give the input text.
                assertEquals(s + " as " + f, s, MolImporter.importMol(MolImporter.importMol(s).toFormat(f), f).toFormat("smiles"));
            }
        }
    }

    @Test
    public void chargesGivenByTheInputStay() throws Exception {
        // Charges written in brackets and an explicit [H] atom must survive every format
        // unchanged.
        assertSameThroughFormats("C[NH+](C)C", "[NH4+]", "CC(=O)[O-]", "[H]OC");
    }

    @Test
    public void hydrogenCountsGivenByTheInputStay() throws Exception {
        // Bracket atoms fix their hydrogen count, so radicals such as [CH3] and bare [C] or [Si]
        // must not gain hydrogens after a round trip.
        assertSameThroughFormats("[CH3]", "[OH]", "C[CH2]", "[H][C]([H])C", "[H][CH]C", "[H][Si](C)C", "[C]", "[Si]");
        for (String f : new String[] {"smiles", "mrv"}) {
            // A lone [H] atom is checked only through SMILES and MRV.
            assertEquals(f, "[H]", MolImporter.importMol(MolImporter.importMol("[H]").toFormat(f), f).toFormat("smiles"));
        }
        Molecule m = MolImporter.importMol("\n  test\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  2  0  0  0  0  0  0\n"
                + "    1.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\nM  END\n");
        // The first carbon's atom line has a 2 in its property fields, and the reader derives one
        // hydrogen for it; the second carbon keeps its usual three.
        assertEquals("C1 C3", hydrogens(m));
    }

    @Test
    public void writtenMoleculesReadBackWithProperties() throws Exception {
        // Text after the space in a SMILES is the molecule name.
        Molecule m = MolImporter.importMol("CC(=O)[O-] acetate");
        m.setProperty("note", "two\nlines");
        Molecule back = MolImporter.importMol(m.toFormat("sdf"));
        assertEquals("acetate", back.getName());
        // A property value with a line break must survive as an SDF data field.
        assertEquals("two\nlines", back.getProperty("note"));
        // Atom 3 is the charged oxygen of the acetate.
        assertEquals(-1, back.getAtom(3).getCharge());
        assertEquals("C3 C0 O0 O0", hydrogens(back));
        // The name is written back after the SMILES, separated by a space.
        assertEquals("CC(=O)[O-] acetate", back.toFormat("smiles"));
    }

    @Test
    public void valenceCheckFlagsErrorsAndDerivesHydrogens() throws Exception {
        // The centre carbon has five bonds, so it gets no hydrogens and is flagged "!" while the
        // other carbons are unaffected.
        assertEquals("C3 C0! C3 C3 C3 C3", hydrogens(MolImporter.importMol("CC(C)(C)(C)C")));
        Molecule pyridine = MolImporter.importMol("c1ccncc1");
        // aromatize changes the Kekulé ring bonds read from the SMILES to AROMATIC.
        pyridine.aromatize();
        assertEquals(MolBond.AROMATIC, pyridine.getBond(0).getType());
        assertEquals("C1 C1 C1 N0 C1 C1", hydrogens(pyridine));
        // A neutral tetravalent nitrogen gets the charge the check computes.
        Molecule ammonium = MolImporter.importMol("CN(C)(C)C");
        assertEquals(1, ammonium.getAtom(1).getCharge());
        // Removing a bond gives the hydrogens back.
        Molecule ethanol = MolImporter.importMol("CCO");
        ethanol.removeBond(ethanol.getBond(1));
        // After the C–O bond is removed, the middle carbon goes from two hydrogens to three and
        // the oxygen from one to two.
        assertEquals("C3 C3 O2", hydrogens(ethanol));
    }

    @Test
    public void badInputIsAFormatError() {
        try {
            // An unclosed ring and branch; the message must name the format that failed.
            MolImporter.importMol("C1CC(", "smiles");
            fail();
        } catch (MolFormatException expected) {
            assertTrue(expected.getMessage().contains("smiles"));
        }
    }

    @Test
    public void propertyInjectorNumbersMoleculesOfAnSdfStream() throws Exception {
        MolImporter mi = new MolImporter(new ByteArrayInputStream(sdf(3)));
        // With no format given, the importer detects SDF from the content.
        assertEquals("sdf", mi.getFormat());
        // Each molecule gets a "batch" property made of the prefix R and its 1-based position in
        // the stream, as the expected R1, R2, R3 show.
        MoleculeIterator it = new PropertyInjectorMoleculeIterator(mi.getMoleculeIterator(), "batch", "R", true);
        List<String> seen = new ArrayList<>();
        while (it.hasNext()) {
            Molecule m = it.next();
            seen.add(m.getProperty("ID") + ":" + m.getProperty("batch"));
        }
        assertEquals("[1:R1, 2:R2, 3:R3]", seen.toString());
    }

    @Test
    public void convertMoleculesCopiesRecords201To400() throws Exception {
        // ConvertMolecules.main takes no arguments and works on a fixed directory, so the test
        // creates it and writes its input under the file name that main reads.
        File dir = new File("/home/modeller/workspace/test");
        dir.mkdirs();
        // 450 records fill the window of records 201 to 400 and leave 50 more after it.
        Files.write(new File(dir, "MMFF94_dative_OK.sdf").toPath(), sdf(450));
        ConvertMolecules.main(new String[0]);
        MolImporter mi = new MolImporter(new File(dir, "MMFF94_dative_OK_1.sdf"), "sdf");
        List<String> ids = new ArrayList<>();
        // read returns null after the last record.
        for (Molecule m; (m = mi.read()) != null; ) {
            ids.add(m.getProperty("ID"));
        }
        mi.close();
        // Exactly 200 records are copied, from ID 201 through ID 400, in order.
        assertEquals(200, ids.size());
        assertEquals("201", ids.get(0));
        assertEquals("400", ids.get(199));
    }
}
