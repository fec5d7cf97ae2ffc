package beldetia.struc;

/**
 * Stereo flag values of atoms and bonds.
 */
public interface StereoConstants {
    /** Atom parity: odd. */
    int PARITY_ODD = 1;
    /** Atom parity: even. */
    int PARITY_EVEN = 2;
    /** Atom parity: either. */
    int PARITY_EITHER = 3;
}
