/*
 * Maps a JAX-RS BadRequestException to a response whose top error entry has status 400 and a
 * localized bad-request title. Cause handling is reused from the parent class.
 */
package oracle.imaging.rest.mapper;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.model.ErrorDetail;
import oracle.imaging.session.SessionContext;

@Provider
public class BadRequestExceptionMapper extends AbstractExceptionMapper<BadRequestException> {

    @Override
    protected ErrorDetail getBaseErrorDetail(BadRequestException exception) {
         return new ErrorDetail()
                .setType("https://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.4.1")
                .setTitle(ApiMessages.getMessage(SessionContext.getUserLocale(), "BAD_REQUEST_TITLE"))
                .setStatus(Response.Status.BAD_REQUEST.getStatusCode());    
    }

    /**
     * The response status comes from getBaseErrorDetail, so it is always 400 here.
     */
    @Override
    public Response toResponse(BadRequestException exception) {
        return _toResponse(exception);
    }
    
}
