/* Stand-in of the host server core: the conversion queues of the agents. */
package zendatra.server;

import zendatra.common.FileQueue;

public class QueueProcessor
{
  /** The queue of the type (preconverted, postconverted) of the agent, in the conversion directory. */
  public static FileQueue loadConversionQueue(String type, String agentName)
  {
    return new FileQueue(DirectoryLocator.getDocConversionDirectory() + agentName + "/" + type + "/");
  }

  /** Set when a conversion job changed, for the queue monitor's next look. */
  public static volatile boolean m_refineryJobChanged;

  public static void setRefineryJobChanged()
  {
    m_refineryJobChanged = true;
  }
}
