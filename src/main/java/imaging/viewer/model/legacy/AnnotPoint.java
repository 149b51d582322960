/*
 * A serializable two-dimensional point with double x and y coordinates, bound to XML through its
 * fields.
 */
package imaging.viewer.model.legacy;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access makes JAXB read and write x and y directly, so the getters and setters are not
 * needed for binding.
 */
@XmlType(name="AnnotPoint")
@XmlAccessorType( XmlAccessType.FIELD )
public class AnnotPoint implements Serializable
{

  private static final long serialVersionUID = 1L;

  //the x,y coordinates
  private double x;
  private double y;

  /** Creates a new instance of AnnotPoint */
  public AnnotPoint()
  {
    x = 0;
    y = 0;
  }

  public AnnotPoint(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  public void setX(double newx)
  {
    x = newx;
  }

  public double getX()
  {
    return x;
  }

  public void setY(double newy)
  {
    y = newy;
  }

  public double getY()
  {
    return y;
  }

  /**
   * Takes an AnnotPoint; equals(Object) below delegates to it. Both coordinates must match
   * exactly under ==.
   */
  public boolean equals(AnnotPoint anotherCoords)
  {
    if ((anotherCoords != null) && (x == anotherCoords.x) && (y == anotherCoords.y))
      return true;
    return false;
  }

  @Override
  public boolean equals(Object o)
  {
    return (o instanceof AnnotPoint) && equals((AnnotPoint) o);
  }

  @Override
  public int hashCode()
  {
    return 31 * Double.valueOf(x + 0.0).hashCode() + Double.valueOf(y + 0.0).hashCode();
  }

  static public Object idcVersionInfo(Object o) {
    return "releaseInfo=dev,releaseRevision=$Rev: 122875 $";
  }

}
