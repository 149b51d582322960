/*
 * Maps the service layer's ImagingServiceException, including its conflict and precondition-failed
 * forms, to an error body for the REST response. getBaseErrorDetail picks the type, the localized
 * title and the status from the exception's runtime class, and toResponse passes the exception to
 * the inherited _toResponse.
 */
package oracle.imaging.rest.mapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.model.ErrorDetail;
import oracle.imaging.rest.servlet.services.ConflictException;
import oracle.imaging.rest.servlet.services.ImagingServiceException;
import oracle.imaging.rest.servlet.services.PreconditionFailedException;
import oracle.imaging.session.SessionContext;

@Provider
public class ImagingServiceExceptionMapper extends AbstractExceptionMapper<ImagingServiceException> {

    @Override
    protected ErrorDetail getBaseErrorDetail(ImagingServiceException exception) {
        // The instanceof tests run in order, conflict first, so the first test that matches
        // decides the status: ConflictException gives 409 and PreconditionFailedException gives
        // 412.
        if (exception instanceof ConflictException) {
            return new ErrorDetail()
                    .setType(ErrorMessageTypes.CONFLICT_TYPE)
                    .setTitle(ApiMessages.getMessage(SessionContext.getUserLocale(), "CONFLICT_TITLE"))
                    .setStatus(Response.Status.CONFLICT.getStatusCode());
        } else if (exception instanceof PreconditionFailedException) {
            return new ErrorDetail()
                    .setType(ErrorMessageTypes.PRECONDITION_FAILED_TYPE)
                    .setTitle(ApiMessages.getMessage(SessionContext.getUserLocale(), "PRECONDITION_FAILED_TITLE"))
                    .setStatus(Response.Status.PRECONDITION_FAILED.getStatusCode());
        }
        else {
            // Any ImagingServiceException that is neither a ConflictException nor a
            // PreconditionFailedException is reported as a 500 internal server error, and no
            // detail text is set.
            return new ErrorDetail()
                    .setType(ErrorMessageTypes.INTERNAL_SERVER_ERROR_TYPE)
                    .setTitle(ApiMessages.getMessage(SessionContext.getUserLocale(), "INTERNAL_SERVER_ERROR_TITLE"))
                    .setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
    }

    @Override
    public Response toResponse(ImagingServiceException exception) {
        return _toResponse(exception);
    }
}
