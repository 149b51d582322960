/* Stand-in of the host server core: a handler of the trace and error log. */
package zendatra.common;

public interface ReportHandler
{
}
