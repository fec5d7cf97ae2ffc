/*
 * Tests how GroupList parses four kinds of input: comma lists of default abbreviations, a file=
 * entry naming an SDF of groups, amino acid long names and XML CreateGroup elements. It checks the
 * query properties set on the attachment atoms of the parsed groups. It also checks that adding
 * groups does not alter the shared default amino acid list.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class GroupListTest {

    /**
     * One SDF record with its title line Cbz: a C-O-O fragment held in a superatom group labelled
     * CO2, with atom 1 as its attachment point, ending with the record separator.
     */
    private static final String GROUP_FILE = "Cbz\n  test\n\n"
            + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000    1.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  2  0  0  0  0\n  1  3  1  0  0  0  0\n"
            + "M  STY  1   1 SUP\nM  SAL   1  3   1   2   3\nM  SMT   1 CO2\nM  APO  1   1   1\nM  END\n$$$$\n";

    @Test
    public void parseStringFindsDefaultAbbreviations() throws Exception {
        GroupList gl = new GroupList();
        // The return value is true for a list made only of default abbreviations.
        assertTrue(gl.parseString("COOH, Ph"));
        List<GroupDefinition> abbr = gl.getAbbreviations();
        assertEquals(2, abbr.size());
        assertEquals("COOH", abbr.get(0).getAbbreviation());
        assertEquals("Ph", abbr.get(1).getAbbreviation());
        Molecule cooh = abbr.get(0).getGroup();
        cooh.expandSgroups();
        assertEquals(3, cooh.getAtomCount());
        // the attachment carbon counts the bond that joins the group to a molecule
        assertEquals(3, cooh.getAtom(0).getQProp("s"));
        // Atom 1, an oxygen, gets an H query value of 1.
        assertEquals(1, cooh.getAtom(1).getQProp("H"));
        // Abbreviations alone add no amino acids.
        assertTrue(gl.getAminoAcids().isEmpty());
    }

    @Test
    public void parseStringReadsGroupFileAndStopsThere() throws Exception {
        File f = File.createTempFile("groups", ".sdf");
        f.deleteOnExit();
        Files.write(f.toPath(), GROUP_FILE.getBytes(StandardCharsets.UTF_8));
        GroupList gl = new GroupList();
        // After the file= entry nothing more is parsed, so Me is not added and the list holds only
        // the file's Cbz.
        gl.parseString("file=" + f.getPath() + ",Me");
        List<GroupDefinition> abbr = gl.getAbbreviations();
        assertEquals(1, abbr.size());
        assertEquals("Cbz", abbr.get(0).getAbbreviation());
        try {
            // A file that does not exist must fail with a StandardizerException whose message says
            // the entry is not valid.
            new GroupList().parseString("file=" + f.getPath() + ".missing");
            fail();
        } catch (StandardizerException e) {
            assertTrue(e.getMessage().contains("not valid"));
        }
    }

    @Test
    public void defaultAminoAcidsLoadByLongName() throws Exception {
        List<GroupDefinition> aa = GroupList.getDefaultAminoAcids();
        // The default amino acid list holds 20 entries.
        assertEquals(20, aa.size());
        GroupList gl = new GroupList();
        // A long name selects the amino acid from the defaults.
        gl.parseString("Glycine");
        assertEquals(1, gl.getAminoAcids().size());
        Molecule gly = gl.getAminoAcids().get(0).getGroup();
        // N: its attachment is cleared; carbonyl carbon: attachment counted in "s"
        assertEquals(1, gly.getAtom(0).getQProp("s"));
        assertEquals(0, gly.getAtom(0).getAttach());
        // Atom 2, the carbonyl carbon, counts its attachment bond, giving s = 3.
        assertEquals(3, gly.getAtom(2).getQProp("s"));
    }

    @Test
    public void parseXmlTakesInlineAndNamedGroups() throws Exception {
        Element action = DocumentHelper.parseText(
                "<CreateGroup><Group abbr=\"Et2\">CC</Group><Group abbr=\"Valine\"/></CreateGroup>").getRootElement();
        GroupList gl = new GroupList();
        gl.parseXML(action);
        assertEquals("Et2", gl.getAbbreviations().get(0).getAbbreviation());
        assertNotNull(gl.getAminoAcids().get(0).getGroup());
        try {
            // A Group element without an abbreviation must be refused, and the message must quote
            // the element.
            gl.parseXML(DocumentHelper.parseText("<A><Group/></A>").getRootElement());
            fail();
        } catch (StandardizerException e) {
            assertTrue(e.getMessage().contains("<Group/>"));
        }
        GroupList all = new GroupList();
        // An element with no Group children loads every default: 20 amino acids and at least 20
        // abbreviations.
        all.parseXML(DocumentHelper.parseText("<A/>").getRootElement());
        assertEquals(20, all.getAminoAcids().size());
        assertTrue(all.getAbbreviations().size() >= 20);
        // groups added after the defaults leave the shared default list unchanged
        all.parseString("Valine");
        assertEquals(20, GroupList.getDefaultAminoAcids().size());
    }
}
