package beldetia.license;

/**
 * Stand-in for the licence service of the licensed calculations. No licence can be installed
 * here, so every check refuses.
 */
public final class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Checks the licence of a product.
     * @param product the licensed product's name
     * @param environment the licence environment, may be null
     * @throws LicenseException always: no licence is installed
     */
    public void checkLicense(String product, String environment) throws LicenseException {
        throw new LicenseException("No license for " + product + ": no license is installed.");
    }
}
