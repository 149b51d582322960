/* A user's privilege on a security group or account: the sum of its permissions' bits. */
package oracle.wcc.adf.model;

import java.io.Serializable;

public final class Privilege implements Serializable
{
  /** The permissions and their bits. */
  public enum Permission
  {
    READ(1),
    WRITE(2),
    DELETE(4),
    ADMIN(8),
    /** The annotation levels a user may see: standard, restricted, hidden. */
    STANDARD(16),
    RESTRICTED(32),
    HIDDEN(64);

    private final long m_Value;

    Permission(long value)
    {
      m_Value = value;
    }

    public long getValue()
    {
      return m_Value;
    }
  }

  private final Long m_PrivilegeValue;

  public Privilege(Long privilegeValue)
  {
    m_PrivilegeValue = privilegeValue;
  }

  public Long getPrivilegeValue()
  {
    return m_PrivilegeValue;
  }

  public boolean hasPermission(Permission permission)
  {
    return (m_PrivilegeValue & permission.getValue()) != 0;
  }

  @Override
  public String toString()
  {
    return String.valueOf(m_PrivilegeValue);
  }
}
