/*
 * Turns a JAX-RS ProcessingException into a 400 error body with a localized bad-request title,
 * built by getBaseErrorDetail and returned through the inherited _toResponse.
 */
package oracle.imaging.rest.mapper;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.model.ErrorDetail;
import oracle.imaging.session.SessionContext;

@Provider
public class ProcessingExceptionMapper extends AbstractExceptionMapper<ProcessingException> {

    @Override
    protected ErrorDetail getBaseErrorDetail(ProcessingException exception) {
        // Unlike the Jackson mappers, this one uses the exception's getMessage as the detail; when
        // that message is null, null is what gets passed to setDetail.
        ErrorDetail error = new ErrorDetail().setType(ErrorMessageTypes.BAD_REQUEST_TYPE)
                .setTitle(ApiMessages.getMessage(SessionContext.getUserLocale(), "BAD_REQUEST_TITLE"))
                .setStatus(Response.Status.BAD_REQUEST.getStatusCode()).setDetail(exception.getMessage());
        return error;
    }

    @Override
    public Response toResponse(ProcessingException exception) {
        return _toResponse(exception);
    }
}
