/* Stand-in of the host server core: a password with the scope and category it is kept under. */
package zendatra.conversion;

public class PasswordInfo
{
  public String m_scope;
  public String m_category;
  public String m_password;

  public PasswordInfo(String scope, String category, String password)
  {
    m_scope = scope;
    m_category = category;
    m_password = password;
  }
}
