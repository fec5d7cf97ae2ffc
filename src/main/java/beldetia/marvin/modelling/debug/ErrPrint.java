package beldetia.marvin.modelling.debug;

import java.util.BitSet;

/**
 * Prints labelled arrays and atom lists to standard error for tracing.
 */
public final class ErrPrint {

    private ErrPrint() {
    }

    /** Prints the message followed by the values on one line. */
    public static void errPrint(String msg, int[] values) {
        StringBuilder sb = new StringBuilder(msg);
        for (int v : values) {
            // The message is followed directly by the first space, so it needs no trailing
            // separator.
            sb.append(' ').append(v);
        }
        System.err.println(sb);
    }

    /** Prints the message followed by the values on one line. */
    public static void errPrint(String msg, double[] values) {
        StringBuilder sb = new StringBuilder(msg);
        for (double v : values) {
            sb.append(' ').append(v);
        }
        System.err.println(sb);
    }

    /** Prints the message followed by the indexes of the set bits. */
    public static void errPrintAtomList(String msg, BitSet atoms) {
        // Set bits come out in ascending order, so bits 5 and 2 print as "msg 2 5"; an empty set
        // prints the message alone.
        errPrint(msg, atoms.stream().toArray());
    }
}
