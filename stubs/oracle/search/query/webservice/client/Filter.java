/* Stand-in of the enterprise search engine's query web-service client: a condition on an attribute. */
package oracle.search.query.webservice.client;

public class Filter
{
  public Integer m_attributeID;
  public String m_type;
  public String m_operator;
  public String m_value;

  public Filter(Integer attributeID, String type, String operator, String value)
  {
    m_attributeID = attributeID;
    m_type = type;
    m_operator = operator;
    m_value = value;
  }
}
