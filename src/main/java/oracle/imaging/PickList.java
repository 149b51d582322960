/*
 * An ArrayList of TypedValue entries with its own XML type name; all list behavior comes from
 * ArrayList. With XmlAccessType.NONE, JAXB binds no field or property of this class unless it is
 * annotated, and none are.
 */
package oracle.imaging;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 *  Extends Array List class organizing TypedValue objects in a standard list sequential format.
 */
@XmlType(name = "PickList", namespace = "http://imaging.oracle/")
@XmlAccessorType(XmlAccessType.NONE)

public class PickList extends ArrayList<TypedValue> {
  /**
   * Declared because ArrayList is Serializable.
   */
  private static final long serialVersionUID = 1L;

  /**
   *  Default constructor for pick list
   */
  public PickList() {
  }

  
  static public Object idcVersionInfo(Object pkg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
