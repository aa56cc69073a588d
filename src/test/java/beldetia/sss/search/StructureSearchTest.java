/*
 * Drives StructureSearch, ReactionSearch and UndefinedRAtomSearch directly, set up the way
 * MolSearch does, and checks their hits. The cases cover search types; charge, isotope and
 * implicit H matching; SMARTS atoms, bonds and properties; stereo; pre-matches, exclusions and
 * user comparators; and stopping and timeouts. Molecules come from SMILES and are aromatized
 * first, so aromatic SMARTS such as c can match them. Searchers are reused: a later setTarget,
 * setQuery or setSearchOptions replaces one input, and the next find call uses it.
 */
package beldetia.sss.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import org.junit.jupiter.api.Test;

class StructureSearchTest {

    static Molecule mol(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        // Aromatizing every imported molecule lets Kekulé and aromatic SMILES of one ring compare
        // alike.
        m.aromatize();
        return m;
    }

    /** Sets the searcher up as MolSearch does: options, query, target, then the pre-match. */
    static StructureSearch setUp(StructureSearch s, MolSearchOptions o, Molecule q, Molecule t, int[] exT) {
        s.setSearchOptions(o);
        // With null excluded query atoms, every query atom takes part.
        s.setQuery(q, null);
        s.setTarget(t, exT);
        return s;
    }

    static int hits(StructureSearch s) throws SearchException {
        SearchHit[] all = s.findAllHits();
        return all == null ? 0 : all.length;
    }

    static boolean matches(int type, String q, String t) throws Exception {
        return setUp(new StructureSearch(), new MolSearchOptions(type), mol(q), mol(t), null).isMatching();
    }

    @Test
    void benzeneInToluene() throws Exception {
        MolSearchOptions o = new MolSearchOptions(2);
        StructureSearch s = setUp(new StructureSearch(), o, mol("c1ccccc1"), mol("Cc1ccccc1"), null);
        // The twelve symmetric mappings of the ring onto toluene's ring collapse into one atom
        // set, giving one hit.
        assertEquals(1, hits(s));
        SearchHit hit = s.findFirstHit();
        assertEquals(6, hit.getSingleHit().length);
        // Without R atoms, each group hit holds just the single target atom its query atom maps
        // to.
        assertArrayEquals(new int[]{hit.getSingleHit()[0]}, hit.getGroupHit()[0]);
        assertNull(s.findNextHit());
        o.setOrderSensitiveSearch(true);
        s.setSearchOptions(o);
        // Order-sensitive search counts every mapping: 6 rotations times 2 reflections gives 12
        // hits.
        assertEquals(12, hits(s));
        assertFalse(matches(2, "c1ccncc1", "Cc1ccccc1"));
    }

    @Test
    void searchTypes() throws Exception {
        // full: the whole target, no more
        assertTrue(matches(4, "CCO", "OCC"));
        assertFalse(matches(4, "CCO", "CCCO"));
        assertTrue(matches(2, "CCO", "CCCO"));
        // full fragment: whole fragments of the target
        StructureSearch s = setUp(new StructureSearch(), new MolSearchOptions(7), mol("OCC"),
                mol("CCO.c1ccccc1"), null);
        SearchHit hit = s.findFirstHit();
        // OCC maps onto the ethanol fragment in reverse order: target atoms 2, 1, 0.
        assertArrayEquals(new int[]{2, 1, 0}, hit.getSingleHit());
        assertNull(s.findNextHit());
        // CC covers only part of the CCO fragment, so full fragment rejects it. Full search
        // rejects benzene because the ethanol fragment stays uncovered.
        assertFalse(matches(7, "CC", "CCO.c1ccccc1"));
        assertTrue(matches(7, "c1ccccc1", "CCO.c1ccccc1"));
        assertFalse(matches(4, "c1ccccc1", "CCO.c1ccccc1"));
        // 0 and 6 search as substructure; subgraph search turns full into substructure
        assertTrue(matches(0, "CC", "CCO"));
        assertTrue(matches(6, "CC", "CCO"));
        MolSearchOptions o = new MolSearchOptions(4);
        o.setSubgraphSearch(true);
        assertTrue(setUp(new StructureSearch(), o, mol("CC"), mol("CCO"), null).isMatching());
    }

    @Test
    void duplicateTellsChargesAndIsotopes() throws Exception {
        assertTrue(matches(5, "CCO", "OCC"));
        // A charge on either side, or an isotope on the target, breaks a duplicate match.
        assertFalse(matches(5, "CCO", "CC[O-]"));
        assertFalse(matches(5, "CC[O-]", "CCO"));
        assertFalse(matches(5, "CCO", "[13CH3]CO"));
        // substructure checks only what the query sets
        assertTrue(matches(2, "CCO", "CC[O-]"));
        // A charged or labelled query atom still needs the same charge or label in the target.
        assertFalse(matches(2, "C[O-]", "CCO"));
        assertTrue(matches(2, "CO", "[13CH3]CO"));
        assertFalse(matches(2, "[13CH3]O", "CCO"));
        MolSearchOptions o = new MolSearchOptions(5);
        // Charge matching mode 1 lets duplicate search pass over the charge difference.
        o.setChargeMatching(1);
        assertTrue(setUp(new StructureSearch(), o, mol("CCO"), mol("CC[O-]"), null).isMatching());
        o = new MolSearchOptions(2);
        // Isotope matching mode 2 makes an unlabelled query carbon reject the 13C target.
        o.setIsotopeMatching(2);
        assertFalse(setUp(new StructureSearch(), o, mol("CO"), mol("[13CH3]O"), null).isMatching());
        o = new MolSearchOptions(2);
        // Mode 3 requires equal H counts. CO's CH3 has no CH3 partner bonded to O in CCO, whose
        // carbon there is CH2, but the methanol in CC.OC fits.
        o.setImplicitHMatching(3);
        assertFalse(setUp(new StructureSearch(), o, mol("CO"), mol("CCO"), null).isMatching());
        assertTrue(setUp(new StructureSearch(), o, mol("CO"), mol("CC.OC"), null).isMatching());
    }

    /** The hits of a SMARTS query, one a set of target atoms. */
    static int smarts(String q, String t, MolSearchOptions o) throws Exception {
        // SMARTS queries go through MolHandler, while targets are aromatized SMILES.
        return hits(setUp(new StructureSearch(), o, new MolHandler(q, true).getMolecule(), mol(t), null));
    }

    static int smarts(String q, String t) throws Exception {
        return smarts(q, t, new MolSearchOptions(2));
    }

    @Test
    void queryAtomsAndBonds() throws Exception {
        assertEquals(1, smarts("C[N,O]", "CN"));
        assertEquals(0, smarts("C[N,O]", "CS"));
        assertEquals(1, smarts("C[!N;!O]", "CS"));
        assertEquals(0, smarts("C[!N;!O]", "CN"));
        // SMARTS C is aliphatic carbon, so it misses benzene, while c[#6] finds the six ring bonds
        // as six atom sets.
        assertEquals(0, smarts("C[#6]", "c1ccccc1"));
        assertEquals(6, smarts("c[#6]", "c1ccccc1"));
        // generic atoms, from their CXSMILES labels
        assertTrue(matches(2, "C* |$;Q$|", "CN"));
        assertFalse(matches(2, "C* |$;Q$|", "CC"));
        assertTrue(matches(2, "C* |$;X$|", "CBr"));
        assertFalse(matches(2, "C* |$;X$|", "CO"));
        assertTrue(matches(2, "C* |$;M$|", "C[Na]"));
        // The explicit [H] is an atom of the target; A cannot map onto it, while AH can.
        assertFalse(matches(2, "*C* |$A;;A$|", "[H]CO"));
        assertTrue(matches(2, "*C* |$AH;;A$|", "[H]CO"));
        // An Alkyl pseudo atom is matched only by the same pseudo atom, not by a plain carbon.
        assertFalse(matches(2, "C* |$;Alkyl$|", "CC"));
        assertTrue(matches(2, "C* |$;Alkyl$|", "C* |$;Alkyl$|"));
        MolSearchOptions o = new MolSearchOptions(2);
        // Exact query atom matching makes Q match only Q itself.
        o.setExactQueryAtomMatching(true);
        assertFalse(setUp(new StructureSearch(), o, mol("C* |$;Q$|"), mol("CN"), null).isMatching());
        assertTrue(setUp(new StructureSearch(), o, mol("C* |$;Q$|"), mol("C* |$;Q$|"), null).isMatching());
        // query bonds, exact bond matching and ring topology
        assertEquals(6, smarts("[#6]-,:[#6]", "c1ccccc1"));
        assertEquals(0, smarts("[#6]-,:[#6]", "C=C"));
        assertEquals(1, smarts("[#6]=,-[#6]", "C=C"));
        assertEquals(1, smarts("[#6]~[#6]", "C#C"));
        o = new MolSearchOptions(2);
        o.setExactBondMatching(true);
        assertEquals(0, smarts("[#6]~[#6]", "C#C", o));
        // @ finds the three cyclopropane bonds, !@ only the methyl bond.
        assertEquals(3, smarts("[#6]@[#6]", "CC1CC1"));
        assertEquals(1, smarts("[#6]!@[#6]", "CC1CC1"));
    }

    @Test
    void queryProperties() throws Exception {
        // R, R0, R2, r3, x3, H3, a and D3 test ring membership, ring count, smallest ring, ring
        // bonds, H count, aromaticity and degree. In C1CC2CCC12 the two fused four-rings share
        // atoms 2 and 5, which alone lie in two rings and have three ring bonds.
        assertEquals(3, smarts("[#6R]", "CC1CC1"));
        assertEquals(1, smarts("[#6R0]", "CC1CC1"));
        assertEquals(2, smarts("[#6R2]", "C1CC2CCC12"));
        assertEquals(3, smarts("[#6r3]", "C1CC1CC1CCCC1"));
        assertEquals(2, smarts("[#6x3]", "C1CC2CCC12"));
        assertEquals(2, smarts("[#6H3]", "CC(C)=O"));
        assertEquals(6, smarts("[#6a]", "Cc1ccccc1"));
        assertEquals(1, smarts("[#6D3]", "CC(C)CO"));
    }

    @Test
    void stereo() throws Exception {
        // @ and @@ are opposite configurations. Writing the same centre with a different neighbour
        // order flips the symbol but keeps the configuration.
        assertTrue(matches(2, "F[C@H](Cl)Br", "F[C@H](Cl)Br"));
        assertFalse(matches(2, "F[C@H](Cl)Br", "F[C@@H](Cl)Br"));
        assertTrue(matches(2, "F[C@H](Cl)Br", "[C@@H](F)(Cl)Br"));
        // the query's implicit H maps onto the target's fourth neighbour
        assertTrue(matches(2, "F[C@H](Cl)Br", "F[C@](Cl)(Br)C"));
        // The same mapping with @@ describes the mirror image, so it fails.
        assertFalse(matches(2, "F[C@H](Cl)Br", "F[C@@](Cl)(Br)C"));
        // A stereo query needs a stereo target, while an unspecified query matches either.
        assertFalse(matches(2, "F[C@H](Cl)Br", "FC(Cl)Br"));
        assertTrue(matches(2, "FC(Cl)Br", "F[C@@H](Cl)Br"));
        assertFalse(matches(2, "F/C=C/F", "F/C=C\\F"));
        // F/C=C/F and F\C=C\F write the same trans isomer.
        assertTrue(matches(2, "F/C=C/F", "F\\C=C\\F"));
        MolSearchOptions o = new MolSearchOptions(2);
        // Stereo search type 1 ignores both tetrahedral and double bond differences. Type 2 makes
        // an unspecified query reject a specified target, as duplicate search does.
        o.setStereoSearchType(1);
        assertTrue(setUp(new StructureSearch(), o, mol("F[C@H](Cl)Br"), mol("F[C@@H](Cl)Br"), null).isMatching());
        assertTrue(setUp(new StructureSearch(), o, mol("F/C=C/F"), mol("F/C=C\\F"), null).isMatching());
        o.setStereoSearchType(2);
        assertFalse(setUp(new StructureSearch(), o, mol("FC(Cl)Br"), mol("F[C@@H](Cl)Br"), null).isMatching());
        assertFalse(matches(5, "FC(Cl)Br", "F[C@@H](Cl)Br"));
        // an AND group may match either way; the hit tells which
        StructureSearch s = setUp(new StructureSearch(), new MolSearchOptions(2),
                mol("F[C@H](Cl)Br |&1:1|"), mol("F[C@@H](Cl)Br"), null);
        SearchHit hit = s.findFirstHit();
        // The &1 group matched with its configuration inverted, and the map reports that as FALSE
        // under the key "&1".
        assertEquals(Boolean.FALSE, s.getStereoMatchingDirections(hit.getSingleHit()).get("&1"));
    }

    @Test
    void excludedAtomsPreMatchAndComparators() throws Exception {
        StructureSearch s = setUp(new StructureSearch(), new MolSearchOptions(2), mol("CO"), mol("OCCO"), null);
        // CO fits OCCO at either end, giving two hits.
        assertEquals(2, hits(s));
        s.setTarget(mol("OCCO"), new int[]{3});
        // Excluding target atom 3 leaves only the left end: C to 1 and O to 0.
        assertArrayEquals(new int[]{1, 0}, s.findFirstHit().getSingleHit());
        assertNull(s.findNextHit());
        s.setTarget(mol("OCCO"), null);
        // With exclusions cleared, addMatch(1, 3) fixes the query O on target atom 3.
        s.addMatch(1, 3);
        assertArrayEquals(new int[]{2, 3}, s.findFirstHit().getSingleHit());
        assertEquals(1, hits(s));
        // This second pre-match puts the query C on target atom 1. Atom 1 is not bonded to atom 3,
        // already fixed for O, so nothing matches.
        s.addMatch(0, 1);
        assertNull(s.findFirstHit());
        // excluded query atoms take no part
        s.setQuery(mol("COC"), new int[]{2});
        s.setTarget(mol("OCCO"), null);
        // The excluded query atom 2 gets -1, and the first two atoms map like CO.
        assertArrayEquals(new int[]{1, 0, -1}, s.findFirstHit().getSingleHit());
        // a user comparator rejects the hits it does not like
        MolSearchOptions o = new MolSearchOptions(2);
        // The comparator receives the query, target and hit. Here it refuses hits whose query O
        // lands on target atom 0.
        o.addUserComparator((q, t, hit) -> hit[1] != 0);
        s = setUp(new StructureSearch(), o, mol("CO"), mol("OCCO"), null);
        assertArrayEquals(new int[]{2, 3}, s.findFirstHit().getSingleHit());
        assertNull(s.findNextHit());
    }

    @Test
    void timeoutAndStop() throws Exception {
        MolSearchOptions o = new MolSearchOptions(2);
        StructureSearch s = setUp(new StructureSearch(), o, mol("CC"), mol("CCCCCC"), null);
        assertTrue(s.findFirstHit() != null);
        // After stop, findNextHit returns null. findAllHits still starts over and finds all five
        // C-C bonds of hexane.
        s.stop();
        assertNull(s.findNextHit());
        assertEquals(5, hits(s));
        // The options from getSearchOptions are changed in place, and a limit of -1 makes the next
        // find throw.
        s.getSearchOptions().setTimeoutLimitMilliseconds(-1);
        assertThrows(SearchException.class, s::findFirstHit);
    }

    @Test
    void reactionSearch() throws Exception {
        ReactionSearch s = new ReactionSearch();
        // Products are target atoms 3 to 5. The query's product C lands at 3 or beyond, and its O
        // lands at 5.
        setUp(s, new MolSearchOptions(2), mol("CC>>CO"), mol("CCC>>CCO"), null);
        SearchHit hit = s.findFirstHit();
        assertEquals(4, hit.getSingleHit().length);
        assertTrue(hit.getSingleHit()[2] >= 3 && hit.getSingleHit()[3] == 5);
        assertFalse(setUp(s, new MolSearchOptions(2), mol("CO>>CC"), mol("CCC>>CCO"), null).isMatching());
        // A plain molecule target does not match a reaction query.
        assertFalse(setUp(s, new MolSearchOptions(2), mol("CC>>CO"), mol("CCO"), null).isMatching());
    }

    @Test
    void undefinedRAtomSearch() throws Exception {
        UndefinedRAtomSearch s = new UndefinedRAtomSearch();
        MolSearchOptions o = new MolSearchOptions(2);
        // The R atom maps to the ring-bonded O at target 2. Its group hit collects the whole
        // ethoxy substituent, ascending by default; with group order kept, it lists 2, 1, 0 from
        // the attachment atom.
        setUp(s, o, mol("*c1ccccc1 |$R$|"), mol("CCOc1ccccc1"), null);
        SearchHit hit = s.findFirstHit();
        assertEquals(2, hit.getSingleHit()[0]);
        assertArrayEquals(new int[]{0, 1, 2}, hit.getGroupHit()[0]);
        s.setKeepGroupOrder(true);
        assertArrayEquals(new int[]{2, 1, 0}, s.findFirstHit().getGroupHit()[0]);
        assertEquals(1, hits(s));
        // the substituent may not touch the rest of the hit, nor be an excluded atom
        s.setTarget(mol("c1ccc2ccccc2c1"), null);
        assertNull(s.findFirstHit());
        // Excluding atom 0 cuts the ethoxy substituent, and no hit survives.
        s.setTarget(mol("CCOc1ccccc1"), new int[]{0});
        assertNull(s.findFirstHit());
        // full search covers the target with the group; option 3 also takes an H
        o = new MolSearchOptions(4);
        s.setSearchOptions(o);
        s.setTarget(mol("CCOc1ccccc1"), null);
        // Under full search the group must cover the rest of the target. Ethoxybenzene passes,
        // while bare benzene leaves nothing for the R atom.
        assertTrue(s.isMatching());
        s.setTarget(mol("c1ccccc1"), null);
        assertFalse(s.isMatching());
        o.setUndefinedRAtom(3);
        s.setSearchOptions(o);
        // The R atom stands in for an H rather than a target atom, so the hit records -1 for it.
        assertEquals(-1, s.findFirstHit().getSingleHit()[0]);
    }
}
