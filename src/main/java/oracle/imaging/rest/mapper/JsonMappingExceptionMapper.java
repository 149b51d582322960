/*
 * Turns a Jackson JsonMappingException, raised when JSON is well formed but does not fit the
 * target type, into a 400 error body with a localized bad-request title.
 */
package oracle.imaging.rest.mapper;

import com.fasterxml.jackson.databind.JsonMappingException;

import javax.ws.rs.core.Response;

import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.model.ErrorDetail;
import oracle.imaging.session.SessionContext;

public class JsonMappingExceptionMapper extends AbstractExceptionMapper<JsonMappingException> {

    @Override
    protected ErrorDetail getBaseErrorDetail(JsonMappingException exception) {
        // getOriginalMessage gives Jackson's message without the appended location text, so the
        // detail says what failed without the parser position.
        ErrorDetail error = new ErrorDetail().setType(ErrorMessageTypes.BAD_REQUEST_TYPE)
                .setTitle(ApiMessages.getMessage(SessionContext.getUserLocale(), "BAD_REQUEST_TITLE"))
                .setStatus(Response.Status.BAD_REQUEST.getStatusCode()).setDetail(exception.getOriginalMessage());
        return error;
    }

    @Override
    public Response toResponse(JsonMappingException exception) {
        return _toResponse(exception);
    }
}
