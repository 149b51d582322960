/* Times the calls of one service: start gives a token, stop the time since then, in its units. */
package oracle.wcc.adf.model.impl.metrics;

public final class TimingSensor
{
  private long m_Count;
  private long m_Total;

  public long start()
  {
    return System.nanoTime();
  }

  public synchronized long stop(long token)
  {
    long delta = (System.nanoTime() - token) / 1000000L;
    m_Count++;
    m_Total += delta;
    return delta;
  }

  public String getUnits()
  {
    return "ms";
  }
}
