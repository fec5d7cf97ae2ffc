/*
 * Declares access to a Molecule plus settable named properties; no behaviour is defined here.
 */
package beldetia.marvin.modelling.util;

import beldetia.struc.Molecule;

/**
 * <p>Description: Interfesz kémiai szerkezetek tárolására.</p>
 */
public interface MoleculeEncapsulator {

    String toString();

    Molecule getMoleculeWithExtraProperties();

    void setProperty(String name, Object value);

}
