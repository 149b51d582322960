/*
 * A user, group or role that security entries and sessions name. Members are equal when their
 * name and type are equal.
 */
package oracle.imaging;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SecurityMember")
@XmlAccessorType(XmlAccessType.FIELD)
public class SecurityMember implements Serializable, Comparable<SecurityMember>
{
  private static final long serialVersionUID = 1L;

  public static enum Type
  {
    USER, GROUP, ROLE
  }

  private String guid;
  private String name;
  private Type type;
  private String tenantName;

  public SecurityMember()
  {
  }

  public SecurityMember(String name, Type type)
  {
    this(name, name, type);
  }

  public SecurityMember(String guid, String name, Type type)
  {
    this.guid = guid;
    this.name = name;
    this.type = type;
  }

  public String getGuid()
  {
    return guid;
  }

  public String getName()
  {
    return name;
  }

  /** The member's tenant; null for the default tenant of a server without tenants. */
  public String getTenantName()
  {
    return tenantName;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public Type getType()
  {
    return type;
  }

  public void setType(Type type)
  {
    this.type = type;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof SecurityMember))
    {
      return false;
    }
    SecurityMember m = (SecurityMember) o;
    return type == m.type && (name == null ? m.name == null : name.equals(m.name));
  }

  @Override
  public int hashCode()
  {
    return (name == null ? 0 : name.hashCode()) * 31 + (type == null ? 0 : type.ordinal());
  }

  /** Orders members by type, then name. */
  @Override
  public int compareTo(SecurityMember other)
  {
    int byType = type.compareTo(other.type);
    return byType != 0 ? byType : String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
  }

  @Override
  public String toString()
  {
    return type + ":" + name;
  }
}
