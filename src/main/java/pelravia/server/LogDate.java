/*
 * Holds a date key and, when known, the time its data finished; listing rows print the finish time
 * only when it is present.
 */
package pelravia.server;

import java.util.Date;

public class LogDate
{
  public LogDate( String theDateCreated, Date theDateFinished )
  {
    m_dateCreated = theDateCreated;
    m_dateFinished = theDateFinished;
  }

  public static Object idcVersionInfo(Object idcVersion)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 79461 $";
  }

  public String m_dateCreated;
  public Date m_dateFinished;
}
