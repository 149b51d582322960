/* Stand-in of the host server core: a document rule or profile, its definition binder and load time. */
package zendatra.shared;

import zendatra.data.DataBinder;

public class DocProfileData
{
  public String m_name;
  protected String m_nameKey = "dpName";
  protected DataBinder m_data = new DataBinder();
  protected long m_lastLoadedTs;

  public DocProfileData()
  {
  }

  /** nameKey is the local value that holds the name: dpName for profiles, dpRuleName for rules. */
  public DocProfileData(String nameKey)
  {
    m_nameKey = nameKey;
  }

  public void init(DataBinder data, long ts)
  {
    m_data = data;
    m_lastLoadedTs = ts;
    m_name = data.getLocal(m_nameKey);
  }

  public DataBinder getData()
  {
    return m_data;
  }

  public String getName()
  {
    return m_name;
  }

  public String getValue(String key)
  {
    return m_data.getLocal(key);
  }

  public long getLastLoadedTs()
  {
    return m_lastLoadedTs;
  }
}
