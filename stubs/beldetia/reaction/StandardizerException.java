package beldetia.reaction;

/**
 * Stand-in for the standardizer engine's exception: thrown when a standardizer configuration or
 * action cannot be read.
 */
public class StandardizerException extends Exception {

    public StandardizerException(String message) {
        super(message);
    }

    public StandardizerException(String message, Throwable cause) {
        super(message, cause);
    }
}
