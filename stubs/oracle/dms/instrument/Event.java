/*
 * Stand-in of the application server's monitoring library (DMS): an event sensor under a noun that
 * counts its occurrences.
 */
package oracle.dms.instrument;

import java.util.concurrent.atomic.AtomicLong;

public class Event extends Sensor
{
  private final String name;
  private final AtomicLong count = new AtomicLong();

  private Event(Noun parent, String name)
  {
    super(parent);
    this.name = name;
  }

  public static Event create(Noun parent, String name, String description)
  {
    return new Event(parent, parent.getName() + "/" + name);
  }

  public String getName()
  {
    return name.substring(name.lastIndexOf('/') + 1);
  }

  /** The library derives the asked metrics as it reads the sensor; nothing is kept here. */
  public void deriveMetric(int metric)
  {
  }

  public void reset()
  {
    count.set(0);
  }

  public void occurred()
  {
    count.incrementAndGet();
  }
}
