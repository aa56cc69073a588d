/*
 * Stand-in for the toolkit's bond class (beldetia.struc), which no registry serves: bond types,
 * query bond types, ring topology flags, double bond stereo and the display marks.
 */
package beldetia.struc;

public class MolBond {
    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;
    /** Query bond types. */
    public static final int ANY = 0;
    public static final int SINGLE_OR_DOUBLE = 5;
    public static final int SINGLE_OR_AROMATIC = 6;
    public static final int DOUBLE_OR_AROMATIC = 7;

    /** Ring topology flags, in the bits 0xc00. */
    public static final int TOPOLOGY_MASK = 0xc00;
    public static final int TOPOLOGY_RING = 1024;
    public static final int TOPOLOGY_CHAIN = 2048;

    /** Double bond stereo answers of Molecule.getStereo2. */
    public static final int CIS = 1;
    public static final int TRANS = 2;

    private MolAtom atom1;
    private MolAtom atom2;
    private int type;
    private int flags;
    private int stereo1;
    private int setSeq;
    // cis/trans: ref1 is a neighbour of atom1, ref2 of atom2
    private MolAtom ctRef1;
    private MolAtom ctRef2;
    private int ct;

    public MolBond(MolAtom a1, MolAtom a2, int type) {
        atom1 = a1;
        atom2 = a2;
        this.type = type;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * The wedge seen from the given atom: the stored wedge (16 up, 32 down, 48 either) at its
     * narrow end, 0 elsewhere.
     */
    public int getStereo1(MolAtom atom) {
        return atom == atom1 ? stereo1 : 0;
    }

    public void setStereo1(int stereo) {
        stereo1 = stereo;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int set) {
        setSeq = set;
    }

    /** Sets the double bond stereo: ref1 (next to atom1) and ref2 (next to atom2) are CIS or TRANS. */
    public void setCisTrans(MolAtom ref1, MolAtom ref2, int ct) {
        ctRef1 = ref1;
        ctRef2 = ref2;
        this.ct = ct;
    }

    public int getCisTrans() {
        return ct;
    }

    public MolAtom getCTRef1() {
        return ctRef1;
    }

    public MolAtom getCTRef2() {
        return ctRef2;
    }

    /** CIS or TRANS of a1 (next to atom1) and a2 (next to atom2), 0 where it is not set. */
    int getCisTrans(MolAtom a1, MolAtom a2) {
        if (ct == 0) {
            return 0;
        }
        boolean flip = (a1 != ctRef1) ^ (a2 != ctRef2);
        return flip ? (ct == CIS ? TRANS : CIS) : ct;
    }

    /** A copy between the given atoms, without stereo references. */
    protected MolBond copyBond(MolAtom a1, MolAtom a2) {
        MolBond b = new MolBond(a1, a2, type);
        b.flags = flags;
        b.stereo1 = stereo1;
        b.setSeq = setSeq;
        b.ct = ct;
        return b;
    }
}
