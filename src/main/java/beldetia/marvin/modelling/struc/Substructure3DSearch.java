package beldetia.marvin.modelling.struc;

import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Finds the embeddings of a query molecule (read by SmilesImport, with SMILES/SMARTS query
 * semantics) in a target molecule. The match is topological; coordinates are not compared.
 */
public class Substructure3DSearch {

    private Molecule query;
    private Molecule target;
    private IAtomContainer cdkTarget;
    private int[] frozen;
    private int[] restriction;
    private List<int[]> results;
    private int current;

    public Substructure3DSearch() {
    }

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public void setTarget(Molecule target) {
        this.target = target;
        // The converted target belongs to the old molecule, so it is dropped and rebuilt by the
        // next findFirst.
        cdkTarget = null;
    }

    public void setMolecules(Molecule query, Molecule target) {
        setQuery(query);
        setTarget(target);
    }

    /**
     * Pins query atoms: entry i is the target atom that query atom i must match, or -1 for any.
     */
    public void setFrozenMatch(int[] frozen) {
        // The array is kept, not copied: changes the caller makes to it affect later searches.
        this.frozen = frozen;
    }

    /** Only matches lying entirely within these target atoms count. */
    public void restrictMatching(int[] targetAtoms) {
        this.restriction = targetAtoms;
    }

    /** Charges match as the query text states them (SMARTS: an atom without a charge matches any). */
    public void setIgnoreCharge(boolean ignore) {
    }

    /** Query properties (H counts, ring and connectivity primitives) match as the query text states them. */
    public void setIgnoreQueryProperties(boolean ignore) {
    }

    /** The search is topological, so geometry is never matched. */
    public void setIgnoreGeometryMatching(boolean ignore, double tolerance) {
    }

    /** Searches from the start; true if there is a match. */
    public boolean findFirst() {
        if (cdkTarget == null) {
            // Only the target is converted and cached, so a new query alone does not force
            // reconversion.
            cdkTarget = CDKConverter.toMatchTarget(target);
        }
        // All accepted matches are collected at once; findNext and getResult only walk this list.
        results = new ArrayList<int[]>();
        for (int[] m : CDKConverter.queryMatches(query, cdkTarget)) {
            if (accepted(m)) {
                results.add(m);
            }
        }
        current = 0;
        return !results.isEmpty();
    }

    /** Moves to the next match; true if there is one. */
    public boolean findNext() {
        // Before findFirst, or past the end, this returns false. current then stays at the list
        // size, so getResult gives null.
        if (results == null || current >= results.size()) {
            return false;
        }
        current++;
        return current < results.size();
    }

    /** The current match: for each query atom the index of its target atom; null if none. */
    public int[] getResult() {
        return results != null && current < results.size() ? results.get(current) : null;
    }

    private boolean accepted(int[] m) {
        if (frozen != null) {
            // Only the positions both arrays share are checked: a short frozen array pins only the
            // first query atoms.
            for (int i = 0; i < m.length && i < frozen.length; i++) {
                if (frozen[i] >= 0 && frozen[i] != m[i]) {
                    return false;
                }
            }
        }
        if (restriction != null) {
            // Every matched atom must be in the restriction. An empty restriction rejects every
            // non-empty match.
            for (int a : m) {
                boolean in = false;
                for (int r : restriction) {
                    in |= r == a;
                }
                if (!in) {
                    return false;
                }
            }
        }
        return true;
    }
}
