/* Stand-in of the enterprise search engine's query web-service client: the answer of a login. */
package oracle.search.query.webservice.client;

public class Status
{
  protected String m_status;

  public Status(String status)
  {
    m_status = status;
  }

  public String getStatus()
  {
    return m_status;
  }
}
