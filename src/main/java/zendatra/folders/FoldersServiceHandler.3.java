/*
 * Service actions for a folders framework: each method reads request fields from m_binder, works
 * through the BaseFolders object that FoldersServiceUtils.getOrCreateBaseFoldersObject returns for
 * m_service, and writes results back into the binder as locals or named result sets. The
 * validation steps (validateCreateFileMeta, validateEditFileMeta) read BaseFolders state such as
 * m_parentFolder, m_currentItem and m_docInfo, and the matching create and edit steps then act on
 * that same object. Form preparation and submit actions share one helper each, so a form and its
 * operation run the same setup. moveItems wraps a batch move in initiateOperation and
 * completeOperation, and derives StatusCode from the TaskList left in the binder.
 */
package zendatra.folders;

import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.Table;
import zendatra.common.TableUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataResultSetIterableOnSimpleParameters;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.IdcServiceAction;
import zendatra.server.SecurityImplementor;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.util.Date;
import java.util.List;

public class FoldersServiceHandler extends ServiceHandler
{
	/**
	 * Prepares the create-link dialog in one of two modes. With fParentGUID it sets action to
	 * create and builds the create form under that parent. With only dDocName it loads the
	 * document into DOC_INFO. Either field must hold a non-blank value, and fFileType must first
	 * pass FoldersUtils.isValidType.
	 */
	@IdcServiceAction
	public void prepareConstructCreateLinkDialog()
		throws ServiceException, DataException
	{
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		String fFileType = m_binder.getLocal("fFileType");
		if (!FoldersUtils.isValidType(fFileType))
		{
			String msg = LocaleUtils.encodeMessage("csFldInvalidTypeSpecified", null);
			m_service.createServiceException(null, msg);
		}
		String parentGUID = m_binder.getLocal("fParentGUID");
		String dDocName = m_binder.getLocal("dDocName");
		if ((parentGUID == null || parentGUID.trim().isEmpty())
			&& (dDocName == null || dDocName.trim().isEmpty()))
		{
			String msg = LocaleUtils.encodeMessage("csFldGUIDMandatory", null, "fParentGUID or dDocName");
			m_service.createServiceException(null, msg);
		}

		if (parentGUID != null)
		{
			// System library parents are refused, tested both by the literal id and by
			// FoldersUtils.isSystemLibrary.
			if (parentGUID.equals("FLD_SYSTEM_LIBRARY") || FoldersUtils.isSystemLibrary(parentGUID))
			{
				String msg = LocaleUtils.encodeMessage("csFldReadOnlyFolder", null, parentGUID);
				m_service.createServiceException(null, msg);
			}
			
			// prepareCreateEditFileForm routes on the binder's action value, so it must be set
			// before the call to reach the create branch.
			m_binder.putLocal("action", "create");
			prepareCreateEditFileForm();
		}
		else
		{
			int flags = 256;
			// Lookup identifiers take the form field:value, so the name is prefixed with dDocName:
			// before the lookup.
			FolderItem document = baseFolders.retrieveItemFromIdentifier("dDocName:"+ dDocName, flags);
			m_binder.addResultSet("DOC_INFO", document.constructResultSet());
			// Only owner-type links are checked against an existing owner link for the document.
			if (fFileType.equals("owner"))
			{
				baseFolders.validateOwnerLinkDoesNotExist(dDocName);
			}
		}
	}

	/**
	 * Checks both ends of a shortcut. The parent is given by fParentGUID or, failing that, by a
	 * non-blank fFolderName, and a non-blank fTargetGUID is mandatory. Each GUID is resolved with
	 * retrieveItemFromIdentifier, and nothing is written to the binder.
	 */
	@IdcServiceAction
	public void prepareConstructCreateShortcutDialog()
		throws ServiceException, DataException
	{
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		String parentGUID = m_binder.getLocal("fParentGUID");
		if (parentGUID != null && !parentGUID.trim().isEmpty())
		{
			// The returned item is not kept; only the lookup itself is performed.
			baseFolders.retrieveItemFromIdentifier("fFolderGUID:" + parentGUID, 256);
		}
		else
		{
			String parentFolderName = m_binder.getLocal("fFolderName");
			if (parentFolderName == null || parentFolderName.trim().isEmpty())
			{
				String msg = LocaleUtils.encodeMessage("csFldGUIDMandatory", null, "fParentGUID");
				m_service.createServiceException(null, msg);
			}
		}

		String targetGUID = m_binder.getLocal("fTargetGUID");
		if (targetGUID != null && !targetGUID.trim().isEmpty())
		{
			baseFolders.retrieveItemFromIdentifier("fFolderGUID:" + targetGUID, 256);
		}
		else
		{
			String msg = LocaleUtils.encodeMessage("csFldGUIDMandatory", null, "fTargetGUID");
			m_service.createServiceException(null, msg);
		}
	}

	/**
	 * Routes on the binder's action value: exactly create goes to the create preparation, and any
	 * other value goes to edit. It then copies the raw and localized paths of m_parentFolder and
	 * m_currentItem into the binder for display, skipping whichever one is unset.
	 */
	@IdcServiceAction
	public void prepareCreateEditFileForm()
		throws ServiceException, DataException
	{
		String action = m_binder.get("action");
		if (action.equals("create"))
		{
			prepareCreateFileForm();
		}
		else
		{
			prepareEditFileForm();
		}

		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		/* Add the path information about the parent folder so we can display it in the dialog. */		
		if (baseFolders.m_parentFolder != null)
		{
			String parentPath = baseFolders.m_parentFolder.getPath();
			m_binder.putLocal("parentPath", parentPath);
			String parentPathLoc = baseFolders.m_parentFolder.getPathLocalized();
			m_binder.putLocal("parentPathLocalized", parentPathLoc);
		}
		
		if (baseFolders.m_currentItem != null)
		{
			String targetPath = baseFolders.m_currentItem.getPath();
			m_binder.putLocal("folderPath", targetPath);
			String targetPathLoc = baseFolders.m_currentItem.getPathLocalized();
			m_binder.putLocal("folderPathLocalized", targetPathLoc);
		}
	}

	/**
	 * Form and submit variants of create share one helper, so both run the same preparation.
	 */
	public void prepareCreateFileForm()
		throws ServiceException, DataException
	{
		prepareCreateFileOrCreateFileForm();
	}

	@IdcServiceAction
	public void prepareCreateFile()
		throws ServiceException, DataException
	{
		prepareCreateFileOrCreateFileForm();
	}

	public void prepareCreateFileOrCreateFileForm()
		throws ServiceException, DataException
	{
		FoldersServiceUtils.prepareCreateFileOrCreateFileForm(m_binder, m_service);
	}

	/**
	 * Form and submit variants of edit share prepareEditFileOrEditFileForm.
	 */
	public void prepareEditFileForm()
		throws ServiceException, DataException
	{
		prepareEditFileOrEditFileForm();
	}

	@IdcServiceAction
	public void prepareEditFile()
		throws ServiceException, DataException
	{
		prepareEditFileOrEditFileForm();
	}

	/**
	 * Resolves the file from m_currentItem, computing the current location first if it is unset.
	 * It rejects a file that is missing, does not exist, is not a leaf, or cannot be edited by the
	 * user. It then merges the file's row into m_binder, adds parent metadata when
	 * isForceFileInherit is true, defaults fSecurityGroup and validates the folder owner.
	 */
	public void prepareEditFileOrEditFileForm()
		throws ServiceException, DataException
	{
		/* Retrieve file information. */
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		FolderItem file = framework.m_currentItem;
		if (file == null)
		{
			/* Compute the current location. */
			calculateCurrentLocationInformation();
			// Re-read after computing the location; the item can still be null, and the check
			// below catches that.
			file = framework.m_currentItem;
		}

		if ((file == null) || !file.m_doesExist || !file.m_isLeaf)
		{
			framework.createServiceException("csFldInvalidItem");
		}

		if (!file.hasEditPermissions(0))
		{
			String msg = LocaleUtils.encodeMessage("csFldCantEditThisFile", null);
			m_service.createServiceException(null, msg);
		}

		/* Take the result set and merge it into the form data. */
		FoldersUtils.mergeResultSetRowIntoDatabinder(file.constructResultSet(), m_binder, true);

		/* If file inheritance is forced, inherit the parent's metadata. */
		boolean isForceFileInherit = DataBinderUtils.getBoolean(m_binder, "isForceFileInherit", false);
		// Inheritance runs after the merge, so it works on a binder that already holds the file's
		// fields.
		FolderItem parent = file.getParent(0);
		if (parent != null &&  isForceFileInherit)
		{
			framework.addFileMetadata(parent, m_binder);
		}

		/* Default the security group field. */
		framework.setDefaultSecurityGroup("fSecurityGroup", m_binder);

		/* Validate the folder owner. */
		FoldersServiceUtils.validateFolderOwner(m_binder, m_service);
	}

	/**
	 * Runs before createFile. It rejects the enterprise library as a parent and allows only soft
	 * links in favorites folders. Write access to the parent is required except for soft links.
	 * fFileName defaults to the document's dOriginalName, and the name, type and owner-link
	 * uniqueness are checked before metadata and security-field preparation are delegated.
	 */
	@IdcServiceAction
	public void validateCreateFileMeta()
		throws DataException, ServiceException
	{
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		
		String fileType = m_binder.getLocal("fFileType");
		
		// Do not create file in Enterprise Folder
		if (baseFolders.m_parentFolder.m_id.equals("FLD_ENTERPRISE_LIBRARY"))
		{
			m_service.createServiceExceptionEx(null, LocaleUtils.encodeMessage(
					"csFldCantCreateFileInEnterprise", null), -1);
		}
		else if (FoldersUtils.isFavoritesFolder(baseFolders.m_parentFolder.m_id))
		{
			// check for favorites folder, do not create documents, only softLinks
			// are allowed
			if(fileType == null || !fileType.equalsIgnoreCase("soft"))
			{
				m_service.createServiceExceptionEx(null, LocaleUtils.encodeMessage(
					"csFldCantCreateFileInFavorites", null), -1);
			}
		}
		
		// The favorites check ignores case but this test does not, so a type of SOFT passes the
		// favorites check yet still gets the access check here.
		if (fileType == null || !fileType.equals("soft"))
		{
			/* Verify parent folder is writable. */
			FoldersSecurityUtils.foldersCheckAccess(m_binder, m_service, 2);
		}

		String dDocName = m_binder.get("dDocName");
		String fileName = m_binder.getLocal("fFileName");
		if (fileName == null || fileName.length() == 0)
		{
			// A missing or empty fFileName falls back to dOriginalName from m_docInfo. The binder
			// is updated too, so later steps see the same name.
			String dOriginalName = ResultSetUtils.getValue(baseFolders.m_docInfo,
					"dOriginalName");
			fileName = dOriginalName;
			m_binder.putLocal("fFileName", dOriginalName);
		}

		/* Validate the file name. */
		FoldersServiceUtils.validateFileName(fileName, baseFolders, m_service);

		/* A parent folder is required. */
		if (baseFolders.m_parentFolder == null)
		{
			baseFolders.createServiceException(-16,
					"csRequiredFieldMissing2", new String[]{"parentIdentifier"});
		}

		// A missing fFileType is accepted; only a supplied value must be valid.
		if (fileType != null && !FoldersUtils.isValidType(fileType))
		{
			baseFolders.createServiceException("csFldInvalidTypeSpecified");
		}

		/* Prevent owner links from being created if an owner link
			already exists. */
		if (fileType != null && fileType.equals("owner"))
		{
			baseFolders.validateOwnerLinkDoesNotExist(dDocName);
		}

		/* Validate the file create metadata. */
		FoldersServiceUtils.validateCreateFileMeta(m_binder, m_service);
			
		/* Prepare security fields for creation. */
		FoldersServiceUtils.prepareSecurityFieldsForCreation(m_binder);
		
		/* Default the application type. */
		if (m_binder.getLocal("fApplication") == null)
		{
			// The default applies only when no local fApplication exists; an empty string is kept
			// as given.
			m_binder.putLocal("fApplication", "framework");
		}
	}

	/**
	 * Creates the file under m_parentFolder, adding conflict-resolution flags taken from the
	 * ResolveDuplicates setting. The created item is cached as OperatedFolderItem on the service.
	 */
	@IdcServiceAction
	public void createFile()
		throws DataException, ServiceException
	{
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		FolderItem parent = framework.m_parentFolder;

		/* Validate and add the conflict resolution flag if the conflict is resolvable. */
		int flags = 2048;
		// The conflict method is validated for the create action before its flags are folded into
		// the base flag value.
		FoldersUtils.validateConflictResolutionMethod(m_service, m_binder, "create");
		flags = FoldersUtils.appendConflictResolutionFlags(m_binder, flags, "ResolveDuplicates");

		m_binder.putLocal("fInhibitPropagation",
			Integer.toString(0));
		FolderItem createdFile = framework.create(parent, flags);
		postCreateFile(framework, createdFile);
		m_service.setCachedObject("OperatedFolderItem", createdFile);
	}

	/**
	 * Flags the document info as a favorite only when the mark-favorites flag is set and DOC_INFO
	 * has at least one row; otherwise it does nothing.
	 */
	public void postCreateFile(BaseFolders framework, FolderItem createdFile)
		throws DataException, ServiceException
	{
		boolean isMarkFavorites = FoldersUtils.isFlagMarkFavoritesSet(m_binder, m_service);
		if (isMarkFavorites)
		{
			DataResultSet docInfo = (DataResultSet) m_binder.getResultSet("DOC_INFO");
			if (docInfo != null && !docInfo.isEmpty())
			{
				FoldersUtils.setFavoritesFlagForDocumentInfo(framework, docInfo);					
			}
		}		
	}

	/**
	 * Resolves the file from fFileGUID and copies each folder security column into its document
	 * column per FldSecurityFieldMapping, then updates the item. For non-links whose security
	 * changed, it pushes the new values to every soft link sharing the dDocName through
	 * UfldFileSecurity. It then regenerates the path, optionally marks documents for reindexing,
	 * and fills the binder with item info and StatusCode 0.
	 */
	@IdcServiceAction
	public void editFile()
		throws DataException, ServiceException
	{
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		int flags = 2304;

		String fileID = "fFileGUID:"+ m_binder.get("fFileGUID");
		FolderItem file = baseFolders.retrieveItemFromIdentifier(fileID, flags);

		/* Copy the folder security fields onto the document fields in the binder. */
		Table fieldMapTable = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
		int numRows = fieldMapTable.getNumRows();
		// cols[0] indexes fFoldersColumn and cols[1] indexes fRealColumn, in the order the names
		// are passed.
		int[] cols = TableUtils.getIndexList(fieldMapTable, new String[]{"fFoldersColumn", "fRealColumn"});
		for (int fieldNo = 0; fieldNo < numRows; fieldNo++)
		{
			String fileColumn = fieldMapTable.getString(fieldNo, cols[0]);
			String docColumn = fieldMapTable.getString(fieldNo, cols[1]);

			/* Map the security field (fSecurityGroup/fAccount) ==> (dSecurityGroup, dAccount). */
			String currentFileValue = m_binder.getAllowMissing(fileColumn);
			m_binder.putLocal(docColumn, currentFileValue);
		}

		/* Links are updated with their own flag. */
		flags = 0;
		if (file.m_isLink)
		{
			flags = 16777216;
		}

		/* Update the file in the database. */
		baseFolders.update(file, flags);

		if (file.m_isLink)
		{
			/* Links need no security update of soft links. */
		}
		else
		{
			/* Collect the new security values and see whether they changed. */
			boolean isSecurityChanged = false;
			// Collects the effective security values as parameters for UfldFileSecurity; the
			// fFileGUIDs list is added later.
			DataBinder queryBinder = new DataBinder();
			for (int fieldNo = 0; fieldNo < numRows; fieldNo++)
			{
				String fileColumn = fieldMapTable.getString(fieldNo, cols[0]);
				String fileValue = file.get(fileColumn);

				/* Fall back to the stored value if the binder holds none. */
				String currentFileValue = m_binder.getAllowMissing(fileColumn);

				// A field absent from the request takes the stored value, so it compares equal and
				// is not counted as a change.
				if (currentFileValue == null)
				{
					currentFileValue = fileValue;
				}

				// The comparison ignores case, so changing only letter case, such as Public to
				// public, does not trigger the soft-link update.
				if (!currentFileValue.equalsIgnoreCase(fileValue))
				{
					isSecurityChanged = true;
				}

				queryBinder.putLocal(fileColumn, currentFileValue);
			}

			/* Only update the soft links if the security changed. */
			if (isSecurityChanged)
			{
				DataBinder docNameBinder = new DataBinder();
				docNameBinder.putLocal("dDocName", file.get("dDocName"));

				/* Retrieve a list of the soft links with the specified dDocName. */
				ResultSet rset = m_workspace.createResultSet("QfldSoftFileByDocName", docNameBinder);
				DataResultSet softLinks = new DataResultSet();
				// The query rows are copied into a DataResultSet so they can be walked with first,
				// isRowPresent and next.
				softLinks.copy(rset);

				/* Concatenate the list of GUIDs out of the result set. */
				IdcStringBuilder fFileGUIDs = new IdcStringBuilder();
				softLinks.first();
				while (softLinks.isRowPresent())
				{
					// A parameter view over the current row reads that row's fFileGUID.
					Parameters params = new DataResultSetIterableOnSimpleParameters(softLinks, true);
					String softFileGUID = params.get("fFileGUID");
					// The comma goes before every GUID except the first, so links A, B and C give
					// A,B,C.
					if (fFileGUIDs.length() > 0)
					{
						fFileGUIDs.append(",");
					}

					fFileGUIDs.append(softFileGUID);
					softLinks.next();
				}

				queryBinder.putLocal("fFileGUIDs", fFileGUIDs.toString());
				m_workspace.execute("UfldFileSecurity", queryBinder);
			}
		}

		/* Regenerate the path information. */
		file.regeneratePath(baseFolders);
		String newPath = file.getPath();
		m_binder.putLocal("filePath", newPath);
		m_binder.putLocal("filePathLocalized", file.getPathLocalized());

		/* Mark old and new documents as needing to be reindexed. */
		if (SharedObjects.getEnvValueAsBoolean("FoldersIndexParentFolderValues", false))
		{
			String newDocName = m_binder.getLocal("dDocName");
			String oldDocName = file.getFieldValue("dDocName");
			// Reindexing applies only when the binder's dDocName differs from the item's; both
			// documents are then marked.
			if (!newDocName.equals(oldDocName))
			{
				FoldersServiceUtils.markDocAsNeedsIndexing(newDocName, m_workspace);
				FoldersServiceUtils.markDocAsNeedsIndexing(oldDocName, m_workspace);
			}
		}

		/* Add the relevant item information into the binder. */
		FoldersUtils.populateItemInfoInBinder(m_binder, file, true, true);
		m_binder.putLocal("StatusCode", Integer.toString(0));
	}

	/**
	 * Runs before editFile. It checks edit access, with shortcuts using their own check, and
	 * verifies that a changed dDocName names a document the user can view. It checks for a name
	 * clash when the display name changes, stamps the modification date and modifier, and prepares
	 * the security fields.
	 */
	@IdcServiceAction
	public void validateEditFileMeta()
		throws DataException, ServiceException
	{
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		FolderItem file = baseFolders.m_currentItem;
		SecurityImplementor securityImpl = m_service.getSecurityImplementor();

		if (!file.isShortcut())
		{
			/* Verify that the user can actually edit the folder. */
			FoldersSecurityUtils.foldersCheckAccess(m_binder, m_service, 2);
		}
		else	/* Shortcuts are checked separately. */
		{
			FoldersSecurityUtils.fldShortcutUpdateCheck(file, baseFolders, m_binder, false);
		}
		
		/* If the user is trying to update the dDocName column, check if the user has access to the
			new dDocName. */
		String newDocName = m_binder.get("dDocName");
		String oldDocName = file.get("dDocName");
		if (!newDocName.equals(oldDocName))
		{
			/* Use the latest non-deleted revision. */
			m_binder.putLocal("RevisionSelectionMethod", "LatestNonDeleted");

			/* Check if the document is valid and available for the user to view. */
			int flags = 256;
			DataResultSet docInfo = FoldersUtils.retrieveDocumentInformation(m_binder, m_service, m_workspace, newDocName, flags);
			// Stored on baseFolders so the extension comparison below reads the new document's
			// dExtension.
			baseFolders.m_docInfo = docInfo;
			if ((docInfo == null) || !securityImpl.checkAccess(m_service, m_binder, docInfo,
						1))
			{
				String msg = LocaleUtils.encodeMessage("csFldInvalidContentID", null, newDocName);
				m_service.createServiceException(null, msg);
			}
		}

		/* The code that follows checks for a name conflict.  This can occur IF:
			(1) The fFileName is different.  2) The extension is different. */
		String newFileName = m_binder.get("fFileName");
		FoldersServiceUtils.validateFileName(newFileName, baseFolders, m_service);

		String oldFileName = file.get("fFileName");

		// Get the UCM File Extensions.
		String newExtension = null;
		String oldExtension = null;
		// With document info present, the new extension comes from it; otherwise both extensions
		// are the file's own, so only the name can differ.
		if (baseFolders.m_docInfo != null)
		{
			newExtension = ResultSetUtils.getValue(baseFolders.m_docInfo, "dExtension");
			oldExtension = file.get("dExtension");
		}
		else
		{
			newExtension = file.get("dExtension");
			oldExtension = newExtension;
		}

		String oldDisplayName = null;
		String newDisplayName = null;
		// The display name joins name and extension with a dot, so report and pdf give report.pdf;
		// an empty extension leaves the bare name.
		if (oldExtension != null && oldExtension.length() > 0)
		{
			oldDisplayName = oldFileName +'.'+ oldExtension;
		}
		else
		{
			oldDisplayName = oldFileName;
		}

		if (newExtension != null && newExtension.length() > 0)
		{
			newDisplayName = newFileName +'.'+ newExtension;
		}
		else
		{
			newDisplayName = newFileName;
		}

		// Only a changed display name leads to a retrieveChild lookup of the new name.
		if (!oldDisplayName.equals(newDisplayName))
		{
			int flags = 512;
			file.retrieveChild(newDisplayName, flags);
		}

		/* Record the modification date and modifier. */
		Date date = new Date();
		// The date is stored in the ODBC text form returned by formatODBC.
		String strDate = LocaleUtils.formatODBC(date);
		m_binder.putLocal("fLastModifiedDate", strDate);
		m_binder.putLocal("fLastModifier", m_service.getUserData().m_name);

		/* Prepare the security fields for the edit. */
		prepareSecurityFieldsForEdit(file);
	}

	/**
	 * Moves each listed item into one destination. The destination must exist, must not be a trash
	 * folder and must not be read-only. Each source and its parent must not be read-only, and the
	 * row cached for each moved source goes into FoldersMoved or ItemsMoved. The finally block
	 * always completes the operation, removes SourceID and sets StatusCode from the TaskList when
	 * one exists.
	 */
	@IdcServiceAction
	public void moveItems()
		throws DataException, ServiceException
	{
		try
		{
			FoldersUtils.initiateOperation(m_binder, m_service);

			DataBinder binder = m_binder;
			BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

			// These locals are set before any lookup, so steps later in this request see a move
			// with permissions computed.
			binder.putLocal("action", "move");
			binder.putLocal("computePermissions", "1");
			FoldersUtils.validateConflictResolutionMethod(m_service, m_binder, "move");

			String destination = FoldersUtils.getDestinationLocationIdentifier(binder);
			if (destination == null || destination.length() == 0)
			{
				String msg = LocaleUtils.encodeMessage("wwFldPleaseSpecifyDestination", null);
				framework.m_service.createServiceException(null, msg);
			}

			/* Validate the target folder. */
			FolderItem target = framework.retrieveItemFromIdentifier(destination, 65536);
			if (target == null)
			{
				String msg = LocaleUtils.encodeMessage("csFldDoesNotExist", null, destination);
				m_service.createServiceException(null, msg);
			}

			// Ids starting with FLD_TRASH: name trash folders, and moving items into them is
			// refused.
			if (target.m_id.startsWith("FLD_TRASH:"))
			{
				framework.createServiceException("csFldCantMoveItemIntoTrashFolder");
			}

			if (FoldersUtils.isReadOnlyFolder(target))
			{
				framework.createServiceException(-19,
					"csFldReadOnlyFolder", new String[]{target.m_displayName});
			}

			List<String> itemIdentifiersList = FoldersUtils.getItemIdentifiersList(binder);

			/* Initialize the result sets to hold lists of items and folders moved. */
			DataResultSet folderList = new DataResultSet();
			DataResultSet itemList = new DataResultSet();
			for (int itemNo = 0; itemNo < itemIdentifiersList.size(); itemNo++)
			{
				String sourceID = itemIdentifiersList.get(itemNo);

				/* Retrieve the source item. */
				int flags = 1;
				// SourceID names the item being moved and is removed in the finally block.
				m_binder.putLocal("SourceID", sourceID);

				FolderItem source = framework.retrieveItemFromIdentifier(sourceID, flags);
				if (source == null)
				{
					String msg = LocaleUtils.encodeMessage("csFldDoesNotExist", null, sourceID);
					m_service.createServiceException(null, msg);
				}

				if (FoldersUtils.isReadOnlyFolder(source))
				{
					framework.createServiceException(-19,
							"csFldReadOnlyFolder", new String[]{source.m_displayName});
				}

				// The conflict flags are folded in before the parent lookup and the move, and both
				// receive them.
				flags = FoldersUtils.appendConflictResolutionFlags(m_binder, flags, "ResolveDuplicates");

				/* Do not allow moving items out of read-only folders. */
				FolderItem parent = source.getParent(flags);
				if (FoldersUtils.isReadOnlyFolder(parent))
				{
					framework.createServiceException(-19,
							"csFldReadOnlyFolder", new String[]{parent.m_displayName});

				}

				/* Move the item. */
				framework.move(source, target, flags, 0);

				/* Add the result set returned back from framework to the list of items that
					have been successfully moved. */
				DataResultSet infoSet = (DataResultSet)m_service.getCachedObject("sourceResultSet");
				if (infoSet != null)
				{
					/* Point fParentGUID at the target folder. */
					int index = infoSet.getFieldInfoIndex("fParentGUID");
					if (index >= 0)
					{
						infoSet.setCurrentValue(index, target.m_id);
					}

					// Items with m_type 1 go to FoldersMoved and all others to ItemsMoved.
					// mergeFields first adds any new columns so that appendCompatibleRows can copy
					// the row.
					if (source.m_type == 1)
					{
						folderList.mergeFields(infoSet);
						folderList.appendCompatibleRows(infoSet);
					}
					else
					{
						itemList.mergeFields(infoSet);
						itemList.appendCompatibleRows(infoSet);
					}
				}
			}

			m_binder.addResultSet("FoldersMoved", folderList);
			m_binder.addResultSet("ItemsMoved", itemList);

			if (target.m_id.startsWith("FLD_TRASH:"))
			{
				m_binder.putLocal("destinationIsTrash", "1");
			}

			constructOperationCompleteDialog();
		}
		finally
		{
			FoldersUtils.completeOperation(m_binder, m_service);
			m_binder.removeLocal("SourceID");

			ResultSet taskList = m_binder.getResultSet("TaskList");
			if (taskList != null)
			{
				// findValue returns null when no row has taskWasSuccessful 0, so rows 1, 1 and 0
				// give StatusCode -1 and rows 1 and 1 give 0.
				boolean atLeastOneFailure = ResultSetUtils.findValue(taskList, "taskWasSuccessful", "0", "taskWasSuccessful") != null;
				m_binder.putLocal("StatusCode", "" + ((atLeastOneFailure) ? -1 : 0));
			}
		}
	}
}
