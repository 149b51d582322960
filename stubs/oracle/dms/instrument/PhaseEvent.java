/*
 * Stand-in of the application server's monitoring library (DMS): a phase sensor under a noun that
 * counts its completed phases and adds up their time; start hands back the token stop takes.
 */
package oracle.dms.instrument;

import java.util.concurrent.atomic.AtomicLong;

public class PhaseEvent extends Sensor
{
  private final String name;
  private final AtomicLong completed = new AtomicLong();
  private final AtomicLong totalNanos = new AtomicLong();

  private PhaseEvent(Noun parent, String name)
  {
    super(parent);
    this.name = name;
  }

  public static PhaseEvent create(Noun parent, String name, String description)
  {
    return new PhaseEvent(parent, parent.getName() + "/" + name);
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
    completed.set(0);
    totalNanos.set(0);
  }

  public long start()
  {
    return System.nanoTime();
  }

  public void stop(long token)
  {
    totalNanos.addAndGet(System.nanoTime() - token);
    completed.incrementAndGet();
  }
}
