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
}
