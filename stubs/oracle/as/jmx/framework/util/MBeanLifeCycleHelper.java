/* Stand-in of the application server's JMX framework: creates and destroys a config object with its MBean. */
package oracle.as.jmx.framework.util;

public interface MBeanLifeCycleHelper
{
  void initializeConfigObjectAndAssociatedMBean() throws Exception;

  void destroyConfigObjectAndAssociatedMBean() throws Exception;
}
