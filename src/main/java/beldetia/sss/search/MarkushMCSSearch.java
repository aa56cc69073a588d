/*
 * Stand-in for the maker's Markush MCS search engine, which is not part of this project: a plain
 * StructureSearch with nothing of its own. The licence environment is only kept.
 */
package beldetia.sss.search;

/**
 * Matching is entirely StructureSearch's; this class only holds a licence environment.
 */
public class MarkushMCSSearch extends StructureSearch {
    private String licenseEnvironment = "";

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
}
