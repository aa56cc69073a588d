/*
 * Stand-in for the maker's Markush duplicate search engine, which is not part of this project:
 * a plain StructureSearch with nothing of its own.
 */
package beldetia.sss.search;

/**
 * Adds nothing to StructureSearch; a duplicate Markush search matches as a plain structure search.
 */
public class MarkushPerfectSearch extends StructureSearch {
}
