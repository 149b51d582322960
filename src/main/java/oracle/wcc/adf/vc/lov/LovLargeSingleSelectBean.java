package oracle.wcc.adf.vc.lov;

import java.io.Serializable;

/** A list-of-values over a large list (e.g. accounts) of which one value is picked. */
public class LovLargeSingleSelectBean implements Serializable
{
  private final RecentItemType m_RecentItemType;
  private Object m_Value;

  public LovLargeSingleSelectBean(RecentItemType recentItemType)
  {
    m_RecentItemType = recentItemType;
  }

  public RecentItemType getRecentItemType()
  {
    return m_RecentItemType;
  }

  public Object getValue()
  {
    return m_Value;
  }

  public void setValue(Object value)
  {
    m_Value = value;
  }
}
