package beldetia.sss.search;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base of every searcher: the options, the query and target with their excluded atoms, the
 * pre-match (query atoms bound to target atoms before the search starts) and the hit iteration.
 */
public abstract class Search {
    /**
     * Substructure search by default.
     */
    protected MolSearchOptions searchOptions = new MolSearchOptions(2);

    /** The first preMatchLength entries of the two arrays pair query atoms with target atoms. */
    protected int preMatchLength = 0;
    protected int[] preMatchQueryAtoms = null;
    protected int[] preMatchTargetAtoms = null;

    protected Molecule query;
    protected Molecule target;
    protected int[] excludedQueryAtoms;
    protected int[] excludedTargetAtoms;

    /** Set by stop(), from any thread; a search that sees it ends as if it had no more hits. */
    protected volatile boolean stopped = false;

    public void setQuery(Molecule mol) {
        setQuery(mol, null);
    }

    /** Sets the query; the excluded query atoms (may be null) take no part in the search. */
    public void setQuery(Molecule mol, int[] exclude) {
        query = mol;
        excludedQueryAtoms = exclude;
        // The pre-match indexed atoms of the old query, so it is dropped.
        clearMatch();
    }

    public Molecule getQuery() {
        return query;
    }

    public void setTarget(Molecule mol) {
        setTarget(mol, null);
    }

    /** Sets the target; no query atom maps to an excluded target atom (may be null). */
    public void setTarget(Molecule mol, int[] exclude) {
        target = mol;
        excludedTargetAtoms = exclude;
        // The pre-match indexed atoms of the old target, so it is dropped.
        clearMatch();
    }

    public Molecule getTarget() {
        return target;
    }

    /** The query as the hits refer to it. */
    public Molecule getMatchingQuery() {
        return query;
    }

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    /** Takes a copy of the options, comparators included. */
    public void setSearchOptions(MolSearchOptions options) {
        options.clonecopy(searchOptions);
    }

    /** Binds a query atom to a target atom in every hit. */
    public void addMatch(int queryAtom, int targetAtom) {
        addMatch(new int[]{queryAtom}, new int[]{targetAtom}, 1);
    }

    /** Binds the first length query atoms of the arrays to their target atoms in every hit. */
    public void addMatch(int[] queryAtoms, int[] targetAtoms, int length) {
        // Null arrays or a length of 0 or less are ignored; a length beyond either array makes
        // System.arraycopy throw.
        if (queryAtoms == null || targetAtoms == null || length <= 0) {
            return;
        }
        // The arrays are rebuilt one call at a time, so their length is always exactly
        // preMatchLength.
        int[] q = new int[preMatchLength + length];
        int[] t = new int[preMatchLength + length];
        if (preMatchLength > 0) {
            System.arraycopy(preMatchQueryAtoms, 0, q, 0, preMatchLength);
            System.arraycopy(preMatchTargetAtoms, 0, t, 0, preMatchLength);
        }
        System.arraycopy(queryAtoms, 0, q, preMatchLength, length);
        System.arraycopy(targetAtoms, 0, t, preMatchLength, length);
        // Fresh arrays, so the caller's arrays can be changed afterwards without touching the
        // pre-match.
        preMatchQueryAtoms = q;
        preMatchTargetAtoms = t;
        preMatchLength += length;
    }

    public void clearMatch() {
        preMatchLength = 0;
        preMatchQueryAtoms = null;
        preMatchTargetAtoms = null;
    }

    public boolean isMatching() throws SearchException {
        // Starts the hit iteration over, losing any iteration in progress.
        return findFirstHit() != null;
    }

    /** Starts the hit iteration over; null when there is no hit. */
    public abstract SearchHit findFirstHit() throws SearchException;

    /** The single hit of findFirstHit, or null. */
    public int[] findFirst() throws SearchException {
        SearchHit hit = findFirstHit();
        return hit == null ? null : hit.getSingleHit();
    }

    /** The next hit, null when there are no more. */
    public abstract SearchHit findNextHit() throws SearchException;

    /** Every hit, from the first on; null, not an empty array, when there is none. */
    public SearchHit[] findAllHits() throws SearchException {
        ArrayList<SearchHit> hits = new ArrayList<SearchHit>();
        // Restarts the iteration, so hits already taken with findNextHit are listed again.
        for (SearchHit hit = findFirstHit(); hit != null; hit = findNextHit()) {
            hits.add(hit);
        }
        // Null rather than an empty array; callers must check for it.
        return hits.isEmpty() ? null : hits.toArray(new SearchHit[0]);
    }

    /** Ends the running search; it may be called from another thread. */
    public void stop() {
        stopped = true;
    }

    /**
     * For each enhanced stereo group of the query that the hit maps, keyed "rel" (centres of a
     * relative query without a group), "|n" (OR group n) or "&n" (AND group n): true where the
     * hit keeps the group's configuration, false where it inverts it. This base knows no stereo,
     * so it has no entry.
     */
    Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit) {
        return new Hashtable<String, Boolean>();
    }

    /** Logs a failure that is thrown on, so that it can be traced even when a caller hides it. */
    protected void logException(Logger logger, String message) {
        // At FINE, below the INFO default of java.util.logging, so it shows only where logging is
        // set finer.
        logger.log(Level.FINE, message);
    }

    /**
     * A short, reproducible form of a query or target for messages: SMILES, or the mrv form
     * where SMILES cannot hold it.
     */
    protected String getShortString(Molecule mol, boolean isQuery) {
        // A missing molecule prints as the text "null".
        if (mol == null) {
            return "null";
        }
        try {
            // A molecule SMILES cannot write is expected to raise IllegalArgumentException; any
            // other exception is passed on.
            return mol.toFormat("smiles");
        } catch (IllegalArgumentException e) {
            return mol.toFormat("mrv");
        }
    }

    protected Molecule getQueryToPrint() {
        return getQuery();
    }

    protected Molecule getTargetToPrint() {
        return getTarget();
    }
}
