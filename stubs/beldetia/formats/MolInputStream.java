/*
 * Stand-in for the toolkit's molecule input stream (beldetia.formats), which no registry serves:
 * the stream a MolImporter reads molecules from.
 */
package beldetia.formats;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class MolInputStream extends BufferedInputStream {
    public MolInputStream(InputStream in) {
        super(in);
    }
}
