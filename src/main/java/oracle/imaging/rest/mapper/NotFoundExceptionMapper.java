/*
 * Turns a JAX-RS NotFoundException, such as the one the runtime raises when no resource matches a
 * request path, into a 404 error body with a localized title. The body is built by
 * getBaseErrorDetail and returned through the inherited _toResponse.
 */
package oracle.imaging.rest.mapper;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.model.ErrorDetail;
import oracle.imaging.session.SessionContext;

@Provider
public class NotFoundExceptionMapper extends AbstractExceptionMapper<NotFoundException> {

    @Override
    protected ErrorDetail getBaseErrorDetail(NotFoundException exception) {
        return new ErrorDetail()
                .setType(ErrorMessageTypes.NOT_FOUND_TYPE)
                .setTitle(ApiMessages.getMessage(SessionContext.getUserLocale(), "NOT_FOUND_TITLE"))
                .setStatus(Response.Status.NOT_FOUND.getStatusCode());
    }

    @Override
    public Response toResponse(NotFoundException exception) {
        return _toResponse(exception);
    }
}
