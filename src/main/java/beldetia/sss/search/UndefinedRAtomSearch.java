package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Searches a query whose R atoms without definition match a substituent. Such an R atom maps to
 * a target atom like any other atom; its group hit is that atom and every target atom beyond it,
 * away from the rest of the hit, and the hit holds only where that substituent is bound to the
 * rest of the hit by the R atom's own bonds. With undefined R atom option 3 the R atom may also
 * stand for an H of the atom it is bound to, and with 4 for nothing at all; it then has no
 * target atom (-1) and an empty group hit.
 */
public class UndefinedRAtomSearch extends StructureSearch {
    /**
     * False lists each group hit in ascending target index.
     */
    private boolean keepGroupOrder = false;

    /**
     * With true, a group hit lists the atom the R atom maps to first and the others outward from
     * it, breadth first; otherwise in ascending target index.
     */
    public void setKeepGroupOrder(boolean keep) {
        keepGroupOrder = keep;
    }

    @Override
    protected boolean isGroupAtom(int q) {
        return SearchUtil.isUndefinedRAtom(query, query.getAtom(q));
    }

    @Override
    protected boolean mayStayUnmapped(int q) {
        // Option 3 lets the R atom stand for an H and option 4 for nothing, so both let it stay
        // unmapped.
        return isGroupAtom(q) && searchOptions.getUndefinedRAtom() >= 3;
    }

    @Override
    protected int[][] groupHit(int[] hit) {
        int[][] group = super.groupHit(hit);
        boolean[] inHit = new boolean[target.getAtomCount()];
        for (int t : hit) {
            if (t >= 0) {
                inHit[t] = true;
            }
        }
        // Counts, per target atom, the unmapped R atoms that stand for one of its H. Two such R
        // atoms on a CH need 2 H and give no hit.
        int[] hNeeded = new int[inHit.length];
        for (int q = 0; q < hit.length; q++) {
            if (!isGroupAtom(q)) {
                continue;
            }
            if (hit[q] < 0) {
                // option 3 wants an H on each atom the R atom is bound to
                for (int r : qCtab[q]) {
                    if (hit[r] >= 0 && searchOptions.getUndefinedRAtom() == 3) {
                        MolAtom a = target.getAtom(hit[r]);
                        if (++hNeeded[hit[r]] > a.getImplicitHcount() + a.getExplicitHcount()) {
                            return null;
                        }
                    }
                }
                continue;
            }
            group[q] = substituent(q, hit, inHit, tCtab, qCtab[q]);
            if (group[q] == null) {
                return null;
            }
        }
        return group;
    }

    /**
     * The atoms reachable from the R atom's target atom without entering the rest of the hit,
     * or null where they touch the hit other than through the R atom's bonds or hold an excluded
     * atom.
     */
    private int[] substituent(int q, int[] hit, boolean[] inHit, int[][] ctab, int[] rNeighbours) {
        ArrayList<Integer> atoms = new ArrayList<Integer>();
        boolean[] seen = new boolean[inHit.length];
        atoms.add(hit[q]);
        seen[hit[q]] = true;
        for (int i = 0; i < atoms.size(); i++) {
            int s = atoms.get(i);
            for (int u : ctab[s]) {
                if (seen[u]) {
                    continue;
                }
                if (!isTargetAllowed(u)) {
                    return null;
                }
                // An atom of the hit may be reached only directly from the R atom's target atom,
                // and only as the image of one of the R atom's query neighbours. A ring that leads
                // back into the hit anywhere else gives no hit.
                if (inHit[u]) {
                    if (s != hit[q] || !isImageOfNeighbour(u, hit, rNeighbours)) {
                        return null;
                    }
                    continue;
                }
                seen[u] = true;
                atoms.add(u);
            }
        }
        // Breadth-first order puts the R atom's target atom first.
        int[] group = atoms.stream().mapToInt(Integer::intValue).toArray();
        if (!keepGroupOrder) {
            Arrays.sort(group);
        }
        return group;
    }

    private static boolean isImageOfNeighbour(int t, int[] hit, int[] rNeighbours) {
        for (int r : rNeighbours) {
            if (hit[r] == t) {
                return true;
            }
        }
        return false;
    }
}
