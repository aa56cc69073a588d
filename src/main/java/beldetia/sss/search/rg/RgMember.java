package beldetia.sss.search.rg;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One member of an R-group definition, with its hits in the current target.
 */
public class RgMember {

    /** The member structure, searched in the target as a substructure. */
    public Molecule mol;

    /**
     * The member atom at the R atom's first and second attachment (the atoms marked with
     * MolAtom.getAttach() 1 and 2, or 3 for both); -1 where the member has none.
     */
    public int[] attIndex;

    /** Each hit of the member: every target atom it covers. */
    public int[][] hitList;

    /** The enhanced stereo directions of each hit, at the same position as in hitList. */
    public Hashtable<String, Boolean>[] stereoList;

    // the group hit of each hit, in the order the hits were found
    private final ArrayList<int[][]> groupHits = new ArrayList<int[][]>();

    /**
     * The first atom carrying each attach bit is taken and later ones are ignored; an atom with
     * attach 3 has both bits, so it fills both attachments.
     */
    public RgMember(Molecule mol) {
        this.mol = mol;
        attIndex = new int[]{-1, -1};
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int attach = mol.getAtom(i).getAttach();
            if ((attach & 1) != 0 && attIndex[0] < 0) {
                attIndex[0] = i;
            }
            if ((attach & 2) != 0 && attIndex[1] < 0) {
                attIndex[1] = i;
            }
        }
    }

    public Molecule getMolecule() {
        return mol;
    }

    /** Forgets the hits of the previous target. */
    public void clearHits() {
        // The group hits are cleared with the hit list, so getGroupHit(i) never returns a group
        // hit from the previous target.
        groupHits.clear();
        hitList = null;
        stereoList = null;
    }

    /**
     * Call this once per hit, in hit order: getGroupHit(i) reads by position, so a skipped or
     * extra call shifts every later hit.
     */
    public void addGroupHit(int[][] groupHit) {
        groupHits.add(groupHit);
    }

    /** The group hit of the i-th hit. */
    public int[][] getGroupHit(int i) {
        return groupHits.get(i);
    }

    public void setHitList(int[][] hitList) {
        this.hitList = hitList;
    }

    public void setStereoList(Hashtable<String, Boolean>[] stereoList) {
        this.stereoList = stereoList;
    }
}
