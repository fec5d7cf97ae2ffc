package beldetia.util.iterator;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Iterates over the molecules of a source, such as a file read by MolImporter.
 */
public interface MoleculeIterator extends Iterator<Molecule> {

    /**
     * The error that ended the iteration, null when none did.
     * @deprecated the error is thrown from next() instead
     */
    @Deprecated
    Throwable getThrowable();

    /** Estimated part of the source read so far, between 0 and 1, or -1 when unknown. */
    double estimateProgress();
}
