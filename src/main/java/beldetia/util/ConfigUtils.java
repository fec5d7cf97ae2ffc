package beldetia.util;

import java.io.File;

/**
 * Files of the program's installation folder.
 */
public final class ConfigUtils {

    /** System property naming the installation folder; the working directory when unset. */
    public static final String HOME_PROPERTY = "beldetia.home";

    private ConfigUtils() {
    }

    /**
     * Looks up a file or folder by its path relative to the installation folder.
     *
     * @param name the relative path, for example {@code config/calculations/training/}
     * @return its absolute path, or null when it does not exist
     */
    public static String searchFileInMarvinPackageDir(String name) {
        // The property takes precedence over the working directory. The name is resolved under
        // that folder, and a missing path gives null, which callers must check.
        File f = new File(System.getProperty(HOME_PROPERTY, System.getProperty("user.dir")), name);
        return f.exists() ? f.getAbsolutePath() : null;
    }
}
