/* Stand-in of the host server core: the base of a thread that watches a conversion queue. */
package zendatra.refinery;

import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileMessageHeader;
import zendatra.common.FileQueue;
import zendatra.shared.SharedObjects;

public class QueueMonitor
{
  public boolean m_isExiting;
  protected boolean m_isBgInit;
  protected FileMessageHeader m_curMsgHeader;
  protected boolean m_curItemSuccess;
  protected FileQueue m_docPreConvertedQueue;
  /** Milliseconds between polls of an empty queue (QueueWatchRestTime, default 2 seconds). */
  protected long m_queueWatchRestTime = SharedObjects.getEnvironmentInt("QueueWatchRestTime", 2000);
  protected ExecutionContextAdaptor m_refineryQueueContext;

  public void init()
  {
  }

  public void dispose()
  {
  }
}
