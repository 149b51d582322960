/*
 * Registers the Enterprise Manager integration MBeans at startup, choosing which set from a
 * component code. A caller sets that code with setComponent, and for the refinery also the server
 * port, then calls init. init sends codes 1 and 3 to registerContentBean and code 2 to
 * registerRefineryBean. The static m_start holds the time that getUpTime measures from. Each class
 * loader that loads this class has its own copy of that static, so other code reaches the right
 * copy through the loader of an MBean that is already registered.
 */
package telderel;

import com.oracle.weblogic.lifecycle.MTHelper;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.SystemUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.openmbean.OpenDataException;

import oracle.as.jmx.framework.PortableMBeanFactory;
import oracle.as.jmx.framework.util.MBeanLifeCycleHelper;
import oracle.as.jmx.framework.util.TransientRuntimeMBeanAssociationInfo;

/**
 * RegisterCSBeans initialization: initialize PortableMBeanFactory to get access to config xml
 * parsing functionality: the MBeans to register are defined in "resources/mbeans.xml" under
 * the component directory. This registers not only MBeans, but also
 * ConfigObjects represented at the same xml: by calling of
 * portableMBeanFactory.getConfigObjectMBeanAssociationInfo(mbeansxml);
 */

public class RegisterCSBeans {
    /**
     * Start time in milliseconds, set by init and setUpTimetoZero; the value 0 is a marker, set by
     * setStartTimeAsZero, that makes getUpTime report 0.
     */
    private static long m_start;
    /**
     * Stays 0 unless setComponent is called, and 0 matches none of CS, IBR or URM, so init then
     * only prints the failure message.
     */
    private int m_component;
    /**
     * Passed unchanged to the refinery agent and component MBeans; it is null if
     * setZendatraServerPort was never called.
     */
    private String m_zendatraServerPort;
    private static final String EM_INTG_MBEAN_NAME = "EMDomain:name=IBR,type=EMIntegration,EMTargetType=oracle_ibr";
    private static final int CS = 1;
    private static final int IBR = 2;
    private static final int URM = 3;

    /**
     * Must be called before init; the codes 1, 2 and 3 select the CS, IBR and URM branches.
     */
    public void setComponent(int component) {
        m_component = component;
    }

    /**
     * Initialization will start with UCM/IBR info gathering code to setup MBeans.
     *
     * @param idcPath a path to a file in the UCM bin directory
     * @param componentDirPath a complete path to the component directory
     * @throws Exception if any problems occur
     */
    public void init(String idcPath, String componentDirPath) throws Exception {
        // Set before the multitenancy check, so getUpTime counts from here even when registration
        // is skipped.
        m_start = System.currentTimeMillis();

        if (MTHelper.getMultitenancyEnabled()) {
            System.out.println("Skipping the UCM/IBR MBean registration as it's part of MT partition");
            return;
        }


        PortableMBeanFactory portableMBeanFactory = new PortableMBeanFactory();
        // URM shares the content branch; inside registerContentBean only the visible name differs
        // between the two.
        if (isContentManagement() || isUniversalNorraNo()) {
            registerContentBean(portableMBeanFactory, idcPath, componentDirPath);
            System.out.println("Successfully registered em cs integration MBean");
        } else {
            if (isRefinery()) {
                registerRefineryBean(portableMBeanFactory);
                System.out.println("Successfully registered em ibr integration MBean");
            } else {
                // Reached for any other code, including the default 0: nothing is registered and
                // no exception is thrown.
                System.out.println("Em integration MBean registration is failed");
            }
        }
    }

    private boolean isRefinery() {
        return m_component == IBR;
    }

    private boolean isContentManagement() {
        return m_component == CS;
    }

    private boolean isUniversalNorraNo() {
        return m_component == URM;
    }

    /**
     * Registers the config objects listed in the component's mbeans.xml and then the UCMDomain
     * MBean, unless an MBean of the same name is already in the server. Any failure is rethrown as
     * a RuntimeException, so it leaves init and reaches whoever invoked it.
     */
    private void registerContentBean(PortableMBeanFactory ll_portableMBeanFactory, String idcPath,
                                     String componentDirPath) {
        try {
            MBeanServer runtimeMBeanServer = ll_portableMBeanFactory.getMBeanServer();
            String visibleName = "";
            if (isContentManagement()) {
                visibleName = "Oracle WebCenter Content - Content Server";
            } else {
                visibleName = "Oracle WebCenter Content - Records";
            }

            UCMDomain mbean = new UCMDomain(visibleName);
            // For the content server the name before translation is EMDomain:name=Oracle WebCenter
            // Content - Content Server,type=EMIntegration,EMTargetType=oracle_ucm. The factory
            // maps it into the global name space before the lookup and the registration.
            ObjectName name =
                ll_portableMBeanFactory.translateObjectNameToGlobalNameSpace(new ObjectName(
                                                                                            "EMDomain:name=" +
                                                                                            visibleName +
                                                                                            ",type=EMIntegration,EMTargetType=oracle_ucm"));
            boolean foundIt = runtimeMBeanServer.isRegistered(name);
            // On a repeat run the earlier MBean is found. Instead of registering again, this class
            // is loaded through the loader that owns that MBean and setUpTimetoZero is called
            // there. That resets the static m_start held by that loader, which is separate from
            // this class's own copy.
            if (foundIt) {
                ClassLoader oldCustomLoader = runtimeMBeanServer.getClassLoaderFor(name);
                Class __registerClass = oldCustomLoader.loadClass("telderel.RegisterCSBeans");
                Object __registerClassObj = __registerClass.newInstance();
                Method __initMethod = __registerClass.getMethod("setUpTimetoZero");
                __initMethod.invoke(__registerClassObj);
            }

            if (!foundIt) {
                // The bin directory is the parent of idcPath, and it is set before the config
                // objects are created.
                String binDir = FileUtils.getParent(idcPath);
                SystemUtils.setBinDir(binDir);
                File mbeansxml = new File(componentDirPath + "/resources/mbeans.xml");
                Set<MBeanLifeCycleHelper> mbeanLifeCycleHelpers =
                    ll_portableMBeanFactory.getConfigObjectMBeanAssociationInfo(mbeansxml);
                // Each config object and its MBean are created before registerMBean; a failure in
                // any of them skips the registration and goes to the catch.
                for (MBeanLifeCycleHelper mbeanLifeCycleHelper : mbeanLifeCycleHelpers) {
                    mbeanLifeCycleHelper.initializeConfigObjectAndAssociatedMBean();
                }
                runtimeMBeanServer.registerMBean(mbean, name);
            }
            Report.trace("monitor", null, "csMonitorStartThread", new Object[] { 0 });
            Report.trace("monitor", null, "csMonitorStartQuery", new Object[] { 0 });
        } catch (Exception e) {
            System.out.println("Error registering em cs mbeans");
            throw new RuntimeException("Failed to register mbeans", e);
        }
    }


    /**
     * Registers three refinery MBeans in turn: the EM integration MBean, then agent info, then
     * component info. A failure in the first is rethrown and stops the rest. The other two only
     * print their failures, and each is skipped if its name is already registered.
     */
    private void registerRefineryBean(PortableMBeanFactory ll_portableMBeanFactory) {
        try {

            ObjectName emIntgName =
                ll_portableMBeanFactory.translateObjectNameToGlobalNameSpace(new ObjectName(EM_INTG_MBEAN_NAME));

            // The EM integration bean is created through TransientRuntimeMBeanAssociationInfo
            // rather than registerMBean. The server used for the check comes from getMBeanServer,
            // which may fall back to the platform server.
            if (!getMBeanServer(ll_portableMBeanFactory).isRegistered(emIntgName)) {
                // register EM integration MBean
                TransientRuntimeMBeanAssociationInfo trm =
                    new TransientRuntimeMBeanAssociationInfo(IBREmIntegrationMBean.class,
                                                             IBREmIntegration.class, emIntgName);

                trm.initializeConfigObjectAndAssociatedMBean();
                System.out.println("Successfully registered em integration MBean");
            } else
                System.out.println("EM Integration MBean is already registered. Resetting starttime");
        } catch (Exception e) {
            System.out.println("Error registering mbeans");
            throw new RuntimeException("Failed to register mbeans", e);
        }

        // Stays null if the name cannot be built, and the agent MBean step is then skipped.
        ObjectName mBeanName = null;
        try {
            mBeanName = new ObjectName("oracle.ibr:type=agentinfo");
        } catch (MalformedObjectNameException e1) {
            e1.printStackTrace();
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        }

        if (mBeanName != null) {
            if (!getMBeanServer(ll_portableMBeanFactory).isRegistered(mBeanName)) {
                try {
                    IBRAgentDetailsMBean tabdata = new IBRAgentDetailsMBean(m_zendatraServerPort);
                    getMBeanServer(ll_portableMBeanFactory).registerMBean(tabdata, mBeanName);
                    System.out.println("Successfully registered MBean for Agent status");
                } catch (OpenDataException e) {
                    e.printStackTrace();
                    System.out.println("Did not register mbean " + e);
                } catch (InstanceAlreadyExistsException e) {
                    e.printStackTrace();
                    System.out.println("Did not register mbean " + e);
                } catch (MBeanRegistrationException e) {
                    e.printStackTrace();
                    System.out.println("Did not register mbean " + e);
                } catch (NotCompliantMBeanException e) {
                    e.printStackTrace();
                    System.out.println("Did not register mbean " + e);
                }
            }
        }
        ObjectName compBeanName = null;
        try {
            compBeanName = new ObjectName("oracle.ibr:type=compinfo");
        } catch (MalformedObjectNameException e1) {

            e1.printStackTrace();
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        }
        // Runs even if the agent MBean failed to register, because those errors are only printed.
        if (compBeanName != null) {
            if (!getMBeanServer(ll_portableMBeanFactory).isRegistered(compBeanName)) {
                try {
                    IBRComponentDetailsMBean bean = new IBRComponentDetailsMBean(m_zendatraServerPort);
                    getMBeanServer(ll_portableMBeanFactory).registerMBean(bean, compBeanName);
                    System.out.println("Successfully registered MBean for Component status");
                } catch (OpenDataException e) {
                    e.printStackTrace();
                    System.out.println("Did not register mbean " + e);
                } catch (InstanceAlreadyExistsException e) {
                    e.printStackTrace();
                    System.out.println("Did not register mbean " + e);
                } catch (MBeanRegistrationException e) {
                    e.printStackTrace();
                    System.out.println("Did not register mbean " + e);
                } catch (NotCompliantMBeanException e) {
                    e.printStackTrace();
                    System.out.println("Did not register mbean " + e);
                }
            }
        }
    }

    /**
     * Returns the factory's server when it can be obtained, otherwise the JVM platform MBean
     * server. An exception from the factory is printed and treated like a null result.
     */
    private MBeanServer getMBeanServer(PortableMBeanFactory ll_portableMBeanFactory) {
        MBeanServer mbeanSrvr = null;
        try {
            mbeanSrvr = ll_portableMBeanFactory.getMBeanServer();
        } catch (Exception e) {
            mbeanSrvr = null;
            System.out.println("IBR EM Integration cannot find WLS Runtime MBean server.");
        }
        // If the MBeanServer is still not available, Get the JVM MBeanServer
        if (mbeanSrvr == null) {
            mbeanSrvr = ManagementFactory.getPlatformMBeanServer();
            if (mbeanSrvr != null) {
                System.out.println("IBR EM Integration is using the JVM MBean for the filing status MBean registration");
            }
        }
        return mbeanSrvr;
    }

    /**
     * Elapsed milliseconds since m_start: for example, an m_start of 1000 and a current time of
     * 61000 give 60000. Returns 0 while m_start holds the 0 marker.
     */
    public static long getUpTime() {
        if (m_start == 0)
            return m_start;
        return System.currentTimeMillis() - m_start;
    }

    /**
     * Sets m_start to the current time, restarting the count that getUpTime reports.
     * registerContentBean calls it by reflection on the copy held by an existing MBean's loader.
     */
    public static void setUpTimetoZero() {
        m_start = System.currentTimeMillis();
    }

    /**
     * Stores the 0 marker, after which getUpTime returns 0 until init or setUpTimetoZero stores a
     * real time. SetServerTimeZeroFilter calls it by reflection.
     */
    public static void setStartTimeAsZero() {
        m_start = 0;
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 123122 $";
    }

    /**
     * Read only on the refinery path, so it must be called before init for the port to reach the
     * IBR MBeans.
     */
    public void setZendatraServerPort(String port) {
        m_zendatraServerPort = port;
    }
}
