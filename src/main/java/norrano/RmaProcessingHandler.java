/* The records processing: whether processing status is written at once. */
package norrano;

import zendatra.server.ServiceHandler;

public class RmaProcessingHandler extends ServiceHandler
{
  protected static boolean m_updateProcessingStatusDirect = false;

  public static void setUpdateProcessingStatusDirect(boolean isDirect)
  {
    m_updateProcessingStatusDirect = isDirect;
  }
}
