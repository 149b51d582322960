/*
 * An error status the content server answered a request with: its code, message and the server's
 * stack text.
 */
package oracle.imaging.repository.ucm;

public class UcmException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final String serverStackTrace;

    public UcmException(int statusCode, String statusMessage, String serverStackTrace) {
        super(statusMessage);
        this.statusCode = statusCode;
        this.serverStackTrace = serverStackTrace;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getServerStackTrace() {
        return serverStackTrace;
    }
}
