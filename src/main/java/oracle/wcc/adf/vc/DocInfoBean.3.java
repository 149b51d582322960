/*
 * A view-scoped JSF bean that backs a document-information page, handling the page's action,
 * client and popup-fetch events for the metadata and security tabs, revision history, and the
 * shortcut, library, delete and attachment popups. m_ReadonlyRevision is the source copy, and
 * every reset replaces the editable m_Revision with a fresh createWritableCopy of it. Saves and
 * restores push changes through DocumentManager or DocumentOperationHelper and then reload the
 * revision by dID. Popup fetch listeners record a selection in m_SelectedRevision, the history
 * items and the capabilities map, and later actions read that selection. Most operations then call
 * confirmDocAccessIfError, which leads either to a partial or full page refresh or to
 * displayDocErrorPage(false).
 */
package oracle.wcc.adf.vc;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;
import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.PopupFetchEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.imaging.viewer.bean.ViewerBean;
import oracle.imaging.viewer.utils.ObjectLocator;
import oracle.wcc.adf.model.Attachment;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.message.WccOutcomeMessage;
import oracle.wcc.adf.vc.resource.DocInfoBundle;
import oracle.wcc.adf.vc.resource.DocumentsBundle;
import oracle.wcc.adf.vc.upload.UploadDocument;
import oracle.wcc.adf.vc.upload.UploadHelper;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import org.apache.myfaces.trinidad.context.RequestContext;

/**
 * The bean lives in the JSF view map while the same view is posted back, so its fields carry state
 * from one event handler to the next.
 */
@ManagedBean(name = "wccDocInfoBean")
@ViewScoped
public class DocInfoBean implements Serializable {

    /**
     * Chooses which revision refreshDocPropertiesPageFromDB reloads; doRefreshDocPropertiesPage
     * picks USE_REVISION_TIP unless the event came from the clDpRef1 component.
     */
    public enum USE_REVISION {
        USE_CURRENT_REVISION, USE_LATEST_RELEASED_REVISION, USE_REVISION_TIP
    };

    /**
     * Used only for FINER messages when a component that should be partially refreshed cannot be
     * found.
     */
    private static final WccLogger s_Logger = WccLogger.getLogger();

    /**
     * holds all the capabilities corresponding to chosen action
     */
    private HashMap<BigInteger, HashMap<String, Boolean>> m_ChosenRevsCapabilitiesMap = null;

    /**
     * revision used to populated the page
     */
    private Revision m_ReadonlyRevision = null;
    /**
     * working copy of the revision displayed on the page
     */
    private Revision m_Revision = null;
    /**
     * setDocumentRenditions clears and refills this list in place, so it must already be non-null
     * when that method runs.
     */
    private ArrayList<DocumentRendition> m_DocumentRenditions;
    /**
     * Filled from m_Revision only when setRawStatus() is called, so it can lag behind a reloaded
     * revision.
     */
    private String m_RawStatus = null;
    /**
     * Each item wraps a revision with two flags: selected, for the checkbox or row selection, and
     * chosen, for the context-menu target.
     */
    private ArrayList<SelectableRevItem> m_RevisionHistory =
        null;
    /**
     * Set by popupMenuFetchListener or deleteRevPopupFetchListener, and always cleared in
     * restoreRevision's finally block.
     */
    private Revision m_SelectedRevision = null;
    /**
     * Replaced with an empty Attachment each time the add-attachment popup fetches its content.
     */
    private Attachment m_AddedAttachment;

    /**
     * Supplies the metadata Form and both the form-level and revision-level validation used by
     * saveDocMetaDataSettings.
     */
    private DynamicFormBean m_MetadataFormBean;
    /**
     * The default shortcut name, set when the shortcut popup opens and read when the dialog is
     * confirmed.
     */
    private String m_ShortcutName;

    /**
     * A new picker is created each time the shortcut popup is shown; the popup's fetch listener
     * then initializes it.
     */
    private FolderPickerBean m_ShortcutLovBean;

    /**
     * Cleared after a successful metadata save.
     */
    private boolean m_IsMetaDataTabInEditModeFlag = false;
    /**
     * Upload state for the add-attachment popup. Its token is what cancelAddAttachmentDialog
     * deletes.
     */
    private UploadDocument m_Document;

    /**
     * Capabilities of m_Revision. These are reused instead of recalculated when the menu targets
     * the current revision.
     */
    private HashMap<String, Boolean> m_Capabilities;
    /**
     * toggleSaveResetButtonOnTab receives the negation of this flag for tab 2.
     */
    private boolean m_IsSecurityTabModeEdit;
    /**
     * Passed unchanged as the second argument of every setupMetaDataTabFields call.
     */
    private boolean m_displayStandardFields;

    public void cancelAddAttachmentDialog(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        // Both checks are needed: the popup may close before any upload exists, or before the
        // upload has produced a token.
        if (null != m_Document && null != m_Document.getToken()) {
            UploadHelper.getInstance().delete(m_Document.getToken());
        }

        JsfUtils.closePopup(actionEvent);
    }

    public void addAttachmentPopupFetchListener(PopupFetchEvent popupFetchEvent) {
        Profiler.captureEventHandler();
        // Clearing the document here stops a later cancel from deleting a token left over from an
        // earlier popup session.
        m_Document = null;
        m_AddedAttachment = new Attachment();
    }

    public void resetMetaDataTab(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        // Discards edits by copying the read-only revision again. It then passes true to
        // setupMetaDataTabFields, unlike the post-save and tab-switch paths, which pass false.
        m_Revision = (Revision)m_ReadonlyRevision.createWritableCopy();
        setupMetaDataTabFields(true,m_displayStandardFields);
    }
    
    public void resetSecurityTabMetaData(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        UIComponent component = actionEvent.getComponent();
        // Recopies before rebuilding the LOVs so that they show the stored security values, not
        // the unsaved ones.
        m_Revision = (Revision)m_ReadonlyRevision.createWritableCopy();
        setupSecurityTabLovs();
        toggleSaveResetButtonOnTab(component,2,!m_IsSecurityTabModeEdit);
    }


    public void saveDocMetaDataSettings(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        boolean toggleButtons = false;
        Revision updatedRev = null;
        Form dymMetadataForm = m_MetadataFormBean.getForm();
        // A bitmask passed to updateRevision. A dirty form adds 1 and a changed
        // fInhibitPropagation adds 2, so changing both gives 3 and changing only propagation gives
        // 2.
        int dirtyFlag = 0;
        if (dymMetadataForm.isDirty()) {
            dirtyFlag++;
        }

        if (m_Revision.isDirty("fInhibitPropagation")) {
            dirtyFlag += 2; // set bit 2
        }

        // When the mask is 0, nothing is validated or sent; the user gets only the no-changes
        // information message.
        if (dirtyFlag > 0) {
            //Changes check in the form, if there wont be any then we dont need to update.
            if (m_MetadataFormBean.validateForm()) {// client-validation
                // The form is written into a separate copy, so if validation fails m_Revision
                // keeps the values that were on screen.
                updatedRev = (Revision)m_Revision.createWritableCopy();
                dymMetadataForm.updateRevision(updatedRev);
                boolean newDocument = false;
                DocumentManager.Validation revValidation =
                    m_MetadataFormBean.validateRevision(updatedRev, newDocument, null);
                if (revValidation.isValid()) {
                    // The returned revision replaces the local copy. It may be null, and the dID
                    // check below handles that.
                    updatedRev = DocumentOperationHelper.updateRevision(updatedRev, dirtyFlag);
                    // Access is checked against the page's revision, not the updated copy. On
                    // failure the error page is shown instead of a reload.
                    if(confirmDocAccessIfError(m_Revision)) {
                    // signum() >= 0 accepts a zero or positive dID. A null or negative result
                    // skips the reload and leaves the tab in edit mode.
                    if (null != updatedRev && updatedRev.getDID().signum() >= 0) {
                        // The revision is reloaded by ID first, so the history and profile
                        // refreshes that follow read the saved revision.
                        setRevisionByID(updatedRev.getDID());
                        updateRevHistory();
                        loadProfileInfo();
                        toggleButtons = true;
                    }
                    }
                    else{
                        displayDocErrorPage(false);
                    }
                }
            }
        } else {
            MessageUtils.addWccInformationMessage(DocInfoBundle.class, "MTAB_WARN_NO_CHANGES", new Object[] { null, null });
        }
        // The buttons are reset and edit mode is left only after a successful reload, so a failed
        // validation keeps the user's input editable.
        if (toggleButtons) {
            toggleSaveResetButtonOnTab(actionEvent.getComponent(),1,true);
            setupMetaDataTabFields(false,m_displayStandardFields); //seeting the flag false as user has saved the data and no need to validate again.
            m_IsMetaDataTabInEditModeFlag = false;
        }
        //refresh accessible mode elements : ADFFacesContext.getCurrentInstance().addPartialTarget()
        if (RequestContext.Accessibility.SCREEN_READER ==
            RequestContext.getCurrentInstance().getAccessibilityMode()) {
            UIComponent currentRevisionTabLabel =
                JsfUtils.findComponentViaParent(actionEvent.getComponent(), "pgl14", true);
            assert (null != currentRevisionTabLabel);
            if (null != currentRevisionTabLabel) {
                AdfFacesContext.getCurrentInstance().addPartialTarget(currentRevisionTabLabel);
            } else {
                s_Logger.log(Level.FINER,
                             "Could not locate current revision\'s tab label with id: pgl14");
            }

            UIComponent titleLayout =
                JsfUtils.findComponentViaParent(actionEvent.getComponent(), "pgl15", true);
            assert (null != titleLayout);
            if (null != titleLayout) {
                AdfFacesContext.getCurrentInstance().addPartialTarget(titleLayout);
            } else {
                s_Logger.log(Level.FINER, "Could not locate title bar component with id: pg115");
            }
        } else {
            UIComponent metadataArea =
                JsfUtils.findComponentViaParent(actionEvent.getComponent(), "pgl43", true);
            assert (null != metadataArea);
            if (null != metadataArea) {
                AdfFacesContext.getCurrentInstance().addPartialTarget(metadataArea);
            } else {
                s_Logger.log(Level.FINER,
                             "Could not locate metadataArea component with id: pgl43");
                // If the metadata area cannot be found, the whole page is refreshed instead.
                refreshPage(actionEvent.getComponent());
            }
        }
    }

    public void resetTabData(ClientEvent clientEvent) {
        Profiler.captureEventHandler();
        if (null != clientEvent) {
            // The client sends "1" for the metadata tab and "2" for the security tab. Any other
            // value, or no value, changes nothing.
            String tab = (String)clientEvent.getParameters().get("tab");
            if (null != tab) {
                UIComponent component = clientEvent.getComponent();
                if (Integer.toString(1).equals(tab)) {
                    // Unlike resetMetaDataTab, switching tabs also resets the form bean before
                    // recopying the revision.
                    m_MetadataFormBean.reset();
                    m_Revision = (Revision)m_ReadonlyRevision.createWritableCopy();
                    setupMetaDataTabFields(false,m_displayStandardFields);
                    toggleSaveResetButtonOnTab(component,1,true);
                } else if (Integer.toString(2).equals(tab)) {
                    m_Revision = (Revision)m_ReadonlyRevision.createWritableCopy();
                    setupSecurityTabLovs();
                    String editMode = (String)clientEvent.getParameters().get("editMode");
                    // Only the literal "false" leaves security edit mode; any other value keeps
                    // the current mode.
                    if (null != editMode && "false".equals(editMode)) {
                        m_IsSecurityTabModeEdit = false;
                    }
                    toggleSaveResetButtonOnTab(component,2,!m_IsSecurityTabModeEdit);
                }
            }
        }
    }


    public void selectRevisionToView(ClientEvent clientEvent) {
        Profiler.captureEventHandler();
        UIComponent component = clientEvent.getComponent();
        // The dID arrives as a component attribute. Without one the event is ignored.
        BigInteger dID = (BigInteger)component.getAttributes().get("dID");
        if (null != dID) {
            setRevisionByID(dID);
            // Update AAF viewer passthrough param docRevId
            updateViewerDocumentRevision(dID, m_Revision.getDCreateDate().getTime());
            // Set up data
            if(m_Revision != null){
            setupRevision();
            }
            if (confirmDocAccessIfError(m_Revision)) {
                refreshPage(component);
            } else {
                displayDocErrorPage(false);
            }
        }
    }
    
    public void doRefreshDocPropertiesPage(ClientEvent clientEvent) {
        Profiler.captureEventHandler();
         // The tip is the default. Only the clDpRef1 link reloads the current revision.
         USE_REVISION useRevn = USE_REVISION.USE_REVISION_TIP;
         if ("clDpRef1".equals(clientEvent.getComponent().getId()))
             useRevn = USE_REVISION.USE_CURRENT_REVISION;
         updateDocProperties(clientEvent.getComponent(), useRevn);
         
         // update annotation layer in viewer after Doc-properties page refresh
         if ((!isDisMode()) && (isPreviewDocument()) &&
             (getPreviewMode() == ConfigurationManager.DocumentPreviewMode.DOCUMENT_VIEWER)) {
             ViewerBean viewerBean = ObjectLocator.getViewerBean();
             viewerBean.getCurrentDocument().refreshAnnotationRendition();

             viewerBean.refreshViewerOnDocPropRefresh();
         }
    }
    
    /**
     * Unlike the event handlers, this method does not record a profiler event, so other code can
     * call it directly.
     */
    public void updateDocProperties(UIComponent component,USE_REVISION useRevn){
        if (confirmDocAccessIfError(m_Revision)) {
            refreshDocPropertiesPageFromDB(useRevn, m_Revision, component);
        } else {
            displayDocErrorPage(false);
        }
    }
  

    public void showManageRevisionsPopup(ClientEvent clientEvent) {
        Profiler.captureEventHandler();
        UIComponent component = clientEvent.getComponent();
        // Earlier selections are cleared before the revision-history popup opens, so old checks do
        // not enable its buttons.
        clearRevHistorySelection();
        RichPopup popup =
            (RichPopup)JsfUtils.findComponentViaParent(component, "revhist");
        popup.show(new RichPopup.PopupHints());
    }

    public void showDeleteDocumentPopup(ClientEvent clientEvent) {
        Profiler.captureEventHandler();
        UIComponent component = clientEvent.getComponent();
        RichPopup popup =
            (RichPopup)JsfUtils.findComponentViaParent(component, "popupDeleteDocument");
        RichPopup.PopupHints hints = new RichPopup.PopupHints();
        // The launch-id hint ties the popup to the component that opened it.
        hints.add(RichPopup.PopupHints.HintTypes.HINT_LAUNCH_ID, clientEvent.getComponent());
        popup.show(hints);
    }
    
    public void showCreateDocumentShortcutPopup(ClientEvent clientEvent) {

        Profiler.captureEventHandler();
        UIComponent component = clientEvent.getComponent();
        RichPopup popup =
            (RichPopup)JsfUtils.findComponentViaParent(component, "popupDocCreateShortcut");

        assert (null != popup);

        // The default name is the localized SHORTCUT_FOR_TEXT pattern filled with the revision's
        // display name.
        String shortcutName =
            LocalizationUtils.formatMessage(DocumentsBundle.class, "SHORTCUT_FOR_TEXT",
                                            new Object[] { m_Revision.getDisplayName() });
        m_ShortcutName = shortcutName;

        FolderPickerBean folderPicker = new FolderPickerBean();
        // The picker must be stored before show(), because the fetch handler reads it back through
        // getShortcutLovBean.
        setDefaultLibrary(folderPicker);
        setShortcutLovBean(folderPicker);

        RichPopup.PopupHints hints = new RichPopup.PopupHints();
        hints.add(RichPopup.PopupHints.HintTypes.HINT_LAUNCH_ID, clientEvent.getComponent());
        popup.show(hints);
    }

    public void handleCreateDocumentShortcutPopupFetch(PopupFetchEvent popupFetchEvent) {
        FolderPickerBean folderPicker = getShortcutLovBean();
        folderPicker.initFolderPicker(popupFetchEvent);
    }

    public void showAddToLibraryPopup(ClientEvent clientEvent) {
        Profiler.captureEventHandler();
        // A fresh picker for each opening; handleAddToLibraryPopupFetch initializes it when the
        // popup fetches content.
        setFolderLovBean(new FolderPickerBean());
        UIComponent component = clientEvent.getComponent();
        RichPopup popup =
            (RichPopup)JsfUtils.findComponentViaParent(component, "popupAddToLibrary");
        RichPopup.PopupHints hints = new RichPopup.PopupHints();
        hints.add(RichPopup.PopupHints.HintTypes.HINT_LAUNCH_ID, clientEvent.getComponent());
        popup.show(hints);
    }
    
    public void handleAddToLibraryPopupFetch(PopupFetchEvent popupFetchEvent){
        FolderPickerBean folderPicker = getFolderLovBean();
        folderPicker.initFolderPicker(popupFetchEvent);
    }
    
    public void showRemoveFromLibraryPopup(ClientEvent clientEvent) {
        Profiler.captureEventHandler();
        UIComponent component = clientEvent.getComponent();
        RichPopup popup =
            (RichPopup)JsfUtils.findComponentViaParent(component, "popupRemoveFromLibrary");
        RichPopup.PopupHints hints = new RichPopup.PopupHints();
        hints.add(RichPopup.PopupHints.HintTypes.HINT_LAUNCH_ID, clientEvent.getComponent());
        popup.show(hints);
    }


    public List<DocumentRendition> getDocumentRenditions() {
        // Returns the live field, not a copy, so callers see the changes that
        // setDocumentRenditions makes.
        return m_DocumentRenditions;
    }
    
    
    public void setDocumentRenditions(){
        // The order is native, then web, then HTML. HTML is added only when the dynamic converter
        // is enabled.
        m_DocumentRenditions.clear();
        
        setNativeRendition();
        setWebRendition();
        
        if(isPelveTecEnabled()){
            setHtmlRendition();
        }
    }

    public String getRawStatus() {
        return m_RawStatus;
    }


    public void setRawStatus() {
        // Takes no argument; it copies dStatus from the current working revision.
        this.m_RawStatus = m_Revision.getDStatus();
    }  

    public void createShortcutDialogListener(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        UIComponent component = actionEvent.getComponent();
        Folder targetFolder = m_ShortcutLovBean.getSelectedFolder();
        // validate use input.
        if (null == targetFolder) {
            UIComponent invisible = JsfUtils.findComponentViaParent(component,
                    "docShrctErr");
            String clientId = (null == invisible) ? null : invisible.getClientId();
            JsfUtils.addFacesErrorMessageForComponent(clientId,
                                                      DocumentsBundle.class,
                                                      "SHORTCUT_NO_PATH_SELECTED");
        } else {
            // save user input.
            String shortcutName = m_ShortcutName;

            // close popup
            closePopup(actionEvent);

            // do processing
            DocumentOperationHelper.createShortcut(m_Revision,
                                                   targetFolder,
                                                   shortcutName);

            // Catch any errors from the execution
            if (confirmDocAccessIfError(m_Revision)) {
                // if there is a success message, record explicitly mentioning folder name, then refresh page
                if(GlobalMessageBean.getCurrentInstance().isMessageRegistered(WccOutcomeMessage.MessageType.SUCCESS)) {
                // A folder-specific success message is added only when a success message has
                // already been registered for this request.
                MessageUtils.addWccSuccessMessage(DocumentsBundle.class,
                                                  "SHORTCUT_CREATE_SUCCESS",
                                                  new Object[] { m_Revision.getDisplayName(),
                                                                 targetFolder.getFFolderName() });
                }
                // Reloads the current revision so the page shows the new shortcut.
                refreshDocPropertiesPageFromDB(USE_REVISION.USE_CURRENT_REVISION, m_Revision, component);
            }
            else{
                // Catch any errors from the execution
                displayDocErrorPage(false);
            }
        }
    }


    public void closePopup(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        JsfUtils.closePopup(actionEvent);
    }

    public void closeAddToLibraryPopup(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        // The folder LOV is reset before closing so the next opening starts with no selection.
        getFolderLovBean().resetLov(actionEvent.getComponent());
        JsfUtils.closePopup(actionEvent);
    }
    
    public void closeDocShortcutPopup(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        UIComponent component = actionEvent.getComponent();
        Map<String, Object> attrs = component.getAttributes();
        // The textFieldId attribute names the input to clear. resetValue drops its submitted value
        // so the default name reappears next time.
        String textFieldId = (String)attrs.get("textFieldId");
        RichInputText textField = (RichInputText)JsfUtils.findComponentViaParent(component, textFieldId);
        textField.resetValue();
        getShortcutLovBean().resetLov(actionEvent.getComponent());
        JsfUtils.closePopup(actionEvent);
    }


    public void popupMenuFetchListener(PopupFetchEvent popupFetchEvent) {

        Profiler.captureEventHandler();
        boolean itemSelected = false;

        // Clean previous states.
        if (null != m_RevisionHistory) {
            // Clears the first selected item only. The loop breaks with itemSelected true; if
            // nothing was selected, it ends false because the last item checked was unselected.
            for (SelectableRevItem revHistoryitem :
                 m_RevisionHistory) {
                itemSelected = revHistoryitem.isSelected();

                if (itemSelected) {
                    revHistoryitem.setSelected(false);
                    break;
                }
            }
            // refresh the table to apply the states.
            if (itemSelected) {
                // pgtbl1 and pl1 are refreshed only when a selection was actually cleared.
                UIComponent component = popupFetchEvent.getComponent();
                UIComponent buttonLayout =
                    JsfUtils.findComponentViaParent(component, "pgtbl1");
                UIComponent tableLayout =
                    JsfUtils.findComponentViaParent(component, "pl1");
                AdfFacesContext.getCurrentInstance().addPartialTarget(buttonLayout);
                AdfFacesContext.getCurrentInstance().addPartialTarget(tableLayout);
            }
        }

        // Passed-in EL Expression for the selected revision
        Revision selectedRevision =
            (Revision)JsfUtils.resolveExpression("#{fltRevHistory.revision}");
        assert (null != selectedRevision);
        m_SelectedRevision = selectedRevision;

        //Select the chosen item to being able to display the appropriate menu
        if (null != m_RevisionHistory) {
            for (SelectableRevItem revItem :
                 m_RevisionHistory) {
                // Items are matched by dID, and every matching item is marked chosen.
                if (revItem.m_InternalRevision.getDID().equals(selectedRevision.getDID())) {
                    revItem.setChosen(true);
                    // Saving the capabilities for the current revision selected.
                    if(m_Revision.getDID().equals(selectedRevision.getDID())){
                        m_ChosenRevsCapabilitiesMap.put(selectedRevision.getDID(), m_Capabilities);
                    }else{
                        m_ChosenRevsCapabilitiesMap.put(selectedRevision.getDID(), calculatePerRevisionPartCapabilities(selectedRevision));
                    }
                }
            }
        }
    }

    public void restoreRevision(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        UIComponent component = actionEvent.getComponent();
        Revision selectedRevision = null;

        String clientId = component.getClientId();
        // it197 is a hidden component whose client id receives the success and error messages
        // below.
        UIComponent invisible =
            JsfUtils.findComponentViaParent(component, "it197");
        String messagesClientId = invisible.getClientId();

        if (null != clientId) {
            // A client id ending in "resbtn" means the toolbar button, which uses the checked
            // history row. Any other source is the context menu, which uses the chosen row.
            if (clientId.endsWith("resbtn") && (null != m_RevisionHistory) &&
                (m_RevisionHistory.size() > 0)) {
                selectedRevision = getSelectedRevisionItem();
            } else if (!clientId.endsWith("resbtn") &&
                       null != m_SelectedRevision) {
                selectedRevision = getChosenRevisionItem();
            }
        }
        if (null != selectedRevision) {
            try {
                // The restore creates a new revision. Its returned dID is what the page reloads.
                BigInteger newDId =
                    DocumentManager.getInstance().restoreRevision(selectedRevision);
                // Update the m_Revision
                setRevisionByID(newDId);
                if (m_Revision != null) {
                    setupRevision();
                    // Update AAF viewer  passthrough param docRevId
                    updateViewerDocumentRevision(newDId, m_Revision.getDCreateDate().getTime());
                }
                // Add restore success message
                if (null != m_Revision && m_Revision.isInWorkflow() &&
                    m_Revision.getWorkflow().getCurrentStep().isReview()) {
                    JsfUtils.addFacesSuccessMessageForComponent(messagesClientId,
                                                                DocInfoBundle.class,
                                                                "REV_RESTORE_SUCCESS_WORKFLOW",
                                                                new Object[] { selectedRevision.getDRevLabel(),
                                                                               m_Revision.getWorkflow().getDWfName() });
                } else {
                    JsfUtils.addFacesSuccessMessageForComponent(messagesClientId,
                                                                DocInfoBundle.class,
                                                                "REV_RESTORE_SUCCESS",
                                                                new Object[] { selectedRevision.getDRevLabel() });
                }
                UIComponent revHistorytable =
                        JsfUtils.findComponentViaParent(component, "vmrTab1");
                if (null != revHistorytable) {
                    AdfFacesContext.getCurrentInstance().addPartialTarget(revHistorytable);
                }
                // Screen-reader mode refreshes the header, tabs and history toolbar; otherwise the
                // whole page is refreshed.
                if (RequestContext.Accessibility.SCREEN_READER ==
                    RequestContext.getCurrentInstance().getAccessibilityMode()) {
                    refreshDocPropertiesHeaderAndTabs(component);
                    UIComponent revHistoryToolbar =
                        JsfUtils.findComponentViaParent(component, "pl1");
                    if (null != revHistoryToolbar) {
                        AdfFacesContext.getCurrentInstance().addPartialTarget(revHistoryToolbar);
                    }
                } else {
                    refreshPage(component);
                }
            } catch (WccException wccEx) {
                // If the document is still accessible, the restore error is shown with the
                // revision label and the server message; otherwise the error page is displayed.
                if (confirmDocAccessIfException(m_Revision, wccEx)) {
                    String summMsg;
                    summMsg =
                            LocalizationUtils.formatMessage(DocInfoBundle.class,
                                                            "REV_RESTORE_FAILED_MESSAGE",
                                                            new Object[] { selectedRevision.getDRevLabel() });
                    JsfUtils.addFacesErrorMessageForComponent(messagesClientId,
                                                              summMsg,
                                                              wccEx.getErrorMessage());
                }
                else{
                    displayDocErrorPage(false);
                }
            } finally {
                // The menu selection is cleared whether the restore succeeded or failed.
                m_SelectedRevision = null;
            }
        }
    }

    public void deleteRevPopupFetchListener(PopupFetchEvent popupFetchEvent) {

        Profiler.captureEventHandler();
        // The dID and label come from attributes on the component that opened the popup.
        BigInteger dID =
            (BigInteger)JsfUtils.resolveExpression("#{source.attributes.dID}");
        String dRevLabel =
            (String)JsfUtils.resolveExpression("#{source.attributes.dRevLabel}");
        // A bare Revision carrying only dID and label is enough for the delete confirmation.
        // Without a dID, the previous m_SelectedRevision is kept.
        Revision selectedRevision = new Revision();
        if (null != dID) {
            selectedRevision.setDID(dID);
            selectedRevision.setDRevLabel(dRevLabel);
            m_SelectedRevision = selectedRevision;
        }
    }

}
