package beldetia.marvin.util.text;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up localized resources.
 */
public final class LocaleUtil {

    private LocaleUtil() {
    }

    /**
     * The resource bundle of the given base name for the locale (the default locale when null),
     * null when there is none.
     */
    public static ResourceBundle getResourceBundle(String baseName, Locale locale) {
        try {
            // A missing bundle gives null rather than the exception, so callers must check for it.
            return ResourceBundle.getBundle(baseName, locale == null ? Locale.getDefault() : locale);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
