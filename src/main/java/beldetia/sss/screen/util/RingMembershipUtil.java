/*
 * Answers ring-membership questions for atoms and bonds of one molecule, combining a classifier's
 * ring perception with query properties and homology aliases into three-valued results. The
 * constructor picks an R-group-aware classifier for RgMolecule input, runs it once and caches the
 * connection table. Later calls only read that state, so results reflect the molecule as it was
 * when the object was built. Queries start from topology and may then let query flags raise the
 * answer to TRUE; atom queries finally let homology aliases override it.
 */
package beldetia.sss.screen.util;

import beldetia.core.calculations.BondClassifier;
import beldetia.core.calculations.RingClassifier;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.RgMoleculeBondClassifier;

public class RingMembershipUtil {

    /**
     * Created and run once by the constructor; the R-group variant can also report undetermined
     * membership.
     */
    private RingClassifier classifier;

    /**
     * Neighbor indices per atom: row i lists the indices of the atoms bonded to atom i, and is
     * used to count ring bonds.
     */
    private int[][] ctab;

    public RingMembershipUtil(Molecule mol) {
        if (mol instanceof RgMolecule) {
            classifier = new RgMoleculeBondClassifier();
        } else {
            classifier = new BondClassifier();
        }
        // Classification must run before any isRing* query; doing it in the constructor makes
        // every instance ready to answer.
        classifier.classify(mol);
        ctab = mol.getCtab();
    }

    public TernaryBoolean isRingAtom(MolAtom atom, int atomIdx, boolean checkQueryProperties) {
        // Topology gives the starting value. Query properties can only raise it to TRUE, and the
        // homology step that follows can still force TRUE or lower it to UNKNOWN, so the order of
        // the two steps matters.
        TernaryBoolean result = isRingAtomByTopology(atom, atomIdx);
        // query properties, if query
        if (checkQueryProperties) {
            result = checkQueryProperties(result, atom);
        }
        // homologies
        result = checkHomologies(result, atom.getAliasstr());
        return result;
    }

    public TernaryBoolean isRingBond(MolBond bond, int atomIdx1, int atomIdx2, boolean checkQueryProperties) {
        // Bonds get no homology adjustment, so the result is the topology answer unless the ring
        // topology flag overrides it.
        TernaryBoolean result = isRingBondByTopology(bond, atomIdx1, atomIdx2);
        // bond topology query flag set to "in ring"
        if (checkQueryProperties) {
            // Only TRUE is ever forced here, never FALSE.
            if ((bond.getFlags() & MolBond.TOPOLOGY_MASK) == MolBond.TOPOLOGY_RING) {
                result = TernaryBoolean.TRUE;
            }
        }
        return result;
    }

    public int getNumberOfRingBonds(MolAtom atom, int atomIdx, boolean checkQueryProperties) {
        int ringBondCountTopology = getRingBondCountTopology(atom, atomIdx, checkQueryProperties);
        // query properties, if query
        int ringBondCountAtomic = 0;
        if (checkQueryProperties) {
            ringBondCountAtomic = getRingBondCountFromProperties(atom);
        }
        // The larger of the two counts wins. Example: topology finds 0 ring bonds but the atom has
        // rb 3, giving 3; with only R set to 1, the property count is 2.
        return Math.max(ringBondCountTopology, ringBondCountAtomic);
    }

    private TernaryBoolean isRingAtomByTopology(MolAtom atom, int origIdx) {
        // The R-group classifier reports a three-way membership, while the plain classifier only
        // knows ring or not, so that branch never yields UNKNOWN.
        if (classifier instanceof RgMoleculeBondClassifier) {
            switch (((RgMoleculeBondClassifier) classifier).getRingmembershipOfAtom(origIdx)) {
            case IN_RING:
                return TernaryBoolean.TRUE;
            case NOT_RING:
                return TernaryBoolean.FALSE;
            default:
                return TernaryBoolean.UNKNOWN;
            }
        } else {
            return TernaryBoolean.valueOf(classifier.isRingAtom(origIdx));
        }
    }

    private TernaryBoolean checkQueryProperties(TernaryBoolean cyclic, MolAtom atom) {
        // Query properties can only raise the answer. A TRUE is returned unchanged, while FALSE or
        // UNKNOWN become TRUE if R or rb is positive, r exceeds 2, or any attached bond carries
        // the ring topology flag.
        if (cyclic != TernaryBoolean.TRUE) {
            // may be ring atom
            if ((atom.getQPropAsInt("R") > 0)
                    || (atom.getQPropAsInt("rb") > 0)
                    || (atom.getQPropAsInt("r") > 2)) {
                return TernaryBoolean.TRUE;
            }
            for (int k = 0; k < atom.getBondCount(); ++k) {
                if ((atom.getBond(k).getFlags() & MolBond.TOPOLOGY_MASK) == MolBond.TOPOLOGY_RING) {
                    return TernaryBoolean.TRUE;
                }
            }
        }
        return cyclic;
    }

    private TernaryBoolean checkHomologies(TernaryBoolean cyclic, String aliasStr) {
        // A null or empty alias leaves the earlier answer unchanged.
        if ((aliasStr != null) && (aliasStr.length() > 0)) {
            // A cyclic homology decides TRUE before the unknown check, and both take effect
            // whatever the earlier answer was.
            if (HomologyConstants.isCyclicHomology(aliasStr)) {
                return TernaryBoolean.TRUE;
            }
            if (HomologyConstants.isUnknown(aliasStr)) {
                return TernaryBoolean.UNKNOWN;
            }
            // Chain homologies only downgrade a TRUE; FALSE and UNKNOWN pass through unchanged.
            if (cyclic == TernaryBoolean.TRUE) {
                if (HomologyConstants.isAlkyl(aliasStr)
                        || HomologyConstants.isAlkenyl(aliasStr)
                        || HomologyConstants.isAlkynyl(aliasStr)
                        || HomologyConstants.isCarbonTree(aliasStr)) {
                    // chain homologies in a ring position are treated as uncertain
                    return TernaryBoolean.UNKNOWN;
                }
            }
        }
        return cyclic;
    }

    private TernaryBoolean isRingBondByTopology(MolBond bond, int atomIdx1, int atomIdx2) {
        if (classifier instanceof RgMoleculeBondClassifier) {
            switch (((RgMoleculeBondClassifier) classifier).getRingmembershipOfBond(atomIdx1, atomIdx2)) {
            case IN_RING:
                return TernaryBoolean.TRUE;
            case NOT_RING:
                return TernaryBoolean.FALSE;
            default:
                return TernaryBoolean.UNKNOWN;
            }
        } else {
            return TernaryBoolean.valueOf(classifier.isRingBond(atomIdx1, atomIdx2));
        }
    }

    private int getRingBondCountTopology(MolAtom atom, int atomIdx, boolean checkQueryProperties) {
        int ringBondCount = 0;
        // Relies on bond k of the atom connecting to the neighbor in column k of its ctab row,
        // since both are walked with the same index.
        for (int k = 0; k < ctab[atomIdx].length; ++k) {
            MolBond bond = atom.getBond(k);
            int neighborIdx = ctab[atomIdx][k];
            // Only definite TRUE answers are counted, so UNKNOWN bonds add nothing; with
            // checkQueryProperties, ring-flagged bonds count too.
            if (isRingBond(bond, atomIdx, neighborIdx, checkQueryProperties) == TernaryBoolean.TRUE) {
                ringBondCount += 1;
            }
        }
        return ringBondCount;
    }

    private int getRingBondCountFromProperties(MolAtom atom) {

        int rb = atom.getQPropAsInt("rb");
        // Properties are tried in the order rb, R, r, and the first one above -1 decides, so an rb
        // of 0 returns 0 even if R is set.
        if (rb > -1) {
            return rb;
        }

        int R = atom.getQPropAsInt("R");
        if (R > -1) {
            // R gives no exact count, only whether the atom is in a ring, so a positive R counts
            // as 2 ring bonds and an R of 0 as none.
            return R > 0 ? 2 : 0;
        }

        int r = atom.getQPropAsInt("r");
        // An r above 2 implies ring membership and counts as 2 ring bonds; values of 2 or less
        // count as 0.
        if (r > 2) {
            return 2;
        }

        return 0;
    }

}
