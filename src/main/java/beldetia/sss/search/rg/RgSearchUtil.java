package beldetia.sss.search.rg;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashSet;

/**
 * The small rules of R-group search that RgSearchComplex applies.
 */
public final class RgSearchUtil {

    /** compareChiralities: the hit breaks the query centre. */
    public static final int MISMATCH = 0;
    /** compareChiralities: the hit keeps the query centre's configuration. */
    public static final int SAME = 1;
    /** compareChiralities: the query does not fix the centre, so it tells nothing. */
    public static final int UNDECIDED = 2;
    /** compareChiralities: the hit inverts the centre, which a relative or enhanced group allows. */
    public static final int INVERTED = 3;

    // atom stereo of RgSearchComplex.getAtomStereo: a defined centre
    private static final int DEFINED_CENTRE = 32;

    /**
     * The class has only static rules and cannot be instantiated.
     */
    private RgSearchUtil() {
    }

    /** The root index of a root atom id; the ids count from 1 so that 0 and negatives stay free. */
    public static int getRealId(int id, Molecule root) {
        // Ids 0 and below stand for R atom attachments or for nothing, never for a root atom, so
        // they are rejected here.
        if (id < 1 || id > root.getAtomCount()) {
            throw new IllegalArgumentException("No root atom with id " + id);
        }
        return id - 1;
    }

    /** Whether the two atom index lists share an atom; negative entries stand for no atom. */
    public static boolean haveCommonNumbers(int[] a, int[] b) {
        // Negative entries are skipped. {2, -1} and {-1, 5} share no atom, even though both
        // contain -1.
        HashSet<Integer> seen = new HashSet<Integer>();
        for (int x : a) {
            if (x >= 0) {
                seen.add(x);
            }
        }
        for (int x : b) {
            if (x >= 0 && seen.contains(x)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the target's cis/trans (MolBond.CIS, TRANS or 0) matches the query's: a query
     * without it matches anything, but in exact stereo search only a target without it.
     */
    public static boolean isMatchingCT(int queryCT, int targetCT, boolean exact) {
        // For a query value of 0: with exact false, any target matches; with exact true, only a
        // target value of 0 matches.
        if (queryCT == 0) {
            return !exact || targetCT == 0;
        }
        return queryCT == targetCT;
    }

    /**
     * Compares a query centre with its target centre. The parities are local (relative to each
     * molecule's neighbours in ascending index), the signs those of the same neighbour list read
     * in each molecule's indices, so the two configurations agree when the parities and the signs
     * both agree or both differ. The atom stereo values are RgSearchComplex.getAtomStereo's (32 a
     * defined centre). The new rule, the structure search's, rejects a target centre without a
     * configuration where the query sets one; the old one lets it pass undecided.
     *
     * @return MISMATCH, SAME, UNDECIDED or INVERTED
     */
    public static int compareChiralities(int qParity, int tParity, int qSign, int tSign,
                                         int qAtomStereo, int tAtomStereo, boolean newRule) {
        // A query centre without a defined configuration gives UNDECIDED, whatever the target has.
        if (qAtomStereo != DEFINED_CENTRE) {
            return UNDECIDED;
        }
        if (tAtomStereo != DEFINED_CENTRE) {
            return newRule ? MISMATCH : UNDECIDED;
        }
        // Equal parities with differing signs give INVERTED. Differing parities with differing
        // signs give SAME.
        return ((qParity == tParity) == (qSign == tSign)) ? SAME : INVERTED;
    }

    /** The number of bonds with a hydrogen atom at either end. */
    public static int getHBondCount(Molecule mol) {
        int count = 0;
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            // A bond between two hydrogen atoms is counted once.
            if (b.getAtom1().getAtno() == 1 || b.getAtom2().getAtno() == 1) {
                count++;
            }
        }
        return count;
    }
}
