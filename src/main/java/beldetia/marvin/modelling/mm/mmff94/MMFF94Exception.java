package beldetia.marvin.modelling.mm.mmff94;

/**
 * Raised when the MMFF94 force field cannot be set up: unreadable parameters, an atom that no
 * pattern types, or a missing parameter.
 */
public class MMFF94Exception extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message, so a wrapped failure keeps its text but not its stack trace.
     */
    public MMFF94Exception(String message) {
        super(message);
    }
}
