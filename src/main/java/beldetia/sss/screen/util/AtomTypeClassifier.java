/*
 * Answers element questions about a query atom with a three-valued result instead of a boolean:
 * whether it is a given element, hydrogen, carbon, a hetero atom, a halogen or a metal. Atomic
 * numbers 1 to 109 always get a definite answer. Atom lists, negated lists and generic or pseudo
 * atoms are decided from their list members, symbol or alias string, and fall back to UNKNOWN when
 * these cannot settle the question. The static methods keep no state between calls and share only
 * the static group-name tables.
 */
package beldetia.sss.screen.util;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

public class AtomTypeClassifier {
    
    /**
     * Group aliases for which isHalogen answers TRUE; matched case-insensitively against the
     * atom's alias string, and checked before NON_HALOGEN_GROUPS.
     */
    private static String[] HALOGEN_GROUPS = {
        "G17"
    };

    /**
     * Group aliases for which isHalogen answers FALSE; consulted only after HALOGEN_GROUPS has
     * found no match.
     */
    private static String[] NON_HALOGEN_GROUPS = {
        "G1", "G2", "G3", "G4", "G5", "G6", "G7", "G8", "G9",
        "G10", "G11", "G12", "G13", "G14", "G15", "G16", "G18"
    };

    /**
     * Group aliases for which isMetal answers TRUE; compared case-insensitively and checked before
     * NON_METAL_GROUPS.
     */
    private static String[] METAL_GROUPS = {
        "G2", "G3", "G4", "G5", "G6", "G7", "G8", "G9", "G10", "G11", "G12"
    };

    /**
     * Group aliases for which isMetal answers FALSE, once METAL_GROUPS has not matched.
     */
    private static String[] NON_METAL_GROUPS = {
        "G16", "G17", "G18"
    };
    
    /**
     * Classifies chemical atoms.
     * @param atom the atom
     * @param chemType the chemical type whose occurrence in the atom the classifier should decide
     * @return TernaryBoolean.TRUE if the given chemical type explicitly present in the atom
     *         TernaryBoolean.FALSE if the given chemical type not present in the atom
     *         TernaryBoolean.UNKNOWN if atom type is ambiguous
     */
    public static TernaryBoolean isChemicalAtom(MolAtom atom, int chemType) {
        int atNo = atom.getAtno();
        // Atomic numbers 1 to 109 are treated as plain elements, so equality with chemType is a
        // definite answer; every other value is a query atom kind handled by the switch.
        if ((atNo >= 1) && (atNo <= 109)) {
            // element atoms
            return TernaryBoolean.valueOf(atNo == chemType);
        } else {
            switch (atNo) {
            case MolAtom.LIST:
                // atom list
                int[] list = atom.getList();
                // found records whether any member equals chemType, and all records whether every
                // member does. Example: list {6, 7} with chemType 6 leaves found true and all
                // false, giving UNKNOWN; list {6} gives TRUE; an empty list leaves found false and
                // gives FALSE.
                boolean found = false;
                boolean all = true;
                for (int t : list) {
                    if (t == chemType) {
                        found = true;
                    } else {
                        all = false;
                    }
                }
                if (!found) {
                    return TernaryBoolean.FALSE;
                }
                if (all) {
                    return TernaryBoolean.TRUE;
                }
                return TernaryBoolean.UNKNOWN;
            // A negated list can only rule chemType out: if chemType is listed, the atom cannot be
            // that element; otherwise it may or may not be, so the result is UNKNOWN.
            case MolAtom.NOTLIST:
                // negated atom list
                int[] notList = atom.getList();
                for (int t : notList) {
                    if (t == chemType) {
                        return TernaryBoolean.FALSE;
                    }
                }
                return TernaryBoolean.UNKNOWN;
            case MolAtom.ANY:
            case 132:
            case MolAtom.PSEUDO:
                // generic query atoms and homologies
                GenericQueryAtom qa = GenericQueryAtomHandler.fromSymbol(atom.getSymbol());
                // A null lookup result means the symbol is not a known generic atom, and this test
                // is skipped. A known one can only exclude chemType, never confirm it.
                if (qa != null) {
                    if (!qa.isRepresentedAtomType(chemType)) {
                        return TernaryBoolean.FALSE;
                    }
                }
                String aliasStr = atom.getAliasstr();
                // Carbon-based homology aliases stand only for carbon and hydrogen, so any other
                // element is ruled out; this branch never returns TRUE.
                if (HomologyConstants.isAlkyl(aliasStr)
                        || HomologyConstants.isAlkenyl(aliasStr)
                        || HomologyConstants.isAlkynyl(aliasStr)
                        || HomologyConstants.isCarbonTree(aliasStr)
                        || HomologyConstants.isCycloAlkyl(aliasStr)
                        || HomologyConstants.isAryl(aliasStr)) {
                    if ((chemType != PeriodicSystem.C) && (chemType != PeriodicSystem.H)) {
                        return TernaryBoolean.FALSE;
                    }
                }
                return TernaryBoolean.UNKNOWN;
            default:
                return TernaryBoolean.UNKNOWN;
            }
        }
    }
    
    public static TernaryBoolean isHydrogen(MolAtom atom) {
        return isChemicalAtom(atom, PeriodicSystem.H);
    }
    
    public static TernaryBoolean isCarbon(MolAtom atom) {
        return isChemicalAtom(atom, PeriodicSystem.C);
    }
    
    public static TernaryBoolean isHetero(MolAtom atom) {
        // Three-valued negation of "carbon or hydrogen". Example: nitrogen gives FALSE for both,
        // so or is FALSE and the result is TRUE; a list {6, 7} gives UNKNOWN for carbon, so the
        // result stays UNKNOWN.
        return TernaryBoolean.not(TernaryBoolean.or(isCarbon(atom), isHydrogen(atom)));
    }

    public static TernaryBoolean isHalogen(MolAtom atom) {
        int atNo = atom.getAtno();
        // Uses the same element range as isChemicalAtom, and the periodic table decides directly.
        if ((atNo >= 1) && (atNo <= 109)) {
            // if atom is series element return immediately
            return TernaryBoolean.valueOf(PeriodicSystem.isHalogen(atNo));
        }
        switch (atNo) {
        case MolAtom.LIST:
            // atom list
            int[] list = atom.getList();
            // Same found/all scheme as isChemicalAtom, but testing halogen membership: a list of
            // only halogens gives TRUE, a mixed list UNKNOWN, and a list without any halogen
            // FALSE.
            boolean found = false;
            boolean all = true;
            for (int t : list) {
                if (PeriodicSystem.isHalogen(t)) {
                    found = true;
                } else {
                    all = false;
                }
            }
            if (!found) {
                return TernaryBoolean.FALSE;
            }
            if (all) {
                return TernaryBoolean.TRUE;
            }
            return TernaryBoolean.UNKNOWN;
        case MolAtom.NOTLIST:
            // negated atom lists are not evaluated
            return TernaryBoolean.UNKNOWN;
        case MolAtom.ANY:
        case 132:
        case MolAtom.PSEUDO:
            String symbol = atom.getSymbol();
            // The symbol is tested before the alias, so an X, M or MH symbol decides the answer
            // whatever alias the atom carries.
            if ("X".equalsIgnoreCase(symbol)) {
                return TernaryBoolean.TRUE;
            }
            if ("M".equalsIgnoreCase(symbol)) {
                return TernaryBoolean.FALSE;
            }
            if ("MH".equalsIgnoreCase(symbol)) {
                return TernaryBoolean.FALSE;
            }
            String aliasStr = atom.getAliasstr();
            // String.equalsIgnoreCase returns false for a null argument, so an atom without an
            // alias falls through both group loops.
            for (String groupStr : HALOGEN_GROUPS) {
                if (groupStr.equalsIgnoreCase(aliasStr)) {
                    return TernaryBoolean.TRUE;
                }
            }
            for (String groupStr : NON_HALOGEN_GROUPS) {
                if (groupStr.equalsIgnoreCase(aliasStr)) {
                    return TernaryBoolean.FALSE;
                }
            }
            // Carbon homologies and metallic homologies both exclude a halogen; anything still
            // unmatched after these checks stays UNKNOWN.
            if (HomologyConstants.isAlkyl(aliasStr)
                    || HomologyConstants.isAlkenyl(aliasStr)
                    || HomologyConstants.isAlkynyl(aliasStr)
                    || HomologyConstants.isCarbonTree(aliasStr)
                    || HomologyConstants.isCycloAlkyl(aliasStr)
                    || HomologyConstants.isAryl(aliasStr)) {
                return TernaryBoolean.FALSE;
            }
            if (HomologyConstants.isMetallicHomology(aliasStr)) {
                return TernaryBoolean.FALSE;
            } 
            return TernaryBoolean.UNKNOWN;
        default:
            return TernaryBoolean.UNKNOWN;
        }
    }
    
    public static TernaryBoolean isMetal(MolAtom atom) {
        int atNo = atom.getAtno();
        // Element atoms take the periodic table's metal test directly.
        if ((atNo >= 1) && (atNo <= 109)) {
            // if atom is series element return immediately
            return TernaryBoolean.valueOf(PeriodicSystem.isMetal(atNo));
        }
        switch (atNo) {
        case MolAtom.LIST:
            // atom list
            int[] list = atom.getList();
            // Same found/all scheme: all-metal lists give TRUE, mixed lists UNKNOWN, and lists
            // without a metal FALSE.
            boolean found = false;
            boolean all = true;
            for (int t : list) {
                if (PeriodicSystem.isMetal(t)) {
                    found = true;
                } else {
                    all = false;
                }
            }
            if (!found) {
                return TernaryBoolean.FALSE;
            }
            if (all) {
                return TernaryBoolean.TRUE;
            }
            return TernaryBoolean.UNKNOWN;
        case MolAtom.NOTLIST:
            // negated atom lists are not evaluated
            return TernaryBoolean.UNKNOWN;
        case MolAtom.ANY:
        case 132:
        case MolAtom.PSEUDO:
            String symbol = atom.getSymbol();
            // Symbol M forces TRUE, and X or XH force FALSE, before the alias is read.
            if ("M".equalsIgnoreCase(symbol)) {
                return TernaryBoolean.TRUE;
            }
            if ("X".equalsIgnoreCase(symbol)) {
                return TernaryBoolean.FALSE;
            }
            if ("XH".equalsIgnoreCase(symbol)) {
                return TernaryBoolean.FALSE;
            }
            String aliasStr = atom.getAliasstr();
            for (String groupStr : METAL_GROUPS) {
                if (groupStr.equalsIgnoreCase(aliasStr)) {
                    return TernaryBoolean.TRUE;
                }
            }
            for (String groupStr : NON_METAL_GROUPS) {
                if (groupStr.equalsIgnoreCase(aliasStr)) {
                    return TernaryBoolean.FALSE;
                }
            }
            // Metallic homology is tested before the carbon homologies, so if an alias matched
            // both, TRUE would win.
            if (HomologyConstants.isMetallicHomology(aliasStr)) {
                return TernaryBoolean.TRUE;
            }
            if (HomologyConstants.isAlkyl(aliasStr)
                    || HomologyConstants.isAlkenyl(aliasStr)
                    || HomologyConstants.isAlkynyl(aliasStr)
                    || HomologyConstants.isCarbonTree(aliasStr)
                    || HomologyConstants.isCycloAlkyl(aliasStr)
                    || HomologyConstants.isAryl(aliasStr)) {
                return TernaryBoolean.FALSE;
            }
            return TernaryBoolean.UNKNOWN;
        default:
            return TernaryBoolean.UNKNOWN;
        }
    }
}
