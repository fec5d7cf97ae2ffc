package beldetia.marvin.modelling.linalg.internals;

/**
 * An internal coordinate built from other (component) internal coordinates over the same
 * Cartesian array.
 */
public abstract class CombinedInternalCoordinate extends InternalCoordinate {

    protected CombinedInternalCoordinate(final double[] cartesianCoordinates, final int[] indeces) {
        super(cartesianCoordinates, indeces);
    }

    /**
     * @return the component coordinates
     */
    public abstract InternalCoordinate[] getComponentInternals();

    /** Sets the coordinate array of this coordinate and of its components. */
    @Override
    public void setCartesianCoordinates(final double[] coords) {
        // The own array is set first, then each component's. Otherwise the components would
        // compute from a different geometry than this coordinate.
        super.setCartesianCoordinates(coords);
        for (InternalCoordinate q : getComponentInternals()) {
            q.setCartesianCoordinates(coords);
        }
    }
}
