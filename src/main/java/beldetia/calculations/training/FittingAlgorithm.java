package beldetia.calculations.training;

/**
 * Fits a model of type T to a descriptor matrix and the measured values of its rows.
 *
 * @param <T> the type of the fitted result, for example an array of coefficients
 */
public interface FittingAlgorithm<T> {

    /** Sets the descriptors, one row per training item. */
    void setDescriptorMatrix(DescriptorMatrix matrix);

    /** Sets the measured values, one per row of the descriptor matrix. */
    void setExperimentalValues(double[] values);

    /** Fits the model if needed and returns it. */
    T getResult();

    /** Progress of the fitting between 0 and 1. */
    float getProgress();
}
