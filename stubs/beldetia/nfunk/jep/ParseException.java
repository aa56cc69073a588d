/*
 * Stand-in for the expression parser's exception (beldetia.nfunk.jep), which no registry serves:
 * a filter expression that cannot be compiled or evaluated.
 */
package beldetia.nfunk.jep;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
