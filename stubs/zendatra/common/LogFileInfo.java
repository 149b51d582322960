/* Stand-in of the host server core: a log file, its date and log number. */
package zendatra.common;

public class LogFileInfo
{
  public String m_name;
  public java.util.Calendar m_timeStamp;
  public int m_logNum;
}
