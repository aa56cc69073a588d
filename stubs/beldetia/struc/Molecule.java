/*
 * Stand-in for the toolkit's molecule class (beldetia.struc), which no registry serves: atoms and
 * bonds, connection tables, copies, stereo, properties, hydrogens, and the chemistry that CDK does
 * for it (aromaticity, 2D layout, export).
 */
package beldetia.struc;

import beldetia.core.util.BondTable;
import beldetia.formats.MolExporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.IdentityHashMap;

public class Molecule implements Cloneable {
    protected ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
    protected ArrayList<MolBond> bonds = new ArrayList<MolBond>();
    private Hashtable<String, Object> properties = new Hashtable<String, Object>();
    private int dim;
    private boolean absStereo;

    public void add(MolAtom atom) {
        atom.parent = this;
        atoms.add(atom);
    }

    public void add(MolBond bond) {
        bonds.add(bond);
        bond.getAtom1().bonds.add(bond);
        bond.getAtom2().bonds.add(bond);
    }

    /** Removes the atom and its bonds; stereo references to it become the implicit H. */
    public void removeAtom(MolAtom atom) {
        for (MolBond b : new ArrayList<MolBond>(atom.bonds)) {
            removeBond(b);
        }
        atoms.remove(atom);
        for (MolAtom a : atoms) {
            MolAtom[] refs = a.getStereoRefs();
            for (int i = 0; refs != null && i < refs.length; i++) {
                if (refs[i] == atom) {
                    refs[i] = null;
                }
            }
        }
    }

    public void removeBond(MolBond bond) {
        bonds.remove(bond);
        bond.getAtom1().bonds.remove(bond);
        bond.getAtom2().bonds.remove(bond);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[0]);
    }

    public MolBond[] getBondArray() {
        return bonds.toArray(new MolBond[0]);
    }

    public int indexOf(MolAtom atom) {
        for (int i = 0; i < atoms.size(); i++) {
            if (atoms.get(i) == atom) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(MolBond bond) {
        for (int i = 0; i < bonds.size(); i++) {
            if (bonds.get(i) == bond) {
                return i;
            }
        }
        return -1;
    }

    /** The neighbour indices of each atom, in the order of atom.getBond(k). */
    public int[][] getCtab() {
        IdentityHashMap<MolAtom, Integer> idx = indexMap();
        int[][] ctab = new int[atoms.size()][];
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = atoms.get(i);
            ctab[i] = new int[a.getBondCount()];
            for (int k = 0; k < a.getBondCount(); k++) {
                ctab[i][k] = idx.get(a.getLigand(k));
            }
        }
        return ctab;
    }

    /** The atom index of every atom of this molecule. */
    public IdentityHashMap<MolAtom, Integer> indexMap() {
        IdentityHashMap<MolAtom, Integer> idx = new IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < atoms.size(); i++) {
            idx.put(atoms.get(i), i);
        }
        return idx;
    }

    public BondTable getBondTable() {
        return new BondTable(this);
    }

    public Molecule getSimplifiedMolecule() {
        return this;
    }

    @Override
    public Object clone() {
        return cloneMolecule();
    }

    /** A deep copy of the same class. */
    public Molecule cloneMolecule() {
        Molecule m;
        try {
            m = getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        copyTo(m, new IdentityHashMap<MolAtom, MolAtom>());
        return m;
    }

    /** Copies the atoms, bonds, stereo and properties into m; map receives each atom's copy. */
    protected void copyTo(Molecule m, IdentityHashMap<MolAtom, MolAtom> map) {
        for (MolAtom a : atoms) {
            MolAtom c = a.copyAtom();
            map.put(a, c);
            m.add(c);
        }
        for (MolBond b : bonds) {
            MolBond c = b.copyBond(map.get(b.getAtom1()), map.get(b.getAtom2()));
            if (b.getCisTrans() != 0) {
                c.setCisTrans(map.get(b.getCTRef1()), map.get(b.getCTRef2()), b.getCisTrans());
            }
            m.add(c);
        }
        for (MolAtom a : atoms) {
            MolAtom[] refs = a.getStereoRefs();
            if (refs != null) {
                MolAtom[] c = new MolAtom[refs.length];
                for (int i = 0; i < refs.length; i++) {
                    c[i] = refs[i] == null ? null : map.get(refs[i]);
                }
                map.get(a).setTetrahedral(c, a.isClockwise());
            }
        }
        m.properties.putAll(properties);
        m.dim = dim;
        m.absStereo = absStereo;
    }

    /** Aromatic rings (CDK's Daylight model) get aromatic bonds, type 4. */
    public void aromatize() {
        CdkBridge.aromatize(this);
    }

    /** With true, adds an explicit H atom for each implicit H, after the existing atoms. */
    public void hydrogenize(boolean add) {
        if (!add) {
            return;
        }
        for (MolAtom a : new ArrayList<MolAtom>(atoms)) {
            int n = a.getImplicitHcount();
            a.setImplicitHcount(0);
            for (int i = 0; i < n; i++) {
                MolAtom h = new MolAtom(1);
                add(h);
                add(new MolBond(a, h, MolBond.SINGLE));
                MolAtom[] refs = a.getStereoRefs();
                for (int k = 0; refs != null && k < refs.length; k++) {
                    if (refs[k] == null) {
                        refs[k] = h;
                        break;
                    }
                }
            }
        }
    }

    public Object getPropertyObject(String key) {
        return properties.get(key);
    }

    public void setPropertyObject(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    /** The molecule in the given format; an IllegalArgumentException where it cannot be written. */
    public String toFormat(String format) {
        try {
            return MolExporter.exportToFormat(this, format);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    /** Computes 2D coordinates (CDK's layout); other dimensions are not cleaned. */
    public void clean(int dim, String options) {
        if (dim == 2) {
            CdkBridge.layout(this);
        }
    }

    public boolean isAbsStereo() {
        return absStereo;
    }

    public void setAbsStereo(boolean abs) {
        absStereo = abs;
    }

    /** 0 none, 1 odd, 2 even, 3 either: relative to the neighbours in ascending index, H last. */
    public int getLocalParity(int i) {
        return atoms.get(i).localParity();
    }

    /**
     * Cis or trans (MolBond.CIS, MolBond.TRANS) of a1 and a4 across the double bond a2=a3, all
     * atom indices; 0 where the bond has no such stereo.
     */
    public int getStereo2(int a1, int a2, int a3, int a4) {
        MolAtom x2 = atoms.get(a2);
        MolAtom x3 = atoms.get(a3);
        for (MolBond b : x2.bonds) {
            if (b.getOtherAtom(x2) == x3) {
                if (b.getAtom1() == x2) {
                    return b.getCisTrans(atoms.get(a1), atoms.get(a4));
                }
                return b.getCisTrans(atoms.get(a4), atoms.get(a1));
            }
        }
        return 0;
    }

    /** The connected components, as lists of atom indices in ascending order. */
    public int[][] findFrags() {
        IdentityHashMap<MolAtom, Integer> idx = indexMap();
        int[] frag = new int[atoms.size()];
        java.util.Arrays.fill(frag, -1);
        ArrayList<int[]> frags = new ArrayList<int[]>();
        for (int i = 0; i < atoms.size(); i++) {
            if (frag[i] >= 0) {
                continue;
            }
            ArrayList<Integer> stack = new ArrayList<Integer>();
            stack.add(i);
            frag[i] = frags.size();
            for (int s = 0; s < stack.size(); s++) {
                MolAtom a = atoms.get(stack.get(s));
                for (int k = 0; k < a.getBondCount(); k++) {
                    int j = idx.get(a.getLigand(k));
                    if (frag[j] < 0) {
                        frag[j] = frags.size();
                        stack.add(j);
                    }
                }
            }
            frags.add(stack.stream().mapToInt(Integer::intValue).sorted().toArray());
        }
        return frags.toArray(new int[0][]);
    }
}
