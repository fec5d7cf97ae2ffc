package beldetia.util;

import java.io.File;

/**
 * Files in the user's settings folder, {@code .beldetia} in the home directory.
 */
public final class DotfileUtil {

    /** Name of the settings folder in the user's home directory. */
    public static final String DOT_FOLDER_NAME = ".beldetia";

    private DotfileUtil() {
    }

    /**
     * The file or folder with the given path relative to the settings folder; it need not exist.
     * The home directory is read from the {@code user.home} property on each call.
     */
    public static File getDotFile(String name) {
        // user.home is read on every call, so changing the property redirects the folder. Nothing
        // is created here.
        return new File(new File(System.getProperty("user.home"), DOT_FOLDER_NAME), name);
    }
}
