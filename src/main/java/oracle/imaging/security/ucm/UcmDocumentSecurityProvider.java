/*
 * The current user's rights on an application's documents: any right that the application's
 * document security grants its user, one of its groups or one of its roles.
 */
package oracle.imaging.security.ucm;

import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.session.SessionContext;

public class UcmDocumentSecurityProvider
{
  /**
   * One shared instance, built when the class loads; the class keeps no fields of its own, so
   * every caller can use it.
   */
  private static final UcmDocumentSecurityProvider instance = new UcmDocumentSecurityProvider();

  public static UcmDocumentSecurityProvider getInstance()
  {
    return instance;
  }

  /** Leaves the application's document security as stored with it. */
  public void getDocumentSecurity(Application application) throws ImagingException
  {
  }

  /**
   * Finds the application by id through a DefinitionManager with SYSTEM_VIEW ability; when none is
   * found, the caller gets a Permissions built with false.
   */
  public Document.Permissions getDocumentPermissions(long appId) throws ImagingException
  {
    Application app = new DefinitionManager<Application>(Application.class, DefinitionManager.Ability.SYSTEM_VIEW)
      .findDefinition(new NameId(appId));
    return app == null ? new Document.Permissions(false) : getDocumentPermissions(app);
  }

  public Document.Permissions getDocumentPermissions(Application application)
  {
    // Rights only ever turn on here, so the result is the union of every matching entry: a group
    // entry granting view and a role entry granting delete yield both.
    Document.Permissions result = new Document.Permissions(false);
    // With no session on this thread, or no document security on the application, nothing is
    // granted.
    if (!SessionContext.hasSession() || application.getDocumentSecurity() == null)
    {
      return result;
    }
    List<SecurityMember> members = SessionContext.getSessionData().getAllMembers();
    for (Application.DocumentSecurity entry : application.getDocumentSecurity())
    {
      if (members.contains(entry.getSecurityMember()))
      {
        // Walks the result's own keys, so only the rights that Permissions knows are copied from
        // an entry.
        for (oracle.imaging.BasePermissions.Permission p : result.getKeys())
        {
          if (entry.getPermissions().getPermission(p))
          {
            result.setPermission(p, true);
          }
        }
      }
    }
    return result;
  }
}
