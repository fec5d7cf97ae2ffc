/*
 * Tests CMLExportNew in two ways: its main method, which reads a fixed input file and writes fixed
 * output files, and its encoding option. The first test writes acetic acid as CML where main
 * reads, runs main, and counts and compares every record of each output; the finally block deletes
 * input and outputs even when an assertion fails. The second test writes a non-ASCII property
 * through both the stream form and the no-argument form of the exporter.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CMLExportNewTest {

    /** main reads its fixed input path and writes the molecule 1000 times through each exporter. */
    @Test
    public void mainWritesTheMoleculeThousandTimesWithBothExporters() throws Exception {
        Molecule m = MolImporter.importMol("CC(=O)O");
        File in = new File("D:\\mrv_speedup_workspace\\mrv-speedup\\junit\\in\\mrv\\badButImportable.cml");
        File[] outs = {new File("d:\\work\\MRV-5276\\proba.xml"), new File("d:\\work\\MRV-5276\\probaNew.xml")};
        try {
            // The input must exist before main runs, since main takes no arguments.
            Files.write(in.toPath(), m.toFormat("cml").getBytes(StandardCharsets.UTF_8));
            CMLExportNew.main(new String[0]);
            for (File f : outs) {
                MolImporter mi = new MolImporter(f.getPath());
                int n = 0;
                for (Molecule r; (r = mi.read()) != null; n++) {
                    // Records are compared as SMILES, so layout differences in the XML do not
                    // matter.
                    assertEquals(f.getName(), m.toFormat("smiles"), r.toFormat("smiles"));
                }
                mi.close();
                assertEquals(f.getName(), 1000, n);
            }
        } finally {
            in.delete();
            for (File f : outs) {
                f.delete();
            }
        }
    }

    /** The bytes are written in the encoding that the XML declaration names. */
    @Test
    public void encodingOptionWritesTheDeclaredEncoding() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        // é is outside ASCII, so bytes that did not match the declared encoding would not read
        // back as the same text.
        m.setProperty("note", "caf\u00e9");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        CMLExportNew e = new CMLExportNew(bos);
        e.open("cml:encoding=ISO-8859-1");
        e.convert(m);
        e.close();
        // ChemMLImport reads raw bytes, so it must decode them by the XML declaration to get é
        // back.
        assertEquals("caf\u00e9", new ChemMLImport(new ByteArrayInputStream(bos.toByteArray())).read().getProperty("note"));
        // Without a stream, close returns the whole document as a String.
        e = new CMLExportNew();
        e.open("cml:encoding=ISO-8859-1");
        e.convert(m);
        assertTrue(((String) e.close()).contains("caf\u00e9"));
    }
}
