/*
 * Runs MCES.main with command-line arguments while capturing standard error, and checks which
 * error text each argument set produces.
 */
package beldetia.sss.search;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MCESTest {

    /** What the mcs program prints as errors for the given arguments. */
    private static String errors(String... args) {
        // System.err is swapped for a buffer and restored in finally, so later output goes to the
        // real stream even if main throws.
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            MCES.main(args);
        } finally {
            System.setErr(err);
        }
        return buf.toString();
    }

    @Test
    void mcsJobReadsItsArgumentsThenStopsAtTheLicenceCheck() {
        // A full argument set gets through parsing to the licence message. A missing -t stops at
        // the missing-target message without any licence error.
        String err = errors("-q", "C1CCCCC1", "-t", "CCC1CCCCC1", "-c", "b-", "c+", "-s", "3", "-l", "-m", "e");
        assertTrue(err.contains("LicenseException: No licence is installed for MCES"), err);
        err = errors("-q", "C1CCCCC1");
        assertTrue(err.contains("Missing target structure."), err);
        assertFalse(err.contains("LicenseException"), err);
        err = errors("-q", "C1CCCCC1", "-t", "CCC1CCCCC1", "-m", "slow");
        assertTrue(err.contains("Invalid flag 'slow' in --mode option"), err);
    }
}
