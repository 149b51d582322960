/* Stand-in of the host server core: the progress a long task reports. */
package zendatra.shared;

public class ProgressState
{
  public String m_message;
}
