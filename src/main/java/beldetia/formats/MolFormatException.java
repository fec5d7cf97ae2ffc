package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when molecule input is not in the expected format.
 */
public class MolFormatException extends IOException {

    /**
     * Being an IOException, it is caught with read and write I/O errors.
     */
    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public MolFormatException(Throwable cause) {
        super(cause);
    }
}
