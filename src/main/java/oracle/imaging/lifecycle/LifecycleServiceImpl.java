/*
 * Implements the lifecycle service: the volumes, the default volume and the retention policies of
 * one repository, each asked of the repository manager of the repository's connection (an unknown
 * connection is refused by RepositoryManagerFactory). Every operation is wrapped in
 * enterServiceOperation and exitServiceOperation, with the exit in a finally block.
 */
package oracle.imaging.lifecycle;

import java.util.List;

import javax.xml.ws.WebServiceContext;

import oracle.imaging.BaseServiceImpl;
import oracle.imaging.ImagingException;
import oracle.imaging.LifecycleService;
import oracle.imaging.NameId;
import oracle.imaging.Volume;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionData;

public class LifecycleServiceImpl extends BaseServiceImpl implements LifecycleService {

    public LifecycleServiceImpl() {
        super();
    }

    public LifecycleServiceImpl(WebServiceContext wsContext) {
        super(wsContext);
    }

    public LifecycleServiceImpl(SessionData sessionData) {
        super(sessionData);
    }

    public List<Volume> listVolumes(NameId repositoryNameId) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("listVolumes");
        try {
            return RepositoryManagerFactory.getInstance(repositoryNameId).listVolumes();
        }
        finally { exitServiceOperation(logPoint); }
    }

    public Volume getDefaultVolume(NameId repositoryNameId) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("getDefaultVolume");
        try {
            return RepositoryManagerFactory.getInstance(repositoryNameId).getDefaultVolume();
        }
        finally { exitServiceOperation(logPoint); }
    }

    public List<String> listRetentionPolicies(NameId repositoryNameId) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("listRetentionPolicies");
        try {
            return RepositoryManagerFactory.getInstance(repositoryNameId).listRetentionPolicies();
        }
        finally { exitServiceOperation(logPoint); }
    }
}
