/*
 * Stand-in of the application server's JMX framework: the MBean server is the JVM's platform MBean
 * server, the global name space adds the application's key (system property jmx.application, else
 * the content server application's deployed name), and a component's mbeans.xml lists its config
 * objects as <mbean class="..." interface="..." objectName="..."/> elements (a missing file lists none).
 */
package oracle.as.jmx.framework;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.LinkedHashSet;
import java.util.Set;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;
import oracle.as.jmx.framework.util.MBeanLifeCycleHelper;
import oracle.as.jmx.framework.util.TransientRuntimeMBeanAssociationInfo;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortableMBeanFactory
{
  public MBeanServer getMBeanServer()
  {
    return ManagementFactory.getPlatformMBeanServer();
  }

  public ObjectName translateObjectNameToGlobalNameSpace(ObjectName name) throws Exception
  {
    if (name.getKeyProperty("Application") != null)
    {
      return name;
    }
    return new ObjectName(name.getCanonicalName() + ",Application=" + System.getProperty("jmx.application", "Oracle WebCenter Content - Content Server"));
  }

  public Set<MBeanLifeCycleHelper> getConfigObjectMBeanAssociationInfo(File mbeansXml) throws Exception
  {
    Set<MBeanLifeCycleHelper> helpers = new LinkedHashSet<>();
    if (!mbeansXml.isFile())
    {
      return helpers;
    }
    NodeList mbeans = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mbeansXml)
      .getElementsByTagName("mbean");
    for (int i = 0; i < mbeans.getLength(); i++)
    {
      Element mbean = (Element) mbeans.item(i);
      helpers.add(new TransientRuntimeMBeanAssociationInfo(Class.forName(mbean.getAttribute("class")),
        Class.forName(mbean.getAttribute("interface")),
        translateObjectNameToGlobalNameSpace(new ObjectName(mbean.getAttribute("objectName")))));
    }
    return helpers;
  }
}
