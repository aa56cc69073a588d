/*
 * Stand-in for the toolkit's search filter context (beldetia.jep.context), which no registry
 * serves: what the names target, query and hit of a filter expression stand for.
 */
package beldetia.jep.context;

import beldetia.struc.Molecule;

public class SearchContext {
    private Molecule target;
    private Molecule query;
    private int[] hit;

    public void setTarget(Molecule target) {
        this.target = target;
    }

    public void setQuery(Molecule query) {
        this.query = query;
    }

    /** The target atom of each query atom; negative or Integer.MAX_VALUE where none. */
    public void setHit(int[] singleHit) {
        hit = singleHit;
    }

    /** Null until set, so that an expression can tell that it needs more than it has. */
    public Molecule getTarget() {
        return target;
    }

    public Molecule getQuery() {
        return query;
    }

    public int[] getHit() {
        return hit;
    }
}
