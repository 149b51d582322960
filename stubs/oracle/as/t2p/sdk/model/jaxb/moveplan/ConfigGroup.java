/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: a typed group of move-plan properties. */
package oracle.as.t2p.sdk.model.jaxb.moveplan;

import java.util.ArrayList;
import java.util.List;

public class ConfigGroup
{
  protected String m_type;
  protected String m_description;
  protected List<ConfigProperty> m_configProperty = new ArrayList<>();

  public String getType()
  {
    return m_type;
  }

  public void setType(String type)
  {
    m_type = type;
  }

  public void setDescription(String description)
  {
    m_description = description;
  }

  public List<ConfigProperty> getConfigProperty()
  {
    return m_configProperty;
  }
}
