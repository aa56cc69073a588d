/*
 * Stand-in for the toolkit's atom class (beldetia.struc), which no registry serves: the atom codes,
 * query lists and properties, charge, isotope, hydrogens, stereo and the display marks that the
 * structure search reads.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MolAtom {
    /** Atom list, such as [C,N]. */
    public static final int LIST = 128;
    /** Negated atom list, such as [!C;!N]. */
    public static final int NOTLIST = 129;
    /** Generic query atom named by its symbol: A, AH, Q, QH, M, MH, X, XH, G1..G18. */
    public static final int ANY = 131;
    /** R atom: an R-group attachment, with its R-group id. */
    public static final int RGROUP = 134;
    /** Pseudo atom, whose alias may be a homology group name. */
    public static final int PSEUDO = 136;

    /** Local parities: relative to the neighbours in ascending index, an implicit H last. */
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;

    /** Enhanced stereo group types. */
    public static final int STGRP_NONE = 0;
    public static final int STGRP_ABS = 1;
    public static final int STGRP_OR = 2;
    public static final int STGRP_AND = 3;

    private int atno;
    private String symbol;
    private String aliasstr;
    private int[] list = new int[0];
    private final Map<String, String> qprops = new HashMap<String, String>();
    private int charge;
    private int massno;
    private int implicitH;
    private int atomMap;
    private int rgroup;
    private int attach;
    private int setSeq;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private double x, y, z;
    // tetrahedral stereo: the four neighbours (null for the implicit H) and their winding
    private MolAtom[] stereoRefs;
    private boolean clockwise;
    final ArrayList<MolBond> bonds = new ArrayList<MolBond>();
    Molecule parent;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    /** A generic query atom (A, AH, Q, ...), an R atom or a pseudo atom named by its symbol. */
    public MolAtom(int atno, String symbol) {
        this.atno = atno;
        this.symbol = symbol;
    }

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
    }

    /** The element symbol, the generic atom's name, "R" followed by the R-group id, or the alias. */
    public String getSymbol() {
        if (atno >= 1 && atno <= 109) {
            return PeriodicSystem.getSymbol(atno);
        }
        if (atno == RGROUP && symbol == null) {
            return "R" + rgroup;
        }
        if (symbol == null && atno == PSEUDO) {
            return aliasstr;
        }
        return symbol;
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String alias) {
        aliasstr = alias;
    }

    /** The atomic numbers of an atom list or not-list. */
    public int[] getList() {
        return list;
    }

    public void setList(int[] list) {
        this.list = list;
    }

    /**
     * A query property as a number, or -1 where the query does not set it: "R" ring count, "r"
     * smallest ring size, "rb" ring bond count, "s" substitution count, "H" total H count, "a" 1
     * aromatic or 0 aliphatic. A value with a trailing "+" ("R" from a bare SMARTS R) means at
     * least that many.
     */
    public int getQPropAsInt(String name) {
        String v = qprops.get(name);
        if (v == null) {
            return -1;
        }
        return Integer.parseInt(v.endsWith("+") ? v.substring(0, v.length() - 1) : v);
    }

    public String getQProp(String name) {
        return qprops.get(name);
    }

    public void setQProp(String name, String value) {
        if (value == null) {
            qprops.remove(name);
        } else {
            qprops.put(name, value);
        }
    }

    public boolean hasQProps() {
        return !qprops.isEmpty();
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    /** The mass number, 0 for the natural isotope mix. */
    public int getMassno() {
        return massno;
    }

    public void setMassno(int massno) {
        this.massno = massno;
    }

    public int getImplicitHcount() {
        return implicitH;
    }

    public void setImplicitHcount(int n) {
        implicitH = n;
    }

    /** Explicit H neighbours. */
    public int getExplicitHcount() {
        int n = 0;
        for (int k = 0; k < bonds.size(); k++) {
            if (getLigand(k).getAtno() == 1) {
                n++;
            }
        }
        return n;
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int map) {
        atomMap = map;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int id) {
        rgroup = id;
    }

    /** Attachment point of an R-group member: 1 first, 2 second, 3 both. */
    public int getAttach() {
        return attach;
    }

    public void setAttach(int attach) {
        this.attach = attach;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int set) {
        setSeq = set;
    }

    public int getStereoGroupType() {
        return stereoGroupType;
    }

    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public void setStereoGroup(int type, int number) {
        stereoGroupType = type;
        stereoGroupNumber = number;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int k) {
        return bonds.get(k);
    }

    public MolAtom getLigand(int k) {
        return bonds.get(k).getOtherAtom(this);
    }

    public Molecule getParent() {
        return parent;
    }

    /**
     * Sets the tetrahedral stereo: looking from refs[0], refs[1..3] turn clockwise or not. A null
     * entry stands for the implicit H.
     */
    public void setTetrahedral(MolAtom[] refs, boolean clockwise) {
        stereoRefs = refs;
        this.clockwise = clockwise;
    }

    public MolAtom[] getStereoRefs() {
        return stereoRefs;
    }

    public boolean isClockwise() {
        return clockwise;
    }

    /** Local parity for the current atom indices: 0 none, 1 odd, 2 even. */
    int localParity() {
        if (stereoRefs == null || parent == null) {
            return 0;
        }
        int[] idx = new int[4];
        for (int i = 0; i < 4; i++) {
            idx[i] = stereoRefs[i] == null ? Integer.MAX_VALUE : parent.indexOf(stereoRefs[i]);
            if (idx[i] < 0) {
                return 0;
            }
        }
        int s = paritySign(idx[0], idx[1], idx[2], idx[3]);
        return (s > 0) == clockwise ? PARITY_ODD : PARITY_EVEN;
    }

    /** The sign of the permutation that sorts the four numbers: +1 even, -1 odd. */
    public static int paritySign(int a, int b, int c, int d) {
        int[] v = {a, b, c, d};
        int sign = 1;
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (v[i] > v[j]) {
                    sign = -sign;
                }
            }
        }
        return sign;
    }

    /** A copy without bonds and stereo references. */
    protected MolAtom copyAtom() {
        MolAtom a = new MolAtom(atno, symbol);
        a.aliasstr = aliasstr;
        a.list = list.clone();
        a.qprops.putAll(qprops);
        a.charge = charge;
        a.massno = massno;
        a.implicitH = implicitH;
        a.atomMap = atomMap;
        a.rgroup = rgroup;
        a.attach = attach;
        a.setSeq = setSeq;
        a.stereoGroupType = stereoGroupType;
        a.stereoGroupNumber = stereoGroupNumber;
        a.x = x;
        a.y = y;
        a.z = z;
        a.clockwise = clockwise;
        return a;
    }

    @Override
    public String toString() {
        return getSymbol();
    }
}
