/*
 * Filter hook that runs only when hosted in an application server. It reads the mbeans.xml of the
 * CSConfig component and destroys each config object, and its MBean, that the file describes,
 * using the same helper set that RegisterCSBeans uses for creation.
 */
package telderel;

import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.ComponentLoader;
import zendatra.shared.FilterImplementor;

import java.io.File;
import java.util.Set;

import oracle.as.jmx.framework.PortableMBeanFactory;
import oracle.as.jmx.framework.util.MBeanLifeCycleHelper;

public class UnregisterMBeansFilter implements FilterImplementor {
    public UnregisterMBeansFilter() {
    }

    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException,
                                                                                      ServiceException {
        boolean isHostedInAppServer = EnvUtils.isHostedInAppServer();
        PortableMBeanFactory portableMBeanFactory = null;
        if (isHostedInAppServer) {
            try {
                portableMBeanFactory = new PortableMBeanFactory();
                File mbeansxml =
                    new File(ComponentLoader.getComponentDir("CSConfig") + "/resources/mbeans.xml");
                Set<MBeanLifeCycleHelper> mbeanLifeCycleHelpers =
                    portableMBeanFactory.getConfigObjectMBeanAssociationInfo(mbeansxml);
                // A failure stops the loop at that entry; it is printed and the filter still
                // returns 0.
                for (MBeanLifeCycleHelper mbeanLifeCycleHelper : mbeanLifeCycleHelpers) {
                    mbeanLifeCycleHelper.destroyConfigObjectAndAssociatedMBean();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 71117 $";
    }
}
