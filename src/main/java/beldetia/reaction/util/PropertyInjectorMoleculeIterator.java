package beldetia.reaction.util;

import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

/**
 * A MoleculeIterator which wraps another MoleculeIterator and injects a custom property to each molecules.
 */
public final class PropertyInjectorMoleculeIterator implements MoleculeIterator {
    private final MoleculeIterator iterator;
    private final String propertyName;
    private final String propertyValue;
    /**
     * Incremented only when numbering is enabled; with prefix "R" the molecules get "R1", "R2",
     * "R3" in the order they are read.
     */
    private long counter = 1;
    private boolean addCountToPropertyValue;

    /**
     * Creates an iterator, which sets a custom property for the molecules coming from the given MoleculeIterator.
     * If the value must be numbered, the counter starts from 1.
     * @param iterator the molecule iterator whose molecules will be initialized by a custom property.
     * @param propertyName the name of the custom property to be set
     * @param propertyValue the value of the custom property to be set, or the beginning of the value, if numbering enabled
     * @param addCountToPropertyValue flag to determine the count number should be appended to the value
     */
    public PropertyInjectorMoleculeIterator(MoleculeIterator iterator, String propertyName, String propertyValue, boolean addCountToPropertyValue) {
        this.iterator = iterator;
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
        this.addCountToPropertyValue = addCountToPropertyValue;
    }

    @Override
    public Molecule next() {
        // The property is set on the molecule object the wrapped iterator returns, overwriting any
        // earlier value under the same name.
        final Molecule mol = iterator.next();

        // A null from the wrapped iterator is passed through unchanged and does not advance the
        // counter, so numbering stays consecutive over the non-null molecules only.
        if (mol != null) {
            mol.setProperty(propertyName,
                    propertyValue + (addCountToPropertyValue ? String.valueOf(counter++) : ""));
        }
        return mol;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Deprecated
    @Override
    public Throwable getThrowable() {
        return iterator.getThrowable();
    }

    @Override
    public double estimateProgress() {
        return iterator.estimateProgress();
    }

    /**
     * Removal is never supported, whatever the wrapped iterator allows.
     */
    public void remove() { throw new UnsupportedOperationException(); }
}
