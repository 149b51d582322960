/*
 * Filter hook that finds the content server's EM integration MBean and, through that MBean's class
 * loader, calls setStartTimeAsZero on the RegisterCSBeans copy that loader holds. After that,
 * getUpTime in that copy reports 0. Errors are printed and the filter always returns 0.
 */
package telderel;

import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

import java.lang.reflect.Method;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.as.jmx.framework.PortableMBeanFactory;

public class SetServerTimeZeroFilter implements FilterImplementor {
    public SetServerTimeZeroFilter() {
    }

    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException,
                                                                                      ServiceException {
        boolean isHostedInAppServer = EnvUtils.isHostedInAppServer();
        PortableMBeanFactory portableMBeanFactory = null;
        MBeanServer runtimeMBeanServer = null;
        // A failure here is only printed; the hosted block below still runs with whatever was
        // obtained.
        try {
            portableMBeanFactory = new PortableMBeanFactory();
            runtimeMBeanServer = portableMBeanFactory.getMBeanServer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (isHostedInAppServer) {
            try {
                // This name has no name key. It is translated only so that its Application key can
                // be read, and that value then becomes the name key of the MBean looked up below.
                ObjectName oname =
                    portableMBeanFactory.translateObjectNameToGlobalNameSpace(new ObjectName(

                                                                                             "EMDomain:type=EMIntegration,EMTargetType=oracle_ucm"));
                String appname = oname.getKeyProperty("Application");

                ObjectName name =
                    portableMBeanFactory.translateObjectNameToGlobalNameSpace(new ObjectName("EMDomain:name=" +
                                                                                             appname +
                                                                                             ",type=EMIntegration,EMTargetType=oracle_ucm"));
                boolean foundIt = runtimeMBeanServer.isRegistered(name);

                if (foundIt) {
                    // Loading through the existing MBean's loader reaches the static m_start held
                    // there, not the copy in this filter's own loader.
                    ClassLoader oldCustomLoader = runtimeMBeanServer.getClassLoaderFor(name);
                    Class __registerClass = oldCustomLoader.loadClass("telderel.RegisterCSBeans");
                    Object __registerClassObj = __registerClass.newInstance();
                    Method __setServerTimeZeroMethod =
                        __registerClass.getMethod("setStartTimeAsZero");
                    __setServerTimeZeroMethod.invoke(__registerClassObj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return 0;
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 77220 $";
    }
}
