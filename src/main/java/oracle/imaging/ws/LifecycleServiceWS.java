/*
 * Exposes the lifecycle service as a SOAP endpoint. Every operation forwards its argument unchanged
 * to one LifecycleServiceImpl, built from the inherited wsContext after injection, which finds the
 * caller's session where login left it; as in the login service, each call clears the
 * SessionContext thread-local in a finally block.
 */
package oracle.imaging.ws;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.jws.WebService;

import oracle.imaging.ImagingException;
import oracle.imaging.LifecycleService;
import oracle.imaging.NameId;
import oracle.imaging.Volume;
import oracle.imaging.lifecycle.LifecycleServiceImpl;
import oracle.imaging.session.SessionContext;

@WebService(serviceName = "LifecycleService", portName = "LifecycleServicePort", endpointInterface = "oracle.imaging.LifecycleService")
public class LifecycleServiceWS extends BaseWebService implements LifecycleService {

    private LifecycleServiceImpl service;

    @PostConstruct
    public void postConstruct() {
        service = new LifecycleServiceImpl(wsContext);
    }

    @Override
    public List<Volume> listVolumes(NameId repositoryNameId) throws ImagingException {
        try {
            return service.listVolumes(repositoryNameId);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public Volume getDefaultVolume(NameId repositoryNameId) throws ImagingException {
        try {
            return service.getDefaultVolume(repositoryNameId);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }

    @Override
    public List<String> listRetentionPolicies(NameId repositoryNameId) throws ImagingException {
        try {
            return service.listRetentionPolicies(repositoryNameId);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
    }
}
