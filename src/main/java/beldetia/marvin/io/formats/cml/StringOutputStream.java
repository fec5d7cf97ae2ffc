package beldetia.marvin.io.formats.cml;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An output stream that collects the bytes written to it as UTF-8 text.
 */
public class StringOutputStream extends ByteArrayOutputStream {

    /** The text written so far. */
    public String getString() {
        // Decodes all bytes at once, so characters split across writes stay whole.
        return new String(toByteArray(), StandardCharsets.UTF_8);
    }
}
