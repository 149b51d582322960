/*
 * Checked exception thrown by the resource handlers to wrap ImagingException and unexpected
 * failures, keeping the localized message and the original cause.
 */
package oracle.imaging.rest.servlet.services;

public class ImagingServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ImagingServiceException() {
        super();
    }

    public ImagingServiceException(String message) {
        super(message);
    }

    public ImagingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ImagingServiceException(Throwable cause) {
        super(cause);
    }
}
