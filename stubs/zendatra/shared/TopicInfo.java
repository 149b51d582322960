/* Stand-in of the host server core: one personalization topic of a user and its data. */
package zendatra.shared;

import zendatra.common.ExecutionContext;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;

public class TopicInfo
{
  public String m_name;
  public DataBinder m_data;
  /** The user's topic directory, and the time the topic file was last changed. */
  public String m_directory;
  public long m_lastLoaded;

  public TopicInfo(String name, DataBinder data)
  {
    m_name = name;
    m_data = data;
  }

  public ResultSet retrieveResultSet(String name, ExecutionContext cxt)
  {
    return m_data.getResultSet(name);
  }
}
