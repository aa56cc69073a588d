package beldetia.sss.search;

/**
 * A search that cannot go on: a bad query or option combination, a failure of a helper, or a
 * search that ran past its time limit.
 */
public class SearchException extends Exception {
    /**
     * Exception is Serializable.
     */
    private static final long serialVersionUID = 1L;

    public SearchException(String message) {
        super(message);
    }

    public SearchException(Throwable cause) {
        super(cause);
    }

    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
