/*
 * Carries out folder actions chosen in the user interface by calling the shared FolderManager
 * instance, then reports each outcome as a localized message through MessageUtils, using keys from
 * the folders, libraries, documents and main bundles. Every method follows the same path: do the
 * server call inside a try block, pick a message key from the operation and the folder kind
 * (shortcut, query folder, library or cloud), and post a success, information or error message.
 * Some messages carry a link bound to an EL navigation expression. Failures are passed through
 * WccExceptionHandler.getUserError, and a timed-out server result is reported as information
 * rather than error. The class keeps no state besides a logger, so its static methods can be
 * called in any order.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.LocalizationPreferences;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.vc.resource.DocumentsBundle;
import oracle.wcc.adf.vc.resource.FoldersBundle;
import oracle.wcc.adf.vc.resource.LibrariesBundle;
import oracle.wcc.adf.vc.resource.MainBundle;
import oracle.wcc.adf.vc.util.MessageUtils;

/**
 * FolderOperationHelper is to provide operations at folder level, examples are-
 * creating folder shortcut, deleting folders, moving folder to destination
 * folder, copying a folder, etc
 */

public class FolderOperationHelper {

	private static final WccLogger s_Logger = WccLogger.getLogger();

	/**
	 * Create a shortcut of the targetFolder inside destFolder with specified name
	 * 
	 * @param targetFolder
	 *          Folder that shortcut is created pointing to
	 * @param destFolder
	 *          Folder that the shortcut is to be created in
	 * @param shortcutName
	 *          Name of shortcut folder
	 */
	public final static void createShortcut(final Folder targetFolder, final Folder destFolder, final String shortcutName) {
		// create a shortcut from targetFolder in the destFolder
		try {
			// With assertions enabled, a null argument raises AssertionError, which is an Error
			// and so passes through the catch (Exception) below instead of becoming a message.
			assert targetFolder != null;
			assert destFolder != null;
			// set up a dummy object with appropriate info to call create on
			// folder manager
			Folder folder = new Folder();
			// The request object takes the target's instance name, the destination's GUID as
			// parent and the target's GUID as link target, and is used only as the argument to
			// create.
			folder.setWccInstanceName(targetFolder.getWccInstanceName());
			folder.setFParentGUID(destFolder.getFFolderGUID());
			folder.setFTargetGUID(targetFolder.getFFolderGUID());
			folder.setFFolderName(shortcutName);
			FolderManager fm = FolderManager.getInstance();
			fm.create(folder);
			// On success the message links to the destination through navigateToDestination,
			// passing destFolder as the object to navigate to, while the target folder's name
			// fills the message placeholder.
			MessageUtils.addWccSuccessMessage(destFolder.getFFolderName(), "#{wccMainBean.navigateToDestination}",
					destFolder, FoldersBundle.class, "SHORTCUT_CREATE_SUCCESS", new Object[] { targetFolder.getFFolderName() });
		} catch (Exception e) {
			// When getUserError yields null, nothing is posted; only a non-null user error
			// produces the failure message naming the target folder.
			WccException userError = WccExceptionHandler.getUserError(e);
			if (userError != null) {
				final String message = LocalizationUtils.formatMessage(FoldersBundle.class, "SHORTCUT_CREATE_FAILURE",
						new Object[] { targetFolder.getFFolderName() });
				MessageUtils.addWccErrorMessage(message, userError);
			}
		}
	}

	/**
	 * Delete all folders in selected list
	 * 
	 * @param selectedFolders
	 *          List of selected folders to be deleted
	 */
	public final static void deleteFolders(final List<Folder> selectedFolders) {
		// Every folder's name is appended here in selection order, so its position matches its
		// index in selectedFolders, which is the index that exceptionIndex records.
		List<String> itemNames = new ArrayList<String>(selectedFolders.size());
		List<String> timedOutItemNames = new ArrayList<String>();
		// -1 means no hard failure so far; once set it stays fixed, because later folders are
		// skipped and cannot throw.
		int exceptionIndex = -1;
		WccException wccException = null;
		String message = null;
		String detailSuccessMessage = null;
		String detailTimedOutMessage = null;
		String detailErrorMessage = null;
		String detailStoppedMessage = null;

		// Read once before the loop so that every message key chosen below agrees on trash versus
		// permanent deletion.
		boolean isTrashEnabled = ElFunctions.isTrashEnabled();

		// An empty selection does nothing: no delete is attempted and no message is posted.
		if (selectedFolders.size() > 0) {
			FolderManager fm = FolderManager.getInstance();
			for (Folder fld : selectedFolders) {
				try {
					// once a folder failed, the remaining ones are not deleted
					if (exceptionIndex == -1)
						fm.delete(fld);
					// Reached both for deleted folders and for folders skipped after a failure, so
					// both kinds appear in itemNames.
					itemNames.add(fld.getFFolderName());
				} catch (WccException wcce) {
					// Only WccException is caught, so any other exception from delete leaves the
					// method with no message. A timeout keeps the loop going; any other user error
					// stops later deletes. If getUserError yields null, neither flag is set and
					// the folder is handled like a completed one.
					WccException userError = WccExceptionHandler.getUserError(wcce);
					boolean isTimedOut = false;
					if (userError != null) {
						// 11420: the operation timed out
						if (userError.getErrorNumber() == 11420) {
							isTimedOut = true;
						} else {
							wccException = userError;
							// indexOf returns the first equal element's position. Example: with
							// three folders and a failure on the second, exceptionIndex becomes 1
							// and the third is only listed, never deleted.
							exceptionIndex = selectedFolders.indexOf(fld);
						}
					}
					// A folder that threw is still listed; a timed-out one is also added to
					// timedOutItemNames.
					itemNames.add(fld.getFFolderName());
					if (isTimedOut) {
						timedOutItemNames.add(fld.getFFolderName());
					}
				}
			}

			// The localized trash label becomes either a message argument or link text, depending
			// on whether navigation is restricted.
			String trash = LocalizationUtils.formatMessage(MainBundle.class, "TRASH");
			boolean timedOut = timedOutItemNames.size() > 0;
			String messageKey = null;

			// Timeouts alone do not count as failure: the selection is reported as done, with a
			// _WITH_TIMEOUT variant of the key.
			if (exceptionIndex == -1) { // no exception
				if (selectedFolders.size() == 1) { // single folder selected
					if (timedOut) {
						// single folder with timed out message
						messageKey = isTrashEnabled ? "FOLDER_SINGLE_TRASH_DELETE_SUCCESS_WITH_TIMEOUT"
								: "FOLDER_SINGLE_DELETE_SUCCESS_WITH_TIMEOUT";
					} else {
						// Shortcut is tested before query folder, so a folder that reports both
						// gets the shortcut key.
						if (selectedFolders.get(0).isShortcut()) {
							messageKey = isTrashEnabled ? "DELETE_TRASH_FLD_SHORTCUT_SUCCESS" : "DELETE_FLD_SHORTCUT_SUCCESS";
						} else if (selectedFolders.get(0).isQueryFolder()) {
							// single folder with success message
							messageKey = isTrashEnabled ? "QFL_SINGLE_TRASH_DELETE_SUCCESS" : "QFL_SINGLE_DELETE_SUCCESS";
						} else {
							// single folder with success message
							messageKey = isTrashEnabled ? "FOLDER_SINGLE_TRASH_DELETE_SUCCESS" : "FOLDER_SINGLE_DELETE_SUCCESS";
						}
					}
					// Timed-out deletes are posted as information and completed ones as success,
					// each with the same three trash and navigation cases.
					if (timedOut) {
						if (isTrashEnabled) {
							// With restricted navigation no link is offered, so the trash label
							// goes into the arguments after the folder name; otherwise it becomes
							// link text bound to navigateToTrash and the arguments hold only the
							// folder name.
							if (TaskFlowBean.isRestrictNavigationOn()) {
								MessageUtils.addWccInformationMessage(FoldersBundle.class, messageKey, new Object[] {
										selectedFolders.get(0).getFFolderName(), trash });
							} else {
								MessageUtils.addWccInformationMessage(trash, "#{wccMainBean.navigateToTrash}", null,
										FoldersBundle.class, messageKey, new Object[] { selectedFolders.get(0).getFFolderName() });
							}
						} else {
							MessageUtils.addWccInformationMessage(FoldersBundle.class, messageKey, new Object[] { selectedFolders
									.get(0).getFFolderName() });
						}
					} else {
						if (isTrashEnabled) {
							if (TaskFlowBean.isRestrictNavigationOn()) {
								MessageUtils.addWccSuccessMessage(FoldersBundle.class, messageKey, new Object[] {
										selectedFolders.get(0).getFFolderName(), trash });
							} else {
								MessageUtils.addWccSuccessMessage(trash, "#{wccMainBean.navigateToTrash}", null,
										FoldersBundle.class, messageKey, new Object[] { selectedFolders.get(0).getFFolderName() });
							}
						} else {
							MessageUtils.addWccSuccessMessage(FoldersBundle.class, messageKey, new Object[] { selectedFolders.get(0)
									.getFFolderName() });
						}
					}
				} else {
					// multiple folders selected
					messageKey = timedOut ? isTrashEnabled ? "FOLDER_TRASH_DELETE_SUCCESS_WITH_TIMEOUT"
							: "FOLDER_DELETE_SUCCESS_WITH_TIMEOUT" : isTrashEnabled ? "FOLDER_TRASH_DELETE_SUCCESS"
							: "FOLDER_DELETE_SUCCESS";
					// Example: deleting 4 folders where one times out gives a _WITH_TIMEOUT key
					// with count 4, itemNames holding all 4 names and timedOutItemNames holding 1,
					// plus these two status labels for the detail rows.
					detailSuccessMessage = LocalizationUtils.formatMessage(DocumentsBundle.class,
							"BATCH_OPERATION_SUCCESS_STATUS");
					detailTimedOutMessage = LocalizationUtils.formatMessage(DocumentsBundle.class,
							"BATCH_OPERATION_TIMEDOUT_STATUS");
					if (isTrashEnabled) {
						if (TaskFlowBean.isRestrictNavigationOn()) {
							MessageUtils.addWccSuccessMessage(itemNames, timedOutItemNames, detailSuccessMessage,
									detailTimedOutMessage, FoldersBundle.class, messageKey, new Object[] {
											Integer.valueOf(selectedFolders.size()), trash });
						} else {
							MessageUtils.addWccSuccessMessage(itemNames, timedOutItemNames, detailSuccessMessage,
									detailTimedOutMessage, trash, "#{wccMainBean.navigateToTrash}", null,
									FoldersBundle.class, messageKey, new Object[] { Integer.valueOf(selectedFolders.size()) });
						}
					} else {
						MessageUtils.addWccSuccessMessage(itemNames, timedOutItemNames, detailSuccessMessage,
								detailTimedOutMessage, FoldersBundle.class, messageKey,
								new Object[] { Integer.valueOf(selectedFolders.size()) });
					}
				}
			} else { // exception occurred
				// A single failed folder gets a message naming it, with the key chosen as above
				// (shortcut checked before query folder) and the user error attached.
				if (selectedFolders.size() == 1) {
					if (selectedFolders.get(0).isShortcut()) {
						message = LocalizationUtils.formatMessage(
								FoldersBundle.class,
								isTrashEnabled ? "DELETE_TRASH_FLD_SHORTCUT_ERROR" : "DELETE_FLD_SHORTCUT_ERROR",
								new Object[] { selectedFolders.get(0).getFFolderName() });
					} else if (selectedFolders.get(0).isQueryFolder()) {
						message = LocalizationUtils.formatMessage(FoldersBundle.class,
								isTrashEnabled ? "QFL_SINGLE_TRASH_DELETE_ERROR" : "QFL_SINGLE_DELETE_ERROR", new Object[] { selectedFolders
										.get(0).getFFolderName() });
					} else {
						message = LocalizationUtils.formatMessage(
								FoldersBundle.class,
								isTrashEnabled ? "FOLDER_SINGLE_TRASH_DELETE_ERROR" : "FOLDER_SINGLE_DELETE_ERROR",
								new Object[] { selectedFolders.get(0).getFFolderName() });
					}
					MessageUtils.addWccErrorMessage(message, wccException);
				} else {
					// Detailed error message to list all failed folders
					message = LocalizationUtils.formatMessage(FoldersBundle.class,
							isTrashEnabled ? "FOLDER_TRASH_DELETE_WARNING" : "FOLDER_DELETE_WARNING");
					// For several folders a generic warning is shown. The lists, the failure index
					// and the four status labels are passed together so that succeeded, timed-out,
					// failed and unprocessed folders can be told apart.
					detailSuccessMessage = LocalizationUtils.formatMessage(DocumentsBundle.class,
							"BATCH_OPERATION_SUCCESS_STATUS");
					detailTimedOutMessage = LocalizationUtils.formatMessage(DocumentsBundle.class,
							"BATCH_OPERATION_TIMEDOUT_STATUS");
					detailErrorMessage = LocalizationUtils.formatMessage(DocumentsBundle.class, "BATCH_OPERATION_ERROR_STATUS");
					detailStoppedMessage = LocalizationUtils
							.formatMessage(DocumentsBundle.class, "BATCH_OPERATION_UNPROCESSED_STATUS");
					MessageUtils.addWccErrorMessage(message, itemNames, timedOutItemNames, wccException, exceptionIndex,
							detailSuccessMessage, detailTimedOutMessage, detailErrorMessage, detailStoppedMessage);
				}
			}
		}
	}

	/**
	 * Copy or move the folder to specified destination
	 * 
	 * @param targetFolder
	 *          Folder that is copied or moved
	 * @param destFolder
	 *          Folder where the copy will be placed in
	 * @param dcsChildFolderGUID
	 *          GUID of the child folder of a cloud destination folder to copy
	 *          into
	 * @param dcsChildFolderName
	 *          Name of the child folder of a cloud destination folder, or null
	 * @param copyMode
	 *          If copy mode then copy, if false then move folder
	 * @param conflictResolutionMethod
	 *          How name conflicts are resolved when copying
	 */
	public final static void copyOrMoveFolder(final Folder targetFolder, final Folder destFolder, 
			final String dcsChildFolderGUID, final String dcsChildFolderName, final boolean copyMode,
			final FolderManager.CopyNameConflictResolution conflictResolutionMethod) {
		// copy or move the folder
		assert targetFolder != null;
		assert destFolder != null;

		// Cloud handling applies only to copies into a cloud folder; a move never uses it, even
		// when the destination is a cloud folder.
		final boolean isDcsCopy = copyMode && destFolder.isCloudFolder();
		// The name of the place the folder landed in, used in messages: the cloud child folder
		// when one is given, otherwise the destination itself.
		final String destFolderName = (dcsChildFolderName == null) ? destFolder.getFFolderName() : dcsChildFolderName;

		String messageName;
		try {
			FolderManager fm = FolderManager.getInstance();
			if (copyMode) {
				// dcsChildFolderGUID and the conflict rule are used only by copy; move takes just
				// the two folders.
				fm.copy(targetFolder, destFolder, dcsChildFolderGUID, conflictResolutionMethod);
				if (targetFolder.isShortcut()) { // If the target folder is shortcut then change the message
					messageName = "SFL_COPY_COPIED_SUCCESSFULLY";
				} else if (targetFolder.isQueryFolder()) {
					messageName = "QFL_COPY_COPIED_SUCCESSFULLY";
				} else {
					messageName = isDcsCopy ? "DCS_FLD_COPY_COPIED_SUCCESSFULLY" : "FLD_COPY_COPIED_SUCCESSFULLY";
				}
			} else {
				fm.move(targetFolder, destFolder);
				// If the target folder is shortcut then change the message
				if (targetFolder.isShortcut()) {
					messageName = "SFL_MOVE_MOVED_SUCCESSFULLY";
				} else if (targetFolder.isQueryFolder()) {
					messageName = "QFL_MOVE_MOVED_SUCCESSFULLY";
				} else {
					messageName = "FLD_MOVE_MOVED_SUCCESSFULLY";
				}
			}
			// A copy into a named cloud child folder gets a message with both names and no link;
			// every other case links to destFolder through navigateToDestination.
			if (isDcsCopy && (dcsChildFolderName != null)) {
				MessageUtils.addWccSuccessMessage(FoldersBundle.class, messageName, new Object[] { targetFolder.getFFolderName(),
						destFolderName });
			} else {
				// create message about successfully copying or moving the folder
				MessageUtils.addWccSuccessMessage(destFolder.getFFolderName(), "#{wccMainBean.navigateToDestination}", destFolder,
						FoldersBundle.class, messageName, new Object[] { targetFolder.getFFolderName() });
			}
		} catch (Exception e) {
			// If getUserError yields null, no message of any kind is posted for this failure.
			WccException userError = WccExceptionHandler.getUserError(e);
			if (userError != null) {
				messageName = null;
				// 11420: the operation timed out
				if (userError.getErrorNumber() == 11420) {
					// Timeouts use one key per operation whatever the folder kind, are shown as
					// information, and follow the same link or no-link rule as success.
					messageName = copyMode ? "FLD_COPY_TIMEOUT" : "FLD_MOVE_TIMEOUT";
					if (isDcsCopy && (dcsChildFolderName != null)) {
						MessageUtils.addWccInformationMessage(FoldersBundle.class, messageName, new Object[] {
								targetFolder.getFFolderName(), destFolderName });
					} else {
						MessageUtils.addWccInformationMessage(destFolder.getFFolderName(), "#{wccMainBean.navigateToDestination}",
								destFolder, FoldersBundle.class, messageName, new Object[] { targetFolder.getFFolderName() });
					}
				} else {
					// Error keys mirror the success keys. The formatted text always takes
					// destFolderName as its second argument, so for a cloud copy it names the
					// child folder.
					if (copyMode) {
						// if the folder is shortcut then display shortcut related message
						if (targetFolder.isShortcut()) {
							messageName = "SFL_COPY_COPY_ERROR";
						} else if (targetFolder.isQueryFolder()) {
							messageName = "QFL_COPY_COPY_ERROR";
						} else {
							messageName = isDcsCopy ? "DCS_FLD_COPY_COPY_ERROR" : "FLD_COPY_COPY_ERROR";
						}
					} else {
						// If the target folder is shortcut then change the message
						if (targetFolder.isShortcut()) {
							messageName = "SFL_MOVE_MOVE_ERROR";
						} else if (targetFolder.isQueryFolder()) {
							messageName = "QFL_MOVE_MOVE_ERROR";
						} else {
							messageName = "FLD_MOVE_MOVE_ERROR";
						}
					}
					// create message about error to copy/move the selected folder
					final String message = LocalizationUtils.formatMessage(FoldersBundle.class, messageName,
							new Object[] { targetFolder.getFFolderName(), destFolderName });
					MessageUtils.addWccErrorMessage(message, userError);
				}
			}
		}
	}

	/**
	 * Following requires an email address on the session user. Without one, nothing is sent to the
	 * server and an error asks for it, with a preferences link except in a bounded task flow.
	 */
	public static void followFolder(Folder folder) {
		final FolderManager fm = FolderManager.getInstance();
		try {
			String userEmail = WccSessionData.getCurrentInstance().getUser().getDEmail();

			if (userEmail != null && !userEmail.isEmpty()) {
				fm.follow(folder);
				if (!folder.isLibrary()) {
					MessageUtils.addWccSuccessMessage(folder.getFFolderName(), "#{wccMainBean.navigateToDestination}", folder,
							FoldersBundle.class, "FLD_FOLLOW_SUCCESSFUL");
				} else {
					MessageUtils.addWccSuccessMessage(folder.getFFolderName(), "#{wccMainBean.navigateToDestination}", folder,
							LibrariesBundle.class, "LIBRARY_FOLLOW_SUCCESS");
				}
			} else {
				boolean isRui = TaskFlowBean.isBoundedTaskFlow();

				if (isRui) {
					MessageUtils.addWccErrorMessage(DocumentsBundle.class, "USER_EMAIL_REQUIRED_TO_FOLLOW_RUI");
				} else {
					// The link text is formatted with the session's localization preferences,
					// unlike the other messages in this class.
					LocalizationPreferences preferences = WccContext.getWccSession().getLocalizationPreferences();
					String linkText = LocalizationUtils.formatMessage(preferences, DocumentsBundle.class, "PREFERENCES_DIALOG");

					MessageUtils.addWccErrorMessage(linkText, "#{wccMainBean.showPreferencesDialog}", null, DocumentsBundle.class,
							"USER_EMAIL_REQUIRED_TO_FOLLOW");
				}
			}
		} catch (Exception exp) {
			// Unlike createShortcut and copyOrMoveFolder, a failure message is posted even when
			// getUserError yields null, in which case no exception is attached.
			WccException wccException = null;
			final WccException userError = WccExceptionHandler.getUserError(exp);
			if (userError != null) {
				wccException = userError;
			}

			if (!folder.isLibrary()) {
				final String message = LocalizationUtils.formatMessage(FoldersBundle.class, "FLD_FOLLOW_ERROR",
						new Object[] { folder.getFFolderName() });
				MessageUtils.addWccErrorMessage(message, wccException);
			} else {
				final String message = LocalizationUtils.formatMessage(LibrariesBundle.class, "LIBRARY_FOLLOW_ERROR",
						new Object[] { folder.getFFolderName() });
				MessageUtils.addWccErrorMessage(message, userError);
			}
		}
	}

	/**
	 * Same pattern as followFolder but without the email check; library folders use the libraries
	 * bundle for both outcomes.
	 */
	public static void unfollowFolder(Folder folder) {
		final FolderManager fm = FolderManager.getInstance();
		try {
			fm.unfollow(folder);
			if (!folder.isLibrary()) {
				MessageUtils.addWccSuccessMessage(folder.getFFolderName(), "#{wccMainBean.navigateToDestination}", folder,
						FoldersBundle.class, "FLD_UNFOLLOW_SUCCESSFUL");
			} else {
				MessageUtils.addWccSuccessMessage(folder.getFFolderName(), "#{wccMainBean.navigateToDestination}", folder,
						LibrariesBundle.class, "LIBRARY_UNFOLLOW_SUCCESS");
			}

		} catch (Exception exp) {
			WccException wccException = null;
			final WccException userError = WccExceptionHandler.getUserError(exp);
			if (userError != null) {
				wccException = userError;
			}
			if (!folder.isLibrary()) {
				final String message = LocalizationUtils.formatMessage(FoldersBundle.class, "FLD_UNFOLLOW_ERROR",
						new Object[] { folder.getFFolderName() });
				MessageUtils.addWccErrorMessage(message, wccException);
			} else {
				final String message = LocalizationUtils.formatMessage(LibrariesBundle.class, "LIBRARY_UNFOLLOW_ERROR",
						new Object[] { folder.getFFolderName() });
				MessageUtils.addWccErrorMessage(message, userError);
			}
		}
	}

	/**
	 * Returns true when the name is unchanged (no update is sent) or when the update succeeds, and
	 * false only when the failure maps to a user error.
	 */
	public static boolean renameFolder(Folder folder, String newName) {
		boolean retValue = true;

		final String origFolderName = folder.getFFolderName();

		if (!origFolderName.equals(newName)) {
			// The new name is set on the object from createWritableCopy rather than on folder.
			// origFolderName is captured first so that every message can show the old name.
			Folder updatedFolder = (Folder) folder.createWritableCopy();

			final FolderManager fm = FolderManager.getInstance();
			try {
				updatedFolder.setFFolderName(newName);
				updatedFolder = fm.update(updatedFolder);
				if (!updatedFolder.isShortcut()) {
					MessageUtils.addWccSuccessMessage(FoldersBundle.class, "RENAME_FOLDER_SUCCESS_MESSAGE",
							new Object[] { origFolderName, newName });
				} else {
					MessageUtils.addWccSuccessMessage(FoldersBundle.class, "RENAME_FLD_SHORTCUT_SUCCESS",
							new Object[] { origFolderName, newName });
				}
			} catch (Exception e) {
				WccException userError = WccExceptionHandler.getUserError(e);
				if (userError != null) {
					// If update threw, updatedFolder still refers to the writable copy, so the
					// copy's shortcut flag picks the error key.
					if (!updatedFolder.isShortcut()) {
						String message = LocalizationUtils.formatMessage(FoldersBundle.class, "RENAME_FOLDER_ERROR_MESSAGE",
								new Object[] { origFolderName });
						MessageUtils.addWccErrorMessage(message, userError);
					} else {
						String message = LocalizationUtils.formatMessage(FoldersBundle.class, "RENAME_FLD_SHORTCUT_ERROR",
								new Object[] { origFolderName });
						MessageUtils.addWccErrorMessage(message, userError);
					}
					retValue = false;
				}
			}
		}
		return retValue;
	}

	/**
	 * Propagate metadata values from the folder to its contents
	 * 
	 * @param folder
	 *          Folder whose metadata is propagated
	 * @param values
	 *          Metadata values to propagate
	 * @param foldersOnly
	 *          If true, propagate to folders only
	 * @param forcePropagation
	 *          If true, force the propagation
	 * @return true if the propagation succeeded
	 */
	public static boolean propagateMetadata(Folder folder, Map<String, Serializable> values, boolean foldersOnly,
			boolean forcePropagation) {
		// Set to true only after the server call returns, so a timeout or any other failure
		// returns false.
		boolean result = false;
		final FolderManager fm = FolderManager.getInstance();
		try {
			// The site-administrator flag is looked up for this folder only in compact mode with
			// an RUI configuration present; otherwise false is passed.
			boolean compactMode = TaskFlowBean.isCompactMode();
			boolean portalSiteAdministrator = false;
			if (compactMode && TaskFlowBean.getRuiConfiguration() != null) {
				portalSiteAdministrator = TaskFlowBean.getRuiConfiguration().isPortalSiteAdministrator(folder);
			}

			fm.propagateMetadata(folder, values, foldersOnly, forcePropagation, portalSiteAdministrator);
			result = true;
			MessageUtils.addWccSuccessMessage(folder.getFFolderName(), "#{wccMainBean.navigateToDestination}", folder,
					FoldersBundle.class, "FLD_PROPAGATE_SUCCESSFUL");

		} catch (Exception exp) {
			WccException wccException = null;
			final WccException userError = WccExceptionHandler.getUserError(exp);
			if (userError != null) {
				// 11420: the operation timed out
				if (userError.getErrorNumber() == 11420) {
					// A timeout is shown as information naming the folder, not as an error, and
					// the method still returns false.
					MessageUtils.addWccInformationMessage(FoldersBundle.class, "FLD_PROPAGATE_TIMEOUT",
							new Object[] { folder.getFFolderName() });
				} else {
					String message = LocalizationUtils.formatMessage(FoldersBundle.class, "FLD_PROPAGATE_GENERAL_ERROR",
							new Object[] { folder.getFFolderName() });
					MessageUtils.addWccErrorMessage(message, userError);
				}

			}

		}
		return result;
	}

	/**
	 * Share messages carry no folder name, and the error message is posted even when getUserError
	 * yields null.
	 */
	public static void shareCloudFolder(Folder folder) {
		final FolderManager fm = FolderManager.getInstance();
		try {
			fm.shareCloudFolder(folder);
			MessageUtils.addWccSuccessMessage(FoldersBundle.class, "CFL_SHARE_SUCCESS");
		} catch (Exception exp) {
			WccException wccException = null;
			final WccException userError = WccExceptionHandler.getUserError(exp);
			if (userError != null) {
				wccException = userError;
			}
			final String message = LocalizationUtils.formatMessage(FoldersBundle.class, "CFL_SHARE_ERROR");
			MessageUtils.addWccErrorMessage(message, wccException);
		}

	}

	/**
	 * Same pattern as shareCloudFolder, using the unshare keys.
	 */
	public static void unshareCloudFolder(Folder folder) {
		final FolderManager fm = FolderManager.getInstance();
		try {
			fm.unshareCloudFolder(folder);
			MessageUtils.addWccSuccessMessage(FoldersBundle.class, "CFL_UNSHARE_SUCCESS");
		} catch (Exception exp) {
			WccException wccException = null;
			final WccException userError = WccExceptionHandler.getUserError(exp);
			if (userError != null) {
				wccException = userError;
			}
			final String message = LocalizationUtils.formatMessage(FoldersBundle.class, "CFL_UNSHARE_ERROR");
			MessageUtils.addWccErrorMessage(message, wccException);
		}

	}

}
