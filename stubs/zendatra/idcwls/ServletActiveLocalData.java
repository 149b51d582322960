/* Stand-in of the host server core: the values of the servlet request the server is handling. */
package zendatra.idcwls;

public class ServletActiveLocalData
{
  /** The request's query string. */
  public String m_query;

  public String m_uri;
  public String m_lowerCaseDecodedUri;
  public java.util.List m_additionalHeaders;
}
