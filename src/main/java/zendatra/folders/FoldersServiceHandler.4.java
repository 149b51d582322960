/*
 * Implements folder service actions on the request binder: deleting, unfiling, copying and sharing
 * items, and preparing or saving folder metadata rules. Each action gets the request's BaseFolders
 * object from the service, turns the item identifiers in the binder into FolderItem objects, and
 * hands each one to that framework for the work. The delete and copy actions wrap their work in
 * FoldersUtils.initiateOperation and completeOperation. In a finally block they turn the TaskList
 * result set into a StatusCode of -1 when any task failed, or 0 otherwise. unfileItems sets
 * isUnfile and PermanentDelete and then reuses deleteItems. The two metadata-rule preparations
 * share prepareEditMetadataRulesOrMetadataRulesForm, which puts FolderExtendedMeta in the binder
 * for them to read.
 */
package zendatra.folders;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.folders.trash.TrashFolderUtils;
import zendatra.server.DocProfileManager;
import zendatra.server.IdcServiceAction;
import zendatra.server.ProfileStorage;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.utils.ComponentListEditor;
import zendatra.server.utils.ComponentListManager;
import zendatra.shared.DocProfileData;
import zendatra.shared.SharedObjects;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Works through request state inherited from ServiceHandler: m_binder carries inputs and outputs,
 * m_service supplies user data and raises errors, and m_workspace runs the queries.
 */
public class FoldersServiceHandler extends ServiceHandler {
	/**
	 * Deletes the items listed in the request, either by moving them to the trash
	 * or by deleting them permanently. When a dRevLabel is given for a file, only
	 * that revision is handled. Optional flags read here: isMoveToTrash,
	 * PermanentDelete, isExpire, isCheckin, isUnfile and isEmptyTrashWithNoItems.
	 */
	@IdcServiceAction
	public void deleteItems()
			throws DataException, ServiceException {
		// If the trash is disabled, drop the PermanentDelete flag.
		boolean isTrashEnabled = SharedObjects.getEnvValueAsBoolean("EnableFoldersTrash", true);
		if (!isTrashEnabled) {
			m_binder.removeLocal("PermanentDelete");
		}
		
		// The finally block runs completeOperation and sets StatusCode even when an item throws,
		// so a failure part-way still reports the tasks recorded so far.
		try {
			FoldersUtils.initiateOperation(m_binder, m_service);
			DataBinder binder = m_binder;
			BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
			// These locals are set before any item is retrieved, so they are in place for every
			// framework call in the loop below.
			binder.putLocal("action", "delete");
			binder.putLocal("computePermissions", "1");

			// Checking for existence of Trash (Start)
			String userName = m_service.getUserData().m_name;
			// Only a user named sysadmin, in any case, gets the trash check. The check passes the
			// trash folder ID as fFolderGUID, and that local stays in the binder afterward.
			if (userName.equalsIgnoreCase("sysadmin")) {
				boolean isExpire = DataBinderUtils.getBoolean(m_binder, "isExpire", false);
				boolean isMoveToTrash = DataBinderUtils.getBoolean(m_binder, "isMoveToTrash", false);
				boolean isPermanentDelete = DataBinderUtils.getBoolean(m_binder, "PermanentDelete", false);

				String trashFldId = TrashFolderUtils.getTrashFolderID(userName);
				binder.putLocal("fFolderGUID", trashFldId);

				ResultSet rset = m_workspace.createResultSet("QfldFolderById", binder);

				// If Trash doesn't exist, deleting items will throw error for sysadmin only, but not for other users
				if ((rset.isEmpty() || isExpire) && isTrashEnabled && isMoveToTrash && (!isPermanentDelete)) {
					// The error is raised when the trash query returns no row or isExpire is set,
					// but only if trash is enabled and a move to trash was asked for without
					// PermanentDelete. Example: isMoveToTrash=1, PermanentDelete=0, a trash row
					// present and isExpire=0 gives no error.
					framework.createServiceException(-16, "csFldTrashDoesNotExist", new String[] {
							userName });
				}
			}
			// Checking for existence of Trash (End)

			boolean shouldExpireDocument = (m_binder.getLocal("isUnfile") == null || (!m_binder.getLocal("isUnfile")
					.equals("1")));

			// With isEmptyTrashWithNoItems set, no item is processed, but the operation-complete
			// dialog is still built below.
			boolean isEmptyTrashWithNoItems = DataBinderUtils.getBoolean(m_binder, "isEmptyTrashWithNoItems", false);
			if (isEmptyTrashWithNoItems) {
				Report.trace("frameworkfolders", "Trash is empty.", null);
			}
			else {

				boolean isMoveToTrash = DataBinderUtils.getBoolean(m_binder, "isMoveToTrash", false);
				boolean isPermanentDelete = DataBinderUtils.getBoolean(m_binder, "PermanentDelete", false);

				// Trash moves are turned off when BaseFolders reports trash disabled or
				// PermanentDelete is set, so each item then goes to framework.delete instead.
				if (BaseFolders.m_isTrashEnabled == false || isPermanentDelete) {
					isMoveToTrash = false;
				}

				// Items are handled one at a time in list order with no catch, so an exception
				// from one item ends the loop and leaves the earlier items already moved or
				// deleted.
				List<String> itemIdentifiersList = FoldersUtils.getItemIdentifiersList(binder);
				for (int itemNo = 0; itemNo < itemIdentifiersList.size(); itemNo++) {
					try {
						FolderItem item;
						// Get dRevLabel in case it's a revDelete request
						String dRevLabel = m_binder.getLocal("dRevLabel");
						// dRevLabel is read from the request binder and then removed from the
						// framework's binder for each item; it is put back there only at the end
						// of the revision branch.
						framework.m_binder.removeLocal("dRevLabel");

						// Retrieval and delete flags for the item
						int flags = 0x40100 | (shouldExpireDocument ? 33554432
								: 0) | 1;

						// Actual delete operation
						String itemID = itemIdentifiersList.get(itemNo);

						// ItemID names the identifier being processed; it is replaced on each pass
						// and removed in the outer finally.
						m_binder.putLocal("ItemID", itemID);

						// The flags OR together two constant bit sets and add 33554432 only when
						// shouldExpireDocument is true, which holds unless isUnfile is exactly
						// "1". The same value is reused for the parent lookup, the permission
						// check and the delete.
						item = framework.retrieveItemFromIdentifier(itemID, flags);

						// A read-only folder is refused unless it is in the trash, so an item
						// already in the trash is not blocked by this check.
						if (FoldersUtils.isReadOnlyFolder(item) && !TrashFolderUtils.isInTrash(item)) {
							framework.createServiceException(-19, "csFldReadOnlyFolder",
									new String[] { item.m_displayName });
						}

						if (item != null) {
							// The parent gets the same check, so an item inside a read-only folder
							// outside the trash is refused too.
							FolderItem parent = item.getParent(flags);
							if (FoldersUtils.isReadOnlyFolder(parent) && !TrashFolderUtils.isInTrash(parent)) {
								framework.createServiceException(-19, "csFldReadOnlyFolder",
										new String[] { parent.m_displayName });
							}
						}

						// isRevPermanentDel records that DELETE_REV ran for this item, which skips
						// the trash move or delete of the whole item below.
						boolean isRevPermanentDel = false;

						// We delete the revision and not the file itself
						if (item != null && item.m_isLeaf && dRevLabel != null && dRevLabel.isEmpty() == false) {
							// Prepare a dummy service to delete the revision
							Service dummyService = FoldersServiceUtils.createDummyService(null, m_workspace);
							DataBinder tempBinder = dummyService.getBinder();
							// The revision is looked up through QdocRev by the item's dDocName and
							// the requested dRevLabel, using the temporary binder so the request
							// binder is not changed.
							tempBinder.putLocal("dDocName", item.getFieldValue("dDocName"));
							tempBinder.putLocal("dRevLabel", dRevLabel);
							tempBinder.putLocal("dUser", m_service.getUserData().m_name);
							ResultSet revResultSet = m_workspace.createResultSet("QdocRev", tempBinder);

							// When no revision matches, the error names the item's ID.
							if (revResultSet.isEmpty()) {
								framework.createServiceException("csFldRevisionDoesNotExist",
										new String[] { item.m_id });
							}

							// redirectDID and dDocName from the revision row go into the
							// framework's binder before any deletion, so they are set even when
							// the revision is kept.
							String dID = revResultSet.getStringValueByName("dID");
							framework.m_binder.putLocal("redirectDID", dID);
							framework.m_binder.putLocal("dDocName", revResultSet.getStringValueByName("dDocName"));

							boolean isCheckin = DataBinderUtils.getLocalBoolean(m_binder, "isCheckin", false);

							// The revision is deleted permanently if it is expired, or if it is
							// in a workflow and this is not a checkin.
							if ("EXPIRED".equalsIgnoreCase(revResultSet.getStringValueByName("dStatus"))
									|| (!("").equalsIgnoreCase(revResultSet.getStringValueByName("dWorkflowState")) && !isCheckin)) {
								// dID reaches DELETE_REV through the temporary binder; after the
								// call, redirectDID is refreshed from that binder's dID.
								tempBinder.putLocal("dID", dID);
								try {
									isRevPermanentDel = true;
									dummyService.executeServiceSimple("DELETE_REV");
									framework.m_binder.putLocal("redirectDID", tempBinder.getLocal("dID"));
								} catch (ServiceException srvEx) {
									// Running out of revisions is not treated as an error.
									String errMsg = srvEx.getMessage();
									// The message text is searched for csNoRevisions or
									// csAllRevisionsDeleted. On a match redirectDID is blanked;
									// any other failure is raised again with the same message.
									if ((errMsg.indexOf("csNoRevisions") > 0) || (errMsg.indexOf("csAllRevisionsDeleted") > 0)) {
										framework.m_binder.putLocal("redirectDID", "");
									} else
										framework.createServiceException(errMsg);
								}
							}
							// dRevLabel is put back in the framework's binder whether or not
							// DELETE_REV ran.
							framework.m_binder.putLocal("dRevLabel", dRevLabel);
						}

						// Reached both for whole items and for revision requests that did not
						// delete permanently, so a kept revision still leads to its file being
						// moved to the trash or deleted.
						if (item != null && !isRevPermanentDel) {
							String fIsInTrash = "false";
							if (item != null) {
								fIsInTrash = item.getFieldValue("fIsInTrash");
							}

							// fIsInTrash is read as a boolean with false as the default, so a
							// missing value counts as not in the trash.
							boolean isInTrash = StringUtils.convertToBool(fIsInTrash, false);
							// An item already in the trash is never moved again. With
							// isMoveToTrash set it is skipped, and only with isMoveToTrash cleared
							// does it go to framework.delete.
							if (isMoveToTrash && isInTrash == false) {
								/* When setting is on and item is not in trash */

								flags = FoldersUtils.appendConflictResolutionFlags(m_binder, flags, "ResolveDuplicates");

								// Permission is checked with the flags after ResolveDuplicates has
								// been added, and move receives those same flags.
								boolean hasDeletePermission = item.hasDeletePermissions(flags);

								if (hasDeletePermission) {
									// The trash folder is fetched for each moved item. Without
									// permission, the error wording is picked by m_isLeaf: one
									// message for files, another for folders.
									FolderItem targetFolder = TrashFolderUtils.getTrashFolder(framework);
									framework.move(item, targetFolder, flags, 0);
								} else {
									if (item.m_isLeaf) {
										framework.createServiceException(-20, "csFldNoPermissionToFileOperation",
												new String[] { "delete", item.m_displayName });
									} else {
										framework.createServiceException(-20, "csFldNoPermissionToOperation",
												new String[] { "delete", item.m_displayName });
									}
								}
							}

							else if (isMoveToTrash == false && item != null) {
								/* when setting is off i.e. delete items permanently */
								framework.delete(item, flags);
							}
						}

					} finally {
						// Clear the per-item flags
						m_binder.removeLocal("isExpired");
						m_binder.removeLocal("isShortcutInTrash");
					}
				}
			}

			// The dialog is built only when every item finished without an exception.
			constructOperationCompleteDialog();
		}

		finally {
			// ItemID is removed before completeOperation so the last processed identifier does not
			// stay in the binder.
			m_binder.removeLocal("ItemID");
			FoldersUtils.completeOperation(m_binder, m_service);
			ResultSet taskList = m_binder.getResultSet("TaskList");
			if (taskList != null) {
				// A task counts as failed when its taskWasSuccessful is "0". Any such row makes
				// StatusCode -1, otherwise it is 0; with three tasks and one failure the result is
				// -1. Without a TaskList, no StatusCode is set here.
				boolean atLeastOneFailure = ResultSetUtils.findValue(taskList, "taskWasSuccessful", "0", "taskWasSuccessful") != null;
				Report.trace("frameworkfolders", "Move completed with at least one failure? " + atLeastOneFailure, null);
				m_binder.putLocal("StatusCode", "" + (atLeastOneFailure ? -1 : 0));
			}
		}
	}

	/**
	 * This action edits the sharing rights for the listed items. When users is
	 * given, accessRights is required and must be one of R, RW or RWD.
	 */
	@IdcServiceAction
	public void editShare()
			throws DataException, ServiceException {
		try {
			// QFSkipChildrenRetrieval is set before any item is retrieved and is not removed
			// afterward.
			m_binder.putLocal("QFSkipChildrenRetrieval", "1");
			DataBinder binder = m_binder;
			BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

			String users = binder.get("users");
			String accessRights = null;
			// accessRights is read and checked only when users is non-empty; otherwise null is
			// passed to editShare for every item. Example: users set with accessRights "RW"
			// passes, while "W" or an empty value raises csFldInvalidAccessRights.
			if ((users != null) && (users.length() > 0)) {
				accessRights = binder.get("accessRights");
				if ((accessRights == null) || (accessRights.length() == 0)
						|| (!accessRights.equals("R") && !accessRights.equals("RW") && !accessRights.equals("RWD"))) {
					String msg = LocaleUtils.encodeMessage("csFldInvalidAccessRights", null);
					framework.m_service.createServiceException(null, msg);
				}
			}

			int flags = 256;
			flags = FoldersUtils.appendConflictResolutionFlags(m_binder, flags, "ResolveDuplicates");

			List<FolderItem> folderItemsList = new ArrayList<FolderItem>();
			List<String> itemIdentifiersList = FoldersUtils.getItemIdentifiersList(binder);
			// Each item is retrieved, shared and collected in list order. postEditShare runs only
			// if every item was shared without an exception.
			for (int itemNo = 0; itemNo < itemIdentifiersList.size(); itemNo++) {
				String itemID = itemIdentifiersList.get(itemNo);
				FolderItem item = framework.retrieveItemFromIdentifier(itemID, flags);

				framework.editShare(item, users, accessRights, flags);
				folderItemsList.add(item);
			}
			postEditShare(framework, folderItemsList);
		} finally {
			// This action has no initiate and complete pair, but it sets StatusCode from TaskList
			// the same way as deleteItems.
			ResultSet taskList = m_binder.getResultSet("TaskList");
			if (taskList != null) {
				boolean atLeastOneFailure = ResultSetUtils.findValue(taskList, "taskWasSuccessful", "0", "taskWasSuccessful") != null;
				m_binder.putLocal("StatusCode", "" + (atLeastOneFailure ? -1 : 0));
			}
		}
	}

	/**
	 * Adds the FolderInfo and FileInfo result sets for the shared items.
	 * 
	 * @param framework
	 *            BaseFolders object
	 * @param folderItemsList
	 *            List of FolderItems whose sharing rights has been changed
	 * @throws DataException
	 */
	public void postEditShare(BaseFolders framework, List<FolderItem> folderItemsList)
			throws DataException {
		// Rows are sorted by m_isLeaf: file rows merge into fileInfo with fFileGUID as the named
		// field, and folder rows merge into folderInfo with fFolderGUID.
		DataResultSet folderInfo = new DataResultSet();
		DataResultSet fileInfo = new DataResultSet();
		for (int itemNo = 0; itemNo < folderItemsList.size(); itemNo++) {
			FolderItem item = folderItemsList.get(itemNo);
			if (item.m_isLeaf) {
				fileInfo.mergeWithFlags("fFileGUID", item.constructResultSet(), 16, 0);
			} else {
				folderInfo.mergeWithFlags("fFolderGUID", item.constructResultSet(), 16, 0);
			}
		}
		// Empty sets are not added, so a request that shares only files returns no FolderInfo, and
		// the reverse.
		if (!folderInfo.isEmpty()) {
			m_binder.addResultSet("FolderInfo", folderInfo);
		}
		if (!fileInfo.isEmpty()) {
			m_binder.addResultSet("FileInfo", fileInfo);
		}
	}

	/**
	 * This action copies the listed items into the destination folder. The
	 * destination is required and must not be a read-only folder.
	 */
	@IdcServiceAction
	public void copyItems()
			throws DataException, ServiceException {
		try {
			FoldersUtils.initiateOperation(m_binder, m_service);
			DataBinder binder = m_binder;
			BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

			binder.putLocal("action", "copy");
			binder.putLocal("computePermissions", "1");

			/*
			 * We should make sure that user has requested for a destination folder
			 */
			String destination = FoldersUtils.getDestinationLocationIdentifier(binder);
			// A missing or empty destination is refused before any item is retrieved.
			if ((destination == null) || (destination.length() == 0)) {
				String msg = LocaleUtils.encodeMessage("wwFldPleaseSpecifyDestination", null);
				framework.m_service.createServiceException(null, msg);
			}

			// The destination is retrieved with its own flag value; a null result means it does
			// not exist.
			FolderItem target = framework.retrieveItemFromIdentifier(destination, 65536);
			if (target == null) {
				String msg = LocaleUtils.encodeMessage("csFldDoesNotExist", null, destination);
				m_service.createServiceException(null, msg);
			}
			if (FoldersUtils.isReadOnlyFolder(target)) {
				framework.createServiceException(-19, "csFldReadOnlyFolder",
						new String[] { target.m_displayName });
			}

			List<String> itemIdentifiersList = FoldersUtils.getItemIdentifiersList(binder);
			for (int itemNo = 0; itemNo < itemIdentifiersList.size(); itemNo++) {
				String sourceID = itemIdentifiersList.get(itemNo);

				// flags is reset to 256 for each source, so the ResolveDuplicates bits added for
				// one item never carry into the next retrieval.
				int flags = 256;
				FolderItem source = framework.retrieveItemFromIdentifier(sourceID, flags);
				// Copy operation
				flags = FoldersUtils.appendConflictResolutionFlags(m_binder, flags, "ResolveDuplicates");
				// Every source is copied into the same target in list order; an exception stops
				// the remaining copies.
				framework.copy(source, target, flags, 0);
			}
			constructOperationCompleteDialog();
		} finally {
			FoldersUtils.completeOperation(m_binder, m_service);
			ResultSet taskList = m_binder.getResultSet("TaskList");
			if (taskList != null) {
				// The row count decides the status message. With more than one task row, any
				// failure gives the generic check-the-task-list message; a single failed task
				// reports its own message. Example: two rows with one failure gives the generic
				// message.
				int numTaskListRows = ((DataResultSet) taskList).getNumRows();
				boolean atLeastOneFailure = false;
				taskList.first();
				while (taskList.isRowPresent()) {
					boolean wasSuccessful = "1".equals(taskList.getStringValueByName("taskWasSuccessful"));
					if (!wasSuccessful) {
						if (atLeastOneFailure || numTaskListRows > 1) {
							String statusMessage = LocaleUtils.encodeMessage("csCheckDetailsInTaskList", null);
							statusMessage = LocaleUtils.encodeMessage("csFldUnableToCopyItems", statusMessage);
							m_binder.putLocal("StatusMessage", statusMessage);
							m_binder.putLocal(
									"StatusMessageKey",
									"!csFldUnableToCopyItems!csCheckDetailsInTaskList");
						} else /*
								 * Only one task failed, so report its own message
								 */
						{
							String taskMessage = taskList.getStringValueByName("taskMessage");
							// The key joins the copy-failure key with the task's own message text.
							m_binder.putLocal("StatusMessageKey", "!csFldUnableToCopyItems" + taskMessage);
							// Rebuild the encoded message from the tokenized task message
							String[] taskMessageArray = taskMessage.split("!");
							String statusMessage = null;
							for (int i = taskMessageArray.length; i > 0; i--) {
								statusMessage = LocaleUtils.encodeMessage(taskMessageArray[i - 1], statusMessage);
							}
							statusMessage = LocaleUtils.encodeMessage("csFldUnableToCopyItems", statusMessage);
							m_binder.putLocal("StatusMessage", statusMessage);
						}
						atLeastOneFailure = true;
					}
					taskList.next();
				}
				// StatusCode is -1 if any row failed, else 0.
				m_binder.putLocal("StatusCode", "" + (atLeastOneFailure ? -1 : 0));
			}
		}
	}

	/**
	 * Removes the listed items from their folders by deleting them permanently
	 * without expiring the documents.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	@IdcServiceAction
	public void unfileItems()
			throws DataException, ServiceException {
		try {
			// At least one of item, items or item1 must be present; otherwise the error is raised
			// with code -97 before any operation starts.
			if (m_binder.getLocal("item") == null && m_binder.getLocal("items") == null
					&& m_binder.getLocal("item1") == null) {
				String msg = LocaleUtils.encodeMessage("csRequiredFieldMissing2", null, "item, item1 or items");
				m_service.createServiceExceptionEx(null, msg, -97);
			}

			// deleteItems makes its own initiateOperation and completeOperation calls, nested
			// inside this pair.
			FoldersUtils.initiateOperation(m_binder, m_service);
			m_binder.putLocal("isUnfile", "1");
			// isUnfile keeps the expire bit out of each item's flags, and PermanentDelete turns
			// off the trash move, so the items go to framework.delete. Both locals remain in the
			// binder after deleteItems returns.
			m_binder.putLocal("PermanentDelete", "1");
			deleteItems();
		} finally {
			FoldersUtils.completeOperation(m_binder, m_service);
		}
	}

	/**
	 * Builds the operation complete dialog when constructDialog is set.
	 * 
	 * @throws DataException
	 * @throws ServiceException
	 */
	public void constructOperationCompleteDialog()
			throws DataException, ServiceException {
		// constructDialog is read from local data only and defaults to false.
		boolean constructDialog = DataBinderUtils.getLocalBoolean(m_binder, "constructDialog", false);
		if (constructDialog) {
			constructStandardDialog("fld_operation_complete_dialog");
		}
	}

	/**
	 * This action retrieves information about metadata rules for the current
	 * folder, for display in the edit form.
	 */
	@IdcServiceAction
	public void prepareEditMetadataRulesForm()
			throws ServiceException, DataException {
		// The shared checks run first. They fail when there is no current folder or no edit
		// permission, and they leave FolderExtendedMeta in the binder.
		prepareEditMetadataRulesOrMetadataRulesForm();

		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);
		m_binder.addResultSet("FolderInfo", baseFolders.m_currentItem.constructResultSet());

		String folderPath = baseFolders.m_currentItem.getPath();
		m_binder.putLocal("folderPath", folderPath);

		String folderPathLoc = baseFolders.m_currentItem.getPathLocalized();
		m_binder.putLocal("folderPathLocalized", folderPathLoc);

		// triggerValue stays null unless dpTriggerValue is given or isDpGlobalOnly turns it into
		// an empty string. Any non-null value stops the copying of folder defaults below.
		String triggerValue = m_binder.getLocal("dpTriggerValue");
		if (triggerValue == null) {
			boolean isGlobalOnly = DataBinderUtils.getLocalBoolean(m_binder, "isDpGlobalOnly", false);
			if (isGlobalOnly) {
				triggerValue = "";
			}
		}
		DataResultSet rset = (DataResultSet) m_binder.getResultSet("FolderExtendedMeta");
		// FolderExtendedMeta is removed, so the form never returns it. Its current row supplies
		// defaults only for fields the request did not already set in local data.
		m_binder.removeResultSet("FolderExtendedMeta");
		if (rset != null && rset.isRowPresent() && triggerValue == null) {
			// Dates are formatted with the binder's locale format before the values are read as
			// strings.
			rset.setDateFormat(m_binder.m_localeDateFormat);
			for (int i = 0; i < rset.getNumFields(); ++i) {
				String fieldName = rset.getFieldName(i);
				if (m_binder.getLocal(fieldName) == null) {
					m_binder.putLocal(fieldName, rset.getStringValue(i));
				}
			}
		}
		// Without a configured trigger field, the method ends here and adds no profile data.
		String triggerField = DocProfileManager.getTriggerField();
		if (triggerField == null || triggerField.length() <= 0) {
			return;
		}
		m_binder.putLocal("dpTriggerField", triggerField);
		// triggerValue is read again, from dpTriggerValue first and then from the trigger field's
		// own local, so the empty string from isDpGlobalOnly does not carry past this point.
		triggerValue = m_binder.getLocal("dpTriggerValue");
		if (triggerValue == null) {
			triggerValue = m_binder.getLocal(triggerField);
		}
		if (triggerValue == null || triggerValue.length() <= 0) {
			return;
		}
		// The value is stored under both names so templates can read either one.
		m_binder.putLocal("dpTriggerValue", triggerValue);
		m_binder.putLocal(triggerField, triggerValue);

		// get the display label
		ProfileStorage storage = DocProfileManager.getProfileStorage("DocumentProfiles");
		// Each entry pairs a trigger value at index 0 with the key passed to getData at index 1.
		// The first match supplies dpDisplayLabel and ends the search; with no match, no label is
		// set.
		Vector<String[]> list = storage.getTriggerMapList(m_service);
		for (String[] arr : list) {
			if (arr[0].equals(triggerValue)) {
				DocProfileData data = storage.getData(arr[1], m_service);
				m_binder.putLocal("dpDisplayLabel", data.getValue("dpDisplayLabel"));
				break;
			}
		}
	}

	/**
	 * This action is used to retrieve information about metadata rules for the
	 * current folder and to mark the selected rule of each field.
	 */
	@IdcServiceAction
	public void prepareEditMetadataRules()
			throws ServiceException, DataException {
		prepareEditMetadataRulesOrMetadataRulesForm();

		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		FolderItem folder = baseFolders.m_currentItem;
		// Besides the system-folder check in the shared method, this action also refuses any
		// folder that FoldersUtils.isReadOnlyFolder reports as read-only.
		if (FoldersUtils.isReadOnlyFolder(folder)) {
			baseFolders.createServiceException(-19, "csFldReadOnlyFolder",
					new String[] { folder.m_displayName });
		}

		DataResultSet folderMeta = (DataResultSet) m_binder.getResultSet("FolderExtendedMeta");
		int numFields = folderMeta.getNumFields();
		// Column 0 is skipped. For each other column, the request's fieldName:metadataRule value
		// names a flag set to 1; for example, rule "x" on field F sets F:x to 1.
		for (int i = 1; i < numFields; i++) {
			String fieldName = folderMeta.getFieldName(i);

			String rule = m_binder.getLocal(fieldName + ":metadataRule");
			m_binder.putLocal(fieldName + ':' + rule, "1");
		}

		String triggerField = DocProfileManager.getTriggerField();
		String triggerValue = m_binder.getLocal(triggerField);
		// The trigger field is marked as default only when the request gives it a non-empty value.
		if (triggerValue != null && triggerValue.length() > 0) {
			m_binder.putLocal(triggerField + ":isDefault", "1");
		}
		m_binder.putLocal("dRevLabel", "1");
	}

	/**
	 * Checks the current folder and adds its flattened metadata defaults as the
	 * FolderExtendedMeta result set.
	 * 
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void prepareEditMetadataRulesOrMetadataRulesForm()
			throws ServiceException, DataException {
		BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		FolderItem folder = baseFolders.m_currentItem;
		// The current folder must exist; this error is raised before the folder's ID or name is
		// read.
		if (folder == null) {
			baseFolders.createServiceException(-16, "csRequiredFieldMissing2", new String[] { "folder Identifier" });
		}
		// The read-only system-folder check depends on both the folder ID and the current user's
		// name.
		if (FoldersUtils.isReadOnlySystemFolder(folder.m_id, m_service.getUserData().m_name)) {
			baseFolders.createServiceException("csFldReadOnlyFolder",
					new String[] { folder.m_displayName });
		}

		// fFolderGUID is set to the folder's ID for later steps of the request.
		m_binder.putLocal("fFolderGUID", folder.m_id);

		boolean hasPermission = folder.hasEditPermissions(0);
		if (hasPermission == false) {
			String msg = LocaleUtils.encodeMessage("csFldNoAccessToEditFolder", null);
			m_service.createServiceException(null, msg);
		}

		// The folder's metadata defaults are flattened on fFolderGUID before being added. Both
		// prepare actions read that result field by field.
		DataResultSet folderMetadataResultSet = folder.getMetadataDefaultsAsResultset();
		folderMetadataResultSet = FoldersMetadataUtils.flattenResultset(folderMetadataResultSet, "fFolderGUID");
		m_binder.addResultSet("FolderExtendedMeta", folderMetadataResultSet);
	}

	/**
	 * This action is used to get metadata rules associated with the target item,
	 * or with the current item when there is no target.
	 */
	@IdcServiceAction
	public void getMetadataRules()
			throws ServiceException, DataException {
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		FolderItem item = null;
		// The target item is used over the current item when both exist; if the item is a file,
		// nothing is added.
		if (framework.m_target != null) {
			item = framework.m_target;
		} else {
			item = framework.m_currentItem;
		}

		if (item.m_isLeaf == false) {
			DataResultSet folderMetadataResultSet = item.getMetadataDefaultsAsResultset();
			folderMetadataResultSet = FoldersMetadataUtils.flattenResultset(folderMetadataResultSet, "fFolderGUID");
			m_binder.addResultSet("FolderExtendedMeta", folderMetadataResultSet);
		}
	}

	/**
	 * This action updates the metadata rules of the folder given by fFolderGUID.
	 * Built-in folders cannot be edited.
	 */
	@IdcServiceAction
	public void editMetadataRules()
			throws ServiceException, DataException {
		BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

		String folderGUID = m_binder.getLocal("fFolderGUID");
		int flags = 65792;
		// The folder is looked up with "fFolderGUID:" prefixed to the GUID, and it becomes the
		// framework's current item before any check runs.
		FolderItem folder = framework.retrieveItemFromIdentifier("fFolderGUID:" + folderGUID, flags);
		framework.m_currentItem = folder;

		// The built-in check uses the request's GUID, not the retrieved item.
		if (FoldersUtils.isBuiltInFolder(folderGUID)) {
			framework.createServiceException("csFldReadOnlyFolder",
					new String[] { folder.m_displayName });
		}

		FoldersUtils.ignoreEsigFields(m_binder);
		String xEventTrigger = m_binder.getLocal("xEventTrigger");
		// xEventTrigger is dropped when an editor is available and reports EventNotifications as
		// not enabled; with no editor the value is kept.
		if (xEventTrigger != null) {
			ComponentListEditor editor = ComponentListManager.getEditor();
			if (editor != null && !editor.isComponentEnabled("EventNotifications")) {
				m_binder.removeLocal("xEventTrigger");
			}
		}

		// The update uses the same flags as the lookup.
		framework.updateMetadata(folder, flags);
	}
}
