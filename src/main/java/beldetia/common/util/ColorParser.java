package beldetia.common.util;

/**
 * Converts colors between packed RGB ints and "#rrggbb" text.
 */
public final class ColorParser {

    private ColorParser() {
    }

    /** The color as "#rrggbb". */
    public static String toString(int rgb) {
        // Alpha bits are dropped and the value is zero-padded to six digits: 0xff gives "#0000ff".
        return String.format("#%06x", rgb & 0xffffff);
    }

    /** Parses "#rrggbb" (or "rrggbb"); throws NumberFormatException on other text. */
    public static int parse(String s) {
        String t = s.trim();
        // Any hex text that fits an int is accepted; "fff" gives 0xfff and is not expanded.
        return Integer.parseInt(t.startsWith("#") ? t.substring(1) : t, 16);
    }
}
