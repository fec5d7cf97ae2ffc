package beldetia.jchem.version;

/**
 * Version of the program, as shown by its commands.
 */
public final class VersionInfo {

    public static final String JCHEM_VERSION = "1.0";

    /**
     * Holds constants only; the private constructor keeps it from being instantiated.
     */
    private VersionInfo() {
    }
}
