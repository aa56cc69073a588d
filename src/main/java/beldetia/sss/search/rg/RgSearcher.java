package beldetia.sss.search.rg;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

/**
 * A search over one R-group query: given a target, it hands out the hits one by one.
 */
public interface RgSearcher {

    /**
     * Sets the target and starts the hit iteration over; the excluded target atoms (may be null)
     * take no part in any hit.
     */
    void setTarget(Molecule target, int[] excludedTargetAtoms);

    /** The next hit, or null when there are no more. */
    SearchHit findNext() throws SearchException;
}
