/*
 * Runs document, folder, shortcut, rendition and workflow operations through the DocumentManager,
 * FolderManager and WorkflowManager singletons, and turns each outcome into a localized user
 * message through MessageUtils, with text keys taken from the resource bundles. Single-item
 * methods put the manager call and its success message in one try. On failure they ask
 * WccExceptionHandler for a user error and attach it to a localized error sentence. The batch
 * methods walk their list in order and stop calling the managers after the first stopping failure
 * while still recording names; they then pick one message key by item count, item kind, search
 * mode, trash flag, cloud destination and restricted navigation. The only state the class holds is
 * the extension string cached by getCoaoSupportedExtensions, and isSearchMode reads the current
 * search state for the key choices.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.wcc.adf.model.AbstractItem;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.DocumentQuery;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.Link;
import oracle.wcc.adf.model.LocalizationPreferences;
import oracle.wcc.adf.model.Rendition;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WorkflowManager;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.vc.resource.AssetsBundle;
import oracle.wcc.adf.vc.resource.DocumentsBundle;
import oracle.wcc.adf.vc.resource.FoldersBundle;
import oracle.wcc.adf.vc.resource.MainBundle;
import oracle.wcc.adf.vc.resource.WorkflowBundle;
import oracle.wcc.adf.vc.search.SearchBarBean;
import oracle.wcc.adf.vc.search.SearchBean;
import oracle.wcc.adf.vc.util.MessageUtils;

/**
 * Static helper class containing methods for operations involving documents,
 * folders and workflow items. Each operation reports its result to the user
 * as a success, warning or error message.
 */
public class DocumentOperationHelper {

    /**
     * Checks out the specified revision.
     * @param revision The revision to check out.
     * @param verifyLatestRevision Passed to the document manager to control the check against the latest revision.
     */
    public static final void checkOut(Revision revision, boolean verifyLatestRevision) {
        // The manager call and the success message share one try, so the success message is added
        // only when checkOut returns without throwing. Any exception, not only WccException, ends
        // up in the error branch.
        try {
            // verifyLatestRevision is handed through unchanged; what it checks is decided by the
            // document manager, not here.
            DocumentManager.getInstance().checkOut(revision, verifyLatestRevision);
            MessageUtils.addWccSuccessMessage(DocumentsBundle.class, "DOC_CHECKOUT_SUCCESSFUL",
                                              new Object[]{revision.getDisplayName()});

        } catch (Exception exp) {
            // wccException starts as null and is replaced only when WccExceptionHandler extracts a
            // user error. The error message below is posted in every case, with the user error
            // attached when there is one.
            WccException wccException = null;
            WccException userError = WccExceptionHandler.getUserError(exp);
            if (userError != null) {
                wccException = userError;
            }
            // The sentence is built from the revision's display name, not from the exception, so
            // the same localized text appears whatever the cause of the failure.
            String msg =
                LocalizationUtils.formatMessage(DocumentsBundle.class, "DOC_CHECKOUT_ERROR",
                                                new Object[]{revision.getDisplayName()});
            MessageUtils.addWccErrorMessage(msg, wccException);
        }
    }

    /**
     * Undoes the checked out state of the specified revision.
     * @param revision The revision to remove from checked out status.
     * @param verifyLatestRevision Passed to the document manager to control the check against the latest revision.
     */
    public static final void undoCheckout(Revision revision, boolean verifyLatestRevision) {
        // Follows the same pattern as checkOut: a failure in the undo call, or in adding its
        // success message, reports DOC_UNDO_CHECKOUT_ERROR with the display name.
        try {
            DocumentManager.getInstance().undoCheckout(revision, verifyLatestRevision);
            MessageUtils.addWccSuccessMessage(DocumentsBundle.class, "DOC_UNDO_CHECKOUT_SUCCESSFUL",
                                              new Object[]{revision.getDisplayName()});
        } catch (Exception exp) {
            WccException wccException = null;
            // A null user error leaves wccException null, and the plain localized sentence is
            // posted without detail.
            WccException userError = WccExceptionHandler.getUserError(exp);
            if (userError != null) {
                wccException = userError;
            }
            String msg =
                LocalizationUtils.formatMessage(DocumentsBundle.class, "DOC_UNDO_CHECKOUT_ERROR",
                                                new Object[]{revision.getDisplayName()});
            MessageUtils.addWccErrorMessage(msg, wccException);

        }
    }

    /**
     * Deletes the specified documents.
     * @param moveToTrash If set to <code>true</code>, the links are moved to the trash.
     * @param links The list of links to delete.
     */
    public static final void deleteDocuments(boolean moveToTrash, List<Link> links) {
        // itemNames receives exactly one name per link in list order, whether the link was
        // deleted, failed or skipped. Its positions therefore line up with the positions in links
        // and with exceptionIndex.
        List<String> itemNames = new ArrayList<String>(links.size());
        // -1 means no failure so far. Once set, it holds the index of the failing link and
        // switches off every later delete call, while the loop keeps running so that the remaining
        // names are still recorded.
        int exceptionIndex = -1;
        // Holds the user error of the failure for the final error message. It stays null when the
        // handler finds none.
        WccException wccException = null;
        // The localized trash label is formatted once up front because several trash branches need
        // it, either as a navigation label or as an extra message argument.
        String trash = LocalizationUtils.formatMessage(MainBundle.class, "TRASH", new Object[0]);

        for (Link link : links) {
            try {
                // do not process anything after one of the items fails
                if (exceptionIndex == -1) {
                    // Shortcuts are deleted as links, and other links are deleted through their
                    // revision. The extra true argument is passed only on the revision path.
                    if (link.isShortcut()) {
                        DocumentManager.getInstance().delete(moveToTrash, link);

                    } else {
                        DocumentManager.getInstance().delete(moveToTrash, true, link.getRevision());
                    }
                }
                // This runs for deleted links and for links skipped after a failure, which is how
                // unprocessed links still get their names. A link whose delete throws never
                // reaches here and is named in the catch instead, so each link is named once.
                if (link.isShortcut()) {
                    itemNames.add(link.getFFileName());

                } else {
                    itemNames.add(link.getRevision().getDOriginalName());
                }
            } catch (Exception exp) {
                // When the handler returns null, wccException keeps its current value. Because
                // nothing is deleted after the first failure, that value is still null.
                WccException userError = WccExceptionHandler.getUserError(exp);
                if (userError != null) {
                    // keep the user error to display it with the item list
                    wccException = userError;
                }
                // remember the failed item; the following items are not processed
                if (link.isShortcut()) {
                    itemNames.add(link.getFFileName());
                } else {
                    itemNames.add(link.getRevision().getDOriginalName());
                }
                // indexOf returns the first element equal to this link, so if the same link
                // appears twice the index points at the earlier copy. Example: links [A, B, C]
                // where B throws give itemNames [A, B, C] and exceptionIndex 1, and C is named but
                // never deleted.
                exceptionIndex = links.indexOf(link);
            }
        }
        if (exceptionIndex == -1) {
            // message representation logic
            if (links.size() == 1) {
                if (links.get(0).isShortcut()) {
                    if (moveToTrash) {
                        // outside restricted navigation the trash label is clickable
                        if (TaskFlowBean.isRestrictNavigationOn()) {
                            // With restricted navigation on, the trash label becomes the second
                            // message argument, so the same key is formatted with two values here
                            // and with one value in the navigable variant.
                            MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                              "SHORTCUT_SINGLE_TRASH_DELETE_SUCCESS",
                                                              new Object[]{ links.get(0).getFFileName(), trash });
                        } else {
                            // The trash label is passed with the navigateToTrash expression and a
                            // null navigation object, so the trash is offered as a place to go;
                            // the file name is the only message argument.
                            MessageUtils.addWccSuccessMessage(trash,
                                                              "#{wccMainBean.navigateToTrash}", null,
                                                              DocumentsBundle.class,
                                                              "SHORTCUT_SINGLE_TRASH_DELETE_SUCCESS",
                                                              new Object[]{ links.get(0).getFFileName() });
                        }
                    } else {
                        // A permanent delete has no trash to point to, so neither the label nor
                        // the navigation expression is passed.
                        MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                          "SHORTCUT_SINGLE_DELETE_SUCCESS",
                                                          new Object[]{ links.get(0).getFFileName() });
                    }
                } else {
                    // Document deletes use keys with the _SEARCH suffix when the current query
                    // searches descendants. The shortcut branch just above makes no such
                    // distinction.
                    if (isSearchMode()) {
                        if (moveToTrash) {
                            if (TaskFlowBean.isRestrictNavigationOn()) {
                                MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                                  "REVISION_SINGLE_TRASH_DELETE_SUCCESS_SEARCH",
                                                                  new Object[]{ links.get(0).getRevision().getDOriginalName(), trash });
                            } else {
                                MessageUtils.addWccSuccessMessage(trash,
                                                                  "#{wccMainBean.navigateToTrash}", null,
                                                                  DocumentsBundle.class,
                                                                  "REVISION_SINGLE_TRASH_DELETE_SUCCESS_SEARCH",
                                                                  new Object[]{ links.get(0).getRevision().getDOriginalName() });
                            }
                        } else {
                            MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                              "REVISION_SINGLE_DELETE_SUCCESS_SEARCH",
                                                              new Object[]{ links.get(0).getRevision().getDOriginalName() });
                        }
                    } else {
                        // Outside search mode, the same trash and restricted-navigation choices
                        // are made with the keys that lack the _SEARCH suffix.
                        if (moveToTrash) {
                            if (TaskFlowBean.isRestrictNavigationOn()) {
                                MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                                  "REVISION_SINGLE_TRASH_DELETE_SUCCESS",
                                                                  new Object[]{ links.get(0).getRevision().getDOriginalName(), trash });
                            } else {
                                MessageUtils.addWccSuccessMessage(trash,
                                                                  "#{wccMainBean.navigateToTrash}", null,
                                                                  DocumentsBundle.class,
                                                                  "REVISION_SINGLE_TRASH_DELETE_SUCCESS",
                                                                  new Object[]{ links.get(0).getRevision().getDOriginalName() });
                            }
                        } else {
                            MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                              "REVISION_SINGLE_DELETE_SUCCESS",
                                                              new Object[]{ links.get(0).getRevision().getDOriginalName() });
                        }
                    }
                }
            } else {
                // Both flags start true and each link clears one of them, so after the loop they
                // describe the selection as only documents, only shortcuts, or mixed. With an
                // empty list neither flag is cleared, none of the branches below matches, and no
                // message is posted.
                boolean areAllDocuments = true;
                boolean areAllShortcuts = true;
                // These per-kind counters are used only by the mixed-selection messages, which
                // report their sum; that sum always equals links.size().
                int nDocuments = 0;
                int nShortcuts = 0;
                for (Link link : links) {
                    if (link.isShortcut()) {
                        areAllDocuments = false;
                        nShortcuts++;
                    } else {
                        areAllShortcuts = false;
                        nDocuments++;
                    }
                }
                // Mixed selection gets one message for both kinds, with the total as the argument.
                // Example: 2 documents and 1 shortcut give nDocuments 2 and nShortcuts 1, so the
                // argument is 3.
                if (areAllDocuments == false && areAllShortcuts == false) {
                    // mixed selection of shortcuts and documents
                    if (moveToTrash) {
                        if (TaskFlowBean.isRestrictNavigationMode()) {
                            MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                              "REVISION_SHORTCUT_TRASH_DELETE_SUCCESS",
                                                              new Object[]{ nDocuments + nShortcuts, trash });
                        } else {
                            MessageUtils.addWccSuccessMessage(trash,
                                                              "#{wccMainBean.navigateToTrash}",
                                                              null, DocumentsBundle.class,
                                                              "REVISION_SHORTCUT_TRASH_DELETE_SUCCESS",
                                                              new Object[]{ nDocuments +
                                                                            nShortcuts });
                        }
                    } else {
                        MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                          "REVISION_SHORTCUT_DELETE_SUCCESS",
                                                          new Object[]{ nDocuments + nShortcuts });
                    }
                } else {
                    // Only documents: the count is links.size(), and search mode again selects the
                    // _SEARCH keys.
                    if (areAllDocuments == true && areAllShortcuts == false) {
                        if (isSearchMode()) {
                            // multiple selection of documents in search mode
                            if (moveToTrash) {
                                if (TaskFlowBean.isRestrictNavigationOn()) {
                                    MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                                      "REVISION_TRASH_DELETE_SUCCESS_SEARCH",
                                                                      new Object[]{ links.size(), trash });
                                } else {
                                    MessageUtils.addWccSuccessMessage(trash,
                                                                      "#{wccMainBean.navigateToTrash}",
                                                                      null,
                                                                      DocumentsBundle.class,
                                                                      "REVISION_TRASH_DELETE_SUCCESS_SEARCH",
                                                                      new Object[]{ links.size() });
                                }
                            } else {
                                MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                                  "REVISION_DELETE_SUCCESS_SEARCH",
                                                                  new Object[]{ links.size() });
                            }
                        } else {
                            // multiple selection of documents in normal mode
                            if (moveToTrash) {
                                if (TaskFlowBean.isRestrictNavigationOn()) {
                                    MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                                      "REVISION_TRASH_DELETE_SUCCESS",
                                                                      new Object[]{ links.size(), trash });
                                } else {
                                    MessageUtils.addWccSuccessMessage(trash,
                                                                      "#{wccMainBean.navigateToTrash}",
                                                                      null,
                                                                      DocumentsBundle.class,
                                                                      "REVISION_TRASH_DELETE_SUCCESS",
                                                                      new Object[]{ links.size() });
                                }
                            } else {
                                MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                                  "REVISION_DELETE_SUCCESS",
                                                                  new Object[]{ links.size() });
                            }
                        }
                    } else if (areAllDocuments == false && areAllShortcuts == true) {

                        //multiple selection of shortcuts
                        if (moveToTrash) {
                            // A selection of only shortcuts sent to the trash reuses the
                            // REVISION_TRASH_DELETE_SUCCESS key of the document case. A permanent
                            // delete of shortcuts uses SHORTCUT_DELETE_SUCCESS instead.
                            if (TaskFlowBean.isRestrictNavigationOn()) {
                                MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                                  "REVISION_TRASH_DELETE_SUCCESS",
                                                                  new Object[]{ links.size(), trash });
                            } else {
                                MessageUtils.addWccSuccessMessage(trash,
                                                                  "#{wccMainBean.navigateToTrash}",
                                                                  null,
                                                                  DocumentsBundle.class,
                                                                  "REVISION_TRASH_DELETE_SUCCESS",
                                                                  new Object[]{ links.size() });
                            }
                        } else {
                            MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                              "SHORTCUT_DELETE_SUCCESS",
                                                              new Object[]{ links.size() });
                        }
                    }
                }
            }
        } else {
            // exception index has value
            if (links.size() == 1) {
                // A single failed link gets an error sentence naming it, with the user error
                // attached if one was found. No per-item list is built for one item.
                if (links.get(0).isShortcut()) {
                    String msg =
                        LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                        "SHORTCUT_SINGLE_DELETE_ERROR",
                                                        new Object[]{ links.get(0).getFFileName() });
                    MessageUtils.addWccErrorMessage(msg, wccException);

                } else {
                    String msg =
                        LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                        "REVISION_SINGLE_DELETE_ERROR",
                                                        new Object[]{ links.get(0).getRevision().getDOriginalName() });
                    MessageUtils.addWccErrorMessage(msg, wccException);
                }
            } else {
                // With several links, one warning sentence is posted together with all names. The
                // success, error and unprocessed status labels are formatted here and passed along
                // with the list.
                String msg =
                    LocalizationUtils.formatMessage(DocumentsBundle.class, "REVISION_DELETE_WARNING",
                                                    new Object[0]);
                String detailSuccessMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_SUCCESS_STATUS", new Object[0]);
                String detailErrorMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_ERROR_STATUS", new Object[0]);
                String detailStoppedMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_UNPROCESSED_STATUS",
                                                    new Object[0]);
                // exceptionIndex is the failing entry's position in itemNames, which holds every
                // link's name in order. Entries before it were deleted and entries after it were
                // never passed to the manager.
                MessageUtils.addWccErrorMessage(msg, itemNames, wccException, exceptionIndex, detailSuccessMessage,
                                                detailErrorMessage, detailStoppedMessage);
            }
        }
    }

    /**
     * Unfiles the revision from the folder owning the revision (that is, the owner link of the revision).
     * @param revision The revision to unfile.
     */
    public static void unfile(Revision revision) {
        // The manager is obtained outside the try, so any exception from getInstance goes to the
        // caller instead of becoming a message.
        DocumentManager dm = DocumentManager.getInstance();

        try {
            // unfile receives the revision as passed in. Unlike the copy and move paths, it does
            // not reload the revision to find its owner link first.
            dm.unfile(revision);
            // The search-mode check runs after unfile has returned and only picks between the two
            // success keys.
            if (isSearchMode()) {
                MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                  "DOCUMENT_UNFILE_SUCCESS_SEARCH",
                                                  new Object[]{ revision.getDisplayName() });
            } else {
                MessageUtils.addWccSuccessMessage(DocumentsBundle.class, "DOCUMENT_UNFILE_SUCCESS",
                                                  new Object[]{ revision.getDisplayName() });
            }
        } catch (Exception exp) {
            WccException wccException = null;
            WccException userError = WccExceptionHandler.getUserError(exp);
            if (userError != null) {
                wccException = userError;
            }
            // The failure sentence names the revision by display name, as the success sentences
            // do.
            String msg =
                LocalizationUtils.formatMessage(DocumentsBundle.class, "DOCUMENT_UNFILE_ERROR",
                                                new Object[]{ revision.getDisplayName() });
            MessageUtils.addWccErrorMessage(msg, wccException);
        }
    }

    /* Cached value returned by getCoaoSupportedExtensions(): the extensions of
     documents that can be viewed in CoAO and should be displayed as links. */
    private static String m_CoaoSupportedExtensions = null;

    /**
     * Returns the list of extensions of documents displayed as hyperlinks in the Content Server instance.
     * @return The list of extensions that support CoAO viewing.
     */
    public static final String getCoaoSupportedExtensions() {
        // The instance is needed only to read the environment key events when nothing is cached
        // yet. Passing null leaves the choice of instance to WccContext.
        WccInstance wccInstance = WccContext.getWccInstance(null);

        // The static cache is shared by all callers of the class. Once a non-empty value is
        // stored, it is returned without reading the configuration again, so later configuration
        // changes are not picked up.
        if (m_CoaoSupportedExtensions == null) {
            // Check WCC env_keyEvents for the supported extension list
            Map<String, String> envKeyEvents =
                ConfigurationManager.getInstance().getEnvironmentKeyEvents(wccInstance);
            // Only the coaoShowLinkExtensions entry is read. get is called on the returned map
            // directly, so that map must not be null.
            String env_Value = envKeyEvents.get("coaoShowLinkExtensions");
            // A missing or empty entry leaves the cache null, so this call returns null and the
            // next call reads the configuration again.
            if (env_Value != null && env_Value.length() > 0) {
                // cache the configured extensions
                m_CoaoSupportedExtensions = env_Value;
            }
        }
        return m_CoaoSupportedExtensions;
    }

    /**
     * Updates the specified revision and returns the updated revision.
     *
     * @param currRevision The revision to update.
     * @param propagationType 1: update, 2: update with inhibited propagation, 3: both
     * @return revision with the updated property values
     */
    public static final Revision updateRevision(Revision currRevision, int propagationType) {
        // newRevId starts as the input, so the caller gets back the revision it passed in whenever
        // no update call completes.
        Revision newRevId = currRevision;
        try {
            // propagationType selects the calls: 1 runs update only, 2 runs
            // updateInhibitPropagation only, and 3 runs both in that order.
            if (propagationType == 1 || propagationType == 3) {
                newRevId = DocumentManager.getInstance().update(currRevision);
            }
            if (propagationType == 2 || propagationType == 3) {
                // For type 3, the inhibited update receives the revision returned by update, not
                // currRevision, so it works on the updated result. For type 2, newRevId is still
                // currRevision here.
                newRevId = DocumentManager.getInstance().updateInhibitPropagation(newRevId);
            }
            // The message labels come from currRevision, the object passed in, not from the
            // revision the updates returned.
            MessageUtils.addWccSuccessMessage(DocumentsBundle.class, "REV_UPDATE_SUCCESSFUL",
                                              new Object[]{
                                                           currRevision.getDRevLabel(),
                                                           currRevision.getDisplayName() });

        } catch (WccException wcce) {
            // Only WccException is handled here; any other exception from the managers or from
            // message building propagates to the caller.
            String msg =
                LocalizationUtils.formatMessage(DocumentsBundle.class, "REV_UPDATE_ERROR",
                                                new Object[]{
                                                             currRevision.getDRevLabel(),
                                                             currRevision.getDisplayName() });
            MessageUtils.addWccErrorMessage(msg, wcce);
        }

        // After a failure this is currRevision if update threw. For type 3 it is update's result
        // if only the inhibited step threw.
        return newRevId;
    }

    /**
     * Creates a shortcut in a destination folder for the specified revision.
     * @param revision The revision to create a shortcut for.
     * @param destinationFolder The destination folder of the shortcut.
     * @param targetName The name of the shortcut.
     */
    public static void createShortcut(Revision revision, Folder destinationFolder,
                                      String targetName) {
        // These asserts run only when assertions are enabled. Without them, a null argument causes
        // a NullPointerException inside the try, which the catch receives like any other failure.
        assert revision != null;
        assert destinationFolder != null;
        assert targetName != null;

        try {
            DocumentManager dm = DocumentManager.getInstance();

            String wccInstanceName = revision.getWccInstanceName();
            // The new Link is typed "soft", tied to the revision and its instance name, named
            // targetName, and parented under the destination folder's GUID. create is what sends
            // it to the manager.
            Link shortcut = new Link();
            shortcut.setWccInstanceName(wccInstanceName);
            shortcut.setRevision(revision);
            shortcut.setFFileName(targetName);
            shortcut.setFFileType("soft");
            shortcut.setFParentGUID(destinationFolder.getFFolderGUID());
            dm.create(shortcut);

            // The message offers the destination folder's name with the navigateToDestination
            // expression of wccDocumentsBean, passing the folder itself as the navigation object.
            // The other navigable messages in this class use wccMainBean.
            MessageUtils.addWccSuccessMessage(destinationFolder.getFFolderName(),
                                              "#{wccDocumentsBean.navigateToDestination}",
                                              destinationFolder, DocumentsBundle.class,
                                              "SHORTCUT_CREATE_SUCCESS",
                                              new Object[]{ revision.getDisplayName() });
        }
        catch (Exception e) {
            // An error message is posted only when the handler finds a user error. Any other
            // failure ends the method with no message.
            WccException userError = WccExceptionHandler.getUserError(e);
            if (userError != null) {
                String msg =
                    LocalizationUtils.formatMessage(DocumentsBundle.class, "SHORTCUT_CREATE_FAILURE",
                                                    new Object[]{ revision.getDisplayName() });
                MessageUtils.addWccErrorMessage(msg, userError);
            }
        }
    }

    /**
     * Copies or moves documents and shortcuts to a given destination folder.
     * @param links A list of Link model objects to copy or move.
     * @param destinationFolder The destination folder.
     * @param dcsChildFolderGUID The GUID of the DCS child folder, if any.
     * @param dcsChildFolderName The name of the DCS child folder, if any.
     * @param isCopyMode If <code>true</code>, the items are copied; otherwise they are moved.
     * @param copyConflictResolution How name conflicts are handled when copying.
     */
    public static void copyOrMoveDocuments(List<Link> links, Folder destinationFolder,
                                           String dcsChildFolderGUID, String dcsChildFolderName,
                                           boolean isCopyMode, DocumentManager.CopyNameConflictResolution copyConflictResolution) {
        // With assertions disabled, an empty list passes through: the loop does nothing, both
        // links and itemsNotMoved have size 0, and the "none copied" or "none moved" warning is
        // posted.
        assert destinationFolder != null;
        assert links.size() > 0;

        // itemNames receives names only while no failure has occurred: each copied or moved link
        // plus the failing one. Later links are neither processed nor named.
        List<String> itemNames = new ArrayList<String>(links.size());
        // itemsNotMoved collects documents whose reloaded revision has no owner link. They are
        // never passed to the manager.
        List<String> itemsNotMoved = new ArrayList<String>(links.size());
        int exceptionIndex = -1;
        WccException wccException = null;
        DocumentManager dm = DocumentManager.getInstance();

        for (Link link : links) {
            try {
                // do not process anything after one of the items fails
                if (exceptionIndex == -1) {
                    if (link.isShortcut()) {
                        if (isCopyMode) {
                            // A shortcut is copied or moved as itself. copy also takes the DCS
                            // child folder GUID and the conflict rule, while move takes only the
                            // destination.
                            dm.copy(link, destinationFolder, dcsChildFolderGUID,
                                    copyConflictResolution);
                        } else {
                            dm.move(link, destinationFolder);
                        }
                        itemNames.add(link.getFFileName());
                    } else {
                        // reload the revision to get its current owner link
                        Revision theRev = dm.findByDID(link.getWccInstanceName(), link.getRevision().getDID());
                        // The owner link of the freshly loaded revision is what gets copied or
                        // moved, not the selected link. A document without an owner link is only
                        // set aside and affects the final counts and warnings.
                        Link ownerLink = theRev.getOwnerLink();
                        if (ownerLink != null) {
                            if (isCopyMode) {
                                dm.copy(ownerLink, destinationFolder, dcsChildFolderGUID,
                                        copyConflictResolution);
                            } else {
                                dm.move(ownerLink, destinationFolder);
                            }
                            // The recorded name comes from the selected link's revision, not from
                            // the reloaded one.
                            itemNames.add(link.getRevision().getDOriginalName());
                        } else {
                            itemsNotMoved.add(link.getRevision().getDOriginalName());
                        }
                    }
                }
            } catch (Exception exp) {
                // A user error is kept for the message, while the failing link is named and
                // exceptionIndex is set even when the handler returns null.
                WccException userError = WccExceptionHandler.getUserError(exp);
                if (userError != null) {
                    wccException = userError;
                }
                if (link.isShortcut()) {
                    itemNames.add(link.getFFileName());
                } else {
                    itemNames.add(link.getRevision().getDOriginalName());
                }
                // Example: links [A, B, C] where B fails give itemNames [A, B] and exceptionIndex
                // 1. C is never processed and never named.
                exceptionIndex = itemNames.size() - 1;
            }
        }

        // isDcsCopy needs both copy mode and a cloud destination, so a move into a cloud folder
        // uses the plain move keys.
        boolean isDcsCopy = isCopyMode && destinationFolder.isCloudFolder();
        // Messages name the DCS child folder when one is given, otherwise the destination folder.
        // Example: dcsChildFolderName "Reports" makes destFolderName "Reports"; null makes it the
        // folder's getFFolderName.
        String destFolderName =
            (dcsChildFolderName == null) ? destinationFolder.getFFolderName() : dcsChildFolderName;
        // check if the operation worked normally
        if (exceptionIndex == -1) {
            // none of the documents had an owner link, so nothing was copied or moved
            if (links.size() == itemsNotMoved.size()) {
                // This warning fires only when every link was a document without an owner link, so
                // nothing reached the manager. A mix of owner-less documents and processed items
                // falls through to the success branches.
                if (isCopyMode) {
                    MessageUtils.addWccWarningMessage(DocumentsBundle.class,
                                                      isDcsCopy ? "DCS_COPY_DOC_NONE_COPIED" :
                                                      "COPY_DOC_NONE_COPIED", new Object[]{
                                                                                           destFolderName });
                } else {
                    MessageUtils.addWccWarningMessage(DocumentsBundle.class, "MOVE_DOC_NONE_MOVED",
                                                      new Object[]{ destFolderName });
                }
            }
            // if there is only one item to process, use the string for a single item
            else if (links.size() == 1) {
                String key = null;
                String itemN = "";
                //copy mode
                if (isCopyMode) {
                    // For one item, copy picks the DCS or plain single-success key, and move picks
                    // the search or plain key.
                    key = (isDcsCopy) ? "DCS_COPY_DOC_SINGLE_SUCCESS" : "COPY_DOC_SINGLE_SUCCESS";
                } else {
                    // move mode
                    if (isSearchMode()) {
                        key = "MOVE_DOC_SINGLE_SUCCESS_SEARCH";
                    } else {
                        key = "MOVE_DOC_SINGLE_SUCCESS";
                    }
                }
                // The item name follows the same rule as in the delete messages: file name for
                // shortcuts, getDOriginalName for documents.
                if (links.get(0).isShortcut()) {
                    itemN = links.get(0).getFFileName();
                } else {
                    itemN = links.get(0).getRevision().getDOriginalName();
                }
                // copy to DCS subfolder
                if (isDcsCopy && (dcsChildFolderName != null)) {
                    // A copy into a DCS child folder passes that child folder's name as a second
                    // argument and offers no navigation. Every other case links to the destination
                    // folder instead.
                    MessageUtils.addWccSuccessMessage(DocumentsBundle.class, key, new Object[]{
                                                                                               itemN,
                                                                                               destFolderName });
                    // copy or move to folder
                } else {
                    MessageUtils.addWccSuccessMessage(destinationFolder.getFFolderName(),
                                                      "#{wccMainBean.navigateToDestination}",
                                                      destinationFolder, DocumentsBundle.class, key,
                                                      new Object[]{ itemN });
                }

            } else {
                // more than one item
                String key = null;
                // With several items, the count argument is itemNames.size(), which leaves out
                // documents without an owner link. Example: 4 links, one of which has no owner
                // link, give a count of 3.
                if (isCopyMode) {
                    key = (isDcsCopy) ? "DCS_COPY_DOC_SUCCESS" : "COPY_DOC_SUCCESS";
                } else {
                    if (isSearchMode()) {
                        key = "MOVE_DOC_SUCCESS_SEARCH";
                    } else {
                        key = "MOVE_DOC_SUCCESS";
                    }
                }
                // copy to DCS subfolder
                if (isDcsCopy && (dcsChildFolderName != null)) {
                    MessageUtils.addWccSuccessMessage(DocumentsBundle.class, key, new Object[]{
                                                                                               itemNames.size(),
                                                                                               destFolderName });
                    // copy or move to folder
                } else {
                    MessageUtils.addWccSuccessMessage(destinationFolder.getFFolderName(),
                                                      "#{wccMainBean.navigateToDestination}",
                                                      destinationFolder, DocumentsBundle.class, key,
                                                      new Object[]{ itemNames.size() });
                }
            }
        }
        // exception index has value, one of the items failed to process
        else {
            // process success and failure lists
            if (links.size() == 1) {
                // there is only one item to process
                // we display a message using single item string and exception component
                String key = null;
                // With one link, that link is the item that failed. Its name and destFolderName go
                // into the error sentence.
                String itemN =
                    (links.get(0).isShortcut()) ? links.get(0).getFFileName() : links.get(0).getRevision().getDOriginalName();
                // copy mode
                if (isCopyMode) {
                    key = (isDcsCopy) ? "DCS_COPY_DOC_SINGLE_ERROR" : "COPY_DOC_SINGLE_ERROR";
                } else {
                    // Moves have a single error key, with no search or DCS variant.
                    key = "MOVE_DOC_SINGLE_ERROR";
                }
                String msg =
                    LocalizationUtils.formatMessage(DocumentsBundle.class, key,
                                                    new Object[]{ itemN, destFolderName });
                MessageUtils.addWccErrorMessage(msg, wccException);
            } else {
                // more than one item, we add the names in the multiple detail list, since there could be many items
                String key = null;
                if (isCopyMode) {
                    key = (isDcsCopy) ? "DCS_COPY_DOC_WARNING" : "COPY_DOC_WARNING";
                } else {
                    key = "MOVE_DOC_WARNING";
                }
                // The warning names only the destination. The items themselves go into the detail
                // list passed below.
                String msg =
                    LocalizationUtils.formatMessage(DocumentsBundle.class, key, new Object[]{
                                                                                             destFolderName });

                String detailSuccessMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_SUCCESS_STATUS", new Object[0]);
                String detailErrorMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_ERROR_STATUS", new Object[0]);
                String detailStoppedMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_UNPROCESSED_STATUS",
                                                    new Object[0]);
                // if there were items not moved before the exception happened,
                // add them to the multi item detail list
                if (itemsNotMoved.size() > 0) {
                    // Owner-less documents collected before the failure are appended at the end of
                    // itemNames, after the failing item's name.
                    itemNames.addAll(itemsNotMoved);
                }

                // The list, the index of the failed link and the three status labels are passed
                // together with the warning and the user error.
                MessageUtils.addWccErrorMessage(msg, itemNames, wccException, exceptionIndex, detailSuccessMessage,
                                                detailErrorMessage, detailStoppedMessage);
            }
        }
    }

    /**
     * Files the revision into the specified folder by creating an owner link.
     * @param revision The revision to file to the specified folder.
     * @param target The target folder for the filing operation. 
     */
    public static void file(Revision revision, Folder target) {
        DocumentManager dm = DocumentManager.getInstance();

        try {
            // The owner link carries only the revision, the target folder's GUID and the type
            // "owner". Unlike createShortcut, it sets no instance name and no file name.
            Link ownerLink = new Link();
            ownerLink.setRevision(revision);
            ownerLink.setFParentGUID(target.getFFolderGUID());
            ownerLink.setFFileType("owner");

            dm.create(ownerLink);

            // On success, the target folder's name is offered with the navigateToDestination
            // expression, and the folder is the navigation object.
            MessageUtils.addWccSuccessMessage(target.getFFolderName(),
                                              "#{wccMainBean.navigateToDestination}", target,
                                              DocumentsBundle.class,
                                              "FILE_DOC_FILED_SUCCESSFULLY",
                                              new Object[]{ revision.getDisplayName() });

        } catch (Exception exp) {
            WccException wccException = null;
            WccException userError = WccExceptionHandler.getUserError(exp);
            if (userError != null) {
                wccException = userError;
            }
            String msg =
                LocalizationUtils.formatMessage(DocumentsBundle.class, "FILE_DOC_FILE_ERROR",
                                                new Object[]{ revision.getDisplayName() });
            MessageUtils.addWccErrorMessage(msg, wccException);
        }
    }

    /**
     * Renames a document name or a shortcut name.
     * @param link The link whose name is to be renamed.
     * @param newName The new full name of the link (in case the file extension is included in the name).
     * @param extension The file extension of the link (if the file extension is not included in the new name).
     */
    public static void rename(Link link, String newName, String extension) {
        DocumentManager dm = DocumentManager.getInstance();
        // The current name is captured before any update, so the messages can show both the old
        // and the new name.
        String oldFullname =
            link.isShortcut() ? link.getFFileName() : link.getRevision().getDOriginalName();

        // if extension is not null, it must be concatenated to the document name
        // otherwise newName contains the full name
        String fullname = (extension == null) ? newName : newName + extension;
        // We only update the name if it's different than current one
        if (!oldFullname.equals(fullname)) {
            // Nothing is sent and no message is posted when the combined name equals the old one.
            // extension is appended exactly as given: "report" with ".pdf" gives "report.pdf",
            // while a null extension makes newName the full name.
            try {
                if (link.isShortcut()) {
                    // The new name is set on the object returned by createWritableCopy, not on the
                    // passed link, and that object is what update receives.
                    Link linkToUpdate = (Link) link.createWritableCopy();
                    linkToUpdate.setFFileName(fullname);
                    dm.update(linkToUpdate);
                } else {
                    // reload the revision before updating its name
                    Revision theRev =
                        dm.findByDID(link.getWccInstanceName(), link.getRevision().getDID());

                    // For documents, the revision is first reloaded by instance name and DID, and
                    // the name change goes through a writable copy of that fresh revision.
                    Revision revToUpdate = (Revision) theRev.createWritableCopy();
                    revToUpdate.setDOriginalName(fullname);
                    dm.update(revToUpdate);


                }
                // Shortcuts have one success key, and documents pick the search or plain variant.
                // Both take the old and new names as arguments.
                if (link.isShortcut()) {
                    MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                      "RENAME_SHORTCUT_SUCCESS",
                                                      new Object[]{ oldFullname, fullname });
                } else {
                    if (isSearchMode()) {
                        MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                          "DOC_RENAME_SUCCESS_SEARCH",
                                                          new Object[]{ oldFullname, fullname });
                    } else {
                        MessageUtils.addWccSuccessMessage(DocumentsBundle.class, "DOC_RENAME_SUCCESS",
                                                          new Object[]{ oldFullname, fullname });
                    }
                }
            }
            // add a localized error message, with the user error if there is one
            catch (Exception exp) {
                WccException wccException = null;
                WccException userError = WccExceptionHandler.getUserError(exp);
                if (userError != null) {
                    wccException = userError;
                }
                // The error sentences carry only oldFullname, never the requested name.
                if (link.isShortcut()) {
                    String msg =
                        LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                        "RENAME_SHORTCUT_ERROR",
                                                        new Object[]{ oldFullname });
                    MessageUtils.addWccErrorMessage(msg, wccException);
                } else {
                    String msg =
                        LocalizationUtils.formatMessage(DocumentsBundle.class, "DOC_RENAME_ERROR",
                                                        new Object[]{ oldFullname });
                    MessageUtils.addWccErrorMessage(msg, wccException);
                }
            }
        }
    }

    /**
     * Makes the current user follow the specified document.
     * @param revision The revision to monitor modifications.
     * @param showLinkOnError The boolean flag that determines whether to display a link to the Preferences Dialog if the user email address is missing. 
     */
    public static void followDocument(Revision revision, boolean showLinkOnError) {
        try {
            // The email is read from the session user before following. A null or empty address
            // skips the follow call and posts an error explaining that an email is required.
            String email = WccSessionData.getCurrentInstance().getUser().getDEmail();
            if (email == null || email.isEmpty()) {
                // user must enter an email address to be able to receive notification
                // in RUI we do not display a link to the preferences dialog
                boolean isRui = TaskFlowBean.isBoundedTaskFlow();
                if (isRui) {
                    MessageUtils.addWccErrorMessage(DocumentsBundle.class,
                                                    "USER_EMAIL_REQUIRED_TO_FOLLOW_RUI",
                                                    new Object[0]);
                } else {
                    // The localization preferences are used only to format the link text, so they
                    // are fetched only outside the RUI case.
                    LocalizationPreferences prefsBean =
                        WccContext.getWccSession().getLocalizationPreferences();
                    if (showLinkOnError) {
                        String preferencesTextLink =
                            LocalizationUtils.formatMessage(prefsBean, DocumentsBundle.class,
                                                            "PREFERENCES_DIALOG", new Object[0]);
                        // The formatted preferences text is offered with the showPreferencesDialog
                        // expression, so the error points to the place where the email can be
                        // entered. The key itself takes no arguments.
                        MessageUtils.addWccErrorMessage(preferencesTextLink,
                                                        "#{wccMainBean.showPreferencesDialog}",
                                                        null, DocumentsBundle.class,
                                                        "USER_EMAIL_REQUIRED_TO_FOLLOW",
                                                        new Object[0]);
                    } else {
                        // When the caller asks for no link, a separate key is used whose message
                        // needs no dialog link.
                        MessageUtils.addWccErrorMessage(DocumentsBundle.class,
                                                        "USER_EMAIL_REQUIRED_TO_FOLLOW2",
                                                        new Object[0]);
                    }
                }
            } else {
                // follow runs only when an email address is present, and its success message sits
                // in the same try.
                DocumentManager.getInstance().follow(revision);
                MessageUtils.addWccSuccessMessage(DocumentsBundle.class, "DOC_FOLLOW_SUCCESSFUL",
                                                  new Object[]{ revision.getDisplayName() });
            }

        } catch (Exception exp) {
            // Exceptions from reading the session, the user or the email also land here and are
            // reported as a failure to follow the revision.
            WccException wccException = null;
            WccException userError = WccExceptionHandler.getUserError(exp);
            if (userError != null) {
                wccException = userError;
            }
            String msg =
                LocalizationUtils.formatMessage(DocumentsBundle.class, "DOC_FOLLOW_ERROR",
                                                new Object[]{ revision.getDisplayName() });
            MessageUtils.addWccErrorMessage(msg, wccException);
        }
    }

    /**
     * Unsubscribes the currently logged in user from document modifications (unfollow).
     * @param revision The revision to remove from the Follow list of documents to monitor.
     */
    public static void unfollowDocument(Revision revision) {
        try {
            // No email check comes before unfollow; the same catch pattern as the follow case
            // reports failures.
            DocumentManager.getInstance().unfollow(revision);
            MessageUtils.addWccSuccessMessage(DocumentsBundle.class, "DOC_UNFOLLOW_SUCCESSFUL",
                                              new Object[]{ revision.getDisplayName() });

        } catch (Exception exp) {
            WccException wccException = null;
            WccException userError = WccExceptionHandler.getUserError(exp);
            if (userError != null) {
                wccException = userError;
            }
            String msg =
                LocalizationUtils.formatMessage(DocumentsBundle.class, "DOC_UNFOLLOW_ERROR",
                                                new Object[]{ revision.getDisplayName() });
            MessageUtils.addWccErrorMessage(msg, wccException);
        }
    }

    /**
     * Approves a revision in a workflow.
     * @param revision The revision to approve.
     * @see #signAndApproveDocument(Revision, Map)
     */
    public static void approveDocument(Revision revision) {
        try {
            // Workflow results use WorkflowBundle keys. As in createShortcut, an error is posted
            // only when a user error is found.
            WorkflowManager.getInstance().approve(revision);
            MessageUtils.addWccSuccessMessage(WorkflowBundle.class, "WORKFLOW_APPROVE_SUCCESS", new Object[]{ revision.getDisplayName() });

        } catch (Exception e) {
            WccException wcc = WccExceptionHandler.getUserError(e);
            if (wcc != null) {
                String msg = LocalizationUtils.formatMessage(WorkflowBundle.class, "WORKFLOW_APPROVE_ERROR",  new Object[]{ revision.getDisplayName() });
                MessageUtils.addWccErrorMessage(msg, wcc);
            }
        }
    }

    /**
     * Approves a revision in a workflow, attaching e-signature details.
     * @param revision The revision to approve.
     * @param statusMetadata The e-signature details.
     * @return True if the revision was successfully signed and approved.
     * @see #approveDocument(Revision)
     */
    public static boolean signAndApproveDocument(Revision revision,
                                                 Map<String, Serializable> statusMetadata) {
        // status becomes true only after both signAndApprove and the success message complete. A
        // failure without a user error also returns false, but posts no message.
        boolean status = false;

        try {
            // statusMetadata is passed to the workflow manager as given.
            WorkflowManager.getInstance().signAndApprove(revision, statusMetadata);
            MessageUtils.addWccSuccessMessage(WorkflowBundle.class, "WORKFLOW_APPROVE_SUCCESS",
                                              new Object[]{ revision.getDisplayName() });
            status = true;

        } catch (Exception e) {
            WccException wcc = WccExceptionHandler.getUserError(e);
            if (wcc != null) {
                String msg =
                    LocalizationUtils.formatMessage(WorkflowBundle.class, "WORKFLOW_APPROVE_ERROR",
                                                    new Object[]{ revision.getDisplayName() });
                MessageUtils.addWccErrorMessage(msg, wcc);
            }
        }

        return status;
    }

    /**
     * Rejects the specified revision in a workflow.
     * @param revision The revision to reject.
     * @param message The reject message.
     */
    public static void rejectDocument(Revision revision, String message) {
        try {
            // The reject message is passed to the workflow manager as given.
            WorkflowManager.getInstance().reject(revision, message);
            MessageUtils.addWccSuccessMessage(WorkflowBundle.class, "WORKFLOW_REJECT_SUCCESS", new Object[]{ revision.getDisplayName() });

        } catch (Exception e) {
            WccException wcc = WccExceptionHandler.getUserError(e);
            if (wcc != null) {
                String msg = LocalizationUtils.formatMessage(WorkflowBundle.class, "WORKFLOW_REJECT_ERROR",  new Object[]{ revision.getDisplayName() });
                MessageUtils.addWccErrorMessage(msg, wcc);
            }
        }
    }

    /**
     * Removes the specified revision from a workflow.
     * @param revision The revision to remove.
     */
    public static void removeDocumentFromAssignments(Revision revision) {
        try {
            // Removal goes through removeFromWorkflowQueue and reports with the WORKFLOW_REMOVE
            // keys.
            WorkflowManager.getInstance().removeFromWorkflowQueue(revision);
            MessageUtils.addWccSuccessMessage(WorkflowBundle.class, "WORKFLOW_REMOVE_SUCCESS", new Object[]{ revision.getDisplayName() });

        } catch (Exception e) {
            WccException wcc = WccExceptionHandler.getUserError(e);
            if (wcc != null) {
                String msg = LocalizationUtils.formatMessage(WorkflowBundle.class, "WORKFLOW_REMOVE_ERROR",  new Object[]{ revision.getDisplayName() });
                MessageUtils.addWccErrorMessage(msg, wcc);
            }
        }
    }

    /**
     * Moves folders/documents to a given destination folder.
     * @param items A list of AbstractItem model objects including Folder and Link objects (for moving folders and documents).
     * @param destinationFolder The target folder to move to.
     */
    public static void moveMultiItems(List<AbstractItem> items, Folder destinationFolder) {
        // With assertions disabled, an empty list makes both items and itemsNotMoved size 0, so
        // the "none moved" warning is posted.
        assert destinationFolder != null;
        assert items.size() > 0;

        // Every item gets exactly one name here, whether it was moved, failed, timed out or
        // skipped, so positions in itemNames match positions in items.
        List<String> itemNames = new ArrayList<String>(items.size());
        List<String> itemsNotMoved = new ArrayList<String>(items.size());
        // Names of items whose error number is 11420. These names are also in itemNames, and such
        // errors do not stop the loop.
        List<String> timedOutItemNames = new ArrayList<String>();
        int exceptionIndex = -1;
        WccException wccException = null;
        // lk and fd hold the current item cast to its type. Anything that is not a Link is cast to
        // Folder, so the list may hold only these two kinds.
        Link lk = null;
        Folder fd = null;

        for (AbstractItem ai : items) {
            try {
                // do not process anything after one of the items fails
                if (ai instanceof Link) {
                    lk = (Link) ai;
                    if (exceptionIndex == -1) {
                        if (lk.isShortcut()) {
                            // A shortcut moves as itself. A document moves through the owner link
                            // of its reloaded revision, as in copyOrMoveDocuments.
                            DocumentManager.getInstance().move(lk, destinationFolder);
                        } else {
                            // reload the revision to get its current owner link
                            Revision theRev =
                                DocumentManager.getInstance().findByDID(lk.getWccInstanceName(),
                                                                        lk.getRevision().getDID());
                            Link ownerLink = theRev.getOwnerLink();
                            if (ownerLink != null) {
                                DocumentManager.getInstance().move(ownerLink, destinationFolder);
                            } else {
                                // A document without an owner link is still named in itemNames
                                // just below, so its name appears in both lists.
                                itemsNotMoved.add(lk.getRevision().getDOriginalName());
                            }
                        }
                    }
                    if (lk.isShortcut()) {
                        itemNames.add(lk.getFFileName());
                    } else {
                        itemNames.add(lk.getRevision().getDOriginalName());
                    }
                } else {
                    fd = (Folder) ai;
                    if (exceptionIndex == -1) {
                        // Folders are moved through FolderManager rather than DocumentManager.
                        FolderManager.getInstance().move(fd, destinationFolder);
                    }
                    itemNames.add(fd.getFFolderName());
                }
            } catch (Exception exp) {
                WccException userError = WccExceptionHandler.getUserError(exp);
                // A timeout leaves exceptionIndex untouched, so later items are still moved. Any
                // other failure stops further moves.
                boolean checkTimeOutError = false;
                if (userError != null && userError.getErrorNumber() == 11420) {
                    // error 11420 is treated as a timeout
                    checkTimeOutError = true;
                } else {
                    // keep the user error to display it with the item list
                    wccException = userError;
                    // Example: items [F1, D2, F3] where D2 fails with another error give
                    // exceptionIndex 1 and itemNames [F1, D2, F3], and F3 is named but not
                    // moved. Had D2 timed out, F3 would still be moved and D2 would also be in
                    // timedOutItemNames.
                    exceptionIndex = items.indexOf(ai); // the following items are not processed
                }

                // record the item name; timed out items are also listed separately
                String itemName = null;
                if (ai instanceof Link) {
                    lk = (Link) ai;
                    if (lk.isShortcut()) {
                        itemName = lk.getFFileName();
                    } else {
                        itemName = lk.getRevision().getDOriginalName();
                    }
                } else {
                    fd = (Folder) ai;
                    itemName = fd.getFFolderName();
                }
                // The failing item is named here because the name add in the try comes after the
                // call that threw.
                itemNames.add(itemName);
                if (checkTimeOutError) {
                    timedOutItemNames.add(itemName);
                }
            }
        }

        String key = null;
        String msg = null;

        // check if the operation worked normally
        if (exceptionIndex == -1) {
            // none of the items could be moved
            if (items.size() == itemsNotMoved.size()) {
                // The warning needs every item to be a document without an owner link. Folders and
                // shortcuts never enter itemsNotMoved, so any of them in the list rules it out.
                MessageUtils.addWccWarningMessage(DocumentsBundle.class,
                                                  "MOVE_MULTI_ITEMS_NONE_MOVED", new Object[]{
                                                                                              destinationFolder.getFFolderName() });
            }
            // if there is only one item to process, use the string for a single item
            else if (items.size() == 1) {
                // A single moved link uses the same search or plain key as copyOrMoveDocuments in
                // move mode.
                if (items.get(0) instanceof Link) {
                    Link lk1 = (Link) items.get(0);
                    String itemN = "";
                    // move mode
                    if (isSearchMode()) {
                        key = "MOVE_DOC_SINGLE_SUCCESS_SEARCH";
                    } else {
                        key = "MOVE_DOC_SINGLE_SUCCESS";
                    }
                    if (lk1.isShortcut()) {
                        itemN = lk1.getFFileName();
                    } else {
                        itemN = lk1.getRevision().getDOriginalName();
                    }
                    MessageUtils.addWccSuccessMessage(destinationFolder.getFFolderName(),
                                                      "#{wccMainBean.navigateToDestination}",
                                                      destinationFolder, DocumentsBundle.class, key,
                                                      new Object[]{ itemN });

                } else {
                    Folder fd1 = (Folder) items.get(0);
                    // Folder messages come from FoldersBundle. The SFL, QFL or FLD key is chosen
                    // by checking isShortcut first, then isQueryFolder, and otherwise using the
                    // plain folder key.
                    if (fd1.isShortcut()) {
                        key = "SFL_MOVE_MOVED_SUCCESSFULLY";
                    } else if (fd1.isQueryFolder()) {
                        key = "QFL_MOVE_MOVED_SUCCESSFULLY";
                    } else {
                        key = "FLD_MOVE_MOVED_SUCCESSFULLY";
                    }
                    MessageUtils.addWccSuccessMessage(destinationFolder.getFFolderName(),
                                                      "#{wccMainBean.navigateToDestination}",
                                                      destinationFolder, FoldersBundle.class, key,
                                                      new Object[]{ fd1.getFFolderName() });
                }

            } else {
                // more than one item, we add the names in the multiple detail list, since there could be many items
                // to process and display them in a list
                if (isSearchMode()) {
                    // If any item timed out, the key switches to its _WITH_TIMEOUT variant, in
                    // search mode and otherwise alike.
                    key =
                            timedOutItemNames.size() > 0 ? "MOVE_MULTI_ITEMS_SUCCESS_WITH_TIMEOUT_SEARCH" :
                            "MOVE_MULTI_ITEMS_SUCCESS_SEARCH";
                } else {
                    key =
                            timedOutItemNames.size() > 0 ? "MOVE_MULTI_ITEMS_SUCCESS_WITH_TIMEOUT" :
                            "MOVE_MULTI_ITEMS_SUCCESS";

                }
                // Only the success and timed-out labels are needed, because no item hit a stopping
                // error.
                String detailSuccessMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_SUCCESS_STATUS",
                                                    new Object[0]);
                String detailTimedOutMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_TIMEDOUT_STATUS",
                                                    new Object[0]);

                // Both name lists are passed with the message. The count is itemNames.size(),
                // which includes timed-out items and owner-less documents. Example: 5 items with 1
                // timed out give a count of 5 and one entry in timedOutItemNames.
                MessageUtils.addWccSuccessMessage(itemNames, timedOutItemNames,
                                                  detailSuccessMessage, detailTimedOutMessage,
                                                  destinationFolder.getFFolderName(),
                                                  "#{wccMainBean.navigateToDestination}",
                                                  destinationFolder, DocumentsBundle.class, key,
                                                  new Object[]{ itemNames.size() });
            }

        }

        // exception index has value, one of the items failed to process
        else {
            // process success and failure lists
            if (items.size() == 1) {
                // there is only one item to process
                // we display a message using single item string and exception component
                if (items.get(0) instanceof Link) {
                    // A single failed link uses MOVE_DOC_SINGLE_ERROR with no search variant,
                    // naming the item and the destination folder.
                    Link lk1 = (Link) items.get(0);
                    String itemN = "";
                    if (lk1.isShortcut()) {
                        itemN = lk1.getFFileName();
                    } else {
                        itemN = lk1.getRevision().getDOriginalName();
                    }
                    msg =
                            LocalizationUtils.formatMessage(DocumentsBundle.class, "MOVE_DOC_SINGLE_ERROR",
                                                            new Object[]{
                                                                         itemN,
                                                                         destinationFolder.getFFolderName() });

                    MessageUtils.addWccErrorMessage(msg, wccException);
                } else {
                    // A single failed folder picks its error key by the same shortcut, query and
                    // plain order used for success.
                    Folder fd1 = (Folder) items.get(0);
                    if (fd1.isShortcut()) {
                        key = "SFL_MOVE_MOVE_ERROR";
                    } else if (fd1.isQueryFolder()) {
                        key = "QFL_MOVE_MOVE_ERROR";
                    } else {
                        key = "FLD_MOVE_MOVE_ERROR";
                    }
                    msg =
                            LocalizationUtils.formatMessage(FoldersBundle.class, key, new Object[]{
                                                                                                   fd1.getFFolderName(),
                                                                                                   destinationFolder.getFFolderName() });
                    MessageUtils.addWccErrorMessage(msg, wccException);
                }
            } else {
                // more than one item, we add the names in the multiple detail list, since there could be many items
                msg =
                        LocalizationUtils.formatMessage(DocumentsBundle.class, "MOVE_MULTI_ITEMS_WARNING",
                                                        new Object[]{
                                                                     destinationFolder.getFFolderName() });
                // With several items, the warning comes with four status labels: success, timed
                // out, error and unprocessed.
                String detailSuccessMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_SUCCESS_STATUS",
                                                    new Object[0]);
                String detailTimedOutMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_TIMEDOUT_STATUS",
                                                    new Object[0]);
                String detailErrorMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_ERROR_STATUS",
                                                    new Object[0]);
                String detailStoppedMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_UNPROCESSED_STATUS",
                                                    new Object[0]);

                // Unlike deleteDocuments, the timed-out names and their label are passed next to
                // the success, error and unprocessed labels.
                MessageUtils.addWccErrorMessage(msg, itemNames, timedOutItemNames, wccException, exceptionIndex, detailSuccessMessage,
                                                detailTimedOutMessage, detailErrorMessage, detailStoppedMessage);

            }
        }
    }

    /**
     * Copies multiple items, including documents, folders and soft folders, to a given destination folder.
     * @param items A list of AbstractItem model objects including Folder and Link objects (for copying folders and documents).
     * @param destinationFolder The destination folder to copy to.
     * @param dcsChildFolderGUID The GUID of the DCS child folder if the destination folder is associated with a DCS Site.
     * @param dcsChildFolderName The DCS child folder name if the destination folder is associated with a DCS Site.
     * @param copyConflictResolution How name conflicts in the destination folder are handled.
     */
    public static void copyMultiItems(List<AbstractItem> items, Folder destinationFolder,
                                      String dcsChildFolderGUID, String dcsChildFolderName,
                                      DocumentManager.CopyNameConflictResolution copyConflictResolution) {
        // With assertions disabled, an empty list makes both items and itemsNotCopied size 0, so
        // the "none copied" warning is posted.
        assert destinationFolder != null;
        assert items.size() > 0;

        //success includes both success and success with timeout lists
        List<String> itemNames = new ArrayList<String>(items.size());
        // itemsNotCopied only collects documents without an owner link, and itemNames still
        // receives their names.
        List<String> itemsNotCopied = new ArrayList<String>(items.size());
        List<String> timedOutItemNames = new ArrayList<String>(items.size());
        int exceptionIndex = -1;
        WccException wccException = null;
        Link lk = null;
        Folder fd = null;

        DocumentManager dm = DocumentManager.getInstance();

        for (AbstractItem ai : items) {
            try {
                // do not process anything after one of the items fails
                if (ai instanceof Link) {
                    lk = (Link) ai;
                    if (exceptionIndex == -1) {
                        if (lk.isShortcut()) {
                            // Shortcuts are copied as themselves with the DCS child folder GUID
                            // and the conflict rule. Documents are copied through the owner link
                            // of their reloaded revision.
                            dm.copy(lk, destinationFolder, dcsChildFolderGUID,
                                    copyConflictResolution);
                        } else {
                            // reload the revision to get its current owner link
                            Revision theRev = dm.findByDID(lk.getWccInstanceName(), lk.getRevision().getDID());
                            Link ownerLink = theRev.getOwnerLink();
                            if (ownerLink != null) {
                                dm.copy(ownerLink, destinationFolder, dcsChildFolderGUID,
                                        copyConflictResolution);
                            } else {
                                itemsNotCopied.add(lk.getRevision().getDOriginalName());
                            }
                        }
                    }
                    if (lk.isShortcut()) {
                        itemNames.add(lk.getFFileName());
                    } else {
                        itemNames.add(lk.getRevision().getDOriginalName());
                    }
                } else {

                    fd = (Folder) ai;
                    if (exceptionIndex == -1) {
                        // FolderManager has its own conflict enum, so the document setting is
                        // mapped: ResolveDuplicates stays ResolveDuplicates, and anything else,
                        // including null, becomes FailDuplicates. equals is called on the
                        // constant, so a null setting does not throw.
                        FolderManager.getInstance().copy(fd, destinationFolder,
                                                         dcsChildFolderGUID, (DocumentManager.CopyNameConflictResolution.ResolveDuplicates.equals(copyConflictResolution) ? FolderManager.CopyNameConflictResolution.ResolveDuplicates : FolderManager.CopyNameConflictResolution.FailDuplicates));

                    }
                    // Folder names are recorded whether the copy ran or was skipped after a
                    // failure, keeping one name per item.
                    itemNames.add(fd.getFFolderName());
                }

            } catch (Exception exp) {
                WccException userError = WccExceptionHandler.getUserError(exp);
                // error 11420 is treated as a timeout
                boolean checkTimeOutError = false;
                if (userError != null && userError.getErrorNumber() == 11420) {
                    checkTimeOutError = true;
                } else {
                    // keep the user error to display it with the item list
                    wccException = userError;
                    // Only errors other than a timeout set exceptionIndex, which stops the
                    // copy calls for the remaining items.
                    exceptionIndex = items.indexOf(ai); // the following items are not processed
                }

                // record the item name; timed out items are also listed separately
                String itemName = null;
                if (ai instanceof Link) {
                    lk = (Link) ai;
                    if (lk.isShortcut()) {
                        itemName = lk.getFFileName();
                    } else {
                        itemName = lk.getRevision().getDOriginalName();
                    }
                } else {
                    fd = (Folder) ai;
                    itemName = fd.getFFolderName();
                }
                // Each failing item is named once. A timed-out item is additionally listed in
                // timedOutItemNames.
                itemNames.add(itemName);
                if (checkTimeOutError) {
                    timedOutItemNames.add(itemName);
                }
            }
        }

        String key = null;
        String msg = null;

        // Unlike copyOrMoveDocuments, isDcsCopy depends only on the destination being a cloud
        // folder, because this method only copies.
        boolean isDcsCopy = destinationFolder.isCloudFolder();
        String destFolderName =
            (dcsChildFolderName == null) ? destinationFolder.getFFolderName() : dcsChildFolderName;
        // check if the operation worked normally
        if (exceptionIndex == -1) {
            // none of the items could be copied
            if (items.size() == itemsNotCopied.size()) {
                // When every item was an owner-less document, the warning picks the DCS or plain
                // key and names destFolderName.
                MessageUtils.addWccWarningMessage(DocumentsBundle.class,
                                                  isDcsCopy ? "DCS_COPY_MULTI_ITEMS_NONE_COPIED" :
                                                  "COPY_MULTI_ITEMS_NONE_COPIED",
                                                  new Object[]{ destFolderName });
            }
            // if there is only one item to process, use the string for a single item
            else if (items.size() == 1) {
                if (items.get(0) instanceof Link) {
                    Link lk1 = (Link) items.get(0);
                    String itemN = "";

                    // A single copied link uses the DCS or plain single-success key, and is named
                    // by file name or getDOriginalName.
                    key = (isDcsCopy) ? "DCS_COPY_DOC_SINGLE_SUCCESS" : "COPY_DOC_SINGLE_SUCCESS";

                    if (lk1.isShortcut()) {
                        itemN = lk1.getFFileName();
                    } else {
                        itemN = lk1.getRevision().getDOriginalName();
                    }
                    // copy to DCS subfolder
                    if (isDcsCopy && (dcsChildFolderName != null)) {
                        MessageUtils.addWccSuccessMessage(DocumentsBundle.class, key, new Object[]{
                                                                                                   itemN,
                                                                                                   destFolderName });
                        // copy to folder
                    } else {
                        MessageUtils.addWccSuccessMessage(destinationFolder.getFFolderName(),
                                                      "#{wccMainBean.navigateToDestination}",
                                                      destinationFolder, DocumentsBundle.class, key,
                                                      new Object[]{itemN });
                    }
                } else {
                    Folder fd1 = (Folder) items.get(0);
                    // Only regular folders have a DCS-specific key. Shortcut and query folders use
                    // the same key for any destination.
                    if (fd1.isShortcut()) {
                        key = "SFL_COPY_COPIED_SUCCESSFULLY";
                    } else if (fd1.isQueryFolder()) {
                        key = "QFL_COPY_COPIED_SUCCESSFULLY";
                    } else {
                        key =
                                isDcsCopy ? "DCS_FLD_COPY_COPIED_SUCCESSFULLY" :
                                "FLD_COPY_COPIED_SUCCESSFULLY";
                    }
                    // copy to DCS subfolder
                    if (isDcsCopy && (dcsChildFolderName != null)) {
                        // A copy into a DCS child folder passes that child folder's name with no
                        // navigation. Otherwise the destination folder is offered with
                        // navigateToDestination.
                        MessageUtils.addWccSuccessMessage(FoldersBundle.class, key, new Object[]{
                                                                                                 fd1.getFFolderName(),
                                                                                                 destFolderName });
                        // copy to folder
                    } else {
                        MessageUtils.addWccSuccessMessage(destinationFolder.getFFolderName(),
                                                      "#{wccMainBean.navigateToDestination}",
                                                      destinationFolder, FoldersBundle.class, key,
                                                      new Object[]{fd1.getFFolderName() });

                    }

                }
            } else {
                // more than one item, we add the names in the multiple detail list, since there could be many items
                // to process and display them in a list
                key =
                        timedOutItemNames.size() > 0 ? "COPY_MULTI_ITEMS_SUCCESS_WITH_TIMEOUT" :
                        isDcsCopy ? "DCS_COPY_MULTI_ITEMS_SUCCESS" :
                        "COPY_MULTI_ITEMS_SUCCESS";
                // In the key choice just above, a timeout takes precedence over the DCS choice.
                // Example: a cloud copy with one timed-out item uses
                // COPY_MULTI_ITEMS_SUCCESS_WITH_TIMEOUT, not DCS_COPY_MULTI_ITEMS_SUCCESS.
                String detailSuccessMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_SUCCESS_STATUS",
                                                    new Object[0]);
                String detailTimedOutMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_TIMEDOUT_STATUS",
                                                    new Object[0]);

                // copy to DCS subfolder
                if (isDcsCopy && (dcsChildFolderName != null)) {
                    // For a DCS child folder, the count and destFolderName are both message
                    // arguments and no navigation is offered.
                    MessageUtils.addWccSuccessMessage(itemNames, timedOutItemNames,
                                                      detailSuccessMessage,
                                                      detailTimedOutMessage,
                                                      DocumentsBundle.class, key, new Object[]{
                                                                                               itemNames.size(),
                                                                                               destFolderName });

                    // copy to folder
                } else {
                    MessageUtils.addWccSuccessMessage(itemNames, timedOutItemNames,
                                                      detailSuccessMessage,
                                                      detailTimedOutMessage,
                                                      destinationFolder.getFFolderName(),
                                                      "#{wccMainBean.navigateToDestination}",
                                                      destinationFolder, DocumentsBundle.class, key,
                                                      new Object[]{ itemNames.size() });
                }

            }

        }

        // exception index has value, one of the items failed to process
        else {
            // process success and failure lists
            if (items.size() == 1) {
                // there is only one item to process
                // we display a message using single item string and exception component
                if (items.get(0) instanceof Link) {
                    Link lk1 = (Link) items.get(0);
                    String itemN = "";
                    if (lk1.isShortcut()) {
                        itemN = lk1.getFFileName();
                    } else {
                        itemN = lk1.getRevision().getDOriginalName();
                    }
                    // A single failed link uses the DCS or plain error key with the item and
                    // destFolderName.
                    key = (isDcsCopy) ? "DCS_COPY_DOC_SINGLE_ERROR" : "COPY_DOC_SINGLE_ERROR";
                    msg =
                            LocalizationUtils.formatMessage(DocumentsBundle.class, key, new Object[]{
                                                                                                     itemN,
                                                                                                     destFolderName });
                    MessageUtils.addWccErrorMessage(msg, wccException);
                } else {
                    Folder fd1 = (Folder) items.get(0);
                    if (fd1.isShortcut()) {
                        key = "SFL_COPY_COPY_ERROR";
                    } else if (fd1.isQueryFolder()) {
                        key = "QFL_COPY_COPY_ERROR";
                    } else {
                        // As on success, only regular folders have a DCS variant of the error key.
                        key =
                                isDcsCopy ? "DCS_FLD_COPY_COPY_ERROR" :
                                "FLD_COPY_COPY_ERROR";
                    }

                    msg =
                            LocalizationUtils.formatMessage(FoldersBundle.class, key, new Object[]{
                                                                                                   fd1.getFFolderName(),
                                                                                                   destFolderName });
                    MessageUtils.addWccErrorMessage(msg, wccException);
                }
            } else {
                // more than one item, we add the names in the multiple detail list, since there could be many items
                key =
                        isDcsCopy ? "DCS_COPY_MULTI_ITEMS_WARNING" :
                        "COPY_MULTI_ITEMS_WARNING";
                // The warning names destFolderName, so a DCS child folder is shown when one was
                // given.
                msg =
                        LocalizationUtils.formatMessage(DocumentsBundle.class, key, new Object[]{
                                                                                                 destFolderName });

                String detailSuccessMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_SUCCESS_STATUS",
                                                    new Object[0]);
                String detailTimedOutMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_TIMEDOUT_STATUS",
                                                    new Object[0]);
                String detailErrorMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_ERROR_STATUS",
                                                    new Object[0]);
                String detailStoppedMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_UNPROCESSED_STATUS",
                                                    new Object[0]);

                // Everything needed to describe the batch goes in one call: all names, the
                // timed-out names, the user error, the failing index and four status labels.
                MessageUtils.addWccErrorMessage(msg, itemNames, timedOutItemNames, wccException, exceptionIndex, detailSuccessMessage,
                                                detailTimedOutMessage, detailErrorMessage, detailStoppedMessage);

            }
        }
    }


    /**
     * Deletes multiple items, including documents, links and folders.
     * @param moveToTrash If <code>true</code>, the links are moved to trash.
     * @param items A list of model objects of types <code>Folder</code>, <code>Link</code>, or both.
     */
    public static final void deleteMultiItems(boolean moveToTrash, List<AbstractItem> items) {
        // Every item gets exactly one name, whether deleted, failed, timed out or skipped, so
        // positions in itemNames match positions in items.
        List<String> itemNames = new ArrayList<String>(items.size());
        List<String> timedOutItemNames = new ArrayList<String>();
        int exceptionIndex = -1;
        WccException wccException = null;
        // lk and fd are set from the current item before any call that can throw, so the catch can
        // reuse them to name that item.
        Link lk = null;
        Folder fd = null;
        // Formatted once, because the trash branches need it either as a navigation label or as a
        // message argument.
        String trash = LocalizationUtils.formatMessage(MainBundle.class, "TRASH", new Object[0]);

        for (AbstractItem ai : items) {
            try {
                // do not process anything after one of the items fails
                if (ai instanceof Link) {
                    lk = (Link) ai;
                    if (exceptionIndex == -1) {
                        if (lk.isShortcut()) {
                            // Links are deleted as in deleteDocuments: shortcuts as links,
                            // documents through their revision with the extra true argument.
                            DocumentManager.getInstance().delete(moveToTrash, lk);

                        } else {
                            DocumentManager.getInstance().delete(moveToTrash, true, lk.getRevision());
                        }
                    }
                    if (lk.isShortcut()) {
                        itemNames.add(lk.getFFileName());

                    } else {
                        itemNames.add(lk.getRevision().getDOriginalName());
                    }
                } else {
                    fd = (Folder) ai;
                    if (exceptionIndex == -1) {
                        // FolderManager.delete receives no moveToTrash flag. For folders, the flag
                        // only affects which message keys are picked.
                        FolderManager.getInstance().delete(fd);
                    }
                    itemNames.add(fd.getFFolderName());
                }

            } catch (Exception exp) {
                // Unlike deleteDocuments, a timeout does not stop the loop. Any other failure
                // sets exceptionIndex.
                WccException userError = WccExceptionHandler.getUserError(exp);
                // error 11420 is treated as a timeout
                boolean checkTimeOutError = false;
                if (userError != null && userError.getErrorNumber() == 11420) {
                    checkTimeOutError = true;
                } else {
                    // keep the user error to display it with the item list
                    wccException = userError;
                    exceptionIndex = items.indexOf(ai); // the following items are not processed
                }

                // record the item name; timed out items are also listed separately
                String itemName = null;
                if (ai instanceof Link) {
                    // lk here is the current item, because the cast in the try ran before the
                    // delete call that threw.
                    if (lk.isShortcut()) {
                        itemName = lk.getFFileName();
                    } else {
                        itemName = lk.getRevision().getDOriginalName();
                    }

                } else {
                    itemName = fd.getFFolderName();
                }
                itemNames.add(itemName);
                if (checkTimeOutError) {
                    timedOutItemNames.add(itemName);
                }
            }
        }

        String msg = null;
        String key = null;

        // check if the operation worked normally
        if (exceptionIndex == -1) {
            // The single-item success branches repeat deleteDocuments for links and add folder
            // keys that depend on the trash flag.
            if (items.size() == 1) {
                if (items.get(0) instanceof Link) {
                    Link lk1 = (Link) items.get(0);

                    if (lk1.isShortcut()) {
                        // outside restricted navigation the trash label is clickable
                        if (moveToTrash) {
                            if (TaskFlowBean.isRestrictNavigationOn()) {
                                MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                                  "SHORTCUT_SINGLE_TRASH_DELETE_SUCCESS",
                                                                  new Object[]{
                                                                               lk1.getFFileName(),
                                                                               trash });
                            } else {
                                MessageUtils.addWccSuccessMessage(trash,
                                                                  "#{wccMainBean.navigateToTrash}",
                                                                  null, DocumentsBundle.class,
                                                                  "SHORTCUT_SINGLE_TRASH_DELETE_SUCCESS",
                                                                  new Object[]{
                                                                               lk1.getFFileName() });
                            }
                        } else {
                            MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                              "SHORTCUT_SINGLE_DELETE_SUCCESS",
                                                              new Object[]{ lk1.getFFileName() });
                        }
                    } else {
                        if (isSearchMode()) {
                            if (moveToTrash) {
                                if (TaskFlowBean.isRestrictNavigationOn()) {
                                    MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                                      "REVISION_SINGLE_TRASH_DELETE_SUCCESS_SEARCH",
                                                                      new Object[]{
                                                                                   lk1.getRevision().getDOriginalName(),
                                                                                   trash });
                                } else {
                                    MessageUtils.addWccSuccessMessage(trash,
                                                                      "#{wccMainBean.navigateToTrash}",
                                                                      null, DocumentsBundle.class,
                                                                      "REVISION_SINGLE_TRASH_DELETE_SUCCESS_SEARCH",
                                                                      new Object[]{
                                                                                   lk1.getRevision().getDOriginalName() });
                                }
                            } else {
                                MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                                  "REVISION_SINGLE_DELETE_SUCCESS_SEARCH",
                                                                  new Object[]{
                                                                               lk1.getRevision().getDOriginalName() });
                            }
                        } else {
                            if (moveToTrash) {
                                if (TaskFlowBean.isRestrictNavigationOn()) {
                                    MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                                      "REVISION_SINGLE_TRASH_DELETE_SUCCESS",
                                                                      new Object[]{
                                                                                   lk1.getRevision().getDOriginalName(),
                                                                                   trash });
                                } else {
                                    MessageUtils.addWccSuccessMessage(trash,
                                                                      "#{wccMainBean.navigateToTrash}",
                                                                      null, DocumentsBundle.class,
                                                                      "REVISION_SINGLE_TRASH_DELETE_SUCCESS",
                                                                      new Object[]{
                                                                                   lk1.getRevision().getDOriginalName() });
                                }
                            } else {
                                MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                                  "REVISION_SINGLE_DELETE_SUCCESS",
                                                                  new Object[]{
                                                                               lk1.getRevision().getDOriginalName() });
                            }
                        }
                    }
                } else {
                    // The key depends on the folder kind, checked as shortcut, then query folder,
                    // then plain, and also on whether the folder went to the trash.
                    Folder fd1 = (Folder) items.get(0);
                    if (fd1.isShortcut()) {
                        key =
                                moveToTrash ? "DELETE_TRASH_FLD_SHORTCUT_SUCCESS" :
                                "DELETE_FLD_SHORTCUT_SUCCESS";
                    } else if (fd1.isQueryFolder()) {
                        key =
                                moveToTrash ? "QFL_SINGLE_TRASH_DELETE_SUCCESS" :
                                "QFL_SINGLE_DELETE_SUCCESS";
                    } else {
                        key =
                                moveToTrash ? "FOLDER_SINGLE_TRASH_DELETE_SUCCESS" :
                                "FOLDER_SINGLE_DELETE_SUCCESS";

                    }
                    // As for links, restricted navigation turns the trash label into a second
                    // argument. Otherwise the label is offered with navigateToTrash.
                    if (moveToTrash) {
                        if (TaskFlowBean.isRestrictNavigationOn()) {
                            MessageUtils.addWccSuccessMessage(FoldersBundle.class, key,
                                                              new Object[]{
                                                                           fd1.getFFolderName(),
                                                                           trash });
                        } else {
                            MessageUtils.addWccSuccessMessage(trash,
                                                              "#{wccMainBean.navigateToTrash}",
                                                              null, FoldersBundle.class, key,
                                                              new Object[]{ fd1.getFFolderName() });
                        }
                    } else {
                        MessageUtils.addWccSuccessMessage(FoldersBundle.class, key, new Object[]{
                                                                                                 fd1.getFFolderName() });
                    }


                }
            } else {
                // Both detail labels start empty and are formatted once the key is settled.
                String detailSuccessMessage = "";
                String detailTimedOutMessage = "";
                // The key comes from three yes or no choices: search mode, trash, and whether any
                // item timed out. Example: search mode, trash, one timeout gives
                // DELETE_TRASH_MULTI_ITEMS_SUCCESS_WITH_TIMEOUT_SEARCH.
                if (isSearchMode()) {
                    if (moveToTrash) {
                        if (timedOutItemNames.size() > 0)
                            key = "DELETE_TRASH_MULTI_ITEMS_SUCCESS_WITH_TIMEOUT_SEARCH";
                        else
                            key = "DELETE_TRASH_MULTI_ITEMS_SUCCESS_SEARCH";
                    } else {
                        if (timedOutItemNames.size() > 0)
                            key = "DELETE_MULTI_ITEMS_SUCCESS_WITH_TIMEOUT_SEARCH";
                        else
                            key = "DELETE_MULTI_ITEMS_SUCCESS_SEARCH";
                    }
                } else {
                    if (moveToTrash) {
                        if (timedOutItemNames.size() > 0)
                            key = "DELETE_TRASH_MULTI_ITEMS_SUCCESS_WITH_TIMEOUT";
                        else
                            key = "DELETE_TRASH_MULTI_ITEMS_SUCCESS";
                    } else {
                        if (timedOutItemNames.size() > 0)
                            key = "DELETE_MULTI_ITEMS_SUCCESS_WITH_TIMEOUT";
                        else
                            key = "DELETE_MULTI_ITEMS_SUCCESS";
                    }
                }

                detailSuccessMessage =
                        LocalizationUtils.formatMessage(DocumentsBundle.class, "BATCH_OPERATION_SUCCESS_STATUS", new Object[0]);
                detailTimedOutMessage =
                        LocalizationUtils.formatMessage(DocumentsBundle.class, "BATCH_OPERATION_TIMEDOUT_STATUS", new Object[0]);

                // The count argument is items.size(), which includes timed-out items. With
                // restricted navigation on, the trash label follows the count as a second
                // argument.
                if (moveToTrash) {
                    if (TaskFlowBean.isRestrictNavigationOn()) {
                        MessageUtils.addWccSuccessMessage(itemNames, timedOutItemNames, detailSuccessMessage, detailTimedOutMessage, DocumentsBundle.class, key, new Object[]{ items.size(), trash });
                    } else {
                        MessageUtils.addWccSuccessMessage(itemNames, timedOutItemNames, detailSuccessMessage, detailTimedOutMessage, trash, "#{wccMainBean.navigateToTrash}", null, DocumentsBundle.class, key, new Object[]{ items.size() });
                    }
                } else {
                    MessageUtils.addWccSuccessMessage(itemNames, timedOutItemNames, detailSuccessMessage, detailTimedOutMessage, DocumentsBundle.class, key, new Object[]{ items.size() });
                }
            }
        } else {
            // exception index has value
            if (items.size() == 1) {
                // Unlike deleteDocuments, the single-item error keys here also depend on
                // moveToTrash.
                if (items.get(0) instanceof Link) {
                    Link lk1 = (Link) items.get(0);
                    if (lk1.isShortcut()) {
                        key =
                                moveToTrash ? "SHORTCUT_SINGLE_TRASH_DELETE_ERROR" :
                                "SHORTCUT_SINGLE_DELETE_ERROR";
                        msg =
                                LocalizationUtils.formatMessage(DocumentsBundle.class, key, new Object[]{
                                                                                                         lk1.getFFileName() });
                    } else {
                        key =
                                moveToTrash ? "REVISION_SINGLE_TRASH_DELETE_ERROR" :
                                "REVISION_SINGLE_DELETE_ERROR";
                        msg =
                                LocalizationUtils.formatMessage(DocumentsBundle.class, key,
                                                                new Object[]{
                                                                             lk1.getRevision().getDOriginalName() });
                    }
                    MessageUtils.addWccErrorMessage(msg, wccException);
                } else {
                    // Folder error keys follow the same shortcut, query and plain order as the
                    // success keys, each with a trash variant.
                    Folder fd1 = (Folder) items.get(0);
                    if (fd1.isShortcut()) {
                        key =
                                moveToTrash ? "DELETE_TRASH_FLD_SHORTCUT_ERROR" :
                                "DELETE_FLD_SHORTCUT_ERROR";
                        msg =
                                LocalizationUtils.formatMessage(FoldersBundle.class, key, new Object[]{
                                                                                                       fd1.getFFolderName() });

                    } else if (fd1.isQueryFolder()) {
                        key =
                                moveToTrash ? "QFL_SINGLE_TRASH_DELETE_ERROR" :
                                "QFL_SINGLE_DELETE_ERROR";
                        msg =
                                LocalizationUtils.formatMessage(FoldersBundle.class, key, new Object[]{
                                                                                                       fd1.getFFolderName() });

                    } else {
                        key =
                                moveToTrash ? "FOLDER_SINGLE_TRASH_DELETE_ERROR" :
                                "FOLDER_SINGLE_DELETE_ERROR";
                        msg =
                                LocalizationUtils.formatMessage(FoldersBundle.class, key, new Object[]{
                                                                                                       fd1.getFFolderName() });
                    }
                    MessageUtils.addWccErrorMessage(msg, wccException);

                }

            } else {
                // The multi-item warning takes no arguments. Its trash variant is chosen by
                // moveToTrash.
                key =
                        moveToTrash ? "DELETE_TRASH_MULTI_ITEMS_DELETE_WARNING" :
                        "DELETE_MULTI_ITEMS_DELETE_WARNING";
                msg = LocalizationUtils.formatMessage(DocumentsBundle.class, key, new Object[0]);

                String detailSuccessMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_SUCCESS_STATUS",
                                                    new Object[0]);
                String detailTimedOutMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_TIMEDOUT_STATUS",
                                                    new Object[0]);
                String detailErrorMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_ERROR_STATUS",
                                                    new Object[0]);
                String detailStoppedMessage =
                    LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                    "BATCH_OPERATION_UNPROCESSED_STATUS",
                                                    new Object[0]);

                // The same four status labels and two name lists are passed as in the move and
                // copy batch errors.
                MessageUtils.addWccErrorMessage(msg, itemNames, timedOutItemNames, wccException, exceptionIndex, detailSuccessMessage,
                                                detailTimedOutMessage, detailErrorMessage, detailStoppedMessage);
            }
        }
    }


    /**
     * Resubmits the specified revision for conversion.
     * @param revision The revision to resubmit.
     */
    public static void resubmitForConversion(Revision revision) {
        try {
            // The revision is passed as given, and its display name appears in both the success
            // and the error sentence.
            DocumentManager.getInstance().resubmitForConversion(revision);
            MessageUtils.addWccSuccessMessage(DocumentsBundle.class, "CONVERSION_SUBMIT_SUCCESS",
                                              new Object[]{ revision.getDisplayName() });
        } catch (Exception exp) {
            WccException wccException = null;
            WccException userError = WccExceptionHandler.getUserError(exp);
            if (userError != null) {
                wccException = userError;
            }
            // The failure sentence names the revision, and the user error is attached if the
            // handler found one.
            String msg =
                LocalizationUtils.formatMessage(DocumentsBundle.class, "CONVERSION_SUBMIT_ERROR",
                                                new Object[]{ revision.getDisplayName() });
            MessageUtils.addWccErrorMessage(msg, wccException);


        }
    }


    /**
     * Deletes the specified WebCenter Content renditions.
     * @param renditions A list of the renditions to delete.
     */
    public static final void deleteAssets(ArrayList<Rendition> renditions) {
        // The loop stops at the first rendition that throws. Renditions deleted before it stay
        // deleted, and the single error message does not say which rendition failed.
        try {
            // The assert is inside the try, but an AssertionError is an Error, not an Exception,
            // so this catch does not take it. With assertions disabled, a null list throws a
            // NullPointerException at the loop, which the catch handles.
            assert renditions != null;

            // An empty list deletes nothing and still posts the success message, which takes no
            // arguments.
            DocumentManager dm = DocumentManager.getInstance();

            for (Rendition r : renditions) {
                // Each rendition is deleted together with the revision taken from the rendition
                // itself.
                dm.deleteRendition(r.getRevision(), r);
            }
            // success message
            MessageUtils.addWccSuccessMessage(AssetsBundle.class, "DELETE_RENDITIONS_SUCCESS",
                                              new Object[]{ });
        } catch (Exception e) {
            // As with the workflow operations, an error is posted only when a user error is found.
            WccException wcc = WccExceptionHandler.getUserError(e);
            if (wcc != null) {
                String msg =
                    LocalizationUtils.formatMessage(AssetsBundle.class, "DELETE_RENDITIONS_ERROR",
                                                    new Object[]{  });
                MessageUtils.addWccErrorMessage(msg, wcc);
            }
        }
    }

    /**
     * Returns true if the current document query searches descendants.
     * @return True if in search mode.
     */
    private static boolean isSearchMode() {
        // Reads the current SearchBean, then its search bar, then that bar's DocumentQuery. Each
        // step is dereferenced directly, so a missing bean, bar or query throws.
        SearchBean sb = SearchBean.getCurrentInstance();
        SearchBarBean sbb = sb.getSearchBarBean();
        DocumentQuery dq = sbb.getDocumentQuery();
        boolean retVal;
        // equals is called on the enum constant, so a null mode gives false rather than throwing.
        // Any mode other than SEARCH_DESCENDANTS also gives false.
        if (DocumentQuery.Mode.SEARCH_DESCENDANTS.equals(dq.getMode())) {
            retVal = true;
        } else {
            retVal = false;
        }
        return retVal;
    }
}
