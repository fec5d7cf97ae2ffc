package beldetia.marvin.modelling.mm.mmff94;

import java.io.IOException;
import java.io.InputStream;

/**
 * The MMFF94 force field with the parameters and atom-type patterns that ship with the program.
 */
public class MMFF94 {

    /** Class path resource holding the MMFF94 parameters and atom-type patterns. */
    public static final String PARAMETERS = "/beldetia/marvin/modelling/mm/mmff94/mmff94.xml";

    private FFProvider provider = new FFProvider();

    /**
     * Loads the shipped parameters into the force field.
     * @throws MMFF94Exception if the parameter file is missing or cannot be read
     */
    public MMFF94() throws MMFF94Exception {
        InputStream in = MMFF94.class.getResourceAsStream(PARAMETERS);
        // getResourceAsStream gives null rather than throwing when the file is absent from the
        // class path, so that case is reported here.
        if (in == null) {
            throw new MMFF94Exception("Missing parameter file: " + PARAMETERS);
        }
        try {
            provider.readParameters(in);
        } finally {
            // The stream is closed even when readParameters throws; a close failure is ignored so
            // it cannot hide that exception.
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }
}
