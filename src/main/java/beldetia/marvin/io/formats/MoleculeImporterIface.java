package beldetia.marvin.io.formats;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * A reader of molecules from a stream in one format.
 */
public interface MoleculeImporterIface {

    /** Reads the next molecule; returns null at the end of the input. */
    Molecule read() throws IOException;

    /** A new empty molecule of the kind this importer reads into. */
    Molecule createMol();

    /** Closes the input. */
    void close() throws IOException;
}
