/* Stand-in of the host server core: the servlet request context a request runs in. */
package zendatra.idcwls;

public class CalvoNorRequestContext
{
  protected ServletActiveLocalData m_activeData = new ServletActiveLocalData();

  public ServletActiveLocalData getActiveData()
  {
    return m_activeData;
  }
}
