/*
 * Stand-in for the toolkit's ring classifier of R-group molecules (beldetia.util), which no
 * registry serves. A ring that closes only through an R atom with two attachments depends on the
 * R-group's members, so its atoms and bonds are neither surely in a ring nor surely not.
 */
package beldetia.util;

import beldetia.core.calculations.BondClassifier;
import beldetia.core.calculations.RingClassifier;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class RgMoleculeBondClassifier implements RingClassifier {
    public enum RingMembership {
        IN_RING, NOT_RING, RING_THROUGH_R
    }

    private final BondClassifier all = new BondClassifier();
    private final BondClassifier withoutR = new BondClassifier();

    @Override
    public void classify(Molecule mol) {
        all.classify(mol);
        // the same graph with the bonds of the R atoms cut
        int[][] ctab = mol.getCtab();
        for (int i = 0; i < ctab.length; i++) {
            if (mol.getAtom(i).getAtno() == MolAtom.RGROUP) {
                ctab[i] = new int[0];
            } else {
                int[] row = ctab[i];
                ctab[i] = java.util.Arrays.stream(row)
                        .filter(j -> mol.getAtom(j).getAtno() != MolAtom.RGROUP).toArray();
            }
        }
        withoutR.classify(ctab);
    }

    public RingMembership getRingmembershipOfAtom(int atomIdx) {
        return membership(withoutR.isRingAtom(atomIdx), all.isRingAtom(atomIdx));
    }

    public RingMembership getRingmembershipOfBond(int atomIdx1, int atomIdx2) {
        return membership(withoutR.isRingBond(atomIdx1, atomIdx2), all.isRingBond(atomIdx1, atomIdx2));
    }

    private static RingMembership membership(boolean sure, boolean possible) {
        return sure ? RingMembership.IN_RING : possible ? RingMembership.RING_THROUGH_R : RingMembership.NOT_RING;
    }

    @Override
    public boolean isRingAtom(int atomIdx) {
        return getRingmembershipOfAtom(atomIdx) == RingMembership.IN_RING;
    }

    @Override
    public boolean isRingBond(int atomIdx1, int atomIdx2) {
        return getRingmembershipOfBond(atomIdx1, atomIdx2) == RingMembership.IN_RING;
    }
}
