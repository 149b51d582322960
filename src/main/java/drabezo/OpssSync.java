/*
 * Keeps the content server's role-definition and security-group tables in step with an OPSS policy
 * store, and during seeding pushes the schema's roles, groups and privileges into OPSS. Both
 * public entry points reserve a long-term lock on an "opss/" directory under the app data
 * directory. They then load OPSS grants, roles and groups and the matching schema data into the
 * instance maps through OpssUtils, and compare the two snapshots in memory. sync() first repairs
 * OPSS and mirrors each OPSS write into its cached maps so that later steps see it. It then writes
 * OPSS's view into the schema through syncGrants, syncRoles and syncSecurityGroups. Schema rows
 * with no OPSS counterpart are only deleted after seedOpss() has completed in this JVM, which it
 * records in a static flag.
 */
package drabezo;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.SubjectManager;
import zendatra.shared.SharedObjects;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.security.jps.service.policystore.info.PermissionEntry;

/**
 * Holds one snapshot of each side as maps keyed by name: role name to display name, group name to
 * description, and for grants, role name to a map from group name to privilege value.
 */
public class OpssSync {
	/**
	 * Set by both entry points to the app data directory plus "opss/". It is the directory
	 * created, locked and released around each run.
	 */
	protected String  m_opssDir                               = null;
	/**
	 * OPSS role name to display name, filled by loadOpssGrants together with m_opssGrants. The
	 * check methods also add to it when they create roles in OPSS.
	 */
	Map< String , String >  m_opssRoleDefinitions                       = new HashMap< String , String >();
	/**
	 * OPSS group name to description. checkDeletedGroups adds the groups it recreates, so later
	 * steps treat them as present in OPSS.
	 */
	Map< String , String >  m_opssGroupDefinitions;
	/**
	 * OPSS role name to group name to privilege. syncGrants writes privilege 0 to the schema for a
	 * known OPSS group that is absent from a role's inner map.
	 */
	Map< String , Map< String , Long > >  m_opssGrants          = new HashMap< String , Map< String , Long > >();
	/**
	 * The three m_schema maps mirror the OPSS maps for the content server tables read through the
	 * user workspace, and are never modified after loading.
	 */
	Map< String , String >  m_schemaRoleDefinitions;
	Map< String , String >  m_schemaGroupDefinitions;
	Map< String , Map< String , Long> >  m_schemaGrants;

	// seedingCompleted indicates whether or not the OPSS seeding process completed prior to
	// this sync process.
	private static boolean s_seedingCompleted = false;

	/**
	 * The maps start empty and are filled by the OpssUtils load calls made in sync() or
	 * seedOpss().
	 */
	public OpssSync()
	{
		m_opssGroupDefinitions = new HashMap<String, String>();
		m_schemaRoleDefinitions = new HashMap<String, String>();
		m_schemaGrants = new HashMap< String , Map< String , Long > >();
		m_schemaGroupDefinitions = new HashMap<String, String>();
	}


	/**
	 * public entry point used to kick off the OPSS sync operation. This operation triggers OPSS
	 * to go and get/refresh all data that it needs to in order to complete the operation. Additonally
	 * it gathers the required data for the schema as well. It does the work on this collected data
	 * locally to speed up the process. it write any differences to the schema when it finds them
	 * 
	 * @param ws
	 * @throws ServiceException 
	 */
	public void sync( Workspace ws ) throws ServiceException
	{
		// Logged before the support check, so it appears even when the run does nothing.
		Report.info( "opss" , "sync() triggered" , null );
		// With an unsupported policy store the method returns before any directory, lock or data
		// access.
		if( !OpssUtils.isSupportedPolicyStore() )
		{
			return;
		}

		// use the user workspace for schema access
		Workspace userws = WorkspaceUtils.getWorkspace( "user" );

		OpssUtils.BasicTimer t = new OpssUtils.BasicTimer().start();

		// Recomputed on every call, so the lock directory always follows the current app data
		// directory.
		m_opssDir = DirectoryLocator.getAppDataDirectory() + "opss/";

		// The agent name combines a fixed prefix with the IDC_Id environment value. The same
		// string is passed when the lock is released in the finally block.
		String lockAgentName = "opss:" + SharedObjects.getEnvironmentValue( "IDC_Id" );
		boolean isLocked = false;
		// Create the OPSS data directory if it doesn't already exist
		FileUtils.checkOrCreateDirectoryPrepareForLocks( m_opssDir , 1 , true );
		// The outer try/finally releases the lock even when the inner catch rethrows as
		// ServiceException.
		try
		{
			Report.trace( "opss" , "Acquiring lock on OPSS data directory (" + m_opssDir + ")" , null );
			try
			{
				// Waits up to six times FileUtils.m_touchMonitorInterval and uses the same lock
				// name as seedOpss. A false result leaves isLocked false, so the finally block
				// releases nothing.
				isLocked = FileUtils.reserveLongTermLock( m_opssDir , "opssSync" , lockAgentName , 6*FileUtils.m_touchMonitorInterval , false );
				// When the lock is not obtained, nothing is loaded or written and the run is
				// skipped rather than retried.
				if( isLocked )
				{
					Report.trace( "opss", String.format( "OPSS data directory locked was acquired [taking ~ %d ms]", t.elapsedSince() ), null );

					Report.trace( "opss" , "Begin retrieving OPSS data." , null );
					// OPSS data must be loaded before the checks below, which read and extend
					// these maps and expect each role in m_opssRoleDefinitions to have a grants
					// entry.
					OpssUtils.loadOpssGrants( m_opssGrants , m_opssRoleDefinitions );
					OpssUtils.loadOpssGroupDefinitions( m_opssGroupDefinitions );
					Report.trace( "opss", String.format( "OPSS data loaded [taking ~ %d ms]", t.elapsedSince() ), null );

					Report.trace( "opss" , "Begin retrieving schema data." , null );
					// Schema data comes from the "user" workspace fetched above; the ws parameter
					// is not used in this method.
					OpssUtils.loadSchemaGrants( userws, m_schemaGrants, m_schemaRoleDefinitions );
					OpssUtils.loadSchemaGroupDefinitions( userws, m_schemaGroupDefinitions );
					Report.trace( "opss", String.format( "Schema data loaded [taking ~ %d ms]", t.elapsedSince() ), null );

					// perform some schema/OPSS consistency checks on loaded data
					boolean opssChangesOccurred = false;
					
					Report.trace( "opss", "Begin consistency checks", null );
					// The order matters: createAdminRoleIfMissing guarantees an "admin" grants
					// entry, which checkNewGroups dereferences without a null check. Using |=
					// instead of || makes every check run even after an earlier one reported a
					// change.
					opssChangesOccurred |= createAdminRoleIfMissing();
					opssChangesOccurred |= checkDeletedGroups( userws );
					opssChangesOccurred |= checkNewGroups();
					opssChangesOccurred |= checkNewRoles();
					opssChangesOccurred |= checkAccounts( userws );
					Report.trace( "opss", String.format( "Consistency checks completed [taking ~ %d ms]", t.elapsedSince() ), null );

					// The OPSS change flag is only reported. The schema sync below reads the
					// updated caches, not a fresh load from OPSS.
					if( opssChangesOccurred )
					{
						Report.info( "opss" , "Policy Store contents were modified as part of sync().", null );
					}

					// begin synchronizing the schema using OPSS 
					boolean schemaChangesOccurred = false;
					Report.trace( "opss", "Begin sync of RoleDefintion table." , null );
					// Grants are synced before display names. Rows inserted by syncGrants already
					// carry the OPSS display name, and syncRoles then corrects names on the
					// remaining roles.
					schemaChangesOccurred |= syncGrants( userws );
					schemaChangesOccurred |= syncRoles( userws );
					Report.trace( "opss", String.format( "RoleDefinition table synchronized [taking ~ %d ms]", t.elapsedSince() ), null );

					Report.trace( "opss", "Begin sync of SecurityGroups table." , null );
					// Groups are inserted or deleted here after the grant rows for them were
					// written above.
					schemaChangesOccurred |= syncSecurityGroups( userws );
					Report.trace( "opss", String.format( "SecurityGroup table synchronized [taking ~ %d ms]", t.elapsedSince() ), null );

					Report.info( "opss", String.format( "Sync completed. [taking %d ms total]", t.elapsed() ), null );
					// The user cache is only asked to reload when at least one schema write
					// happened.
					if( schemaChangesOccurred )
					{
						Report.info( "opss" , "Schema contents were modified as part of sync().", null );

						// request the user cache to reload itself so our updates are visible in content server
						SubjectManager.notifyChanged( "users" );
					}
				} else
				{
					Report.trace( "opss", "Unable to acquire lock on OPSS data directory - opss sync skipped.", null );
				}
			} catch( Exception e )
			{
				// Any failure, from OpssUtils or the schema queries, surfaces as a
				// ServiceException with key csOpssSystemError. Writes made before the failure are
				// not undone here.
				throw new ServiceException( e, "csOpssSystemError" );
			}
		} finally
		{
			// Release is attempted only when this call reserved the lock, so a skipped run never
			// frees a lock held by another agent.
			if( isLocked )
			{
				// all done - unlock the directory
				FileUtils.releaseLongTermLock( m_opssDir , "opssSync" , lockAgentName );
			}
		}
	}

	/**
	 * Seeds OPSS from the schema and never writes schema tables. It creates roles and groups
	 * missing from OPSS, then updates OPSS privileges that differ from the schema, under the same
	 * lock and loading sequence as sync(). A successful run sets s_seedingCompleted, which enables
	 * the deletions in syncGrants and syncSecurityGroups.
	 */
	public void seedOpss( Workspace ws ) throws ServiceException
	{
		Report.info( "opss" , "seedOpss() triggered" , null );
		if( !OpssUtils.isSupportedPolicyStore() )
		{
			return;
		}

		// use the user workspace for schema access
		Workspace userws = WorkspaceUtils.getWorkspace( "user" );

		OpssUtils.BasicTimer t = new OpssUtils.BasicTimer().start();

		m_opssDir = DirectoryLocator.getAppDataDirectory() + "opss/";

		String lockAgentName = "opss:" + SharedObjects.getEnvironmentValue( "IDC_Id" );
		boolean isLocked = false;
		// Create the OPSS data directory if it doesn't already exist
		FileUtils.checkOrCreateDirectoryPrepareForLocks( m_opssDir , 1 , true );
		try
		{
			Report.trace( "opss" , "Acquiring lock on OPSS data directory (" + m_opssDir + ")" , null );
			try
			{
				// The wait limit here is ten times the touch monitor interval, against six in
				// sync().
				isLocked = FileUtils.reserveLongTermLock( m_opssDir , "opssSync" , lockAgentName , 10*FileUtils.m_touchMonitorInterval , false );
				if( isLocked )
				{
					Report.trace( "opss", String.format( "OPSS data directory locked was acquired [taking ~ %d ms]", t.elapsedSince() ), null );

					Report.trace( "opss" , "Begin retrieving OPSS data." , null );
					OpssUtils.loadOpssGrants( m_opssGrants, m_opssRoleDefinitions );
					OpssUtils.loadOpssGroupDefinitions( m_opssGroupDefinitions );
					Report.trace( "opss", String.format( "OPSS data loaded [taking ~ %d ms]", t.elapsedSince() ), null );

					Report.trace( "opss" , "Begin retrieving schema data." , null );
					OpssUtils.loadSchemaGrants( userws, m_schemaGrants, m_schemaRoleDefinitions );
					OpssUtils.loadSchemaGroupDefinitions( userws, m_schemaGroupDefinitions );
					Report.trace( "opss", String.format( "Schema data loaded [taking ~ %d ms]", t.elapsedSince() ), null );

					// seed OPSS with roles and groups from the schema
					boolean opssChangesOccurred = false;
					
					Report.trace( "opss", 
								"Checking if unseeded Application Roles in schema exist that must be added to OPSS ...", null );
					// Only roles present in the schema but absent from OPSS are created, using the
					// schema role name as both identifiers and its display name. Roles found only
					// in OPSS are left alone.
					Set<String> schemaRoles = m_schemaRoleDefinitions.keySet();
					for( String schemaRole : schemaRoles ) {
						String displayName = m_schemaRoleDefinitions.get( schemaRole );
						if( !m_opssRoleDefinitions.containsKey( schemaRole ) ) {
							OpssUtils.createAppRole( schemaRole, schemaRole, displayName );
							opssChangesOccurred = true;
						}
					}
					Report.trace( "opss", String.format( "Application Roles seeded [taking ~ %d ms]", t.elapsedSince() ), null );
					
					Report.trace( "opss", 
								"Checking if unseeded Security Groups in schema exist that must be added to OPSS ...", null );
					// Missing groups become OPSS resources of type "SecurityGroup", named by the
					// group name and described with the schema description.
					Set<String> schemaGroups = m_schemaGroupDefinitions.keySet();
					for( String schemaGroup : schemaGroups ) {
						String schemaDescription = m_schemaGroupDefinitions.get( schemaGroup );
						if( !m_opssGroupDefinitions.containsKey( schemaGroup ) ) {
							OpssUtils.createResource( "SecurityGroup", schemaGroup , schemaGroup , schemaDescription );
							opssChangesOccurred = true;
						}
					}
					Report.trace( "opss", String.format( "Security Groups seeded [taking ~ %d ms]", t.elapsedSince() ), null );

					// update role grant permissions in OPSS from the schema
					Report.trace( "opss", "Checking if application role grant permissions must be updated in OPSS ...", null );
					// Iterates the schema grants, not the role definitions, so only role and group
					// pairs with a schema row are compared. OPSS privileges with no schema row are
					// not removed.
					schemaRoles = m_schemaGrants.keySet();
					for( String schemaRole : schemaRoles ) {
						Map< String , Long > schemaPermissions = m_schemaGrants.get( schemaRole );
						Map< String , Long > opssPermissions = m_opssGrants.get( schemaRole );
						// A role absent from the OPSS grants is compared against an empty map, so
						// every schema privilege is measured against 0.
						if( opssPermissions == null ) {
							opssPermissions = new HashMap< String , Long >();
						}
						schemaGroups = schemaPermissions.keySet();
						for( String schemaGroup : schemaGroups ) {
							Long schemaPrivileges = schemaPermissions.get( schemaGroup );
							// A missing value on either side counts as 0. For example, schema 7
							// and no OPSS entry gives 7 against 0, so an update is made with
							// checkExistingPermission false.
							long schemaPrivilege = schemaPrivileges == null ? 0 : schemaPrivileges.intValue();
							Long opssPrivileges = opssPermissions.get( schemaGroup );
							long opssPrivilege = opssPrivileges == null ? 0 : opssPrivileges.intValue();
							if( schemaPrivilege != opssPrivilege ) {
								// checkExistingPermission is true only when OPSS already holds a
								// nonzero privilege for this role and group.
								boolean checkExistingPermission = opssPrivilege != 0;
								Report.trace( "opss", 
										String.format( "Updating Application Role %s permissions in OPSS : group %s ; new privilege %d ; existing privilege %d", schemaRole, schemaGroup, schemaPrivilege, opssPrivilege ), null );
								opssChangesOccurred |= OpssUtils.updateRolePermission( schemaRole, schemaGroup, schemaPrivilege, checkExistingPermission );
							}
							 
						}
					}
					
					// all set to go 
					Report.info( "opss", String.format( "Seeding completed. [taking %d ms total]", t.elapsed() ), null );
					if( opssChangesOccurred )
					{
						Report.info( "opss" , "Policy Store contents were modified as part of seedOpss().", null );
					}

					// this global indicates that the previous seeding operation completed successfully
					// which allows us to consider drawing conclusions on changes to roles and groups that are deleted from OPSS.
					s_seedingCompleted = true;
				} else
				{
					Report.trace( "opss", "Unable to acquire lock on OPSS data directory - opss seed skipped.", null );
				}
			} catch( Exception e )
			{
				throw new ServiceException( e, "csOpssSystemError" );
			}
		} finally
		{
			if( isLocked )
			{
				// all done - unlock the directory
				FileUtils.releaseLongTermLock( m_opssDir , "opssSync" , lockAgentName );
			}
		}
		
	}
	
	/**
	 * if the admin role is missing from OPSS, add it in and populate it with all existing
	 * groups.
	 * @throws ServiceException 
	 */
	protected boolean createAdminRoleIfMissing() throws ServiceException
	{
		boolean opssChangesOccurred = false;
		Report.trace( "opss", "Checking if admin role present in policy store ...", null );
		Set<String> opssRoles = m_opssRoleDefinitions.keySet();
		if( !opssRoles.contains( "admin" ) )
		{
			Report.warning( "opss", "admin role missing in OPSS policy store, provisioning it ...", null );
			OpssUtils.createAppRole( "admin", "admin", "", 15L );
			opssChangesOccurred = true;

			// add admin role to our grants cache similar to loadOpssGrants()
			m_opssRoleDefinitions.put( "admin" , "admin" );
			Map< String , Long> rolePermissions = new HashMap< String , Long >();
			Set<String> opssGroups = m_opssGroupDefinitions.keySet();
			for( String opssGroup : opssGroups )
			{
				rolePermissions.put( opssGroup , new Long( 15L ) );
			}
			m_opssGrants.put( "admin", rolePermissions );
		} else
		{
			Report.trace( "opss", "  admin role exists in policy store", null );
		}
		return opssChangesOccurred;
	}
	
	/**
	 * return true if we made changes to OPSS
	 * @param ws
	 * @throws ServiceException 
	 */
	protected boolean checkDeletedGroups( Workspace ws ) throws ServiceException
	{
		boolean opssChangesOccurred = false;
		try
		{
			// check each group that is in content server to see if it is in OPSS
			Set<String> schemaGroups = m_schemaGroupDefinitions.keySet();
			for( String schemaGroup : schemaGroups )
			{
				// if there is no group definition in OPSS, check if the group is referenced anywhere
				// if it is, re-add it to OPSS
				if( !m_opssGroupDefinitions.containsKey( schemaGroup ) )
				{
					boolean referenced = false;
					
					// check revisions and workflows for references to this group
					Map<String,String> values = new HashMap<String,String>();
					values.put( "dGroupName", schemaGroup );
					// One parameter set binding dGroupName is shared by both reference queries.
					Parameters params = new MapParameters( values );
					ResultSet qresult = ws.createResultSet( "QgroupRevisions", params );
					if( !qresult.isEmpty() )
					{
						referenced = true;
					} else
					{
						qresult = ws.createResultSet( "QgroupWF", params );
						if( !qresult.isEmpty() )
						{
							referenced = true;
						}
					}
					if( referenced )
					{
						Report.trace( "opss" , "Reference exists, adding group to OPSS: " + schemaGroup , null ) ;
						String description = m_schemaGroupDefinitions.get( schemaGroup );
						OpssUtils.createSecurityGroup( schemaGroup, schemaGroup, description, 0l );
						opssChangesOccurred = true;
						// add some records to the local m_opss*Definitions structure so we don't keep making this call
						m_opssGroupDefinitions.put( schemaGroup , description );
						Set<String> opssRoles = m_opssRoleDefinitions.keySet();
						for( String opssRole : opssRoles )
						{
							Map< String , Long > opssPermissions = m_opssGrants.get( opssRole );
							if( opssRole.equals( "admin" ) )
							{
								opssPermissions.put( schemaGroup , new Long( 15L ) );
							}  else
							{
								opssPermissions.put( schemaGroup , new Long( 0L ) );
							}
						}
					}
				}
			}
		}
		catch( DataException e )
		{
			// Only DataException from the queries is wrapped here; ServiceException from OpssUtils
			// propagates unchanged.
			Report.trace( "opss", "Error in processing deleted groups.", null );
			throw new ServiceException( e, "csOpssSystemError" );
		}
		return opssChangesOccurred;
	}
	
	/**
	 * check the newly updated list of opss groups and check if new ones are not present in OPSS
	 * @throws ServiceException 
	 * 
	 */
	protected boolean checkNewGroups() throws ServiceException
	{
		boolean opssChangesOccurred = false;
		// check each group that is in OPSS to see if it is in content server
		Set<String> opssGroups = m_opssGroupDefinitions.keySet();
		for( String opssGroup : opssGroups )
		{
			// if there is no group definition in content server, we must ensure that the admin role has a privilege
			// for the group, this tells the sync method to add it to content server
			if( !m_schemaGroupDefinitions.containsKey( opssGroup ) )
			{
				Report.trace( "opss", "New group found in OPSS: " + opssGroup, null );
				// Depends on createAdminRoleIfMissing having run first, so that the "admin" grants
				// entry exists.
				Map< String , Long > opssPermissions = m_opssGrants.get( "admin" );
				Long privilege = opssPermissions.get( opssGroup );
				if( privilege == null )
				{
					Report.trace( "opss", "No privilege found for new group in OPSS: " + opssGroup, null );
					// doesn't yet exist for the admin role, add it and then add privileges to our opss grants cache
					List<PermissionEntry> permissions = OpssUtils.createPermissionEntries( opssGroup , 15L );
					OpssUtils.addRolePermissions( "admin", permissions );
					opssChangesOccurred = true;
					opssPermissions.put( opssGroup, new Long( 15L ) );
				}
			}
		}
		return opssChangesOccurred;
	}

	/**
	 * check the newly updated list of opss roles and check if new ones are not present in OPSS
	 * @throws ServiceException 
	 */
	protected boolean checkNewRoles() throws ServiceException
	{
		boolean opssChangesOccurred = false;
		// check each role that is in OPSS but not yet in content server
		Set<String> opssRoles = m_opssRoleDefinitions.keySet();
		for( String opssRole : opssRoles )
		{
			// if there is no role definition in content server, we must ensure that it has read privilege
			// for the public group in order for content server to create it in the RoleDefinition schema table.
			if( !m_schemaRoleDefinitions.containsKey( opssRole ) )
			{
				Report.trace( "opss", "New role found in OPSS: '" + opssRole + "'", null );
				// only update the public roles if public actually exists - otherwise security_public_group is not enabled.
				if( m_opssGroupDefinitions.containsKey( "Public" ) ) {
					Map< String , Long > opssPermissions = m_opssGrants.get( opssRole );
					Long privilege = opssPermissions.get( "Public" );
					if( privilege == null )
					{
						Report.trace( "opss", "No privilege found for new role in OPSS: '" + opssRole + "'", null );
						// doesn't yet exist for the new role, add it and then add privileges to our opss grants cache
						List<PermissionEntry> permissions = OpssUtils.createPermissionEntries( "Public" , 1L );
						OpssUtils.addRolePermissions( opssRole, permissions );
						opssChangesOccurred = true;
						opssPermissions.put( "Public", new Long( 1L ) );
					}
				}
				// Called for every role missing from the schema snapshot, whether or not a Public
				// grant was added.
				OpssUtils.createDefaultRoleMapping( opssRole );
			}
		}
		
		return opssChangesOccurred;
	}
	
	/**
	 * Adds to OPSS every account named in DocumentAccounts (QdocAccounts) or Revisions
	 * (QrevisionsDocAccounts) that OPSS lacks. Names are compared in lower case but created with
	 * their original casing. For example, OPSS "hr/x" matches schema "HR/X" and nothing is
	 * created. Each created account joins the set, so names differing only in case are created
	 * once. Only the Revisions pass skips empty account names.
	 */
	protected boolean checkAccounts( Workspace ws ) throws ServiceException
	{
		boolean opssChangesOccurred = false;
		try
		{
			// get listing of all accounts currently listed in OPSS
			Report.trace( "opss", "Obtaining Accounts present in OPSS ...", null );
			List<String> opssAccounts = OpssUtils.getAccounts();
			Set< String > opssAccountsSet = new HashSet< String >();
			for( String opssAccount : opssAccounts )
			{
				opssAccountsSet.add( opssAccount.toLowerCase() );
			}

			// get list of all accounts from DocumentAccounts
			Report.trace( "opss", "Obtaining Accounts from DocumentAccounts in schema ...", null );
			ResultSet qresult = ws.createResultSet( "QdocAccounts" , null );
			// first() and next() return false when there are no more rows, so an empty result runs
			// the loop body zero times.
			for( boolean hasRow = qresult.first(); hasRow; hasRow = qresult.next() )
			{
				// if any of these accounts don't exist in OPSS, add them now
				String account = qresult.getStringValueByName( "dDocAccount" );
				if( ! opssAccountsSet.contains( account.toLowerCase() ) )
				{
					Report.trace( "opss", "Adding account to OPSS: " + account.toLowerCase(), null );
					OpssUtils.createResource( "Account", account , account , "" );
					opssChangesOccurred = true;
					opssAccountsSet.add( account.toLowerCase() );
				}
			}

			// more accounts can exist in the Revisions, so check those for accounts as well.
			qresult = ws.createResultSet( "QrevisionsDocAccounts" , null );
			for( boolean hasRow = qresult.first(); hasRow; hasRow = qresult.next() )
			{
				// if any of these accounts don't exist in OPSS, add them now
				String account = qresult.getStringValueByName( "dDocAccount" );
				if( ! account.equals( "" ) && !opssAccountsSet.contains( account.toLowerCase() ) )
				{
					OpssUtils.createResource( "Account", account , account , "" );
					opssChangesOccurred = true;
					opssAccountsSet.add( account.toLowerCase() );
				}
			}
		}
		catch( DataException e )
		{
			throw new ServiceException( e, "csOpssSystemError" );
		}
		return opssChangesOccurred;
	}
	
	/**
	 * This method iterated over all of the role permissions in OPSS and compares them to what is 
	 * currently in content server. If the schema is out of sync, it is updated.
	 * 
	 * Once seeding has completed, it also removes grants in content server for roles and groups
	 * which are not in OPSS.
	 * 
	 * @param ws
	 * @throws ServiceException 
	 */
	protected boolean syncGrants( Workspace ws ) throws ServiceException
	{
		boolean schemaChangesOccurred = false;
		try
		{
			// loop through each privilege in OPSS and update the schema privileges for any role/group
			// that mismatch.
			Set<String> opssRoles = m_opssGrants.keySet();
			for( String opssRole : opssRoles )
			{
				Map< String , Long > opssPermissions = m_opssGrants.get( opssRole );
				// Null when the role has no schema rows, in which case every grant of the role is
				// inserted.
				Map< String , Long > schemaPermissions = m_schemaGrants.get( opssRole );
				String opssDisplayName = m_opssRoleDefinitions.get( opssRole );

				Set<String> opssGroups = opssPermissions.keySet();
				for( String opssGroup : opssGroups )
				{
					Long opssPrivileges = opssPermissions.get( opssGroup );
					Long schemaPrivileges = schemaPermissions == null ? null : schemaPermissions.get( opssGroup );
					if( schemaPrivileges == null )
					{
						// insert this privilege to the schema
						Map<String,String> values = new HashMap<String,String>();
						values.put( "dGroupName", opssGroup );
						values.put( "dRoleName", opssRole );
						values.put( "dPrivilege", opssPrivileges.toString() );
						// The display name is written only on insert; updates change the privilege
						// alone, and names are handled by syncRoles.
						values.put( "dRoleDisplayName", opssDisplayName );
						Report.trace( "opss", String.format( "  Inserting in to RoleDefintion (role %s , group %s , privilege %d)", opssRole, opssGroup, opssPrivileges ), null );
						Parameters params = new MapParameters( values );
						ws.execute( "IroleDefinition", params );
						schemaChangesOccurred = true;
					} else if( !opssPrivileges.equals( schemaPrivileges ) )
					{
						// update the existing schema privileges for the matching role/group pair
						Map<String,String> values = new HashMap<String,String>();
						values.put( "dPrivilege", opssPrivileges.toString() );
						values.put( "dGroupName", opssGroup );
						values.put( "dRoleName", opssRole );
						Report.trace( "opss", String.format( "  Updating RoleDefintion (role %s , group %s , privilege %d)", opssRole, opssGroup, opssPrivileges ), null );
						Parameters params = new MapParameters( values );
						ws.execute( "UroleDefinition", params );
						schemaChangesOccurred = true;
					}
				}
				
				// now for every group which was not in opss for the current role, write a NONE permission on it.
				// this is because content server assumes a LACKING record to be "None" permissions.
				// to keep the sync consistent with the OPSS role, we must match this behavior.
				opssGroups = m_opssGroupDefinitions.keySet();
				for( String opssGroup : opssGroups )
				{
					if( !opssPermissions.containsKey( opssGroup ) )
					{
						Long opssPrivileges = new Long( 0 );
						Long schemaPrivileges = schemaPermissions == null ? null : schemaPermissions.get( opssGroup );
						if( schemaPrivileges == null )
						{
							// insert this privilege to the schema
							Map<String,String> values = new HashMap<String,String>();
							values.put( "dGroupName", opssGroup );
							values.put( "dRoleName", opssRole );
							values.put( "dPrivilege", opssPrivileges.toString() );
							values.put( "dRoleDisplayName", opssDisplayName );
							Report.trace( "opss", String.format( "  Inserting in to RoleDefintion (role %s , group %s , privilege %d)", opssRole, opssGroup, opssPrivileges ), null );
							Parameters params = new MapParameters( values );
							ws.execute( "IroleDefinition", params );
							schemaChangesOccurred = true;
						} else if( !opssPrivileges.equals( schemaPrivileges ) )
						{
							// update the existing schema privileges for the matching role/group pair
							Map<String,String> values = new HashMap<String,String>();
							values.put( "dPrivilege", opssPrivileges.toString() );
							values.put( "dGroupName", opssGroup );
							values.put( "dRoleName", opssRole );
							Report.trace( "opss", String.format( "  Updating RoleDefintion (role %s , group %s , privilege %d)", opssRole, opssGroup, opssPrivileges ), null );
							Parameters params = new MapParameters( values );
							ws.execute( "UroleDefinition", params );
							schemaChangesOccurred = true;
						}
					}
				}
			}

			// check for old roles and groups which are referenced in content server but not OPSS
			// this is only valid once a seeding job has been completed.
			if( s_seedingCompleted )
			{
				// Only rows from the schema snapshot are candidates. Rows whose role and group
				// both exist in OPSS were just matched by the passes above, so only orphaned rows
				// are removed.
				Set<String> schemaRoles = m_schemaGrants.keySet();

				for( String schemaRole : schemaRoles )
				{
					Map< String , Long > opssPermissions = m_opssGrants.get( schemaRole );
					Map< String , Long > schemaPermissions = m_schemaGrants.get( schemaRole );
					Set<String> schemaGroups = schemaPermissions.keySet();
					for( String schemaGroup : schemaGroups )
					{
						// groups prefixed with '#' or '$' are removed unless the OPSS role grants them
						if( schemaGroup.charAt( 0 ) == '#' || schemaGroup.charAt( 0 ) == '$' )
						{
							if( opssPermissions == null || !opssPermissions.containsKey( schemaGroup ) )
							{
								Map<String,String> values = new HashMap<String,String>();
								values.put( "dRoleName", schemaRole );
								values.put( "dGroupName", schemaGroup );
								Parameters params = new MapParameters( values );
								ws.execute( "DroleDefinitionPermission" , params );
								schemaChangesOccurred = true;
							}
						} else
						{
							if( !m_opssGrants.containsKey( schemaRole ) || !m_opssGroupDefinitions.containsKey( schemaGroup ) )
							{
								// the role or group no longer exists in OPSS, remove the grant
								Map<String,String> values = new HashMap<String,String>();
								values.put( "dRoleName", schemaRole );
								values.put( "dGroupName", schemaGroup );
								Parameters params = new MapParameters( values );
								ws.execute( "DroleDefinitionPermission" , params );
								schemaChangesOccurred = true;
							}
						}
					}
				}
			}
			
			return schemaChangesOccurred;
		}
		catch( DataException e )
		{
			throw new ServiceException( e, "csOpssSystemError" );
		}
	}

	/**
	 * This method compares the current display name of every role in OPSS to the display name
	 * cached from content server earlier. If they don't match this is updated in the schema.
	 * 
	 * @param ws
	 * @throws ServiceException 
	 */
	protected boolean syncRoles( Workspace ws ) throws ServiceException
	{
		boolean schemaChangesOccurred = false;
		try
		{
			Set<String> opssRoles = m_opssRoleDefinitions.keySet();
			for( String opssRole : opssRoles )
			{
				String opssDisplayName = m_opssRoleDefinitions.get( opssRole );
				String schemaDisplayName = m_schemaRoleDefinitions.get( opssRole );
				opssDisplayName = opssDisplayName == null ? "" : opssDisplayName;
				schemaDisplayName = schemaDisplayName == null ? "" : schemaDisplayName;
				
				if( !opssDisplayName.equals( schemaDisplayName ) )
				{
					Map<String,String> values = new HashMap<String,String>();
					values.put( "dRoleDisplayName", opssDisplayName );
					values.put( "dRoleName", opssRole );
					Report.trace( "opss", String.format( "  Updating Role Display Name (role %s , display name %s)", opssRole, opssDisplayName ), null );
					Parameters params = new MapParameters( values );
					ws.execute( "UroleDisplayName", params );
					schemaChangesOccurred = true;
				}
			}
			
			return schemaChangesOccurred;
		}
		catch( DataException e )
		{
			throw new ServiceException( e, "csOpssSystemError" );
		}
	}
	
	/**
	 * Inserts OPSS groups missing from the schema with IsecurityGroup and updates differing
	 * descriptions with UsecurityGroup. A null OPSS description matches an empty schema
	 * description, so no update is made in that case.
	 */
	protected boolean syncSecurityGroups( Workspace ws ) throws ServiceException
	{
		boolean schemaChangesOccurred = false;
		try
		{
			// for every group in OPSS, insert missing groups and update any descriptions that are different
			Set<String> opssGroups = m_opssGroupDefinitions.keySet();
			for( String opssGroup : opssGroups )
			{
				String opssDescription = m_opssGroupDefinitions.get( opssGroup );
				String schemaDescription = m_schemaGroupDefinitions.get( opssGroup );
				if( !m_schemaGroupDefinitions.containsKey( opssGroup ) )
				{
					Map<String,String> values = new HashMap<String,String>();
					values.put( "dGroupName", opssGroup );
					values.put( "dDescription", opssDescription );
					Report.trace( "opss", String.format( "  Inserting in to SecurityGroups (group name %s , description %s)", opssGroup, opssDescription ), null );
					Parameters params = new MapParameters( values );
					ws.execute( "IsecurityGroup", params );
					schemaChangesOccurred = true;
				} else
				{
					if( ( opssDescription != null && !opssDescription.equals( schemaDescription ) )
					        || ( opssDescription == null && ! schemaDescription.equals( "" ) ) )
					{
						Map<String,String> values = new HashMap<String,String>();
						values.put( "dGroupName", opssGroup );
						values.put( "dDescription", opssDescription );
						Report.trace( "opss", String.format( "  Updating SecurityGroups (group name %s , description %s)", opssGroup, opssDescription ), null );
						Parameters params = new MapParameters( values );
						ws.execute( "UsecurityGroup", params );
						schemaChangesOccurred = true;
					}
				}
			}
			
			// if the seeding operation was completed, check for any additional groups in the schema that
			// are not present in OPSS. If so remove them from the schema.
			if( s_seedingCompleted )
			{
				Set<String> schemaGroups = m_schemaGroupDefinitions.keySet();
				for( String schemaGroup : schemaGroups )
				{
					if( !m_opssGroupDefinitions.containsKey( schemaGroup ) )
					{
						Map<String,String> values = new HashMap<String,String>();
						values.put( "dGroupName", schemaGroup );
						Report.trace( "opss", String.format( "  Deleting from SecurityGroups (group name %s)", schemaGroup ), null );
						Parameters params = new MapParameters( values );
						ws.execute( "DsecurityGroup", params );
						schemaChangesOccurred = true;
					}
				}
			}
			return schemaChangesOccurred;
		}
		catch( DataException e )
		{
			throw new ServiceException( e, "csOpssSystemError" );
		}
	
	}

	/**
	 * Returns a fixed release-information string and ignores its argument.
	 */
	public static Object idcVersionInfo( Object arg )
	{
		return "releaseInfo=dev"+ ",releaseRevision=$Rev: 151022 $";
	 }

}
