/*
 * Stand-in for the toolkit's ring classifier (beldetia.core.calculations), which no registry
 * serves: ring atoms and ring bonds from CDK's ring perception.
 */
package beldetia.core.calculations;

import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;

import org.openscience.cdk.ringsearch.RingSearch;

public class BondClassifier implements RingClassifier {
    private RingSearch rings;

    @Override
    public void classify(Molecule mol) {
        classify(mol.getCtab());
    }

    /** Classifies the graph given as neighbour lists. */
    public void classify(int[][] ctab) {
        rings = new RingSearch(CdkBridge.BUILDER.newAtomContainer(), ctab);
    }

    @Override
    public boolean isRingAtom(int atomIdx) {
        return rings.cyclic(atomIdx);
    }

    @Override
    public boolean isRingBond(int atomIdx1, int atomIdx2) {
        return rings.cyclic(atomIdx1, atomIdx2);
    }
}
