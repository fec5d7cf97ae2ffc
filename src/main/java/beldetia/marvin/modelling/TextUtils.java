package beldetia.marvin.modelling;

/**
 * Text tests.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /** Whether the text is a URL: a scheme such as http, https, ftp or file, then "://". */
    public static boolean isURL(String s) {
        return s != null && s.trim().matches("(?i)(https?|ftp|file)://\\S+");
    }
}
