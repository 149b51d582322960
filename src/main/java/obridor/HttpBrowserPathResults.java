/*
 * The addresses computed for one kind of path (absolute or not, admin or not): the host address
 * and its parts, the web root, the CGI path and the master server's CGI path.
 */
package obridor;

public class HttpBrowserPathResults
{
  public boolean m_isAbsolutePath;
  public boolean m_isAdminPath;
  /** Whether the relative root is given from outside (m_relativeRoot) rather than the server's own. */
  public boolean m_isExternalRelativeRoot;
  public HttpBrowserPathInfo m_pathInfo;
  public String m_protocol;
  public String m_hostName;
  public String m_port;
  public boolean m_useSSL;
  public String m_hostAddress;
  public String m_fullHostAddress;
  public String m_relativeRoot;
  public String m_webRoot;
  public String m_cgiPath;
  public String m_masterCgiPath;

  public HttpBrowserPathResults(boolean isAbsolute, boolean isAdmin, boolean isExternalRelativeRoot)
  {
    m_isAbsolutePath = isAbsolute;
    m_isAdminPath = isAdmin;
    m_isExternalRelativeRoot = isExternalRelativeRoot;
  }

  /** Takes the computed addresses of the other results; an external relative root stays this one's. */
  public void copyShallow(HttpBrowserPathResults from)
  {
    m_pathInfo = from.m_pathInfo;
    m_protocol = from.m_protocol;
    m_hostName = from.m_hostName;
    m_port = from.m_port;
    m_useSSL = from.m_useSSL;
    m_hostAddress = from.m_hostAddress;
    m_fullHostAddress = from.m_fullHostAddress;
    m_webRoot = from.m_webRoot;
    m_cgiPath = from.m_cgiPath;
    m_masterCgiPath = from.m_masterCgiPath;
    if (!m_isExternalRelativeRoot)
    {
      m_relativeRoot = from.m_relativeRoot;
    }
  }
}
