/*
 * Tests the maximum common edge subgraph search. The search helper runs it and cross-checks every
 * view of the result against the others: atom and bond maps both ways, matched and unmatched
 * lists, and the MCS molecule with its fragments. The tests then check the bond count it returns
 * under minimum component size, matching options, search modes, and step and time limits. Options
 * set on an MCES stay in effect between searches, so tests change one and search again.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

class MCESTest {

    private static MCES mces(String query, String target, int minSize) throws Exception {
        MCES m = new MCES();
        m.setMolecules(MolImporter.importMol(query), MolImporter.importMol(target));
        m.setMinComponentSize(minSize);
        return m;
    }

    /** Runs the search and checks that every view of the result tells the same MCS. */
    private static int search(MCES m) {
        m.search();
        Molecule q = m.getQueryMolecule();
        Molecule t = m.getTargetMolecule();
        int[] map = m.getAtomMapping();
        int[] rev = m.getAtomReverseMapping();
        int[] bmap = m.getBondMapping();
        int[] brev = m.getBondReverseMapping();
        int atoms = 0;
        // Every mapped query atom must map back to itself through the reverse map; atoms counts
        // the mapped ones.
        for (int i = 0; i < map.length; i++) {
            atoms += map[i] >= 0 ? 1 : 0;
            assertTrue(map[i] < 0 || rev[map[i]] == i);
        }
        boolean[] onBond = new boolean[map.length];
        MolBond[] qb = m.getMatchedQueryBonds();
        MolBond[] tb = m.getMatchedTargetBonds();
        assertEquals(m.getBondCount(), qb.length);
        // Each matched bond pair must appear in both bond maps, and its end atoms must map onto
        // the target bond's ends in either order.
        for (int k = 0; k < qb.length; k++) {
            int b = q.indexOf(qb[k]);
            assertEquals(t.indexOf(tb[k]), bmap[b]);
            assertEquals(b, brev[bmap[b]]);
            int a1 = q.indexOf(qb[k].getAtom1());
            int a2 = q.indexOf(qb[k].getAtom2());
            int t1 = t.indexOf(tb[k].getAtom1());
            int t2 = t.indexOf(tb[k].getAtom2());
            onBond[a1] = onBond[a2] = true;
            assertTrue((map[a1] == t1 && map[a2] == t2) || (map[a1] == t2 && map[a2] == t1));
        }
        MolAtom[] qa = m.getMatchedQueryAtoms();
        MolAtom[] ta = m.getMatchedTargetAtoms();
        assertEquals(atoms, m.getAtomCount());
        // Every matched atom must lie on a matched bond, and the atom lists must agree with the
        // atom map.
        for (int k = 0; k < qa.length; k++) {
            assertTrue(onBond[q.indexOf(qa[k])]);
            assertEquals(t.indexOf(ta[k]), map[q.indexOf(qa[k])]);
        }
        // The unmatched lists must be the exact complements of the matched ones, and every
        // unmatched target bond has reverse entry -1.
        assertEquals(q.getAtomCount() - atoms, m.getUnmatchedQueryAtoms().length);
        assertEquals(t.getAtomCount() - atoms, m.getUnmatchedTargetAtoms().length);
        assertEquals(q.getBondCount() - qb.length, m.getUnmatchedQueryBonds().length);
        assertEquals(t.getBondCount() - qb.length, m.getUnmatchedTargetBonds().length);
        for (MolBond b : m.getUnmatchedTargetBonds()) {
            assertEquals(-1, brev[t.indexOf(b)]);
        }
        Molecule mcs = m.getAsMolecule();
        assertEquals(atoms, mcs.getAtomCount());
        assertEquals(qb.length, mcs.getBondCount());
        assertEquals(m.getComponentCount(), mcs.findFrags().length);
        return m.getBondCount();
    }

    @Test
    void cyclohexaneInEthylcyclohexane() throws Exception {
        MCES m = mces("C1CCCCC1", "CCC1CCCCC1", 5);
        Molecule t = m.getTargetMolecule();
        for (int i = 0; i < t.getAtomCount(); i++) {
            // Atom maps 1 to 8 tag the target atoms so the MCS atoms can be traced back to them;
            // the ethyl atoms 0 and 1 stay unmatched.
            t.getAtom(i).setAtomMap(i + 1);
        }
        assertEquals(6, search(m));
        assertEquals(6, m.getAtomCount());
        assertEquals(1, m.getComponentCount());
        assertEquals(-1, m.getAtomReverseMapping()[0]);
        assertEquals(-1, m.getAtomReverseMapping()[1]);
        Molecule mcs = m.getAsMolecule();
        for (int k = 0; k < 6; k++) {
            // the ring atoms are target atoms 2..7, in that order
            assertEquals(k + 3, mcs.getAtom(k).getAtomMap());
            // The maps are cleared so that the exported SMILES carries no map numbers.
            mcs.getAtom(k).setAtomMap(0);
        }
        assertEquals("C1CCCCC1", mcs.toFormat("smiles"));
    }

    @Test
    void componentRules() throws Exception {
        // hexane (5 bonds) and 1,3-diaminopropane (4 bonds) in both
        String q = "CCCCCC.NCCCN";
        String t = "NCCCN.CCCCCC";
        MCES m = mces(q, t, 5);
        // With minimum 5, hexane's 5 bonds qualify and diaminopropane's 4 do not. Minimum 1 gives
        // 5 + 4 = 9 in two components, and keeping only the largest component brings it back to 5.
        assertEquals(5, search(m));
        assertEquals(1, m.getComponentCount());
        m.setMinComponentSize(1);
        assertEquals(9, search(m));
        assertEquals(2, m.getComponentCount());
        m.setKeepLargestComponent(true);
        assertEquals(5, search(m));
        assertEquals(1, m.getComponentCount());
        // No component reaches 6 bonds, so search returns false and nothing is mapped.
        m = mces(q, t, 6);
        assertFalse(m.search());
        assertEquals(0, m.getAtomCount());
        // the size rule is part of what is maximized: 2,3-dimethylbutane shares at most 4 bonds
        // with heptane, as two paths of 2 (see searchModes); with 3 at least, a path of 3 is left
        m = mces("CC(C)C(C)C", "CCCCCCC", 3);
        m.setSearchMode(MCES.SearchMode.EXHAUSTIVE);
        assertEquals(3, search(m));
    }

    @Test
    void matchingRules() throws Exception {
        MCES m = mces("C1CCCCC1", "C1=CC=CC=C1", 5);
        // All-single ring bonds against Kekule benzene match nothing while bond types must match;
        // without that rule the whole ring matches.
        assertFalse(m.search());
        m.setBondTypeMatch(false);
        assertEquals(6, search(m));
        m = mces("C1CCCCC1", "C1CCNCC1", 1);
        // The N breaks the carbon ring, leaving the path C2-C1-C0-C5-C4 of 4 C-C bonds; ignoring
        // atom types gives all 6 ring bonds.
        assertEquals(4, search(m));
        m.setAtomTypeMatch(false);
        assertEquals(6, search(m));
        m = mces("CCCCC[N+](C)(C)C", "CCCCCN(C)C", 1);
        // Without charge matching, all 7 target bonds map. Once N+ may not match the neutral N,
        // only the pentyl chain's 4 bonds remain.
        assertEquals(7, search(m));
        m.setChargeMatch(true);
        assertEquals(4, search(m));
        // aromatization works on copies: the inputs keep their Kekule bonds, the MCS is aromatic
        m = mces("C1=CC=CC=C1", "CC1=CC=CC=C1", 5);
        m.enableAromatization();
        assertEquals(6, search(m));
        assertNotEquals(MolBond.AROMATIC, m.getQueryMolecule().getBond(0).getType());
        assertEquals(MolBond.AROMATIC, m.getAsMolecule().getBond(0).getType());
    }

    @Test
    void searchModes() throws Exception {
        // two common paths of 2 bonds: a greedy growth finds only one longer path
        MCES m = mces("CC(C)C(C)C", "CCCCCCC", 2);
        m.setSearchMode(MCES.SearchMode.EXHAUSTIVE);
        // Exhaustive search finds the two 2-bond paths and reports OPTIMAL. The faster modes may
        // find less but must still end with FINISHED.
        assertEquals(4, search(m));
        assertEquals(2, m.getComponentCount());
        assertEquals(MCES.TerminationCause.OPTIMAL, m.getTerminationCause());
        for (MCES.SearchMode mode : new MCES.SearchMode[] {MCES.SearchMode.FAST, MCES.SearchMode.STANDARD}) {
            m.setSearchMode(mode);
            assertTrue(search(m) <= 4);
            assertEquals(MCES.TerminationCause.FINISHED, m.getTerminationCause());
        }
    }

    @Test
    void limitsKeepTheBestMappingFound() throws Exception {
        // without limits this search takes about a minute
        MCES m = mces("C1CCC2CC3CCCCC3CC2C1CCC1CCCCC1", "C1CCC(CC1)C1CCC2CCCCC2C1CCC1CC1", 5);
        m.setAtomTypeMatch(false);
        m.setBondTypeMatch(false);
        m.setSearchMode(MCES.SearchMode.EXHAUSTIVE);
        m.setMinComponentSize(1);
        m.setStepCountLimit(12);
        assertTrue(search(m) > 0);
        // a step tests one atom pair, so no more than 12 atoms can be mapped
        assertTrue(m.getAtomCount() <= 12);
        assertEquals(MCES.TerminationCause.STEP_LIMIT, m.getTerminationCause());
        m.setMinComponentSize(5);
        // Resetting the step limit to -1 leaves the time limit to end the search, as the asserted
        // TIME_LIMIT cause shows. The search still returns a mapping of more than 10 bonds well
        // within five seconds.
        m.setStepCountLimit(-1);
        m.setTimeLimit(50);
        long start = System.currentTimeMillis();
        assertTrue(search(m) > 10);
        assertEquals(MCES.TerminationCause.TIME_LIMIT, m.getTerminationCause());
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
