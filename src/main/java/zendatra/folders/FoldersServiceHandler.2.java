/*
 * Service actions for browsing, creating, editing and marking folders read-only, each reading
 * request values from m_binder and writing results back into it. Most actions first fetch the
 * shared BaseFolders object from FoldersServiceUtils, and its m_currentItem, m_parentFolder and
 * m_target fields carry the folders resolved for the request from one step to the next. Create and
 * edit run in two stages. A prepare step fills the binder with parent, target and security
 * defaults and checks permissions, then createFolder or editFolder writes the change. Plugin
 * filters bracket several steps, and a non-zero filter return ends that step early. The read-only
 * actions call completeOperation in a finally block, so it runs even when a check throws.
 */
package zendatra.folders;

import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SecurityAccessListUtils;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;
import java.util.Date;
import java.util.Map;

/**
 * Handler whose public methods run as service actions against the inherited m_binder, m_service
 * and m_workspace.
 */
public class FoldersServiceHandler extends ServiceHandler
{
	// Construct the standard mark read-only dialog if the
	// constructDidMarkFolderReadOnlyDialog flag is set.
	@IdcServiceAction
	public void	constructMarkFolderReadOnlyDialog() throws ServiceException, DataException
	{
		if (DataBinderUtils.getLocalBoolean(m_binder, "constructDidMarkFolderReadOnlyDialog", false))
		{
			// Both dialog actions share constructStandardDialog and differ only in the flag they
			// test and the dialog id they pass.
			FoldersServiceUtils.constructStandardDialog("fld_did_mark_folder_readonly_dialog", m_binder, m_service);
		}
	}

	// Construct the standard unmark read-only dialog if the
	// constructDidUnmarkFolderReadOnlyDialog flag is set.
	@IdcServiceAction
	public void	constructUnmarkFolderReadOnlyDialog() throws ServiceException, DataException
	{
		if (DataBinderUtils.getLocalBoolean(m_binder, "constructDidUnmarkFolderReadOnlyDialog", false))
		{
			FoldersServiceUtils.constructStandardDialog("fld_did_unmark_folder_readonly_dialog", m_binder, m_service);
		}
	}

	/**
	 * Fills the browse popup starting from the root folder whatever the request names, adds its
	 * child folders as ChildFolders, and adds its child files as ChildFiles when the target is
	 * file.
	 */
	@IdcServiceAction
	public void	prepareFoldersBrowsePopup()
		throws DataException, ServiceException
	{
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		// Lookup is by a field:value identifier, here the root folder's GUID.
		baseFolders.m_currentItem = baseFolders.retrieveItemFromIdentifier("fFolderGUID:FLD_ROOT", 0);
		// Both values are put in the binder before the child retrieval below runs.
		m_binder.putLocal("folderCount", Integer.toString(50));
		m_binder.putLocal("computePermissions", "1");
		int	flags = 1056;
		// An extra flag bit is added when the current item is the root, or is the requesting
		// user's own folder (FLD_USER: plus dUser), compared case-insensitively. Because
		// m_currentItem was just set from the root lookup, the first test holds whenever that
		// lookup returns the root.
		if (baseFolders.m_currentItem.m_id.equalsIgnoreCase("FLD_ROOT") ||
			baseFolders.m_currentItem.m_id.equalsIgnoreCase("FLD_USER:"+m_binder.getLocal("dUser")))
		{
			flags |= 0x80000;
		}
		String action = m_binder.getLocal("action");
		String formName = m_binder.getLocal("formName");
		// Two more bits are added only for a move from a form whose name starts with
		// CHOOSE_DESTINATION_FORM and only when libType is exactly 1. If any of these values is
		// missing, this step is skipped.
		if (action != null && formName != null && action.equals("move") &&
			formName.startsWith("CHOOSE_DESTINATION_FORM"))
		{
			String libraryType = m_binder.getLocal("libType");
			if (libraryType != null && libraryType.equals("1"))
			{
				flags |= 0x200000 | 0x800000;
			}
		}

		baseFolders.m_childFolders = baseFolders.m_currentItem.retrieveChildrenAsDataResultSet(flags);
		m_binder.addResultSet("ChildFolders", baseFolders.m_childFolders);

		// A missing or empty target defaults to folder. Any value other than folder or file, in
		// any letter case, raises csFldNotAValidTarget.
		String target = m_binder.getLocal("target");
		if (target != null && target.length() != 0)
		{
			if (!target.equalsIgnoreCase("folder") && !target.equalsIgnoreCase("file"))
			{
				baseFolders.createServiceException("csFldNotAValidTarget", new String[]{target} );
			}
		}
		else
		{
			target = "folder";
		}

		if (target.equalsIgnoreCase("file"))
		{
			// File listing uses its own flag value, which replaces all the bits chosen above, and
			// sets its own fileCount.
			flags = 2080;
			m_binder.putLocal("fileCount", Integer.toString(50));
			baseFolders.m_childFiles = baseFolders.m_currentItem.retrieveChildrenAsDataResultSet(flags);
			m_binder.addResultSet("ChildFiles", baseFolders.m_childFiles);
		}
	}

	/**
	 * Runs the create or the edit preparation, then copies the plain and localized paths of the
	 * parent, target and current folder into the binder, but only for those folders that are set.
	 */
	@IdcServiceAction
	public void	prepareCreateEditFolderForm()
		throws ServiceException, DataException
	{
		// Any action other than exactly create takes the edit path.
		String action = m_binder.get("action");
		if (action.equals("create"))
		{
			prepareCreateFolderForm();
		}
		else
		{
			prepareEditFolderForm();
		}
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		if (baseFolders.m_parentFolder != null)
		{
			String parentPath = baseFolders.m_parentFolder.getPath();
			m_binder.putLocal("parentPath", parentPath);
			String parentPathLoc = baseFolders.m_parentFolder.getPathLocalized();
			m_binder.putLocal("parentPathLocalized", parentPathLoc);
		}
		if (baseFolders.m_target != null)
		{
			String targetPath = baseFolders.m_target.getPath();
			m_binder.putLocal("targetPath", targetPath);
			String targetPathLoc = baseFolders.m_target.getPathLocalized();
			m_binder.putLocal("targetPathLocalized", targetPathLoc);
		}

		if (baseFolders.m_currentItem != null)
		{
			String targetPath = baseFolders.m_currentItem.getPath();
			m_binder.putLocal("folderPath", targetPath);
			String targetPathLocalized = baseFolders.m_currentItem.getPathLocalized();
			m_binder.putLocal("folderPathLocalized", targetPathLocalized);
		}
	}

	/**
	 * Form variant of create preparation: it calls the same shared routine as prepareCreateFolder
	 * but without that method's pre and post plugin filters.
	 */
	public void	prepareCreateFolderForm()
		throws ServiceException, DataException
	{
		prepareCreateFolderOrCreateFolderForm();
	}

	@IdcServiceAction
	public void	prepareCreateFolder()
		throws ServiceException, DataException
	{
		// A non-zero return from the pre filter skips both the shared preparation and the post
		// filter.
		int ret = PluginFilters.filter("fldPrePrepareCreateFolder", m_workspace, m_binder, m_service);
		if (ret != 0)
		{
			return;
		}
		prepareCreateFolderOrCreateFolderForm();
		PluginFilters.filter("fldPostPrepareCreateFolder", m_workspace, m_binder, m_service);
	}

	public void prepareEditFolderForm()
		throws ServiceException, DataException
	{
		prepareEditFolderOrEditFolderForm();
	}

	/**
	 * Edit has no form-specific behavior, so both edit entry points call the same routine.
	 */
	@IdcServiceAction
	public void	prepareEditFolder()
		throws ServiceException, DataException
	{
		prepareEditFolderOrEditFolderForm();
	}

	/**
	 * Checks that a folder may be created under m_parentFolder and seeds the binder with the
	 * parent's metadata and security defaults. For a soft folder, the target's permissions and
	 * security are used as well.
	 */
	public void prepareCreateFolderOrCreateFolderForm()
		throws ServiceException, DataException
	{
		if(Report.m_verbose)
		{
			Report.trace("frameworkfolders", "FoldersServiceHandler.prepareCreateFolderOrCreateFolderForm() Method Start ", null);
		}

		int ret = PluginFilters.filter("fldPrePrepareCreateFolderOrCreateFolderForm", m_workspace, m_binder, m_service);
		if (ret != 0)
		{
			return;
		}
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		// A missing fFolderType defaults to owner and is written back, so later steps see the same
		// type.
		String folderType = m_binder.getLocal("fFolderType");
		if (folderType == null)
		{
			folderType = "owner";
			m_binder.putLocal("fFolderType", folderType);
		}
		m_binder.putLocal("computePermissions", "1");
		String parentFolderPermissions = null;
		FolderItem parent = baseFolders.m_parentFolder;
		if (parent != null)
		{
			m_binder.putLocal("fParentGUID", parent.m_id);
			m_binder.addResultSet("ParentInfo", parent.constructResultSet());
			parentFolderPermissions = parent.get("folderPermissions");
		}
		else
		{
			// A missing parent raises an error with code -16 that names the requested fParentGUID.
			baseFolders.createServiceException(-16, "csFldParentDoesNotExist",
			                                    new String[]{m_binder.getLocal("fParentGUID")});
		}

		// A read-only parent is rejected with code -19 unless the caller sets
		// SkipParentFolderReadOnlyValidation.
		Boolean skipParentFolderReadOnlyValidation = DataBinderUtils.getBoolean(
				m_binder, "SkipParentFolderReadOnlyValidation", false);
		if (!skipParentFolderReadOnlyValidation && FoldersUtils.isReadOnlyFolder(parent))
		{
			baseFolders.createServiceException(-19, "csFldReadOnlyFolder",
					new String[]{parent.m_displayName});
		}

		String application = parent.getFieldValue("fApplication");
		String serviceName = m_binder.getLocal("IdcService");
		// Only services whose name starts with FLD_CREATE are barred from creating under a parent
		// whose fApplication starts with query. Form preparation for other services passes this
		// check.
		if ((serviceName != null) && (serviceName.startsWith("FLD_CREATE")) &&
			(application != null) && (application.startsWith("query")))
		{
			String errorMsg = LocaleUtils.encodeMessage("csFldCantCreateFolderUnderQueryFolder", null);
			m_service.createServiceException(null, errorMsg);
		}

		String targetPermissions = null;
		FolderItem target = baseFolders.m_target;
		// Target permissions are computed only for a soft folder with a resolved target, and
		// whether they exist decides which permission check follows.
		if (folderType.equals("soft") && (target != null))
		{
			int targetPermissionsPriv = target.getPermissions(0);
			targetPermissions = SecurityAccessListUtils.makePrivilegeStr(targetPermissionsPriv);
		}

		if (targetPermissions == null)
		{
			// 87 is 'W', the write privilege
			if(parentFolderPermissions.indexOf(87) < 0)
			{
				String msg = LocaleUtils.encodeMessage("csFldCantWriteToFolder", null);
				m_service.createServiceException(null, msg);
			}
		}
		else
		{
			// The combined shortcut rights come from both the target's and the parent's privilege
			// strings. On success, the target GUID, application and info are copied into the
			// binder.
			String shortcutRights = FoldersSecurityUtils.getShortcutRights(targetPermissions, parentFolderPermissions);
			// 67 is 'C', the create privilege
			if(shortcutRights.indexOf(67) < 0)
			{
				baseFolders.createServiceException(-20,
					"csFldNoPermissionToOperation", new String[]{"create", target.m_displayName});
			}

			m_binder.putLocal("fTargetGUID", target.m_id);
			m_binder.putLocal("fApplication", target.get("fApplication"));

			m_binder.addResultSet("TargetInfo", target.constructResultSet());
		}

		if (parent != null)
		{
			String fInhibitPropagationString = m_binder.getLocal("fInhibitPropagation");
			// The value is parsed with a default of 0. Bit 1 blocks metadata inheritance and bit
			// 0x10 blocks security inheritance. For example, 17 sets both bits, so nothing is
			// taken from the parent unless isForceInheritSecurityForFolderCreation is true, in
			// which case security is still inherited. A value of 16 keeps metadata inheritance but
			// skips security.
			int fInhibitPropagation = NumberUtils.parseInteger(fInhibitPropagationString, 0);

			if (Report.m_verbose)
			{
				Report.trace("frameworkfolders", "Checking fInhibitPropagationString:" + fInhibitPropagationString +
				             "and fInhibitPropagation:" +  fInhibitPropagation, null);
			}


			if ((fInhibitPropagation & 1) == 0)
			{
				// The condition var is raised only around addFolderMetadata and lowered right
				// after it, which limits it to that one call.
				m_service.setConditionVar("SkipInheritMetaDefaultsFromParent", true);
				baseFolders.addFolderMetadata(parent, m_binder);
				m_service.setConditionVar("SkipInheritMetaDefaultsFromParent", false);
			}
			// fFolderGUID is removed after the parent's metadata is merged, so the binder no
			// longer holds a folder GUID when the create runs.
			m_binder.removeLocal("fFolderGUID");

			if (folderType.equals("soft"))
			{
				// Soft folders take security defaults from the target rather than the parent,
				// whatever the inhibit bits say.
				baseFolders.addFolderSecurityDefaultsGivenFolder(target, m_binder);
			}
			else
			{
				// Parent security has to be inherited unless the inhibitation is true and the force to
				// inherit security is false.
				boolean isForceInheritSecurityForFolderCreation = DataBinderUtils.getBoolean(m_binder,
						"isForceInheritSecurityForFolderCreation", false);
				if ((fInhibitPropagation & 0x10) == 0
						|| isForceInheritSecurityForFolderCreation)
				{
					baseFolders.addFolderSecurityDefaultsGivenFolder(parent, m_binder);
				}
			}
		}

		// These run after the inherited defaults are in place, so they act on the merged values.
		baseFolders.setDefaultSecurityGroup("fSecurityGroup", m_binder);
		FoldersServiceUtils.validateFolderOwner(m_binder, m_service);

		PluginFilters.filter("fldPostPrepareCreateFolderOrCreateFolderForm", m_workspace, m_binder, m_service);

		if(Report.m_verbose)
		{
			Report.trace("frameworkfolders", "FoldersServiceHandler.prepareCreateFolderOrCreateFolderForm() Method Ends ", null);
		}
	}

	/**
	 * Copies the current folder's stored fields into the binder, adds TargetInfo when a target
	 * exists, and then applies the default security group and the owner check.
	 */
	public void prepareEditFolderOrEditFolderForm()
		throws ServiceException, DataException
	{
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		FolderItem folder = baseFolders.m_currentItem;
		if (baseFolders.m_target != null)
		{
			m_binder.addResultSet("TargetInfo", baseFolders.m_target.constructResultSet());
		}
		FoldersUtils.mergeResultSetRowIntoDatabinder(folder.constructResultSet(), m_binder, true);
		baseFolders.setDefaultSecurityGroup("fSecurityGroup", m_binder);
		FoldersServiceUtils.validateFolderOwner(m_binder, m_service);
		PluginFilters.filter("fldPrepareEditFolderOrEditFolderForm", m_workspace, m_binder, m_service);
	}

	// Validates the binder input sent for creating a folder.
	@IdcServiceAction
	public void validateCreateFolderMeta()
		throws DataException, ServiceException
	{
		FoldersServiceUtils.validateCreateFolderMeta(m_workspace, m_binder, m_service);
	}

	@IdcServiceAction
	public void validateEditFolderMeta()
		throws DataException, ServiceException
	{
		// A non-zero pre filter return skips all the validation below.
		int ret = PluginFilters.filter("fldValidateEditFolderMeta", m_workspace, m_binder, m_service);
		if (ret != 0)
		{
			return;
		}

		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		FolderItem folder = baseFolders.m_currentItem;

		if (folder == null)
		{
			baseFolders.createServiceException(-16, 
					"csRequiredFieldMissing2", new String[]{"folder Identifier"});
		}

		String folderName = m_binder.get("fFolderName");
		// Name validation runs only when the submitted fFolderName differs from the stored display
		// name, or when no display name is stored.
		if(folder.m_displayName == null || !folder.m_displayName.equals(folderName))
		{
			int flags = 512;
			folder.retrieveChild(folderName, flags); //To check if the child exists w/ the same name.
			FoldersServiceUtils.validateFolderName(folderName, baseFolders, m_service);
		}

		FoldersServiceUtils.validateOptionListField(m_service, m_binder, "fSecurityGroup", "securityGroups");
		// The type is read from the stored folder rather than from the request.
		String folderType = folder.get("fFolderType");
		if (!FoldersUtils.isValidType(folderType))
		{
			baseFolders.createServiceException("csFldInvalidTypeSpecified");
		}

		if (folderType.equals("soft"))
		{
			// A fTargetGUID in the request takes precedence; otherwise the stored target GUID is
			// used. The resolved target's id is then written back to the binder.
			String targetGUID = m_binder.getLocal("fTargetGUID");
			if (targetGUID == null)
			{
				targetGUID = folder.get("fTargetGUID");
			}
			int flags = 65792;
			FolderItem target = baseFolders.retrieveItemFromIdentifier("fFolderGUID:" +
					targetGUID, flags);

			m_binder.putLocal("fTargetGUID", target.m_id);

			FoldersSecurityUtils.fldShortcutUpdateCheck(folder, baseFolders, m_binder, true);
		}

		FoldersUtils.mergeResultSetRowIntoDatabinder(folder.constructResultSet(), m_binder, true);

		// The modification stamp is set after the merge above, so the merged row cannot replace
		// it. The date is in ODBC format and the modifier is the current user.
		Date date = new Date();
		String strDate = LocaleUtils.formatODBC(date);
		m_binder.putLocal("fLastModifiedDate", strDate);
		m_binder.putLocal("fLastModifier", m_service.getUserData().m_name);

		prepareSecurityFieldsForEdit(folder);
	}

	/**
	 * Brings the folder's account and collaboration fields into a consistent state before an
	 * update. Shortcuts skip all of it.
	 */
	public void prepareSecurityFieldsForEdit(FolderItem item)
		throws DataException, ServiceException
	{
		if (item.isShortcut())
		{
			return;
		}

		// If account/CLBRA feature are not enabled, we must maintain fields if they are set,
		// rather than clearing them.  These fields can hold data
		// for the prj feature or for collaboration.  Users who don't have those
		// features enabled still have to be able to set those fields.
		if (!SecurityUtils.m_useAccounts)
		{
			m_binder.putLocal("fDocAccount", item.get("fDocAccount"));
		}
		if (!SecurityUtils.m_useEntitySecurity)
		{
			m_binder.putLocal("fClbraUserList", item.get("fClbraUserList"));
			m_binder.putLocal("fClbraAliasList", item.get("fClbraAliasList"));
			m_binder.putLocal("fClbraRoleList", item.get("fClbraRoleList"));
		}

		// If collaboration is enabled, the fDocAccount property stores the
		// project name.  In this case, it doesn't make sense to maintain the
		// fDocAccount field value if it is set.
		if (SecurityUtils.m_useCollaboration)
		{
			String clbraName = m_binder.getLocal("dClbraName");
			if (clbraName != null && (clbraName.length() > 0))
			{
				// For example, dClbraName " Alpha " gives fDocAccount prj/Alpha, which replaces
				// any account value kept above.
				String account = "prj/" + clbraName.trim();
				m_binder.putLocal("fDocAccount", account);
			}
		}

		if (SecurityUtils.m_useEntitySecurity && !item.m_isLeaf)
		{
			// Migrate the folder security fields to the appropriate document fields,
			// to ensure that they are all in sync.
			Map<String, String> fieldMap = FoldersSecurityUtils.getFolderToDocumentSecurityFieldMap();
			// Only fClbra keys are copied, and only when the mapped document field is still unset,
			// so a value sent in the request is not overwritten.
			for (String key : fieldMap.keySet())
			{
				if (key.startsWith("fClbra"))
				{
					String mapField = fieldMap.get(key);

					String fieldValue = m_binder.getLocal(key);
					if (fieldValue != null && m_binder.getLocal(mapField) == null)
					{
						m_binder.putLocal(mapField, fieldValue);
					}
				}
			}
		}

		String[] fields = {"fDocAccount", "fClbraUserList",
			"fClbraAliasList", "fClbraRoleList"};
		// Any missing field becomes an empty string, so all four keys are present in the binder
		// for foldersCheckUpdateChange.
		for (String key : fields)
		{
			String value = m_binder.getLocal(key);
			if (value == null)
			{
				m_binder.putLocal(key, "");
			}
		}

		FoldersSecurityUtils.foldersCheckUpdateChange(item, m_binder, m_service);
	}

	/**
	 * Creates one folder under m_parentFolder from the binder values prepared earlier, rejects
	 * query.retention folders when IsPrileVelInstalled is set, and caches the result for later
	 * steps.
	 */
	@IdcServiceAction
	public void createFolder()
		throws DataException, ServiceException
	{
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		boolean isPrileVelInstalled = SharedObjects.getEnvValueAsBoolean("IsPrileVelInstalled", false);
		String fApplication = m_binder.get("fApplication");
		if(isPrileVelInstalled && fApplication.equalsIgnoreCase("query.retention"))
		{
			IdcMessage message = new IdcMessage("csCannotCreateRetentionFolderforDOD", new Object[0]);
			m_service.createServiceException(message);
		}

		String fApplGUID = m_binder.getLocal("fApplicationGUID");
		// A missing fApplicationGUID is stored as an empty string.
		if(fApplGUID == null)
		{
			m_binder.putLocal("fApplicationGUID", "");
		}

		FolderItem parent = framework.m_parentFolder;
		int flags = 1024;
		FoldersUtils.validateConflictResolutionMethod(m_service, m_binder, "create");
		// Flags start at 1024 and gain conflict-resolution bits from ResolveDuplicates, but only
		// after the resolution method has been validated for create.
		flags = FoldersUtils.appendConflictResolutionFlags(m_binder, flags, "ResolveDuplicates");
		FolderItem createdFolder = framework.create(parent, flags);
		postCreateFolder(framework, createdFolder);

		// Since this creates one and only one folder, set this as
		// the operated item for further processing.
		m_service.setCachedObject("OperatedFolderItem", createdFolder);

		// StatusCode is set to 0 unless PreserveStatusCode asks to keep a value set by an earlier
		// step.
		if(!m_service.isConditionVarTrue("PreserveStatusCode"))
			m_binder.putLocal("StatusCode", Integer.toString(0));
	}

	/**
	 * Sets the favorites flag on the TargetInfo rows, but only when the mark-favorites flag is set
	 * and TargetInfo is present and non-empty.
	 */
	public void postCreateFolder(BaseFolders framework, FolderItem createdFolder)
		throws DataException, ServiceException
	{
		boolean isMarkFavorites = FoldersUtils.isFlagMarkFavoritesSet(m_binder, m_service);
		if(isMarkFavorites == true)
		{
			DataResultSet targetInfo = (DataResultSet)m_binder.getResultSet("TargetInfo");
			if(targetInfo != null && ! targetInfo.isEmpty())
			{
				FoldersUtils.setFavoritesFlagForFolderInfo(framework, targetInfo);
			}
		}
	}


	@IdcServiceAction
	public void	editFolder()
		throws DataException, ServiceException
	{
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		// Flags 1280 are used for the lookup. Adding 0x1000000 before the update gives 16778496.
		int flags = 1280;
		String folderID = "fFolderGUID:" + m_binder.get("fFolderGUID");
		FolderItem folder = baseFolders.retrieveItemFromIdentifier(folderID, flags);
		if (FoldersUtils.isReadOnlyFolder(folder))
		{
			baseFolders.createServiceException(-19, "csFldReadOnlyFolder",
					new String[]{folder.m_displayName});
		}
		flags |= 0x1000000;
		baseFolders.update(folder, flags);
		// The path is regenerated after the update, so getPath returns the path as it stands after
		// any rename.
		folder.regeneratePath(baseFolders);

		// The edit may have changed the folder's path; update the path fields to the new one,
		// replacing the sent path when it is missing or matches the old folder path.
		String path = m_binder.getLocal("path");
		String folderPath = m_binder.getLocal("folderPath");
		String newPath = folder.getPath();
		if(path == null || (path != null && path.equals(folderPath)))
		{
			// For example, if path and folderPath are both /Docs/Old and the new path is
			// /Docs/New, path becomes /Docs/New. If path was /Docs/Other, it is kept, while
			// folderPath still becomes /Docs/New.
			m_binder.putLocal("path", newPath);
		}
		m_binder.putLocal("folderPath", newPath);

		// also update localized folder path
		m_binder.putLocal("folderPathLocalized", folder.getPathLocalized());

		FoldersUtils.populateItemInfoInBinder(m_binder, folder, true, true);
		m_binder.putLocal("StatusCode", Integer.toString(0));
	}

	/**
	 * Marks one folder read-only. It requires fFolderGUID, checks canUpdateFolderReadOnly and edit
	 * permission, then calls markReadOnly and executes the workspace batch. completeOperation in
	 * the finally block runs on every exit, including the early ones.
	 */
	@IdcServiceAction
	public void	markFolderReadOnly()
		throws DataException, ServiceException
	{
		try
		{
			BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

			int flags = 1280;

			String folderGUID = m_binder.getLocal("fFolderGUID");

			if (folderGUID == null || folderGUID.trim().isEmpty())
			{
				String msg = LocaleUtils.encodeMessage(
						"csRequiredFieldMissing2", null, "fFolderGUID");
				// A missing or blank GUID fails with code -97 before initiateOperation is reached.
				m_service.createServiceExceptionEx(null, msg, -97);
			}

			FoldersUtils.initiateOperation(m_binder, m_service);

			FolderItem folder = baseFolders.retrieveItemFromIdentifier(
					"fFolderGUID:" + folderGUID, flags);

			// If the folder cannot be resolved, the action ends without error, and the finally
			// block still calls completeOperation.
			if (folder == null)
			{
				return;
			}

			if (!FoldersUtils.canUpdateFolderReadOnly(m_binder, folder, true))
			{
				// The message key is read from UpdateReadOnlyErrorString in the binder and raised
				// with no arguments.
				String msg = m_binder.getLocal("UpdateReadOnlyErrorString");
				IdcMessage message = new IdcMessage(msg, new Object[0]);
				m_service.createServiceException(message);
			}

			if (!folder.hasEditPermissions(flags))
			{
				baseFolders.createServiceException(-20,
				                                    "csFldNoPermissionToOperation", new String[]{"markreadonly",
				                                    folder.m_displayName});

			}

			// The folder's display name is stored in the binder before the change is made.
			m_binder.putLocal("folderName", folder.m_displayName);

			baseFolders.markReadOnly(folder, flags);
			m_workspace.executeBatch();
		}
		finally
		{
			FoldersUtils.completeOperation(m_binder, m_service);
		}
	}

	/**
	 * Mirror of markFolderReadOnly, with false passed to canUpdateFolderReadOnly and
	 * unmarkReadOnly making the change. It keeps the same order of checks and the same finally
	 * cleanup.
	 */
	@IdcServiceAction
	public void	unmarkFolderReadOnly()
		throws DataException, ServiceException
	{
		try
		{
			BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

			int flags = 1280;

			String folderGUID = m_binder.getLocal("fFolderGUID");

			if (folderGUID == null || folderGUID.trim().isEmpty())
			{
				String msg = LocaleUtils.encodeMessage(
						"csRequiredFieldMissing2", null, "fFolderGUID");
				// As with marking, a missing or blank GUID fails with code -97 before the
				// operation is initiated.
				m_service.createServiceExceptionEx(null, msg, -97);
			}

			FoldersUtils.initiateOperation(m_binder, m_service);

			FolderItem folder = baseFolders.retrieveItemFromIdentifier(
					"fFolderGUID:" + folderGUID, flags);

			if (folder == null)
			{
				return;
			}

			if (!FoldersUtils.canUpdateFolderReadOnly(m_binder, folder, false))
			{
				String msg = m_binder.getLocal("UpdateReadOnlyErrorString");
				IdcMessage message = new IdcMessage(msg, new Object[0]);
				m_service.createServiceException(message);
			}

			if (!folder.hasEditPermissions(flags))
			{
				// The permission error names the unmarkreadonly operation and the folder's display
				// name, using code -20.
				baseFolders.createServiceException(-20,
				                                    "csFldNoPermissionToOperation", new String[]{"unmarkreadonly",
				                                    folder.m_displayName});

			}

			m_binder.putLocal("folderName", folder.m_displayName);

			baseFolders.unmarkReadOnly(folder, flags);
			m_workspace.executeBatch();
		}
		finally
		{
			FoldersUtils.completeOperation(m_binder, m_service);
		}
	}
}
