package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads a SMILES string into a molecule. The string is kept with the molecule, so that it can
 * serve as a query with SMILES/SMARTS semantics; a query string that is no plain SMILES (SMARTS
 * primitives such as X, r or atom lists) is read as a query molecule.
 */
public class SmilesImport {

    /** Replaces the content of mol with the molecule of the SMILES string. */
    public void readMol(String smiles, Molecule mol) throws IOException {
        try {
            // Plain SMILES is tried first; only a parse failure leads to the SMARTS reading.
            MolImporter.importMol(smiles, "smiles").copyTo(mol);
        } catch (MolFormatException e) {
            if (!CDKConverter.fromSmarts(smiles, mol)) {
                // When the SMARTS reading fails as well, the original SMILES error is what the
                // caller sees.
                throw e;
            }
        }
        // Stored in both cases, so the query keeps the exact text, including any SMARTS
        // primitives.
        mol.setProperty(CDKConverter.QUERY, smiles);
    }
}
