/*
 * What the browser's request tells of the address it used (protocol, host, port, SSL, the
 * relative web and CGI roots), kept in the request's context as HttpBrowserPathInfo, with the
 * paths computed from it for the browser, for absolute and for admin addresses.
 */
package obridor;

public class HttpBrowserPathInfo
{
  public boolean m_hasInfo;
  public String m_cookie;
  public String m_browserProtocol;
  public String m_browserHostName;
  public String m_browserPort;
  public boolean m_browserUseSSL;
  public boolean m_determinedBrowserUseSSL;
  public boolean m_determinedRelativePathInfo;
  public String m_browserRelativeUrl;
  public String m_browserCgiPathRoot;
  public String m_browserMasterCgiPathRoot;
  public HttpBrowserPathResults m_browserPathResults;
  public HttpBrowserPathResults m_absolutePathResults;
  public HttpBrowserPathResults m_adminPathResults;
}
