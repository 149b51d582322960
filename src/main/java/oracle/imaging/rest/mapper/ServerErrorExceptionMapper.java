/*
 * Maps the JAX-RS ServerErrorException family (5xx) to an error body. Status 500 and status 503
 * each get their own type, localized title and status, and every other server error status falls
 * back to the inherited getBaseErrorDetail. toResponse passes the exception to the inherited
 * _toResponse.
 */
package oracle.imaging.rest.mapper;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.model.ErrorDetail;
import oracle.imaging.session.SessionContext;

@Provider
public class ServerErrorExceptionMapper extends AbstractExceptionMapper<ServerErrorException> {

    @Override
    protected ErrorDetail getBaseErrorDetail(ServerErrorException exception) {
        // A class test alone would miss a plain ServerErrorException built with status 500 or 503,
        // so the status in the exception's attached Response is checked too, and the null test
        // guards that lookup. For example, new ServerErrorException(503) is not a
        // ServiceUnavailableException but still gets the 503 body.
        Response response = exception.getResponse();
        if (exception instanceof InternalServerErrorException
                || (response != null && response.getStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode())) {
            return new ErrorDetail().setType(ErrorMessageTypes.INTERNAL_SERVER_ERROR_TYPE)
                    .setTitle(ApiMessages.getMessage(SessionContext.getUserLocale(), "INTERNAL_SERVER_ERROR_TITLE"))
                    .setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
        else if (exception instanceof ServiceUnavailableException
                || (response != null && response.getStatus() == Response.Status.SERVICE_UNAVAILABLE.getStatusCode())) {
            return new ErrorDetail().setType(ErrorMessageTypes.SERVICE_UNAVAILABLE_TYPE)
                    .setTitle(ApiMessages.getMessage(SessionContext.getUserLocale(), "SERVICE_UNAVAILABLE_TITLE"))
                    .setStatus(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
        }

        return super.getBaseErrorDetail(exception);
    }

    @Override
    public Response toResponse(ServerErrorException exception) {
        return _toResponse(exception);
    }
}
