package beldetia.marvin.io;

import java.io.IOException;

/**
 * Thrown when a molecule cannot be written in the requested format.
 */
public class MolExportException extends IOException {

    /**
     * Being an IOException, it reaches callers of open, convert and close with other I/O errors.
     */
    public MolExportException(String message) {
        super(message);
    }

    public MolExportException(Throwable cause) {
        super(cause);
    }

    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
