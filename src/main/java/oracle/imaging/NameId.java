/*
 * Pairs a numeric id with an optional name and is mapped both as a JPA embeddable, stored in two
 * columns, and as a JAXB element bound field by field. Each constructor fills one or both parts
 * and leaves the other at 0 or null. The setters override the BaseId accessors: setName passes the
 * name through BaseId.nameTrimOrNull, while the constructors store it unchanged.
 */
package oracle.imaging;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 *  Identify an Object with a locally unique id for retrieval and storage use and/or a
 *  semantically meaningful name.
 * 
 *  @see BaseId
 *  @see java.io.Serializable
 */
@Embeddable
@XmlRootElement(name="nameId")
@XmlType(name = "NameId")
@XmlAccessorType(XmlAccessType.FIELD)
public class NameId extends BaseId implements Serializable {

  /**
   * Fixed, so serialized instances stay readable while the fields keep their types.
   */
  private static final long serialVersionUID = 1L;

  @Column
  private long id;

  @Column
  private String name;

  /**
   *  Default ctor for introspection and test purposes
   */
  public NameId() {
    super();
    // Uses the same zero id as the name-only constructor.
    this.id = 0;
  }

  /**
   *  Creates a new NameId object with the given parameters
   *  which can include a Database ID and a String name
   *
   *  @param id  to use in the db if allowed
   *  @param name for this object
   */
  public NameId(long id, String name) {
    this.id = id;
    this.name = name;
  }

  /**
   *  Creates a new NameId object with the given Database ID
   *  and no name
   *
   *  @param id  to use in the db if allowed
   */
  public NameId(long id) {
    this.id = id;
    this.name = null;
  }

  /**
   *  Create a new NameId object with only a String name and default
   *  database id 0.
   *
   *  @param name for this object
   */
  public NameId(String name) {
    this.id = 0;
    this.name = name;
  }

  /**
   *  Create a new NameId object that is a carbon copy of the provided NameId object
   *
   *  @param nameId  valid NameId object
   */
  public NameId(NameId nameId) {
    // The source must not be null; its long id and immutable name are copied, so a later setId or
    // setName on either object leaves the other unchanged.
    this.id = nameId.getId();
    this.name = nameId.getName();
  }

  /**
   *  Return this object
   *
   *  @see BaseId#toNameId()
   */
  @Override
  public NameId toNameId() {
    // Returns this same instance, not a copy, so changing the result changes this object.
    return this;
  }

  /**
   * Sets the ID
   * 
   * @param NewID Value
   */
  @Override
  public void setId(long NewID) {
    id = NewID;
  }

  /**
   * returns the value of the ID
   * @return long representing ID value
   */
  @Override
  public long getId() {
    return id;
  }

  /**
   * Forces correct formatting & sets the name associated with this element
   * @see oracle.imaging.BaseId#setName(java.lang.String)
   */
  @Override
  public void setName(String Newname) {
    // Only this setter normalizes through nameTrimOrNull; names given to the constructors are kept
    // exactly as passed.
    name = super.nameTrimOrNull(Newname);
  }

  /**
   * retrieves the name associated with this element
   * @see oracle.imaging.BaseId#getName()
   */
  @Override
  public String getName() {
    return name;
  }
  
  static public Object idcVersionInfo(Object pkg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
  
}
