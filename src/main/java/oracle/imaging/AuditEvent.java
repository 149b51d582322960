/*
 * An event of a document's history, as the repository records it: its type and the two values
 * the type names (for a copy, the source and the new document id).
 */
package oracle.imaging;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

public class AuditEvent implements Serializable
{
  private static final long serialVersionUID = 1L;

  @XmlType(name = "AuditEventType")
  public static enum Type
  {
    DOCUMENT_COPY
  }

  private Type type;
  private String param1;
  private String param2;
  private String userName;
  private java.util.Date date;
  private java.util.List<Property> properties = new java.util.ArrayList<Property>();

  /** A value the event names, read in the user's language as its name and value. */
  public static class Property implements Serializable
  {
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public Property()
    {
    }

    public Property(String name, String value)
    {
      this.name = name;
      this.value = value;
    }

    public String getName()
    {
      return name;
    }

    public String getValue()
    {
      return value;
    }

    public String toLocalizedString(java.util.Locale locale)
    {
      return name + ": " + value;
    }
  }

  /** The user who acted. */
  public String getUserName()
  {
    return userName;
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  /** When the event happened. */
  public java.util.Date getDate()
  {
    return date;
  }

  public void setDate(java.util.Date date)
  {
    this.date = date;
  }

  public java.util.List<Property> getProperties()
  {
    return properties;
  }

  public Type getType()
  {
    return type;
  }

  public void setType(Type type)
  {
    this.type = type;
  }

  public String getParam1()
  {
    return param1;
  }

  public void setParam1(String param1)
  {
    this.param1 = param1;
  }

  public String getParam2()
  {
    return param2;
  }

  public void setParam2(String param2)
  {
    this.param2 = param2;
  }
}
