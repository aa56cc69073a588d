package beldetia.sss.screen.util;

/**
 * Finds the generic query atom that an atom symbol names.
 */
public class GenericQueryAtomHandler {

    /**
     * The generic query atom of the symbol (A, AH, Q, QH, M, MH, X, XH, G1..G18), or null for any
     * other symbol.
     */
    public static GenericQueryAtom fromSymbol(String symbol) {
        // Enum.valueOf throws NullPointerException on a null name, so null is answered here.
        if (symbol == null) {
            return null;
        }
        try {
            // The match is exact and case-sensitive, so "a" or " A" gives null.
            return GenericQueryAtom.valueOf(symbol);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
