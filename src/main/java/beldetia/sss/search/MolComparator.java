package beldetia.sss.search;

import beldetia.struc.Molecule;

/**
 * A check of the user's that every hit must pass on top of the search's own rules. It sees the
 * molecules as the searcher matched them (the query after standardization, the target as
 * searched).
 */
public interface MolComparator {
    /**
     * Whether the hit is accepted; hit[i] is the target atom of query atom i, -1 where it has
     * none.
     */
    boolean compare(Molecule query, Molecule target, int[] hit);
}
