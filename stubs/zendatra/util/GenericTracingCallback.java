/* Stand-in of the host server core: the trace of a program; a report of a level up to the trace level is printed. */
package zendatra.util;

public class GenericTracingCallback
{
  protected Object m_owner;

  public GenericTracingCallback(Object owner)
  {
    m_owner = owner;
  }

  /** Levels: 3 error, 4 warning, 6 information, 7 detail. */
  public void report(int level, Object... parts)
  {
    int max = (m_owner instanceof zendatra.tools.build.BuildEnvironment)
      ? ((zendatra.tools.build.BuildEnvironment) m_owner).m_traceLevel : 6;
    if (level <= max)
    {
      StringBuilder msg = new StringBuilder();
      for (Object part : parts)
      {
        msg.append(part);
      }
      System.err.println((level <= 3 ? "error: " : level == 4 ? "warning: " : "") + msg);
    }
  }
}
