package oracle.wcc.adf.vc;

import java.io.Serializable;

/** A strip of tabs of which one is current, e.g. a document's revisions on its timeline. */
public class TabViewer implements Serializable
{
  private int m_TotalTabCount;
  private int m_CurrentTabIndex;

  public TabViewer(int totalTabCount, int currentTabIndex)
  {
    m_TotalTabCount = totalTabCount;
    m_CurrentTabIndex = currentTabIndex;
  }

  public int getTotalTabCount()
  {
    return m_TotalTabCount;
  }

  public void setTotalTabCount(int totalTabCount)
  {
    m_TotalTabCount = totalTabCount;
  }

  public int getCurrentTabIndex()
  {
    return m_CurrentTabIndex;
  }

  public void setCurrentTabIndex(int currentTabIndex)
  {
    m_CurrentTabIndex = currentTabIndex;
  }
}
