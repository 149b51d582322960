/* Stand-in of the host server core: reports the progress of a long task. */
package zendatra.common;

public interface ReportProgress
{
  void reportProgress(int type, String msg, java.math.BigDecimal amtDone, java.math.BigDecimal max);
}
