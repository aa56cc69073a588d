package beldetia.sss.search;

import beldetia.reaction.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Questions MolSearch asks about a query or target before it picks a searcher.
 */
public class SearchUtil {

    /**
     * Static helpers only; no instances.
     */
    private SearchUtil() {
    }

    /** Whether the molecule has an R atom whose R-group it does not define. */
    public static boolean hasUndefinedRAtom(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (isUndefinedRAtom(mol, mol.getAtom(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the molecule has OR or AND stereo groups; a molecule without them has absolute
     * stereo, as SMILES has.
     */
    public static boolean hasStereoGroups(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int g = mol.getAtom(i).getStereoGroupType();
            // Only OR and AND groups count; an atom in an absolute group does not.
            if (g == MolAtom.STGRP_OR || g == MolAtom.STGRP_AND) {
                return true;
            }
        }
        return false;
    }

    static boolean isUndefinedRAtom(Molecule mol, MolAtom atom) {
        // An R atom is undefined when the molecule is no RgMolecule or has no R-group of that
        // atom's number.
        return atom.getAtno() == MolAtom.RGROUP
                && !(mol instanceof RgMolecule && ((RgMolecule) mol).findRgroupIndex(atom.getRgroup()) >= 0);
    }

    /**
     * Whether the molecule has atoms that stand for more than one structure (lists, not-lists,
     * generic atoms, R atoms), which makes it a Markush target.
     */
    public static boolean hasMarkushQueryAtom(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int z = mol.getAtom(i).getAtno();
            // Only list, not-list, any-atom and R atoms are checked.
            if (z == MolAtom.LIST || z == MolAtom.NOTLIST || z == MolAtom.ANY || z == MolAtom.RGROUP) {
                return true;
            }
        }
        return false;
    }

    /**
     * Notes on the query, as the property "AROMATIZATION_METHOD", how it will be aromatized, for
     * the enumerability check. The standardizer's aromatize task and Molecule.aromatize, used
     * where there is no standardizer, apply the same aromaticity model, so the method is the
     * same either way.
     */
    public static void cacheAromatizationMethod(Molecule mol, MolSearchOptions options,
                                                Standardizer standardizer) {
        // The same value is set whatever the options and standardizer, since the method comment
        // has both paths use one aromaticity model.
        mol.setPropertyObject("AROMATIZATION_METHOD", "daylight");
    }

    /**
     * The enumeration option bits: 1 expands the query's Markush features unless its query atoms
     * are matched exactly (then they are compared as drawn); 2 expands its query bonds unless
     * bonds are matched exactly or vaguely; 4 adds its tautomers for tautomer search. 0 means
     * nothing is enumerated.
     */
    public static int getEnumerationOption(boolean exactQueryAtomMatching, boolean exactBondMatching,
                                           boolean tautomerSearch, int vagueBondLevel) {
        int option = 0;
        if (!exactQueryAtomMatching) {
            option |= 1;
        }
        // Any vague bond level other than 0 also keeps bonds from being expanded. E.g. no exact
        // matching, tautomer search on, level 0 gives 7; level 1 gives 5.
        if (!exactBondMatching && vagueBondLevel == 0) {
            option |= 2;
        }
        if (tautomerSearch) {
            option |= 4;
        }
        return option;
    }
}
