/*
 * Stand-in for the toolkit's licence exception (beldetia.license), which no registry serves:
 * unchecked, thrown where a product is used without a licence.
 */
package beldetia.license;

public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }
}
