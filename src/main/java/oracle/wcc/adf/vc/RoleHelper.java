package oracle.wcc.adf.vc;

import java.io.Serializable;

/** The role field of a security form's access list, with the role typed; the roles are picked through its list-of-values bean. */
public class RoleHelper implements Serializable
{
  private String m_Role;

  public RoleHelper(String role)
  {
    m_Role = role;
  }

  public String getRole()
  {
    return m_Role;
  }

  public void setRole(String role)
  {
    m_Role = role;
  }
}
