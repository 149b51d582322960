/* Stand-in of the host server core: the page merger's active resource includes, for the task panel. */
package zendatra.server;

public class TaskpanelPageMergerUtils
{
  public static zendatra.common.ResourceContainer getActiveResources(PageMerger pm)
  {
    return pm.m_activeResources;
  }

  public static void setActiveResources(PageMerger pm, zendatra.common.ResourceContainer resources)
  {
    pm.m_activeResources = resources;
  }
}
