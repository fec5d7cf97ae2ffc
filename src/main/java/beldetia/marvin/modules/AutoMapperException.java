package beldetia.marvin.modules;

/**
 * Thrown when the atoms of a reaction cannot be mapped.
 */
public class AutoMapperException extends Exception {

    /**
     * cause is null when the failure does not come from an exception, as for the atom-count
     * mismatch.
     */
    public AutoMapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
