/*
 * An imaging service failure that the REST mapper answers with HTTP 412.
 */
package oracle.imaging.rest.servlet.services;

public class PreconditionFailedException extends ImagingServiceException {
	private static final long serialVersionUID = 1L;
}
