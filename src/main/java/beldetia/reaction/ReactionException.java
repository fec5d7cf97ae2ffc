/*
 * Checked exception; its constructors take a message, a cause, or both.
 */
package beldetia.reaction;

/**
 * Thrown when a reaction cannot be processed.
 */
public class ReactionException extends Exception {

    public ReactionException(String message) {
        super(message);
    }

    public ReactionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString, or null for a null cause.
     */
    public ReactionException(Throwable cause) {
        super(cause);
    }
}
