/*
 * Stand-in for the toolkit's database standardizer (beldetia.jchem.db), which no registry serves:
 * standardizes a target the way a structure database stores it.
 */
package beldetia.jchem.db;

import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;

public class DbStandardizer {
    /** Set by a caller whose targets come from a database; MolSearch then standardizes here. */
    public static boolean enabled = false;

    /**
     * A standardized copy of the target: aromatized where there is no standardizer, else run
     * through its tasks with the "target" group active. The options change nothing here.
     */
    public static Molecule standardize_MS1(Molecule mol, Standardizer st, MolSearchOptions options) {
        Molecule copy = mol.cloneMolecule();
        if (st == null) {
            copy.aromatize();
        } else {
            st.setActiveGroup("target");
            st.standardize(copy);
        }
        return copy;
    }
}
