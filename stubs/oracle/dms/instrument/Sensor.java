/*
 * Stand-in of the application server's monitoring library (DMS): a sensor of a noun, whose
 * metrics reset clears.
 */
package oracle.dms.instrument;

public abstract class Sensor
{
  protected Sensor(Noun parent)
  {
    parent.addSensor(this);
  }

  public abstract void reset();

  /** The sensor's name under its noun. */
  public abstract String getName();
}
