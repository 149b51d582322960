/*
 * Catch-all mapper for any Throwable: JAX-RS uses it only when no mapper for a closer exception
 * type is registered, and it reports a 500 error with a localized title.
 */
package oracle.imaging.rest.mapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.model.ErrorDetail;
import oracle.imaging.session.SessionContext;

@Provider
public class UnhandledExceptionMapper extends AbstractExceptionMapper<Throwable> {

    @Override
    protected ErrorDetail getBaseErrorDetail(Throwable exception) {
        // The exception's own message, which may be null, is put in the detail field.
        ErrorDetail error = new ErrorDetail().setType(ErrorMessageTypes.INTERNAL_SERVER_ERROR_TYPE)
                .setTitle(ApiMessages.getMessage(SessionContext.getUserLocale(), "INTERNAL_SERVER_ERROR_TITLE"))
                .setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()).setDetail(exception.getMessage());
        return error;
    }

    @Override
    public Response toResponse(Throwable exception) {
        return _toResponse(exception);
    }
}
