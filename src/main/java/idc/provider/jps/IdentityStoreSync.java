/*
 * Copies users and groups from the identity store behind the JPS context into the content server's
 * local user and external role tables, adding only entries that are not already there. Each public
 * sync method first calls init, which looks up the JPS context and identity store service and
 * caches them in fields. The sync then pages through a directory search, checks each name against
 * the local database and stores the new entries. Users are written directly through UserStorage,
 * while roles go through the ADD_EXTERNAL_ROLE service, run under the caller's user data. Both
 * loops keep counts for the trace log and give up after a fixed number of failed stores.
 */
package idc.provider.jps;

import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.PropParameters;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceManager;
import zendatra.server.UserStorage;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import oracle.igf.ids.Group;
import oracle.igf.ids.GroupManager;
import oracle.igf.ids.IdentityDirectory;
import oracle.igf.ids.ResultSet;
import oracle.igf.ids.SearchFilter;
import oracle.igf.ids.SearchOptions;
import oracle.igf.ids.User;
import oracle.igf.ids.UserManager;
import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.service.idstore.IdentityStoreService;

public class IdentityStoreSync
{
  /**
   * Set together with m_idStore by init; both stay null until init has run.
   */
  private JpsContext					m_context			= null;
  private IdentityStoreService	m_idStore			= null;
  /**
   * Page size used by the overloads that take none; it is passed to SearchOptions.setPageSize.
   */
  private int	DEFAULT_PAGE_SIZE						  			= 500;
  /**
   * Failure cap shared by both loops: once this many stores have thrown, the loop stops even if
   * the search has more results.
   */
  private int	MAX_ERRORS_STOP_SYNC										= 10;

  /**
   * Runs at the start of each sync and does the lookup only while m_idStore is null. If the
   * service lookup yields null, the lookup is simply tried again on the next call.
   */
  protected void init()
  throws ServiceException
  {
    if (m_idStore == null)
    {
	    //Get context from factory
	    try 
	    {
		    m_context = JpsContextFactory.getContextFactory().getContext();
	      	//test to see if the context is null
	      	if (m_context == null) 
	      	{
	        	Report.trace("jps", "Could not get JPS context.", null);
	        	// This ServiceException is caught by the handler below and rethrown wrapped with
	        	// the generic initialization message.
	        	throw new ServiceException("Could not get JPS context");
	      	}
	
	      	m_idStore = (IdentityStoreService)m_context.getServiceInstance(IdentityStoreService.class);
	    } 
	    catch (Exception e) 
	    {
	    	Report.error("jps", "Could not initialize JPS connection.", e);
	    	throw new ServiceException ("Could not initialize JPS connection", e);
	    }
    }
  }
 
  public void syncUsers(Workspace ws, ExecutionContext cxt)
  throws ServiceException
  {
  	this.syncUsers(ws, cxt, this.DEFAULT_PAGE_SIZE);
  }
  
  /**
   * Adds every directory user whose login name is missing locally; users already present are
   * skipped, not updated.
   */
  public void syncUsers(Workspace ws, ExecutionContext cxt, int pageSize)
  throws ServiceException
  {
    init();
    try
    {
    	Date startTime = new Date();
 		Report.trace("jps", "User sync started", null);
 		
  		SearchFilter searchFilter = new SearchFilter("name",SearchFilter.Operator.EQUALS,"");
      
		    SearchOptions searchOpts = new SearchOptions();
	    searchOpts.setPageSize(pageSize);
		    // Only these four attributes are requested, and they are the only ones read for each
		    // user below.
		    List<String> propertySet = new ArrayList<String>();
		    propertySet.add("name");
		    propertySet.add("displayname");
		    propertySet.add("mail");
		    propertySet.add("employeetype");
		    searchOpts.setRequestedAttrs(propertySet);
		    
		    IdentityDirectory ids 					= m_idStore.getIdentityStore();
			UserManager userMgr 						= ids.getUserManager();
			
		    ResultSet<User> usersRS 				= userMgr.searchUsers(searchFilter, searchOpts);
		    // count includes every entry read, invalid and existing ones too; newUsersSynced and
		    // numberOfExceptions split only the entries that reached the store step.
		    int count = 0;
		    int newUsersSynced = 0;
		    int numberOfExceptions = 0;
	    if (usersRS != null)
	    {
	  		// Example: with the cap at 10, after the tenth failed store the condition is false and
	  		// the remaining results are never read, even if later users would succeed.
	  		while (usersRS.hasMore() && numberOfExceptions < MAX_ERRORS_STOP_SYNC)
	        {
	   			count++;
	   			Report.trace("jps", "  Getting user number " + count + ".", null);
	   			
		    	User userObj 		  		  = usersRS.getNext();
	   			String name   		  		= userObj.getAttributeValue("name");
	    		
	    		// Entries without a name cannot be keyed locally, so they are logged and skipped
	    		// without counting as failures.
	    		if ((name == null) || name.isEmpty())
	    		{
	    			Report.error("jps", "Found a user with no login id (LoginID='" + name + "'). Invalid user.", null);
	    			continue; 
	    		}
	    		else if (doesUserExist(ws, name) == true)
	    		{
	    			Report.trace("jps", "User " + name + " already exists", null);
	    			continue;
	    		}
	    		
	    		String displayName 	= userObj.getAttributeValue("displayname");
	    		String email				= userObj.getAttributeValue("mail");
	    		String userType			= userObj.getAttributeValue("employeetype");

	   			Report.trace("jps", "User being synced: " + name, null);
	   			Report.trace("jps", "Attributes being synced: Name=" + name
	   																																			+ ", DisplayName=" + displayName
	   																																			+ ", Email=" + email
	   																																			+ ", User Type =" + userType, null);
	   			
	   			//can't have null values. Change them to empty string but still store
	   			displayName = (displayName != null) ? displayName : "";
	   			email = (email != null) ? email : "";
	   			userType = (userType != null) ? userType : "";
	   			
	  			//Store the user in WCC's DB
	  			DataBinder binder = new DataBinder();
	  			
	  			// Each profile is stored with the auth type EXTERNAL; the other keys carry the
	  			// name and three attributes, whose nulls were already turned into empty strings.
	  			binder.putLocal("dName", name);
	  			binder.putLocal("dFullName", displayName);
	  			binder.putLocal("dEmail", email);
	  			binder.putLocal("dUserType", userType);
  				binder.putLocal("dUserAuthType", "EXTERNAL");
  				
	  			try
	    		{
		    		// A failure here only counts toward the cap, and the loop moves on to the next
		    		// user.
		    		UserStorage.storeUserDatabaseProfileData(null, binder, ws, cxt);
		    		newUsersSynced++;
	    		}
	    		catch(Exception e)
	    		{
	    			Report.error("jps", "Exception trying to provision user " + name, e);
	    			numberOfExceptions++;
	    		}
	  		}
	  		
	  		Report.trace("jps", "Total number of users found = " + count, null);
	  		Report.trace("jps", "Total number of new users synced = " + newUsersSynced, null);
	  		// The summary is logged only when a result set came back; a null search result
	  		// produces just the start and completion traces.
	  		if (numberOfExceptions > 0)
	  		{
	  			Report.trace("jps", "Total number of users who failed to get synced = " + numberOfExceptions, null);
	  			if (numberOfExceptions >= MAX_ERRORS_STOP_SYNC)
	  			{
	  				Report.trace("jps", "Sync stopped because the number of failed provisioned users reached the max allowed limit of " + MAX_ERRORS_STOP_SYNC, null);
	  			}
	  		}
	  	}
	    
	    Date endTime = new Date();
	    Report.trace("jps", "User sync completed in " + (endTime.getTime() - startTime.getTime()) + "ms.", null);
	    
    }
    
    catch(Exception e)
    { 
      // Any failure outside the per-user store, such as one from the search or from reading the
      // result set, ends the whole sync and is rethrown under csJpsSystemError.
      throw new ServiceException(e, "csJpsSystemError", new Object[0]);
    }
  }
  
  /**
   * Looks the name up in the local user table, choosing the query by whether schema consolidation
   * is on; a non-empty result means the user exists.
   */
  protected boolean doesUserExist(Workspace ws, String name)
  {
  	boolean userExists = false;
  	
  	try
  	{
	  	Properties userProps = new Properties();
	  	userProps.put("dName", name);
	  	PropParameters paramProps = new PropParameters(userProps);
	  	
	  	String userQuery = !EnvUtils.isSchemaConsolidationEnabled() ? "Quser" : "QuserSC";
	  	zendatra.data.ResultSet rs = ws.createResultSet(userQuery, paramProps); 
	  	userExists = !rs.isEmpty();
  	}
  	catch(Exception e)
  	{
  		Report.error("jps", "Error trying to find out if user already exists in WCC", e);
  		//something went wrong; play on the safe side and say the user exists so that we don't sync them from the external store
  		userExists = true; 
  	}
  	
  	return userExists;
  }
  
  public void syncRoles(Workspace ws, Service parentService)
  throws ServiceException
  {
  	this.syncRoles(ws, parentService, this.DEFAULT_PAGE_SIZE);
  }
  
  /**
   * Adds each directory group whose name is not yet an external role. Only a ServiceException from
   * a role add is counted; any other exception escapes to the outer handler and aborts the sync.
   */
  public void syncRoles(Workspace ws, Service parentService, int pageSize)
  throws ServiceException
  {
  	init();
    try
    {
    	Date startTime = new Date();
 		Report.trace("jps", "Role sync started", null);
 		
  		SearchFilter searchFilter = new SearchFilter("name",SearchFilter.Operator.EQUALS,"");

  		IdentityDirectory ids 				= m_idStore.getIdentityStore();
		GroupManager groupMgr 						= ids.getGroupManager();
		SearchOptions searchOptions 			= new SearchOptions();
		searchOptions.setPageSize(pageSize);
	    List<String> propertySet = new ArrayList<String>();
	    propertySet.add("name");
	    propertySet.add("description");
	    searchOptions.setRequestedAttrs(propertySet);

	    ResultSet<Group> groupRS = groupMgr.searchGroups(searchFilter, searchOptions);
	    int count = 0;
	    int newRolesSynced = 0;
	    int numberOfExceptions = 0;
	    
	    if (groupRS != null)
	    {
	    // Read once per sync; when true, every stored role gets an empty description and the
	    // description attribute is never read.
	    boolean ignoreExternalRoleDesc = SharedObjects.getEnvValueAsBoolean("IgnoreExternalRoleDesc", false);
	    
	    if (ignoreExternalRoleDesc)
	    {
	   		Report.trace("jps", "Ignoring External description. Description of all External Roles will " + 
	  																																"be stored as null/empty in ExternalRoles table.", null);
	    }
	    
	  		while (groupRS.hasMore() && numberOfExceptions < MAX_ERRORS_STOP_SYNC)
	  		{
	   			count++;
	   			Report.trace("jps", "Getting role number " + count + ".", null);
	   			
	  			Group grp = groupRS.getNext();
	   			String name   		    	  = grp.getName();
	    		
	    		if ((name == null) || name.isEmpty())
	    		{
	    			Report.error("jps", "Found a role with no name (Name='" + name + "'). Invalid role.", null);
	    			continue; 
	    		}
	    		else if (doesExternalRoleExist(ws, name) == true)
	    		{
	    			Report.trace("jps", "Role " + name + " already exists", null);
	    			continue;
	    		}
	    		
		    	String displayName  		  = grp.getAttributeValue("displayname");
		    	String description  		  = (!ignoreExternalRoleDesc) ? grp.getAttributeValue("description") : "";
                                    
	   			//can't have null values. Change them to empty string but still store
	   			displayName = (displayName != null) ? displayName : "";
	   			description = (description != null) ? description : "";

	   			Report.trace("jps", "Role being synced: " + name, null);
	   			Report.trace("jps", "Attributes being synced: Name=" + name
	   																																			+ ", DisplayName=" + displayName
	   																																			+ ", Description=" + description, null);
	   			
	  			//Store the role in WCC's DB
	  			DataBinder binder = new DataBinder();
	  			
	  			binder.putLocal("dExtRoleName", name);
	  			binder.putLocal("dExtRoleDesc", description);
	  			// dExtSource is always EXTERNAL for roles added here.
	  			binder.putLocal("dExtSource", "EXTERNAL");
	  			
	  			Service service = null;

	  			try
	    		{
	  				// Each role is its own initialized ADD_EXTERNAL_ROLE request carrying the
	  				// calling service's user data, so the add runs as that user.
	  				service = ServiceManager.getInitializedService("ADD_EXTERNAL_ROLE", binder, ws);
		    		UserData userData = parentService.getUserData();
		    		service.setUserData(userData);
		    		service.doRequestInternal();
		    		newRolesSynced++;
	    		}
	    		catch(ServiceException se)
	    		{
	    			Report.error("jps", "Exception trying to add external role " + name + " using ADD_EXTERNAL_ROLE service", se);
	    			numberOfExceptions++;
	    		}
	    		finally
	    		{
	    			// clear runs whether or not the request succeeded; service stays null when
	    			// getInitializedService itself threw.
	    			if (service != null)
	    				service.clear();
	    		}
	  		}
	  		
	  		Report.trace("jps", "Total number of roles found = " + count, null);
	  		Report.trace("jps", "Total number of new roles synced = " + newRolesSynced, null);
	  		if (numberOfExceptions > 0)
	  		{
	  			Report.trace("jps", "Total number of roles who failed to get synced = " + numberOfExceptions, null);
	  			if (numberOfExceptions >= MAX_ERRORS_STOP_SYNC)
	  			{
	  				Report.trace("jps", "Sync stopped because the number of failed provisioned roles reached the max allowed limit of " + MAX_ERRORS_STOP_SYNC, null);
	  			}
	  		}
	    }
	    
	    Date endTime = new Date();
	    Report.trace("jps", "Role sync completed in " + (endTime.getTime() - startTime.getTime()) + "ms.", null);
	    
    }
  
    catch(Exception e)
    { 
      throw new ServiceException(e, "csJpsSystemError", new Object[0]);
    }
  }
  
  /**
   * Same pattern as doesUserExist, run against Qexternalroles and keyed by dExtRoleName; errors
   * also count as existing, so the role is skipped.
   */
  protected boolean doesExternalRoleExist(Workspace ws, String name)
  {
  	boolean externalRoleExists = false;
  	
  	try
  	{
	  	Properties roleProps = new Properties();
	  	roleProps.put("dExtRoleName", name);
	  	PropParameters paramProps = new PropParameters(roleProps);
	  	
	  	zendatra.data.ResultSet rs = ws.createResultSet("Qexternalroles", paramProps); 
	  	externalRoleExists = !rs.isEmpty();
  	}
  	catch(Exception e)
  	{
  		Report.error("jps", "Error trying to find out if the external role already exists in WCC", e);
  		//something went wrong; play on the safe side and say the role exists so that we don't sync it from the external store
  		externalRoleExists = true; 
  	}
  	
  	return externalRoleExists;
  }

	/**
	 * Returns a fixed release info string.
	 */
	public static Object idcVersionInfo(Object paramObject)
	{
	    return "releaseInfo=dev,releaseRevision=$Rev: 151428 $";
	}
	
}
