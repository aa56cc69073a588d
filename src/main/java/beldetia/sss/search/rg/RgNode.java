package beldetia.sss.search.rg;

import java.util.ArrayList;

/**
 * One R atom of the query with what the search needs of it: its group, its place in the query,
 * its attachments, the stereo that runs across them, and the candidate member hits that
 * RgSearchComplex collects for the current root hit.
 */
public class RgNode {

    /** The R-group id. */
    public int group;

    /** The index of the R atom in the whole query. */
    public int idx;

    /** The number of attachments: the R atom's bonds, at most two. */
    public int connections;

    /**
     * What each attachment is bonded to: a root atom id (root index + 1), or -(k + 1) for the
     * R atom of node k.
     */
    public int[] atomMap;

    /** The query bond type of each attachment. */
    public int[] bondType;

    /**
     * For each attachment to root atom X, the double bonds X=Y of the root: entries
     * {cis/trans, id X, id Y, id Z} for every other root neighbour Z of Y, the cis/trans being
     * that of the R atom and Z (0 where the query sets none).
     */
    public ArrayList<int[]>[] rootCT;

    /**
     * As rootCT, where the neighbour of Y is the attachment of another R atom: entries
     * {cis/trans, id X, id Y, node number (k + 1), that node's attachment (0 first, 1 second)}.
     */
    public ArrayList<int[]>[] rNodeCT;

    // The candidates for the current root hit, filled by RgSearchComplex. The last entry of each
    // array stands for the node being left empty.
    public int[][] validHits;
    /**
     * These arrays are not allocated here; they stay null until RgSearchComplex fills them for a
     * root hit.
     */
    public int[][] validHitAtt;
    public RgMember[] validHitMember;
    public Integer[] validHitBondIndex;
    public Integer[] validHitAttachAtom;
    public ArrayList<Integer> validHitIdxInMember = new ArrayList<Integer>();
    public int validHitCount;
    public boolean hasDummy;
    public boolean hasConflict;

    /**
     * A generic array cannot be created directly, so the raw ArrayList arrays below need the
     * unchecked cast.
     */
    @SuppressWarnings("unchecked")
    RgNode(int group, int idx, int connections) {
        this.group = group;
        this.idx = idx;
        this.connections = connections;
        // connections is 0, 1 or 2, because RgSearchDescriptor rejects more. An R atom without
        // bonds gets empty arrays and no attachment.
        atomMap = new int[connections];
        bondType = new int[connections];
        rootCT = new ArrayList[connections];
        rNodeCT = new ArrayList[connections];
        // Every list exists from the start, so code that adds cis/trans entries never meets a null
        // list, even for attachments that have none.
        for (int i = 0; i < connections; i++) {
            rootCT[i] = new ArrayList<int[]>();
            rNodeCT[i] = new ArrayList<int[]>();
        }
    }
}
