/* Stand-in of the host server core: the header of a message in a file queue. */
package zendatra.common;

public class FileMessageHeader
{
  /** The message id. */
  public String m_id;
  /** 0 waiting, 2 reserved by a worker. */
  public int m_state;
  /** The time of the reservation, in milliseconds. */
  public long m_reserveTime;
  /** A message withdrawn by its sender; it is neither reserved nor handled. */
  public boolean m_isReversed;
}
