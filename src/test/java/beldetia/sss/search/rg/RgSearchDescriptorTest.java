package beldetia.sss.search.rg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import org.junit.jupiter.api.Test;

/** The R-group query as RgSearchComplex reads it, and the rules it applies. */
class RgSearchDescriptorTest {

    /**
     * Atoms are numbered in the order made, so the test below reads q.getAtom(4) as the first R1
     * atom.
     */
    static MolAtom atom(RgMolecule m, int atno, int rgroup) {
        MolAtom a = new MolAtom(atno);
        a.setRgroup(rgroup);
        m.add(a);
        return a;
    }

    /**
     * Atom 0 of the member becomes its first attachment point.
     */
    static Molecule member(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.getAtom(0).setAttach(1);
        return m;
    }

    /**
     * R1-[C@H](F)C=C(R2)/R1: a centre next to R1, and a trans double bond between the centre
     * side and R2, with the second R1 cis to R2.
     */
    static RgMolecule query() throws Exception {
        RgMolecule q = new RgMolecule();
        MolAtom c0 = atom(q, 6, 0);
        MolAtom f = atom(q, 9, 0);
        MolAtom c2 = atom(q, 6, 0);
        MolAtom c3 = atom(q, 6, 0);
        MolAtom r1 = atom(q, MolAtom.RGROUP, 1);
        MolAtom r2 = atom(q, MolAtom.RGROUP, 2);
        MolAtom r1b = atom(q, MolAtom.RGROUP, 1);
        q.add(new MolBond(c0, f, MolBond.SINGLE));
        q.add(new MolBond(c0, c2, MolBond.SINGLE));
        MolBond db = new MolBond(c2, c3, MolBond.DOUBLE);
        q.add(db);
        q.add(new MolBond(c0, r1, MolBond.SINGLE));
        q.add(new MolBond(c3, r2, MolBond.SINGLE));
        q.add(new MolBond(c2, r1b, MolBond.SINGLE));
        // The reference pair is C0 and R2, one atom at each end of C2=C3.
        db.setCisTrans(c0, r2, MolBond.TRANS);
        c0.setTetrahedral(new MolAtom[]{f, c2, r1, null}, true);
        // The test expects this "s" value in sCounts at root index 3, and gone from the root atom.
        c3.setQProp("s", "2");
        q.addRgroup(1, member("Cl"));
        q.addRgroup(2, member("O"));
        q.addRgroup(2, member("[OH]"));
        q.getRgroupMember(1, 1).hydrogenize(true);
        // Group 4 has no R atom in the query, yet it gives maxRGroupId 4; group 3 is never
        // defined, so rgroups[2] is null.
        q.addRgroup(4, member("N"));
        // These setters take id - 1: the test reads them back from rgroups[0] and rgroups[1].
        q.setRgroupOccurrence(0, "1");
        q.setRestH(1, true);
        q.setIfThen(1, 1);
        return q;
    }

    @Test
    void descriptorOfAnRGroupQuery() throws Exception {
        RgMolecule q = query();
        RgSearchDescriptor d = new RgSearchDescriptor(q, new MolSearchOptions(2));
        assertTrue(d.searchOptions.isSubgraphSearch());
        assertFalse(new RgSearchDescriptor(q, new MolSearchOptions(4)).searchOptions.isSubgraphSearch());
        // the root: the query less its R atoms, in order, without the substitution count, and
        // without the centre that lost two neighbours to R atoms and H
        assertEquals(4, d.root.getAtomCount());
        assertEquals(9, d.root.getAtom(1).getAtno());
        assertEquals(0, d.root.getLocalParity(0));
        assertArrayEquals(new int[]{0, 0, 0, 2}, d.sCounts);
        assertEquals(-1, d.root.getAtom(3).getQPropAsInt("s"));
        assertFalse(d.isSimpleCase());
        // the nodes, in query order
        assertEquals(3, d.rgnodes.size());
        RgNode n0 = d.rgnodes.get(0);
        RgNode n1 = d.rgnodes.get(1);
        RgNode n2 = d.rgnodes.get(2);
        assertEquals(1, n0.group);
        // idx is the query index of the first R atom.
        assertEquals(4, n0.idx);
        assertEquals(1, n0.connections);
        // atomMap and rootCT hold root indices plus one: C0 is 1, C2 is 3 and C3 is 4.
        assertArrayEquals(new int[]{1}, n0.atomMap);
        assertArrayEquals(new int[]{4}, n1.atomMap);
        assertArrayEquals(new int[]{1}, n1.bondType);
        assertTrue(n0.rootCT[0].isEmpty());
        // R2 trans to the centre, cis to the second R1, across C2=C3
        assertArrayEquals(new int[]{MolBond.TRANS, 4, 3, 1}, n1.rootCT[0].get(0));
        // Node numbers here also count from one: 3 is node 2 (the second R1), and 2 is node 1
        // (R2).
        assertArrayEquals(new int[]{MolBond.CIS, 4, 3, 3, 0}, n1.rNodeCT[0].get(0));
        assertArrayEquals(new int[]{MolBond.CIS, 3, 4, 2, 0}, n2.rNodeCT[0].get(0));
        // the centre: F, C2, R1 (node 0, first attachment) and the implicit H
        assertEquals(1, d.chirality.size());
        int[] ch = d.chirality.get(0);
        assertArrayEquals(new int[]{1, 2, 3, 0, Integer.MAX_VALUE, MolAtom.PARITY_ODD, 1, 32,
                MolAtom.STGRP_ABS, 0}, ch);
        // the definitions by id - 1
        assertEquals(4, d.maxRGroupId);
        assertEquals(5, d.rgroups.length);
        assertNull(d.rgroups[2]);
        assertEquals("1", d.rgroups[0].occurence);
        assertTrue(d.rgroups[1].restH);
        assertEquals(1, d.rgroups[1].dependency);
        assertArrayEquals(new int[]{0, -1}, d.rgroups[1].members.get(1).attIndex);
        assertTrue(d.queryHasExplicitH);
        // an R atom may have two attachments, no more
        MolAtom r = q.getAtom(4);
        // Atom 4 now has bonds to C0, F and C3: three attachments.
        q.add(new MolBond(r, q.getAtom(1), MolBond.SINGLE));
        q.add(new MolBond(r, q.getAtom(3), MolBond.SINGLE));
        assertThrows(SearchException.class, () -> new RgSearchDescriptor(q, new MolSearchOptions(2)));
    }

    @Test
    void searchRules() throws Exception {
        Molecule root = MolImporter.importMol("CCO");
        // Ids count from one: 3 is the last of the three atoms of CCO, and 4 is past the end.
        assertEquals(2, RgSearchUtil.getRealId(3, root));
        assertThrows(IllegalArgumentException.class, () -> RgSearchUtil.getRealId(4, root));
        assertTrue(RgSearchUtil.haveCommonNumbers(new int[]{1, 2}, new int[]{3, 2}));
        // A shared -1 does not count as a common number.
        assertFalse(RgSearchUtil.haveCommonNumbers(new int[]{1, -1}, new int[]{3, -1}));
        // cis/trans: a query without it passes, but not in exact stereo search
        assertTrue(RgSearchUtil.isMatchingCT(0, MolBond.CIS, false));
        assertFalse(RgSearchUtil.isMatchingCT(0, MolBond.CIS, true));
        assertTrue(RgSearchUtil.isMatchingCT(0, 0, true));
        assertFalse(RgSearchUtil.isMatchingCT(MolBond.TRANS, 0, false));
        assertFalse(RgSearchUtil.isMatchingCT(MolBond.TRANS, MolBond.CIS, false));
        // centres: parities and signs that agree or differ together keep the configuration
        assertEquals(RgSearchUtil.SAME, RgSearchUtil.compareChiralities(1, 1, 1, 1, 32, 32, true));
        assertEquals(RgSearchUtil.SAME, RgSearchUtil.compareChiralities(1, 2, 1, -1, 32, 32, true));
        assertEquals(RgSearchUtil.INVERTED, RgSearchUtil.compareChiralities(1, 1, 1, -1, 32, 32, true));
        assertEquals(RgSearchUtil.UNDECIDED, RgSearchUtil.compareChiralities(3, 1, 1, 1, 0, 32, true));
        assertEquals(RgSearchUtil.MISMATCH, RgSearchUtil.compareChiralities(1, 0, 1, 1, 32, 0, true));
        // Only the last argument differs from the case above; false turns MISMATCH into UNDECIDED.
        assertEquals(RgSearchUtil.UNDECIDED, RgSearchUtil.compareChiralities(1, 0, 1, 1, 32, 0, false));
        Molecule h = MolImporter.importMol("CO");
        h.hydrogenize(true);
        // Four bonds to H: three on the C and one on the O.
        assertEquals(4, RgSearchUtil.getHBondCount(h));
    }
}
