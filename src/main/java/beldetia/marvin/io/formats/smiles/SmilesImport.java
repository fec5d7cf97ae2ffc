package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads a SMILES string into a molecule.
 */
public class SmilesImport {

    /** Replaces the content of mol with the molecule of the SMILES string. */
    public void readMol(String smiles, Molecule mol) throws IOException {
        MolImporter.importMol(smiles, "smiles").copyTo(mol);
    }
}
