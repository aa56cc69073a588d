/*
 * Stand-in for the toolkit's format error (beldetia.formats), which no registry serves: a text
 * that is not a molecule in a format that can be read.
 */
package beldetia.formats;

import java.io.IOException;

public class MolFormatException extends IOException {
    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
