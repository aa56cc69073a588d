/*
 * Checks that DbStandardizer.standardize_MS1 leaves its input untouched. A null standardizer
 * returns an aromatized copy, while the input keeps its Kekule double bond and its 7 atoms.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

class DbStandardizerTest {
    @Test
    void standardizesACopyAsTarget() throws Exception {
        Molecule m = MolImporter.importMol("C1=CC=CC=C1[H]");
        MolSearchOptions o = new MolSearchOptions(2);
        Molecule a = DbStandardizer.standardize_MS1(m, null, o);
        assertEquals(MolBond.AROMATIC, a.getBond(0).getType());
        assertEquals(MolBond.DOUBLE, m.getBond(0).getType());
        // Even with "query" active, the result is 6 atoms with Kekule bonds: the target action
        // removed the explicit H and the query aromatization did not run.
        Standardizer st = new Standardizer("query:aromatize..target:removeexplicith");
        st.setActiveGroup("query");
        Molecule t = DbStandardizer.standardize_MS1(m, st, o);
        assertEquals(6, t.getAtomCount());
        assertEquals(MolBond.DOUBLE, t.getBond(0).getType());
        assertEquals(7, m.getAtomCount());
    }
}
