package beldetia.calculations.nmr;

/**
 * <p>
 * Interface providing common methods for 1D NMR spectrum classes.
 * </p>
 */

public interface Spectrum {

    /**
     * <p>
     * Returns the set of {@link Multiplett} instances representing the NMR spectrum.
     * </p>
     *
     * @return the array of the {@link Multiplett} objects associated with the current spectrum
     */

    public Multiplett[] getMultipletts();

    /**
     * <p>
     * Returns the default, high-boundary intensity value typically used in viewing spectra.
     *
     * @return the default intensity value
     */

    public double getDefaultValue();

    /**
     * <p>
     * Returns the positions of the local maxima of the spectrum function.
     *
     * @return the positions of the local maxima of the spectrum function
     */

    public double[] getLocalMaximumPlaces();
}
