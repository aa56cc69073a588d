/*
 * Stand-in for the maker's tautomer engine, which is not part of this project: the generic
 * tautomer of a molecule is a copy of it, so tautomer duplicate filtering compares the molecules
 * as they are.
 */
package beldetia.sss.search;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Holds static methods only, and the private constructor keeps it from being instantiated.
 */
public class TautomerUtil {

    private TautomerUtil() {
    }

    /** A copy of the molecule; the flags would steer the maker's engine. */
    public static Molecule createGenericTautomer(Molecule mol, boolean keepStereo, boolean switchOffProtects,
                                                 boolean keepIsotopes) throws PluginException {
        return mol.cloneMolecule();
    }
}
