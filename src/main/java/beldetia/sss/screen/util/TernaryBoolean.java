/*
 * Three-valued logic over TRUE, FALSE and UNKNOWN, used by the screening classifiers for answers a
 * query structure may leave open. In the static operations, FALSE dominates and, TRUE dominates
 * or, and otherwise UNKNOWN propagates. The instance methods delegate to them, and their boolean
 * overloads go through valueOf.
 */
package beldetia.sss.screen.util;

public enum TernaryBoolean {
    TRUE, FALSE, UNKNOWN;

    /**
     * Overloads the enum's generated valueOf(String), mapping a plain boolean to TRUE or FALSE.
     */
    public static TernaryBoolean valueOf(boolean b) {
        return b ? TRUE : FALSE;
    }

    /**
     * Example: TRUE and UNKNOWN gives UNKNOWN, while FALSE and UNKNOWN gives FALSE.
     */
    public static TernaryBoolean and(TernaryBoolean a, TernaryBoolean b) {
        if (a == TRUE && b == TRUE) {
            return TRUE;
        }
        if (a == FALSE || b == FALSE) {
            return FALSE;
        }
        return UNKNOWN;
    }

    /**
     * Example: TRUE or UNKNOWN gives TRUE, while FALSE or UNKNOWN gives UNKNOWN.
     */
    public static TernaryBoolean or(TernaryBoolean a, TernaryBoolean b) {
        if (a == TRUE || b == TRUE) {
            return TRUE;
        }
        if (a == FALSE && b == FALSE) {
            return FALSE;
        }
        return UNKNOWN;
    }

    public static TernaryBoolean not(TernaryBoolean a) {
        // Switching on a null argument throws NullPointerException; UNKNOWN stays UNKNOWN.
        switch (a) {
        case TRUE:
            return FALSE;
        case FALSE:
            return TRUE;
        case UNKNOWN:
        default:
            return UNKNOWN;
        }
    }

    public TernaryBoolean and(TernaryBoolean b) {
        return and(this, b);
    }

    public TernaryBoolean or(TernaryBoolean b) {
        return or(this, b);
    }
    
    public TernaryBoolean and(boolean b) {
        return and(this, valueOf(b));
    }

    public TernaryBoolean or(boolean b) {
        return or(this, valueOf(b));
    }
    
    public TernaryBoolean not() {
        return not(this);
    }
}
