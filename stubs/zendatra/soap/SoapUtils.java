/* Stand-in of the host server core: temporary files of uploads. */
package zendatra.soap;

import zendatra.data.DataBinder;

public class SoapUtils
{
  /** A new path in the temporary directory for an upload of the name; the binder removes it later. */
  public static String getTempFile(DataBinder binder, String type, String name)
  {
    String path = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + "_" + new java.io.File(name).getName();
    binder.addTempFile(path);
    return path;
  }

  /** The first node of the list; null for none. */
  public static zendatra.common.PropertiesTreeNode getFirstSubNode(java.util.List nodes)
  {
    return nodes == null || nodes.isEmpty() ? null : (zendatra.common.PropertiesTreeNode) nodes.get(0);
  }

  /** The node's name without its namespace prefix. */
  public static String getNodeName(zendatra.common.PropertiesTreeNode node)
  {
    return node.m_name.substring(node.m_name.indexOf(':') + 1);
  }
}
