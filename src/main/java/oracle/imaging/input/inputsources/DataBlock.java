/*
 * A block of data an input source found waiting for an input: its name, where it lies and the id of
 * the input.
 */
package oracle.imaging.input.inputsources;

import java.io.Serializable;

public class DataBlock implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String name;
  private final String location;
  private final long inputId;

  public DataBlock(String name, String location, long inputId)
  {
    this.name = name;
    this.location = location;
    this.inputId = inputId;
  }

  public String getName()
  {
    return name;
  }

  public String getLocation()
  {
    return location;
  }

  public long getInputId()
  {
    return inputId;
  }
}
