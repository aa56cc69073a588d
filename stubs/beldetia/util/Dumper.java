/*
 * Stand-in for the toolkit's debug text helper (beldetia.util), which no registry serves.
 */
package beldetia.util;

import java.util.Arrays;

public final class Dumper {
    private Dumper() {
    }

    /** The rows of the array as text, such as [[1, 2], [3]]. */
    public static String dumpIntIntArray(int[][] array) {
        return Arrays.deepToString(array);
    }
}
