/*
 * MXBean that describes one content server instance to Enterprise Manager. It reports a display
 * name, the object name of the hosting server on WebLogic or WebSphere, and a small map of version
 * properties. RegisterCSBeans creates it with the visible name and registers it under the EMDomain
 * name.
 */
package telderel;

import zendatra.common.VersionInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import oracle.as.jmx.framework.PortableMBeanFactory;
import oracle.jrf.PortabilityLayerException;
import oracle.jrf.ServerPlatformSupport;
import oracle.jrf.ServerPlatformSupportFactory;

public class UCMDomain implements J2EEComponentMXBean {
    /**
     * Helper class that will provide information about the container.
     */
    private ServerPlatformSupport helper = null;
    
    /**
     * Display name supplied by RegisterCSBeans and returned unchanged by getName.
     */
    private String name;

    /**
     * If the platform helper cannot be obtained, the PortabilityLayerException is wrapped in a
     * RuntimeException and the object is not created.
     */
    UCMDomain(String name) {
        try {
            helper = ServerPlatformSupportFactory.getInstance();
            this.name = name;
        } catch (PortabilityLayerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getName() throws Exception {
        return name;
    }

    /**
     * Unique name of the parent managed object. If there is no parent
     * (i.e. this is the highest level resource in the managed system)
     * then null will be returned.
     *
     * @return the ObjectName of the hosting server, or null
     * @throws Exception if the server MBean lookup fails
     */
    @Override
    public ObjectName getParent() throws Exception {
        /** if weblogic or websphere then return the server object name else null */

        String platformName = helper.getPlatformName();

        /* For WebLogic  */
        if ("weblogic".equals(platformName)) {
            String serverName = null;

            // Only a malformed name maps to null; a failed JNDI lookup or attribute read is thrown
            // to the caller. For a server named server1 the result is
            // com.bea:Name=server1,Location=server1,Type=Server.
            try {
                ObjectName obj =
                    new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
                InitialContext ctx = new InitialContext();
                MBeanServer mbeanServer =
                    (MBeanServer)ctx.lookup("java:comp/jmx/runtime");

                serverName = (String)mbeanServer.getAttribute(obj, "ServerName");
                return new ObjectName("com.bea:Name=" + serverName + ",Location=" +
                                      serverName + ",Type=Server");
            } catch (MalformedObjectNameException e) {
                /* In case the Object name cannot be formed */
                return null;
            }

            /* For Websphere */
        } else if ("websphere".equals(platformName)) {
            String websphereServerName = null;
            String currServerName = null;
            ObjectName parent = null;
            String objectNameQuery = "*:j2eeType=J2EEServer,*";
            String objectKey = "name";
            PortableMBeanFactory portableMBeanFactory = new PortableMBeanFactory();
            MBeanServer runtimeMBeanServer =
                portableMBeanFactory.getMBeanServer();

            // Queries every J2EEServer MBean and returns the first whose name key equals the
            // helper's server name. An empty result, or no match, gives null.
            Set<ObjectName> serverMBeans =
                runtimeMBeanServer.queryNames(new ObjectName(objectNameQuery),
                                              null);
            //If no objects return
            if (serverMBeans == null || serverMBeans.size() == 0) {
                return null;
            }
            websphereServerName = helper.getServerName();
            Iterator<ObjectName> serverIt = serverMBeans.iterator();
            while (serverIt.hasNext()) {
                parent = serverIt.next();

                currServerName = parent.getKeyProperty(objectKey);
                if (currServerName != null &&
                    currServerName.equals(websphereServerName)) {
                    return parent;
                }
            }
        } else {
            return null;
        }
        return null;
    }

    @Override
    public Map<String, String> getEMInstanceProperties() throws Exception {
        // Holds two entries: a fixed version literal and the content server version from
        // getCSVersion.
        Map<String, String> emProps = new HashMap<String, String>(2);
        emProps.put("version", "19.1.0.0.0");
        emProps.put("CSVersion", getCSVersion());
        return emProps;
    }

    /**
     * Joins the product version and the build info: for example, 12.2 and 1234 give 12.2(Build:
     * 1234).
     */
    private String getCSVersion() {
        String prodver = VersionInfo.getProductVersion();
        String prodverinfo = VersionInfo.getProductVersionInfo();

        return prodver + "(Build: " + prodverinfo + ")";
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 164030 $";
    }
}
