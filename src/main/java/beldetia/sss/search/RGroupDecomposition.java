package beldetia.sss.search;

/**
 * The search behind R-group decomposition. MolSearch reads only its type: an undefined R atom
 * search run by it keeps the order of the R atoms' groups in its hits.
 */
public class RGroupDecomposition extends MolSearch {
}
