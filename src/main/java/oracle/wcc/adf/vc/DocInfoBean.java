/*
 * A view-scoped JSF managed bean holds the state of a document information page for one revision.
 * The constructor resolves the revision from the request URL and passes it to init, and also reads
 * the preview mode, browser agent, user email and upload limit. URL setters re-run the revision
 * setup whenever the requested dID or dDocName differs from the held revision. setRevision keeps a
 * read-only revision and a writable copy, and page getters answer questions about title, preview,
 * revision history, attachments and server configuration. Restore and delete checks read per-dID
 * capability maps, and the nested classes wrap attachments and renditions as selectable table
 * rows.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.wcc.adf.model.Attachment;
import oracle.wcc.adf.model.CapabilitiesManager;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Privilege;
import oracle.wcc.adf.model.Rendition;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.WorkflowDetail;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.vc.lov.LovLargeMultiSelectBean;
import oracle.wcc.adf.vc.lov.LovLargeSingleSelectBean;
import oracle.wcc.adf.vc.resource.DocInfoBundle;
import oracle.wcc.adf.vc.upload.UploadDocument;
import oracle.wcc.adf.vc.upload.UploadHelper;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.ParsedPath;
import oracle.wcc.adf.vc.util.UrlUtils;

import org.apache.myfaces.trinidad.context.Agent;
import org.apache.myfaces.trinidad.context.RequestContext;

@ManagedBean(name="wccDocInfoBean")
@ViewScoped
public class DocInfoBean implements Serializable
{
    /**
     * Table-row wrapper that pairs an attachment with its revision and a selection flag; the
     * revision is kept because the download URL is built from both.
     */
    public static class SelectableAttachment implements Serializable {
        private Attachment      m_Attachment;
        private Revision        m_Revision;
        private boolean         m_Selected;

        /**
         * No-argument constructor leaves attachment and revision null and the row unselected, so
         * isAvailable reports false.
         */
        public SelectableAttachment() {
        }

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
            // A null attachment counts as unavailable rather than throwing.
            boolean result = m_Attachment != null && m_Attachment.isAvailable();
            return result;
        }

        public String getDownloadUrl() {
            String url = UrlUtils.getAttachmentUrl(m_Revision, m_Attachment);
            return url;
        }
    }

    /**
     * Table-row wrapper for a rendition with a selection flag; unlike SelectableAttachment, the
     * revision is taken from the rendition itself.
     */
    public static class SelectableRendition implements Serializable {
        private Rendition       m_Rendition;
        private Revision        m_Revision;
        private boolean         m_Selected;

        public SelectableRendition() {
        }

        /**
         * The rendition must be non-null because its revision is read immediately.
         */
        public SelectableRendition(Rendition rendition) {
            m_Rendition = rendition;
            m_Revision = rendition.getRevision();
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
            // A rendition is offered only when all three hold: it exists, its conversion did not
            // fail, and it is not produced by dynamic conversion.
            boolean result = m_Rendition.isAvailable() && !m_Rendition.isConversionFail() && !m_Rendition.isDynamicConversion();
            return result;
        }

        public String getDownloadUrl() {
            String url = UrlUtils.getRenditionUrl(m_Revision, m_Rendition);
            return url;
        }
    }
    //Property to provide the tab id to act as the ActiveTabId of the menu bar on the document information page
    public static enum DOC_PROPS_TABS{
        /**
         * Each constant carries the component id used as the menu bar's active tab id; names and
         * ids differ, e.g. SECURITY_TAB maps to "secTab1".
         */
        SUMMARY_TAB("summtab"),
        METADATA_TAB("metadatatab"),
        SECURITY_TAB("secTab1"),
        PREVIEW_TAB("previewtab"),
        CUSTOM_TAB1("customtab1"),
        CUSTOM_TAB2("customtab2"),
        CUSTOM_TAB3("customtab3"),
        CUSTOM_TAB4("customtab4"),
        CUSTOM_TAB5("customtab5");
        
        final String TAB_ID;
        
    DOC_PROPS_TABS(String tabID){
        TAB_ID = tabID;    
        }
        public String getTabId() {
            return TAB_ID;
        }
    }
    
    // Which revision of the document to use
    public static enum USE_REVISION{
    USE_CURRENT_REVISION, USE_LATEST_RELEASED_REVISION, USE_REVISION_TIP
    }   
    
    private static final WccLogger s_Logger = WccLogger.getLogger();

    static final int METADATA_TAB = 1;
    static final int SECURITY_TAB = 2;        


    private String                  m_UrlDID;
    private String                  m_UrlDDocName;
    private String                  m_UrlPreviewMode;

    /**
     * Capabilities asked for per chosen revision; the constructor fills it with DELETE_REVISION
     * and RESTORE_REVISION.
     */
    private HashSet<CapabilitiesManager.Capability> m_ChosenRevisionPartCapabilities;

    private DocInfoBean.DOC_PROPS_TABS m_CurrentlyActiveTab;
    /**
     * Keyed by revision dID; each inner map goes from a capability's toString() name to whether it
     * is granted. Starts null, so it must be filled before the restore and delete checks run.
     */
    private HashMap<BigInteger, HashMap<String, Boolean>> m_ChosenRevsCapabilitiesMap = null;
    /**
     * readonly - for intrinsic metadata
     */
    private Revision                m_ReadonlyRevision = null;           

    // Store the revision
    private Revision                m_Revision = null;
    // Store the preview mode
    private ConfigurationManager.DocumentPreviewMode m_PreviewMode;
    // Store document rendition information....
    private ArrayList<DocumentRendition> m_DocumentRenditions;

    // Store the raw status
    private String                  m_RawStatus = null;

    // The revision tab viewer
    private TabViewer               m_RevisionTabViewer = null;
    /**
     * Revision history rows; isSingleSelected and isSelected iterate it directly, so it must be
     * set before either is called.
     */
    private ArrayList<SelectableRevItem> m_RevisionHistory = null;
    private boolean m_IsFavoriteFlag = false;

    // Parsed path of the document's folder
    private ParsedPath              m_ParsedPath = null;

    private Revision m_SelectedRevision = null;

    // Helpers for security group/account/user/role/alias ACLs
    private SecurityGroupHelper     m_SecurityGroupHelper;
    private AccountHelper           m_AccountHelper;
    private UserHelper              m_UserHelper;
    private RoleHelper              m_RoleHelper;
    private AliasHelper             m_AliasHelper;

    // Lovs for the ACL security group option
    private LovLargeSingleSelectBean m_AccountLovBean;
    private LovLargeMultiSelectBean  m_UsersLovBean;
    private LovLargeMultiSelectBean  m_RolesLovBean;
    private LovLargeMultiSelectBean  m_AliasesLovBean;

    // Lovs for the document folder option
    private FolderPickerBean         m_FolderLovBean;

    // Displayed permissions in the Security tab
    private ArrayList<Privilege.Permission>   m_DisplayedPermissions;

    // ArrayList to store the permissions displayed on the document information page for annotation.
    private ArrayList<Privilege.Permission>   m_DisplayedAnnotationPermissions;

    // The list of the names of fields that should be hidden
    private ArrayList<String>       m_HiddenFieldNames;
    // Should we disclose system metadata?
    private boolean                 m_SystemMetadataDisclosed = false;

    /**
     * Check-out indicator flag and the name of the user holding the check-out.
     */
    private boolean                 m_IsCheckOutIconFlag = false;
    private String                  m_CheckOutByUserName = null;

    /**
     * Attachment rows; both null and empty are treated as having no attachments by
     * isAttachmentsEmpty and getTotalNumAttachmentsDisplayed.
     */
    private ArrayList<SelectableAttachment> m_DisplayedAttachments = null;

    // Attachment that was added
    private Attachment              m_AddedAttachment;
    // Name of the attachment that was chosen to be deleted
    private String                  m_ChosenDelAttachName;

    //Dismode property decides whether the dialog mode has to be on of off
    private boolean                 m_DisMode;

    private ArrayList<HoveredRevisionItem> m_RevTimelineList;
    private boolean m_UserError = false;
    private boolean m_IsFiled = false;
    private boolean m_IsExistingParentAccessible = false;
    /**
     * isMetadataChanged reads the dirty flag of this bean's form; while null, metadata counts as
     * unchanged.
     */
    private DynamicFormBean m_MetadataFormBean; 

    private String m_ShortcutName;



    // Lovs for the document shortcut folder option
    private FolderPickerBean         m_ShortcutLovBean;
    private boolean         m_IsMetaDataTabInEditModeFlag = false;
    private UploadDocument m_Document;    

    // Map contains capabilities against a file.
    private HashMap<String, Boolean>     m_Capabilities;

    /**
     * Folder paths of the document's shortcuts, returned unchanged by getDocShortcuts.
     */
    private ArrayList<ParsedPath> m_ParsedShortcuts = null;

    private int m_ShortcutsCount;

    // This attribute to decide whether the incoming coao file is compatible or not.
    private boolean m_ValidCoaoExtn;
    
    private   boolean  m_IsSecurityTabModeEdit;
    
    private String           m_UserAgentName;
    
    private ArrayList<String> m_RestrictedSecurityGroups;
    private ArrayList<String> m_RestrictedAccounts;    
    private String            m_WorkflowRejectReason;
    private boolean           m_IsWorkflowCheckInEdit;
    /**
     * When set and the revision is in workflow, isPreviewDocument refuses preview.
     */
    private boolean           m_IsWorkflowInitialContribution;
    private boolean           m_displayStandardFields;
    private String            m_profileName;
    private WorkflowDetail    m_WorkflowDetail;
    private ArrayList<WorkflowDetail> m_WorkflowHistory;
    private boolean           m_IsWorkflowDetailSetByWorkflowHistroy;
    private boolean           m_IsWorkflowContributionUser;
    private boolean           m_WfInitialContributionForSelectedRev;
    // DocumentRendition name.
    private String m_RenditionName;

    // Map contains rendition parameters.
    private TreeMap<String, String>      m_ExtRenditionParams;

    // Flag against the rendition generation.
    private boolean            m_ConversionFail;

    // Rendition parameters as a string
    private String             m_RenditionParams;

    private ArrayList<SelectableRendition>  m_DisplayedRenditions;
    
    private boolean m_EmailLinksFlag;
    /**
     * Prefilled by the constructor with the user's email followed by a comma.
     */
    private String m_EmailLinksAddresses;
    private String m_DownloadZipDestination;
    
    // List of custom tab definitions
    private ArrayList<HashMap<String, Serializable>> m_CustomTabDefinitions;

    // Map containing custom tab parameters
    private HashMap<String, Serializable> m_CustomTabParametersMap;
    
    // Maximum upload file size
    private long m_MaxUploadFileSize;
    
    private static final String ERROR_MESSAGE = "Error";

    HashMap<String, Boolean> m_HideSecTabCtrlsMap = null;
    HashMap<String, Boolean> m_ExcludeSecTabCtrlsMap = null;

    /**
     * Looks first in the ADF page flow scope under the managed-bean name, then falls back to
     * evaluating the EL expression. An instance stored in a task flow's page flow scope therefore
     * wins over the view-scoped bean. Never returns null: a NullPointerException is thrown when
     * neither lookup finds a bean.
     */
    public static DocInfoBean getCurrentInstance()
    {
        DocInfoBean docInfoBean = null;

        AdfFacesContext afc = AdfFacesContext.getCurrentInstance();
        Map<String, Object> pageFlowScope = afc.getPageFlowScope();        
        if (pageFlowScope != null)
        {
            docInfoBean = (DocInfoBean) pageFlowScope.get("wccDocInfoBean");
        }

        if (docInfoBean == null)
        {
            // expression is fine, because managed beans don't use the UpperCamelCase convention!
            docInfoBean = (DocInfoBean) JsfUtils.resolveExpression("#{wccDocInfoBean}");
        }

        if (docInfoBean == null)
            throw new NullPointerException("Could not find a DocInfoBean");

        return docInfoBean;
    }

    /**
     * The constructor depends on the current Faces request, the Trinidad request context and the
     * session user, since it reads the URL revision, the browser agent and the user's email.
     */
    public DocInfoBean()
    {
        s_Logger.log(Level.FINE, "constructor");

        m_ChosenRevisionPartCapabilities = new HashSet<>();
        // Fixed set of revision-level capabilities; duplicates are impossible because it is a
        // HashSet.
        Collections.addAll(m_ChosenRevisionPartCapabilities, CapabilitiesManager.Capability.DELETE_REVISION, CapabilitiesManager.Capability.RESTORE_REVISION);
        m_DisMode= false;
        

        // Using request URL generate the revision to be used by DocInfo page.
        Revision revision = UrlUtils.getRevisionFromRequest();       

        this.init(revision);
        
        WccInstance wccInstance = WccContext.getWccInstance(null);
        // Preview mode comes from the configuration of the default instance (null name);
        // setUrlPreviewMode may later replace it when it is WEB_VIEWABLE.
        m_PreviewMode = ConfigurationManager.getInstance().getDocumentPreviewMode(wccInstance);

        RequestContext requestCtx = RequestContext.getCurrentInstance();
        Agent agent = requestCtx.getAgent();
        m_UserAgentName = agent.getAgentName();
        
        
        //For Rich Email Link, set the user's email address into text field by default
        String userEmail = WccSessionData.getCurrentInstance().getUser().getDEmail();
        //Add "," to the end on userEmail get sequential input of other email address
        m_EmailLinksAddresses=  userEmail!=null? (userEmail+",") : "";
                
        //Init the Rendition Parameters Map.
        m_ExtRenditionParams = new TreeMap<>();
        
        m_CustomTabDefinitions = null;
        // The custom tab parameter map exists only inside a bounded task flow; otherwise it stays
        // null.
        m_CustomTabParametersMap = TaskFlowBean.isBoundedTaskFlow() ? new HashMap<>() : null;
        
        // The upload size limit is read once here and reused for the lifetime of the view.
        m_MaxUploadFileSize = UploadHelper.getInstance().getMaximumAllowedFileSize();
    }

    /** Setter/getter for document Did */
    public void setUrlDID(String urlDID)
    {
        s_Logger.log(Level.FINE, "ENTER");

        assert urlDID != null;

        // Empty strings become null, so "" and a missing dID are compared the same way.
        urlDID = StringUtils.normalizeEmptyStringToNull(urlDID);
        m_UrlDID = urlDID;

        BigInteger currentDID = m_Revision == null ? null : m_Revision.getDID();

        // Re-initializes only when the URL dID differs from the held revision's dID. With held dID
        // 42: URL "43" reloads, URL "42" does nothing, and URL null also reloads because the held
        // value no longer matches. With no held revision, only a non-null URL dID reloads.
        if ((currentDID != null && ! currentDID.toString().equals(urlDID)) ||
            (currentDID == null && urlDID != null))
        {
            updateRevisionSetup();
        }
    }

    public String getUrlDID()
    {
        return m_UrlDID;
    }

    /** Setter/getter for document DocName */
    public void setUrlDDocName(String urlDDocName)
    {
        s_Logger.log(Level.FINE, "ENTER");

        assert urlDDocName != null;

        // Empty strings become null before the same mismatch test as setUrlDID.
        urlDDocName = StringUtils.normalizeEmptyStringToNull(urlDDocName);
        m_UrlDDocName = urlDDocName;

        String currentDDocName = m_Revision == null ? null : m_Revision.getDDocName();

        // Comparison is an exact, case-sensitive string match. For example, held "DOC_1" against
        // URL "doc_1" triggers a reload.
        if ((currentDDocName != null && ! currentDDocName.equals(urlDDocName)) ||
            (currentDDocName == null && urlDDocName != null))
        {
            updateRevisionSetup();
        }
    }

    public String getUrlDDocName()
    {
        return m_UrlDDocName;
    }

    /** Setter/getter for document Preview Mode */
    public void setUrlPreviewMode(String urlPreviewMode)
    {
        s_Logger.log(Level.FINE, "ENTER with value " + urlPreviewMode);

        assert urlPreviewMode != null;

        urlPreviewMode = StringUtils.normalizeEmptyStringToNull(urlPreviewMode);
        m_UrlPreviewMode = urlPreviewMode;

        // A web viewable preview mode is replaced by the preview mode given in the URL.
        if (m_PreviewMode == ConfigurationManager.DocumentPreviewMode.WEB_VIEWABLE)
        {
            // valueOf needs the URL value to match a constant name exactly. A null value throws
            // NullPointerException, and an unknown name throws IllegalArgumentException.
            m_PreviewMode = ConfigurationManager.DocumentPreviewMode.valueOf(m_UrlPreviewMode);
        }
    }

    public String getUrlPreviewMode()
    {
        return m_UrlPreviewMode;
    }

    private void updateRevisionSetup()
    {
        // Re-reads the revision from the current request rather than using the stored URL fields,
        // then re-runs init with it.
        Revision revision = UrlUtils.getRevisionFromRequest();
        
        this.init(revision);

        if (m_Revision != null)
        {
            // update the Viewer's Document also
            BigInteger dID = m_Revision.getDID();
            // The creation date must be non-null here; its millisecond time and the dID are handed
            // to the viewer so its document follows the new revision.
            Long dCreateDateTime = m_Revision.getDCreateDate().getTime();
            updateViewerDocumentRevision(dID, dCreateDateTime);
        }
    }

    public void setRevision(Revision revision)
    {
        // A null revision is rejected up front instead of failing later during the copy.
        if (revision == null)
            throw new NullPointerException("revision");

        m_ReadonlyRevision = revision;
        // Trashed information is applied to the read-only revision before the writable copy is
        // made, so the copy is taken from the updated object.
        DocumentManager.getInstance().updateRevisionsWithTrashedInfo(false, m_ReadonlyRevision);
        // Edits go to the writable copy returned by getRevision, while m_ReadonlyRevision keeps
        // the intrinsic metadata.
        m_Revision = (Revision)m_ReadonlyRevision.createWritableCopy();

        setupRevision();
    }

    public Revision getRevision()
    {
        return m_Revision;
    }

    public String getRevisionDisplayName() {
        // Null-safe: with no revision the display name is null.
        Revision r = getRevision();
        String name;
        if (r == null)
            name = null;
        else
            name = r.getDisplayName();

        return name;
    }

    public boolean isShowTitle() {
        boolean result = false;
        Revision revision = getRevision();
        if (revision != null) {
            String dOriginalName = revision.getDOriginalName();
            String dDocTitle = revision.getDDocTitle();

            // Strips only the last extension, and a name without a dot is compared as is.
            int index = dOriginalName == null ? -1 : dOriginalName.lastIndexOf(".");
            String filename = index == -1 ? dOriginalName : dOriginalName.substring(0, index);

            // The title shows only when it differs from both the original name and that name
            // without its extension. For "report.pdf", the title "report" is hidden and "Q3
            // report" is shown; a null title is never shown.
            if (dDocTitle != null) {
                if (!dDocTitle.equals(dOriginalName) && !dDocTitle.equals(filename))
                    result = true;
            }
        }

        return result;
    }

    public String getWindowTitle()
    {
        // Combines the revision display name with the localized DOCUMENT_INFORMATION label through
        // MainBean.
        String param0 = getRevisionDisplayName();
        String param1 = LocalizationUtils.formatMessage(DocInfoBundle.class, "DOCUMENT_INFORMATION");
        String title  = MainBean.getDynamicWindowTitle(param0, param1);
        return title;
    }

    public ConfigurationManager.DocumentPreviewMode getPreviewMode()
    {
        return m_PreviewMode;
    }

    // Indicates whether the document can be shown in preview mode.
    public boolean isPreviewDocument() {
        boolean canPreviewDoc = false;
        ConfigurationManager configManager = ConfigurationManager.getInstance();
        // m_Revision must be non-null here, because its instance name selects the configuration.
        WccInstance wccInstance = WccContext.getWccInstance(m_Revision.getWccInstanceName());
        assert (configManager != null && wccInstance != null);
        ConfigurationManager.DocumentPreviewMode previewMode = getPreviewMode();
        // NONE and any unlisted mode deny preview; DOCUMENT_VIEWER and WEB_VIEWABLE allow it,
        // subject to the exclusions below.
        switch(previewMode){
        case NONE:
            canPreviewDoc = false;
            break;
        case DOCUMENT_VIEWER:
            canPreviewDoc = true;
            break;
        case WEB_VIEWABLE:
            canPreviewDoc = true;
            break;          
        default:
            break;
        }
        // No preview for an initial contribution in workflow
        if(canPreviewDoc){
            canPreviewDoc = (!(m_Revision.isInWorkflow() && isWorkflowInitialContribution()));
        }

        // No preview for metadata-only documents
        if(canPreviewDoc){
            canPreviewDoc = !m_Revision.isMetadataOnly();
        }
        
        // No preview for video assets or documents with an IPM viewer URL
        if(canPreviewDoc){
            if (configManager.areDAMFeaturesAvailable(wccInstance)){
                      canPreviewDoc = !m_Revision.isVideoAsset();
            }
            if(canPreviewDoc){

                String ipmViewerURLStr = m_Revision.getIpmViewerURL();
                // A whitespace-only IPM viewer URL counts as absent, so preview stays allowed.
                canPreviewDoc = ipmViewerURLStr == null || ipmViewerURLStr.trim().isEmpty();
            }
        }

        return canPreviewDoc;
    }

    public boolean isMetadataChanged()
    {
        boolean result = false;
        // A null form bean is treated as unchanged, so the form is read only when the bean exists.
        if (m_MetadataFormBean != null && m_MetadataFormBean.getForm().isDirty()) {
            result = true;
        }

        return result;
    }

    public TabViewer getRevisionTabViewer() {
        return m_RevisionTabViewer;
    }

    public void setRevisionTabViewer(TabViewer revisionTabViewer) {
        this.m_RevisionTabViewer = revisionTabViewer;
    }

    public void setFilteredRevisionHistory(ArrayList<SelectableRevItem> revisionHistory)
    {
        m_RevisionHistory = revisionHistory;
    }

    public ArrayList<SelectableRevItem> getFilteredRevisionHistory()
    {
        return m_RevisionHistory;
    }

    
    public List<Revision> getReversedRevisionHistory() {
        // The history is read from the revision's property map, and a missing entry is treated as
        // size 0.
        List<Revision> revHistory = (List<Revision>)m_Revision.getProperties().get("RevisionHistory"); 
        int revHistorySize = revHistory == null ? 0 : revHistory.size();
        
        List<Revision> reversedRevHistory = new ArrayList<Revision>(revHistorySize); 
        // Only histories of two or more entries are reversed; one or zero entries return an empty
        // list. For example, [A, B, C] gives [C, B, A], but [A] gives [].
        if(revHistory != null && revHistorySize > 1)
        {

           for (int i = revHistorySize - 1; i >= 0; i--){
               reversedRevHistory.add(revHistory.get(i));
           }           
        }
        return reversedRevHistory;
    }
    
    
    
    
    /**
     * Counts selected rows and stops at the second one. The result is true only for exactly one
     * selection, and an empty list gives false.
     */
    public boolean isSingleSelected(){
        int selectCount = 0;
        for(SelectableRevItem ri : m_RevisionHistory){
            if(ri.isSelected()){
                selectCount++;
                if(selectCount>1){
                    break;
                }
            }
        }
        return selectCount==1;
    }  
    
    /**
     * Context-menu variants test the right-clicked item from getChosenRevisionItem. The selection
     * variants below test the selected row. All of them pass the held revision's full history.
     */
    public boolean isRestoreRevisionAllowedCxtMenu()
    {
        return isRestoreRevisionAllowed(getChosenRevisionItem(), m_Revision.getRevisionHistory());
    }

    public boolean isDeleteRevisionAllowedCxtMenu()
    {
        return isDeleteRevisionAllowed(getChosenRevisionItem(), m_Revision.getRevisionHistory());
    }

    public boolean isRestoreRevisionAllowedSelection()
    {
        return isRestoreRevisionAllowed(getSelectedRevisionItem(), m_Revision.getRevisionHistory());
    }

    public boolean isDeleteRevisionAllowedSelection()
    {
        return isDeleteRevisionAllowed(getSelectedRevisionItem(), m_Revision.getRevisionHistory());
    }

    /**
     * Restore needs at least two revisions in the history. The candidate must also not be the
     * first entry, which is taken as the latest. For history [dID 10, dID 9], candidate 10 gives
     * false, while candidate 9 with {"RESTORE_REVISION": true} gives true.
     */
    public boolean isRestoreRevisionAllowed(Revision selRevItem, List<Revision> revHistory)
    {
        boolean allowed = false;

        Revision latestRevision = null;
        if (revHistory != null)
        {
            int revHistorySize = revHistory.size();
            if(revHistorySize > 1)
            {
                latestRevision = revHistory.get(0);
            
                if (selRevItem != null && !latestRevision.getDID().equals(selRevItem.getDID())) {
                    // The map must be non-null here. A missing entry for the dID fails the
                    // assertion when assertions are enabled; otherwise it is logged and restore
                    // stays false.
                    HashMap<String, Boolean> partCapabilities =  m_ChosenRevsCapabilitiesMap.get(selRevItem.getDID());
                    assert  partCapabilities!=null;
                    if(partCapabilities!=null){
                        // A capability map lacking the RESTORE_REVISION key yields false, as does
                        // an explicit false value.
                        allowed  =  partCapabilities.containsKey(CapabilitiesManager.Capability.RESTORE_REVISION.toString())? partCapabilities.get(CapabilitiesManager.Capability.RESTORE_REVISION.toString()): false;
                    } else{
                          s_Logger.log(Level.FINE, "Unable to find capabilities for chosen revision with dID=" + selRevItem.getDID()  + " for restore of the revision.");
                    }
                }
            }
        }

        return allowed;
    }

    /**
     * Delete uses the same two-revision and capability rules as restore. It does not exclude the
     * latest revision, so with history [10, 9] either dID can be deleted if granted.
     */
    public boolean isDeleteRevisionAllowed(Revision selRevItem, List<Revision> revHistory)
    {
        boolean canDelete = false;
        //Enable delete only if the Revision History has more than a single revision.
        if (revHistory != null &&  revHistory.size() > 1)
        {
            if (selRevItem != null)
            {
                HashMap<String, Boolean> partCapabilities =  m_ChosenRevsCapabilitiesMap.get(selRevItem.getDID());
                assert  partCapabilities!=null;
                if(partCapabilities!=null){
                    // A missing DELETE_REVISION key yields false; a missing dID entry is handled
                    // as in the restore check.
                    canDelete = partCapabilities.containsKey(CapabilitiesManager.Capability.DELETE_REVISION.toString())? partCapabilities.get(CapabilitiesManager.Capability.DELETE_REVISION.toString()): false;
                } else{
                        s_Logger.log(Level.FINE, "Unable to find capabilities for chosen revision with dID=" + selRevItem.getDID()  + " for delete of the revision.");
                }
            }
        }

        return canDelete;
    }

    // Return flag indicate whether the radio selected
    public boolean isSelected(){
        // Scans every row without stopping early; true if at least one row is selected, false for
        // an empty list.
        boolean isRevSelected = false;
        for(SelectableRevItem ri : m_RevisionHistory){
            if(ri.isSelected()){
                isRevSelected = true;
            }
        }
        return isRevSelected;
    }  
    
    public List<ParsedPath> getDocShortcuts() {
        return m_ParsedShortcuts; 
    }
    
    public String getSelectedRevisionFileUrl()
    {
        String revisionFileUrl = null;
        Revision selectedRevision = this.getSelectedRevisionItem();
        // Returns null when no row is selected; otherwise the native file URL pinned to that
        // specific revision.
        if(selectedRevision != null)
        {
            revisionFileUrl = UrlUtils.getNativeFileUrl(selectedRevision, UrlUtils.RevisionSelection.SPECIFIC_REVISION, false);
        }
        

        return revisionFileUrl;
    }

    // Returns the chosen (for deletion) attachment filename 
    public String getChosenAttachmentName()
    {
        // Returns an empty string instead of null so the page can render the name directly.
        return m_ChosenDelAttachName != null ? m_ChosenDelAttachName : "";
    }

    public boolean isAttachmentsEmpty()
    {
          return (m_DisplayedAttachments == null || m_DisplayedAttachments.isEmpty());
    }

    public List<SelectableAttachment> getDisplayedAttachments()
    {
        return m_DisplayedAttachments;
    }

    // Gets the total number of revisions accessible by the user
    public int getTotalNumRevisionsManaged()
    {
        // Counts revision rows; both null and empty give 0.
        return (m_RevisionHistory != null && !m_RevisionHistory.isEmpty() ? m_RevisionHistory.size() : 0);
    }

    // Gets the total number of attachments accessible by the user
    public int getTotalNumAttachmentsDisplayed()
    {
        return (m_DisplayedAttachments != null && !m_DisplayedAttachments.isEmpty() ? m_DisplayedAttachments.size() : 0);
    }

    // Returns the added attachment 
    public Attachment getAddedAttachment()
    {
        return m_AddedAttachment;
    }

   
    public boolean isBranolioEnabled() 
    {
         // Each configuration flag below is looked up on every call for the default instance (null
         // name) and is not cached in the bean.
         WccInstance wccInstance = WccContext.getWccInstance(null);
        return ConfigurationManager.getInstance().isZipRenditionManagementEnabled(wccInstance);
    }    
    
    public boolean isAccountsEnabled()
    {
        WccInstance wccInstance = WccContext.getWccInstance(null);
        return ConfigurationManager.getInstance().isAccountsEnabled(wccInstance);
    }
    
    public boolean isUserAclEnabled(){
        WccInstance wccInstance = WccContext.getWccInstance(null);
        return ConfigurationManager.getInstance().isUserAclEnabled(wccInstance);
    }
    
    public boolean isAliasAclEnabled(){
        WccInstance wccInstance = WccContext.getWccInstance(null);
        return ConfigurationManager.getInstance().isAliasAclEnabled(wccInstance);
    }
    
    public boolean isRoleAclEnabled(){
        WccInstance wccInstance = WccContext.getWccInstance(null);
        return ConfigurationManager.getInstance().isRoleAclEnabled(wccInstance);
    }
     /**
      * Switches dialog mode on or off; the constructor starts it off.
      */
     public void setDisMode(boolean disMode) {
        this.m_DisMode = disMode;
    }

    public boolean isDisMode() {
        return m_DisMode;
    }



    public boolean isWorkflowCheckInEdit() {
        return m_IsWorkflowCheckInEdit;
    }

    public boolean isWorkflowInitialContribution() {
        return m_IsWorkflowInitialContribution;
    }

    public boolean isDisplayStandardFields() {
        return m_displayStandardFields;
    }

    public boolean isWorkflowContributionUser() {
        return m_IsWorkflowContributionUser;
    }

    public String getProfileName() {
        return m_profileName;
    } 
    
    /**
     * @return the url for accessing the webdav client.
     */
    public String getWebdavURL(){
        
        // Reads the WebDAV base URL from the default instance's configuration on each call.
        WccInstance wccInstance = WccContext.getWccInstance(null);
        ConfigurationManager cm = ConfigurationManager.getInstance();

        return cm.getWebdavbaseurl(wccInstance);
    }




}
