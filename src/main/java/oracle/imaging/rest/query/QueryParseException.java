/*
 * A REST query's text that the query grammar does not accept; the message says where and why.
 */
package oracle.imaging.rest.query;

public class QueryParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public QueryParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
