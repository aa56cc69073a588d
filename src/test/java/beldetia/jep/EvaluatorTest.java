/*
 * Checks Evaluator expressions compiled against SearchContext. It covers target-only filters, and
 * query and hit functions that fail until the context holds those values. It also covers named
 * definitions read from a config file, syntax errors caught at compile time, and a standardizer
 * that changes only a copy of the target.
 */
package beldetia.jep;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;
import beldetia.jep.context.SearchContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EvaluatorTest {
    /**
     * Each call uses a fresh context holding only the target, so expressions that need the query
     * or the hit would fail here.
     */
    private static boolean eval(Evaluator ev, String expr, Molecule target) throws Exception {
        SearchContext c = new SearchContext();
        c.setTarget(target);
        return ev.compile(expr, SearchContext.class).evaluate_boolean(c);
    }

    @Test
    void targetLevelFilter() throws Exception {
        Evaluator ev = new Evaluator();
        assertTrue(eval(ev, "atomCount(target) > 3", MolImporter.importMol("CCCO")));
        assertFalse(eval(ev, "atomCount(target) > 3", MolImporter.importMol("CCO")));
        // CCO has 2 bonds, so the negation is true, "1 != 2" is true and "0.5 == 1" is false. The
        // whole expression is true whichever of && and || binds tighter.
        assertTrue(eval(ev, "!(bondCount(target) >= 3) && 1 != 2 || 0.5 == 1",
                MolImporter.importMol("CCO")));
    }

    @Test
    void queryAndHitNeedTheirLevel() throws Exception {
        Evaluator ev = new Evaluator();
        ChemJEP q = ev.compile("atomCount(query) < atomCount(target)", SearchContext.class);
        ChemJEP h = ev.compile("atomCount(hit) == 2 && bondCount(hit) == 1", SearchContext.class);
        SearchContext c = new SearchContext();
        c.setTarget(MolImporter.importMol("CCCO"));
        // With no query in the context, the failure surfaces at evaluation as a ParseException
        // with this message prefix, not at compile time.
        ParseException e = assertThrows(ParseException.class, () -> q.evaluate_boolean(c));
        assertTrue(e.getMessage().startsWith("Error while evaluating expression:"));
        c.setQuery(MolImporter.importMol("CO"));
        assertTrue(q.evaluate_boolean(c));
        assertThrows(ParseException.class, () -> h.evaluate_boolean(c));
        // Only atoms 2 and 3 count, so entries of Integer.MAX_VALUE and negative values are not
        // taken as atoms. In CCCO, C2 and O3 are bonded, giving 1 bond; atoms 0 and 2 below are
        // not bonded, so the expression is false.
        c.setHit(new int[] {2, Integer.MAX_VALUE, 3, -1});
        assertTrue(h.evaluate_boolean(c));
        c.setHit(new int[] {0, 2});
        assertFalse(h.evaluate_boolean(c));
        // "target > 1" compiles, but comparing a molecule with a number fails at evaluation.
        e = assertThrows(ParseException.class,
                () -> ev.compile("target > 1", SearchContext.class).evaluate_boolean(c));
        assertTrue(e.getMessage().startsWith("Error while evaluating expression:"));
    }

    @Test
    void configDefinitions(@TempDir File dir) throws Exception {
        File config = new File(dir, "filter.cfg");
        // The comment and blank lines are skipped, and bigChain can use the earlier definition
        // big. CCCO has 4 atoms and 3 bonds, so bigChain holds.
        Files.writeString(config.toPath(), "# sizes\n\nbig = atomCount(target) > 3\nbigChain=big && bondCount(target) == 3\n");
        assertTrue(eval(new Evaluator(config), "bigChain", MolImporter.importMol("CCCO")));
        // Definitions that refer to each other in a cycle are rejected when the config is loaded.
        Files.writeString(config.toPath(), "a = b\nb = !a\n");
        assertThrows(ParseException.class, () -> new Evaluator(config));
    }

    @Test
    void syntaxErrorsFailToCompile() {
        // The inputs are a trailing operator, an unclosed parenthesis, a single =, an unknown
        // function, a misspelled variable, and two values with no operator between them.
        for (String bad : new String[] {"atomCount(target) >", "(1 < 2", "1 = 1", "size(target) > 1",
                "atomCount(tagret) > 1", "1 < 2 3"}) {
            assertThrows(ParseException.class, () -> new Evaluator().compile(bad, SearchContext.class), bad);
        }
    }

    @Test
    void standardizerWorksOnCopies() throws Exception {
        // Removing the explicit H leaves 1 atom in the evaluated copy, while m keeps both atoms.
        Molecule m = MolImporter.importMol("C[H]");
        Evaluator ev = new Evaluator(null, new Standardizer("target:removeexplicith"));
        assertTrue(eval(ev, "atomCount(target) == 1", m));
        assertEquals(2, m.getAtomCount());
    }
}
