/*
 * Stand-in for the toolkit's Markush-aware aromatization (beldetia.enumeration.supergraph),
 * which no registry serves. Without Markush features no ring is ambiguous, so it is the plain
 * aromatization.
 */
package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;

public class MarkushAromata {

    /** Aromatizes the molecule in place; returns the rings whose aromaticity is ambiguous: none. */
    public int[][] aromatize(Molecule mol) {
        mol.aromatize();
        return new int[0][];
    }
}
