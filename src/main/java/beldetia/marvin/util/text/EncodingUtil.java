package beldetia.marvin.util.text;

/**
 * Escapes text so that it survives an XML file: control characters, which XML 1.0 cannot hold,
 * become backslash-u escapes and backslashes are doubled; {@link #unescape} reverses it.
 */
public final class EncodingUtil {

    private EncodingUtil() {
    }

    /**
     * Escapes the text.
     * @param s the text
     * @param flags 1 to escape line breaks and tabs as well, 0 to keep them
     */
    public static String escape(String s, int flags) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ws = c == '\n' || c == '\r' || c == '\t';
            // Doubling backslashes keeps a literal backslash-u in the text from being read back as
            // an escape.
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c < 0x20 && (!ws || (flags & 1) != 0)) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Reverses {@link #escape}: "\\\\" gives a backslash and "\\uXXXX" the character. */
    public static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash at the very end, or before anything but a backslash or a valid escape,
            // is copied as it is.
            if (c == '\\' && i + 1 < s.length()) {
                char d = s.charAt(i + 1);
                if (d == '\\') {
                    sb.append('\\');
                    i++;
                    continue;
                }
                if (d == 'u' && i + 5 < s.length()) {
                    try {
                        sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                        i += 5;
                        continue;
                    } catch (NumberFormatException e) {
                        // not an escape: kept as it is
                    }
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
