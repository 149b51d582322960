/*
 * Reshapes folder query results into new result sets and switches the folders trash feature on or
 * off. fldVcrCollateFolderInfo reads the FolderInfo result set and the folderPath (or path) local
 * value, drops disabled metadata columns, and publishes VcrNode and VcrPropertyValues in place of
 * FolderInfo and FileInfo. trashToggleConfig calls checkTrashSupportedForFA first, then
 * getNonEmptyTrashUsersCount to fill TRASH_USERS. It writes the new setting to the shared
 * environment and the component config file only when the setting changes and disabling would not
 * leave trashed content behind.
 */
package zendatra.folders;

import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.ComponentLoader;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FoldersServiceHandler extends ServiceHandler
{
	/**
	 * Column names of VcrNode, paired by index with VCR_NODE_TYPES; both arrays must keep the same
	 * length, because the build loop runs over the types array and indexes this one.
	 */
	public static final String[] VCR_NODE_COLUMNS =
	{
		"name",
		"objectClass",
		"parentID",
		"path",
		"hasChildren",
		"createdBy",
		"createdDate",
		"modifiedBy",
		"modifiedDate"
	};
	public static final int[] VCR_NODE_TYPES =
	{
		6,
		6,
		6,
		6,
		6,
		6,
		5,
		6,
		5
	};

	/**
	 * Process the FolderInfo result set and build two new result sets:
	 * 	- VcrNode
	 * 	- VcrPropertyValues
	 */
	@IdcServiceAction
	public void fldVcrCollateFolderInfo()
		throws ServiceException, DataException
	{
		// The caller must already have put FolderInfo into the binder; every later step works on a
		// copy of it.
		ResultSet rs = m_binder.getResultSet("FolderInfo");
		if (rs == null)
		{
			String msg = LocaleUtils.encodeMessage("csFldVcrUnableToRetrieveFolderInfo", null);
			m_service.createServiceException(null, msg);
		}

		DataResultSet vcrProperties = new DataResultSet();
		vcrProperties.copyEx(rs, 0, true);

		// retrieve col value for "fullPath"
		String folderPath = m_binder.getLocal("folderPath");
		if (folderPath == null)
		{
			folderPath = m_binder.getLocal("path");
		}
		// The path string yields one entry per FolderInfo row. Entries are matched to rows by
		// position, so a count mismatch is reported rather than mislabelling folders.
		List<String> pathList = StringUtils.parseArray(folderPath, '|', '^');
		if (pathList.size() != vcrProperties.getNumRows())
		{
			String msg = LocaleUtils.encodeMessage("csFldVcrUnableToRetrieveFolderPath", null);
			m_service.createServiceException(null, msg);
		}

		// Remove Disabled Metadata columns.
		DataResultSet docMetaDef = SharedObjects.getTable("DocMetaDefinition");
		// Collects the dName of each metadata definition whose dIsEnabled is "0", so those columns
		// are removed from the copied rows.
		String[] disabledFields =
			ResultSetUtils.createFilteredStringArrayForColumn(docMetaDef, "dName",
				"dIsEnabled", "0", false, false);
		vcrProperties.removeFields(disabledFields);

		// add new col to vcrProperties to capture fullpath
		FieldInfo fiFolderPath = new FieldInfo();
		fiFolderPath.m_name = "fFolderPath";
		fiFolderPath.m_maxLen = 1024;
		Vector fieldList = new Vector();
		fieldList.addElement(fiFolderPath);
		// Adds the fFolderPath column after the copy, so the path can be stored beside each row's
		// existing values.
		vcrProperties.mergeFieldsWithFlags(fieldList, 3);
		int folderPathIdx = ResultSetUtils.getIndexMustExist(vcrProperties, "fFolderPath");
		int count = 0;
		// Fills fFolderPath row by row with the parsed entries, in the same order as the path
		// list.
		for (vcrProperties.first(); vcrProperties.isRowPresent(); vcrProperties.next())
		{
			vcrProperties.setCurrentValue(folderPathIdx, pathList.get(count++));
		}

		// build VcrNode
		DataResultSet vcrNode = new DataResultSet();
		ArrayList fields = new ArrayList();
		for (int i = 0; i < VCR_NODE_TYPES.length; i++)
		{
			FieldInfo nodeField = new FieldInfo();
			nodeField.m_name = VCR_NODE_COLUMNS[i];
			nodeField.m_type = VCR_NODE_TYPES[i];
			fields.add(nodeField);
		}
		// VcrNode starts empty with the nine typed columns, and each row added below must list its
		// values in VCR_NODE_COLUMNS order.
		vcrNode.mergeFieldsWithFlags(fields, 0);
		for (vcrProperties.first(); vcrProperties.isRowPresent(); vcrProperties.next())
		{
			// Missing or non-numeric counts parse to 0, so such a folder is reported as having no
			// children.
			int childFilesCount = NumberUtils.parseInteger(ResultSetUtils.getValue(vcrProperties,
				"fChildFilesCount"), 0);
			int childFoldersCount = NumberUtils.parseInteger(ResultSetUtils.getValue(vcrProperties,
				"fChildFoldersCount"), 0);
			fields = new ArrayList();
			fields.add(ResultSetUtils.getValue(vcrProperties, "fFolderName"));
			fields.add("IDC:Folder");
			fields.add(ResultSetUtils.getValue(vcrProperties, "fParentGUID"));
			fields.add(ResultSetUtils.getValue(vcrProperties, "fFolderPath"));
			// hasChildren is "1" when files plus folders is above zero; for example, 0 files and 2
			// folders gives "1", and 0 and 0 gives "0".
			fields.add((childFilesCount + childFoldersCount) > 0 ? "1" : "0");
			fields.add(ResultSetUtils.getValue(vcrProperties, "fCreator"));
			fields.add(ResultSetUtils.getValue(vcrProperties, "fCreateDate"));
			fields.add(ResultSetUtils.getValue(vcrProperties, "fLastModifier"));
			fields.add(ResultSetUtils.getValue(vcrProperties, "fLastModifiedDate"));
			vcrNode.addRowWithList(fields);
		}

		// publish the new result sets and clean up the original ones
		m_binder.addResultSet("VcrNode", vcrNode);
		m_binder.addResultSet("VcrPropertyValues", vcrProperties);
		// The source sets are removed so that only the two collated sets go back in the response.
		m_binder.removeResultSet("FolderInfo");
		m_binder.removeResultSet("FileInfo");
	}
	/**
	 * this method will enable or disable the "Enable Trash & Restore"
	 * @throws DataException
	 * @throws ServiceException
	 * @throws IOException
	 */
	public void trashToggleConfig() throws DataException, ServiceException, IOException
	{
		checkTrashSupportedForFA();

		String componentDir = FileUtils.directorySlashes(ComponentLoader.getComponentDir("FrameworkFolders"));
		String configFileName = "frameworkfolders_environment.cfg";

		String configFileNamePath = componentDir + configFileName;
		String key = "EnableFoldersTrash";

		String trashCurrentStatus = SharedObjects.getEnvironmentValue(key);
		String trashStatusToBeUpdated = m_binder.get("trashStatus");

		// Any value other than "enabled", in any letter case, is treated as a request to disable.
		if (trashStatusToBeUpdated.equalsIgnoreCase("enabled"))
		{
			trashStatusToBeUpdated = "true";
		}
		else
		{
			trashStatusToBeUpdated = "false";
		}

		// An unchanged setting returns early, before any environment write, file write or
		// notification.
		if (trashStatusToBeUpdated.equalsIgnoreCase(trashCurrentStatus))
		{
			Report.trace("frameworkfolders", "Trash status is unchanged.", null);
			m_binder.putLocal("statusUnChanged", "true");
			return;
		}

		// Checking trash users to send it to the view
		getNonEmptyTrashUsersCount();
		// should not be able to disable when there is content.
		if(!Boolean.parseBoolean(trashStatusToBeUpdated) && !m_binder.getResultSet( "TRASH_USERS" ).isEmpty()) {
			m_binder.putLocal("isUpdateAttemted", "true");
			return;
		}

		// The in-memory environment is updated first, then the persisted config file, and then
		// listeners on the frameworkfoldersTrashUpdate subject are notified.
		SharedObjects.putEnvironmentValue(key, trashStatusToBeUpdated);
		FoldersUtils.updateConfig(configFileNamePath, key, trashStatusToBeUpdated);
		SubjectManager.notifyChanged("frameworkfoldersTrashUpdate");
		m_binder.putLocal("statusUpdated", "true");

	}
	public void getNonEmptyTrashUsersCount() throws DataException
	{
		int filesInTrashCount = 0;
		int foldersInTrashCount = 0;
		int usersDisplayCount = 0;
		Report.trace("frameworkfolders", "getNonEmptyTrashUsersCount, Getting the Users count having active(content present) trash folders.", null);

		// Execute the query
		DataBinder queryBinder = new DataBinder();
		// Each returned row is a folder with this name; its owner and fParentGUID drive the
		// per-owner counts below.
		queryBinder.putLocal("fFolderName", "_REAL_ITEMS");
		ResultSet rset = m_workspace.createResultSet("QfldFolderByName", queryBinder);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);

		DataResultSet usersWithNonEmptyTrash = new DataResultSet(new String[] {"fOwner","fChildFoldersCount","fChildFilesCount"});
		// Count the trashed folders and files below each owner's trash folder
		for (drset.first(); drset.isRowPresent(); drset.next())
		{
			String folderOwner = ResultSetUtils.getValue(drset, "fOwner");
			String parentGUID = ResultSetUtils.getValue(drset, "fParentGUID");
			// queryBinder is reused for every row, so fParentGUID and fIsInTrash are overwritten
			// on each pass and never carried over from a previous row.
			queryBinder.putLocal("fParentGUID", parentGUID);
			// for folders
			queryBinder.putLocal("fIsInTrash", "1");
			ResultSet trashedFoldersCountRset = m_workspace.createResultSet("QfldTrashedFoldersCount", queryBinder);
			// The count is taken from the first column of the query result; an empty or
			// non-numeric value parses to 0.
			foldersInTrashCount = NumberUtils.parseInteger(trashedFoldersCountRset.getStringValue(0), 0);
			// for files
			ResultSet trashedFilesCountRset = m_workspace.createResultSet("QfldTrashedFilesCount", queryBinder);
			filesInTrashCount = NumberUtils.parseInteger(trashedFilesCountRset.getStringValue(0), 0);
			// Skip the trash master folder if it doesnt has any children folder or file.
			if (filesInTrashCount > 0 || foldersInTrashCount > 0)
			{
				Vector row = new Vector();
				row.add(folderOwner);
				row.add(foldersInTrashCount);
				row.add(filesInTrashCount);

				usersWithNonEmptyTrash.addRow(row);
				usersDisplayCount++;
			}
			// Scanning stops once more than 25 owners have been collected, so TRASH_USERS holds at
			// most 26 rows and is not a full total.
			if (usersDisplayCount > 25)
			{
				break;
			}

		}
		m_binder.addResultSet("TRASH_USERS", usersWithNonEmptyTrash);
		// activeTrashUsers is set only when at least one owner has trashed content; otherwise the
		// local value is left unset.
		if (usersDisplayCount > 0)
		{
			m_binder.putLocal("activeTrashUsers", "true");
		}
	}


	/**
	 * if running in fusion apps mode, don't enable folders trash.
	 * @throws ServiceException
	 */
	public void checkTrashSupportedForFA() throws ServiceException
	{
		// dont enable folders trash in fusionapps mode.
		if (EnvUtils.isFusionAppsMode())
		{
			Report.trace("frameworkfolders", "Trash is not supported for Fusion Apps.", null);
			String msg = LocaleUtils.encodeMessage("csFldTrashNotSupported", null);
			IdcMessage message = new IdcMessage(msg, new Object[0]);
			m_service.createServiceException(message);
		}
	}

	/**
	 * Returns a fixed release-info string of comma-separated key=value pairs and ignores its
	 * argument.
	 */
	public static Object idcVersionInfo(Object obj)
	{
		return ("releaseInfo=dev," + "releaseRevision=$Rev: 174565 $");
	}

}
