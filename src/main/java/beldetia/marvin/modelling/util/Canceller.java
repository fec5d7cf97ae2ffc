/*
 * Extends SimpleCanceller with isCancelled, set and reset, declared here without implementations.
 */
package beldetia.marvin.modelling.util;

public interface Canceller extends SimpleCanceller {

    boolean isCancelled();

    void set();

    void reset();
}
