/*
 * Copies a slice of an SDF file into a new SDF file: it skips the first 200 input records, then
 * reads the next 200 and writes each one unchanged. The finally block closes the exporter and then
 * the importer even when reading or writing throws.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ConvertMolecules {

    public static void main(String[] args) throws MolFormatException, IOException {
        Molecule m = new Molecule();
        MolImporter mi = new MolImporter(new File("/home/modeller/workspace/test/MMFF94_dative_OK.sdf"), "sdf");
        String fileName = "/home/modeller/workspace/test/MMFF94_dative_OK_1.sdf";
        MolExporter outputWriter = new MolExporter(new BufferedOutputStream(new FileOutputStream(fileName)), "sdf");
        
        try {
            for(int i=0; i<200; i++){
                mi.skipRecord();
            }

            for(int i=0; i<200; i++){
                m = mi.read();
                outputWriter.write(m);
            }
        } finally {
            outputWriter.close();
            mi.close();
        }
    }

}
