/*
 * Stand-in for the toolkit's ring classifier interface (beldetia.core.calculations), which no
 * registry serves.
 */
package beldetia.core.calculations;

import beldetia.struc.Molecule;

public interface RingClassifier {
    /** Classifies the atoms and bonds of the molecule. */
    void classify(Molecule mol);

    boolean isRingAtom(int atomIdx);

    boolean isRingBond(int atomIdx1, int atomIdx2);
}
