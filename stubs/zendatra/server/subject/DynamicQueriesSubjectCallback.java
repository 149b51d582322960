/* Stand-in of the host server core: the dynamic queries subject: the data sources' named queries registered again. */
package zendatra.server.subject;

public class DynamicQueriesSubjectCallback extends zendatra.server.SubjectCallbackAdapter
{
  public void refresh(String subject) throws zendatra.data.DataException
  {
    zendatra.data.IdcDataSourceUtils.refreshQueries(m_workspace);
  }
}
