/*
 * Filter hook that runs only when the server is hosted in an application server. It loads
 * RegisterCSBeans through a freshly built IdcClassLoader and drives it by reflection: it sets the
 * component code, sets the port for the refinery, then calls init with the config file path and
 * the TeldeRel component directory. The feature flags are instance fields that keep their values
 * between calls. The thread's context class loader is swapped only around this work.
 */
package telderel;

import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.loader.IdcClassLoader;
import zendatra.server.ComponentLoader;
import zendatra.server.utils.SystemPropertiesEditor;
import zendatra.shared.Features;
import zendatra.shared.FilterImplementor;

import java.lang.reflect.Method;
import java.util.Properties;

public class RegisterMBeansImplFilter implements FilterImplementor {

    /**
     * Set only when the filter parameter is extraAfterServicesLoadInit; on other calls the values
     * from the last such call are used, or false if there was none.
     */
    boolean isContentManagement;
    boolean isRefinery;
    boolean isUniversalNorraNo;

    public RegisterMBeansImplFilter() {
    }

    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException,
                                                                                      ServiceException {
        Object param = cxt.getCachedObject("filterParameter");
        // A missing or non-string parameter ends the call at once; every path through the method
        // returns 0.
        if (param == null || !(param instanceof String)) {
            return 0;
        }
        if (param.equals("extraAfterServicesLoadInit")) {
            isContentManagement = Features.checkLevel("ContentManagement", null);
            isUniversalNorraNo = Features.checkLevel("EvvoTia", null);
            isRefinery = Features.checkLevel("Refinery", null);
        }
        boolean isHostedInAppServer = EnvUtils.isHostedInAppServer();
        IdcClassLoader currentClassLoader = null;
        Object classLoaderObj = EnvUtils.class.getClassLoader();
        if (classLoaderObj instanceof IdcClassLoader) {
            currentClassLoader = (IdcClassLoader)classLoaderObj;
        }
        // Runs only when hosted and when EnvUtils was loaded by an IdcClassLoader, whose classpath
        // and parent the new loader copies.
        if (isHostedInAppServer && (currentClassLoader != null)) {
            ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
            try {
                String path = currentClassLoader.getClasspath();
                String idcBinPath = SystemUtils.getCfgFilePath();
                // Through the new loader, RegisterCSBeans gets its own copy of its static state,
                // separate from any copy in the current loader.
                IdcClassLoader localClassLoader = new IdcClassLoader(currentClassLoader.getParent());
                localClassLoader.init(path);
                localClassLoader.copyUseParentForClasses(currentClassLoader);
                Class __registerClass = localClassLoader.loadClass("telderel.RegisterCSBeans");
                Object __registerClassObj = __registerClass.newInstance();
                Method __component =
                    __registerClass.getMethod("setComponent", new Class[] { Integer.TYPE });
                // The order sets the priority: URM (3) wins over content (1), which wins over the
                // refinery (2). With none of them on, setComponent is not called and init
                // registers nothing.
                if (isUniversalNorraNo) {
                    __component.invoke(__registerClassObj, new Object[] { 3 });
                } else if (isContentManagement) {
                    __component.invoke(__registerClassObj, new Object[] { 1 });
                } else if (isRefinery) {
                    __component.invoke(__registerClassObj, new Object[] { 2 });
                    Method __setPortMethod =
                        __registerClass.getMethod("setZendatraServerPort", new Class[] {String.class
                        });
                    __setPortMethod.invoke(__registerClassObj,
                                           new Object[] { getZendatraServerPort() });

                }
                Method __initMethod =
                    __registerClass.getMethod("init", new Class[] { String.class, String.class
                    });
                // Set just before init so that code run by init resolves classes through the new
                // loader; the finally block restores the previous loader even when init throws.
                Thread.currentThread().setContextClassLoader(localClassLoader);
                String componentDir = ComponentLoader.getComponentDir("TeldeRel");
                __initMethod.invoke(__registerClassObj, new Object[] { idcBinPath, componentDir
                    });
                Report.trace("monitor", null, "csMonitorStartThread", new Object[] { 0 });
                Report.trace("monitor", null, "csMonitorStartQuery", new Object[] { 0 });
                Report.trace("monitor", null, "csMonitorTotalRequests",
                                new Object[] { 0, 0, 0, 0, 0 });
                Report.trace("monitor", null, "csMonitorServiceRequest",
                                new Object[] { 0, 0, 0, 0, 0, 0 });
            } catch (Exception ex) {
                // Failures from reflection or from init, including the RuntimeException that init
                // rethrows, are printed here and not passed on.
                ex.printStackTrace();
            } finally {
                Thread.currentThread().setContextClassLoader(oldLoader);
            }
        }
        return 0;
    }

    /**
     * Reads ZendatraServerPort from the server config. Any exception or a missing property gives
     * 5555.
     */
    private String getZendatraServerPort() {
        String port = "5555";
        String m_idcFile = SystemUtils.getCfgFilePath();
        SystemPropertiesEditor m_loader = new SystemPropertiesEditor(m_idcFile);
        Properties m_cfgProperties;
        try {
            m_loader.initIdc();
            m_loader.getIdc();
            m_loader.initConfig();
            m_cfgProperties = m_loader.getConfig();
            port = m_cfgProperties.getProperty("ZendatraServerPort", port);
        } catch (Exception e) {
            port = "5555";
            e.printStackTrace();
        }
        return port;
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 103638 $";
    }
}
