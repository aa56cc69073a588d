/*
 * Stand-in for the toolkit's homology group names (beldetia.enumeration.homology), which no
 * registry serves. Names are compared ignoring case and spaces; a pseudo atom's alias names its
 * homology group.
 */
package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.List;

public final class HomologyConstants {
    private static final List<String> ALKYL = Arrays.asList("alkyl", "chk");
    private static final List<String> ALKENYL = Arrays.asList("alkenyl", "che");
    private static final List<String> ALKYNYL = Arrays.asList("alkynyl", "chy");
    private static final List<String> CARBON_TREE = Arrays.asList("carbontree", "acycliccarbon");
    private static final List<String> CYCLOALKYL = Arrays.asList("cycloalkyl", "cyc", "carboalicyclyl");
    private static final List<String> ARYL = Arrays.asList("aryl", "ary", "carboaryl");
    private static final List<String> OTHER_CYCLIC = Arrays.asList("carbocyclyl", "heterocyclyl", "heteroaryl");
    private static final List<String> UNKNOWN = Arrays.asList("unknown");
    private static final List<String> METALS = Arrays.asList("metal", "alkalimetal", "alkalineearthmetal",
            "transitionmetal", "lanthanide", "actinide");

    private HomologyConstants() {
    }

    private static boolean in(List<String> names, String alias) {
        return alias != null && names.contains(alias.replace(" ", "").toLowerCase());
    }

    public static boolean isAlkyl(String alias) {
        return in(ALKYL, alias);
    }

    public static boolean isAlkenyl(String alias) {
        return in(ALKENYL, alias);
    }

    public static boolean isAlkynyl(String alias) {
        return in(ALKYNYL, alias);
    }

    public static boolean isCarbonTree(String alias) {
        return in(CARBON_TREE, alias);
    }

    public static boolean isCycloAlkyl(String alias) {
        return in(CYCLOALKYL, alias);
    }

    public static boolean isAryl(String alias) {
        return in(ARYL, alias);
    }

    /** The ring homologies: cycloalkyl, aryl, carbocyclyl, heterocyclyl and heteroaryl. */
    public static boolean isCyclicHomology(String alias) {
        return isCycloAlkyl(alias) || isAryl(alias) || in(OTHER_CYCLIC, alias);
    }

    public static boolean isUnknown(String alias) {
        return in(UNKNOWN, alias);
    }

    public static boolean isMetallicHomology(String alias) {
        return in(METALS, alias);
    }

    public static boolean isHomology(String alias) {
        return isAlkyl(alias) || isAlkenyl(alias) || isAlkynyl(alias) || isCarbonTree(alias)
                || isCyclicHomology(alias) || isUnknown(alias) || isMetallicHomology(alias);
    }

    /** True if a pseudo atom of the molecule names a homology group. */
    public static boolean containsHomology(Molecule mol) {
        for (int i = 0; mol != null && i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() == MolAtom.PSEUDO && isHomology(a.getAliasstr())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if a pseudo atom of the molecule names a carbon chain or ring homology, the groups an
     * R-group query can stand for; Unknown and the metal groups are not.
     */
    public static boolean containsQueryConvertibleHomology(Molecule mol) {
        for (int i = 0; mol != null && i < mol.getAtomCount(); i++) {
            String alias = mol.getAtom(i).getAliasstr();
            if (mol.getAtom(i).getAtno() == MolAtom.PSEUDO && isHomology(alias)
                    && !isUnknown(alias) && !isMetallicHomology(alias)) {
                return true;
            }
        }
        return false;
    }
}
