/*
 * Service actions for the folders framework: post-processing for the unsubscribe dialog and for
 * pending folder operations, management of a user's Favorites folder, and an admin-only folder
 * history report. Every action reads its inputs from the shared request binder m_binder and writes
 * its outputs back to it. The Favorites actions get the request's BaseFolders object through
 * FoldersServiceUtils, resolve the per-user Favorites root as the parent, and then loop over the
 * submitted items. For each item they set binder locals and then run a create, delete or edit
 * sub-service that reads those locals, so the locals must be in place before each executeService
 * call. A failure on one item becomes a row in the shared TaskList result set instead of stopping
 * the batch.
 */
package zendatra.folders;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;
import zendatra.shared.SecurityUtils;
import zendatra.util.IdcMessage;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Handler methods run inside the owning service and share its state through the inherited
 * m_binder, m_workspace and m_service fields.
 */
public class FoldersServiceHandler extends ServiceHandler
{
	/**
	 * Post processing handler for the "Unsubscribing" Folder dialog
	 * it retrieves Folder Name given Folder Guid
	 * @throws ServiceException 
	 * @throws DataException 
	 */
	@IdcServiceAction
	public void postUnsubscribeFolder() throws ServiceException, DataException
	{
		// The name lookup runs only when the request supplies a folder GUID; without one,
		// fFolderName is left as it was.
		String folderGUID = m_binder.getLocal("fFolderGUID");
		if (folderGUID != null)
		{
			//we need to get the Folder's name and append it to the unsubscribing from folder dialog
			MapParameters map = new MapParameters(new HashMap<>());
			map.setObject("fFolderGUID", folderGUID);
			// QfldFolderById reads its fFolderGUID parameter from this map, and the name is taken
			// from the current row of the result.
			ResultSet rset  = m_workspace.createResultSet("QfldFolderById", map);
			if (rset != null)
				m_binder.putLocal("fFolderName", rset.getStringValueByName("fFolderName"));
		}
		// The dialog and the folder listing markup are built only when constructDialog is true; a
		// missing value counts as false.
		boolean constructDialog = DataBinderUtils.getLocalBoolean(m_binder, "constructDialog", false);
		if (constructDialog)
		{

			// The dialog is built first, then the listing markup, from the same BaseFolders object
			// the request uses.
			FoldersServiceUtils.constructStandardDialog("fld_did_unsubscribe_folder_dialog", m_binder, m_service);

			BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
			baseFolders.constructFolderListingMarkup();
		}
	}

	/**
	 * Post processing service handler for all operations done on folders.
	 * Runs the pending operations of the folders framework.
	 * @throws ServiceException 
	 * @throws DataException 
	 */
	@IdcServiceAction
	public void postOperation() throws ServiceException, DataException
	{
		// The request's existing BaseFolders object is reused, so operations already pending on it
		// are the ones run here.
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		framework.processPendingOperations();
	}

	/**
	 * Adds each submitted item to the user's Favorites folder as a soft shortcut that points at
	 * the item's owner entry. For a submitted item that is itself a soft shortcut, its fTargetGUID
	 * is followed, so the new favorite points at the real item rather than at another shortcut.
	 * Returns without output when dUser is missing or empty.
	 */
	public void fldAddFavorites() throws DataException, ServiceException
	{
		String userName = m_binder.getLocal("dUser");
		if (null == userName || userName.length() == 0)
			return;

		// calculate root favorites folder
		String favoritesFolderGUID = "FLD_USER:" + userName + ":FAVORITES";
		m_binder.putLocal("fParentGUID", favoritesFolderGUID);
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		framework.calculateParentLocationInformation();
		// A null parent means the Favorites root could not be resolved for this user.
		if (framework.m_parentFolder == null)
		{
			IdcMessage message = new IdcMessage("csFldInvalidIdentifier", new Object[] { favoritesFolderGUID });
			// throw ServiceException with errorCode: csFldInvalidIdentifier
			m_service.createServiceException(message);
		}

		// Set once before the loop so it is present for every sub-service call below.
		m_binder.putLocal("computePermissions", "1");

		DataResultSet taskListSet = framework.getOrCreateTaskList();
		String items = m_binder.getLocal("items");
		// items and names are split separately and paired by index. names use colon separators
		// with a backslash escape, unlike the comma-separated items, and an index with no matching
		// name leaves name null.
		Vector itemList = StringUtils.parseArrayEx(items, ',', '^', true);
		String names = m_binder.getLocal("names");
		Vector nameList = StringUtils.parseArrayEx(names, ':', '\\', true);
		int numItems = itemList.size();

		for (int i = 0; i < numItems; ++i)
		{
			String item = (String)itemList.elementAt(i);
			// Empty entries are skipped and get no task row.
			if (item.length() == 0)
				continue;

			String name = null;
			if (i < nameList.size())
				name = (String)nameList.elementAt(i);

			// Any exception for one item, including one raised inside a sub-service, is caught
			// below and recorded as a failed task row, so the remaining items are still processed.
			try
			{
			// Each identifier carries its field name as a prefix, for example fFolderGUID:A1, and
			// that prefix selects folder or file handling.
			if (item.startsWith("fFolderGUID"))
			{
				// calculate the target folder information
				FolderItem folderItem = framework.retrieveItemFromIdentifier(item, 256);
                //check to see if folder in trash
                if ("1".equals(folderItem.getFieldValue("fIsInTrash")))
                    framework.createServiceException("csFldCantActOnItemInTrash");
				// An owner folder is its own target; a soft folder is followed to the folder named
				// in its fTargetGUID.
				String folderType = folderItem.get("fFolderType");
				if (folderType.equals("owner"))
				{
					// this is target because owner is explicitly specified
					framework.m_target = folderItem;
				}
				else if (folderType.equals("soft"))
				{
					// need to find target via GUID
					String targetGUID = folderItem.get("fTargetGUID");
					framework.m_target = FolderItemFactoryUtils.retrieveFolderFromGUID(framework, targetGUID, 256);
				}

				// reset the parameter
				m_binder.removeLocal("fFolderGUID");
				m_binder.putLocal("fParentGUID", favoritesFolderGUID);
				m_binder.putLocal("fFolderType", "soft");
				String targetGUID = framework.m_target.get("fFolderGUID");
				m_binder.putLocal("fTargetGUID", targetGUID);

				String folderName = name;
				// A blank or missing submitted name falls back to the target's own folder name.
				if (folderName == null || folderName.trim().isEmpty())
					folderName = framework.m_target.get("fFolderName");
				m_binder.putLocal("fFolderName", folderName); 
				boolean isResetConflictResMtd = false;
				// When fldGetFavoriteName returns a name, that name replaces the chosen one and
				// SkipDuplicates is set for this single create call. It is removed afterwards so
				// it does not carry over to later items.
				String favName = FoldersUtils.fldGetFavoriteName(framework.m_target, m_service, m_workspace);
				if (favName != null) {
				  isResetConflictResMtd = true;
				  m_binder.putLocal("fFolderName", favName);
				  m_binder.putLocal("ConflictResolutionMethod", "SkipDuplicates");
				}
				m_service.executeService("FLD_CREATE_FOLDER_SUB");
				if (isResetConflictResMtd) {
				  m_binder.removeLocal("ConflictResolutionMethod");
				}
			}
			else if (item.startsWith("fFileGUID") || item.startsWith("dDocName"))
			{
				// calculate the target file information
				FolderItem fileItem = framework.retrieveItemFromIdentifier(item, 256);
                //check to see if file in trash
                if ("1".equals(fileItem.getFieldValue("fIsInTrash")))
                    framework.createServiceException("csFldCantActOnItemInTrash");
				String fileType = fileItem.get("fFileType");

				// fFileType may be null for file items, so both branches test for null before
				// comparing.
				if (fileType != null && fileType.equals("owner"))
				{
					// this is target because owner is explicitly specified
					framework.m_target = fileItem;
				}
				else if (fileType != null && fileType.equals("soft"))
				{
					// need to find target via GUID
					String targetGUID = fileItem.get("fTargetGUID");
					framework.m_target = FolderItemFactoryUtils.retrieveFileFromGUID(framework, targetGUID, 256);
				}
							
				// reset the parameter
				m_binder.removeLocal("fFileGUID");
				m_binder.putLocal("fParentGUID", favoritesFolderGUID);
				m_binder.putLocal("fFileType", "soft");
				// fTargetGUID is set only when a target with a non-empty fFileGUID was resolved.
				if (framework.m_target != null) {
				  String targetGUID = framework.m_target.get("fFileGUID");
				  if (targetGUID != null && !targetGUID.isEmpty()) {
			    	m_binder.putLocal("fTargetGUID", targetGUID);
          }
				}
				String fileName = name;
				if (fileName == null || fileName.trim().isEmpty())
					fileName = framework.m_target.get("fFileName");
				m_binder.putLocal("fFileName", fileName);
				boolean isResetConflictResMtd = false;
				String favName = FoldersUtils.fldGetFavoriteName(framework.m_target, m_service, m_workspace);
				if (favName != null) {
				  isResetConflictResMtd = true;
				  m_binder.putLocal("fFileName", favName);
				  m_binder.putLocal("ConflictResolutionMethod", "SkipDuplicates");
				}
				m_service.executeService("FLD_CREATE_FILE_SUB");
				if (isResetConflictResMtd) {
				  m_binder.removeLocal("ConflictResolutionMethod");
				}
			}
			else
			{
				// throw ServiceException with errorCode: csFldInvalidGUID
				throw new ServiceException("csFldInvalidGUID");
			}
								
			}
			catch (Exception e)
			{
				// The item is recorded with action create, a failure flag and the exception
				// message.
				String errorMessage = e.getMessage();
				framework.addToTaskList(taskListSet, item, "create", false, errorMessage);
			}
		}

		// TaskList carries the per-item results. The binder locals and result sets used to drive
		// the sub-services are then removed so they do not appear in the response.
		m_binder.addResultSet("TaskList", taskListSet);
		// clean up extra binder data
		m_binder.removeResultSet("ParentInfo");
		m_binder.removeResultSet("TargetInfo");
		m_binder.removeResultSet("DOC_INFO");
		m_binder.removeLocal("fFolderGUID");
		m_binder.removeLocal("fFolderName");
		m_binder.removeLocal("fTargetGUID");
		m_binder.removeLocal("fParentGUID");
		m_binder.removeLocal("fParentPath");
		m_binder.removeLocal("fFolderType");
		m_binder.removeLocal("fFileGUID");
		m_binder.removeLocal("fFileType");
	}

	/**
	 * Removes favorites for the submitted items. For an owner folder or file, every shortcut in
	 * the Favorites root that targets it is deleted. For a soft item, the item itself is deleted,
	 * but only if it sits directly in the user's Favorites root.
	 */
	public void fldDeleteFavorites() throws DataException, ServiceException
	{

		String userName = m_binder.getLocal("dUser");
		if (null == userName || userName.length() == 0)
			return;

		// calculate root favorites folder
		String favoritesFolderGUID = "FLD_USER:" + userName + ":FAVORITES";
		m_binder.putLocal("fParentGUID", favoritesFolderGUID);
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		framework.calculateParentLocationInformation();
		if (framework.m_parentFolder == null)
		{
			IdcMessage message = new IdcMessage("csFldInvalidIdentifier", new Object[] { favoritesFolderGUID });
			// throw ServiceException with errorCode: csFldInvalidIdentifier
			m_service.createServiceException(message);
		}

		DataResultSet taskListSet = framework.getOrCreateTaskList();

        java.util.Properties deletedGUIDMap = new java.util.Properties();
        
		String items = m_binder.getLocal("items");
		// Only items is read here; names play no part in deletion.
		Vector itemList = StringUtils.parseArrayEx(items, ',', '^', true);
		int numItems = itemList.size();

		for (int i = 0; i < numItems; ++i)
		{
            String item = (String)itemList.elementAt(i);
			if (item.length() == 0)
				continue;

			try
			{
				if (item.startsWith("fFolderGUID"))
				{
					// calculate the target folder information
					FolderItem folderItem = framework.retrieveItemFromIdentifier(item, 256);
					String folderGUID = folderItem.get("fFolderGUID");
					String folderType = folderItem.get("fFolderType");

					if (folderType.equals("owner"))
					{
						// find the favorites shortcuts that point to this folder
                        DataBinder queryBinder = new DataBinder();
                        queryBinder.putLocal("fParentGUID", favoritesFolderGUID);
                        queryBinder.putLocal("fTargetGUID", folderGUID);
    
                        // QfldChildShortCut reads both parameters from queryBinder. The result is
                        // copied into a DataResultSet so its rows can be walked with first,
                        // isRowPresent and next.
                        ResultSet rset = m_workspace.createResultSet("QfldChildShortCut", queryBinder);
                        DataResultSet shortcutSet = new DataResultSet();
                        shortcutSet.copy(rset);
    
                        for (shortcutSet.first(); shortcutSet.isRowPresent(); shortcutSet.next())
                        {
                            String shortcutGUID = ResultSetUtils.getValue(shortcutSet, "fFolderGUID");
                            // FLD_DELETE_SUB takes its target from the item local, so that local
                            // is reset before each call. Folder shortcuts are passed as the bare
                            // fFolderGUID value, whereas file shortcuts below are passed with an
                            // fFileGUID: prefix.
                            m_binder.putLocal("item", shortcutGUID);
                            m_service.executeService("FLD_DELETE_SUB");

                            deletedGUIDMap.put(item, "1");
                        }
					}
					else if (folderType.equals("soft"))
					{
						String parentGUID = folderItem.get("fParentGUID");
						// A soft folder whose parent is not the Favorites root is refused rather
						// than deleted.
						if (!parentGUID.equals(favoritesFolderGUID))
						{
							IdcMessage message = new IdcMessage("csFldNotFavoriteShortcut", new Object[] { folderGUID });
							// throw ServiceException with errorCode: csFldNotFavoriteShortcut
							m_service.createServiceException(message);
						}

                        // The submitted identifier, prefix included, is handed to FLD_DELETE_SUB.
                        m_binder.putLocal("item", item);
                        m_service.executeService("FLD_DELETE_SUB");

                        deletedGUIDMap.put(item, "1");
					}
				}
				else if (item.startsWith("fFileGUID") || item.startsWith("dDocName"))
				{
					// calculate the target file information
					FolderItem fileItem = framework.retrieveItemFromIdentifier(item, 256);
					String fileGUID = fileItem.get("fFileGUID");
					String fileType = fileItem.get("fFileType");

					if (fileType != null && fileType.equals("owner"))
					{
						// find the favorites shortcuts that point to this file
                        DataBinder queryBinder = new DataBinder();
                        queryBinder.putLocal("fParentGUID", favoritesFolderGUID);
                        queryBinder.putLocal("fTargetGUID", fileGUID);
                        String query = "QfldChildFileShortCut";
                        // A dDocName item whose resolved file has an empty fFileGUID is matched by
                        // document name through QfldChildDocumentShortCut instead of by target
                        // GUID.
                        if (item.startsWith("dDocName") && 
                            fileGUID.isEmpty())
                        {
                            query = "QfldChildDocumentShortCut";
                            String docName = fileItem.get("dDocName");
                            queryBinder.putLocal("dDocName", docName);
                        }
    
                        ResultSet rset = m_workspace.createResultSet(query, queryBinder);
                        DataResultSet shortcutSet = new DataResultSet();
                        shortcutSet.copy(rset);
    
                        for (shortcutSet.first(); shortcutSet.isRowPresent(); shortcutSet.next())
                        {
                            String shortcutGUID = ResultSetUtils.getValue(shortcutSet, "fFileGUID");
                            String shortcutIdenitifer = "fFileGUID:" + shortcutGUID;
                            m_binder.putLocal("item", shortcutIdenitifer);
                            m_service.executeService("FLD_DELETE_SUB");

                            deletedGUIDMap.put(shortcutIdenitifer, "1");
                        }
                    }
					else if (fileType != null && fileType.equals("soft"))
					{
						String parentGUID = fileItem.get("fParentGUID");
						if (!parentGUID.equals(favoritesFolderGUID))
						{
							IdcMessage message = new IdcMessage("csFldNotFavoriteShortcut", new Object[] { fileGUID });
							// throw ServiceException with errorCode: csFldNotFavoriteShortcut
							m_service.createServiceException(message);
						}

                        m_binder.putLocal("item", item);
                        m_service.executeService("FLD_DELETE_SUB");

                        deletedGUIDMap.put(item, "1");
                    }
                    }
                else
                {
                    // throw ServiceException with errorCode: csFldInvalidGUID
                    throw new ServiceException("csFldInvalidGUID");
                }
                }
			catch (Exception e)
            {
                String errorMessage = e.getMessage();
                framework.addToTaskList(taskListSet, item, "create", false, errorMessage);
            }
            }
            
		// keep only the task entries under Favorites, one per item

		DataResultSet filteredTaskSet = new DataResultSet();
		// The filtered set gets the same columns, so rows from taskListSet can be added to it
		// unchanged.
		filteredTaskSet.copyFieldInfo(taskListSet);
        Properties filteredGUIDMap = new Properties();

		for (taskListSet.first(); taskListSet.isRowPresent(); taskListSet.next())
		{
			String path = ResultSetUtils.getValue(taskListSet, "fPath");
            if (path.indexOf("Favorites") == -1)
                continue;

            String item = ResultSetUtils.getValue(taskListSet, "fItemIdentifier");

            if (null == filteredGUIDMap.getProperty(item))
            {
                filteredGUIDMap.put(item, "1");
                Vector taskRow = taskListSet.getCurrentRowValues();
                filteredTaskSet.addRow(taskRow);
            }
		}

		// The filtered set replaces the TaskList result.
		m_binder.addResultSet("TaskList", filteredTaskSet);

		// clean up extra binder data
		m_binder.removeResultSet("ParentInfo");
	}

	/**
	 * Rename submitted items in favorites.
	 * items is a comma separated list such as fFolderGUID:A1,fFolderGUID:A3
	 * and names a matching list such as fFolderName:A Renamed,fFolderName:B1
	 * @throws ServiceException 
	 * @throws DataException 
	 */
	@IdcServiceAction
	public void fldRenameFavorites() throws DataException, ServiceException
	{
    // Unlike the add and delete actions, a whitespace-only dUser also counts as missing here.
    String userName = m_binder.getLocal("dUser");
    if (null == userName || userName.trim().length() == 0)
        return;

    // calculate root favorites folder
    String favoritesFolderGUID = "FLD_USER:" + userName + ":FAVORITES";
    m_binder.putLocal("fParentGUID", favoritesFolderGUID);
    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
    framework.calculateParentLocationInformation();
    if (framework.m_parentFolder == null)
    {
        IdcMessage message = new IdcMessage("csFldInvalidIdentifier", new Object[] { favoritesFolderGUID });
        m_service.createServiceException(message);
        // throw ServiceException with errorCode: csFldInvalidIdentifier
    }

    // Blank items, blank names, and lists of different lengths are each passed to
    // createServiceException before any item is processed.
    String items = m_binder.getLocal("items");
    if (items == null || items.trim().length() == 0)
    {
        IdcMessage message = new IdcMessage("csFldInvalidGUID", new Object[] { items });
        // throw ServiceException with errorCode: csFldInvalidGUID
        m_service.createServiceException(message);
    }
    String names = m_binder.getLocal("names");
    if (names == null || names.trim().length() == 0)
    {
        IdcMessage message = new IdcMessage("csFldInvalidItem", new Object[] { });
        // throw ServiceException with errorCode: csFldInvalidItem
        m_service.createServiceException(message);
    }
    
    Vector itemsList = StringUtils.parseArrayEx(items, ',', '^', true);
    // Here names are split on commas with a backslash escape and paired with items by index.
    Vector namesList = StringUtils.parseArrayEx(names, ',', '\\', true);
    if (itemsList.size() != namesList.size())
    {
        IdcMessage message = new IdcMessage("csFldFavRenameInputMisMatch", new Object[] { });
        // throw ServiceException with errorCode: csFldFavRenameInputMisMatch
        m_service.createServiceException(message);
    }

		DataResultSet taskListSet = framework.getOrCreateTaskList();
		int numItems = itemsList.size();
		for (int i = 0; i < numItems; ++i)
		{
			String item = (String)itemsList.elementAt(i);
			String name = (String)namesList.elementAt(i);
			try
			{
				// Identifier locals left from the previous item are cleared, and items is narrowed
				// to the current entry, so each edit sub-service sees only this one item.
				m_binder.removeLocal("fFolderGUID");
      	m_binder.removeLocal("fFileGUID");
		    m_binder.removeLocal("dDocName");
				m_binder.removeLocal("names");
				m_binder.putLocal("items", item);
	
				// Item and name prefixes must agree: a folder identifier needs an fFolderName:
				// name, and a file or dDocName identifier needs an fFileName: name. Any other
				// pairing is reported as an invalid item.
				if (item.startsWith("fFolderGUID:") && name.startsWith("fFolderName:"))
				{
					FolderItem folderItem = framework.retrieveItemFromIdentifier(item, 256);
          //check to see if folder in trash
          if ("1".equals(folderItem.getFieldValue("fIsInTrash")))
              framework.createServiceException("csFldCantActOnItemInTrash");
					String folderName = folderItem.get("fFolderName");
					String parentGUID = folderItem.get("fParentGUID");
					// Only direct children of the Favorites root may be renamed.
					if (!favoritesFolderGUID.equals(parentGUID))
					{
						IdcMessage message = new IdcMessage("csFldNotFavoriteShortcut", new Object[] { folderName });
						// throw ServiceException with errorCode: csFldNotFavoriteShortcut
						m_service.createServiceException(message);
					}
					// For fFolderName:A Renamed, the new name is A Renamed.
					String newFolderName = name.substring("fFolderName:".length());
					m_binder.putLocal("fFolderName", newFolderName);
					m_service.executeService("FLD_EDIT_FOLDER_SUB");
				}
				else if ((item.startsWith("fFileGUID:") || item.startsWith("dDocName:")) && name.startsWith("fFileName:"))
				{
				  // A dDocName identifier is converted to the fFileGUID of its soft file through
				  // QfldSoftFileByDocName, and items is updated to match. If no row is found, the
				  // dDocName identifier is used as given.
				  if (item.startsWith("dDocName:")) {
				    DataBinder docNameBinder = new DataBinder();
				    docNameBinder.putLocal("dDocName", item.substring("dDocName:".length()));
			  	  ResultSet rset = m_workspace.createResultSet("QfldSoftFileByDocName", docNameBinder);
			  	  if (rset != null && !rset.isEmpty()) {
                item = "fFileGUID:"
                        + rset.getStringValueByName("fFileGUID");
                m_binder.putLocal("items", item);
			  	  }
				  }
					FolderItem fileItem = framework.retrieveItemFromIdentifier(item, 256);
					//check to see if file is in trash
          if ("1".equals(fileItem.getFieldValue("fIsInTrash")))
              framework.createServiceException("csFldCantActOnItemInTrash");
					String fileName = fileItem.get("fFileName");
					String parentGUID = fileItem.get("fParentGUID");
					if (!favoritesFolderGUID.equals(parentGUID))
					{
						IdcMessage message = new IdcMessage("csFldNotFavoriteShortcut", new Object[] { fileName });
						// throw ServiceException with errorCode: csFldNotFavoriteShortcut
						m_service.createServiceException(message);
					}
					String newFileName = name.substring("fFileName:".length());
					m_binder.putLocal("fFileName", newFileName);
					m_service.executeService("FLD_EDIT_FILE_SUB");
				}
				else
				{
			    IdcMessage message = new IdcMessage("csFldInvalidItem", new Object[] { });
					// throw ServiceException with errorCode: csFldInvalidItem
					m_service.createServiceException(message);
				}
			}
			catch (Exception e)
			{
				String errorMessage = e.getMessage();
				// Failures are recorded with action rename, a failure flag and the exception
				// message.
				framework.addToTaskList(taskListSet, item, "rename", false, errorMessage);
			}
		}
		m_binder.addResultSet("TaskList", taskListSet);
	}
	
	@IdcServiceAction
    public void fldGetFolderHistory() throws ServiceException, DataException
    {
        // Users without the admin role are sent to createServiceException with
        // csInsufficientPrivilege.
        if (!SecurityUtils.isUserOfRole(m_service.getUserData(), "admin"))
        {
            String msg = LocaleUtils.encodeMessage("csInsufficientPrivilege", null);
            m_service.createServiceException(null, msg);
        }
        Date d = null;
        long l;
        // The window starts 120000 ms, or two minutes, before actionDateGreaterThan when one is
        // given; otherwise it starts 3.5 times that, 420000 ms or seven minutes, before now.
        String actionDate = m_binder.getLocal("actionDateGreaterThan");
        if (actionDate != null && actionDate.length() > 0)
        {
            d = LocaleUtils.parseODBC(actionDate);
            l = d.getTime();
            l -= 120000;
        }
        else
        {
            d = new Date();
            l = d.getTime();
            // The product is a double; the compound assignment casts the result back to long.
            l -= 120000 * 3.5;
        }
        // These locals are the inputs read by createResultSetSQL. The where clause compares
        // dActionDate against the computed start time in ODBC format.
        m_binder.putLocal("dataSource", "FldHistory");
        m_binder.putLocal("whereClause", "dActionDate >= " + LocaleUtils.formatODBC(new Date(l)));
        m_binder.putLocal("MaxQueryRows", "1000");
        m_binder.putLocal("resultName", "HistoryReport");
        m_service.createResultSetSQL();
    }
}
