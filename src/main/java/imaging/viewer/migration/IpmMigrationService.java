/*
 * A Service subclass whose handler setup adds the handlers registered under the name
 * IpmMigrationService after the standard ones.
 */
package imaging.viewer.migration;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.Service;

/**
 *  Base class for IPM migration services. Provides support for handler creation for a service.
 */
public class IpmMigrationService extends Service {

    @Override
    public void createHandlersForService()
            throws ServiceException, DataException {
        // The base handlers are created first, and the migration handlers are added on top of
        // them.
        super.createHandlersForService();
        createHandlers("IpmMigrationService");
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 124284 $";
    }
}
