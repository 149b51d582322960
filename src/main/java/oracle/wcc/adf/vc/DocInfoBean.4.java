/*
 * Backs a view-scoped JSF page that shows one document revision and runs user actions on it:
 * deleting a revision, the whole document or an attachment, toggling favourite, follow and
 * unfollow, checkout and undo checkout, and filing into a library. Every action works on
 * m_Revision. Some actions also read a value that another handler stored first: m_SelectedRevision
 * for revision delete, and m_ChosenDelAttachName, which confirmAttachmentDelete sets and
 * deleteAttachment consumes. After each backend call, confirmDocAccessIfException or
 * confirmDocAccessIfError decides whether to report the result on the page or fall back to
 * displayDocErrorPage. Successful actions recompute capabilities and queue partial refreshes of
 * the affected components.
 */
package oracle.wcc.adf.vc;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;
import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.nav.RichButton;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.wcc.adf.model.Attachment;
import oracle.wcc.adf.model.CapabilitiesManager;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.FavoriteManager;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.message.WccOutcomeMessage;
import oracle.wcc.adf.vc.resource.DocInfoBundle;
import oracle.wcc.adf.vc.resource.DocumentsBundle;
import oracle.wcc.adf.vc.resource.FavoritesBundle;
import oracle.wcc.adf.vc.resource.MainBundle;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.UrlUtils;
import org.apache.myfaces.trinidad.context.RequestContext;

/**
 * Registered under the EL name wccDocInfoBean. Being view scoped, its fields persist across
 * requests on the same view, which is why the bean and its nested class are Serializable.
 */
@ManagedBean(name = "wccDocInfoBean")
@ViewScoped
public class DocInfoBean implements Serializable {

    /**
     * Selects which revision a refresh should load. Within this code only USE_CURRENT_REVISION is
     * passed, by addDocumentToLibrary.
     */
    public enum USE_REVISION {USE_CURRENT_REVISION, USE_LATEST_RELEASED_REVISION, USE_REVISION_TIP};

    /**
     * Cleared together with m_Revision whenever a delete leaves nothing to display.
     */
    private Revision m_ReadonlyRevision = null;

    /**
     * The revision that every action operates on. It is set to null when a delete leaves no
     * revision, and deleteRevision replaces it through setRevisionByID when another revision
     * remains.
     */
    private Revision m_Revision = null;

    /**
     * Tells setToggleFavourite whether to unfavorite (true) or favorite (false). It is flipped
     * only after a call that threw no WccException.
     */
    private boolean m_IsFavoriteFlag = false;

    /**
     * The revision picked for deletion. deleteRevision does nothing while this is null and always
     * clears it in its finally block.
     */
    private Revision m_SelectedRevision = null;

    /**
     * Set true by doCheckout only when no error outcome message is registered, and set false by
     * undoCheckout under the same condition.
     */
    private boolean m_IsCheckOutIconFlag = false;

    /**
     * Holds the logged-in user after a checkout and is reset to null by a successful undo
     * checkout.
     */
    private String m_CheckOutByUserName = null;

    /**
     * deleteAttachment iterates this list whenever a name has been chosen, so it must be populated
     * before a confirmed attachment delete.
     */
    private ArrayList<SelectableAttachment> m_DisplayedAttachments = null;

    /**
     * Extension rendition name captured by confirmAttachmentDelete and matched by
     * deleteAttachment. deleteAttachment always resets it to null in its finally block.
     */
    private String m_ChosenDelAttachName;
    
    /*  set when a delete leaves no revision or document to display  */
    private boolean m_UserError = false;

    /*
     * Document can be a filed or a user's document can be non-filed.
     * Deleting a filed document moves it to the trash when the trash is enabled.
     */
    private boolean m_IsFiled = false;
    
    /**
     * Forced to false by doCheckout when the metadata update capability is lost after checkout.
     */
    private boolean m_IsMetaDataTabInEditModeFlag = false;
    
    /**
     * Maps a capability enum's toString() to whether it is granted. A missing key is treated as
     * not granted. The map is replaced through setCapabilities(calculateCapabilities()) after
     * follow, unfollow, checkout and undo checkout.
     */
    private HashMap<String, Boolean> m_Capabilities;

    /**
     * SelectableAttachment encapsulates the attachment and 
     * retains the flag that keeps track of whether the 
     * attachment checkbox is selected. 
     */
    public static class SelectableAttachment implements Serializable {

        /**
         * The wrapped attachment; it may be null only when the no-arg constructor was used.
         */
        private Attachment m_Attachment;

        /**
         * The revision the attachment belongs to; getDownloadUrl needs it alongside the attachment
         * to build the URL.
         */
        private Revision m_Revision;

        /**
         * Checkbox state bound to the UI; it starts false and changes only through setSelected.
         */
        private boolean m_Selected;

        /**
         * Leaves the attachment and revision null, so isAvailable returns false until fields are
         * filled.
         */
        public SelectableAttachment() {
        }

        /**
         * New wrappers always start unselected.
         */
        public SelectableAttachment(Attachment attachment, Revision revision) {
            m_Attachment = attachment;
            m_Revision = revision;
            m_Selected = false;
        }

        public Attachment getAttachment() {
            return m_Attachment;
        }

        public void setSelected(boolean selected) {
            m_Selected = selected;
        }

        public boolean isSelected() {
            return m_Selected;
        }

        /**
         * Short-circuits to false for a null attachment, so the attachment's own availability
         * check never sees a null.
         */
        public boolean isAvailable() {
            return m_Attachment != null
                    && m_Attachment.isAvailable();
        }

        /**
         * Combines the owning revision with the attachment, so both must be set for a usable link.
         */
        public String getDownloadUrl() {
            return UrlUtils.getAttachmentUrl(m_Revision, m_Attachment);
        }
    }

    /*
     * This method handles popup item Delete Revision.
     */
    public void deleteRevision(DialogEvent dialogEvent) {

        // Set when the access check reports a problem beyond the delete error; the finally block
        // then shows the error page instead of refreshing.
        boolean bailedOut = false;
        UIComponent component = dialogEvent.getComponent();

        // Trash is used only for filed documents when trash is enabled. For example, an unfiled
        // document with trash enabled is deleted outright.
        boolean isTrashEnabled = ElFunctions.isTrashEnabled();
        boolean moveToTrash    = m_IsFiled && isTrashEnabled;

        // check if yes button clicked or not
        // if clicked then delete revision
        if (DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome())) {
            // The hidden component it197 anchors the success and error messages. If it is not
            // found, the client id is null.
            UIComponent invisible = JsfUtils.findComponentViaParent(component, "it197");
            String messagesClientId = invisible == null ? null: invisible.getClientId();

            // selected revision to be moved to trash or deleted
            if (m_SelectedRevision != null) {
                try {
                    // Passes false as the second argument, whereas deleteDocument passes true. The
                    // returned revision is the one left to display; null means none remains.
                    Revision latestRevision = DocumentManager.getInstance().delete(moveToTrash, false, m_SelectedRevision);

                    // The localized trash label is used either as a message argument or as a link
                    // caption, depending on the navigation mode.
                    String trash = LocalizationUtils.formatMessage(MainBundle.class, "TRASH");

                    // A null result or a negative dID both skip the reload branch. Only null
                    // triggers the warning and clears the displayed revision.
                    if (latestRevision == null || latestRevision.getDID().signum() < 0) {

                        if (latestRevision == null) {
                            // Marks the view as empty, so the finally block does a full page
                            // refresh even in screen reader mode.
                            m_UserError = true;
                            String msgKey = null;
                            if (moveToTrash) {
                                // The in-place variant of the message key is chosen only inside a
                                // bounded task flow with in-place navigation.
                                msgKey = TaskFlowBean.isBoundedTaskFlow() && TaskFlowBean.isInplaceNavigation()
                                        ? "INPLACE_NAVIGATION_WARNING_MESSAGE_NO_REVISIONS_AFTER_TRASH_DELETE"
                                        : "WARNING_MESSAGE_NO_REVISIONS_AFTER_TRASH_DELETE";
                                // With restricted navigation, the trash label is passed as plain
                                // message text instead of a link.
                                if (TaskFlowBean.isRestrictNavigationOn()) {
                                    MessageUtils.addWccSuccessMessage(DocInfoBundle.class, msgKey, new Object[] {m_SelectedRevision.getDRevLabel() , m_Revision.getDisplayName(), trash});
                                } else {
                                    // Otherwise the message carries a trash-labelled action bound
                                    // to wccMainBean.navigateToTrash.
                                    MessageUtils.addWccSuccessMessage(trash, "#{wccMainBean.navigateToTrash}",
                                            null, DocInfoBundle.class, msgKey, new Object[] {m_SelectedRevision.getDRevLabel() , m_Revision.getDisplayName()});
                                }
                            } else {
                                msgKey = TaskFlowBean.isBoundedTaskFlow() && TaskFlowBean.isInplaceNavigation()
                                        ? "INPLACE_NAVIGATION_WARNING_MESSAGE_NO_REVISIONS_AFTER_DELETE"
                                        : "WARNING_MESSAGE_NO_REVISIONS_AFTER_DELETE";
                                // Without trash, no link is offered; the message only names the
                                // revision label and document.
                                MessageUtils.addWccSuccessMessage(DocInfoBundle.class, msgKey, new Object[] {m_SelectedRevision.getDRevLabel() , m_Revision.getDisplayName()});
                            }

                            // close dialog of revision history
                            RichPopup popup = (RichPopup) JsfUtils.findComponentViaParent(component, "revhist");
                            // The revision history popup is closed because no revision is left to
                            // list. The cast assumes the revhist component exists.
                            popup.cancel();
                            // The displayed revision is dropped before the finally block refreshes
                            // the page.
                            m_Revision = null;
                            m_ReadonlyRevision = null;
                        }

                    } else {
                        // refresh the revision history table
                        UIComponent revHistorytable = JsfUtils.findComponentViaParent(component, "vmrTab1");
                        // Queues the revision history table for re-rendering so the deleted row
                        // disappears.
                        AdfFacesContext.getCurrentInstance().addPartialTarget(revHistorytable);
                        // display an info message if revision is deleted successfully
                        if (moveToTrash) {
                            // Chooses the trash wording or the delete wording based on the same
                            // moveToTrash flag used for the delete call.
                            JsfUtils.addFacesSuccessMessageForComponent(
                                messagesClientId, DocumentsBundle.class, "REV_TRASH_DELETE_SUCCESS",
                                 new Object[] { m_SelectedRevision.getDRevLabel() });
                        } else {
                            JsfUtils.addFacesSuccessMessageForComponent(
                                messagesClientId, DocumentsBundle.class, "REV_DELETE_SUCCESS",
                                 new Object[] { m_SelectedRevision.getDRevLabel() });
                        }

                        // reset the displayed revision if required
                        setRevisionByID(latestRevision.getDID());
                        // setRevisionByID may leave m_Revision null, so setup and the viewer
                        // update run only when a revision was found.
                        if (m_Revision != null) {
                            // Re-initialises bean state for the newly displayed revision before
                            // the viewer is pointed at it.
                            setupRevision();

                            // update the main doc viewer
                            updateViewerDocumentRevision(m_Revision.getDID(), m_Revision.getDCreateDate().getTime());
                        }
                    }
                } catch (WccException wexp) {

                    // If confirmDocAccessIfException(m_Revision, wexp) returns true,
                    // it means no other issue was found. Therefore we can continue
                    // with displaying the error to the user.
                    if (confirmDocAccessIfException(m_Revision, wexp)) {
                        // display error message if exception occurs while deleting
                        // revision
                        String summMsg = LocalizationUtils.formatMessage(DocInfoBundle.class,
                                "REV_DELETE_FAILED_MESSAGE", new Object[] { m_SelectedRevision.getDRevLabel() });
                        // The summary names the revision label; the detail text comes from the
                        // exception.
                        JsfUtils.addFacesErrorMessageForComponent(
                            messagesClientId, summMsg, wexp.getErrorMessage());
                    } else {
                        // The access check found a deeper problem, so the user is sent to the
                        // error page instead of seeing a per-component message.
                        bailedOut = true;
                    }

                } finally {
                    // Cleared on every path so that a later dialog cannot delete a stale
                    // selection.
                    m_SelectedRevision = null;
                    if (!bailedOut) {
                        // in screen reader mode refresh the header, tabs, revision history popup and menu bar
                        if (RequestContext.getCurrentInstance().getAccessibilityMode() == RequestContext.Accessibility.SCREEN_READER && !m_UserError) {
                            // In screen reader mode, with a document still shown, only the header,
                            // tabs, popup and menu bar pl1 are refreshed.
                            refreshDocPropertiesHeaderAndTabs(component);
                            JsfUtils.refreshPopup(dialogEvent);
                            UIComponent menuBar = JsfUtils.findComponentViaParent(dialogEvent.getComponent(), "pl1");
                            AdfFacesContext.getCurrentInstance().addPartialTarget(menuBar);
                        } else {
                            // Used for all other cases, including when m_UserError is set after
                            // the last revision was removed.
                            refreshPage(component);
                        }
                    } else {
                        // Reached only when the access check failed inside the catch block.
                        displayDocErrorPage(false);
                    }
                }
            }
        }
    }

    /**
     * Deletes the whole document shown by m_Revision once the dialog returns yes. A null result
     * from DocumentManager means nothing remains, and the user is warned with trash-aware wording.
     * Any other result falls through to a plain page refresh.
     */
    public void deleteDocument(DialogEvent dialogEvent) {

        // Set only when confirmDocAccessIfException reports a deeper problem; the finally block
        // then shows the error page.
        boolean bailedOut = false;
        UIComponent component = dialogEvent.getComponent();

        // Stays null when the dialog is not confirmed; it matters only after the delete call.
        Revision latestRevision = null;

        boolean isTrashEnabled = ElFunctions.isTrashEnabled();

        // Same rule as in deleteRevision: trash is used only for a filed document with trash
        // enabled.
        boolean moveToTrash = m_IsFiled && isTrashEnabled;

        // Computed before the outcome check, so it is formatted even when the dialog is cancelled.
        String trash = LocalizationUtils.formatMessage(MainBundle.class, "TRASH");

        // check if yes was clicked if so then delete the document
        if (DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome())) {
            try {

                // Passes true as the second argument, whereas deleteRevision passes false. A null
                // result means no document is left to display.
                latestRevision = DocumentManager.getInstance().delete(moveToTrash, true, m_Revision);

                if (latestRevision == null) {
                    // Marks the view as empty so later code knows there is nothing to show.
                    m_UserError = true;
                    String msgKey = null;
                    if (moveToTrash) {
                        msgKey = TaskFlowBean.isBoundedTaskFlow() && TaskFlowBean.isInplaceNavigation()
                                ? "INPLACE_NAVIGATION_WARNING_MESSAGE_NO_DOCUMENT_AFTER_TRASH_DELETE"
                                : "WARNING_MESSAGE_NO_DOCUMENT_AFTER_TRASH_DELETE";
                        if (TaskFlowBean.isRestrictNavigationOn()) {
                            // With restricted navigation, the trash name becomes a message
                            // argument instead of a link.
                            MessageUtils.addWccSuccessMessage(DocInfoBundle.class, msgKey, new Object[] {m_Revision.getDisplayName(), trash});
                        } else {
                            // Otherwise the message includes a trash action bound to
                            // wccMainBean.navigateToTrash.
                            MessageUtils.addWccSuccessMessage(trash, "#{wccMainBean.navigateToTrash}",
                                    null, DocInfoBundle.class, msgKey, new Object[] {m_Revision.getDisplayName()});
                        }
                    } else {
                        msgKey = TaskFlowBean.isBoundedTaskFlow() && TaskFlowBean.isInplaceNavigation()
                                ? "INPLACE_NAVIGATION_WARNING_MESSAGE_NO_DOCUMENT_AFTER_DELETE"
                                : "WARNING_MESSAGE_NO_DOCUMENT_AFTER_DELETE";
                        // Without trash, the warning uses the document's display name only.
                        MessageUtils.addWccSuccessMessage(DocInfoBundle.class, msgKey, new Object[] {m_Revision.getDisplayName()});
                    }
                    // Both revision references are dropped after the display name has been used in
                    // the message.
                    m_Revision = null;
                    m_ReadonlyRevision = null;
                }

            } catch (WccException exp) {

                // If confirmDocAccessIfException(m_Revision, exp) returns true,
                // it means no other issue was found. Therefore we can continue
                // with displaying the error to the user.
                if (confirmDocAccessIfException(m_Revision, exp)) {
                    // A fixed message; the exception supplies the detail when it is added.
                    String errorMessage = LocalizationUtils.formatMessage(DocInfoBundle.class,
                            "ERROR_MESSAGE_DOCUMENT_NOT_DELETED");
                    // Passes the exception along with the text so its error detail can be
                    // reported.
                    MessageUtils.addWccErrorMessage(errorMessage, exp);
                } else {
                    bailedOut = true;
                }

            } finally {
                if (!bailedOut) {
                    // Runs after both success and a reported failure, but only when the dialog
                    // outcome was yes.
                    refreshPage(component);
                } else {
                    displayDocErrorPage(false);
                }
            }
        }
    }
    
    /* remembers the attachment chosen for deletion
     and opens the confirmation popup */
    public void confirmAttachmentDelete(ClientEvent deleteEvent) {

        UIComponent component = deleteEvent.getComponent();

        // Reads the client event parameter deleteAttachmentName, which holds the rendition name
        // matched later in deleteAttachment.
        String delAttachName = (String)deleteEvent.getParameters().get("deleteAttachmentName");
        // Stored in bean state because the actual delete happens in a later request, from the
        // dialog listener.
        m_ChosenDelAttachName = delAttachName;

        // open popup for confirmation delete Attachment
        RichPopup popup2 = (RichPopup) JsfUtils.findComponentViaParent(component, "popupConfirmDelAttach");
        RichPopup.PopupHints hints = new RichPopup.PopupHints();
        // The launch id hint records the component that raised the event as the popup's launch
        // source.
        hints.add(RichPopup.PopupHints.HintTypes.HINT_LAUNCH_ID, deleteEvent.getComponent());
        popup2.show(hints);
    }

    /**
     * Runs after the attachment confirmation dialog. On yes, it deletes the first displayed
     * attachment whose rendition name matches the chosen name, removes it from the list and
     * reports success. It always closes the popup and forgets the chosen name.
     */
    public void deleteAttachment(DialogEvent dialogEvent) {

        boolean bailedOut = false;

        try {
            // check whether user pressed on Yes button
            if (DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome()) && m_ChosenDelAttachName != null) {

                // A linear search that stops at the first match. If no name matches, nothing is
                // deleted and no message is shown.
                for (SelectableAttachment selAttach : m_DisplayedAttachments) {
                    if (m_ChosenDelAttachName.equals(selAttach.m_Attachment.getExtRenditionName())) {
                        // The backend delete runs before the local removal, so a WccException
                        // leaves the displayed list unchanged.
                        DocumentManager.getInstance().deleteAttachment(m_Revision, selAttach.getAttachment());
                        if (m_DisplayedAttachments != null) {
                            // Removing during the for-each loop is tolerated only because the
                            // break follows immediately, so the iterator is never advanced again.
                            m_DisplayedAttachments.remove(selAttach);
                        }
                        // display an info message if Attachment is deleted
                        MessageUtils.addWccSuccessMessage(DocInfoBundle.class,
                            "ATTACHMENT_DEL_SUCCESS_MESSAGE", new Object[] { m_ChosenDelAttachName } );
                        break;
                    }
                }
            }

        } catch (WccException wccEx) {
            // If confirmDocAccessIfException(m_Revision, wccEx) returns true,
            // it means no other issue was found. Therefore we can continue
            // with displaying the error to the user.
            if (confirmDocAccessIfException(m_Revision, wccEx)) {
                // The error names the chosen attachment; it is formatted before the finally block
                // clears the name.
                String errMsg =
                    LocalizationUtils.formatMessage(DocInfoBundle.class, "ATTACHMENT_DEL_ERROR_MESSAGE",
                                new Object[] { m_ChosenDelAttachName });
                MessageUtils.addWccErrorMessage(errMsg, wccEx);
            } else {
                // Signals the finally block to show the error page instead of refreshing the
                // attachment area.
                bailedOut = true;
            }
        } finally {

            UIComponent comp = null;
            UIComponent richPopup = null;

            // Assumes the dialog's direct parent is the RichPopup to close.
            richPopup = dialogEvent.getComponent().getParent();

            // close the popup
            ((RichPopup)richPopup).cancel();

            // On success, a handled error, or a cancelled dialog, the popup and the attpgl
            // container are re-rendered.
            if (!bailedOut) {
                // refresh the popup
                AdfFacesContext.getCurrentInstance().addPartialTarget(richPopup);
                // find parent first
                comp = JsfUtils.findComponentViaParent(dialogEvent.getComponent(), "attpgl");
                AdfFacesContext.getCurrentInstance().addPartialTarget(comp);
            } else {
                displayDocErrorPage(false);
            }

            // Reset on every path, so the next delete must go through confirmAttachmentDelete
            // again.
            m_ChosenDelAttachName = null;
        }
    }

    /*
     * Toggle favourite operation for the current revision of the document.
     * m_Revision - current revision of the document as loaded in the bean.
     * m_IsFavoriteFlag stores whether m_Revision is a favourite; it is flipped
     * only when the operation did not fail with an exception.
     */
    public void setToggleFavourite(ActionEvent actionEvent) {

        // Records this handler invocation with the profiler before any work starts.
        Profiler.captureEventHandler();

        // Becomes false only in the catch block. Any path that throws no WccException flips the
        // favourite flag.
        boolean toggleFavorites = true;
        boolean bailedOut = false;

        try {
            FavoriteManager favManager = FavoriteManager.getInstance();
            // The current flag selects the operation: true unfavorites, false favorites.
            if (m_IsFavoriteFlag) {
                favManager.unfavorite(m_Revision);

                // If confirmDocAccessIfError(m_Revision) returns true,
                // it means no other issue was found. Therefore we can continue
                // with displaying the message to the user.
                if (confirmDocAccessIfError(m_Revision)) {
                    MessageUtils.addWccSuccessMessage(DocInfoBundle.class, "DOC_UNMARK_FAVOURITE",
                            new Object[] {m_Revision.getDisplayName()});
                } else {
                    bailedOut = true;
                }

            } else {
                // Favorites the revision with null as the second argument.
                favManager.favorite(m_Revision, null);

                // If confirmDocAccessIfError(m_Revision) returns true,
                // it means no other issue was found. Therefore we can continue
                // with displaying the message to the user.
                if (confirmDocAccessIfError(m_Revision)) {                
                    MessageUtils.addWccSuccessMessage(DocInfoBundle.class, "DOC_MARK_FAVOURITE",
                            new Object[] {m_Revision.getDisplayName()});
                } else {
                    bailedOut = true;
                }
            }
        } catch (WccException wexp) {

            // If confirmDocAccessIfException(m_Revision, wexp) returns true,
            // it means no other issue was found. Therefore we can continue
            // with displaying the error to the user.
            if (confirmDocAccessIfException(m_Revision, wexp)) {
                // A message is shown only when the exception carries a user-level error; otherwise
                // the failure is silent.
                WccException usrError = WccExceptionHandler.getUserError(wexp);
                if (usrError != null) {
                    // The key is chosen from the flag before any toggle, so it matches the
                    // operation that failed.
                    String message = LocalizationUtils.formatMessage(FavoritesBundle.class,
                            m_IsFavoriteFlag ? "UNFAVORITE_ERROR" : "FAVORITE_ERROR",
                            new Object[] { m_Revision.getDisplayName() });
                    MessageUtils.addWccErrorMessage(message, usrError);
                }
            } else {
                // Access is lost, so the error page replaces the inline message.
                displayDocErrorPage(false);
            }
            // Prevents the flag from flipping, so it still reflects the last successful state.
            toggleFavorites = false;
        }

        if (toggleFavorites) {
            // For example, a flag of false becomes true after a successful favorite call.
            m_IsFavoriteFlag = !m_IsFavoriteFlag;
        }
    }

    /*
     * follow a document
     */
    public void followDocument(ClientEvent clientEvent) {

        // Records this handler invocation with the profiler before any work starts.
        Profiler.captureEventHandler();

        // The helper does not throw here; any problem is detected afterwards by
        // confirmDocAccessIfError.
        DocumentOperationHelper.followDocument(m_Revision, false);

        if (confirmDocAccessIfError(m_Revision)) {
            // Capabilities are recomputed because following changes which menu actions apply; the
            // menu is then re-rendered to match.
            setCapabilities(calculateCapabilities());
            refreshMoreMenuItems(clientEvent.getComponent());
        } else {
            // Error page is shown when the access check fails after the follow attempt.
            displayDocErrorPage(false);
        }
    }

    /*
     * unfollow a document
     */
    public void unfollowDocument(ClientEvent clientEvent) {

        Profiler.captureEventHandler();

        // Mirrors followDocument: errors surface through the access check, not through an
        // exception.
        DocumentOperationHelper.unfollowDocument(m_Revision);

        if (confirmDocAccessIfError(m_Revision)) {
            // Recomputed so the menu switches back to its follow option.
            setCapabilities(calculateCapabilities());
            refreshMoreMenuItems(clientEvent.getComponent());
        } else {
            displayDocErrorPage(false);
        }
    }

    /*
     * Checks out the current revision and updates the checkout state, capabilities and menus.
     */
    public void doCheckout(ClientEvent clientEvent) {

        // Records this handler invocation with the profiler before any work starts.
        Profiler.captureEventHandler();

        // Checks out m_Revision itself; undoCheckout instead targets the latest revision.
        DocumentOperationHelper.checkOut(m_Revision, false);

        // If confirmDocAccessIfError(m_Revision) returns true,
        // it means no other issue was found. Therefore we can continue
        // with updating the page.
        if (confirmDocAccessIfError(m_Revision)) {
            // Set whenever the access check passes, even when an error message was registered.
            m_CheckOutByUserName = getLoggedInUserName();
            // The checkout icon is shown only when no error outcome message is registered.
            if (!GlobalMessageBean.getCurrentInstance().isMessageRegistered(WccOutcomeMessage.MessageType.ERROR)) {
                m_IsCheckOutIconFlag = true;
            }

            // Recomputed first, because the edit button check below reads m_Capabilities.
            setCapabilities(calculateCapabilities());
            if (isMetadataTabDisplayed()) {

                // DOCTAB:editbtn is searched for relative to the event component; a missing or
                // non-button result skips the update.
                UIComponent editBtn = JsfUtils.findComponentViaParent(clientEvent.getComponent(), "DOCTAB:editbtn");
                if (editBtn != null && editBtn instanceof RichButton) {

                    // A missing key counts as false. For example, an empty map, or UPDATE_METADATA
                    // mapped to false, gives false.
                    boolean isMetadataUpdatable =
                        m_Capabilities.containsKey(CapabilitiesManager.Capability.UPDATE_METADATA.toString()) &&
                        m_Capabilities.get(CapabilitiesManager.Capability.UPDATE_METADATA.toString()).booleanValue();

                    // If the metadata can no longer be updated, leave edit mode
                    // and disable the edit button
                    if (!isMetadataUpdatable) {
                        // Leaves edit mode only when editing is no longer allowed; the button is
                        // disabled and re-rendered in the same case.
                        m_IsMetaDataTabInEditModeFlag = false;
                        ((RichButton) editBtn).setDisabled(!isMetadataUpdatable);
                        AdfFacesContext.getCurrentInstance().addPartialTarget(editBtn);
                    }
                }
            }

            // Re-rendered after the capability change so the menu entries match the new state.
            refreshMoreMenuItems(clientEvent.getComponent());

        } else {
            // Error page is shown when the access check fails after the checkout attempt.
            displayDocErrorPage(false);
        }
    }

    /*
     * Undoes the checkout of the latest revision of the document and updates
     * the checkout state, capabilities and menus.
     */
    public void undoCheckout(ClientEvent clientEvent) {
        Profiler.captureEventHandler();
        boolean bailedOut = false;
        Revision latestRevn = null;
        // Dereferences m_Revision, so a revision must be displayed before undo can run.
        List<Revision> revHistory = m_Revision.getRevisionHistory();
        try {
            // With more than one entry, the first entry is taken as the latest revision. With one
            // entry or none, m_Revision is used.
            if (revHistory != null && revHistory.size() > 1) {
                // retrieve the 1st revision in the list of revision
                // and conditionally use it in the bean.
                latestRevn = revHistory.get(0);

                // if both revisions are same then use current revision in the bean
                // else use it from the DB
                if (m_Revision.getDID().equals(latestRevn.getDID())) {
                    // Example: history [dID 12, dID 10] with m_Revision dID 12 reuses the bean's
                    // own revision object.
                    latestRevn = m_Revision;
                } else {
                    // If m_Revision were dID 10 in that history, the document is loaded by its
                    // dDocName instead.
                    latestRevn = DocumentManager.getInstance().findByDDocName(null, m_Revision.getDDocName(), false);
                }

            } else {
                latestRevn = m_Revision;
            }
            // Undoes the checkout on the chosen revision; problems surface through an exception or
            // the later access check.
            DocumentOperationHelper.undoCheckout(latestRevn, false);

        } catch (WccException wexp) {

            // If confirmDocAccessIfException(m_Revision, wexp) returns true,
            // it means no other issue was found.
            if (!confirmDocAccessIfException(m_Revision, wexp)) {
                // Sets the flag only when the access check on the exception fails; a handled
                // exception still leads to a refresh.
                bailedOut = true;
            }
        } finally {

            // If confirmDocAccessIfError(m_Revision) returns true,
            // it means no other issue was found.
            if (!confirmDocAccessIfError(m_Revision)) {
                // The error-based check runs on every path, so either check alone can route to the
                // error page.
                bailedOut = true;
            }
        }

        if (!bailedOut) {
            // Checkout state is cleared only when no error outcome message is registered.
            if (!GlobalMessageBean.getCurrentInstance().isMessageRegistered(WccOutcomeMessage.MessageType.ERROR)) {
                m_IsCheckOutIconFlag = false;
                m_CheckOutByUserName = null;
            }

            // Recomputed before the edit button check reads m_Capabilities.
            setCapabilities(calculateCapabilities());
            if (isMetadataTabDisplayed()) {

                UIComponent editBtn = JsfUtils.findComponentViaParent(clientEvent.getComponent(), "DOCTAB:editbtn");
                if (editBtn != null && editBtn instanceof RichButton) {
                    // Unlike doCheckout, the button is re-rendered and enabled or disabled in both
                    // directions, and edit mode is left unchanged.
                    AdfFacesContext.getCurrentInstance().addPartialTarget(editBtn);
                    // check the capability to update metadata
                    boolean isMetadataUpdatable =
                        m_Capabilities.containsKey(CapabilitiesManager.Capability.UPDATE_METADATA.toString()) &&
                        m_Capabilities.get(CapabilitiesManager.Capability.UPDATE_METADATA.toString()).booleanValue();

                    // disable the button if user does not have the capability
                    // to edit metadata fields
                    ((RichButton) editBtn).setDisabled(!isMetadataUpdatable);
                }
            }

            // Refreshed after the capability change so the menu entries match.
            refreshMoreMenuItems(clientEvent.getComponent());
        } else {
            // Error page is shown when either access check failed.
            displayDocErrorPage(false);
        }
    }

    /**
     * This method adds the current document to the target library.
     * 
     * 1. Find the target library; if none is selected an error is added.
     * 2. Call file operation with target library and current revision - m_Revision.
     */
    public void addDocumentToLibrary(ActionEvent actionEvent) {
        // Records this handler invocation with the profiler before any work starts.
        Profiler.captureEventHandler();

        UIComponent component = actionEvent.getComponent();
        // Reads the folder chosen in the folder list of values.
        Folder targetFolder = getFolderLovBean().getSelectedFolder();

        // With no folder chosen, an error is anchored to docAddtoLibErr and the popup stays open
        // so the user can pick one.
        if (targetFolder == null) {
            UIComponent invisible = JsfUtils.findComponentViaParent(component, "docAddtoLibErr");
            String clientId = invisible == null ? null: invisible.getClientId();
            JsfUtils.addFacesErrorMessageForComponent(
                    clientId, DocumentsBundle.class, "FILE_NO_LIBRARY_SELECTED");

        } else {

            // call file document operation
            DocumentOperationHelper.file(m_Revision, targetFolder);

            // If confirmDocAccessIfError(m_Revision) returns true,
            // it means no other issue was found. Therefore we can continue
            // with updating the page.
            if (confirmDocAccessIfError(m_Revision)) {
                // The filing message is added only when a success outcome is already registered.
                if (GlobalMessageBean.getCurrentInstance().isMessageRegistered(WccOutcomeMessage.MessageType.SUCCESS)) {
                    MessageUtils.addWccSuccessMessage(DocumentsBundle.class, "FILE_DOC_FILED_SUCCESSFULLY",
                            new Object[] {m_Revision.getDisplayName(),targetFolder.getFFolderName()});   
                }

                // Close the pop-up
                RichPopup popup = (RichPopup) JsfUtils.findComponentViaParent(component, "popupAddToLibrary");
                // Cast assumes that popupAddToLibrary exists near the event component.
                popup.cancel();
                // Closes the popup through closePopup after the direct cancel, and the popup is
                // then re-rendered.
                closePopup(actionEvent);
                AdfFacesContext.getCurrentInstance().addPartialTarget(popup);
                // Reloads the page data from the database for the current revision, so details
                // changed by filing are shown.
                refreshDocPropertiesPageFromDB(USE_REVISION.USE_CURRENT_REVISION, m_Revision, component);

            } else {
                // The popup is closed before the error page replaces the view.
                closePopup(actionEvent);
                displayDocErrorPage(false);
            }
        }
    }
    
}
