/*
 * Decides whether a bond matches a requested bond order (single, double, triple or aromatic).
 * Concrete bond types get TRUE or FALSE, and query types that allow several orders get UNKNOWN.
 * The four public methods all go through one private switch. The only state is a flag, fixed at
 * construction, that says whether an ANY bond may be aromatic.
 */
package beldetia.sss.screen.util;

import beldetia.struc.MolBond;

public class BondTypeClassifier {
    /**
     * When false, an ANY bond is reported as never aromatic; when true, its aromaticity is
     * UNKNOWN.
     */
    private boolean anyIncludeAromatic;
    
    public BondTypeClassifier(boolean anyIncludeAromatic) {
        this.anyIncludeAromatic = anyIncludeAromatic;
    }
    
    public TernaryBoolean isSingle(MolBond bond) {
        return isChemicalBond(bond, MolBond.SINGLE);
    }

    public TernaryBoolean isDouble(MolBond bond) {
        return isChemicalBond(bond, MolBond.DOUBLE);
    }

    public TernaryBoolean isTriple(MolBond bond) {
        return isChemicalBond(bond, MolBond.TRIPLE);
    }

    public TernaryBoolean isAromatic(MolBond bond) {
        return isChemicalBond(bond, MolBond.AROMATIC);
    }

    private TernaryBoolean isChemicalBond(MolBond bond, int chemType) {
        int bondType = bond.getType();
        switch (bondType) {
        case MolBond.SINGLE:
        case MolBond.DOUBLE:
        case MolBond.TRIPLE:
        case MolBond.AROMATIC:
            // Concrete bond types get a definite answer by equality; for example, a DOUBLE bond
            // asked about SINGLE gives FALSE.
            return TernaryBoolean.valueOf(bondType == chemType);
        // Each "X or Y" query type gives UNKNOWN for either of its two orders and FALSE for any
        // other; for example, SINGLE_OR_DOUBLE asked about TRIPLE gives FALSE.
        case MolBond.SINGLE_OR_DOUBLE:
            // single or double
            if ((chemType == MolBond.SINGLE) || (chemType == MolBond.DOUBLE)) {
                return TernaryBoolean.UNKNOWN;
            } else {
                return TernaryBoolean.FALSE;
            }
        case MolBond.SINGLE_OR_AROMATIC:
            // single or aromatic
            if ((chemType == MolBond.SINGLE) || (chemType == MolBond.AROMATIC)) {
                return TernaryBoolean.UNKNOWN;
            } else {
                return TernaryBoolean.FALSE;
            }
        case MolBond.DOUBLE_OR_AROMATIC:
            // double or aromatic
            if ((chemType == MolBond.DOUBLE) || (chemType == MolBond.AROMATIC)) {
                return TernaryBoolean.UNKNOWN;
            } else {
                return TernaryBoolean.FALSE;
            }
        case MolBond.ANY:
            // any bond
            if (chemType == MolBond.AROMATIC) {
                if (anyIncludeAromatic) {
                    return TernaryBoolean.UNKNOWN;
                } else {
                    return TernaryBoolean.FALSE;
                }
            }
            return TernaryBoolean.UNKNOWN;
        // Bond types 8 and 9 match none of the four orders, so every question about them answers
        // FALSE; any other unlisted type gives UNKNOWN.
        case 8:
            return TernaryBoolean.FALSE;
        case 9:
            return TernaryBoolean.FALSE;
        default:
            return TernaryBoolean.UNKNOWN;
        }
    }
}
