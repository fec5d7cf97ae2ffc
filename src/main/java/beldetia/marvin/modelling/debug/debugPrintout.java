package beldetia.marvin.modelling.debug;

import java.util.Locale;

/**
 * Number formatting for debug tables.
 */
public final class debugPrintout {

    private debugPrintout() {
    }

    /** The value right-aligned in a field of the given width, with the given number of decimals. */
    public static String formatNumber(int width, int decimals, double value) {
        // Locale.ROOT keeps the decimal point a '.' under any default locale. formatNumber(8, 3,
        // 3.14159) gives "   3.142"; the width is a minimum, so longer values are not cut.
        return String.format(Locale.ROOT, "%" + width + "." + decimals + "f", value);
    }
}
