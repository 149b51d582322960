/* Stand-in of the host server core: the archiver's state. No archive task runs in this host, so it is never active. */
package zendatra.server.archive;

import zendatra.common.ReportProgress;

public class ArchiverMonitor
{
  static ReportProgress m_reportProgress;

  public static boolean isStarting()
  {
    return false;
  }

  public static boolean isActive()
  {
    return false;
  }

  public static void setReportProgressCallback(ReportProgress progress)
  {
    m_reportProgress = progress;
  }
}
