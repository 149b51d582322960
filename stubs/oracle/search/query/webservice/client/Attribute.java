/* Stand-in of the enterprise search engine's query web-service client: a searchable attribute. */
package oracle.search.query.webservice.client;

public class Attribute
{
  protected Integer m_id;
  protected String m_name;
  protected String m_type;

  public Attribute(Integer id, String name, String type)
  {
    m_id = id;
    m_name = name;
    m_type = type;
  }

  public Integer getId()
  {
    return m_id;
  }

  public String getName()
  {
    return m_name;
  }

  public String getType()
  {
    return m_type;
  }
}
