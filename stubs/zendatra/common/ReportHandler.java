/* Stand-in of the host server core: a handler of the trace and error log. */
package zendatra.common;

public interface ReportHandler
{
  /** Called once as the log takes the handler on, with the server's settings. */
  default void init(java.util.Map settings)
  {
  }

  /** A message of the log, by its level (6000 a trace, 3000 information, 1000 an error), as the log passes it on. */
  default void message(String app, String section, int level, zendatra.util.IdcMessage msg, byte[] bytes, int offset,
    int length, Throwable t, java.util.Date date)
  {
  }
}
