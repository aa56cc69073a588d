/*
 * Checks the ring-membership answers RingMembershipUtil gives for atoms and bonds. It is built on
 * one molecule, then asked about an atom or bond together with its atom indices, and it answers
 * with a TernaryBoolean. The last boolean argument decides whether query properties such as SMARTS
 * R, @ and x count; with it false, the topology alone decides, except where homologies or R atoms
 * change the answer.
 */
package beldetia.sss.screen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolHandler;

import org.junit.jupiter.api.Test;

class RingMembershipUtilTest {

    @Test
    void ringAtomsByTopologyAndByQueryProperty() throws Exception {
        Molecule hexane = MolImporter.importMol("C1CCCCC1");
        RingMembershipUtil util = new RingMembershipUtil(hexane);
        assertEquals(TernaryBoolean.TRUE, util.isRingAtom(hexane.getAtom(3), 3, false));
        // Each cyclohexane carbon has exactly two ring bonds.
        assertEquals(2, util.getNumberOfRingBonds(hexane.getAtom(3), 3, false));
        Molecule toluene = MolImporter.importMol("Cc1ccccc1");
        util = new RingMembershipUtil(toluene);
        assertEquals(TernaryBoolean.FALSE, util.isRingAtom(toluene.getAtom(0), 0, false));
        // The methyl bond leaves the ring, so it is FALSE even when query properties are
        // consulted.
        assertEquals(TernaryBoolean.FALSE, util.isRingBond(toluene.getBond(0), 0, 1, true));
        assertEquals(TernaryBoolean.TRUE, util.isRingBond(toluene.getBond(1), 1, 2, false));

        Molecule query = new MolHandler("[C;R]C@C", true).getMolecule();
        util = new RingMembershipUtil(query);
        // [C;R] is a chain atom by topology, so it counts as a ring atom only when query
        // properties are honoured.
        assertEquals(TernaryBoolean.FALSE, util.isRingAtom(query.getAtom(0), 0, false));
        assertEquals(TernaryBoolean.TRUE, util.isRingAtom(query.getAtom(0), 0, true));
        // the ring bond flag makes its atoms and the bond ring members
        assertEquals(TernaryBoolean.TRUE, util.isRingAtom(query.getAtom(2), 2, true));
        assertEquals(TernaryBoolean.TRUE, util.isRingBond(query.getBond(1), 1, 2, true));
        Molecule rb = new MolHandler("[C;x3]", true).getMolecule();
        // x3 asks for three ring bonds, and that query value is returned although the lone atom
        // has none.
        assertEquals(3, new RingMembershipUtil(rb).getNumberOfRingBonds(rb.getAtom(0), 0, true));
    }

    @Test
    void homologiesOverrideTopology() throws Exception {
        // a ring homology on a chain atom is a ring atom
        Molecule m = MolImporter.importMol("CC* |$;;Aryl$|");
        assertEquals(TernaryBoolean.TRUE, new RingMembershipUtil(m).isRingAtom(m.getAtom(2), 2, false));
        // a chain homology in a ring position is uncertain
        m = MolImporter.importMol("C1CC*C1 |$;;;Alkyl;$|");
        assertEquals(TernaryBoolean.UNKNOWN, new RingMembershipUtil(m).isRingAtom(m.getAtom(3), 3, false));
    }

    @Test
    void ringClosedOnlyThroughAnRAtomIsUndecided() throws Exception {
        // C1-C2-R-C1 closes a ring only through the R atom, which joins two root atoms
        RgMolecule rg = new RgMolecule();
        // Atom 2 is the R atom. Atoms 0, 3 and 4 form an all-carbon triangle, while 0, 1 and 2
        // close a ring only through the R atom.
        MolAtom[] a = {new MolAtom(6), new MolAtom(6), new MolAtom(MolAtom.RGROUP), new MolAtom(6), new MolAtom(6)};
        for (MolAtom x : a) {
            rg.add(x);
        }
        int[][] bonds = {{0, 1}, {1, 2}, {2, 0}, {3, 4}, {4, 0}, {0, 3}};
        for (int[] b : bonds) {
            rg.add(new MolBond(a[b[0]], a[b[1]], MolBond.SINGLE));
        }
        RingMembershipUtil util = new RingMembershipUtil(rg);
        // Atom 1 lies only on the ring through the R atom, so it is UNKNOWN, whereas atom 3 sits
        // on the carbon triangle and is TRUE.
        assertEquals(TernaryBoolean.UNKNOWN, util.isRingAtom(a[1], 1, false));
        assertEquals(TernaryBoolean.UNKNOWN, util.isRingBond(rg.getBond(0), 0, 1, false));
        assertEquals(TernaryBoolean.TRUE, util.isRingAtom(a[3], 3, false));
    }
}
