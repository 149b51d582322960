/*
 * Turns any Jackson JsonProcessingException not handled by a mapper for a closer subtype into a
 * 400 error body with a localized bad-request title, built by getBaseErrorDetail and returned
 * through the inherited _toResponse.
 */
package oracle.imaging.rest.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;

import javax.ws.rs.core.Response;

import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.model.ErrorDetail;
import oracle.imaging.session.SessionContext;

public class JsonProcessingExceptionMapper extends AbstractExceptionMapper<JsonProcessingException> {

    @Override
    protected ErrorDetail getBaseErrorDetail(JsonProcessingException exception) {
        // The body matches the parse and mapping cases: 400 type and status, with
        // getOriginalMessage as the detail so that no location suffix is included.
        ErrorDetail error = new ErrorDetail().setType(ErrorMessageTypes.BAD_REQUEST_TYPE)
                .setTitle(ApiMessages.getMessage(SessionContext.getUserLocale(), "BAD_REQUEST_TITLE"))
                .setStatus(Response.Status.BAD_REQUEST.getStatusCode()).setDetail(exception.getOriginalMessage());
        return error;
    }

    @Override
    public Response toResponse(JsonProcessingException exception) {
        return _toResponse(exception);
    }
}
