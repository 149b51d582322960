/* Stand-in of the host server core: the values of the servlet request the server is handling. */
package zendatra.idcwls;

public class ServletActiveLocalData
{
  /** The request's query string. */
  public String m_query;
}
