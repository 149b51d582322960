/*
 * Supplies the instance facts the IBREmIntegration interface asks for. These are a fixed name, a
 * parent server ObjectName found through the WebLogic runtime MBean server, and a property map
 * holding a version, the product build and the uptime. Uptime is measured from startTime, so every
 * call to getServerUptime, including the one inside getEMInstanceProperties, reads the clock
 * afresh.
 */
package telderel;

import zendatra.common.VersionInfo;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.jrf.ServerPlatformSupport;
import oracle.jrf.ServerPlatformSupportFactory;

/**
 * MBean implementation that exposes the IBR instance information to EM.
 */
public class IBREmIntegrationMBean implements IBREmIntegration
{

    /**
     * Static, so it is set once when the class is initialized, and uptime counts from then rather
     * than from the creation of an instance.
     */
    private static long startTime = System.currentTimeMillis();
    
    public IBREmIntegrationMBean()
    {
    }

    /**
     * Get the name for this instance.
     * @return the name for this instance
     */
    public String getName() throws Exception
    {
        return "IBR";
    }

    /**
     * Get the parent object name.
     *
     * @return the parent object name
     */
    public ObjectName getParent() throws Exception
    {

        String serverName = null;
        try
        {
            // A null name from getServerName means there is no parent, so null is returned; any
            // exception along the way is printed and also gives null.
            serverName = getServerName();
            if (serverName != null)
            {
                // For server name s the result is com.bea:Name=s,Location=s,Type=Server.
                return new ObjectName("com.bea:Name=" + serverName + ",Location=" + serverName + ",Type=Server");
            }
            else
            {
                return null;
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * Get a map of various instance properties
     * @return the instance properties used by the EM
     */
    public Map<String, String> getEMInstanceProperties()
    {
        Map<String, String> props = new HashMap<String, String>(1);
        props.put("version", "19.1.0.0.0");
        // The build string comes from getCSVersion, and uptime is computed at the moment of this
        // call.
        props.put("IBRVersion", getCSVersion());
        props.put("ServerUptime", getServerUptime());
        return props;
    }

    private String getCSVersion()
    {
        String prodver = VersionInfo.getProductVersion();
        String prodverinfo = VersionInfo.getProductVersionInfo();
        // For product version A and version info B this gives A(Build: B).
        return prodver + "(Build: " + prodverinfo + ")";
    }

    /**
     * Get Server Uptime.
     * 
     * @return Server Uptime 
     */
    @Override
    public String getServerUptime()
    {
    	// Worked example: 3,725,042 ms elapsed gives 3725 s and 42 ms, then 62 min and 5 s, then 1
    	// h and 2 min, formatted as 01 H : 02 Min : 05 Sec.
    	long milliseconds = System.currentTimeMillis() - startTime;
        long seconds = milliseconds / 1000;
        milliseconds = milliseconds % 1000;
        
        long minutes = seconds / 60;
        seconds = seconds % 60;
        
        // Hours are not wrapped at 24, so after 100 hours the field shows 100; padding only adds a
        // zero below 10.
        long hours = minutes / 60;
        minutes = minutes % 60;

        String millisecondsStr = (milliseconds < 10 ? "00" : (milliseconds < 100 ? "0" : "")) + milliseconds;
        String secondsStr = (seconds < 10 ? "0" : "") + seconds;
        String minutesStr = (minutes < 10 ? "0" : "") + minutes;
        String hoursStr = (hours < 10 ? "0" : "") + hours;
    	
        return new String(hoursStr + " H : " + minutesStr + " Min : " + secondsStr + " Sec");
    }
    
    /*
     * @return name of the server if applicable else null
     */
    private String getServerName() throws Exception
    {
        ServerPlatformSupport helper = ServerPlatformSupportFactory.getInstance();
        // Only the platform name weblogic leads to a server name lookup; every other platform
        // returns null.
        String platformName = helper.getPlatformName();

        // If the platform is WebSphere, then there is no need to look for a parent for us
        if ("weblogic".equals(platformName))
        {
            // Get the Runtime service instance
            MBeanServer runtimeMBeanServer = getMBeanServer();
            ObjectName obj = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
            // Reads ServerName from the runtime service MBean; failures propagate as exceptions to
            // getParent.
            String serverName = (String) runtimeMBeanServer.getAttribute(obj, "ServerName");
            return serverName;
        }
        else if ("websphere".equals(platformName))
        {
            return null;
        }
        else
        {
            return null;
        }
    }

    private MBeanServer getMBeanServer() throws NamingException
    {
        MBeanServer runtimeMBeanServer = null;
        try
        {
            InitialContext ctx = new InitialContext();
            runtimeMBeanServer = (MBeanServer) ctx.lookup("java:comp/jmx/runtime");
        } catch (NamingException e)
        {
            System.out.println("Failed to find WLS Runtime MBean server");
            // The failure is logged to standard output and rethrown so that getParent's handler
            // sees it.
            throw e;
        }
        return runtimeMBeanServer;
    }

    /** @idcVersionInfo */
    public static Object idcVersionInfo(Object arg) {
        // Fixed release string; the argument is ignored.
        return "releaseInfo=dev,releaseRevision=$Rev: 164030 $";
    }
}
