/*
 * A storage volume of a repository, known by its name: an application's lifecycle policy names the
 * volume it stores in, keeps its supporting content in and takes its retention from.
 */
package oracle.imaging;

import java.io.Serializable;

public class Volume implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;

  public Volume()
  {
  }

  public Volume(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }
}
