/*
 * Web service operations for finding users, groups and roles and for reading or changing system
 * area security. Every operation is bracketed by enterServiceOperation and exitServiceOperation,
 * with the exit in a finally block so timing is closed even when an exception escapes. Access
 * rules are checked before the identity store or SystemManager is used, and a refusal is always
 * TCM-06002. The member searches accept callers who can grant on some definition or who create or
 * administer a non-Solutions system area. Reading or writing an area's security requires
 * administrator rights on that area.
 */
package oracle.imaging.security;

import java.util.List;

import javax.xml.ws.WebServiceContext;

import oracle.imaging.Application;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.SecurityService;
import oracle.imaging.SystemSecurity;
import oracle.imaging.SystemSecurity.Permissions;
import oracle.imaging.SystemSecurity.SystemArea;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.security.opss.IdentityManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;

public class SecurityServiceImpl extends BaseServiceImpl implements SecurityService
{
  private SystemManager manager;
  private SessionData sessionData;
  
  DefinitionManager<Application> definitionManager = 
    new DefinitionManager<Application>(Application.class);
  
  public SecurityServiceImpl(WebServiceContext wsContext)
  {
    super(wsContext);
    
    // Both constructors create their own SystemManager, which serves every system-area permission
    // check and security change in this service.
    manager = new SystemManager();
  }
  
  public SecurityServiceImpl(SessionData sessionData)
  {
    super(sessionData);

    manager = new SystemManager();
  }

  public List<SecurityMember> findUsers(String userFilter) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("findUsers");
    try
    {
      // Only granters or creators/administrators of a system area may search for users
      if(!definitionManager.isUserGranterForAnyDefinition() && !isUserAnySystemAreaCreatorOrAdmin())
        throw new ImagingException(SessionContext.getUserLocale(),
                                   "TCM-06002", new String[] { });
      
      IdentityManager idManager = IdentityManager.getInstance();
      return idManager.findUserMembers(userFilter);
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }

  public List<SecurityMember> findGroups(String groupFilter) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("findGroups");
    try
    {
      // Computed before the check and used only there. A caller with GRANTDOCUMENT on at least one
      // application passes even without the other two rights, which findUsers does not allow.
      List<NameId> grantableApplications = definitionManager.listDefinitions(DefinitionManager.Ability.GRANTDOCUMENT);
      
      // Only allow granters or system area creators/administrators to search for group(s)
      if(!definitionManager.isUserGranterForAnyDefinition() && grantableApplications.size() <= 0 && !isUserAnySystemAreaCreatorOrAdmin())
        throw new ImagingException(SessionContext.getUserLocale(),
                                   "TCM-06002", new String[] { });
      IdentityManager idManager = IdentityManager.getInstance();
      return idManager.findGroupMembers(groupFilter);
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }

  /*
   * Check if the user is administrator or creator on any system area
   */
  private boolean isUserAnySystemAreaCreatorOrAdmin() throws ImagingException
  {
    // Stops at the first area with administrator or create permission, so the result is true as
    // soon as one non-Solutions area qualifies and false when none does.
    boolean adminOrCreator = false;
    
    // Loop through all system areas to see if the user has create or administrator permission
    for(SystemArea s : SystemArea.values())
    {
      // Skip the Solutions area
      if(s.getFriendlyName().equalsIgnoreCase(SystemArea.SOLUTIONS.getFriendlyName()))
        continue;
      
      if(manager.getPermissions(s).getAdministrator() || manager.getPermissions(s).getCreate())
      {    
        adminOrCreator = true;
        break;  
      }
    }
    
    return adminOrCreator;
  }

  public List<SecurityMember> findRoles(String roleFilter) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("findRoles");
    try
    {
      List<NameId> grantableApplications = definitionManager.listDefinitions(DefinitionManager.Ability.GRANTDOCUMENT);
      
      // Only allow granters or system area creators/administrators to search for role(s)
      if(!definitionManager.isUserGranterForAnyDefinition() && grantableApplications.size() <= 0 && !isUserAnySystemAreaCreatorOrAdmin())
        throw new ImagingException(SessionContext.getUserLocale(),
                                   "TCM-06002", new String[] { });
      IdentityManager idManager = IdentityManager.getInstance();
      return idManager.findAppRoleMembers(roleFilter);
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }

  @Override
  public void setSystemSecurity(SystemArea systemArea, List<SystemSecurity> systemSecurityList)
  throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("setSystemSecurity");
    try
    {
      // Administrator permission on this same area is required; create permission alone, which
      // suffices for the member searches, is not enough here.
      if (!manager.getPermissions(systemArea).getAdministrator())
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[] { });
      manager.setSecurity(systemArea, systemSecurityList, true);
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }

  @Override
  public List<SystemSecurity> getSystemSecurity(SystemArea systemArea)
  throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("getSystemSecurity");
    try
    {
      // Reading an area's security list carries the same administrator requirement as changing it.
      if (!manager.getPermissions(systemArea).getAdministrator())
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[] { });
      return manager.getSecurity(systemArea);
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }

  public Permissions getSystemPermissions(SystemArea systemArea)
  throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("getSystemPermissions");
    try
    {
      // No permission check here: any caller can read an area's permissions, which are the values
      // the other operations test.
      return manager.getPermissions(systemArea);
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }
}
