/*
 * Runs Standardizer configurations on small SMILES molecules and checks the atom count, bond types
 * and implicit H counts that result, covering task strings, groups and inactive tasks.
 */
package beldetia.reaction;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

class StandardizerTest {
    @Test
    void aromatizesAndRemovesExplicitH() throws Exception {
        Molecule m = MolImporter.importMol("C1=CC=CC=C1[H]");
        // Both tasks of the ".."-joined string run. The ring bonds turn aromatic and the explicit
        // H atom goes, which leaves six carbons with one implicit H each.
        new Standardizer("aromatize..removeexplicith").standardize(m);
        assertEquals(6, m.getAtomCount());
        for (MolBond b : m.getBondArray()) {
            assertEquals(MolBond.AROMATIC, b.getType());
        }
        for (int i = 0; i < 6; i++) {
            assertEquals(1, m.getAtom(i).getImplicitHcount());
        }
    }

    @Test
    void groupsAndInactiveTasks() throws Exception {
        // The "query:" prefix puts removeexplicith in the query group, so with the target group
        // active only aromatize runs and all seven atoms stay.
        Standardizer st = new Standardizer("aromatize..query:removeexplicith");
        String smiles = "C1=CC=CC=C1[H]";
        Molecule m = MolImporter.importMol(smiles);
        st.setActiveGroup("target");
        st.standardize(m);
        assertEquals(7, m.getAtomCount());
        assertEquals(MolBond.AROMATIC, m.getBond(0).getType());
        st.setActiveGroup("query");
        // Marking the task inactive keeps the H even with the query group active. The assertions
        // then show that calling setActiveGroup again lets the next run remove it.
        st.setInactiveTasks("removeexplicith");
        st.standardize(m);
        assertEquals(7, m.getAtomCount());
        st.setActiveGroup("query");
        st.standardize(m);
        assertEquals(6, m.getAtomCount());
        // The isotope-labelled H survives removal while the plain H goes, leaving two of the three
        // atoms.
        m = MolImporter.importMol("[2H]C[H]");
        new Standardizer("removeexplicith").standardize(m);
        assertEquals(2, m.getAtomCount());
        // A task name the Standardizer does not accept makes the constructor throw.
        assertThrows(IllegalArgumentException.class, () -> new Standardizer("aromatize..neutralize"));
    }
}
