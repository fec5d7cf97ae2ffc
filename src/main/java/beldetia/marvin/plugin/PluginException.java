package beldetia.marvin.plugin;

/**
 * Thrown when a calculation cannot be done.
 */
public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so it stays in the stack trace.
     */
    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
