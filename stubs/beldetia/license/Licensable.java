/*
 * Stand-in for the toolkit's licence interface (beldetia.license), which no registry serves: what a
 * licensed class answers about its licence.
 */
package beldetia.license;

public interface Licensable {

    /** True if a valid licence is installed for this class. */
    boolean isLicensed();

    /** Sets the environment label under which the licence is looked up. */
    void setLicenseEnvironment(String env);
}
