/*
 * Provides the service actions for the trash: working out restore destinations, listing the trash
 * for emptying, restoring items and fetching trashed revisions. restoreItems pairs the requested
 * item identifiers with destination identifiers by position, turns each source into its dummy item
 * and hands the pair to framework.move. Its finally block always completes the operation and
 * derives StatusCode from the task list.
 */
package zendatra.folders.trash;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.folders.BaseFolders;
import zendatra.folders.FolderItem;
import zendatra.folders.FoldersServiceUtils;
import zendatra.folders.FoldersUtils;
import zendatra.server.IdcServiceAction;
import zendatra.server.ServiceHandler;

import java.util.List;

/**
 * Service handler for the trash folder services.
 */
public class TrashServiceHandler extends ServiceHandler
{
	// ///////////////////////////////
	// Retrieval services
	// ///////////////////////////////

	/**
	 * Calculates the destination folder for each item to be restored.
	 */
	@IdcServiceAction
	public void calculateDestinations() throws DataException, ServiceException
	{
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		// The static trash switch is checked before any work, so these actions do nothing useful
		// when the trash is disabled.
		if (!BaseFolders.m_isTrashEnabled)
		{
			framework.createServiceException("csFldInvalidOperation");
		}
		TrashFolderUtils.calculateDestinationFolders(m_service, m_binder, m_workspace);
	}

	/**
	 * Retrieves the items from the trash folder so that they can be delete
	 * physically.
	 */
	@IdcServiceAction
	public void retrieveItemsForEmptyTrash() throws DataException, ServiceException
	{
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		if (!BaseFolders.m_isTrashEnabled)
		{
			framework.createServiceException("csFldInvalidOperation");
		}
		// PermanentDelete=1 is set and the trash's children are written as item1..itemN. For
		// example, a file and then a folder give item1=fFileGUID:<id> and item2=fFolderGUID:<id>.
		// An empty trash sets isEmptyTrashWithNoItems instead.
		m_binder.putLocal("PermanentDelete", "1");
		int flags = 1;
		FolderItem trashFolder = TrashFolderUtils.getTrashFolder(framework);
		List<FolderItem> items = trashFolder.retrieveChildren(flags);
		if (items.size() == 0)
		{ m_binder.putLocal("isEmptyTrashWithNoItems", "1"); }
		else
		{
			for (int i = 0; i < items.size(); i++)
			{
				String idPref = items.get(i).m_isLeaf ? "fFileGUID:" : "fFolderGUID:";
				m_binder.putLocal("item" + (i + 1), idPref + items.get(i).m_id);
			}
		}
	}

	// ///////////////////////////////
	// Update/Edit services
	// ///////////////////////////////

	@IdcServiceAction
	public void restoreItems() throws DataException, ServiceException
	{
		try
		{
			FoldersUtils.initiateOperation(m_binder, m_service);
			DataBinder binder = m_binder;
			// action=restore is the value moveItemFrom checks before setting isRevisionRestore and
			// refreshing revision data.
			binder.putLocal("action", "restore");
			binder.putLocal("computePermissions", "1");
			BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
			int index = 1;
			List<String> itemIdentifiersList = FoldersUtils.getItemIdentifiersList(binder);
			List<String> destinationIdentifiersList = TrashFolderUtils
					.getDestinationIdentifiersList(binder);

			for (int itemNo = 0; itemNo < itemIdentifiersList.size(); itemNo++)
			{
				String sourceID = itemIdentifiersList.get(itemNo);
				// Each item needs a destination at the same position. For example, with three
				// items and two destinations, the third item raises wwFldPleaseSpecifyDestination.
				if (itemNo > (destinationIdentifiersList.size() - 1))
				{
					String msg = LocaleUtils.encodeMessage("wwFldPleaseSpecifyDestination", null);
					framework.m_service.createServiceException(null, msg);
				}
				String destinationID = destinationIdentifiersList.get(itemNo);
				/*
				 * Restore reverses a delete/move destination must always be a Folder
				 */
				FolderItem destinationFolder = framework.retrieveItemFromIdentifier(
						destinationID, 65536);
				// A destination identifier that resolves to nothing (retrieved with flags 65536)
				// is reported as csFldDoesNotExist.
				if (destinationFolder == null)
				{
					String msg = LocaleUtils.encodeMessage("csFldDoesNotExist", null, destinationID);
					m_service.createServiceException(null, msg);
				}
				int flags = 257;
				FolderItem source = framework.retrieveItemFromIdentifier(sourceID, flags);
				// The identifier may name the real item, so it is converted to its dummy. An item
				// with no dummy cannot be restored.
				source = TrashFolderUtils.getDummyItemFromItem(source, framework);
				/* source item == "dummy item" */
				if (source == null)
				{
					framework.createServiceException("csFldInvalidItemForRestore", new String[] { sourceID });
				}

				// Conflict flags are appended with ResolveDuplicates as the default, before the
				// item and destination are passed to framework.move.
				flags = FoldersUtils.appendConflictResolutionFlags(m_binder, flags, "ResolveDuplicates");
				framework.move(source, destinationFolder, flags, 0);
				sourceID = binder.getAllowMissing("item" + ++index);
			}
			/*
			 * display a final confirmation/completion dialog
			 */
			boolean constructDialog = DataBinderUtils.getLocalBoolean(m_binder, "constructDialog", false);
			// The completion dialog is built only when the request asks for it with
			// constructDialog.
			if (constructDialog)
			{
				FoldersServiceUtils.constructStandardDialog("fld_operation_complete_dialog", m_binder, m_service);
			}
		}
		finally
		{
			// This runs even after an exception. StatusCode is set to -1 if any task row has
			// taskWasSuccessful=0, otherwise 0, and it is left unset when there is no TaskList.
			FoldersUtils.completeOperation(m_binder, m_service);

			// Set the StatusCode from the task results.
			ResultSet taskList = m_binder.getResultSet("TaskList");
			if (taskList != null)
			{
				boolean atLeastOneFailure = ResultSetUtils.findValue(taskList,
						"taskWasSuccessful", "0", "taskWasSuccessful") != null;

				m_binder.putLocal("StatusCode", "" + (atLeastOneFailure ? -1 : 0));
			}
		}
	}
	
	/**
	 * Retrieves the trashed revisions.
	 * @throws DataException
	 * @throws ServiceException
	 */
	@IdcServiceAction
	public void getTrashedRevisionsHistoryForm() throws DataException, ServiceException
	{
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		// The returned result set is not used here.
		TrashFolderUtils.getTrashedRevisions(framework);
	}

	/**
	 * Returns a fixed version-info string and ignores arg.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 128513 $";
	}
}
