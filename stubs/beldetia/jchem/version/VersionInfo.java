/*
 * Stand-in for the toolkit's version information (beldetia.jchem.version), which no registry
 * serves: the version of this library.
 */
package beldetia.jchem.version;

public final class VersionInfo {
    public static final String JCHEM_VERSION = "1.0";

    private VersionInfo() {
    }
}
