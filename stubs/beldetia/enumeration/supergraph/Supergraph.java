/*
 * Stand-in for the toolkit's Markush supergraph (beldetia.enumeration.supergraph), which no
 * registry serves: a Molecule. The formats read here carry no Markush features, so no molecule is
 * a Markush molecule and no supergraph is built from one.
 */
package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;

public class Supergraph extends Molecule {

    public static boolean isMarkushMolecule(Molecule mol) {
        return false;
    }

    /** Whether expanded Markush features remain (with true: other than homology groups). */
    public boolean hasExpandedMarkushFeature(boolean exceptHomology) {
        return false;
    }
}
