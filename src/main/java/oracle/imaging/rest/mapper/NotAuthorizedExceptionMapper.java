/*
 * Turns a JAX-RS NotAuthorizedException into a 401 error body holding the unauthorized type, a
 * title looked up for the session user's locale, and status 401. No detail is set, so the
 * exception's message is not copied into this ErrorDetail; toResponse defers to the inherited
 * _toResponse.
 */
package oracle.imaging.rest.mapper;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.model.ErrorDetail;
import oracle.imaging.session.SessionContext;

@Provider
public class NotAuthorizedExceptionMapper extends AbstractExceptionMapper<NotAuthorizedException> {

    @Override
    protected ErrorDetail getBaseErrorDetail(NotAuthorizedException exception) {
        return new ErrorDetail()
                .setType(ErrorMessageTypes.UNAUTHORIZED_TYPE)
                .setTitle(ApiMessages.getMessage(SessionContext.getUserLocale(), "UNAUTHORIZED_TITLE"))
                .setStatus(Response.Status.UNAUTHORIZED.getStatusCode());
    }

    @Override
    public Response toResponse(NotAuthorizedException exception) {
        return _toResponse(exception);
    }
}
