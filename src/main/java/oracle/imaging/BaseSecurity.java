/*
 * One security entry: a member (user, group or role) and the permissions it holds.
 */
package oracle.imaging;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * JPA maps name and type into the table of each entity subclass; this class has no table of its
 * own.
 */
@MappedSuperclass
public abstract class BaseSecurity implements Serializable, Comparable<BaseSecurity>
{
  private static final long serialVersionUID = 1L;

  /** The key of an entry: the member's name and type. */
  public static class Key implements Serializable
  {
    private static final long serialVersionUID = 1L;
    String name;
    SecurityMember.Type type;
  }

  /**
   * Together with type, forms the entry's two-part key; the column holds at most 255 characters.
   */
  @Id
  @Column(length = 255)
  protected String name;

  /**
   * Stored as the constant's name, so stored rows depend on the constant names, not their order.
   */
  @Id
  @Enumerated(EnumType.STRING)
  protected SecurityMember.Type type;

  protected BaseSecurity()
  {
  }

  protected BaseSecurity(SecurityMember member)
  {
    this.name = member.getName();
    this.type = member.getType();
  }

  public SecurityMember getSecurityMember()
  {
    // Builds a new member from name and type on each call.
    return new SecurityMember(name, type);
  }

  public void setSecurityMember(SecurityMember member)
  {
    this.name = member.getName();
    this.type = member.getType();
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public SecurityMember.Type getType()
  {
    return type;
  }

  public void setType(SecurityMember.Type type)
  {
    this.type = type;
  }

  public abstract BasePermissions getPermissions();

  /** Orders entries by member type, then name. */
  @Override
  public int compareTo(BaseSecurity other)
  {
    // Types compare by enum declaration order; a null type on either side, or a null name when
    // types match, throws NullPointerException. Within one type, "admins" sorts before "Editors",
    // though a case-sensitive compare would put it after.
    int byType = type.compareTo(other.type);
    return byType != 0 ? byType : name.compareToIgnoreCase(other.name);
  }

  @Override
  public String toString()
  {
    // Appends the permissions' own text straight after the name, with no separator.
    return type + ":" + name + getPermissions();
  }
}
