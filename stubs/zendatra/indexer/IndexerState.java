/* Stand-in of the host server core: the state of an indexer run (a rebuild or an update, and its values). */
package zendatra.indexer;

import java.util.Properties;

public class IndexerState
{
  protected Properties m_state = new Properties();
  protected boolean m_isRebuild;

  public IndexerState(boolean isRebuild)
  {
    m_isRebuild = isRebuild;
  }

  public boolean isRebuild()
  {
    return m_isRebuild;
  }

  public String getStateValue(String key)
  {
    return m_state.getProperty(key);
  }

  public void setStateValue(String key, String value)
  {
    m_state.setProperty(key, value);
  }
}
