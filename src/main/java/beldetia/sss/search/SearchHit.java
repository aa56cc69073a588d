package beldetia.sss.search;

/**
 * One hit of a search. The single hit gives the target atom of each query atom (-1 where a query
 * atom has none); the group hit gives all target atoms each query atom covers, which is more than
 * one atom only for atoms that stand for a group, such as an undefined R atom.
 */
public class SearchHit {
    /**
     * The arrays are stored as given, not copied, so the caller and the hit share them.
     */
    private int[] singleHit;
    private int[][] groupHit;

    /**
     * Either array may be null; nothing here checks them.
     */
    public SearchHit(int[] singleHit, int[][] groupHit) {
        this.singleHit = singleHit;
        this.groupHit = groupHit;
    }

    public int[] getSingleHit() {
        return singleHit;
    }

    public void setSingleHit(int[] singleHit) {
        this.singleHit = singleHit;
    }

    public int[][] getGroupHit() {
        return groupHit;
    }

    public void setGroupHit(int[][] groupHit) {
        this.groupHit = groupHit;
    }
}
