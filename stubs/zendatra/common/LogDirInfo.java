/* Stand-in of the host server core: a log directory, its index page and header. */
package zendatra.common;

public class LogDirInfo
{
  public String m_name;
  public String m_dir;
  public String m_indexPage;
  public String m_header;

  public LogDirInfo(String name)
  {
    m_name = name;
  }
}
