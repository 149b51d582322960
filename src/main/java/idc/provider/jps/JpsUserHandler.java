/*
 * Service handler methods for the JPS user provider. One creates a user in the identity store from
 * binder values; the other two start a user or role sync through a new IdentityStoreSync.
 */
package idc.provider.jps;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.ServiceHandler;
import zendatra.shared.Features;
import zendatra.util.IdcMessage;

import java.util.ArrayList;
import java.util.List;

import oracle.igf.ids.Attribute;
import oracle.igf.ids.CreateOptions;
import oracle.igf.ids.DeleteOptions;
import oracle.igf.ids.SearchOptions;
import oracle.igf.ids.User;
import oracle.igf.ids.UserManager;

public class JpsUserHandler extends ServiceHandler
{
  /**
   * Creates a user from userName and userPassword. If the search finds a user, the request fails
   * with csJpsUserAlreadyExists unless overwriteExisting is true, in which case that user is
   * deleted first.
   */
  public void addJpsUser()
    throws ServiceException, DataException
  {
    String name = this.m_binder.get("userName");
    String password = this.m_binder.get("userPassword");

    Provider prov = Providers.getProvider("JpsUserProvider");
    // Uses the m_idStore field of the provider registered as JpsUserProvider, not
    // IdentityStoreSync.init.
    JpsUserProvider jpsProv = (JpsUserProvider)prov.getProvider();

    User userObj = null;
    try
    {
      UserManager userMgr = jpsProv.m_idStore.getIdentityStore().getUserManager();

      try
      {
        SearchOptions searchOpts = new SearchOptions();
        userObj = userMgr.searchUser(name, searchOpts);

        if (!DataBinderUtils.getBoolean(this.m_binder, "overwriteExisting", false))
        {
          throw new ServiceException(null, new IdcMessage("csJpsUserAlreadyExists", new Object[0]));
        }

        DeleteOptions deleteOpts = new DeleteOptions();
        userMgr.deleteUser(userObj.getPrincipal(), deleteOpts);
      }
      catch (ServiceException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        // Any other exception from the search or delete is only traced, and creation still goes
        // ahead.
        SystemUtils.traceDumpException("jpsuser", "Error adding JPS user.", e);
      }

      CreateOptions createOpts = new CreateOptions();
      List<Attribute> attrs = new ArrayList<Attribute>();
      attrs.add(new Attribute("uid", name));
      // password must be present or this line throws, and the outer handler turns that into
      // csJpsCouldNotCreateUser.
      attrs.add(new Attribute("password", password.toCharArray()));
      userMgr.createUser(attrs, createOpts);
    }
    catch (ServiceException e) {
      throw e;
    }
    catch (Exception e) {
      throw new ServiceException("csJpsCouldNotCreateUser", e);
    }
  }
    
  public void syncUsersFromIdentityStore()
  throws ServiceException, DataException
  {
 		Report.debug("jps", "\nEntered JpsUserHandler.syncUsersFromIdentityStore()", null);
  	IdentityStoreSync identityStoreSync = new IdentityStoreSync();
  	// A new instance per request means init looks up the JPS context again each time.
  	identityStoreSync.syncUsers(m_workspace, m_service);
 		Report.debug("jps", "Exiting JpsUserHandler.syncUsersFromIdentityStore()", null);
  }
  
  public void syncRolesFromIdentityStore()
  throws ServiceException, DataException
  {
 		Report.debug("jps", "\nEntered JpsUserHandler.syncRolesFromIdentityStore()", null);
  	// Roles are synced only when the RoleEntityACL feature is enabled; otherwise the request fails
  	// with csJpsRoleEntityAclComponentNotEnabled.
  	boolean roleEntityAclComponentEnabled = Features.checkLevel("RoleEntityACL", "0");
  	Report.trace("jps", "RoleEntityACL component enabled? " + roleEntityAclComponentEnabled, null);
  	
  	if (roleEntityAclComponentEnabled)
  	{
	  	IdentityStoreSync identityStoreSync = new IdentityStoreSync();
	  	identityStoreSync.syncRoles(m_workspace, m_service);
	 		Report.debug("jps", "Exiting JpsUserHandler.syncRolesFromIdentityStore()", null);
  	}
  	else
  	{
  		throw new ServiceException(null, new IdcMessage("csJpsRoleEntityAclComponentNotEnabled", new Object[0]));
  	}
  }

	  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 122697 $";
  }

}
