/*
 * Stand-in of the application server's monitoring library (DMS): a state sensor under a noun that
 * holds the value last given to it, a number or an object such as a string.
 */
package oracle.dms.instrument;

public class State extends Sensor
{
  private final String name;
  private volatile Object value;

  private State(Noun parent, String name)
  {
    super(parent);
    this.name = name;
  }

  /** A state of the type's kind (3 a number, 5 an object), its units and description kept by the library. */
  public static State create(Noun parent, String name, byte type, String units, String description)
  {
    return new State(parent, name);
  }

  public String getName()
  {
    return name;
  }

  public void update(Object value)
  {
    this.value = value;
  }

  public void increment(int by)
  {
    value = ((value instanceof Number) ? ((Number) value).longValue() : 0L) + by;
  }

  public Object getValue()
  {
    return value;
  }

  /** The library derives the asked metrics (minimum, maximum, ...) as it reads the state; nothing is kept here. */
  public void deriveMetric(int metric)
  {
  }

  public void reset()
  {
    value = (value instanceof Number) ? 0 : null;
  }
}
