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
}
