/*
 * Backs a view-scoped document properties page: it tracks which properties tab is active and which
 * security controls are hidden or excluded, and answers the page's display getters from that
 * state. It also routes check-in, approve, reject and workflow popup actions to the document,
 * capability and workflow managers. Several methods finish by calling
 * refreshDocPropertiesPageFromDB so the page shows the stored revision again. getRefresher ties
 * the page to client-side script and to the document viewer, whose refresh callbacks find this
 * bean again through getCurrentInstance.
 */
package oracle.wcc.adf.vc;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;
import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.layout.RichPanelGroupLayout;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.event.PopupFetchEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.imaging.viewer.bean.ViewerBean;
import oracle.imaging.viewer.utils.ObjectLocator;
import oracle.imaging.viewer.view.DocumentView;
import oracle.wcc.adf.model.CapabilitiesManager;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.WorkflowDetail;
import oracle.wcc.adf.model.WorkflowManager;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.message.GuidanceMessageBean;
import oracle.wcc.adf.vc.message.WccOutcomeMessage;
import oracle.wcc.adf.vc.resource.DocumentsBundle;
import oracle.wcc.adf.vc.upload.CheckInUploadBean;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.ParsedPath;
import oracle.wcc.adf.vc.util.UrlUtils;
import org.apache.myfaces.trinidad.event.DisclosureEvent;

@ManagedBean(name = "wccDocInfoBean")
@ViewScoped
public class DocInfoBean implements Serializable {
    @SuppressWarnings("oracle.jdeveloper.java.serialization-name-mismatch")
    /**
     * <p>Enumeration of the doc properties tab IDs.
     * </p>
     */
    public enum DOC_PROPS_TABS {
        SUMMARY_TAB("summtab"),
        METADATA_TAB("metadatatab"),
        SECURITY_TAB("secTab1"),
        PREVIEW_TAB("previewtab"),
        CUSTOM_TAB1("customtab1"),
        CUSTOM_TAB2("customtab2"),
        CUSTOM_TAB3("customtab3"),
        CUSTOM_TAB4("customtab4"),
        CUSTOM_TAB5("customtab5");

        /**
         * Short component ID of the tab, returned by getTabId.
         */
        final String TAB_ID;

        DOC_PROPS_TABS(String tabID) {
            TAB_ID = tabID;
        }

        public String getTabId() {
            return TAB_ID;
        }
    }

    @SuppressWarnings("oracle.jdeveloper.java.serialization-name-mismatch")
    /**
     * <p>Enumeration of methods used to retrieve revision to refresh the information.
     * </p>
     */
    public enum USE_REVISION {
        USE_CURRENT_REVISION,
        USE_LATEST_RELEASED_REVISION,
        USE_REVISION_TIP
    }

    private static final WccLogger s_Logger = WccLogger.getLogger();
    /**
     * Null until setInitialTab runs; only isSummaryTabDisplayed triggers that, so the other tab
     * getters return false while it is null.
     */
    private DOC_PROPS_TABS m_CurrentlyActiveTab;
    private Revision m_Revision = null;
    private ParsedPath m_ParsedPath = null;
    private boolean m_SystemMetadataDisclosed = false;
    private boolean m_IsFiled = false;
    private boolean m_IsExistingParentAccessible = false;
    private String m_UserAgentName;
    private boolean m_IsWorkflowInitialContribution;
    private boolean m_displayStandardFields;
    private WorkflowDetail m_WorkflowDetail;
    private ArrayList<WorkflowDetail> m_WorkflowHistory;
    /**
     * Set when a workflow detail was picked from the history list, so the next details popup fetch
     * keeps that detail instead of loading the current one.
     */
    private boolean m_IsWorkflowDetailSetByWorkflowHistroy;


    /**
     * The backing bean keeps a map from each DocInfoBean instance to its own tab layout, so
     * several property pages in one view each find their own component.
     */
    public RichPanelGroupLayout getPglRuiDocTab() {
        DocInfoBackingBean dibb = DocInfoBackingBean.getCurrentInstance();
        return (RichPanelGroupLayout)dibb.getPglRuiDocTabs().get(this);
    }

    // Annotation refresher, restore the view refresher when closed
    private static class AnnotationRefresher implements ViewerBean.AnnotationRefresher {
        
        /**
         * Reloads the revision by the dID of the one shown and keeps the old revision if none is
         * found, then repaints only the summary panel found under this instance's tab layout.
         */
        @Override
        public void handleAnnotationsRefresh() {
            // Refresh revision
            DocInfoBean docInfoBean = getCurrentInstance();
            // Starts as null so a revision that cannot be resolved leaves m_Revision unchanged.
            Revision revision = null;
            revision = UrlUtils.resolveRevision(docInfoBean.m_Revision.getDID(), null);
            if (revision != null) {
                docInfoBean.setRevision(revision);
            }
            // Get document tab
            UIComponent pglDocTab = docInfoBean.getPglRuiDocTab();
            // Get summary page
            UIComponent pgSumm = pglDocTab == null ? null 
              : JsfUtils.findComponentViaParent(pglDocTab, "pgSummary", true);
            // Refresh summary page
            if (pgSumm != null) {
                // Skipped when the tab layout or summary panel is not found, so a missing
                // component causes no repaint.
                AdfFacesContext.getCurrentInstance().addPartialTarget(pgSumm);
            }
        }
        /**
         * Runs when the annotation view closes and puts back any global and guidance messages.
         */
        @Override
        public void handleAnnotationViewRefresh() {
           // view closed, restore messages if any
           GlobalMessageBean.getCurrentInstance().restoreMessage();
           GuidanceMessageBean.getCurrentInstance().restoreMessage();
        }
    }

    // View refresher: restore messages when the view is refreshed
    private static class ViewRefresher implements DocumentView.ViewRefresher {
        
        /**
         * Same message restore as handleAnnotationViewRefresh, hooked to the viewer's page and
         * thumbnail views.
         */
        @Override
        public void handleViewRefresh() {
            // view closed, restore messages if any
            GlobalMessageBean.getCurrentInstance().restoreMessage();
            GuidanceMessageBean.getCurrentInstance().restoreMessage();
        }
    }

    /**
     * Field names added by setHiddenMetadataFormFields, kept without duplicates.
     */
    private ArrayList<String> m_HiddenFieldNames;

    private ArrayList<String> m_RestrictedSecurityGroups;
    private ArrayList<String> m_RestrictedAccounts;
    // hidden/excluded security tab controls
    HashMap<String, Boolean> m_HideSecTabCtrlsMap = null;
    /**
     * Both maps are keyed by field name (dSecurityGroup, dDocAccount, xClbraRoleList,
     * xClbraAliasList, xClbraUserList); a missing key reads as false.
     */
    HashMap<String, Boolean> m_ExcludeSecTabCtrlsMap = null;

    /**
     * Called during rendering for its side effects only: it tells the client-side instance which
     * custom tab region is active and may install the viewer refreshers. It always returns null.
     */
    public String getRefresher() {
        s_Logger.log(Level.FINE, "ENTER");
        // get component associated with the docinfo instance
        UIComponent pgl = getPglRuiDocTab();
        String pglClientId = pgl.getClientId();
        // find out id of the active region
        String regionId = null;
        // Only the five custom tabs map to a region; every other tab sends null to the client.
        if (m_CurrentlyActiveTab == DOC_PROPS_TABS.CUSTOM_TAB1) {
            regionId = "rCustomTab1";
        } else if (m_CurrentlyActiveTab == DOC_PROPS_TABS.CUSTOM_TAB2) {
            regionId = "rCustomTab2";
        } else if (m_CurrentlyActiveTab == DOC_PROPS_TABS.CUSTOM_TAB3) {
            regionId = "rCustomTab3";
        } else if (m_CurrentlyActiveTab == DOC_PROPS_TABS.CUSTOM_TAB4) {
            regionId = "rCustomTab4";
        } else if (m_CurrentlyActiveTab == DOC_PROPS_TABS.CUSTOM_TAB5) {
            regionId = "rCustomTab5";
        }
        // get client id of the active region
        String regionClientId = regionId == null ? null : pglClientId.replace("pglRuiDocTabs", regionId);
        // The instance key tells the client script which page instance should receive the call.
        InstanceBean ib = InstanceBean.getCurrentInstance();
        if (regionClientId == null) {
            JsfUtils.invokeJavaScript("oracle.wcc.adf.instances.callInstanceMethod('" + ib.getInstanceKey() + "', " +
                                      "'docProperties.setRegionClientId', " + "null" + ");");
        } else {
            JsfUtils.invokeJavaScript("oracle.wcc.adf.instances.callInstanceMethod('" + ib.getInstanceKey() + "', " +
                                      "'docProperties.setRegionClientId', " + "'" + regionClientId + "');");
        }


        // In compact mode the viewer hooks are installed only while the preview tab is active; in
        // full mode on any tab. In both cases the page must not be in dis mode, the document must
        // be previewable and the preview mode must be the document viewer.
        if (((TaskFlowBean.isCompactMode() && (m_CurrentlyActiveTab == DOC_PROPS_TABS.PREVIEW_TAB)) ||
             !TaskFlowBean.isCompactMode()) && !isDisMode() && isPreviewDocument() &&
            (getPreviewMode() == ConfigurationManager.DocumentPreviewMode.DOCUMENT_VIEWER)) {
            // Get viewer
            ViewerBean viewerBean = ObjectLocator.getViewerBean();
            // Set annotation refresher to restore the view refresher when closed
            viewerBean.setAnnotationRefresher(new AnnotationRefresher());
            // Set view refresher on page view and thumbnail view
            viewerBean.getPageView().setViewRefresher(new ViewRefresher());
            viewerBean.getThumbnailView().setViewRefresher(new ViewRefresher());
        }
        return null;
    }

    /**
     * On first use this picks the initial tab, so this getter also seeds m_CurrentlyActiveTab for
     * the other tab getters.
     */
    public boolean isSummaryTabDisplayed() {
        if (m_CurrentlyActiveTab == null) {
            setInitialTab();
        }
        return DOC_PROPS_TABS.SUMMARY_TAB.equals(m_CurrentlyActiveTab);
    }

    public boolean isMetadataTabDisplayed() {
        return DOC_PROPS_TABS.METADATA_TAB.equals(m_CurrentlyActiveTab);
    }

    public boolean isSecurityTabDisplayed() {
        return DOC_PROPS_TABS.SECURITY_TAB.equals(m_CurrentlyActiveTab);
    }

    public boolean isPreviewTabDisplayed() {
        return DOC_PROPS_TABS.PREVIEW_TAB.equals(m_CurrentlyActiveTab);
    }

    public boolean isCustomTab1Displayed() {
        return DOC_PROPS_TABS.CUSTOM_TAB1.equals(m_CurrentlyActiveTab);
    }

    public boolean isCustomTab2Displayed() {
        return DOC_PROPS_TABS.CUSTOM_TAB2.equals(m_CurrentlyActiveTab);
    }

    public boolean isCustomTab3Displayed() {
        return DOC_PROPS_TABS.CUSTOM_TAB3.equals(m_CurrentlyActiveTab);
    }

    public boolean isCustomTab4Displayed() {
        return DOC_PROPS_TABS.CUSTOM_TAB4.equals(m_CurrentlyActiveTab);
    }

    public boolean isCustomTab5Displayed() {
        return DOC_PROPS_TABS.CUSTOM_TAB5.equals(m_CurrentlyActiveTab);
    }

    /**
     * True only when each of the five security controls is excluded or hidden, so the tab would
     * have nothing to show.
     */
    public boolean isSecurityTabEmpty() {
        return (isSecurityTabSecurityGroupExcluded() || isSecurityTabSecurityGroupHidden()) &&
            (isSecurityTabDocAccountExcluded() || isSecurityTabDocAccountHidden()) &&
            (isSecurityTabRoleListExcluded() || isSecurityTabRoleListHidden()) &&
            (isSecurityTabAliasListExcluded() || isSecurityTabAliasListHidden()) &&
            (isSecurityTabUserListExcluded() || isSecurityTabUserListHidden());
    }


    /**
     * Splits on commas without trimming, so "a, b" adds "a" and " b"; "a,b,a" adds a and b once;
     * null or empty input changes nothing.
     */
    public void setHiddenMetadataFormFields(String hdnCsvFldNames) {
        if (hdnCsvFldNames != null && !hdnCsvFldNames.isEmpty()) {
            String[] hiddenFieldNames = hdnCsvFldNames.split(",");
            for (String name : hiddenFieldNames) {
                if (!m_HiddenFieldNames.contains(name)) {
                    m_HiddenFieldNames.add(name);
                }
            }
        }
    }

    public boolean isSystemMetadataDisclosed() {
        return m_SystemMetadataDisclosed;
    }

    public void handleSystemMetadataDisclosure(DisclosureEvent evt) {
        // Remembers whether the system metadata section is expanded so it stays that way on later
        // renders.
        m_SystemMetadataDisclosed = evt.isExpanded();
    }

    /**
     * Chooses between the profile choice popup and the check-in upload dialog; for an
     * "UploadSimilarDocument" upload of a filed document it first checks that the user may create
     * documents in the parent folder.
     */
    public void launchCheckinDialog(ClientEvent event) {
        Profiler.captureEventHandler();
        // For the first revision of a document still in initial workflow contribution, the user
        // picks a destination profile instead of checking in a new revision.
        if (m_IsWorkflowInitialContribution && (m_Revision.getDRevisionID() == 1)) {
            // launch the Profile choice popup instead
            RichPopup popup =
                (RichPopup)JsfUtils.findComponentViaParent(event.getComponent(), "popupChooseDestinationProfile");
            RichPopup.PopupHints hints = new RichPopup.PopupHints();
            popup.show(hints);
            return;
        }

        // Launch the checkin upload dialog
        String uploadType = "CheckInNewRevision";
        Map<String, Object> clientParams = event.getParameters();
        if (clientParams.containsKey("uploadType")) {
            uploadType = (String)clientParams.get("uploadType");
        }
        String folderName = "";
        if ("UploadSimilarDocument".equals(uploadType) && m_IsFiled) {
            boolean canUploadSimilarDoc = true;
            // Get folderName if exists
            if (m_ParsedPath != null) {
                List<ParsedPath.Breadcrumb> breadcrumbs = m_ParsedPath.getBreadcrumbs();
                if (breadcrumbs.size() >= 2) {
                    // The second-to-last breadcrumb is taken as the parent folder, for example
                    // index 1 of a three-entry path; with fewer than two entries folderName stays
                    // empty for the error message.
                    ParsedPath.Breadcrumb bc = breadcrumbs.get(breadcrumbs.size() - 2);
                    if (bc != null) {
                        folderName = bc.getItemName();
                    }
                }
            }
            if (isExistingParentAccessible()) {
                // Call Capability Manager to see if user has create capability on the parent folder
                String parentGUID = m_Revision.getFParentGUID();
                // A Folder with only its GUID set is enough to ask for capabilities on the parent.
                Folder parent = new Folder();
                parent.setFFolderGUID(parentGUID);
                CapabilitiesManager cm = CapabilitiesManager.getInstance();
                HashSet<CapabilitiesManager.Capability> capability = new HashSet<CapabilitiesManager.Capability>();
                capability.add(CapabilitiesManager.Capability.CREATE_CHILD_DOCUMENT);
                ArrayList<Folder> items = new ArrayList<Folder>();
                items.add(parent);
                Map<String, Boolean> capabilities = cm.getCapabilities(items, capability);
                // If the result has no entry for CREATE_CHILD_DOCUMENT, the upload is refused.
                canUploadSimilarDoc = capabilities.containsKey(CapabilitiesManager.Capability.CREATE_CHILD_DOCUMENT.toString()) ?
                    (capabilities.get(CapabilitiesManager.Capability.CREATE_CHILD_DOCUMENT.toString())) : false;
            } else {
                // Cannot upload if folder specific parent is not filed or not accessible
                canUploadSimilarDoc = false;
            }
            if (!canUploadSimilarDoc) {
                // The error names the parent folder found from the breadcrumbs, and the dialog is
                // not opened.
                MessageUtils.addWccErrorMessage(DocumentsBundle.class, "CANNOT_UPLOAD_SIMILAR", new Object[] {
                                                folderName });
                return;
            }
        }
        CheckInUploadBean chkInUploadBean = (CheckInUploadBean)JsfUtils.resolveExpression("#{wccCheckInUploadBean}");
        if (chkInUploadBean != null && event.getComponent() != null) {
            // Reset before setting context and revision, so nothing left over from an earlier
            // upload carries into this one.
            chkInUploadBean.initialize(null);
            chkInUploadBean.setDocPropContext(true);
            // get the latest revision and use it as the base of the new revision
            Revision latestRevn =
                DocumentManager.getInstance().findByDDocName(null, m_Revision.getDDocName(), false);
            chkInUploadBean.setRevision(latestRevn);
            if (uploadType != null && !uploadType.isEmpty()) {
                chkInUploadBean.setUploadType(uploadType);
            }
            chkInUploadBean.showUploadPopup(new ActionEvent(event.getComponent()));
        }
    }

    public boolean isExistingParentAccessible() {
        // An unfiled document has no folder parent to check, so it counts as accessible.
        return m_IsFiled ? m_IsExistingParentAccessible : true;
    }

    /**
     * Returns false only when the error number is one of the three listed and a fresh lookup by
     * dDocName throws or finds nothing; any other error leaves the document counted as accessible.
     */
    public boolean confirmDocAccessIfException(Revision revision, WccException wccEx) {
        boolean isValid = true;
        Revision currRevn = null;
        // check if the exception is access related
        int errorNum = wccEx.getErrorNumber();
        if ((errorNum == 12418) || (errorNum == 12416) || (errorNum == 11401)) {
            // check if doc exists, and if the current user has permission to access the document
            try {
                currRevn = DocumentManager.getInstance().findByDDocName(null, revision.getDDocName(), false);
            } catch (WccException exception) {
                s_Logger.log(Level.FINE, "Cannot access document " + revision.getDDocName());
            }
            if (currRevn == null) {
                isValid = false;
            }
        }
        return isValid;

    }

    /**
     * Same check as confirmDocAccessIfException, but it runs only when an error message is already
     * registered on the global message bean.
     */
    public boolean confirmDocAccessIfError(Revision revision) {
        boolean isValid = true;
        Revision currRevn = null;
        if ((GlobalMessageBean.getCurrentInstance().isMessageRegistered(WccOutcomeMessage.MessageType.ERROR))) {
            // check if doc exists, and if the current user has permission to access the document
            try {
                currRevn = DocumentManager.getInstance().findByDDocName(null, revision.getDDocName(), false);
            } catch (WccException exception) {
                s_Logger.log(Level.FINE, "Cannot access document " + revision.getDDocName());
            }
            if (currRevn == null) {
                isValid = false;
            }
        }
        return isValid;
    }

    public String getUserAgentName() {
        return m_UserAgentName;
    }

    public ArrayList<String> getRestrictedAccounts() {
        return m_RestrictedAccounts;
    }

    public ArrayList<String> getRestrictedSecurityGroups() {
        return m_RestrictedSecurityGroups;
    }

    /**
     * APPROVE takes precedence and opens the simple approval popup; otherwise SIGN_AND_APPROVE
     * opens the workflow approval popup in doc info page mode; with neither, nothing happens.
     */
    public void approveDocActionListener(ActionEvent actionEvent) {
        UIComponent comp = actionEvent.getComponent();
        if (getCapabilities().get(CapabilitiesManager.Capability.APPROVE.toString())) {
            RichPopup popup = (RichPopup)JsfUtils.findComponentViaParent(comp, "popupApproveDocument");
            popup.show(new RichPopup.PopupHints());
        } else if (getCapabilities().get(CapabilitiesManager.Capability.SIGN_AND_APPROVE.toString())) {
            WorkflowApprovalBean wfBean = WorkflowApprovalBean.getCurrentInstance();
            wfBean.setDocInfoPageMode(true);
            wfBean.showApprovalPopup(getRevision().getDID(), comp);
        }
    }


    /**
     * Only the ok outcome approves; after approval the popup is refreshed and the page reloads the
     * current revision. Any exception goes to WccExceptionHandler instead of propagating.
     */
    public void workflowApproveDialogListener(DialogEvent dialogEvent) {
        try {
            Profiler.captureEventHandler();
            if (DialogEvent.Outcome.ok.equals(dialogEvent.getOutcome())) {
                // approve the document
                DocumentOperationHelper.approveDocument(getRevision());
                JsfUtils.refreshPopup(dialogEvent);
                refreshDocPropertiesPageFromDB(DocInfoBean.USE_REVISION.USE_CURRENT_REVISION, getRevision(),
                                               dialogEvent.getComponent());
            }
        } catch (Exception e) {
            WccExceptionHandler.handleException(e);
        }
    }

    public void rejectDocumentActionListener(ActionEvent actionEvent) {
        try {
            Profiler.captureEventHandler();

            // The popup is closed before the rejection, so it is already closed if the rejection
            // fails.
            closePopup(actionEvent);
            // reject the document with the given reason
            DocumentOperationHelper.rejectDocument(getRevision(), getWorkflowRejectReason());
            // reset rejectReason
            setWorkflowRejectReason("");
            JsfUtils.refreshPopup(actionEvent);
            refreshDocPropertiesPageFromDB(DocInfoBean.USE_REVISION.USE_CURRENT_REVISION, getRevision(),
                                           actionEvent.getComponent());
        } catch (Exception e) {
            WccExceptionHandler.handleException(e);
        }
    }

    public void toggleProfileAndStandardFields(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        UIComponent component = actionEvent.getComponent();
        // The button carries the choice as a string attribute; parseBoolean gives false for null
        // or any value other than "true" in any case.
        String displayStandardFields = (String)component.getAttributes().get("displayStandardFields");
        m_displayStandardFields = Boolean.parseBoolean(displayStandardFields);
        // update in the model based on the m_displayStandardFields
        setupMetaDataTabFields(false, m_displayStandardFields);
        // Only the metadata tab container is repainted after the fields are rebuilt.
        UIComponent metadataTab = JsfUtils.findComponentViaParent(actionEvent.getComponent(), "pgl43");

        AdfFacesContext.getCurrentInstance().addPartialTarget(metadataTab);
    }

    public void displayWorkflowDetailPopupFetchListener(PopupFetchEvent popupFetchEvent) {
        Profiler.captureEventHandler();
        // A detail chosen from the history list is kept; otherwise the current workflow detail of
        // the revision is loaded.
        if (!m_IsWorkflowDetailSetByWorkflowHistroy) {
            WorkflowManager workflowManager = WorkflowManager.getInstance();
            m_WorkflowDetail = workflowManager.getWorkflowDetail(m_Revision);
        }
        // Cleared on every fetch, so the next time the popup opens on its own it loads fresh data.
        m_IsWorkflowDetailSetByWorkflowHistroy = false;
    }


    public void displayWorkflowHistoryPopupFetchListener(PopupFetchEvent popupFetchEvent) {
        WorkflowManager workflowManager = WorkflowManager.getInstance();
        // History is reloaded each time the popup is fetched, so it reflects the current revision.
        m_WorkflowHistory = workflowManager.getWorkflowHistory(m_Revision);
    }

    /**
     * Takes the detail bound to the clicked history row, marks it so the fetch listener keeps it,
     * then hides the "srPopupWfHistory" popup and shows "srPopupWfDetails".
     */
    public void showWorkflowDetailsActionListener(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        UIComponent component = actionEvent.getComponent();
        m_WorkflowDetail = (WorkflowDetail)component.getAttributes().get("currentWorkflowDetail");
        m_IsWorkflowDetailSetByWorkflowHistroy = true;
        RichPopup detailsPopup = (RichPopup)JsfUtils.findComponentViaParent(component, "srPopupWfHistory");
        detailsPopup.hide();
        RichPopup historyPopup = (RichPopup)JsfUtils.findComponentViaParent(component, "srPopupWfDetails");
        historyPopup.show(new RichPopup.PopupHints());
    }

    /**
     * Reverse of showWorkflowDetailsActionListener: shows "srPopupWfHistory" and hides
     * "srPopupWfDetails", with no change to the stored detail.
     */
    public void showWorkflowHistroyHideWorkflowDetails(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        UIComponent component = actionEvent.getComponent();
        RichPopup detailsPopup = (RichPopup)JsfUtils.findComponentViaParent(component, "srPopupWfHistory");
        detailsPopup.show(new RichPopup.PopupHints());
        RichPopup historyPopup = (RichPopup)JsfUtils.findComponentViaParent(component, "srPopupWfDetails");
        historyPopup.hide();
    }


    /**
     * Method that returns the main view outcome to align with TaskFlowBean.isInplaceNavigation method.
     * @return Returns the main view outcome when in-place navigation is on, otherwise null.
     */
    public String getMainViewOutcome() {
        return TaskFlowBean.isInplaceNavigation() ? "to-main-view" : null;
    }


    /**
     * This getter and the other hidden and excluded getters below read one key from their map and
     * treat a missing entry as false.
     */
    public boolean isSecurityTabSecurityGroupHidden() {
        Boolean hidden = m_HideSecTabCtrlsMap.get("dSecurityGroup");
        return hidden != null ? hidden : false;
    }

    public boolean isSecurityTabDocAccountHidden() {
        Boolean hidden = m_HideSecTabCtrlsMap.get("dDocAccount");
        return hidden != null ? hidden : false;
    }

    public boolean isSecurityTabRoleListHidden() {
        Boolean hidden = m_HideSecTabCtrlsMap.get("xClbraRoleList");
        return hidden != null ? hidden : false;
    }

    public boolean isSecurityTabAliasListHidden() {
        Boolean hidden = m_HideSecTabCtrlsMap.get("xClbraAliasList");
        return hidden != null ? hidden : false;
    }

    public boolean isSecurityTabUserListHidden() {
        Boolean hidden = m_HideSecTabCtrlsMap.get("xClbraUserList");
        return hidden != null ? hidden : false;
    }

    /**
     * Excluded controls are read from m_ExcludeSecTabCtrlsMap, apart from the hidden ones;
     * isSecurityTabEmpty counts either as absent.
     */
    public boolean isSecurityTabSecurityGroupExcluded() {
        Boolean excluded = m_ExcludeSecTabCtrlsMap.get("dSecurityGroup");
        return excluded != null ? excluded : false;
    }

    public boolean isSecurityTabDocAccountExcluded() {
        Boolean excluded = m_ExcludeSecTabCtrlsMap.get("dDocAccount");
        return excluded != null ? excluded : false;
    }

    public boolean isSecurityTabRoleListExcluded() {
        Boolean excluded = m_ExcludeSecTabCtrlsMap.get("xClbraRoleList");
        return excluded != null ? excluded : false;
    }

    public boolean isSecurityTabAliasListExcluded() {
        Boolean excluded = m_ExcludeSecTabCtrlsMap.get("xClbraAliasList");
        return excluded != null ? excluded : false;
    }

    public boolean isSecurityTabUserListExcluded() {
        Boolean excluded = m_ExcludeSecTabCtrlsMap.get("xClbraUserList");
        return excluded != null ? excluded : false;
    }
}
