/*
 * Filter hook whose work depends on the event named by the filter parameter. Each call first
 * checks whether a supported policy store is configured, setting or clearing an OpssSetupStatus
 * alert, and stops if it is not supported. On the user-attribute event it finds the user in the
 * identity directory and gathers directory groups as enterprise roles, plus the application roles
 * granted to the user and to those groups. It writes these, admin-derived roles and account
 * privileges into the user data. Other events synchronize or seed the policy store, or register a
 * recurring sync job.
 */
package drabezo;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.alert.AlertUtils;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.igf.ids.EntityNotFoundException;
import oracle.igf.ids.Group;
import oracle.igf.ids.IdentityDirectory;
import oracle.igf.ids.ReadOptions;
import oracle.igf.ids.ResultSet;
import oracle.igf.ids.SearchOptions;
import oracle.igf.ids.User;
import oracle.igf.ids.UserManager;
import oracle.security.jps.JpsException;
import oracle.security.jps.internal.api.util.JpsPrincipalUtil;
import oracle.security.jps.principals.JpsApplicationRole;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;

/**
 * This class enhances user data as user logs in
 * to reflect the roles and account grants held in the identity directory and policy store.
 */
public class OpssFilter implements FilterImplementor
{
  /**
   * The work runs inside AccessController.doPrivileged, so permission checks stop at this class's
   * protection domain instead of also checking the callers. The final copies exist because the
   * anonymous action captures them.
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    final Workspace _ws = ws;
    final DataBinder _binder = binder;
    final ExecutionContext _cxt = cxt;
    // Run this in privileged context to have control withing the context of this class.
    try {
        Integer rc = AccessController.doPrivileged
            (
             new PrivilegedExceptionAction<Integer>()
                 {
                     @Override
                     public Integer run() throws DataException, ServiceException
                     {
                         return new Integer(doFilterPrivileged(_ws, _binder, _cxt));
                     }
                 }
             );
        return rc.intValue();
    }
    catch (PrivilegedActionException e) {
        // doPrivileged wraps checked exceptions in PrivilegedActionException. The cause is
        // rethrown as its own type, so callers see the same exceptions as from a direct call; any
        // other cause becomes a csOpssSystemError ServiceException.
        Throwable cause = e.getCause();
        if (cause instanceof DataException) throw (DataException)cause;
        if (cause instanceof ServiceException) throw (ServiceException)cause;
        throw new ServiceException(e, "csOpssSystemError", new Object[0]);
    }
  }
  
  public int doFilterPrivileged(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException {

    String param = null;
    // A missing or non-string parameter returns 0 before any alert handling happens.
    Object paramObj = cxt.getCachedObject("filterParameter");
    if ((paramObj != null) && paramObj instanceof String) {
        param = (String)paramObj;
    }
    else {
        return 0;
    }

    // The alert id goes into the caller's binder as well as into the binder used by the alert
    // calls below.
    DataBinder dBinder=new DataBinder();
    dBinder.putLocal("alertId", "OpssSetupStatus");
    binder.merge(dBinder);
    // When the policy store is unsupported, the setup alert is raised and no event is processed.
    if (!OpssUtils.isSupportedPolicyStore()) {
      dBinder.putLocal("alertMsg", "wwOpssSetupStatusNotCompleteAlert");
      dBinder.putLocal("flags", "2");
      AlertUtils.setAlert(dBinder);
      return 0;
    }
    else{
      // When the store is supported, an existing OpssSetupStatus alert, found through its alertId
      // column, is deleted. Events are then handled inside this else branch.
      DataResultSet alertRset = AlertUtils.getAlertData(3);
      if (alertRset != null && alertRset.getNumRows()>0) {
            int colIndex = alertRset.getFieldInfoIndex("alertId");
            if ((colIndex >= 0) && (alertRset.findRow(colIndex, "OpssSetupStatus") != null)) {
              AlertUtils.deleteAlert(dBinder);
            }
      }

    if (param.equals("alterProviderAttributes")) {
        // The target user comes from the context cache, and only the exact name "anonymous" is
        // skipped.
        Object data = cxt.getCachedObject("TargetUserData"); 
        UserData userData = (UserData)data;
        Principal user = null;
        Set<Principal> entRoles = null;
        Set<Principal> appRoles = null;
        IdentityDirectory identityDirectory = null;
        User userObj = null;
        
        // Skip anonymous user
        if (userData.m_name.equals("anonymous")) {
            return 0;
        }

        // Get User Principal
        try {
            Report.trace("opss","Getting IdentityDirectory connection",null);
            // Any failure while getting the directory, searching for the user or building the
            // principal is logged. The filter then returns 0 and leaves the user data unchanged.
            identityDirectory = OpssUtils.getIdentityDirectory();
            Report.trace("opss","IdentityDirectory is " + identityDirectory,null);

            UserManager userMgr = identityDirectory.getUserManager();
            ReadOptions readOpts = new ReadOptions();

            Report.trace("opss","Invoking UserManager.searchUser() for User - " + userData.m_name,null);
            userObj = userMgr.searchUser(userData.m_name, readOpts);
            Report.trace("opss","UserManager.searchUser() done.",null);

            Report.trace("opss","Getting user principal for user - " + userData.m_name,null);
            user = JpsPrincipalUtil.getEnterpriseUserPrincipal(userData.m_name);
            Report.trace("opss","User principal is - " + user,null);
        } catch (Exception e) {
            Report.error("opss","Error getting user principal for user - " + userData.m_name, e);
            return 0;
        }
        
        // Get Enterprise roles
        try {
          Report.trace("opss","Looking up enterprise roles for user " + userData.m_name,null);
          // Failures here are only traced; entRoles then stays null, and application roles are
          // resolved from the user principal alone.
          entRoles = getEnterpriseRoles(identityDirectory, userObj);
          if (entRoles != null &&  entRoles.size() > 0)
          {
            for ( Principal entRole : entRoles )  {
                Report.trace("opss","User has enterprise role " + entRole,null);
            }
          }
        } catch ( Exception e ) {
              // here just in case if no enterprise roles mapped to target user.
              if (e instanceof EntityNotFoundException) {
                Report.trace("opss","No enterprise roles found for user " + userData.m_name,null);
              } else {
                Report.trace("opss", "Error looking up enterpise roles for user " + userData.m_name, e);
              }
        }
        
        // Get all roles (nested)
        Report.trace("opss", "Looking up application roles", null);
        // getApplicationRoles never returns null, and a JpsException inside it propagates as a
        // ServiceException.
        appRoles = getApplicationRoles(user, entRoles);
        
        if (appRoles != null &&  appRoles.size() > 0 )
        {
          for ( Principal appRole : appRoles )
          {
            Report.trace("opss","User has application role " + appRole,null);
          }
        }
        
        // Add roles and account information to user data to be cached
        // and used by Content Server. 
        boolean isSysManager = false;
        boolean isAdmin = false;

        // Defaults to true, which lets sysmanager and admin grant the broader admin set.
        boolean grantAdditionalAdmin = SharedObjects.getEnvValueAsBoolean("GrantAdditionalPrivilegesToSysmanagerAdmin",true);
        
        for (Principal principal : appRoles) {
          String name = principal.getName();

          // To have admin assignable to sysadmin hence other *admin role e.g refineryadmin
          if (name.equals("sysmanager")) {
            isSysManager = true;
            if (grantAdditionalAdmin) {
              isAdmin = true;
            }
          }
          else if (name.equals("Administrators")) {
            isSysManager = true;
            isAdmin = true;
          }
          else if (name.equals("admin") && grantAdditionalAdmin) {
            isAdmin = true;
          }

          // Add role attribute
          String securityFlagStr = "15";
          // Every application role name is added as a role attribute, with the same flag value
          // used for all roles.
          userData.addAttribute("role", name, securityFlagStr);
          Report.trace("opss","Adding role to user data " + name + "," + securityFlagStr,null);
        } // for

        if (isAdmin) {
          Report.trace("opss",userData.m_name + " is an admin.",null);
          String securityFlagStr = "15";
          // Admins get this fixed set of admin roles plus the #all account, even when some are
          // already among their application roles.
          userData.addAttribute("role", "admin", securityFlagStr);
          userData.addAttribute("role", "refineryadmin", securityFlagStr);
          userData.addAttribute("role", "rmaadmin", securityFlagStr);
          userData.addAttribute("role", "pcmadmin", securityFlagStr);
          userData.addAttribute("role", "ermadmin", securityFlagStr);
          Report.trace("opss","Added 'admin', 'refineryadmin', 'rmadmin', 'pcadmin', "
                       + "and 'ermadmin' roles to user data," + securityFlagStr,null);
          userData.addAttribute("account", "#all", securityFlagStr);
          Report.trace("opss", "Added #all account to user data," + securityFlagStr, null);
        }

        if (isSysManager) {
          Report.trace("opss",userData.m_name + " is a sysadmin.",null);

          String securityFlagStr = "15";
          userData.addAttribute("role", "sysmanager", securityFlagStr);
          Report.trace("opss",
                       "Added 'sysmanager' role to user data," + securityFlagStr,null);
        }

        // Get the account information defined based on subject user and it's enterprise
        // and application roles, and create secure account lookup atomic and generlized
        // acl rules actions.
        Set<Principal> subjectPrincipals = new HashSet<Principal>();
        subjectPrincipals.add(user);
        if (entRoles != null) {
            subjectPrincipals.addAll(entRoles);
        }
        if (appRoles != null) {
            subjectPrincipals.addAll(appRoles);
        }
        Set<ResourceActionsEntry> allResources = OpssUtils.getResourceEntries(subjectPrincipals,false);
        Map<String,Long> permissions = new Hashtable<String,Long>();

        Iterator it = (allResources != null)
            ? allResources.iterator() : null;
        while ((it != null)
               && it.hasNext()) {
            ResourceActionsEntry resource = (ResourceActionsEntry)it.next();
            String resourceType = (resource != null)
                ? resource.getResourceType() : null;
            // Only resources of type Account (case-insensitive) are used, and entries with a null
            // resource, type or name are skipped.
            if (resourceType != null && resourceType.equalsIgnoreCase("Account")) {
                String resourceName = (resource.getResourceEntry() != null)
                    ? resource.getResourceEntry().getName() : null;
                if (resourceName != null) {
                    Report.trace("opss", "Resolved user subject assigned grant to account resource " + resourceName, null);

                    Set<String> actions = resource.getActions();
                    if (actions != null && actions.size()!=0) {
                        // Privileges are ORed twice: across the actions of one grant, then with
                        // earlier grants to the same account. If one grant's actions map to 1 and
                        // another grant on that account maps to 2, the account ends with 3.
                        long privileges = 0;
                        for (String action : actions) {
                            privileges |= OpssUtils.securityGroupActionToPrivilege(action);
                        }
                        Long previous = permissions.get(resourceName);
                        if (previous != null) {
                            privileges |= previous;
                        }
                        permissions.put(resourceName, new Long(privileges));
                    }
                    else {
                        // A grant with no actions only logs a warning and adds no privileges.
                        Report.warning("opss", "Grant to account resource " + resourceName + " has no associated actions", null);
                    }
                }
            }
        }

        // Atomize secure account lookup data into fine grained actions and add to 
        // userdata chached by Content Server.
        Set<String> accounts = permissions.keySet();
        // Each account becomes an account attribute whose flag is the combined privilege in
        // decimal; Hashtable iteration follows no fixed order.
        for (String account : accounts) {
            Long privilege = permissions.get(account);
            userData.addAttribute("account", account, privilege.toString());
            Report.trace("opss","Adding account to user data " + account + "," + privilege.toString(), null);
        }
    } 
    else if (param.equals("extraBeforeCacheLoadInit")) {
        // The remaining three events need a workspace and do nothing without one.
        if (ws != null) {
            OpssSync opssSync = new OpssSync();
            opssSync.sync(ws);
        }
    }
    else if (param.equals("createSchemaObjects")) {
        if (ws != null) {
            OpssSync opssSync = new OpssSync();
            opssSync.seedOpss(ws);
        }
    }
    else if (param.equals("extraAfterServicesLoadInit")) {
        if (ws != null) {
            // Configure the scheduler.

            DataBinder jobdef = new DataBinder();
            // The job runs SYNC_OPSS as sysadmin with a 30m interval, and the same definition is
            // passed to checkOrAddTask on every startup.
            jobdef.putLocal("dSjName","SynchronizePolicyStore");
            jobdef.putLocal("dSjInitUser", "sysadmin");
            jobdef.putLocal("dSjCategory", "PolicyStore");
            jobdef.putLocal("dSjDescription", "PolicyStore synchronization job");
            jobdef.putLocal("dSjQueueType", "S");
            jobdef.putLocal("dSjType", "R");
            jobdef.putLocal("dSjInterval", "30m");
            jobdef.putLocal("sjCommand", "SYNC_OPSS");

            ScheduledJobManager.getStorage(ws).checkOrAddTask(jobdef,ws,cxt,0);
        }
    }
  }

    // Every path that returns normally returns 0.
    return 0;
  }

  protected Set<Principal> getEnterpriseRoles( IdentityDirectory identityDirectory,
                                               User userObj )
      throws Exception {
    // Collects the groups the directory reports for the user and turns each group name into an
    // enterprise-role principal. The result set is closed after reading, a null result gives an
    // empty set, and exceptions go to the caller, which traces them.
    SearchOptions searchOptions = new SearchOptions();
    Report.trace("opss","Invoking User.getMemberOfGroups() for User - " + userObj.getName(), null);
    ResultSet<Group> userGrpRs = userObj.getMemberOfGroups(null, searchOptions );
    Report.trace("opss","Done processing User.getMemberOfGroups() for User - " + userObj.getName(), null);

    Set<Principal> entRoles = new HashSet<Principal>();
    if (userGrpRs != null) {
      Group                grp = null;
      Principal          principal = null;

      while ( userGrpRs.hasMore() ) {
           grp = userGrpRs.getNext();
           principal = JpsPrincipalUtil.getEnterpriseRolePrincipal(grp.getName());
           entRoles.add(principal);
      }
      userGrpRs.close();
    }
    Report.trace("opss","  User principal is directly assigned " + entRoles.size() + " enterprise roles", null);
    return entRoles;
  }

  protected Set<Principal> getApplicationRoles( Principal user, Set<Principal> entRoles ) 
      throws ServiceException 
  {
    // Returns the union of the roles granted to the user and to each enterprise role. The HashSet
    // drops roles reached through more than one path.
    Set<Principal> appRoles = new HashSet<Principal>();
    List<JpsApplicationRole> roles;
    try {
      // Get the grants of roles assigned to the user by name. The result
      // includes application roles granted to the application roles
      // granted to the user.
      ApplicationPolicy appPolicy = OpssUtils.getAppPolicy();
      Report.trace("opss","  Invoking ApplicationPolicy.getAllGrantedAppRoles(" + user + ")", null);
      roles = appPolicy.getAllGrantedAppRoles(user);
      Report.trace("opss","  ApplicationPolicy.getAllGrantedAppRoles(user) done.", null);

      if (roles != null && roles.size() > 0) {
        Report.trace("opss","  User principal is directly assigned " + roles.size() + " application roles", null);
        appRoles.addAll(roles);
      } else {
        Report.trace("opss","  User principal is not directly assigned any application roles", null);
      }

      // Add the application roles granted to each of the user's enterprise roles.
      if (entRoles != null) {
        for (Principal entRole : entRoles) {
          Report.trace("opss","  Invoking ApplicationPolicy.getAllGrantedAppRoles(" + entRole + ")", null);
          roles = appPolicy.getAllGrantedAppRoles(entRole);
          Report.trace("opss","  ApplicationPolicy.getAllGrantedAppRoles(entRole) done.", null);

          if (roles != null && roles.size() > 0 ) {
              Report.trace("opss","  Enterprise role is assigned " + roles.size() + " application roles", null);
              appRoles.addAll(roles);
          }
        }
      }
    } catch ( JpsException e ) {
          // A JpsException discards any partly collected roles and surfaces as a csOpssSystemError
          // ServiceException.
          throw new ServiceException(e, "csOpssSystemError", new Object[0]);
    }
    Report.trace("opss","User has " + appRoles.size() + " associated application roles", null);

    return appRoles;
  }
    public static Object idcVersionInfo(Object obj) {
        return "releaseInfo=dev,releaseRevision=$Rev: 165339 $";
    }
}
