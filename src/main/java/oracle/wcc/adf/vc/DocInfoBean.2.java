/*
 * A view-scoped JSF backing bean for a document properties view. It holds the displayed revision
 * as a writable copy plus a read-only original, along with its revision history, attachments,
 * renditions, workflow details and security-tab edit state. Tab visibility, the default tab and
 * the custom tab definitions come from the RuiConfiguration that TaskFlowBean returns; with no
 * configuration, every standard tab shows and Preview is the default. The event handlers
 * (checkout-and-edit callback, security save, security edit toggle, attachment add) change
 * m_Revision and persist it through DocumentOperationHelper or DocumentManager. They then reload
 * the revision and add partial targets so only the affected regions redraw.
 */
package oracle.wcc.adf.vc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;
import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.imaging.viewer.bean.ViewerBean;
import oracle.imaging.viewer.utils.ObjectLocator;
import oracle.wcc.adf.model.Attachment;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Rendition;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.WorkflowDetail;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.vc.intg.RuiConfiguration;
import oracle.wcc.adf.vc.lov.LovLargeMultiSelectBean;
import oracle.wcc.adf.vc.resource.DocInfoBundle;
import oracle.wcc.adf.vc.resource.DocumentsBundle;
import oracle.wcc.adf.vc.upload.UploadDocument;
import oracle.wcc.adf.vc.upload.UploadHelper;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.UrlUtils;

/**
 * Registered under the name wccDocInfoBean and kept for the life of the view, so its state carries
 * across postbacks of the same page; being view-scoped is also why the bean and its nested holders
 * implement Serializable.
 */
@ManagedBean(name = "wccDocInfoBean")
@ViewScoped
public class DocInfoBean implements Serializable {

    /**
     * Each constant carries the component id of its tab in the page; the SECURITY_TAB id secTab1
     * is the same id changeToEditSecurityTab searches for among the ancestors of the clicked
     * control.
     */
    public enum DOC_PROPS_TABS {
        SUMMARY_TAB       ("summtab"),
        METADATA_TAB      ("metadatatab"),
        SECURITY_TAB      ("secTab1"),
        PREVIEW_TAB       ("previewtab"),
        CUSTOM_TAB1       ("customtab1"),
        CUSTOM_TAB2       ("customtab2"),
        CUSTOM_TAB3       ("customtab3"),
        CUSTOM_TAB4       ("customtab4"),
        CUSTOM_TAB5       ("customtab5");

        final String TAB_ID;

        DOC_PROPS_TABS(String tabID) {
            TAB_ID = tabID;
        }

        public String getTabId() {
            return TAB_ID;
        }
    };

    /**
     * Selects which revision a page refresh loads; addAttachmentActionListener passes
     * USE_CURRENT_REVISION so the page reloads the revision just changed.
     */
    public enum USE_REVISION {
        USE_CURRENT_REVISION,                 // The current revision
        USE_LATEST_RELEASED_REVISION,         // The latest released revision
        USE_REVISION_TIP;                     // The revision tip
    };

    private static final WccLogger          s_Logger             = WccLogger.getLogger();

    /**
     * Unedited original of the displayed revision; changeToEditSecurityTab copies it back into
     * m_Revision when edit mode is left, which throws away unsaved security edits.
     */
    private Revision                        m_ReadonlyRevision   = null ;
    private Revision                        m_Revision           = null ;
    /**
     * Each history item carries two independent flags, a checkbox selection and a radio-button
     * choice; getSelectedRevisionItem and getChosenRevisionItem each read one of them.
     */
    private ArrayList<SelectableRevItem>    m_RevisionHistory    = null ;

    private AccountHelper                   m_AccountHelper ;
    private LovLargeMultiSelectBean         m_UsersLovBean ;
    private LovLargeMultiSelectBean         m_RolesLovBean ;
    private LovLargeMultiSelectBean         m_AliasesLovBean ;

    /**
     * Flipped on every successful checkout-and-edit callback; m_CheckOutByUserName is filled only
     * when this flag goes from false to true.
     */
    private boolean                         m_IsCheckOutIconFlag = false ;
    private String                          m_CheckOutByUserName = null ;
    private ArrayList<SelectableAttachment> m_DisplayedAttachments = null ;

    private boolean                         m_UserError          = false ;
    private DynamicFormBean                 m_MetadataFormBean ;
    private String                          m_ShortcutName ;
    private FolderPickerBean                m_ShortcutLovBean ;
    private UploadDocument                  m_Document ;
    private HashMap<String, Boolean>        m_Capabilities ;

    /**
     * True while the security tab shows its edit form; a successful save resets it to false, and a
     * save with no changes forces it to true.
     */
    private boolean                         m_IsSecurityTabModeEdit ;
    private String                          m_WorkflowRejectReason ;
    private WorkflowDetail                  m_WorkflowDetail;
    private ArrayList<WorkflowDetail>       m_WorkflowHistory;
    private boolean                         m_WfInitialContributionForSelectedRev;

    private String                          m_RenditionName;
    /**
     * A TreeMap keeps the parameters ordered by key, so getExtRenditionParams yields entries in
     * ascending key order.
     */
    private TreeMap<String, String>         m_ExtRenditionParams;
    private boolean                         m_ConversionFail;
    private String                          m_RenditionParams;
    private ArrayList<SelectableRendition>  m_DisplayedRenditions;
    private boolean                         m_EmailLinksFlag = false;
    private String                          m_EmailLinksAddresses;
    private String                          m_DownloadZipDestination;

    /**
     * Built lazily by getCustomTabDefinitions and then reused, so its contents reflect the
     * revision and configuration present at first use.
     */
    private ArrayList<HashMap<String, Serializable>> m_CustomTabDefinitions;
    private HashMap<String, Serializable>   m_CustomTabParametersMap;

    /*
     * A class to hold an attachment selected by a checkbox
     */
    public static class SelectableAttachment implements Serializable {

        private Attachment m_Attachment;
        private Revision   m_Revision;
        private boolean    m_Selected;

        public SelectableAttachment () {
            
        }
        /**
         * A new holder starts unselected; the revision is kept only to build the attachment
         * download URL.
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

        public boolean isAvailable() {
            // With the no-argument constructor the attachment stays null, and such a holder
            // reports itself unavailable instead of failing.
            return ((m_Attachment == null) ? false : m_Attachment.isAvailable()) ;
        }

        public String getDownloadUrl () {
            return UrlUtils.getAttachmentUrl(m_Revision, m_Attachment) ;
        }
    }

    /*
     * A class to hold a rendition selected by the checkbox
    */
    public static class SelectableRendition implements Serializable {

        private Rendition   m_Rendition;
        private Revision    m_Revision;
        private boolean     m_Selected;
        
        public SelectableRendition () {
            
        }
        public SelectableRendition(Rendition rendition)
        {
            m_Rendition = rendition;
            // The revision is taken from the rendition itself, so this constructor needs a
            // non-null rendition.
            m_Revision = m_Rendition.getRevision();
            m_Selected = false;
        }

        public Rendition getRendition() {
            return m_Rendition;
        }

        public void setSelected(boolean selected) {
            m_Selected = selected;
        }

        public boolean isSelected() {
            return m_Selected;
        }

        public boolean isAvailable() {
            // A rendition counts as downloadable only when it is available, its conversion did not
            // fail and it is not produced by dynamic conversion; all three must hold.
            return m_Rendition.isAvailable() && !m_Rendition.isConversionFail()
                && !m_Rendition.isDynamicConversion() ;
        }

        public String getDownloadUrl () {
            return UrlUtils.getRenditionUrl(m_Revision, m_Rendition) ;
        }
    }

    /**
     * Returns the absolute HTTP CGI URL of the current content server instance
     * 
     * Used for building absolute CGI URLs in HTMLs
     */
    public String getWebRootCGIPath() {
        WccInstance wccInstance = WccContext.getWccInstance(null);
        ConfigurationManager cm = ConfigurationManager.getInstance();
        return cm.getHttpAbsoluteCgiUrl(wccInstance);
     }
    
    /**
     * Returns the selected revision
     * 
     * @return Returns selected revision
     */
    public Revision getSelectedRevisionItem () {
        Revision selectedRevision = null;

        // Returns the first selected item in history order and stops there, so if several are
        // ticked only the earliest counts; returns null when none is selected.
        for (SelectableRevItem revItem: m_RevisionHistory) {
            if (revItem.isSelected()) {
                selectedRevision = revItem.getRevision();
                break;
            }
        }
        return selectedRevision;
    }

    /**
     * Returns the chosen revision (select a radio button)
     * 
     * @return Returns the chosen revision
     */
    public Revision getChosenRevisionItem () {
        Revision selectedRevision = null;

        // Same scan as getSelectedRevisionItem but on the radio-button flag; at most one item is
        // expected to be chosen, and null means none is.
        for (SelectableRevItem revItem: m_RevisionHistory) {
            if (revItem.isChosen()) {
                selectedRevision = revItem.getRevision();
                break;
            }
        }
        return selectedRevision;
    }

    public void setUserError(boolean userError) {
        m_UserError = userError;
    }

    public boolean isUserError() {
        return m_UserError;
    }

    public void setMetadataFormBean(DynamicFormBean metadataFormBean) {
        this.m_MetadataFormBean = metadataFormBean;
    }

    public DynamicFormBean getMetadataFormBean() {
        return m_MetadataFormBean;
    }

    public void setShortcutName(String shortcutName) {
        this.m_ShortcutName = shortcutName;
    }

    public String getShortcutName() {
        return m_ShortcutName;
    }

    public void setShortcutLovBean(FolderPickerBean shortcutLovBean) {
        this.m_ShortcutLovBean = shortcutLovBean;
    }

    public FolderPickerBean getShortcutLovBean() {
        return m_ShortcutLovBean;
    }

    public HashMap<String, Boolean> getCapabilities() {
        return m_Capabilities;
    }

    public void setCapabilities(HashMap<String, Boolean> capabilities) {
        this.m_Capabilities = capabilities;
    }

    public String getWorkflowRejectReason() {
        return m_WorkflowRejectReason;
    }

    public void setWorkflowRejectReason(String workflowRejectReason) {
        this.m_WorkflowRejectReason = workflowRejectReason;
    }

    /**
     * @return the workflowDetail
     */
    public WorkflowDetail getWorkflowDetail() {
        return m_WorkflowDetail;
    }

    /**
     * @return the workflow step details
     */
    public ArrayList<WorkflowDetail.StepDetail> getStepDetails() {
        // Delegates to the current workflow detail, so m_WorkflowDetail must already be loaded
        // before the page asks for step details.
        ArrayList<WorkflowDetail.StepDetail> stepDetails = m_WorkflowDetail.getStepDetails();
        return stepDetails;
    }

    /**
     * 
     * @return a History of abstracted workflow information
     */
    public ArrayList<WorkflowDetail> getWorkflowHistory() {
        return m_WorkflowHistory;
    }

    /**
     * 
     * @return if selected RevItem has workflow contributions
     */
    public boolean getWfInitialContributionForSelectedRev() {
        return m_WfInitialContributionForSelectedRev;
    }

    /**
     * 
     * @param initialContribution whether the selected RevItem has workflow contributions
     */
    public void setWfInitialContributionForSelectedRev(boolean initialContribution) {
        m_WfInitialContributionForSelectedRev = initialContribution;
    }

    public boolean isRenditionSelected() {
        boolean retVal = false;
        // True as soon as any displayed rendition checkbox is ticked; the loop stops at the first
        // hit.
        for (SelectableRendition attch : getDisplayedRenditions()) {
            if (attch.isSelected()) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }
    
    public boolean isSystemRenditionSelected() {
        boolean retVal = false;
        for (SelectableRendition rendition : getDisplayedRenditions()) {
            // Both conditions must hold on the same rendition: a selected non-system rendition
            // next to an unselected system one gives false.
            if (rendition.isSelected() && rendition.getRendition().isSystemRendition()) {
                retVal = true;
                break;
            }
        }
        return retVal;
    }

    public String getRenditionName() {
        return this.m_RenditionName;
    }

    public Object[] getExtRenditionParams() {
        // entrySet().toArray() returns Map.Entry objects in key order; for example, params
        // {"width"→"800", "format"→"png"} come back as format first, then width.
        return m_ExtRenditionParams.entrySet().toArray();
    }

    public String getRenditionParams() {
        return this.m_RenditionParams;
    }

    public boolean getConversionFail() {
        return this.m_ConversionFail;
    }

    public boolean isRenditionsEmpty() {
        return (m_DisplayedRenditions == null || m_DisplayedRenditions.isEmpty()) ;
    }

    public List<SelectableRendition> getDisplayedRenditions () {
        return m_DisplayedRenditions ;
    }

    public int getTotalRenditionsDisplayed () {
        // Reports 0 for both a null and an empty list, so callers need not check for null.
        return ((m_DisplayedRenditions == null || m_DisplayedRenditions.isEmpty()) ? 0 : m_DisplayedRenditions.size()) ;
    }

    public boolean getEmailLinksFlag() {
        return this.m_EmailLinksFlag;
    }

    public void setEmailLinksFlag(boolean emailLinksFlag) {
        this.m_EmailLinksFlag = emailLinksFlag;
    }

    public String getEmailLinksAddresses() {
        return this.m_EmailLinksAddresses;
    }

    public void setEmailLinksAddresses(String emailLinksAddresses) {
        this.m_EmailLinksAddresses = emailLinksAddresses;
    }

    public String getDownloadZipDestination() {
        return this.m_DownloadZipDestination;
    }

    /**
     * Determines whether to hide the summary panel tab based on Select Rui settings result
     * 
     * @return true to hide the summary tab; false, to display it
     */
    public boolean isHideSummaryTab() {
        // Each hide check defaults to false (tab shown) when no configuration exists, and passes
        // m_Revision so the configuration can decide per document.
        boolean result = false;
        RuiConfiguration ruiConf = TaskFlowBean.getRuiConfiguration();
        if (ruiConf != null) {
            result = ruiConf.hideSummaryTab(m_Revision);
        }
        return result;
    }

    /**
     * Determines whether to hide the metadata panel tab based on Select Rui settings result
     * 
     * @return true to hide the metadata tab; false, to display it
     */
    public boolean isHideMetadataTab() {
        boolean result = false;
        RuiConfiguration ruiConf = TaskFlowBean.getRuiConfiguration();
        if (ruiConf != null) {
            result = ruiConf.hideMetadataTab(m_Revision);
        }
        return result;
    }

    /**
     * Determines whether to hide the security panel tab based on Select Rui settings result
     * 
     * @return true to hide the security tab; false, to display it
     */
    public boolean isHideSecurityTab() {
        boolean result = false;
        RuiConfiguration ruiConf = TaskFlowBean.getRuiConfiguration();
        if (ruiConf != null) {
            result = ruiConf.hideSecurityTab(m_Revision);
        }
        return result;
    }

    /**
     * Determines whether to hide the Preview panel tab based on Select Rui settings result
     * 
     * @return true to hide the preview tab; false, to display it
     */
    public boolean isHidePreviewTab() {
        boolean result = false;
        RuiConfiguration ruiConf = TaskFlowBean.getRuiConfiguration();
        if (ruiConf != null) {
            result = ruiConf.hidePreviewTab(m_Revision);
        }
        return result;
    }

    /**
     * Selects the default document information tab based on Select Rui (SRui) settings result
     * 
     * @return the default tab, or the preview tab if no Rui configuration selects one
     */
    public DOC_PROPS_TABS getDefaultDocInfoTab() {
        // Preview is the fallback; unlike the hide checks, the configuration is asked with a null
        // revision, so its choice cannot depend on the displayed document.
        DOC_PROPS_TABS defaultDocInfoTab = DOC_PROPS_TABS.PREVIEW_TAB;

        RuiConfiguration ruiConf = TaskFlowBean.getRuiConfiguration();
        if (ruiConf != null) {
            DOC_PROPS_TABS customDocInfoDefaultTab = ruiConf.selectRuiDefaultDocInfoTab(null);
            if (customDocInfoDefaultTab != null) {
                defaultDocInfoTab = customDocInfoDefaultTab;
            }
        }
        return defaultDocInfoTab;
    }

    /**
     * Gets the list of custom tab definitions for the document information tab panel.
     * 
     * @return the lists of custom tab definition, each contained in a hashmap of key-value pairs listed below:
     *         <pre>
     *   - tabEnum - String value of tab ENUM: {CUSTOM_TAB1, CUSTOM_TAB2, CUSTOM_TAB3, CUSTOM_TAB4 or CUSTOM_TAB5}
     *   - name - String value of custom tab name 
     *   - icon - String value of custom tab icon
     *   - taskFlowId - String value of the custom tab task flow Id
     *   - detectChangeFunction - The JS detect function for the custom tab content changes
     *   - discardChangeFunction  The JS discard function for the custom tab content changes
     *   - unsavedChangeMessage - The unsaved change dialog/alert message
     *   - rendered - Boolean value indicating whether to show the custom tab
     * </pre>
     */
    public ArrayList<HashMap<String, Serializable>> getCustomTabDefinitions() {
        // Reuse cached definitions if they already exist
        if (m_CustomTabDefinitions == null) {
            // Always holds exactly five definitions, one per CUSTOM_TAB constant, whatever the
            // configuration supplies.
            m_CustomTabDefinitions = new ArrayList<HashMap<String, Serializable>>(5);

            RuiConfiguration ruiConf = TaskFlowBean.getRuiConfiguration();
            ArrayList<RuiConfiguration.CustomTab> customTabs = ruiConf == null ? null : ruiConf.getCustomTabs();
            // The count is 0 when there is no configuration or it lists no tabs, which turns every
            // slot into a placeholder.
            int customTabCount = customTabs == null ? 0 : customTabs.size();

            String defaultLabel = LocalizationUtils.formatMessage(DocInfoBundle.class, "TAB_CUSTOM");
            String defaultUnsavedChangeMessage = LocalizationUtils.formatMessage(DocInfoBundle.class, "CUSTOM_TAB_UNSAVED_CHANGES_MESSAGE");
            for (int i = 0; i < 5; i++) {
                // Slots past the configured count get a null tab; for example, with two configured
                // tabs, CUSTOM_TAB1 and CUSTOM_TAB2 use their settings, while CUSTOM_TAB3 to
                // CUSTOM_TAB5 get the default label, null fields and rendered false. Configured
                // tabs beyond the fifth are ignored.
                RuiConfiguration.CustomTab customTab = (i >= customTabCount) ? null : customTabs.get(i);
                HashMap<String, Serializable> ctDef = new HashMap<String, Serializable>();
                ctDef.put("tabEnum", "CUSTOM_TAB" + (i + 1));
                ctDef.put("name", (customTab == null) ? defaultLabel : customTab.getName());
                ctDef.put("icon", (customTab == null) ? null : customTab.getIcon());
                ctDef.put("taskFlowId", (customTab == null) ? null : customTab.getTaskFlowId());
                ctDef.put("detectChangeFunction", (customTab == null) ? null : customTab.getDetectChangeFunction());
                ctDef.put("discardChangeFunction", (customTab == null) ? null : customTab.getDiscardChangeFunction());
                // The default unsaved-change message applies only to configured tabs that give
                // none; placeholder slots keep null.
                ctDef.put("unsavedChangeMessage", (customTab == null) ? null :
                    (customTab.getUnsavedChangeMessage() == null) ? defaultUnsavedChangeMessage : customTab.getUnsavedChangeMessage());
                // Visibility is computed against m_Revision when the cache is built and is not
                // recomputed later by this method.
                ctDef.put("rendered", (customTab == null) ? false : customTab.showTab(m_Revision));
                m_CustomTabDefinitions.add(ctDef);
            }

            s_Logger.log(Level.FINER, "custom tab definitions = ", new Object[]{ m_CustomTabDefinitions });
        }

        return m_CustomTabDefinitions;
    }
    
    public Map<String, Serializable> getCustomTabParametersMap() {
        // Inside a bounded task flow the map is emptied and refilled on every call, so it holds
        // only the current revision under the key revision; otherwise it is returned unchanged.
        if (TaskFlowBean.isBoundedTaskFlow()) {
            m_CustomTabParametersMap.clear();
            m_CustomTabParametersMap.put("revision", m_Revision);
        }
        return m_CustomTabParametersMap;
    }

    /**
     * Generate the list of annotation types available for download
     * 
     * @return List of annotation types, each being a hashmap of two entries:
     *         <pre>
     *   - name: human readable annotation type to be shown in the LoV
     *   - format: annotation mime type to be used in the export operation
     * </pre>
     */
    public ArrayList<HashMap<String, String>> getDownloadableAnnotations() {
        // Always the same two rows, annotated PDF and annotated TIFF, each pairing a localized
        // label with the MIME type used for export.
        ArrayList<HashMap<String, String>> tableRows = new ArrayList<HashMap<String, String>>(2);

        HashMap<String, String> row1 = new HashMap<String, String>();
        row1.put("name", LocalizationUtils.formatMessage(DocInfoBundle.class, "ANNOTATED_PDF"));
        row1.put("format", "application/pdf");
        tableRows.add(row1);

        HashMap<String, String> row2 = new HashMap<String, String>();
        row2.put("name", LocalizationUtils.formatMessage(DocInfoBundle.class, "ANNOTATED_TIFF"));
        row2.put("format", "image/tiff");
        tableRows.add(row2);

        return tableRows;
    }

    /**
     * Checkout and Edit Doc callback action.
     * 
     * @param clientEvent
     */
    public void checkOutAndEditCallback(ClientEvent clientEvent) {
        Profiler.captureEventHandler();
        final UIComponent component = clientEvent.getComponent();
        // The revision comes from the component's currentRevision attribute, not from m_Revision;
        // it is used for the success message.
        Revision revision = (Revision) component.getAttributes().get("currentRevision");

        // Extract the return code from the client event; -1 when none was sent
        Double rc = (Double) clientEvent.getParameters().get("retCode");
        // The cast shows the client parameter arrives as a Double; it is truncated to an int, so
        // 0.0 becomes 0 (success), and a missing parameter becomes -1.
        Integer retCode = (rc == null) ? -1 : rc.intValue();

        /* Based upon the return code retrieved from the Checkout & Edit popup dialog,
         * add a success message.
         */
        boolean hasCoaoSucceeded = false;
        // Only code 0 counts as success; any other code, including the -1 for a missing value,
        // adds no message and leaves the checkout flag unchanged.
        switch (retCode) {
        case 0:
            MessageUtils.addWccSuccessMessage(DocumentsBundle.class, "DOC_CHECKOUT_SUCCESSFUL", revision.getDisplayName());
            hasCoaoSucceeded = true;
            break;
        default:
            break;
        }

        if (hasCoaoSucceeded) {
            if (!m_IsCheckOutIconFlag) {
                // The user name is recorded only on the transition into the checked-out state;
                // flipping back keeps the old name.
                m_CheckOutByUserName = getLoggedInUserName();
            }
            // A toggle, not a set: a second successful callback flips the icon flag back to false.
            m_IsCheckOutIconFlag = !m_IsCheckOutIconFlag;
        }
        // The page refreshes whether or not checkout succeeded, so any error shown by the dialog
        // is followed by a redraw.
        refreshPage(component);
    }

    /**
     * Save document security changes.
     * 
     * @param actionEvent
     */
    public void saveDocSecuritySettings(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        boolean hasEditedSecurity = false;

        Revision newRev = null;
        int dirtyFlag = 0;

        // A changed security group alone is enough to count as a security edit.
        if (m_Revision.isDirty("dSecurityGroup")) {
            hasEditedSecurity = true;
        }
        // Account, user, role and alias changes are written into m_Revision as strings only when
        // their helper or list reports itself dirty, so untouched fields keep their stored values.
        if (m_AccountHelper != null && m_AccountHelper.isDirty()) {
            m_Revision.setDDocAccount(m_AccountHelper.toString());
            hasEditedSecurity = true;
        }

        if (m_UsersLovBean != null) {
            AccessControlList userAclList = m_UsersLovBean.getAccessControlList();
            if (userAclList != null && userAclList.isDirty()) {
                m_Revision.setXClbraUserList(userAclList.toString());
                hasEditedSecurity = true;
            }
        }

        if (m_RolesLovBean != null) {
            AccessControlList roleAclList = m_RolesLovBean.getAccessControlList();
            if (roleAclList != null && roleAclList.isDirty()) {
                m_Revision.setXClbraRoleList(roleAclList.toString());
                hasEditedSecurity = true;
            }
        }

        if (m_AliasesLovBean != null) {
            AccessControlList aliasAclList = m_AliasesLovBean.getAccessControlList();
            if (aliasAclList != null && aliasAclList.isDirty()) {
                m_Revision.setXClbraAliasList(aliasAclList.toString());
                hasEditedSecurity = true;
            }
        }

        // Bit 1: security settings changed; bit 2: propagation flag changed
        if (hasEditedSecurity) {
            // dirtyFlag is a bit set: 1 means security fields changed and 2 means the propagation
            // flag changed. For example, both changed gives 3, and only propagation gives 2.
            dirtyFlag++;
        }

        if (m_Revision.isDirty("fInhibitPropagation")) {
            dirtyFlag = dirtyFlag + 2;
        }

        // With nothing dirty no update is sent and newRev stays null, which the branch below
        // treats as no change.
        if (dirtyFlag > 0) {
            newRev = DocumentOperationHelper.updateRevision(m_Revision, dirtyFlag);
        }

        // When access to the document can no longer be confirmed, the error page replaces the tab
        // update.
        if (confirmDocAccessIfError(m_Revision))
        {
            // A null result or a negative dID means no new revision was stored; only when nothing
            // was dirty does the bean show the no-changes notice and keep the form open.
            if (newRev == null || newRev.getDID().signum() < 0) {
                if (dirtyFlag == 0) {
                    MessageUtils.addWccInformationMessage(DocInfoBundle.class, "STAB_WARN_NO_CHANGES", null, null);
                    m_IsSecurityTabModeEdit = true;
                }
            } else {
                // The view moves to the newly stored revision by its dID and leaves edit mode;
                // setupRevision runs only if that lookup produced a revision.
                setRevisionByID(newRev.getDID());
                if (m_Revision != null) {
                    setupRevision();
                }
        
                m_IsSecurityTabModeEdit = false;
            }
        
            // The save/reset buttons on the tab follow the inverse of the edit flag.
            toggleSaveResetButtonOnTab(actionEvent.getComponent(), 2, !m_IsSecurityTabModeEdit);
        }
        else
        {
            displayDocErrorPage(false);
        }

        // The document viewer is refreshed only outside dis mode, when a preview is shown in
        // document viewer mode, so the viewer picks up the new security settings.
        if (!isDisMode()
                && isPreviewDocument()
                && getPreviewMode() == ConfigurationManager.DocumentPreviewMode.DOCUMENT_VIEWER) {
            ViewerBean viewerBean = ObjectLocator.getViewerBean();
            viewerBean.refreshViewerOnSecurityUpdate();
        }
    }

    /**
     * Toggle Doc Security Edit Mode.
     * 
     * @param actionEvent
     */
    public void changeToEditSecurityTab(ActionEvent actionEvent) {
        Profiler.captureEventHandler();

        UIComponent comp = actionEvent.getComponent();
        // The whole secTab1 ancestor becomes a partial target so the tab redraws in its new mode.
        UIComponent parent = JsfUtils.findComponentViaParent(comp, "secTab1");
        AdfFacesContext.getCurrentInstance().addPartialTarget(parent);

        m_IsSecurityTabModeEdit = !m_IsSecurityTabModeEdit;
        if (!m_IsSecurityTabModeEdit) {
            // Leaving edit mode replaces the working revision with a fresh copy of the read-only
            // one, discarding unsaved edits, then rebuilds the user, role and alias lists from it.
            m_Revision = (Revision) m_ReadonlyRevision.createWritableCopy();
            setupSecurityTabLovs();
        } else {
            // Entering edit mode sets the restricted security lists before focus is placed on the
            // form.
            setRestrictedSecurityLists();

            // Set focus in the opened security form
            if (isSecurityTabSecurityGroupExcluded() || isSecurityTabSecurityGroupHidden()) {
                UIComponent secTabHeader = parent.findComponent("pbl4");
                if (secTabHeader != null) {
                    JsfUtils.invokeJavaScript("oracle.wcc.adf.docProperties.setSecurityEditFocus('"
                            + secTabHeader.getClientId() + "');");
                }
            } else {
                UIComponent secGroupField = parent.findComponent("soc1");
                if (secGroupField != null) {
                    JsfUtils.invokeJavaScript("oracle.wcc.adf.docProperties.setSecurityEditFocus('"
                            + secGroupField.getClientId() + "');");
                }
            }
        }

        toggleSaveResetButtonOnTab(comp, 2, !m_IsSecurityTabModeEdit);
    }

    /**
     * Returns the security mode, true if editing is enabled.
     * 
     * @return Returns the m_IsSecurityTabModeEdit.
     */
    public boolean isSecurityTabInEditMode() {
        return m_IsSecurityTabModeEdit;
    }

    /**
     * Invoked when adding a revision attachment.
     * 
     * @param actionEvent
     */
    public void addAttachmentActionListener(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        UIComponent component = actionEvent.getComponent();

        Attachment addAttachment = getAddedAttachment();
        // The upload runs only when there is an attachment and a non-empty upload token; otherwise
        // the method skips straight to the refresh and popup close.
        if (addAttachment != null
                && m_Document != null
                && m_Document.getToken() != null
                && !m_Document.getToken().isEmpty()) {

            // Set additional attributes for display selection
            addAttachment.setExtRenditionOriginalName(m_Document.getFileName());
            addAttachment.setExtRenditionFileType(m_Document.getFileType());
            addAttachment.setExtRenditionFileSize(Long.toString(m_Document.getSize()));
            // The new attachment joins the displayed list before the server call, so it is listed
            // even if the call then fails.
            m_DisplayedAttachments.add(new SelectableAttachment(addAttachment, m_Revision));

            // The stream reads the temporary upload stored under the token; the finally block
            // closes it and deletes that upload on every path.
            InputStream inputStream = UploadHelper.getInstance().getInputStream(m_Document.getToken());
            try {
                DocumentManager.getInstance().addAttachment(m_Revision, addAttachment, inputStream, m_Document.getFileType());
                MessageUtils.addWccSuccessMessage(DocInfoBundle.class, "ATTACHMENT_ADD_SUCCESS_MESSAGE", addAttachment.getExtRenditionName());
            } catch (WccException wexp) {
                // If the exception shows the document can no longer be accessed, the error page is
                // shown and the method returns early. That skips the refresh and popup close,
                // although the finally cleanup still runs.
                if (!confirmDocAccessIfException(m_Revision, wexp))
                {
                    displayDocErrorPage(false);
                    return;
                }
                String errMsg = LocalizationUtils.formatMessage(DocInfoBundle.class, "ATTACHMENT_ADD_ERROR_MESSAGE",
                        addAttachment.getExtRenditionName());
                MessageUtils.addWccErrorMessage(errMsg, wexp);
            } finally {
                // close the stream
                try {
                    // A failed close is only logged at FINE, so cleanup never hides the outcome of
                    // the upload.
                    inputStream.close();
                } catch (IOException e) {
                    s_Logger.log(Level.FINE, "Unable to close temporary file", e);
                }

                // remove the temporary upload
                UploadHelper.getInstance().delete(m_Document.getToken());
                // Clearing the document means a repeated invocation finds no token and does not
                // upload the same file again.
                m_Document = null;
            }
        }

        // The current revision is reloaded from the repository so the attachment list shows what
        // the server now holds.
        refreshDocPropertiesPageFromDB(DocInfoBean.USE_REVISION.USE_CURRENT_REVISION, m_Revision, component);
        UIComponent parent = JsfUtils.findComponentViaParent(component, "attpgl");
        AdfFacesContext.getCurrentInstance().addPartialTarget(parent);

        // Close the enclosing popup, if any
        UIComponent comp = component;
        // Walks up the component tree to the nearest RichPopup; when the listener is not inside a
        // popup, comp ends as null and nothing is closed.
        while (comp != null && !(comp instanceof RichPopup)) {
            comp = comp.getParent();
        }

        if (comp != null) {
            ((RichPopup) comp).cancel();
            AdfFacesContext.getCurrentInstance().addPartialTarget(comp);
        }
    }

}
