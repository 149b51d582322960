/*
 * Maps ImagingServiceRuntimeException to a response through the inherited _toResponse; with no
 * getBaseErrorDetail override here, the error body comes from the inherited default.
 */
package oracle.imaging.rest.mapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import oracle.imaging.rest.servlet.services.ImagingServiceRuntimeException;

@Provider
public class ImagingServiceRuntimeExceptionMapper extends AbstractExceptionMapper<ImagingServiceRuntimeException> {

    @Override
    public Response toResponse(ImagingServiceRuntimeException exception) {
        return _toResponse(exception);
    }
}
