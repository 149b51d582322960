/* Stand-in of the host server core: the values of the servlet request the server is handling. */
package zendatra.idcwls;

public class ServletActiveLocalData
{
  /** The request's query string. */
  public String m_query;

  public String m_uri = "";
  public String m_lowerCaseDecodedUri = "";
  public java.util.List m_additionalHeaders;

  /** Whether m_uri and m_lowerCaseDecodedUri hold the decoded request path. */
  public boolean m_haveDecodedUris;
  /** Set when a filter rewrote m_query. */
  public boolean m_queryUpdated;
  /** Set when the request is to be handed to the content server. */
  public boolean m_delegateToContentServer;
}
