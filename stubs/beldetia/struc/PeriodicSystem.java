/*
 * Stand-in for the toolkit's periodic table (beldetia.struc), which no registry serves: element
 * symbols and the halogen and metal classes of the elements 1..109.
 */
package beldetia.struc;

public final class PeriodicSystem {
    public static final int H = 1;
    public static final int C = 6;
    public static final int N = 7;
    public static final int O = 8;

    private static final String[] SYMBOLS = {
        "", "H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne",
        "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar", "K", "Ca",
        "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn",
        "Ga", "Ge", "As", "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr",
        "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In", "Sn",
        "Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd",
        "Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb",
        "Lu", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg",
        "Tl", "Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra", "Ac", "Th",
        "Pa", "U", "Np", "Pu", "Am", "Cm", "Bk", "Cf", "Es", "Fm",
        "Md", "No", "Lr", "Rf", "Db", "Sg", "Bh", "Hs", "Mt"
    };

    private PeriodicSystem() {
    }

    public static String getSymbol(int z) {
        return (z >= 1 && z < SYMBOLS.length) ? SYMBOLS[z] : null;
    }

    public static boolean isHalogen(int z) {
        return z == 9 || z == 17 || z == 35 || z == 53 || z == 85;
    }

    /**
     * The metals of the generic atom M: alkali and alkaline earth metals, transition metals,
     * lanthanides, actinides, the poor metals, Ge, Sb and Po.
     */
    public static boolean isMetal(int z) {
        switch (z) {
        case 3: case 4: case 11: case 12: case 13: case 19: case 20:
        case 31: case 32: case 37: case 38: case 49: case 50: case 51:
        case 55: case 56: case 81: case 82: case 83: case 84: case 87: case 88:
            return true;
        default:
            // transition metals, lanthanides and actinides
            return (z >= 21 && z <= 30) || (z >= 39 && z <= 48) || (z >= 57 && z <= 80)
                    || (z >= 89 && z <= 109);
        }
    }
}
