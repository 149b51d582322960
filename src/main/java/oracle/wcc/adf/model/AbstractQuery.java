/* A query of the model: which instances, which window of items, how old a cached answer may be, and what it found. */
package oracle.wcc.adf.model;

import java.io.Serializable;

public abstract class AbstractQuery implements Serializable
{
  private String[] m_WccInstanceNames;
  private String m_SearchText;
  private int m_CacheMaxAge = Integer.MAX_VALUE;
  private int m_ItemOffset;
  private int m_MaxItemCount = Integer.MAX_VALUE;
  private Long m_HitCount;
  private Long m_ItemCount;
  private boolean m_IsUserOverMaxAccountsForQuery;

  protected abstract Object getSortField();

  protected abstract SortDirection getSortDirection();

  /** Runs the query through its manager. */
  public abstract void executeQuery();

  /** The instance to ask, or null for the default one. */
  public String[] getWccInstanceNames()
  {
    return m_WccInstanceNames;
  }

  public void setWccInstanceNames(String... wccInstanceNames)
  {
    m_WccInstanceNames = wccInstanceNames;
  }

  public String getSearchText()
  {
    return m_SearchText;
  }

  public void setSearchText(String searchText)
  {
    m_SearchText = searchText;
  }

  /** How many seconds old a cached answer may be. */
  public int getCacheMaxAge()
  {
    return m_CacheMaxAge;
  }

  public void setCacheMaxAge(int cacheMaxAge)
  {
    m_CacheMaxAge = cacheMaxAge;
  }

  public int getItemOffset()
  {
    return m_ItemOffset;
  }

  public void setItemOffset(int itemOffset)
  {
    m_ItemOffset = itemOffset;
  }

  /** The most items to answer (all by default). */
  public int getMaxItemCount()
  {
    return m_MaxItemCount;
  }

  public void setMaxItemCount(int maxItemCount)
  {
    m_MaxItemCount = maxItemCount;
  }

  /** How many items match, or null when unknown. */
  public Long getHitCount()
  {
    return m_HitCount;
  }

  public void setHitCount(Long hitCount)
  {
    m_HitCount = hitCount;
  }

  public void setHitCount(long hitCount)
  {
    m_HitCount = hitCount;
  }

  /** How many items were answered. */
  public Integer getItemCount()
  {
    return m_ItemCount == null ? null : m_ItemCount.intValue();
  }

  public void setItemCount(long itemCount)
  {
    m_ItemCount = itemCount;
  }

  /** Whether the user has more accounts than the server's search takes, so the answer may miss items. */
  public boolean isUserOverMaxAccountsForQuery()
  {
    return m_IsUserOverMaxAccountsForQuery;
  }

  public void setUserOverMaxAccountsForQuery(boolean userOverMaxAccounts)
  {
    m_IsUserOverMaxAccountsForQuery = userOverMaxAccounts;
  }
}
