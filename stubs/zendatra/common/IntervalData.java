/* Stand-in of the host server core: a timed interval. */
package zendatra.common;

public class IntervalData
{
  public String m_name;
  public long m_startTime;

  public void init(String name)
  {
    m_name = name;
  }

  public void start()
  {
    m_startTime = System.currentTimeMillis();
  }

  /** Milliseconds since the start. */
  public long getInterval()
  {
    return System.currentTimeMillis() - m_startTime;
  }

  public void reset()
  {
    start();
  }

  public long m_stopTime;

  public void stop()
  {
    m_stopTime = System.currentTimeMillis();
  }
}
