package beldetia.calculations.training;

/**
 * Trains a model of type R on items of type T.
 *
 * @param <T> the type of the training items
 * @param <R> the type of the training result
 */
public interface Trainer<T, R> {

    /** The result of the training. */
    R getResults();
}
