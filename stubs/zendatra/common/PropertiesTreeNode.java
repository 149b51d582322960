/* Stand-in of the host server core: a node of a parsed XML tree: its name, text, attributes and child nodes. */
package zendatra.common;

import java.util.Properties;
import java.util.Vector;

public class PropertiesTreeNode
{
  public String m_name;
  public String m_value = "";
  public Properties m_properties = new Properties();
  /** The child nodes; null when there are none. */
  public Vector m_subNodes;

  public PropertiesTreeNode(String name)
  {
    m_name = name;
  }

  public PropertiesTreeNode(String name, Properties props)
  {
    m_name = name;
    m_properties = props;
  }
}
