/*
 * Unchecked counterpart of ImagingServiceException with the same four constructors, so a message
 * and cause can be passed on without declaring them in throws clauses.
 */
package oracle.imaging.rest.servlet.services;

public class ImagingServiceRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ImagingServiceRuntimeException() {
        super();
    }

    public ImagingServiceRuntimeException(String message) {
        super(message);
    }

    public ImagingServiceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ImagingServiceRuntimeException(Throwable cause) {
        super(cause);
    }
}
