/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: the properties and groups that describe how a component moves. */
package oracle.as.t2p.sdk.model.jaxb.moveplan;

import java.util.ArrayList;
import java.util.List;

public class MoveDescriptor
{
  protected List<ConfigProperty> m_configProperty = new ArrayList<>();
  protected List<ConfigGroup> m_configGroup = new ArrayList<>();

  public List<ConfigProperty> getConfigProperty()
  {
    return m_configProperty;
  }

  public List<ConfigGroup> getConfigGroup()
  {
    return m_configGroup;
  }
}
