/*
 * Stand-in for the toolkit's Markush expansion helpers (beldetia.enumeration), which no registry
 * serves. The formats read here carry no Markush features.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;

public class ExpansionUtil {

    private ExpansionUtil() {
    }

    /** Whether the molecule has Markush features other than homology groups: never here. */
    public static boolean isMarkushMoleculeExceptHomology(Molecule mol) {
        return false;
    }
}
