package beldetia.sss.search;

/**
 * Thrown when a structure search or a standardization built on it fails.
 */
public class SearchException extends Exception {

    public SearchException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause for the stack trace.
     */
    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
