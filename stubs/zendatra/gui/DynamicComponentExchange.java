/* Stand-in of the host server core's desktop toolkit: the value of one named component as it goes between the component and the settings. */
package zendatra.gui;

import java.awt.Component;
import zendatra.util.IdcMessage;

public class DynamicComponentExchange
{
  public String m_compName;
  public String m_compValue;
  public Component m_component;
  /** Why the value was refused, when it was. */
  public IdcMessage m_errorMessage;

  public DynamicComponentExchange(String name, String value, Component component)
  {
    m_compName = name;
    m_compValue = value;
    m_component = component;
  }
}
