package beldetia.sss.search.options;

/**
 * How far the homology groups of a query (pseudo atoms such as Alkyl or Aryl) are translated into
 * query structures before searching.
 */
public enum HomologyTranslationOption {
    /** None is translated: a homology group of the query matches the same group in the target. */
    NONE,
    /** Every homology group of the query is translated, so it matches the structures it stands for. */
    ALL
}
