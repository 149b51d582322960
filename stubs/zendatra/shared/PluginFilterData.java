/* Stand-in of the host server core: a filter to register: its event, class and order. */
package zendatra.shared;

public class PluginFilterData
{
  public String m_filterType;
  public String m_location;
  public String m_parameter;
  public int m_order;
}
