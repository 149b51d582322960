/* Stand-in of the host server core: reports the progress of a long task. */
package zendatra.common;

public interface ReportProgress
{
}
