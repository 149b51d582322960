/*
 * Counts of the imaging services' activities (documents created, ...), kept for the server's
 * monitoring.
 */
package oracle.imaging.common;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class DMSActvityCounters
{
  public static enum Counter
  {
    DOCUMENTS_CREATED
  }

  private static final Map<Counter, AtomicLong> counts = new EnumMap<Counter, AtomicLong>(Counter.class);

  static
  {
    for (Counter c : Counter.values())
    {
      counts.put(c, new AtomicLong());
    }
  }

  public static void occurred(Counter counter)
  {
    counts.get(counter).incrementAndGet();
  }
}
