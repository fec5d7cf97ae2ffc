package beldetia.common.util;

import java.io.InputStream;

/**
 * Access to the program's environment: its resources.
 */
public final class BasicEnvironment {

    private BasicEnvironment() {
    }

    /**
     * A resource of the program, looked up from the given class (an absolute name starts with '/').
     *
     * @return the resource's stream, null when there is no such resource
     */
    public static InputStream getResourceAsStream(Class<?> c, String name) {
        // A name without '/' is resolved relative to the package of c.
        return c.getResourceAsStream(name);
    }
}
