/*
 * Exercises MolSearch through its public calls: options, a query string and a target, then
 * isMatching, findFirstHit, findNextHit or findAllHits. The helpers build a searcher in that
 * order. Several tests then change one input (query, target, filter, options or standardizer) on
 * the same searcher, to show that the next search uses it. The file also covers filters,
 * pre-matches, excluded atoms, the licence needed for Molecule and R-group queries, and the range
 * syntax of OccurenceParser.
 */
package beldetia.sss.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** MolSearch as a caller uses it: options, a query string, a target, then the hits. */
class MolSearchTest {

    static MolSearch search(MolSearchOptions o, String query, Molecule target) {
        MolSearch s = new MolSearch();
        s.setSearchOptions(o);
        // The query is given as a string; passing a Molecule instead throws LicenseException, as a
        // later test shows.
        s.setQuery(query);
        s.setTarget(target);
        return s;
    }

    static boolean matches(int type, String query, String target) throws Exception {
        return search(new MolSearchOptions(type), query, MolImporter.importMol(target)).isMatching();
    }

    static int hits(MolSearch s) throws SearchException {
        SearchHit[] all = s.findAllHits();
        // findAllHits returns null rather than an empty array when nothing matches, so null is
        // counted as zero.
        return all == null ? 0 : all.length;
    }

    @Test
    void substructureSearch() throws Exception {
        MolSearch s = search(new MolSearchOptions(2), "c1ccccc1", MolImporter.importMol("Cc1ccccc1"));
        assertTrue(s.isMatching());
        // The array is cloned so sorting cannot alter the one getSingleHit returned. Sorting makes
        // the check independent of mapping order: the ring atoms are target indices 1 to 6.
        int[] hit = s.findFirstHit().getSingleHit().clone();
        Arrays.sort(hit);
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6}, hit);
        assertNull(s.findNextHit());
        assertEquals(1, hits(s));
        // Changing only the query is enough for the next search; pyridine does not occur in
        // toluene.
        s.setQuery("c1ccncc1");
        assertFalse(s.isMatching());
        assertNull(s.findAllHits());
    }

    @Test
    void searchTypesAndSuperstructure() throws Exception {
        // The assertions show type 4 needs the query to cover the whole target, type 7 a whole
        // target fragment, and type 5 a matching charge as well.
        assertTrue(matches(4, "CCO", "OCC"));
        assertFalse(matches(4, "CCO", "CCCO"));
        assertTrue(matches(7, "c1ccccc1", "CCO.c1ccccc1"));
        assertFalse(matches(7, "CC", "CCO.CCC"));
        assertTrue(matches(5, "CCO", "OCC"));
        assertFalse(matches(5, "CCO", "CC[O-]"));
        // an unknown search type is refused on every search, not only the first
        MolSearch u = search(new MolSearchOptions(3), "CC", MolImporter.importMol("CCO"));
        assertThrows(SearchException.class, u::isMatching);
        assertThrows(SearchException.class, u::isMatching);
        // the superstructure flag searches the target in the query
        MolSearchOptions o = new MolSearchOptions(2);
        o.setSuperstructureSearch(true);
        // With the roles swapped, the three atoms of the target CCO map into the query CCCO, so
        // the hit has three entries. CCCCO does not fit into CCCO.
        MolSearch s = search(o, "CCCO", MolImporter.importMol("CCO"));
        assertEquals(3, s.findFirstHit().getSingleHit().length);
        s.setTarget(MolImporter.importMol("CCCCO"));
        assertFalse(s.isMatching());
    }

    @Test
    void reactionQuery() throws Exception {
        // Reactants are searched against reactants and products against products, so swapping the
        // query sides fails.
        assertTrue(matches(2, "CC>>CO", "CCC>>CCO"));
        assertFalse(matches(2, "CO>>CC", "CCC>>CCO"));
    }

    @Test
    void undefinedRAtomMatchesAGroup() throws Exception {
        MolSearchOptions o = new MolSearchOptions(2);
        // By default the R atom takes the whole CCO substituent, so its group hit lists target
        // atoms 0, 1 and 2.
        MolSearch s = search(o, "*c1ccccc1 |$R$|", MolImporter.importMol("CCOc1ccccc1"));
        assertArrayEquals(new int[]{0, 1, 2}, s.findFirstHit().getGroupHit()[0]);
        // "any atom" covers the one atom only; option 4 lets it stand for nothing
        o.setUndefinedRAtom(0);
        s.setSearchOptions(o);
        // With mode 0 the R atom maps only to the atom bonded to the ring, target atom 2.
        assertArrayEquals(new int[]{2}, s.findFirstHit().getGroupHit()[0]);
        o.setUndefinedRAtom(4);
        s = search(o, "*c1ccccc1 |$R$|", MolImporter.importMol("c1ccccc1"));
        // A -1 in the single hit marks a query atom left unmatched, here the R atom against bare
        // benzene.
        assertEquals(-1, s.findFirstHit().getSingleHit()[0]);
    }

    @Test
    void filters() throws Exception {
        MolSearch s = search(new MolSearchOptions(2), "CO", MolImporter.importMol("OCCO"));
        // A filter that evaluates false makes the search report no match, even though CO occurs in
        // OCCO.
        s.setFilter("atomCount(target) > 4");
        assertFalse(s.isMatching());
        s.setFilter("atomCount(query) < atomCount(target)");
        // Two atoms are fewer than four, so both ends of OCCO remain hits. With target CO, 2 < 2
        // fails.
        assertEquals(2, hits(s));
        s.setTarget(MolImporter.importMol("CO"));
        assertFalse(s.isMatching());
        // another sub-searcher probes the filter again, on the new query
        s = search(new MolSearchOptions(2), "C.C.O", MolImporter.importMol("OCCO"));
        s.setFilter("atomCount(query) == 3");
        assertEquals(2, hits(s));
        s.setQuery("*O |$R$|");
        // The R-atom query has two atoms, so the same filter now rejects every hit.
        assertEquals(0, hits(s));
        // a filter on the hit keeps the hits whose atoms are not bonded
        s = search(new MolSearchOptions(2), "C.O", MolImporter.importMol("OCCO"));
        // C.O maps each O of OCCO with each of its two C, giving four hits. Only C1 with O3 and C2
        // with O0 are unbonded, hence two remain.
        assertEquals(4, hits(s));
        s.setFilter("bondCount(hit) == 0");
        assertEquals(2, hits(s));
        // The filter "hit > 1" fails to evaluate, and that error surfaces as SearchException.
        s.setFilter("hit > 1");
        assertThrows(SearchException.class, s::isMatching);
        MolSearchOptions o = new MolSearchOptions(2);
        // With ignoreCTExceptions set, the same filter error yields no match instead of an
        // exception.
        o.setIgnoreCTExceptions(true);
        s.setSearchOptions(o);
        assertFalse(s.isMatching());
        // checkFilter parses a filter up front and throws the parser's ParseException for an
        // incomplete expression.
        assertThrows(ParseException.class, () -> MolSearch.checkFilter("atomCount(target) >"));
    }

    @Test
    void standardizer() throws Exception {
        MolSearch s = search(new MolSearchOptions(2), "c1ccccc1", MolImporter.importMol("CC1=CC=CC=C1"));
        // The Kekulé-form target is not aromatic, so the aromatic query misses it until the
        // standardizer is installed.
        assertFalse(s.isMatching());
        s.setStandardizer(new Standardizer("aromatize"), true, true);
        // A fresh target is set after installing the standardizer, and the next search then
        // matches.
        s.setTarget(MolImporter.importMol("CC1=CC=CC=C1"));
        assertTrue(s.isMatching());
    }

    @Test
    void preMatchAndExcludedAtoms() throws Exception {
        MolSearch s = search(new MolSearchOptions(2), "CO", MolImporter.importMol("OCCO"));
        // addMatch pins query atom 1, the O, to target atom 3, which leaves a single hit.
        s.addMatch(1, 3);
        assertArrayEquals(new int[]{2, 3}, s.findFirstHit().getSingleHit());
        assertEquals(1, hits(s));
        s.setTarget(MolImporter.importMol("OCCO"), new int[]{3});
        // The hit sends O to atom 0, so the earlier pre-match no longer applies and atom 3 is
        // excluded.
        assertArrayEquals(new int[]{1, 0}, s.findFirstHit().getSingleHit());
        assertNull(s.findNextHit());
    }

    @Test
    void queryStringThatIsNoMolecule() {
        // C1CC leaves ring bond 1 open, so the query string cannot become a molecule and the
        // search throws.
        MolSearch s = search(new MolSearchOptions(2), "C1CC", new Molecule());
        assertThrows(SearchException.class, s::isMatching);
    }

    @Test
    void moleculeQueriesAndRGroupSearchNeedALicence() throws Exception {
        // Passing a Molecule rather than a string as the query throws LicenseException, as does an
        // R-group query.
        assertThrows(LicenseException.class, () -> new MolSearch().setQuery(MolImporter.importMol("CC")));
        RgMolecule q = new RgMolecule();
        MolAtom c = new MolAtom(6);
        MolAtom r = new MolAtom(MolAtom.RGROUP);
        r.setRgroup(1);
        q.add(c);
        q.add(r);
        q.add(new MolBond(c, r, MolBond.SINGLE));
        q.addRgroup(1, MolImporter.importMol("O"));
        // Setting attachment point 1 on the member's O links it to the R atom.
        q.getRgroupMember(0, 0).getAtom(0).setAttach(1);
        assertThrows(LicenseException.class, () -> new MolSearch().setQuery(q));
        // the R-group searcher runs its root and member searches through MolSearch
        RgSearch rs = new RgSearch();
        rs.setQuery(q);
        rs.setTarget(MolImporter.importMol("CO"));
        assertThrows(LicenseException.class, rs::findFirstHit);
    }

    @Test
    void occurrenceStrings() {
        OccurenceParser p = new OccurenceParser();
        // Occurrence strings accept comma-separated numbers and ranges, > and < bounds (even after
        // a leading space) and single numbers.
        p.setOccurenceString("0,2-4");
        assertTrue(p.test(0) && !p.test(1) && p.test(2) && p.test(4) && !p.test(5));
        p.setOccurenceString(">1");
        assertTrue(!p.test(1) && p.test(2));
        p.setOccurenceString(" <3");
        assertTrue(p.test(0) && p.test(2) && !p.test(3));
        p.setOccurenceString("1");
        assertTrue(p.test(1) && !p.test(0) && !p.test(2));
        // With null, 0 fails and 1 passes.
        p.setOccurenceString(null);
        assertTrue(!p.test(0) && p.test(1));
        // An open range or a negative bound is rejected when the string is set.
        assertThrows(IllegalArgumentException.class, () -> p.setOccurenceString("1-"));
        assertThrows(IllegalArgumentException.class, () -> p.setOccurenceString(">-1"));
    }
}
