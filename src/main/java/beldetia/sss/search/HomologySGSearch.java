/*
 * Stand-in for the maker's homology group search engine, which is not part of this project: a
 * plain StructureSearch with nothing of its own, so a homology group matches the same group.
 */
package beldetia.sss.search;

/**
 * Adds nothing to StructureSearch, so a homology group is matched as any structure search matches
 * it.
 */
public class HomologySGSearch extends StructureSearch {

    public HomologySGSearch() {
    }

    /**
     * The flag tells a homology query search from a Markush homology search; the stand-in treats
     * both alike.
     */
    public HomologySGSearch(boolean queryHomology) {
    }
}
