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

  public String getLocalParameter(String name)
  {
    return m_localParameters.get(name);
  }

  /** The context the request's service runs in, whose cached objects outlast the service. */
  protected zendatra.common.ExecutionContext m_parentContext = new zendatra.common.ExecutionContextAdaptor();

  public zendatra.common.ExecutionContext getParentExecutionContext()
  {
    return m_parentContext;
  }

  /** The response: its status code, headers, and whether it has been sent. */
  public int m_httpResponseStatusCode = 200;
  public java.util.Map<String, String> m_responseHeaders = new java.util.LinkedHashMap<>();
  public boolean m_responseSent;

  public void setHttpResponseStatusCode(int code)
  {
    m_httpResponseStatusCode = code;
  }

  public void setResponseHeader(String name, String value)
  {
    m_responseHeaders.put(name, value);
  }

  /** Sends the status and headers set, with no page. */
  public void sendStandardHttpErrorResponse()
  {
    m_responseSent = true;
  }

  public void setResponseSent(boolean sent)
  {
    m_responseSent = sent;
  }

  /** Points the request at another path: the server handles it as if that had been asked. */
  public void setRequestUri(String uri)
  {
    m_activeData.m_uri = uri;
    m_activeData.m_decodedUri = uri;
    m_activeData.m_lowerCaseDecodedUri = uri.toLowerCase();
  }
}
