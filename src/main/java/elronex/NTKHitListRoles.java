/*
 * Widens a user's rights for need-to-know hit list queries by adding a configured hit list role to
 * a copy of the user's data. addRole runs first. It sets the NTK:computeWhereClause flag, builds
 * the widened user data with the role and an #all account grant, caches it as hitlistUserData and
 * flushes the search cache. determinePrivileges acts only while that flag is true, and replaces
 * DocumentAccessSecurity.m_userPriv with the group privilege the widened user would have.
 * tryDocAccess probes delete, write and read access through NTKDocAccess in that order, passing
 * each attempt through the cached desiredPrivilege, securityProfileResultSet and securityResult
 * entries.
 */
package elronex;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.search.SearchCache;
import zendatra.server.DocumentAccessSecurity;
import zendatra.server.SearchLoader;
import zendatra.server.Service;
import zendatra.shared.SecurityUtils;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;

import java.util.Properties;
import java.util.Vector;

public class NTKHitListRoles
{
	
	public void determinePrivileges(ExecutionContext cxt)
	throws DataException, ServiceException
	{
		// The flag is set true by addRole and false by the securityCheck script function, so
		// privileges are recomputed only for hit list work; a missing flag also stops here.
		Boolean computeWhereClause = (Boolean)cxt.getCachedObject("NTK:computeWhereClause");
		if(computeWhereClause==null || !computeWhereClause.booleanValue())	return;
		
		DocumentAccessSecurity security = 
			(DocumentAccessSecurity)cxt.getCachedObject("DocumentAccessSecurity");
		
		if( !(cxt instanceof Service) )	return;
		Service service = (Service)cxt;
		
		UserData userData = null;
		// A UserData cached on the context wins over the service's own user, so a caller can
		// substitute the user being evaluated.
		Object userDataObj = service.getCachedObject("UserData");
		if(userDataObj!=null && userDataObj instanceof UserData)
		{
			userData = (UserData)userDataObj;
		}
		else
		{
			userData = service.getUserData();
		}
		if(userData==null)	return;
		
		NTKConfigData configData = NTKConfigDataUtils.getConfigData();
		// Admins keep their existing privilege untouched.
		if(SecurityUtils.isUserOfRole(userData, "admin"))
		{
			return;
		}

		boolean isAnonymousUser = false;
		// Anonymous users are recognised only by the exact name anonymous, and they get the hit
		// list role only when m_isAllowHitListAnonymous is set.
		if(userData.m_name!=null && userData.m_name.equals("anonymous"))
		{
			isAnonymousUser = true;
		}
		if(isAnonymousUser && !configData.m_isAllowHitListAnonymous)
		{
			return;
		}
		
		Integer desiredPrivInt = (Integer)service.getCachedObject("desiredPrivilege");
		// Without a cached desiredPrivilege there is no way to pick a role, so the existing
		// privilege stands.
		if(desiredPrivInt==null)	return;
		int desiredPrivilege = desiredPrivInt.intValue();
		
		//write (2) takes precedence over read (1)
		String hitListRole = "";
		// Bit 2 is tested first, so a request for 3 gets the update role. If the chosen role is
		// empty nothing changes, even when the other role is configured.
		if( (desiredPrivilege & 2) > 0)
		{
			hitListRole = configData.m_updateHitListRole;
		}
		else if( (desiredPrivilege & 1) > 0)
		{
			hitListRole = configData.m_queryHitListRole;
		}
		if(hitListRole.equals("")) return;
		
		//we know we are ready.
		UserData newUserData = new UserData();
		// The role is added to a copy so the caller's UserData keeps its real roles; only the
		// guest role below also lands on the original.
		newUserData.copyUserProfile(userData);
		newUserData.copyAttributes(userData);
		if(isAnonymousUser)
		{
			newUserData.addAttribute("role","guest","1");
			userData.addAttribute("role","guest","1");
		}
		// Privilege 15 sets the four low privilege bits, covering the 1, 2 and 4 levels used in
		// this class.
		newUserData.addAttribute("role",hitListRole,"15");
		
		//get the new group privilege.
		int newUserPriv = SecurityUtils.determineGroupPrivilege(newUserData, security.m_group);
		
		//replace the oldUserPriv.
		security.m_userPriv = newUserPriv;
		// Returning true tells the caller the privilege was replaced; every early return leaves
		// the return value unset.
		cxt.setReturnValue(new Boolean(true));
	}
	
	//Adds the hit list role and the #all account to a copy of the user data
	//and returns it as the hit list user data.
	public void addRole(ExecutionContext cxt)
	throws ServiceException
	{
		if( !(cxt instanceof Service) )	return;
		Service service = (Service)cxt;

		// The flag is raised before any check, so admins, anonymous users without permission and
		// requests with no usable role all still leave it true for determinePrivileges.
		cxt.setCachedObject("NTK:computeWhereClause",new Boolean(true));
		
		UserData userData = null;
		Object userDataObj = service.getCachedObject("UserData");
		if(userDataObj!=null && userDataObj instanceof UserData)
		{
			userData = (UserData)userDataObj;
		}
		else
		{
			userData = service.getUserData();
		}
		if(userData==null)	return;

		// Read (1) is assumed when no Integer desiredPrivilege is cached.
		int desiredPrivilege = 1;
		Object desiredObj = service.getCachedObject("desiredPrivilege");
		if(desiredObj!=null && desiredObj instanceof Integer)
		{
			Integer desiredInt = (Integer)desiredObj;
			desiredPrivilege = desiredInt.intValue();
		}

		NTKConfigData configData = NTKConfigDataUtils.getConfigData();
		
		if(SecurityUtils.isUserOfRole(userData, "admin"))
		{
			return;
		}

		boolean isAnonymousUser = false;
		if(userData.m_name!=null && userData.m_name.equals("anonymous"))
		{
			isAnonymousUser = true;
		}
		if(isAnonymousUser && !configData.m_isAllowHitListAnonymous)
		{
			return;
		}

		//read (1) takes precedence over write (2)
		String hitListRole = null;
		int hitListPriv = 0;
		// An empty role here falls through to the other bit. For example, with desiredPrivilege 3
		// and an empty query role, the update role is used with hitListPriv 2.
		if((desiredPrivilege & 1) > 0 &&
		   !configData.m_queryHitListRole.equals(""))
		{
		  hitListRole = configData.m_queryHitListRole;
		  hitListPriv = 1;
		}
		else if((desiredPrivilege & 2) > 0 &&
		        !configData.m_updateHitListRole.equals(""))
		{
			hitListRole = configData.m_updateHitListRole;
			hitListPriv = 2;
		}
		else
		{
		  // When no requested bit has a configured role, no hit list user data is produced and the
		  // search cache is not flushed.
		  return;
		}

		//we know we are ready.
		UserData newUserData = new UserData();
		newUserData.copyUserProfile(userData);
		newUserData.copyAttributes(userData);
		if(isAnonymousUser)
		{
		  //Evaluating these roles should cause
		  //the system to determine what general aliases
		  //this user is in according to generic info 
		  //which does not depend on a disclosureField attribute.
			newUserData.addAttribute("role","guest","1");
			userData.addAttribute("role","guest","1");
		}
		newUserData.addAttribute("role",hitListRole,"15");

		//combine the hit list privilege with any existing #all account privilege
	    int accountPriv = hitListPriv;
		// Only the first #all entry is merged. For example, an existing #all privilege of 1 with
		// hitListPriv 2 gives 3; without such an entry the grant is just hitListPriv.
		Vector acctList = newUserData.getAttributes("account");
		if(acctList!=null)
		{
			int numAttributes = acctList.size();
			for(int i=0; i<numAttributes; i++)
			{
				UserAttribInfo info = (UserAttribInfo)acctList.elementAt(i);
				if(info.m_attribName.equals("#all"))
				{
					accountPriv = accountPriv | info.m_attribPrivilege;
					break;
				}
			}
	   	}
	   	
		newUserData.addAttribute("account", "#all", "" + accountPriv);

		// Callers can read the result either from the hitlistUserData cache entry or as the return
		// value.
		service.setCachedObject("hitlistUserData",newUserData);
		service.setReturnValue(newUserData);
		//This triggers the flushing of the search cache.
		SearchLoader.processReleasedDocumentsChange(null, cxt, SearchCache.F_FLUSH_CACHE);
	}
	
	//Tries delete, then write, then read privilege on the current document
	//and stops at the first one that works.
	public void tryDocAccess(ExecutionContext cxt)
	throws DataException, ServiceException
	{
		if( !(cxt instanceof Service) )	return;
		Service service = (Service)cxt;
		
		service.getBinder();
		DocumentAccessSecurity security = (DocumentAccessSecurity)cxt.getCachedObject("DocumentAccessSecurity");
		ResultSet securityRSet = security.m_rset;
		
		DataResultSet rsetInAction = new DataResultSet();
		// Only the current row of the security result set is copied into a standalone one-row set,
		// and each probe receives that snapshot rather than security.m_rset itself; when m_rset is
		// null an empty set is passed.
		if(security.m_rset!=null)
		{
		    Properties currentRowProps = ResultSetUtils.getCurrentRowProps(security.m_rset);
		    rsetInAction = ResultSetUtils.createResultSetFromProperties(currentRowProps);
		}		
		
		Object desiredObj = service.getCachedObject("desiredPrivilege");
		// The incoming desiredPrivilege is kept so the cleanup can put it back after the probes
		// overwrite the cached value.
		Integer originalDesiredInt = (Integer)desiredObj; //may be null
		
		boolean testPriv;
		int spentPriv;
		
        if(SystemUtils.m_verbose) Report.trace("elronex", "NTK: In skipAccessSecurityCheck Capabilities check call - Going to try Delete Privilege", null);
        
		// Levels are tried from highest to lowest, so the first success is the strongest of delete
		// (4), write (2) and read (1) that the check grants.
		spentPriv = 4;
		testPriv = makeDocAccessCall(spentPriv, rsetInAction, cxt);
		if(testPriv)
		{
			boolean isUseNTKSecurity = false;
			Object result = cxt.getCachedObject("isUseNTKSecurity");
			if ( result != null && result instanceof Boolean )
			{
				isUseNTKSecurity = ScriptUtils.getBooleanVal(result);
			}
			// m_userPriv is replaced with the level that passed, together with the read and write
			// bits, only when isUseNTKSecurity is cached as true; otherwise success only sets the
			// return value.
			if(isUseNTKSecurity) 	security.m_userPriv = spentPriv | 2 | 1;
  			if(SystemUtils.m_verbose) Report.trace("elronex", "NTK: In skipAccessSecurityCheck Capabilities check call - Delete Worked", null);
			cxt.setReturnValue(new Boolean(true));
			
			//Minimal cleanup
			if(originalDesiredInt != null)
			{
				// When a value was cached on entry, only security.m_desiredPriv gets it back and
				// the cached desiredPrivilege keeps the last level tried; with nothing cached on
				// entry, the entry is cleared to null.
				security.m_desiredPriv = originalDesiredInt.intValue();
			}
			else
			{
				service.setCachedObject("desiredPrivilege",null);
			}
			return;
		}


		if(SystemUtils.m_verbose) Report.trace("elronex", "NTK: In skipAccessSecurityCheck Capabilities check call - Going to try Write Privilege", null);
	    
	    spentPriv = 2;
		testPriv = makeDocAccessCall(spentPriv, rsetInAction, cxt);
		if(testPriv)
		{
			boolean isUseNTKSecurity = false;
			Object result = cxt.getCachedObject("isUseNTKSecurity");
			if ( result != null && result instanceof Boolean )
			{
				isUseNTKSecurity = ScriptUtils.getBooleanVal(result);
			}
			if(isUseNTKSecurity) 	security.m_userPriv = spentPriv | 1;
   			if(SystemUtils.m_verbose) Report.trace("elronex", "NTK: In skipAccessSecurityCheck Capabilities check call - Delete did not work. Write Worked.", null);
			cxt.setReturnValue(new Boolean(true));
			
			//Minimal cleanup
			if(originalDesiredInt != null)
			{
				security.m_desiredPriv = originalDesiredInt.intValue();
			}
			else
			{
				service.setCachedObject("desiredPrivilege",null);
			}
			return;
		}

		if(SystemUtils.m_verbose) Report.trace("elronex", "NTK: In skipAccessSecurityCheck Capabilities check call - Going to try Read Privilege", null);

	    spentPriv = 1;
		testPriv = makeDocAccessCall(spentPriv, rsetInAction, cxt);
		if(testPriv)
		{
			boolean isUseNTKSecurity = false;
			Object result = cxt.getCachedObject("isUseNTKSecurity");
			if ( result != null && result instanceof Boolean )
			{
				isUseNTKSecurity = ScriptUtils.getBooleanVal(result);
			}
			if(isUseNTKSecurity) 	security.m_userPriv = spentPriv;
     			if(SystemUtils.m_verbose) Report.trace("elronex", "NTK: In skipAccessSecurityCheck Capabilities check call - Both Delete and Write did not work. Read Worked.", null);
			cxt.setReturnValue(new Boolean(true));
			
			//Minimal cleanup
			if(originalDesiredInt != null)
			{
				security.m_desiredPriv = originalDesiredInt.intValue();
			}
			else
			{
				service.setCachedObject("desiredPrivilege",null);
			}
			return;
		}
		
		//Minimal cleanup
		if(originalDesiredInt != null)
		{
			// Reached when all three probes fail: the return value stays unset and m_userPriv is
			// untouched.
			security.m_desiredPriv = originalDesiredInt.intValue();
		}
		else
		{
			service.setCachedObject("desiredPrivilege",null);
		}
		return;
	}


	/**
	 * Runs one NTKDocAccess.checkSecurity pass at the given level and reports whether it left
	 * Boolean true in securityResult. Inputs go through the context cache, so each call overwrites
	 * desiredPrivilege and securityProfileResultSet. securityResult is reset to an empty string
	 * first, so a Boolean left by an earlier probe can't be read as this probe's answer; any
	 * non-Boolean result counts as denied.
	 */
	private boolean makeDocAccessCall(int desiredPrivilege, ResultSet rsetInAction, ExecutionContext cxt)
	throws ServiceException, DataException
	{
			Service service = (Service)cxt;
			service.setCachedObject("desiredPrivilege",new Integer(desiredPrivilege));
			service.setCachedObject("securityProfileResultSet",rsetInAction);
			service.setCachedObject("securityResult","");
			service.setCachedObject("securityResultMsg","");   
			
			NTKDocAccess docAccess = new NTKDocAccess();
			docAccess.checkSecurity(cxt);
			
			Object result = service.getCachedObject("securityResult");
			if( result instanceof Boolean)
			{
			   return ScriptUtils.getBooleanVal(result);
            }
			return false;
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 170236 $";
	}
}
