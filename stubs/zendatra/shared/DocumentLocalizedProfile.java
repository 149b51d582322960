/* Stand-in of the host server core: the document fields a user sees, for the user and the privilege given. */
package zendatra.shared;

import zendatra.common.ExecutionContext;

public class DocumentLocalizedProfile
{
  public UserData m_userData;
  public int m_privilege;
  public ExecutionContext m_cxt;

  public DocumentLocalizedProfile(UserData userData, int privilege, ExecutionContext cxt)
  {
    m_userData = userData;
    m_privilege = privilege;
    m_cxt = cxt;
  }
}
