/*
 * Turns a content server service failure into the imaging error the callers see: TCM-00787 with
 * the server's status code and message kept in a UcmException.
 */
package oracle.imaging.repository.ucm;

import oracle.imaging.ImagingException;
import oracle.imaging.session.SessionContext;
import oracle.stellent.ridc.protocol.ServiceException;

public class UcmErrors {

    public static ImagingException convertRepositoryError(ServiceException e) {
        UcmException cause = new UcmException(e.getStatusCode(), e.getStatusMessage(), e.getBinder().getLocal("ErrorStackTrace"));
        cause.initCause(e);
        return new ImagingException(SessionContext.getUserLocale(), cause, "TCM-00787", new String[0]);
    }
}
