package beldetia.sss.screen.util;

import beldetia.struc.PeriodicSystem;

/**
 * The generic query atoms: A any atom but H, Q any hetero atom, M metal, X halogen, each with an H
 * variant that also takes hydrogen, and G1..G18 an element of that periodic group.
 */
public enum GenericQueryAtom {
    A, AH, Q, QH, M, MH, X, XH,
    G1, G2, G3, G4, G5, G6, G7, G8, G9, G10, G11, G12, G13, G14, G15, G16, G17, G18;

    /**
     * Decides whether the element of the given atomic number is one of the atoms this generic
     * atom stands for.
     */
    public boolean isRepresentedAtomType(int atno) {
        switch (this) {
        case A:
            return atno != PeriodicSystem.H;
        case AH:
            return true;
        case Q:
            return atno != PeriodicSystem.C && atno != PeriodicSystem.H;
        case QH:
            return atno != PeriodicSystem.C;
        case M:
            return PeriodicSystem.isMetal(atno);
        case MH:
            return PeriodicSystem.isMetal(atno) || atno == PeriodicSystem.H;
        case X:
            return PeriodicSystem.isHalogen(atno);
        case XH:
            return PeriodicSystem.isHalogen(atno) || atno == PeriodicSystem.H;
        default:
            // G1 maps to group 1 and G18 to group 18, e.g. G14 takes carbon, since
            // periodicGroup(6) is 14.
            return periodicGroup(atno) == ordinal() - G1.ordinal() + 1;
        }
    }

    /** The periodic group 1..18 of an element; lanthanides and actinides count as group 3. */
    static int periodicGroup(int atno) {
        // H and He come first because the eight-step cycle below starts at Li (3).
        if (atno == 1) {
            return 1;
        }
        if (atno == 2) {
            return 18;
        }
        if (atno <= 18) {
            // periods 2 and 3: groups 1, 2, then 13..18
            int offset = (atno - 3) % 8;
            return offset < 2 ? offset + 1 : offset + 11;
        }
        if (atno <= 54) {
            // Periods 4 and 5 fill all 18 groups in order, e.g. Fe (26): (26 - 19) % 18 + 1 = 8.
            return (atno - 19) % 18 + 1;
        }
        // periods 6 and 7, with the f block in group 3
        int offset = atno <= 86 ? atno - 55 : atno - 87;
        // La (57) is offset 2 and Lu (71) offset 16, both group 3; Hf (72) is offset 17, so group
        // 4; Rn (86) is offset 31, so group 18.
        return offset < 2 ? offset + 1 : offset <= 16 ? 3 : offset - 13;
    }
}
