/*
 * Exposes service actions that create, delete and edit application roles and security groups in an
 * external OPSS policy store, then copy the store's state back locally. Each annotated action runs
 * its *Privileged counterpart inside AccessController.doPrivileged and turns a
 * PrivilegedActionException back into a ServiceException. Every privileged edit first requires a
 * supported policy store, reads its inputs from m_binder and calls OpssUtils. Its finally block
 * always runs syncFromOpss, and when a DataException occurs it also runs the refreshRoles code
 * after the sync.
 */
package drabezo;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Request state comes from the inherited m_binder, m_service and m_workspace; the handler keeps no
 * fields of its own.
 */
public class DrabeZoHandler extends ServiceHandler
{
	@IdcServiceAction
	public void createApplicationRole() throws ServiceException
	{
		try
		{
			// doPrivileged makes permission checks during the work stop at this class's protection
			// domain, instead of also requiring permissions from the calling code on the stack.
			AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run() throws ServiceException
				{
					createApplicationRolePrivileged();
					return null;
				}
			});
		}
		catch(PrivilegedActionException e)
		{
			// Because run() declares only ServiceException, that is the checked cause normally
			// wrapped here, and it is rethrown unchanged; any other cause is reported as
			// csOpssSystemError. Unchecked exceptions from run() are not wrapped by doPrivileged
			// and pass straight past this catch.
			Throwable cause = e.getCause();
			if(cause instanceof ServiceException)
			{
				throw (ServiceException)cause;
			}
			throw new ServiceException(e, "csOpssSystemError", new Object[0]);
		}
	}

	/**
	 * Reads dRoleName, dPrivilege and an optional dRoleDisplayName from the binder, and creates
	 * the role through OpssUtils.createAppRole.
	 */
	public void createApplicationRolePrivileged() throws ServiceException
	{
		Report.debug("opss", "Inside DrabeZoHandler.createApplicationRole()", null);

		// The check sits before the try, so when no supported store is configured the method
		// throws without syncing or refreshing roles.
		checkIsExternalPolicyStore();

		// Set only on DataException, so the extra refreshRoles step runs only after a failed
		// create; a successful create gets the sync alone.
		boolean refreshRoles = false;
		try
		{
			String roleName = m_binder.get("dRoleName");
			String privilege = m_binder.get("dPrivilege");
			String roleDisplayName = m_binder.getLocal("dRoleDisplayName");
			// A missing local display name falls back to the role name: dRoleName "Editor" with no
			// dRoleDisplayName creates a role shown as "Editor".
			roleDisplayName = (roleDisplayName==null)?roleName:roleDisplayName;
			// The description is always the role name; no binder field feeds it.
			String roleDesc = roleName;

			Report.trace("opss", "Creating Application Role (roleName=" + roleName + ", roleDisplayName=" + roleDisplayName + ", roleDesc=" + roleDesc +", privilege=" + privilege + ")", null);
			// The privilege arrives as a decimal string, so "15" becomes 15L. A non-numeric value
			// throws NumberFormatException, which this catch does not handle, so refreshRoles is
			// skipped but the sync in finally still runs.
			OpssUtils.createAppRole(roleName, roleDisplayName, roleDesc, Long.parseLong(privilege));
		}
		catch(DataException de)
		{
			Report.debug("opss", "DataException during Application Role creation.", de);
			refreshRoles = true;
			throw new ServiceException(de);
		}
		finally
		{
			// Runs on success, on failure and on any early return, so the local copy is brought
			// back in line with OPSS after every attempt. If the sync itself throws, that
			// exception replaces the one already propagating, and the refresh below is not
			// reached.
			syncFromOpss();
			if(refreshRoles)
			{
				try
				{
					// Errors from the refresh are swallowed, so the ServiceException built from
					// the DataException is what reaches the caller.
					m_service.doCode("refreshRoles");
				}
				catch(Exception e)
				{/* ignore */}
			}
		}
	}

	/**
	 * Uses the same privileged wrapping and exception unwrapping as createApplicationRole.
	 */
	@IdcServiceAction
	public void deleteApplicationRole() throws ServiceException
	{
		try
		{
			AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run() throws ServiceException
				{
					deleteApplicationRolePrivileged();
					return null;
				}
			});
		}
		catch(PrivilegedActionException e)
		{
			Throwable cause = e.getCause();
			if(cause instanceof ServiceException)
			{
				throw (ServiceException)cause;
			}
			throw new ServiceException(e, "csOpssSystemError", new Object[0]);
		}
	}

	/**
	 * Deletes the role named by dRoleName, using the same store check, sync and
	 * refresh-on-DataException sequence as role creation.
	 */
	public void deleteApplicationRolePrivileged() throws ServiceException
	{
		Report.debug("opss", "Inside DrabeZoHandler.deleteApplicationRole()", null);
		checkIsExternalPolicyStore();

		boolean refreshRoles = false;
		try
		{
			String roleName = m_binder.get("dRoleName");

			Report.trace("opss", "Deleting Application Role (roleName=" + roleName + ")", null);
			OpssUtils.deleteAppRole(roleName, true); // Remove group mappings also
		}
		catch(DataException de)
		{
			Report.debug("opss", "DataException during Application Role deletion.", de);
			refreshRoles = true;
			throw new ServiceException(de);
		}
		finally
		{
			syncFromOpss();
			if(refreshRoles)
			{
				try
				{
					m_service.doCode("refreshRoles");
				}
				catch(Exception e)
				{/* ignore */}
			}
		}
	}

	/**
	 * Uses the same privileged wrapping and exception unwrapping as createApplicationRole.
	 */
	@IdcServiceAction
	public void editApplicationRole() throws ServiceException
	{
		try
		{
			AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run() throws ServiceException
				{
					editApplicationRolePrivileged();
					return null;
				}
			});
		}
		catch(PrivilegedActionException e)
		{
			Throwable cause = e.getCause();
			if(cause instanceof ServiceException)
			{
				throw (ServiceException)cause;
			}
			throw new ServiceException(e, "csOpssSystemError", new Object[0]);
		}
	}

	/**
	 * Changes the privilege that role dRoleName holds on security group dGroupName.
	 */
	public void editApplicationRolePrivileged() throws ServiceException
	{
		Report.debug("opss", "Inside DrabeZoHandler.editApplicationRole()", null);

		checkIsExternalPolicyStore();
		boolean refreshRoles = false;
		try
		{
			String roleName = m_binder.get("dRoleName");
			String groupName = m_binder.get("dGroupName");
			String privilege = m_binder.getLocal("dPrivilege");

			// A missing or empty privilege leaves nothing to update. The return still passes
			// through finally, so a sync happens anyway.
			if(privilege == null || privilege.equals(""))
			{
				return;
			}

			Report.trace("opss", "Updating Application Role permissions (roleName=" + roleName + ", groupName=" + groupName + ", privilege=" + privilege + ")", null);
			OpssUtils.updateRolePermission(roleName, groupName, Long.parseLong(privilege));
		}
		catch(DataException de)
		{
			Report.debug("opss", "DataException during Application Role edit.", de);
			refreshRoles = true;
			throw new ServiceException(de);
		}
		finally
		{
			syncFromOpss();
			if(refreshRoles)
			{
				try
				{
					m_service.doCode("refreshRoles");
				}
				catch(Exception e)
				{/* ignore */}
			}
		}
	}

	/**
	 * Uses the same privileged wrapping and exception unwrapping as createApplicationRole.
	 */
	@IdcServiceAction
	public void editApplicationRoleDisplayName() throws ServiceException
	{
		try
		{
			AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run() throws ServiceException
				{
					editApplicationRoleDisplayNamePrivileged();
					return null;
				}
			});
		}
		catch(PrivilegedActionException e)
		{
			Throwable cause = e.getCause();
			if(cause instanceof ServiceException)
			{
				throw (ServiceException)cause;
			}
			throw new ServiceException(e, "csOpssSystemError", new Object[0]);
		}
	}

	/**
	 * Replaces the display name of role dRoleName while keeping its stored description.
	 */
	public void editApplicationRoleDisplayNamePrivileged() throws ServiceException
	{
		Report.debug("opss", "Inside DrabeZoHandler.editApplicationRoleDisplayName()", null);

		checkIsExternalPolicyStore();
		boolean refreshRoles = false;
		try
		{
			String roleName = m_binder.get("dRoleName");
			String roleDisplayName = m_binder.get("dRoleDisplayName");

			// The current properties are read so that the existing description can be passed back
			// unchanged alongside the new display name.
			String appRoleProps[] = OpssUtils.getAppRole(roleName);

			// A null description is passed on as an empty string.
			String description = (appRoleProps[2] == null)?"":appRoleProps[2];	//description
			
			Report.trace("opss", "Editing Application Role display name (roleName=" + roleName + ", roleDisplayName=" + roleDisplayName + ", description=" + description + ")", null);
			OpssUtils.updateAppRole(roleName, roleDisplayName, description);
		}
		catch(DataException de)
		{
			Report.debug("opss", "DataException during Application Role display name edit.", de);
			refreshRoles = true;
			throw new ServiceException(de);
		}
		finally
		{
			syncFromOpss();
			if(refreshRoles)
			{
				try
				{
					m_service.doCode("refreshRoles");
				}
				catch(Exception e)
				{/* ignore */}
			}
		}
	}

	/**
	 * Uses the same privileged wrapping and exception unwrapping as createApplicationRole.
	 */
	@IdcServiceAction
	public void createSecurityGroup() throws ServiceException
	{
		try
		{
			AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run() throws ServiceException
				{
					createSecurityGroupPrivileged();
					return null;
				}
			});
		}
		catch(PrivilegedActionException e)
		{
			Throwable cause = e.getCause();
			if(cause instanceof ServiceException)
			{
				throw (ServiceException)cause;
			}
			throw new ServiceException(e, "csOpssSystemError", new Object[0]);
		}
	}

	/**
	 * Creates security group dGroupName with description dDescription and the numeric privilege
	 * dPrivilege.
	 */
	public void createSecurityGroupPrivileged() throws ServiceException
	{
		Report.debug("opss", "Inside DrabeZoHandler.createSecurityGroup()", null);

		checkIsExternalPolicyStore();

		boolean refreshRoles = false;
		try
		{
			String groupName = m_binder.get("dGroupName");
			String description = m_binder.get("dDescription");
			String privilege = m_binder.get("dPrivilege");

			Report.trace("opss", "Creating Security Group (groupName="+groupName + ", groupName=" + groupName + ", description=" + description + ", privilege=" + privilege + ")", null);
			// The group name fills both the first and second arguments, and the privilege string
			// is parsed as in createApplicationRolePrivileged.
			OpssUtils.createSecurityGroup(groupName, groupName, description, Long.parseLong(privilege));
		}
		catch(DataException de)
		{
			Report.debug("opss", "DataException during Security Group creation.", de);
			refreshRoles = true;
			throw new ServiceException(de);
		}
		finally
		{
			syncFromOpss();
			if(refreshRoles)
			{
				try
				{
					m_service.doCode("refreshRoles");
				}
				catch(Exception e)
				{/* ignore */}
			}
		}
	}

	/**
	 * Uses the same privileged wrapping and exception unwrapping as createApplicationRole.
	 */
	@IdcServiceAction
	public void deleteSecurityGroup() throws ServiceException
	{
		try
		{
			AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run() throws ServiceException
				{
					deleteSecurityGroupPrivileged();
					return null;
				}
			});
		}
		catch(PrivilegedActionException e)
		{
			Throwable cause = e.getCause();
			if(cause instanceof ServiceException)
			{
				throw (ServiceException)cause;
			}
			throw new ServiceException(e, "csOpssSystemError", new Object[0]);
		}
	}

	/**
	 * Deletes security group dGroupName under the same check, sync and refresh sequence as the
	 * other edits.
	 */
	public void deleteSecurityGroupPrivileged() throws ServiceException
	{
		Report.debug("opss", "Inside DrabeZoHandler.deleteSecurityGroup()", null);

		checkIsExternalPolicyStore();

		boolean refreshRoles = false;
		try
		{
			String groupName = m_binder.get("dGroupName");

			Report.trace("opss", "Deleting Security Group (groupName=" + groupName + ")", null);
			OpssUtils.deleteSecurityGroup(groupName, true); // Remove Role mappings also
		}
		catch(DataException de)
		{
			Report.debug("opss", "DataException during Security Group deletion.", de);
			refreshRoles = true;
			throw new ServiceException(de);
		}
		finally
		{
			syncFromOpss();
			if(refreshRoles)
			{
				try
				{
					m_service.doCode("refreshRoles");
				}
				catch(Exception e)
				{/* ignore */}
			}
		}
	}

	/**
	 * Uses the same privileged wrapping and exception unwrapping as createApplicationRole.
	 */
	@IdcServiceAction
	public void editSecurityGroup() throws ServiceException
	{

		try
		{
			AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run() throws ServiceException
				{
					editSecurityGroupPrivileged();
					return null;
				}
			});
		}
		catch(PrivilegedActionException e)
		{
			Throwable cause = e.getCause();
			if(cause instanceof ServiceException)
			{
				throw (ServiceException)cause;
			}
			throw new ServiceException(e, "csOpssSystemError", new Object[0]);
		}
	}

	/**
	 * Updates the description of group dGroupName; the group name again fills both name arguments
	 * of updateSecurityGroup.
	 */
	public void editSecurityGroupPrivileged() throws ServiceException
	{
		Report.debug("opss", "Inside DrabeZoHandler.editSecurityGroup()", null);

		checkIsExternalPolicyStore();

		boolean refreshRoles = false;
		try
		{
			String groupName = m_binder.get("dGroupName");
			String description = m_binder.get("dDescription");

			Report.trace("opss", "Editing Security Group (groupName=" + groupName + ", groupName=" + groupName + ", description=" + description + ")", null);			
			OpssUtils.updateSecurityGroup(groupName, groupName, description);
		}
		catch(DataException de)
		{
			Report.debug("opss", "DataException during Security Group edit.", de);
			refreshRoles = true;
			throw new ServiceException(de);
		}
		finally
		{
			syncFromOpss();
			if(refreshRoles)
			{
				try
				{
					m_service.doCode("refreshRoles");
				}
				catch(Exception e)
				{/* ignore */}
			}
		}
	}

	/**
	 * This is also a service action in its own right. The privileged edits call it from their
	 * finally blocks, so their syncs run through a nested doPrivileged.
	 */
	@IdcServiceAction
	public void syncFromOpss() throws ServiceException
	{
		try
		{
			AccessController.doPrivileged(new PrivilegedExceptionAction()
			{
				public Object run() throws ServiceException
				{
					syncFromOpssPrivileged();
					return null;
				}
			});
		}
		catch(PrivilegedActionException e)
		{
			Throwable cause = e.getCause();
			if(cause instanceof ServiceException)
			{
				throw (ServiceException)cause;
			}
			throw new ServiceException(e, "csOpssSystemError", new Object[0]);
		}
	}

	/**
	 * Unlike the edit methods, this skips checkIsExternalPolicyStore, so a sync is attempted
	 * whatever the store configuration.
	 */
	public void syncFromOpssPrivileged() throws ServiceException
	{
		Report.debug("opss", "Inside DrabeZoHandler.syncFromOpss()", null);

		// A new OpssSync is built for each call and works against this request's m_workspace, so
		// no sync object carries over between calls.
		OpssSync opssSync = new OpssSync();
		Report.trace("opss", "Performing Sync with OPSS Policy Store", null);
		opssSync.sync(m_workspace);
	}

	/**
	 * Every privileged edit calls this first; it fails with csExternalPolicyStoreNotSetup when
	 * OpssUtils reports the store as unsupported.
	 */
	protected void checkIsExternalPolicyStore() throws ServiceException
	{
		Report.debug("opss", "Inside DrabeZoHandler.checkIsExternalPolicyStore()", null);

		if(!OpssUtils.isSupportedPolicyStore())
		{
			Report.trace("opss", "External Policy Store is not setup.", null);
			throw new ServiceException(null, "csExternalPolicyStoreNotSetup", new Object[0]);
		}
	}

	/**
	 * Checks two parallel arrays pairwise: the value at index i belongs to the name at index i.
	 */
	protected void checkMissingParameters(String[] parameterNames, String[] parameterValues) throws ServiceException
	{
		Report.debug("opss", "Inside DrabeZoHandler.checkMissingParameters()", null);

		// Mismatched lengths mean the pairs cannot be matched up, so this is reported as a system
		// error rather than as a missing parameter.
		if(parameterNames.length != parameterValues.length)
		{
			throw new ServiceException(null, "csOpssSystemError", new Object[0]);
		}

		// Stops at the first null or empty value: names {"dRoleName","dPrivilege"} with values
		// {"Editor",""} throw csOpssParameterMissing naming dPrivilege.
		for(int i = 0; i < parameterNames.length; ++i)
		{
			if(parameterValues[i] == null || parameterValues[i].equals(""))
			{
				String msg = LocaleUtils.encodeMessage("csOpssParameterMissing", null, parameterNames[i]);
				throw new ServiceException(msg);
			}
		}
	}

	/**
	 * Ignores its argument and returns a fixed release-information string.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 96373 $";
	}
}
