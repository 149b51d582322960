/*
 * Turns an exception and its chain of causes into one ErrorDetail tree and wraps that tree in a
 * JAX-RS response. getBaseErrorDetail sets the top entry's type, localized title and status, which
 * default to 500, and subclasses override it. pouplate then fills in the details and nests one
 * entry per cause, and _toResponse uses the top entry's status for the response.
 */
package oracle.imaging.rest.mapper;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import oracle.imaging.resources.ApiMessages;
import oracle.imaging.rest.model.ErrorDetail;
import oracle.imaging.session.SessionContext;

public abstract class AbstractExceptionMapper<E extends Throwable>
  implements ExceptionMapper<E>, ErrorDetailMapper<E> {
  protected AbstractExceptionMapper() {
    super();
  }

  @Override
  public ErrorDetail getErrorDetail(E exception) {
    return pouplate(getBaseErrorDetail(exception), exception);
  }

  protected ErrorDetail getBaseErrorDetail(E exception) {
    return new ErrorDetail().setType("https://www.w3.org/Protocols/rfc2616/rfc2616-sec10.html#sec10.5.1")
                            .setTitle(ApiMessages.getMessage(SessionContext.getUserLocale(),
                                                             "INTERNAL_SERVER_ERROR_TITLE"))
                            .setStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
  }

  protected ErrorDetail getCauseErrorDetail(Throwable cause) {
    ErrorDetail error =
      new ErrorDetail().setType(toUrn(cause.getClass()))
                       .setTitle(ApiMessages.getMessage(SessionContext.getUserLocale(), "CAUSED_BY_TITLE",
                                                        new Object[] { toTitle(cause.getClass()) }));
    // Only web application exceptions carry an HTTP status; any other cause leaves the status
    // unset.
    if (cause instanceof WebApplicationException) {
      error.setStatus(((WebApplicationException) cause).getResponse().getStatus());
    }
    return error;
  }

  /**
   * Fills the detail only when it is blank, deleting CR and LF so that "a\nb" becomes "ab". It
   * then recurses on the cause, so a chain A→B→C yields A holding B holding C.
   */
  protected ErrorDetail pouplate(ErrorDetail error, Throwable throwable) {
    if (error.getDetail() == null || error.getDetail().trim().length() == 0) {
      String detail = throwable.getMessage();
      if (detail != null) {
        error.setDetail(detail.replace("\n", "").replace("\r", ""));
      }
    }

    Throwable cause = throwable.getCause();
    if (cause != null) {
      error.addErrorDetail(pouplate(getCauseErrorDetail(cause), cause));
    }

    return error;
  }

  protected Response _toResponse(E ex) {
    ErrorDetail error = pouplate(getBaseErrorDetail(ex), ex);
    return Response.status(error.getStatus())
                   .entity(error)
                   .build();
  }

  /**
   * For example, IllegalStateException gives urn:java:class:java.lang.IllegalStateException.
   */
  protected static String toUrn(Class<?> clazz) {
    return "urn:java:class:" + clazz.getName();
  }

  protected static String toTitle(Class<?> clazz) {
    return clazz.getName();
  }
}
