/* Stand-in of the host server core: reads the topics of one user's personalization directory. */
package zendatra.server;

import java.io.File;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.resource.ResourceUtils;
import zendatra.shared.TopicInfo;

public class UserProfileEditor
{
  protected String m_directory;

  public UserProfileEditor(String directory)
  {
    m_directory = directory;
  }

  /** The topic <name>.hda of the directory; its data is empty while the user has none saved. */
  public TopicInfo loadTopicInfo(String name) throws ServiceException
  {
    DataBinder data = new DataBinder();
    ResourceUtils.serializeDataBinder(m_directory, name + ".hda", data, false, false);
    TopicInfo info = new TopicInfo(name, data);
    info.m_directory = m_directory;
    info.m_lastLoaded = new File(m_directory + name + ".hda").lastModified();
    return info;
  }

  /** Applies topic edits (topic, action, table, values): deleteRows removes the row whose key is the value of the table. */
  public void doEdits(zendatra.data.DataResultSet edits) throws java.io.IOException, ServiceException
  {
    for (boolean more = edits != null && edits.first(); more; more = edits.next())
    {
      TopicInfo info = loadTopicInfo(edits.getStringValue(0));
      String table = edits.getStringValue(2);
      java.util.Properties values = new java.util.Properties();
      zendatra.common.StringUtils.parseProperties(values, edits.getStringValue(3));
      zendatra.data.DataResultSet rset = (zendatra.data.DataResultSet) info.m_data.getResultSet(table);
      if (edits.getStringValue(1).equals("deleteRows") && rset != null && rset.findRow(0, values.getProperty(table)) != null)
      {
        rset.deleteCurrentRow();
      }
      ResourceUtils.serializeDataBinder(m_directory, info.m_name + ".hda", info.m_data, true, false);
    }
  }
}
