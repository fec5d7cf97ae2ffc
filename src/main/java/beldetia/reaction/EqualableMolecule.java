/*
 * Wraps a Molecule so that hash-based collections compare structures chemically rather than by
 * object identity. equals runs a fresh structure search on each call, with this wrapper's molecule
 * as target and the other's as query. hashCode derives a structural hash once and caches it. Two
 * reaction molecules are compared, and a reaction is hashed, by its products alone through
 * EqualableMoleculeArray. Ring information is computed on both molecules before any search.
 */
package beldetia.reaction;

import beldetia.sss.screen.HashCode;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Descendant of Molecule class. Supports chemically intelligent
 * equals() test.
 */
public class EqualableMolecule extends Molecule {
    private static final Logger logger = Logger.getLogger(EqualableMolecule.class.getName());
    /**
     * Passed to HashCode.getHashCode as the recursion level for non-reaction molecules only.
     */
    private static final int HASHCODE_RECURSION_LEVEL = 15;

    private Molecule mol = null;
    /**
     * Cached hash, where 0 means not yet computed, so a molecule whose computed hash really is 0
     * is recomputed on every hashCode call.
     */
    private int hashcode = 0;

    public EqualableMolecule(Molecule mol) {
        this.mol = mol;
    }

    public Molecule getMolecule() {
        return mol;
    }

    /**
     * A new searcher is built for each equals call, so no search state carries over between
     * comparisons. The options are set, read back, adjusted and set again, so the last
     * setSearchOptions call carries both adjustments.
     */
    private MolSearch initPerfectSearcher() {
        MolSearch perfectSearcher = new MolSearch();
        perfectSearcher.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
        perfectSearcher.setStandardizer(null, true, true);
        perfectSearcher.setSearchOptions(new MolSearchOptions(5));
        MolSearchOptions mso = perfectSearcher.getSearchOptions();
        mso.setKeepQueryOrder(true);
        mso.setStereoSearchType(0);
        perfectSearcher.setSearchOptions(mso);

        return perfectSearcher;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof EqualableMolecule)) {
            return false;
        }

        EqualableMolecule mol2 = (EqualableMolecule) o;

        // Special handling for RxnMolecule
        // Check equality of the products only
        if (mol instanceof RxnMolecule && mol2.mol instanceof RxnMolecule) {
            // Reached only when both sides wrap reaction molecules; a reaction compared with a
            // plain molecule falls through to the structure search below.
            EqualableMoleculeArray mArray1 = new EqualableMoleculeArray(((RxnMolecule) mol).getProducts());
            EqualableMoleculeArray mArray2 = new EqualableMoleculeArray(((RxnMolecule) mol2.mol).getProducts());
            return mArray1.equals(mArray2);
        }

        try {
            MolSearch perfectSearcher = initPerfectSearcher();

            mol.getSSSR(); // compute ring information before searching
            perfectSearcher.setTarget(mol);
            mol2.mol.getSSSR();
            perfectSearcher.setQuery(mol2.mol);
            // The result depends on which object equals is called on, because that object supplies
            // the target and the argument supplies the query.
            return perfectSearcher.isMatching();
        } catch (SearchException e) {
            // A search failure is logged and counts as not equal, so an erroring pair never
            // collapses into one set entry.
            logger.log(Level.SEVERE, "Error occured during search.", e);
            return false;
        }
    }

    public int hashCode() {
        if (hashcode == 0) {
            regenHashCode();
        }

        return hashcode;
    }

    /**
     * Regenerate hashcode. Do it after modification of the molecule.
     */
    private void regenHashCode() {
        // treat products in a special way to support separate
        // handling of products in RxnMolecules
        if (mol instanceof RxnMolecule) {
            // For reactions only the product array is hashed, in line with the product-only
            // comparison in equals.
            EqualableMoleculeArray ema = new EqualableMoleculeArray(((RxnMolecule) mol).getProducts());
            hashcode = ema.hashCode();
        } else {
            // Utilize chemical knowledge to generate better hashcode
            hashcode = new HashCode().getHashCode(mol, HASHCODE_RECURSION_LEVEL);
        }
    }

    public String toString() {
        return mol.toFormat("cxsmiles:u");
    }
}
