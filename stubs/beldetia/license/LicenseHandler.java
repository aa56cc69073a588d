/*
 * Stand-in for the toolkit's licence manager (beldetia.license), which no registry serves. No
 * licence can be installed here, so it refuses every product: isLicensed answers false and
 * checkLicense throws. No key, property or setting changes that.
 */
package beldetia.license;

public final class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /** Always false: no licence is installed for any product. */
    public boolean isLicensed(String product, String env) {
        return false;
    }

    /** Always throws: no licence is installed for any product. */
    public void checkLicense(String product, String env) throws LicenseException {
        throw new LicenseException("No licence is installed for " + product
                + ((env == null || env.isEmpty()) ? "" : " (environment " + env + ")")
                + "; it cannot be used.");
    }
}
