/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: one named value of a move plan. */
package oracle.as.t2p.sdk.model.jaxb.moveplan;

public class ConfigProperty
{
  protected String m_name;
  protected String m_value;
  protected String m_description;
  protected ItemMetadata m_itemMetadata;

  public String getName()
  {
    return m_name;
  }

  public void setName(String name)
  {
    m_name = name;
  }

  public String getValue()
  {
    return m_value;
  }

  public void setValue(String value)
  {
    m_value = value;
  }

  public void setDescription(String description)
  {
    m_description = description;
  }

  public void setItemMetadata(ItemMetadata metadata)
  {
    m_itemMetadata = metadata;
  }
}
