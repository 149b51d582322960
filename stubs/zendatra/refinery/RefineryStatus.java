/* Stand-in of the host server core: what the content server knows of one refinery provider. */
package zendatra.refinery;

public class RefineryStatus
{
  public boolean m_isAvailable;
  public boolean m_isReadOnly;
  public String m_lastStatusCode = "";
  public String m_lastStatusMsg = "";
  public long m_nextAttempt;
  public long m_nextUpdate;
  public String m_busyStatus;
}
