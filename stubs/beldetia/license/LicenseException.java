package beldetia.license;

/**
 * Stand-in for the licence service's exception: thrown when a product is not licensed.
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
