/*
 * An imaging service failure that the REST mapper answers with HTTP 409.
 */
package oracle.imaging.rest.servlet.services;

public class ConflictException extends ImagingServiceException {
	private static final long serialVersionUID = 1L;
}
