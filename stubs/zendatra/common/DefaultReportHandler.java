/*
 * Stand-in of the host server core: the log's default handler, writing to standard error. With
 * -Dhost.trace=true every trace section is active.
 */
package zendatra.common;

public class DefaultReportHandler implements ReportHandler
{
  /** The active trace sections of that name: the section itself while tracing, else none. */
  public String[] getSectionData(String section)
  {
    return Report.m_verbose ? new String[] { section } : new String[0];
  }
}
