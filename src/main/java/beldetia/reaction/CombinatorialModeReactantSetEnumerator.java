package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;
import beldetia.util.iterator.CachedMoleculeIterator;
import beldetia.util.iterator.FilteredMoleculeIterator;
import beldetia.util.iterator.MoleculeIterator;

/**
 * Enumerates the Cartesian product of all reactant streams, odometer style: the last iterator
 * advances fastest and, when exhausted, is restarted while the one before it advances. With
 * streams of sizes 2 and 3 this yields 6 sets, (a1,b1),(a1,b2),(a1,b3),(a2,b1) and so on.
 */
class CombinatorialModeReactantSetEnumerator implements ReactantSetEnumeration {

    private static final String DEFAULT_CACHE_FORMAT = "mrv";
    private static final double DEFAULT_RESERVED_MEMORY_SIZE = 64.0;

    private CachedMoleculeIterator[] cachedReactantIterators = null;
    // the reactant set returned by the next call of next(), null when exhausted
    private Molecule[] nextMols = null;

    private static final String REACTANT_STANDARDIZER_TASK_GROUP_PREFIX = "reactant";

    private static class StandardizedMoleculeIterator implements MoleculeIterator {

        private MoleculeIterator iterator = null;
        private Standardizer standardizer = null;

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Molecule next() {
            Molecule next = iterator.next();
            // Ring information is computed before the standardizer runs; if standardization
            // throws, the unstandardized molecule is returned instead of failing the whole
            // enumeration.
            next.getSSSR(); // compute ring information before standardization
            try {
                return standardizer == null ? next : standardizer.standardize(next);
            } catch (SearchException e) {
                return next;
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public double estimateProgress() {
            return iterator.estimateProgress();
        }

        @Override
        public Throwable getThrowable() {
            return iterator.getThrowable();
        }

        public StandardizedMoleculeIterator(MoleculeIterator iterator, Standardizer standardizer) {
            this.iterator = iterator;
            this.standardizer = standardizer;
        }

    }

    private static class FilteredCachedMoleculeIterator extends CachedMoleculeIterator {

        public FilteredCachedMoleculeIterator(MoleculeIterator iterator, MolFilter filter,
                Standardizer standardizer, String format, double reserveMemorySize) {
            // Order matters: each molecule is standardized first, then filtered, and only
            // molecules that pass are cached, so restart() replays the filtered results without
            // redoing the work.
            super(new FilteredMoleculeIterator(new StandardizedMoleculeIterator(iterator, standardizer),
                    filter), format, reserveMemorySize);
        }

    }

    /**
     * Creates a CombinatorialModeReactantSetEnumeration from specified reactant iterator array.
     * @param reactantIterators array of reactant iterators, so the reactant set iterator 
     *        can endose reaction with N-component reactants. The iterator array contains the  
     *        component iterators consecutively. If the same temlate reactant is to be applied 
     *        multiply times (like in the case of A+A+B+B reaction), then the corresponding
     *        iterators are expected to be inserted twice (like in the case of [it(A-stream),
     *        it(A-stream),it(B-stream),it(B-stream)]). If a stream is expected to appear in 
     *        multiple places (like in A+B+A+B reaction), the same iterator is inserted twice,
     *        i.e. the iterator array looks like this [it(A-stream), it(B-stream),it(A-stream),
     *        it(B-stream)].
     * @param ignoreError not used by this enumerator
     */
    public CombinatorialModeReactantSetEnumerator(MoleculeIterator[] reactantIterators, boolean ignoreError) {
        this(reactantIterators, null, null, DEFAULT_CACHE_FORMAT, DEFAULT_RESERVED_MEMORY_SIZE, ignoreError);
    }

    CombinatorialModeReactantSetEnumerator(MoleculeIterator[] reactantIterators, MolFilter[] filters, 
            Standardizer standardizer, String cacheFormat, double reservedMemorySize, boolean ignoreError) {
        // If a stream is empty its slot stays null and the first set contains a null reactant;
        // hasNext() still reports true until the combinations run out.
        nextMols = new Molecule[reactantIterators.length];
        for (int i = 0; i < reactantIterators.length; i++) {
            if (cachedReactantIterators == null) {
                cachedReactantIterators = new CachedMoleculeIterator[reactantIterators.length];
            }
            if (filters != null) {
                // The filters array must be at least as long as reactantIterators; the
                // standardizer is used only on this branch.
                cachedReactantIterators[i] = new FilteredCachedMoleculeIterator(reactantIterators[i], 
                        filters[i], getActiveStandardizer(standardizer, i), cacheFormat, reservedMemorySize); 
            } else {
                cachedReactantIterators[i] = new CachedMoleculeIterator(reactantIterators[i], cacheFormat, reservedMemorySize);
            }
            if (cachedReactantIterators[i].hasNext()) {
                nextMols[i] = cachedReactantIterators[i].next();
            }
        }
    }
    
    /**
     * Each reactant position gets its own copy of the standardizer with the task group named by
     * its 1-based index, e.g. position 0 uses group "reactant1".
     */
    private Standardizer getActiveStandardizer(Standardizer standardizer, int i) {
        if (standardizer != null) {
            Standardizer newStandardizer = Standardizer.newInstance(standardizer);
            newStandardizer.setActiveGroup(REACTANT_STANDARDIZER_TASK_GROUP_PREFIX + Integer.toString(i + 1));
            return newStandardizer;
        }
        return null;
    }
    
    /*
     * @see beldetia.reaction.ReactantSetEnumeration#hasNext()
     */
    @Override
    public boolean hasNext() {
        return nextMols != null;
    }

    /*
     * @see beldetia.reaction.ReactantSetEnumeration#next()
     */
    @Override
    public Molecule[] next() {
        if (hasNext()) {
            Molecule[] mols = nextMols;
            // Leading positions are copied over unchanged; only the suffix of positions that roll
            // over below is replaced.
            nextMols = new Molecule[cachedReactantIterators.length];
            for (int i = 0; i < cachedReactantIterators.length - 1; i++) {
                nextMols[i] = mols[i];
            }
            int i = cachedReactantIterators.length - 1;
            // Every exhausted trailing iterator is restarted and yields its first molecule again,
            // like digits carrying in a counter.
            while (i >= 0 && !cachedReactantIterators[i].hasNext()) {
                cachedReactantIterators[i].restart();
                nextMols[i] = cachedReactantIterators[i].next();
                i--;
            }
            // If i reached -1, every position rolled over, so the set just returned was the last
            // combination.
            if (i != -1) {
                nextMols[i] = cachedReactantIterators[i].next();
            } else {
                nextMols = null; // no more combinations
            }
            return mols;
        }
        return null;
    }

    @Override
    public double getProgress() {
        // Progress follows only the first iterator, the slowest-changing position, so it rises in
        // coarse steps.
        return cachedReactantIterators[0].estimateProgress();
    }

}
