/*
 * Stand-in of the application server's JMX framework: a runtime MBean made from its class and
 * registered under its interface and name on the JVM's platform MBean server.
 */
package oracle.as.jmx.framework.util;

import java.lang.management.ManagementFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class TransientRuntimeMBeanAssociationInfo implements MBeanLifeCycleHelper
{
  protected Class m_class;
  protected Class m_interface;
  protected ObjectName m_name;

  public TransientRuntimeMBeanAssociationInfo(Class cls, Class iface, ObjectName name)
  {
    m_class = cls;
    m_interface = iface;
    m_name = name;
  }

  public void initializeConfigObjectAndAssociatedMBean() throws Exception
  {
    Object object = m_class.getDeclaredConstructor().newInstance();
    ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(object, m_interface), m_name);
  }

  public void destroyConfigObjectAndAssociatedMBean() throws Exception
  {
    if (ManagementFactory.getPlatformMBeanServer().isRegistered(m_name))
    {
      ManagementFactory.getPlatformMBeanServer().unregisterMBean(m_name);
    }
  }
}
