package beldetia.calculations.training;

/**
 * Predicts a value from a descriptor vector with a fitted model of type T.
 *
 * @param <T> the type of the fitted model, for example an array of coefficients
 */
public interface PredictionAlgorithm<T> {

    /** The predicted value for one descriptor vector. */
    double predict(double[] descriptors);

    /** Sets the fitted model used by {@link #predict(double[])}. */
    void setCoefficients(T results);

    /** Progress of the prediction between 0 and 1. */
    float getProgress();
}
