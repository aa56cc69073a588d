/*
 * Stand-in for the toolkit's command-line argument error (beldetia.util), which no registry
 * serves.
 */
package beldetia.util;

public class ArgumentException extends Exception {
    public ArgumentException(String message) {
        super(message);
    }
}
