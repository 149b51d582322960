/* Stand-in of the host server core: a request context around the servlet request object it wraps. */
package zendatra.idcwls;

public class CalvoNorRequestContextWrapper extends CalvoNorRequestContext
{
  public Object m_wrappedObject;

  public CalvoNorRequestContextWrapper(Object wrapped, String query)
  {
    m_wrappedObject = wrapped;
    m_activeData.m_query = query;
  }
}
