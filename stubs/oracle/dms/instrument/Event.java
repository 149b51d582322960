/*
 * Stand-in of the application server's monitoring library (DMS): an event sensor under a noun that
 * counts its occurrences.
 */
package oracle.dms.instrument;

import java.util.concurrent.atomic.AtomicLong;

public class Event
{
  private final String name;
  private final AtomicLong count = new AtomicLong();

  private Event(String name)
  {
    this.name = name;
  }

  public static Event create(Noun parent, String name, String description)
  {
    return new Event(parent.getName() + "/" + name);
  }

  public void occurred()
  {
    count.incrementAndGet();
  }
}
