/*
 * Stand-in for the toolkit's bond table (beldetia.core.util), which no registry serves: the bond
 * index of each bonded atom pair of a molecule.
 */
package beldetia.core.util;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class BondTable {
    private final Map<Long, Integer> index = new HashMap<Long, Integer>();

    public BondTable(Molecule mol) {
        IdentityHashMap<beldetia.struc.MolAtom, Integer> idx = mol.indexMap();
        for (int b = 0; b < mol.getBondCount(); b++) {
            MolBond bond = mol.getBond(b);
            int i = idx.get(bond.getAtom1());
            int j = idx.get(bond.getAtom2());
            index.put(key(i, j), b);
        }
    }

    private static long key(int i, int j) {
        return ((long) Math.min(i, j) << 32) | Math.max(i, j);
    }

    /** The index of the bond between atoms i and j, -1 when they are not bonded. */
    public int getBondIndex(int i, int j) {
        Integer b = index.get(key(i, j));
        return b == null ? -1 : b;
    }
}
