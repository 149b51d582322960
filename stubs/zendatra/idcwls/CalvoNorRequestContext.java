/* Stand-in of the host server core: the servlet request context a request runs in. */
package zendatra.idcwls;

public class CalvoNorRequestContext
{
  protected ServletActiveLocalData m_activeData = new ServletActiveLocalData();

  public ServletActiveLocalData getActiveData()
  {
    return m_activeData;
  }

  public java.util.Map<String, String> m_headers = new java.util.HashMap<>();
  public java.util.Map<String, Object> m_attributes = new java.util.HashMap<>();

  public String getRequestHeader(String name)
  {
    return m_headers.get(name);
  }

  public Object getRequestAttribute(String name)
  {
    return m_attributes.get(name);
  }
}
