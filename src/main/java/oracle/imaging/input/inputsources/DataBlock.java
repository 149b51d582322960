/*
 * A block of data an input source found waiting for an input: its name and where it lies.
 */
package oracle.imaging.input.inputsources;

import java.io.Serializable;

public class DataBlock implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String name;
  private final String location;

  public DataBlock(String name, String location)
  {
    this.name = name;
    this.location = location;
  }

  public String getName()
  {
    return name;
  }

  public String getLocation()
  {
    return location;
  }
}
