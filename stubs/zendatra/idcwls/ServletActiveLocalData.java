/* Stand-in of the host server core: the values of the servlet request the server is handling. */
package zendatra.idcwls;

public class ServletActiveLocalData
{
  /** The request's query string. */
  public String m_query;
  /** The request's method and authenticated user, and whether it answers with a login prompt. */
  public String m_method;
  public String m_authUser;
  public boolean m_isPromptLogin;
  /** Set when a filter answered the request with an error. */
  public boolean m_isError;

  public String m_uri = "";
  public String m_lowerCaseDecodedUri = "";
  public java.util.List m_additionalHeaders;
  /** Set when the request's path is to be served through the content server (a proxied path). */
  public boolean m_isProxiedPath;

  /** Whether m_uri and m_lowerCaseDecodedUri hold the decoded request path. */
  public boolean m_haveDecodedUris;
  /** Set when a filter rewrote m_query. */
  public boolean m_queryUpdated;
  /** Set when the request is to be handed to the content server. */
  public boolean m_delegateToContentServer;

  /** The decoded request path, as fixupLowerCaseUri leaves it in m_uri. */
  public String m_decodedUri = "";
}
