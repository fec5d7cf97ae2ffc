package beldetia.marvin.modelling.util;

/**
 * Tells a long computation whether it has been cancelled.
 */
public interface SimpleCanceller {

    /**
     * True once the computation is to stop at its next check.
     */
    boolean isCancelled();
}
