/* Stand-in of the enterprise search engine's query web-service client: a group of searched sources. */
package oracle.search.query.webservice.client;

public class DataGroup
{
  protected Integer m_groupID;
  protected String m_groupName;
  protected String m_groupDisplayName;

  public Integer getGroupID()
  {
    return m_groupID;
  }

  public void setGroupID(Integer id)
  {
    m_groupID = id;
  }

  public String getGroupName()
  {
    return m_groupName;
  }

  public String getGroupDisplayName()
  {
    return m_groupDisplayName;
  }
}
