/* Stand-in of the host server core: a role or account a user holds, with its privilege bits. */
package zendatra.shared;

public class UserAttribInfo
{
  public String m_attribType;
  public String m_attribName;
  public int m_attribPrivilege;
}
