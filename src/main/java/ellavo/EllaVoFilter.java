/*
 * Extends user records with extended attributes and application roles, choosing its work from the
 * filterParameter string cached in the ExecutionContext. Cache updates and web-filter exports load
 * all extended attributes into a UserData, and anonymous logins copy attributes from a stored
 * anonymous user. User deletion removes the stored attributes, and service startup schedules jobs.
 * Provider-attribute events fetch application roles from the policy store and store them as
 * attributes for the user.
 */
package ellavo;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.UserUtils;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

/**
 * Filter that adds extended user attributes and OPSS application roles to user
 * data. The ExecutionContext should contain a cached String object called
 * filterParameter naming the filter event being handled.
 */
public class EllaVoFilter implements FilterImplementor
{

  /**
   * A missing, non-String or unrecognized filterParameter falls through with no effect, and every
   * path returns 0. The branches read their inputs from cached objects, except postValidateDelete,
   * which runs its query with the passed binder.
   */
  @Override
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    String param = null;
    Object paramObj = cxt.getCachedObject("filterParameter");
    if (paramObj != null && paramObj instanceof String)
    {
      param = (String) paramObj;
      // The passed workspace is replaced before any branch runs, so every query below goes to the
      // user workspace.
      ws = WorkspaceUtils.getWorkspace("user");
      if (param.equals("updatingUserCache"))
      {
        // The cached DataBinder may be absent; then getOnlySecurityAttributes stays false and the
        // attributes are loaded.
        DataBinder b = (DataBinder)cxt.getCachedObject("DataBinder");
        boolean getOnlySecurityAttributes = false;
        if (b != null)
        {
          getOnlySecurityAttributes = DataBinderUtils.getBoolean(b, "getOnlySecurityAttributes", false);
        }
        if (!getOnlySecurityAttributes)
        {
          // The loader receives the cached TargetUserData object itself, not a copy.
          UserData userData = (UserData)cxt.getCachedObject("TargetUserData");
          if (SystemUtils.m_verbose)
          {
            Report.trace("ellavo", "Starting to add extended attributes to user '" + userData.m_name + "'...", null);
          }
          EllaVoUtils.loadAllEllaVo(ws, userData);
          if (SystemUtils.m_verbose)
          {
            Report.trace("ellavo", "Finished adding extended attributes to user '" + userData.m_name + "'.", null);
          }
        }
      }
      else if (param.equals("modifyExportedWebFilterUserInfo"))
      {
        UserData targetUserData = (UserData)cxt.getCachedObject("UserData");
        // A new UserData receives the profile and attributes, so the cached object is not
        // modified, and the loaded copy then replaces it under the same cache key.
        UserData userData = UserUtils.createUserData();
        userData.copyUserProfile(targetUserData);
        userData.copyAttributes(targetUserData);
        if (SystemUtils.m_verbose)
        {
          Report.trace("ellavo", "Starting to add extended attributes to user '" + userData.m_name + "' for export to web filter...", null);
        }
        EllaVoUtils.loadAllEllaVo(ws, userData);
        cxt.setCachedObject("UserData", userData);
        if (SystemUtils.m_verbose)
        {
          Report.trace("ellavo", "Finished adding extended attributes to user '" + userData.m_name + "' for export to web filter.", null);
        }
      }
      else if (param.equals("alterUserCredentials"))
      {
        UserData userData = (UserData)cxt.getCachedObject("TargetUserData");
        // For an anonymous user, copy over the anonymous user's extended attributes.
        if (userData != null && (userData.m_name == null || userData.m_name.length() == 0 || userData.m_name.equals("anonymous")))
        {
          if (SystemUtils.m_verbose)
          {
            Report.trace("ellavo", "Starting to add extended attributes to anonymous user...", null);
          }
          // A user with an empty name is handled the same as one named anonymous, and the stored
          // anonymous user's attributes are copied into the target object.
          UserData anonymous = EllaVoUtils.getOrCreateAnonymousUser(ws, userData);
          userData.copyAttributes(anonymous);
          if (SystemUtils.m_verbose)
          {
            Report.trace("ellavo", "Finished adding extended attributes to anonymous user.", null);
          }
        }
      }
      else if (param.equals("postValidateDelete"))
      {
        // The delete takes its parameters from the passed binder.
        ws.execute("DallExtendedAttributesForUser", binder);
      }
      else if(param.equals("extraAfterServicesLoadInit"))
      {
        // Jobs are scheduled only when a user workspace was found, and the early return gives the
        // same result as the final one.
        if(ws!=null)
        {
          DrabeZoUtils.addScheduledJobs(ws,cxt);
        }
        return 0;
      }
      else if (param.equals("alterProviderAttributes"))
      {
        // check if the flag is on
        if (!SharedObjects.getEnvValueAsBoolean("RetrieveMultiplePolicyRoles", false))
        {
          // the flag is off. Do nothing.
          return 0;
        }

        // A missing TargetUserData leaves username null, which the next check treats as no user.
        Object data = cxt.getCachedObject("TargetUserData");
        UserData userData = (UserData) data;
        String username = null;
        if (userData != null)
        {
          username = userData.m_name;
        }
        // Without a named user there are no roles to retrieve.
        if (username == null || username.equals("anonymous"))
        {
          return 0;
        }

        // check if we need the scheduled job
        boolean useSjob = SharedObjects.getEnvValueAsBoolean("ScheduledJobToInvlidateMultiplePolicyRoles", true);
        // The flag defaults to true, and while it is on, any stored OPSS attribute row for the
        // user stops the roles from being fetched again here. With it off, the roles are fetched
        // on every alterProviderAttributes event.
        if (useSjob)
        {
          // Skip if the OPSS application attributes are already stored for this user.
          DataBinder db = new DataBinder();
          db.putLocal("dUserName", username);
          db.putLocal("dApplication", "OPSS");
          ResultSet rs = ws.createResultSet("QuserExtendedAttributeByUserAndApplication", db);
          if (rs != null)
          {
            if (rs.first())
            {
              // No need to do anything.
              return 0;
            }
          }
        }

        // This flag is set only in the catch block, so a failure leaves the stored attributes
        // untouched instead of writing an empty role list.
        boolean errorRetrievingRoles = false;
        List<String> appRoles = new ArrayList<String>();
        try
        {
          // Check if the policy store is supported
          if (!DrabeZoUtils.isSupportedPolicyStore())
          {
            return 0;
          }

          // When the user is not found in the policy store, appRoles stays empty, and that empty
          // list is still passed to addOpssUserAttributes.
          Principal user = DrabeZoUtils.getUserPrincipal(username);

          if (null != user)
          {
            appRoles = DrabeZoUtils.getUserAppRoles(user);
          }
        }
        catch (Exception e)
        {
          errorRetrievingRoles = true;
          Report.error("ellavo", "Error retrieving roles from multiple applications for user " + username, e);
        }
        // we only try to add the attributes if we successfully retrieved the roles from opss
        if (!errorRetrievingRoles)
        {
          DrabeZoUtils.addOpssUserAttributes(ws, username, appRoles);
        }
      }
    }
    return 0;
  }

  public static Object idcVersionInfo(Object object)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 145442 $";
  }

}
