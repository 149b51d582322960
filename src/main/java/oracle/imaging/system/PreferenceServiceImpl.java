/*
 * Implements the preference service: system preferences by context and the input agent's input
 * directories, both kept by the imaging system (SystemManager, IpmSystemConfig), and the preferences
 * of the session's user by context. Anyone in a session may read them; only an imaging administrator
 * changes the system's. Every operation is wrapped in enterServiceOperation and
 * exitServiceOperation, with the exit in a finally block.
 */
package oracle.imaging.system;

import javax.xml.ws.WebServiceContext;

import oracle.imaging.BaseServiceImpl;
import oracle.imaging.ImagingException;
import oracle.imaging.PreferenceService;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.security.opss.IdentityManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;

public class PreferenceServiceImpl extends BaseServiceImpl implements PreferenceService {

    private SystemManager sysMgr = new SystemManager();

    public PreferenceServiceImpl() {
        super();
    }

    public PreferenceServiceImpl(WebServiceContext wsContext) {
        super(wsContext);
    }

    public PreferenceServiceImpl(SessionData sessionData) {
        super(sessionData);
    }

    /** Refuses the change of a system setting unless the session's user administers the system. */
    private void checkAdministrator() throws ImagingException {
        if (!IdentityManager.currentUserIsAdmin()) {
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[0]);
        }
    }

    public void setSystemPreference(String context, String preference) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("setSystemPreference");
        try {
            checkAdministrator();
            sysMgr.setSystemPreference(context, preference);
        }
        finally { exitServiceOperation(logPoint); }
    }

    public String getSystemPreference(String context) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("getSystemPreference");
        try {
            return sysMgr.getSystemPreference(context);
        }
        finally { exitServiceOperation(logPoint); }
    }

    public void setInputDirectories(String[] directories) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("setInputDirectories");
        try {
            checkAdministrator();
            new IpmSystemConfig().setInputDirectories(directories == null ? new String[0] : directories);
        }
        finally { exitServiceOperation(logPoint); }
    }

    public String[] getInputDirectories() throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("getInputDirectories");
        try {
            return new IpmSystemConfig().getInputDirectories();
        }
        finally { exitServiceOperation(logPoint); }
    }

    public void setUserPreference(String context, String preferences) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("setUserPreference");
        try {
            sysMgr.setUserPreference(SessionContext.getSessionData().getUser().getName(), context, preferences);
        }
        finally { exitServiceOperation(logPoint); }
    }

    public String getUserPreference(String context) throws ImagingException {
        TimingLogPoint logPoint = enterServiceOperation("getUserPreference");
        try {
            return sysMgr.getUserPreference(SessionContext.getSessionData().getUser().getName(), context);
        }
        finally { exitServiceOperation(logPoint); }
    }
}
