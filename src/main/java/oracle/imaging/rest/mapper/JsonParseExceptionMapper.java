/*
 * Turns a Jackson JsonParseException, thrown on malformed JSON input, into a 400 error body.
 * Because JAX-RS picks the mapper whose type is closest to the thrown exception, this mapper takes
 * parse errors ahead of one for JsonProcessingException.
 */
package oracle.imaging.rest.mapper;

import com.fasterxml.jackson.core.JsonParseException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.model.ErrorDetail;
import oracle.imaging.session.SessionContext;

@Provider
public class JsonParseExceptionMapper extends AbstractExceptionMapper<JsonParseException> {

    @Override
    protected ErrorDetail getBaseErrorDetail(JsonParseException exception) {
        // The detail carries the raw parser message from getOriginalMessage, which leaves out the
        // location suffix.
        ErrorDetail error = new ErrorDetail().setType(ErrorMessageTypes.BAD_REQUEST_TYPE)
                .setTitle(ApiMessages.getMessage(SessionContext.getUserLocale(), "BAD_REQUEST_TITLE"))
                .setStatus(Response.Status.BAD_REQUEST.getStatusCode()).setDetail(exception.getOriginalMessage());
        return error;
    }

    @Override
    public Response toResponse(JsonParseException exception) {
        return _toResponse(exception);
    }
}
