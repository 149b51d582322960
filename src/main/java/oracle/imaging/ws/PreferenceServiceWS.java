/*
 * Exposes the preference service as a SOAP endpoint. Every operation forwards its arguments
 * unchanged to one PreferenceServiceImpl, built from the inherited wsContext after injection, which
 * finds the caller's session where login left it; as in the login service, each call clears the
 * SessionContext thread-local in a finally block.
 */
package oracle.imaging.ws;

import javax.annotation.PostConstruct;
import javax.jws.WebService;

import oracle.imaging.ImagingException;
import oracle.imaging.PreferenceService;
import oracle.imaging.session.SessionContext;
import oracle.imaging.system.PreferenceServiceImpl;

@WebService(serviceName = "PreferenceService", portName = "PreferenceServicePort", endpointInterface = "oracle.imaging.PreferenceService")
public class PreferenceServiceWS extends BaseWebService implements PreferenceService {

    private PreferenceServiceImpl service;

    @PostConstruct
    public void postConstruct() {
        service = new PreferenceServiceImpl(wsContext);
    }

    @Override
    public void setSystemPreference(String context, String preference) throws ImagingException {
        try {
            service.setSystemPreference(context, preference);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public String getSystemPreference(String context) throws ImagingException {
        try {
            return service.getSystemPreference(context);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public void setInputDirectories(String[] directories) throws ImagingException {
        try {
            service.setInputDirectories(directories);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public String[] getInputDirectories() throws ImagingException {
        try {
            return service.getInputDirectories();
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public void setUserPreference(String context, String preferences) throws ImagingException {
        try {
            service.setUserPreference(context, preferences);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public String getUserPreference(String context) throws ImagingException {
        try {
            return service.getUserPreference(context);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }
}
