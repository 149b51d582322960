/* Stand-in of the enterprise search engine's query web-service client: a value of a custom attribute of a document. */
package oracle.search.query.webservice.client;

public class CustomAttribute
{
  protected Object m_value;

  public CustomAttribute(Object value)
  {
    m_value = value;
  }

  public Object getValue()
  {
    return m_value;
  }
}
