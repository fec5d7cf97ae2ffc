package beldetia.marvin.modelling.linalg.internals;

/**
 * Implementations take a Cartesian displacement and return the corrected displacement to apply
 * instead.
 */
public interface ChangeCorrector {

    /**
     * calculates and returns the !!corrected!! values of delta
     * in cartesian coordinates
     * @param dx (Suggested) differences in Cartesian
     * coordinates from previous approximation.
     * @return The corrected Cartesian vector.
     */
    public abstract double[] correct(double[] dx);

}
