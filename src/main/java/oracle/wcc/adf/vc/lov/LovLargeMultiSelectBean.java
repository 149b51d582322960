package oracle.wcc.adf.vc.lov;

import java.io.Serializable;

import oracle.wcc.adf.vc.AccessControlList;

/** A list-of-values over a large list (users, roles, aliases) whose picks make an access list. */
public class LovLargeMultiSelectBean implements Serializable
{
  private final RecentItemType m_RecentItemType;
  private AccessControlList m_AccessControlList;

  public LovLargeMultiSelectBean(RecentItemType recentItemType)
  {
    m_RecentItemType = recentItemType;
  }

  public RecentItemType getRecentItemType()
  {
    return m_RecentItemType;
  }

  public AccessControlList getAccessControlList()
  {
    return m_AccessControlList;
  }

  public void setAccessControlList(AccessControlList accessControlList)
  {
    m_AccessControlList = accessControlList;
  }
}
