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

  /** Request parameters set while the request is handled. */
  public java.util.Map<String, String> m_localParameters = new java.util.HashMap<>();

  public java.util.Map<String, String> getCopyRequestHeaders()
  {
    return new java.util.HashMap<>(m_headers);
  }

  public void setLocalParameter(String name, String value)
  {
    m_localParameters.put(name, value);
  }
}
