/*
 * Turns a JAX-RS ForbiddenException into a 403 error body: getBaseErrorDetail builds the
 * ErrorDetail with the forbidden type, a title looked up for the session user's locale, and status
 * 403, and toResponse hands the exception to the inherited _toResponse.
 */
package oracle.imaging.rest.mapper;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.model.ErrorDetail;
import oracle.imaging.session.SessionContext;

@Provider
public class ForbiddenExceptionMapper extends AbstractExceptionMapper<ForbiddenException> {

    @Override
    protected ErrorDetail getBaseErrorDetail(ForbiddenException exception) {
        return new ErrorDetail()
                .setType(ErrorMessageTypes.FORBIDDEN_TYPE)
                .setTitle(ApiMessages.getMessage(SessionContext.getUserLocale(), "FORBIDDEN_TITLE"))
                .setStatus(Response.Status.FORBIDDEN.getStatusCode());
    }

    @Override
    public Response toResponse(ForbiddenException exception) {
        return _toResponse(exception);
    }
}
