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
import java.io.IOException;
import java.io.InputStream;
import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;
import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.imaging.viewer.bean.ViewerBean;
import oracle.imaging.viewer.utils.ObjectLocator;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.vc.intg.RuiConfiguration;
import oracle.wcc.adf.vc.resource.DocumentsBundle;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.event.PopupFetchEvent;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.message.WccOutcomeMessage;
import oracle.adf.view.rich.component.rich.nav.RichButton;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.wcc.adf.model.FavoriteManager;
import oracle.wcc.adf.vc.resource.FavoritesBundle;
import oracle.wcc.adf.vc.resource.MainBundle;
import java.util.regex.Pattern;
import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseId;
import javax.faces.event.ValueChangeEvent;
import javax.faces.validator.ValidatorException;
import oracle.adf.view.rich.component.rich.RichForm;
import oracle.adf.view.rich.component.rich.layout.RichPanelGroupLayout;
import oracle.wcc.adf.vc.dis.DisDocInfoBean;
import oracle.wcc.adf.vc.resource.AssetsBundle;
import org.apache.myfaces.trinidad.event.DisclosureEvent;
import oracle.imaging.viewer.view.DocumentView;
import oracle.wcc.adf.model.WorkflowManager;
import oracle.wcc.adf.vc.message.GuidanceMessageBean;
import oracle.wcc.adf.vc.upload.CheckInUploadBean;
import oracle.wcc.adf.vc.resource.UploadBundle;
import org.apache.myfaces.trinidad.render.ExtendedRenderKitService;
import org.apache.myfaces.trinidad.util.Service;
import java.util.Collection;
import java.util.Iterator;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.form.Field;
import oracle.wcc.adf.model.form.FormManager;
import oracle.wcc.adf.model.form.ListOfValues;
import oracle.wcc.adf.vc.lov.RecentItemType;
import javax.faces.model.SelectItem;
import oracle.wcc.adf.model.AbstractItem;
import oracle.wcc.adf.model.Account;
import oracle.wcc.adf.model.DocumentShortcutQuery;
import oracle.wcc.adf.model.Library;
import oracle.wcc.adf.model.Link;
import oracle.wcc.adf.model.Profile;
import oracle.wcc.adf.model.ProfileManager;
import oracle.wcc.adf.model.SecurityGroup;
import org.apache.myfaces.trinidad.model.UploadedFile;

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
            return UrlUtils.getAttachmentUrl(m_Revision, m_Attachment);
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
            return UrlUtils.getRenditionUrl(m_Revision, m_Rendition);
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
            // valueOf needs the URL value to match a constant name exactly. A null value or an
            // unknown name keeps the configured preview mode.
            if (m_UrlPreviewMode != null)
            {
                try
                {
                    m_PreviewMode = ConfigurationManager.DocumentPreviewMode.valueOf(m_UrlPreviewMode);
                }
                catch (IllegalArgumentException e)
                {
                    s_Logger.log(Level.FINE, "Unknown preview mode " + m_UrlPreviewMode);
                }
            }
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
        return MainBean.getDynamicWindowTitle(param0, param1);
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
            toggleSaveResetButtonOnTab(actionEvent.getComponent(), SECURITY_TAB, !m_IsSecurityTabModeEdit);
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

        toggleSaveResetButtonOnTab(comp, SECURITY_TAB, !m_IsSecurityTabModeEdit);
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
        toggleSaveResetButtonOnTab(component,SECURITY_TAB,!m_IsSecurityTabModeEdit);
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
            toggleSaveResetButtonOnTab(actionEvent.getComponent(),METADATA_TAB,true);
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
                if (Integer.toString(METADATA_TAB).equals(tab)) {
                    // Unlike resetMetaDataTab, switching tabs also resets the form bean before
                    // recopying the revision.
                    m_MetadataFormBean.reset();
                    m_Revision = (Revision)m_ReadonlyRevision.createWritableCopy();
                    setupMetaDataTabFields(false,m_displayStandardFields);
                    toggleSaveResetButtonOnTab(component,METADATA_TAB,true);
                } else if (Integer.toString(SECURITY_TAB).equals(tab)) {
                    m_Revision = (Revision)m_ReadonlyRevision.createWritableCopy();
                    setupSecurityTabLovs();
                    String editMode = (String)clientEvent.getParameters().get("editMode");
                    // Only the literal "false" leaves security edit mode; any other value keeps
                    // the current mode.
                    if (null != editMode && "false".equals(editMode)) {
                        m_IsSecurityTabModeEdit = false;
                    }
                    toggleSaveResetButtonOnTab(component,SECURITY_TAB,!m_IsSecurityTabModeEdit);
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

   /**
    * Acts only on the Yes outcome. After unfiling, the document is refreshed if it can still be
    * accessed, otherwise the error page is shown.
    */
   public void removeDocumentFromLibrary(DialogEvent dialogEvent) {
      // Taken before unfiling so the refresh can locate the page from the dialog's component.
      UIComponent component = dialogEvent.getComponent();
      if (DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome())) {
         DocumentOperationHelper.unfile(m_Revision);
         if (confirmDocAccessIfError(m_Revision)) {
            refreshDocPropertiesPageFromDB(USE_REVISION.USE_CURRENT_REVISION, m_Revision, component);
         } else {
            displayDocErrorPage(false);
         }
      }
   }

   /**
    * Rebuilds the zip download URL from the renditions whose checkboxes are currently selected.
    */
   public void renditionSelectChangeListener(ValueChangeEvent valueChangeEvent) {
      try {
         Profiler.captureEventHandler();
         PhaseId currentPhase = FacesContext.getCurrentInstance().getCurrentPhaseId();

         /*
          * we'll use the common "delayed phase" technique for this event listener:
          * outside the UPDATE_MODEL_VALUES phase the event is queued again for that phase
          */
         if (currentPhase.equals(PhaseId.UPDATE_MODEL_VALUES)) {
            // Running in UPDATE_MODEL_VALUES means the selected flags read here are the ones from
            // this request rather than the previous one.
            ArrayList<Rendition> renditions = new ArrayList<Rendition>();
            for (SelectableRendition att : getDisplayedRenditions()) {
               if (att.isSelected()) {
                  renditions.add(att.getRendition());
               }
            }
            // For example, with two of three renditions ticked the URL covers those two; with none
            // ticked the destination becomes null.
            m_DownloadZipDestination =
                  (renditions.size() == 0 ? null : UrlUtils.getRenditionsBundleUrl(renditions));
         } else {
            valueChangeEvent.setPhaseId(PhaseId.UPDATE_MODEL_VALUES);
            valueChangeEvent.queue();
         }
      } catch (Exception exp) {
         WccExceptionHandler.handleException(exp);
      }
   }

   /**
    * Sends the selected renditions to the asset basket; nothing is added when none are selected,
    * but the popup is refreshed either way.
    */
   public void addRenditionsToClipboard(ActionEvent actionEvent) {
      Profiler.captureEventHandler();
      ArrayList<Rendition> renditions = new ArrayList<Rendition>();
      for (SelectableRendition att : getDisplayedRenditions()) {
         if (att.isSelected()) {
            renditions.add(att.getRendition());
         }
      }
      if (renditions.size() > 0) {
         AssetBasketHelper.addToBasket(renditions);
      }
      JsfUtils.refreshPopup(actionEvent);
   }

   /**
    * Finds the displayed rendition whose name matches the source component's extRenditionName
    * attribute, parses its parameters and opens the popRendProps popup.
    */
   public void showRenditionProperties(ActionEvent actionEvent) {
      try {
         Profiler.captureEventHandler();
         UIComponent source = actionEvent.getComponent();
         m_RenditionName = (String) source.getAttributes().get("extRenditionName");
         Rendition rendition = null;
         for (SelectableRendition srendition : getDisplayedRenditions()) {
            if (m_RenditionName.equals(srendition.getRendition().getRendName())) {
               rendition = srendition.getRendition();
               break;
            }
         }

         // The map is cleared first so parameters of a rendition shown earlier do not remain.
         m_ExtRenditionParams.clear();
         m_RenditionParams = rendition.getRendParams();
         m_ConversionFail = rendition.isConversionFail();
         Pattern parameterSplitter = Pattern.compile(",");
         Pattern keyValueSplitter = Pattern.compile("=");
         // The parameter string is split on commas and each piece on its first equals sign; pieces
         // without one are skipped, so "a=1,b,c=2" gives {a=1, c=2}.
         String[] keyValuePairs = parameterSplitter.split(m_RenditionParams);
         for (String keyValuePair : keyValuePairs) {
            if (keyValuePair.contains("=")) {
               String[] pair = keyValueSplitter.split(keyValuePair, 2);
               m_ExtRenditionParams.put(pair[0], pair[1]);
            }
         }

         // The popup is looked up relative to the clicked component, so it must sit under the same
         // parent tree.
         RichPopup popup =
               (RichPopup) JsfUtils.findComponentViaParent(source, "popRendProps");
         popup.show(new RichPopup.PopupHints());
      } catch (Exception e) {
         WccExceptionHandler.handleException(e);
      }
   }

   public void showAddRenditionsDialog(ActionEvent actionEvent) {
      Profiler.captureEventHandler();
      UIComponent c = null;
      for (c = actionEvent.getComponent(); (c != null); c = c.getParent()) {
         if (c instanceof RichForm) {
            break;
         }
      }
      RichForm form = (RichForm) c;
      assert form != null;

      RichPopup popup =
            (RichPopup) JsfUtils.findComponentViaParent(actionEvent.getComponent(),
               "addRendition");
      RichPopup.PopupHints hints = new RichPopup.PopupHints();
      // The launch-id hint ties the popup to the button that opened it.
      hints.add(RichPopup.PopupHints.HintTypes.HINT_LAUNCH_ID, actionEvent.getComponent());
      popup.show(hints);
   }

   /**
    * On Yes, deletes every selected rendition, doing nothing if none are selected, then refreshes
    * the popup and reloads the current revision.
    */
   public void deleteRenditions(DialogEvent dialogEvent) {
      Profiler.captureEventHandler();
      if (DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome())) {
         ArrayList<Rendition> renditions = getSelectedRenditions();
         if (renditions.size() > 0) {
            DocumentOperationHelper.deleteAssets(renditions);
         }
         JsfUtils.refreshPopup(dialogEvent);
         refreshDocPropertiesPageFromDB(USE_REVISION.USE_CURRENT_REVISION, m_Revision,
                                        dialogEvent.getComponent());
      }
   }

   /**
    * Resets upload state each time the add-rendition popup opens, so a file from an earlier
    * attempt is never reused.
    */
   public void addRenditionPopupFetchListener(PopupFetchEvent popupFetchEvent) {
      Profiler.captureEventHandler();
      m_Document = null;
      m_AddedAttachment = new Attachment();
   }

   /**
    * Closes the popup, then adds the uploaded file as a rendition of m_Revision only when an
    * upload token exists; the page is refreshed whether or not anything was added.
    */
   public void addRenditionActionListener(ActionEvent actionEvent) {
      Profiler.captureEventHandler();
      UIComponent component = actionEvent.getComponent();
      JsfUtils.closePopup(actionEvent);

      Attachment addedRendition = getAddedAttachment();
      if (addedRendition != null && m_Document != null && m_Document.getToken() != null
          && !m_Document.getToken().isEmpty()) {
         addedRendition.setExtRenditionName(addedRendition.getExtRenditionName());
         // Type, size and original name come from the uploaded file, with the size stored as a
         // decimal string.
         addedRendition.setExtRenditionFileType(m_Document.getFileType());
         addedRendition.setExtRenditionFileSize(Long.toString(m_Document.getSize()));
         addedRendition.setExtRenditionOriginalName(m_Document.getFileName());
         // The upload token stands for the stored file; the stream read from it is closed in the
         // finally block.
         InputStream inputStream = UploadHelper.getInstance().getInputStream(m_Document.getToken());
         try {
            DocumentManager.getInstance().addRendition(m_Revision, addedRendition, inputStream,
                                                       m_Document.getFileType());
            MessageUtils.addWccSuccessMessage(AssetsBundle.class, "ADD_RENDITION_SUCCESS",
                                              new Object[] {addedRendition.getExtRenditionName()});
         } catch (WccException wexp) {
            WccException userError = WccExceptionHandler.getUserError(wexp);
            // A message is shown only when getUserError returns a user-facing error; otherwise no
            // error message is added here.
            if (userError != null) {
               String errMsg =
                     LocalizationUtils.formatMessage(AssetsBundle.class, "ADD_RENDITION_ERROR",
                                                     new Object[] {addedRendition.getExtRenditionName()});
               MessageUtils.addWccErrorMessage(errMsg, wexp);
            }
         } finally {
            // Runs whether adding succeeded or failed: close the stream, delete the upload by its
            // token, then clear m_Document so the token is never used twice.
            try {
               inputStream.close();
            } catch (IOException e) {
               s_Logger.log(Level.FINE, "Unable to close temporary file", e);
            }
            UploadHelper.getInstance().delete(m_Document.getToken());
            m_Document = null;
         }
      }
      refreshDocPropertiesPageFromDB(USE_REVISION.USE_CURRENT_REVISION, m_Revision, component);
   }

   /**
    * Resubmits the document for conversion
    */
   public void resubmitForConversion(ActionEvent actionEvent) {
      // Asks for conversion of m_Revision again and refreshes the page; any failure goes to
      // WccExceptionHandler instead of escaping the listener.
      try {
         Profiler.captureEventHandler();
         DocumentOperationHelper.resubmitForConversion(m_Revision);
         refreshPage(actionEvent.getComponent());
      } catch (Exception e) {
         WccExceptionHandler.handleException(e);
      }
   }

   /**
    * Emails links
    *
    * @param actionEvent
    */
   public void emailLinksActionListener(ActionEvent actionEvent) {
      // Closes and refreshes the popup before emailing links for the selected renditions to the
      // entered addresses, then refreshes the page.
      try {
         Profiler.captureEventHandler();
         closePopup(actionEvent);
         JsfUtils.refreshPopup(actionEvent);
         AssetBasketHelper.emailLinks(getSelectedRenditions(), getEmailLinksAddresses());
         refreshPage(actionEvent.getComponent());
      } catch (Exception e) {
         WccExceptionHandler.handleException(e);
      }
   }

   public boolean getToggleFavourite() {
      return m_IsFavoriteFlag;
   }

   /**
    * True only when a revision is loaded, it is marked checked out, and the check-out user name
    * exactly matches the logged-in user name (case-sensitive).
    */
   public boolean isContentCheckedOutByCurrentUser() {
      boolean flag = false;
      if (m_Revision != null && m_IsCheckOutIconFlag && m_CheckOutByUserName != null) {
         flag = m_CheckOutByUserName.equals(getLoggedInUserName());
      }
      return flag;
   }


   public boolean getIsFiled() {
      return m_IsFiled;
   }

   public ParsedPath getParsedPath() {
      return m_ParsedPath;
   }

   /**
    * Reads dID and dDocName from the popup source's attributes through EL, then passes both to
    * DocumentLinksInfoBean before setupLinks so the links are built for that revision.
    */
   public void linksPopupFetchListener(PopupFetchEvent popupFetchEvent) {
      Profiler.captureEventHandler();
      BigInteger dID =
         (BigInteger) JsfUtils.resolveExpression("#{source.attributes.dID}");
      String dDocName =
         (String) JsfUtils.resolveExpression("#{source.attributes.dDocName}");

      s_Logger.log(Level.FINEST, "links popup dID = " + dID);
      s_Logger.log(Level.FINEST, "links popup dDocName = " + dDocName);

      DocumentLinksInfoBean docLinksInfoBean = DocumentLinksInfoBean.getCurrentInstance();
      docLinksInfoBean.setDID(dID);
      docLinksInfoBean.setDDocName(dDocName);
      docLinksInfoBean.setupLinks(popupFetchEvent.getComponent());
   }

   public SecurityGroupHelper getSecurityGroupHelper() {
      return m_SecurityGroupHelper;
   }

   public AccountHelper getAccountHelper() {
      return m_AccountHelper;
   }

   public LovLargeSingleSelectBean getAccountLovBean() {
      return m_AccountLovBean;
   }

   public LovLargeMultiSelectBean getUsersLovBean() {
      return m_UsersLovBean;
   }

   public LovLargeMultiSelectBean getRolesLovBean() {
      return m_RolesLovBean;
   }

   public LovLargeMultiSelectBean getAliasesLovBean() {
      return m_AliasesLovBean;
   }

   public void setFolderLovBean(FolderPickerBean folderLov) {
      m_FolderLovBean = folderLov;
   }

   public FolderPickerBean getFolderLovBean() {
      return m_FolderLovBean;
   }

   public List<Privilege.Permission> getDisplayedPermissions() {
      return m_DisplayedPermissions;
   }

   public List<Privilege.Permission> getDisplayedAnnotationPermissions() {
      return m_DisplayedAnnotationPermissions;
   }

   public Revision getSelectedRevision() {
      return m_SelectedRevision;
   }

   public UserHelper getUserHelper() {
      return m_UserHelper;
   }

   public RoleHelper getRoleHelper() {
      return m_RoleHelper;
   }

   public AliasHelper getAliasHelper() {
      return m_AliasHelper;
   }

   public boolean isCheckedOut() {
      return m_IsCheckOutIconFlag;
   }

   public String getCheckOutByUserName() {
      return m_CheckOutByUserName;
   }

   /**
    * Unsaved changes on either the metadata tab or the security tab mark the page dirty.
    */
   public boolean isDirty() {
      return isMetadataChanged() || isSecurityAttributesModified();
   }

   /**
    * Rebuilds the timeline from m_Revision's history, which must be loaded, skipping trashed
    * revisions and reversing the order; history [r1, r2 trashed, r3] gives [r3, r1].
    */
   public List<HoveredRevisionItem> getRevTimelineItemsList() {
      List<Revision> revHistory = m_Revision.getRevisionHistory();
      if (m_RevTimelineList == null) {
         m_RevTimelineList = new ArrayList<HoveredRevisionItem>();
      } else {
         m_RevTimelineList.clear();
      }
      // A null or empty history leaves the list empty.
      if ((revHistory != null) && (!revHistory.isEmpty())) {
         for (Revision revision : revHistory) {
            assert revision != null;
            if (revision.isTrashed()) {
               continue;
            }
            m_RevTimelineList.add(new HoveredRevisionItem(revision.getDID(),
                                                          revision.getDRevLabel(),
                                                          revision.getDDocAuthor(),
                                                          revision.getDInDate()));
         }
         // And now reverse items in the list.
         Collections.reverse(m_RevTimelineList);
      }
      return m_RevTimelineList;
   }

   /**
    * Builds a new list on each call from the currently ticked renditions; it is empty when none
    * are ticked.
    */
   public ArrayList<Rendition> getSelectedRenditions() {
      ArrayList<Rendition> renditions = new ArrayList<Rendition>();
      for (SelectableRendition rendition : getDisplayedRenditions()) {
         if (rendition.isSelected()) {
            renditions.add(rendition.getRendition());
         }
      }
      return renditions;
   }

   /**
    * Ignored outside DIS mode; otherwise opens the window context named by the client event's
    * launchTarget parameter.
    */
   public void notifyDis(ClientEvent clientEvent) {
      Profiler.captureEventHandler();
      if (isDisMode()) {
         String launchTarget = (String) clientEvent.getParameters().get("launchTarget");
         DisDocInfoBean.getCurrentInstance().launchWindowContext(launchTarget);
      }
   }

   public boolean isMetaDataTabInEditMode() {
      return m_IsMetaDataTabInEditModeFlag;
   }

   /**
    * Metadata tab<br/>
    * Toggles all fields on the metadata tab between read-only and edit modes
    *
    * @param actionEvent action event generated by the button that toggles the mode
    */
   public void editMetaData(ActionEvent actionEvent) {
      Profiler.captureEventHandler();
      // Each call flips the mode, so two calls return the tab to where it started.
      m_IsMetaDataTabInEditModeFlag = !m_IsMetaDataTabInEditModeFlag;
      if (m_IsMetaDataTabInEditModeFlag == false) {
         // Use a new writable copy of the read-only revision, dropping any unsaved edits
         m_Revision = (Revision) m_ReadonlyRevision.createWritableCopy();
      }
      // Fields are rebuilt after the possible revision swap so they bind to the current
      // m_Revision.
      setupMetaDataTabFields(m_IsMetaDataTabInEditModeFlag, m_displayStandardFields);
      // 1 identifies the metadata tab here, as 2 identifies the security tab in
      // tabSelectedListener; the buttons are toggled to match the new mode.
      toggleSaveResetButtonOnTab(actionEvent.getComponent(), METADATA_TAB, !m_IsMetaDataTabInEditModeFlag);
   }

   /**
    * Checks whether an attachment with this name already exists
    *
    * @param context context
    * @param component parent component
    * @param object attachment name (expected to be a String)
    * @throws ValidatorException thrown if validation fails
    */
   public void validateAttachment(FacesContext context, UIComponent component, Object object) throws ValidatorException {
      // Expects the submitted value to be a String attachment name; a non-unique name is rejected
      // with a localized error message.
      String attachmentName = (String) object;
      FacesMessage message = null;
      if (!isUniqueAttachmentName(attachmentName)) {
         message =
               new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                LocalizationUtils.formatMessage(DocInfoBundle.class,
                                                                "ATTACHMENT_NAME_NOT_UNIQUE"),
                                LocalizationUtils.formatMessage(DocInfoBundle.class,
                                                                "ATTACHMENT_NAME_WARNING_MESSAGE"));
         throw new ValidatorException(message);
      }
   }

   public boolean isPelveTecEnabled() {
      // The WCC instance is obtained with a null argument, and the configuration for that instance
      // decides the result.
      WccInstance wccInstance = WccContext.getWccInstance(null);
      return ConfigurationManager.getInstance().isDynamicConversionEnabled(wccInstance);
   }

   public int getShortcutsCount() {
      return m_ShortcutsCount;
   }

   /**
    * Resets the flag first, so a null or empty extension always leaves it false; otherwise the
    * extension is checked by validateCoaoExtension.
    */
   public void setCoaoValidExtn() {
      m_ValidCoaoExtn = false;
      String dextension = m_Revision.getDExtension();
      if (!StringUtils.isNullOrEmpty(dextension)) {
         m_ValidCoaoExtn = validateCoaoExtension(dextension);
      }
   }

   public boolean isCoaoValidExtn() {
      return m_ValidCoaoExtn;
   }

   /**
    * Sets the active tab and runs the script for the selected custom tab
    *
    * @param discEvt discEvt
    */
   public void tabSelectedListener(DisclosureEvent discEvt) {
      // Collapse events are ignored; only the tab being opened changes m_CurrentlyActiveTab.
      if (discEvt.isExpanded()) {
         // -1 means the opened tab is not a custom tab, so no custom definition is looked up.
         int customTabIndex = -1;

         String compId = discEvt.getComponent().getId();
         if (DOC_PROPS_TABS.METADATA_TAB.TAB_ID.equals(compId)) {
            m_CurrentlyActiveTab = DOC_PROPS_TABS.METADATA_TAB;
         } else if (DOC_PROPS_TABS.SECURITY_TAB.TAB_ID.equals(compId)) {
            m_CurrentlyActiveTab = DOC_PROPS_TABS.SECURITY_TAB;
            // Opening the security tab while it is in edit mode drops back to read mode and
            // toggles its save and reset buttons to match.
            if (m_IsSecurityTabModeEdit) {
               m_IsSecurityTabModeEdit = false;
               UIComponent editBtn =
                  JsfUtils.findComponentViaParent(discEvt.getComponent(), "DOCTAB:edScbt1");
               if (editBtn != null) {
                  toggleSaveResetButtonOnTab(editBtn, SECURITY_TAB, !m_IsSecurityTabModeEdit);
               }
            }
         } else if (DOC_PROPS_TABS.SUMMARY_TAB.TAB_ID.equals(compId)) {
            m_CurrentlyActiveTab = DOC_PROPS_TABS.SUMMARY_TAB;
         } else if (DOC_PROPS_TABS.PREVIEW_TAB.TAB_ID.equals(compId)) {
            m_CurrentlyActiveTab = DOC_PROPS_TABS.PREVIEW_TAB;
         } else if (DOC_PROPS_TABS.CUSTOM_TAB1.TAB_ID.equals(compId)) {
            m_CurrentlyActiveTab = DOC_PROPS_TABS.CUSTOM_TAB1;
            customTabIndex = 0;
         } else if (DOC_PROPS_TABS.CUSTOM_TAB2.TAB_ID.equals(compId)) {
            m_CurrentlyActiveTab = DOC_PROPS_TABS.CUSTOM_TAB2;
            customTabIndex = 1;
         } else if (DOC_PROPS_TABS.CUSTOM_TAB3.TAB_ID.equals(compId)) {
            m_CurrentlyActiveTab = DOC_PROPS_TABS.CUSTOM_TAB3;
            customTabIndex = 2;
         } else if (DOC_PROPS_TABS.CUSTOM_TAB4.TAB_ID.equals(compId)) {
            m_CurrentlyActiveTab = DOC_PROPS_TABS.CUSTOM_TAB4;
            customTabIndex = 3;
         } else if (DOC_PROPS_TABS.CUSTOM_TAB5.TAB_ID.equals(compId)) {
            m_CurrentlyActiveTab = DOC_PROPS_TABS.CUSTOM_TAB5;
            customTabIndex = 4;
         }


         // Custom tab N uses entry N-1 of getCustomTabDefinitions, for example CUSTOM_TAB3 reads
         // index 2.
         @SuppressWarnings("unchecked") HashMap<String, Serializable> customTabDefinition =
            customTabIndex == -1 ? null :
            getCustomTabDefinitions().get(customTabIndex);

         // A script is generated and run for every opened tab, with a null definition for built-in
         // tabs.
         String script = generateJavaScript(customTabDefinition);
         JsfUtils.invokeJavaScript(script);
      }
   }

   /*
    * Registers the panel group layout of the document tab with the backing bean,
    * keyed by this bean.
    */
   public void setPglRuiDocTab(RichPanelGroupLayout pglRuiDocTab) {
      // The layout is stored in the backing bean's map under this bean instance, so each
      // DocInfoBean keeps its own entry.
      DocInfoBackingBean dibb = DocInfoBackingBean.getCurrentInstance();
      dibb.getPglRuiDocTabs().put(this, pglRuiDocTab);
   }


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

  /** Sets up the browse button and upload URLs for adding an attachment; always returns 0. */
  public int getAddAttchSetup() {
    // Both scripts go through the same render kit service and run in the order they are added, so
    // the browse button is set up before the URLs are.
    ExtendedRenderKitService service =
      Service.getRenderKitService(FacesContext.getCurrentInstance(),
                                   ExtendedRenderKitService.class);
    FacesContext context = FacesContext.getCurrentInstance();
    UIComponent pglRuiDocTab = getPglRuiDocTab();
    UIComponent addAttchHolder =
      (pglRuiDocTab == null) ? null :
      JsfUtils.findComponentViaParent(pglRuiDocTab, "addAttchHolder", true);
    // If the doc tab panel or the holder cannot be found, holderClientId is null and string
    // concatenation writes the text null into the script argument.
    String holderClientId =
      (addAttchHolder == null) ? null : addAttchHolder.getClientId();
    String browseButtonId = "addAttchBrowseButton";
    String browseInputFileId = "browseUploadSingleAttchFile";
    s_Logger.log("m_MaxUploadFileSize = " + m_MaxUploadFileSize, new Object[0]);
    // The maximum size is quoted, so the client receives it as a string and not as a number.
    service.addScript(context, "oracle.wcc.adf.fileUpload.setupBrowseButton("
                               + "'" + holderClientId + "','"
                               + browseButtonId + "','"
                               + browseInputFileId + "','"
                               + m_MaxUploadFileSize + "'"
                               + ")");
    String uploadURL = UrlUtils.getTemporaryAttchUploadUrl(false);
    String deleteURL = UrlUtils.getDeleteTemporaryAttchUploadUrl(false);
    service.addScript(context, "oracle.wcc.adf.fileUpload.setupUploadURL('" + uploadURL + "'"
                       +   ",'"
                       +    deleteURL + "'"
                       + ")");
    return 0;
  }

  /** Sets up the browse button and upload URLs for adding a rendition; always returns 0. */
  public int getAddRendSetup() {
    // Mirrors getAddAttchSetup but looks up "addRendHolder" and uses the rendition ids and URLs; a
    // change to one usually needs the same change in the other.
    ExtendedRenderKitService service =
      Service.getRenderKitService(FacesContext.getCurrentInstance(),
                                   ExtendedRenderKitService.class);
    FacesContext context = FacesContext.getCurrentInstance();
    UIComponent pglRuiDocTab = getPglRuiDocTab();
    UIComponent addRendHolder =
      (pglRuiDocTab == null) ? null :
      JsfUtils.findComponentViaParent(pglRuiDocTab, "addRendHolder", true);
    String holderClientId =
      (addRendHolder == null) ? null : addRendHolder.getClientId();
    String browseButtonId = "addRendBrowseButton";
    String browseInputFileId = "browseUploadSingleRendFile";
    s_Logger.log("m_MaxUploadFileSize = " + m_MaxUploadFileSize,
                 new Object[0]);
    service.addScript(context, "oracle.wcc.adf.fileUpload.setupBrowseButton("
                               + "'" + holderClientId + "','"
                               + browseButtonId + "','"
                               + browseInputFileId + "','"
                               + m_MaxUploadFileSize + "'"
                               + ")");
    String uploadURL = UrlUtils.getTemporaryRendUploadUrl(false);
    String deleteURL = UrlUtils.getDeleteTemporaryRendUploadUrl(false);
    service.addScript(context, "oracle.wcc.adf.fileUpload.setupUploadURL('" + uploadURL + "'"
                       +
                        ",'" + deleteURL + "'"
                       + ")");
    return 0;
  }

  /** Sets the uploadDocument's display related properties. */
  public void handleUploadEvent(ClientEvent clientEvent) {
    Profiler.captureEventHandler();
    String uploadType =
      (String) clientEvent.getParameters().get("UploadType");
    // Stale message and filename panels are re-rendered before the new file is recorded, so an
    // error from an earlier attempt is refreshed on this response.
    hideError(clientEvent.getComponent(), uploadType);
    Map wccFile =
      (Map) clientEvent.getParameters().get("wccFile");
    String name = (String) wccFile.get("name");
    String type = (String) wccFile.get("type");
    // The cast expects the client to send the size as a Double; longValue drops any fractional
    // part.
    long size = ((Double) wccFile.get("size")).longValue();
    // A fresh UploadDocument replaces any earlier one, so only one pending file is held. Its
    // transfer status starts at 0, and its token is filled in later by the token update handlers.
    m_Document = new UploadDocument();
    m_Document.setFileName(name);
    m_Document.setFileType(type);
    m_Document.setSize(size);
    m_Document.setFormattedSize(formatFileSize(size));
    m_Document.setTransferStatus(0);
  }

  /**
   * Shows an error message received from the client listener.
   */
  public void showError(ClientEvent clientEvent) {
    Profiler.captureEventHandler();
    String clientError =
      (String) clientEvent.getParameters().get("Error");
    String uploadType = 
      (String) clientEvent.getParameters().get("UploadType");
    // Each error key also serves as an UploadBundle message key in showMessage.
    // POST_REQUEST_FAILED additionally logs the error code the client sent.
    if (clientError.equals("POST_REQUEST_FAILED")) {
      Double errorCode =
        (Double) clientEvent.getParameters().get("ErrorCode");
      s_Logger.log("11805", new Object[] {errorCode});
      showMessage(clientEvent.getComponent(), uploadType,
                  clientError, "Error", null);
    }
    else if (clientError.equals("MAX_FILE_SIZE_ERROR")) {
      // The size limit is converted to KB text and passed as the single format parameter of the
      // MAX_FILE_SIZE_ERROR message.
      String maxSizeKB = ElFunctions.getFileSizeInKB(m_MaxUploadFileSize);
      showMessage(clientEvent.getComponent(), uploadType,
                  clientError, "Error", null,
                  maxSizeKB);
    }
    else if (clientError.equals("BASIC_UPLOAD_WARNING")) {
      // basic upload warnings are not shown
    }
    else {
      // Any other key is looked up unchanged, so every key the client can send needs an entry in
      // UploadBundle.
      showMessage(clientEvent.getComponent(), uploadType,
                  clientError, "Error", null);
    }
  }

  /**
   * Upload type "Attch" targets addAttchErrorMsg, and any other value, null included, targets
   * addRendErrorMsg. With a detail, the bundle text is the summary; without one, the summary is
   * null and the bundle text becomes the detail. Any messageType other than "Error" yields an
   * information message.
   */
  public void showMessage(UIComponent parentComp, String uploadType, String errorKey,
                          String messageType, String detailMessage, Object... params) {
    UIComponent invisible = null;
    if ("Attch".equals(uploadType)) {
      invisible = JsfUtils.findComponentViaParent(parentComp, "addAttchErrorMsg");
    } else {
      invisible = JsfUtils.findComponentViaParent(parentComp, "addRendErrorMsg");
    }
    String clientId = (invisible == null) ? null : invisible.getClientId();
    String summaryMessage =
      LocalizationUtils.formatMessage(UploadBundle.class, errorKey, params);
    if ("Error".equals(messageType)) {
      if (detailMessage != null) {
        JsfUtils.addFacesErrorMessageForComponent(clientId, summaryMessage, detailMessage);
      } else {
        JsfUtils.addFacesErrorMessageForComponent(clientId, null, summaryMessage);
      }
    } else {
      if (detailMessage != null) {
        JsfUtils.addFacesInformationMessageForComponent(clientId, summaryMessage, detailMessage);
      } else {
        JsfUtils.addFacesInformationMessageForComponent(clientId, null, summaryMessage);
      }
    }
  }

  /**
   * Nothing is cleared here. The message panel and the filename panel for the upload type are only
   * marked as partial targets, so they re-render on this response.
   */
  public void hideError(UIComponent parentComp, String uploadType) {
    if ("Attch".equals(uploadType)) {
      UIComponent msgPgl = 
        JsfUtils.findComponentViaParent(parentComp, "addAttchPgl");
      AdfFacesContext.getCurrentInstance().addPartialTarget(msgPgl);

      UIComponent browseButtonPgl =
        JsfUtils.findComponentViaParent(parentComp, "addAttchFilenamePgl");
      AdfFacesContext.getCurrentInstance().addPartialTarget(browseButtonPgl);
    } else {
      UIComponent msgPgl = 
        JsfUtils.findComponentViaParent(parentComp, "addRendPgl");
      AdfFacesContext.getCurrentInstance().addPartialTarget(msgPgl);

      UIComponent browseButtonPgl =
        JsfUtils.findComponentViaParent(parentComp, "addRendFilenamePgl");
      AdfFacesContext.getCurrentInstance().addPartialTarget(browseButtonPgl);
    }
  }

  /**
   * Relies on handleUploadEvent having set m_Document earlier in the view. It then refreshes the
   * filename panel and the "pgltls" button bar so they show the stored upload.
   */
  public void updateAddAttchToken(ClientEvent clientEvent) {
    Profiler.captureEventHandler();
    String token =
      (String) clientEvent.getParameters().get("token");
    m_Document.setToken(token);
    //
    // refresh the filename and button bar components
    //
    UIComponent component = clientEvent.getComponent();
    UIComponent filenamePglComp =
      JsfUtils.findComponentViaParent(component, "addAttchFilenamePgl");
    AdfFacesContext.getCurrentInstance().addPartialTarget(filenamePglComp);
    UIComponent buttonBarPglComp =
      JsfUtils.findComponentViaParent(component, "pgltls");
    AdfFacesContext.getCurrentInstance().addPartialTarget(buttonBarPglComp);
  }

  /**
   * Rendition counterpart of updateAddAttchToken, differing only in the filename panel id and the
   * "pgltlsa" button bar id.
   */
  public void updateAddRendToken(ClientEvent clientEvent) {
    Profiler.captureEventHandler();
    String token =
      (String) clientEvent.getParameters().get("token");
    m_Document.setToken(token);
    //
    // refresh the filename and button bar components
    //
    UIComponent component = clientEvent.getComponent();
    UIComponent filenamePglComp =
      JsfUtils.findComponentViaParent(component, "addRendFilenamePgl");
    AdfFacesContext.getCurrentInstance().addPartialTarget(filenamePglComp);
    UIComponent buttonBarPglComp =
      JsfUtils.findComponentViaParent(component, "pgltlsa");
    AdfFacesContext.getCurrentInstance().addPartialTarget(buttonBarPglComp);
  }

  /**
   * Shows the localized NO_FILE_SELECTED text until handleUploadEvent creates m_Document.
   */
  public String getUploadFilename() {
    String name = LocalizationUtils.formatMessage(
                  DocInfoBundle.class, "NO_FILE_SELECTED");
    if (m_Document != null) {
      name = m_Document.getFileName();
    }
    return name;
  }

  /**
   * This getter and isDisableUploadSaveButton are exact inverses: a pending document disables
   * browsing and enables saving.
   */
  public boolean getDisableUploadBrowseButton() {
    return m_Document != null;
  }

  public boolean isDisableUploadSaveButton() {
    return m_Document == null;
  }

  /**
   * Flags a user error, adds the invalid document message (optionally only when
   * no message is registered yet) and refreshes the top component.
   */
  private void displayDocErrorPage(boolean addOnlyIfMissing) {
    boolean addCustomMessage = true;
    m_UserError = true;
    // With addOnlyIfMissing, a message registered earlier takes priority, so a specific error is
    // not buried under the generic invalid-document one.
    if (addOnlyIfMissing && GlobalMessageBean.getCurrentInstance().isMessageRegistered()) {
      addCustomMessage = false;
    }
    if (addCustomMessage) {
      MessageUtils.addWccErrorMessage(DocInfoBundle.class, "ERROR_MESSAGE_INVALID_DOCUMENT");
    }
    // The top component is "gDocInfo" inside a bounded task flow and "d1" otherwise. If it is not
    // found, the page is not refreshed, but m_UserError stays set.
    String topComponentId = TaskFlowBean.isBoundedTaskFlow() ? "gDocInfo" : "d1";
    UIComponent pglDocTab = getPglRuiDocTab();
    UIComponent top =
      (pglDocTab == null) ? null :
      JsfUtils.findComponentViaParent(pglDocTab, topComponentId, true);
    if (top != null) {
      refreshPage(top);
    }
  }

  private void init(Revision revision) {
    // The per-revision collections are recreated on every init, so nothing from a previously shown
    // revision survives.
    m_ChosenRevsCapabilitiesMap = new HashMap<>();
    m_DocumentRenditions = new ArrayList<>();
    m_RevisionHistory = new ArrayList<>();
    m_HideSecTabCtrlsMap = new HashMap<>();
    m_ExcludeSecTabCtrlsMap = new HashMap<>();
    // fields never shown on the metadata form
    m_HiddenFieldNames = new ArrayList<>();
    m_HiddenFieldNames.add("xClbraAliasList");
    m_HiddenFieldNames.add("xClbraRoleList");
    m_HiddenFieldNames.add("xClbraUserList");
    m_HiddenFieldNames.add("dDocAccount");
    m_HiddenFieldNames.add("dSecurityGroup");
    // The form bean is created only once and survives re-init. Its expression must match the bean
    // name wccDocInfoBean and the metadataFormBean property.
    if (m_MetadataFormBean == null) {
      m_MetadataFormBean = new DynamicFormBean();
      m_MetadataFormBean.setDynamicFormBeanExpression("wccDocInfoBean.metadataFormBean");
    }
    // The revision is loaded here only outside a bounded task flow. A null revision clears both
    // revision fields and shows the error page.
    if (!TaskFlowBean.isBoundedTaskFlow()) {
      if (revision != null) {
        setRevision(revision);
        m_UserError = false;
      } else {
        m_ReadonlyRevision = null;
        m_Revision = null;
        displayDocErrorPage(true);
      }
    }
  }

  /**
   * Picks the first visible tab as the active one and tells the client
   * which custom tab, if any, was selected.
   */
  private void setInitialTab() {
    HashMap<String, Serializable> customTabDefinition = null;
    DOC_PROPS_TABS defaultActiveTab = getDefaultDocInfoTab();
    // In compact mode, with a previewable document and a visible preview tab, getDefaultDocInfoTab
    // decides. Otherwise the first visible tab wins, in the order summary, metadata, security.
    if (TaskFlowBean.isCompactMode() && isPreviewDocument() && !isHidePreviewTab()) {
      m_CurrentlyActiveTab = defaultActiveTab;
    } else if (!isHideSummaryTab()) {
      m_CurrentlyActiveTab = DOC_PROPS_TABS.SUMMARY_TAB;
    } else if (!isHideMetadataTab()) {
      m_CurrentlyActiveTab = DOC_PROPS_TABS.METADATA_TAB;
    } else if (!isHideSecurityTab()) {
      m_CurrentlyActiveTab = DOC_PROPS_TABS.SECURITY_TAB;
    } else if (isHidePreviewTab()) {
      for (HashMap<String, Serializable> ctDef : getCustomTabDefinitions()) {
        boolean rendered = (Boolean) ctDef.get("rendered");
        if (rendered) {
          // "tabEnum" must hold a constant name such as "CUSTOM_TAB1".
          m_CurrentlyActiveTab = DOC_PROPS_TABS.valueOf((String) ctDef.get("tabEnum"));
          customTabDefinition = ctDef;
          break;
        }
      }
    } else {
      m_CurrentlyActiveTab = DOC_PROPS_TABS.PREVIEW_TAB;
    }
    // The script is always sent, with returnObj null when the active tab is not a custom tab.
    String script = generateJavaScript(customTabDefinition);
    JsfUtils.invokeJavaScript(script);
  }

  private String generateJavaScript(HashMap<String, Serializable> customTabDefinition) {
    StringBuilder sb = new StringBuilder();
    // For example, a definition with detectChangeFunction "f" and the other two entries absent
    // yields var returnObj = new Object(); returnObj.detectChangeFunction = "f"; and null for the
    // other two fields.
    if (customTabDefinition == null) {
      sb.append("var returnObj = null;");
    } else {
      String detectChangeFunction = (String) customTabDefinition.get("detectChangeFunction");
      String discardChangeFunction = (String) customTabDefinition.get("discardChangeFunction");
      String unsavedChangeMessage = (String) customTabDefinition.get("unsavedChangeMessage");
      sb.append("var returnObj = new Object();");
      sb.append("returnObj.detectChangeFunction = ");
      if (detectChangeFunction == null) {
        sb.append("null;");
      } else {
        // Each value is inserted between double quotes exactly as stored.
        sb.append("\"" + detectChangeFunction + "\";");
      }
      sb.append("returnObj.discardChangeFunction = ");
      if (discardChangeFunction == null) {
        sb.append("null;");
      } else {
        sb.append("\"" + discardChangeFunction + "\";");
      }
      sb.append("returnObj.unsavedChangeMessage = ");
      if (unsavedChangeMessage == null) {
        sb.append("null;");
      } else {
        sb.append("\"" + unsavedChangeMessage + "\";");
      }
    }
    InstanceBean ib = InstanceBean.getCurrentInstance();
    // The instance key sends the call only to this page instance's client object.
    sb.append("oracle.wcc.adf.instances.callInstanceMethod('" + ib.getInstanceKey()
              + "', 'docProperties.setCustomTabSelected', returnObj);");
    s_Logger.log(Level.FINEST, " ### script = ", new Object[] {sb.toString()});
    return sb.toString();
  }

  private void refreshDocPropertiesPageFromDB(USE_REVISION useRevn, Revision currRev,
                                              UIComponent component) {
    Revision revision = null;
    // Does nothing when currRev is null.
    if (currRev != null) {
      switch (useRevn) {
        case USE_CURRENT_REVISION:
          revision = UrlUtils.resolveRevision(currRev.getDID(), null);
          break;
        case USE_LATEST_RELEASED_REVISION:
          revision = UrlUtils.resolveRevision(null, currRev.getDDocName());
          break;
        case USE_REVISION_TIP:
          revision = DocumentManager.getInstance().findByDDocName(null, currRev.getDDocName(), false);
          break;
        default:
          break;
      }
      // After setRevision, the restricted security lists are rebuilt only when the security tab is
      // shown in edit mode, and any selected revision is cleared. A null component skips the page
      // refresh.
      if (revision != null) {
        setRevision(revision);
        if (isSecurityTabDisplayed() && m_IsSecurityTabModeEdit) {
          setRestrictedSecurityLists();
        }
        m_SelectedRevision = null;
        if (component != null) {
          refreshPage(component);
        }
      } else {
        displayDocErrorPage(true);
      }
    }
  }

  /**
   * Clears only the selected flag; clearRevHistoryChoice clears the separate chosen flag. A null
   * or empty history is skipped.
   */
  private void clearRevHistorySelection() {
    if (m_RevisionHistory != null && m_RevisionHistory.size() > 0) {
      for (SelectableRevItem revHistoryitem : m_RevisionHistory) {
        revHistoryitem.setSelected(false);
      }
    }
  }

  private void clearRevHistoryChoice() {
    if (m_RevisionHistory != null && m_RevisionHistory.size() > 0) {
      for (SelectableRevItem revHistoryitem : m_RevisionHistory) {
        revHistoryitem.setChosen(false);
      }
    }
  }

  private void setRevisionByID(BigInteger revisionID) {
    try {
      m_ReadonlyRevision = DocumentManager.getInstance().findByDID(null, revisionID);
      // Trashed-state information is added to the read-only revision before the writable copy is
      // taken.
      DocumentManager.getInstance().updateRevisionsWithTrashedInfo(false, m_ReadonlyRevision);
      m_Revision = (Revision) m_ReadonlyRevision.createWritableCopy();
    } catch (Exception exp) {
      // A message is added only when the exception maps to a user error; any other exception adds
      // no message.
      WccException userError = WccExceptionHandler.getUserError(exp);
      if (userError != null) {
        MessageUtils.addWccErrorMessage(DocInfoBundle.class, "ERROR_MESSAGE_INVALID_REVISION");
      }
    }
  }

    /**
     * Order matters: capabilities are computed first because the metadata edit-mode check, the
     * button toggling and later helpers all read m_Capabilities.
     */
    private void setupRevision() {
        UIComponent pglDocTab = getPglRuiDocTab();
        UIComponent editBtn = null;
        Revision latestRevision = null;
        List<Revision> revHistory = null;

        setCapabilities(calculateCapabilities());
        loadProfileInfo();

        m_DocumentRenditions.clear();
        m_RevisionHistory.clear();
        m_SystemMetadataDisclosed = false;

        m_IsExistingParentAccessible = false;

        // Only one tab is reset per run. If the security tab was in edit mode, it leaves edit mode
        // first; the toggle then gets true, which disables save and reset, and the edit button
        // reads BUTTON_EDIT because the field is already false.
        if (m_IsSecurityTabModeEdit) {
            m_IsSecurityTabModeEdit = false;
            editBtn = (pglDocTab == null) ? null : JsfUtils.findComponentViaParent(pglDocTab, "edScbt1", true);
            if (editBtn != null) {
                toggleSaveResetButtonOnTab(editBtn, SECURITY_TAB, !m_IsSecurityTabModeEdit);
            } else {
                s_Logger.log(Level.FINER, "Could not locate DOCTAB:edScbt1");
            }
        }

        else if (isMetadataTabDisplayed() && !m_IsMetaDataTabInEditModeFlag) {
            // When the metadata tab is shown and not in edit mode, its save and reset buttons are
            // disabled. When it is in edit mode, the buttons are left as they are here.
            editBtn = (pglDocTab == null) ? null : JsfUtils.findComponentViaParent(pglDocTab, "editbtn", true);
            if (editBtn != null) {
                toggleSaveResetButtonOnTab(editBtn, METADATA_TAB, !m_IsMetaDataTabInEditModeFlag);
            } else {
                s_Logger.log(Level.FINER, "Could not locate DOCTAB:editbtn");
            }
        }

        setRawStatus();

        setDocumentRenditions();
        // Attachments are rebuilt from the current revision; entries that are external renditions
        // are dropped inside setupDocumentAttachments.
        setupDocumentAttachments(m_Revision.getAttachments());
        setupDocumentRenditions(m_Revision.getRenditions());
        m_DownloadZipDestination = null;

        revHistory = m_Revision.getRevisionHistory();
        if (revHistory != null && !revHistory.isEmpty()) {
            // The tab viewer counts active revisions, and its current index is counted from the
            // end. For example, 5 active revisions and a timeline index of 2 give current tab 3.
            int revHistorySize = getActiveRevisionsCount(m_Revision);
            if (m_RevisionTabViewer == null) {
                m_RevisionTabViewer = new TabViewer(revHistorySize, (revHistorySize - getRevTimelineTabIndex(m_Revision)));
            } else {
                m_RevisionTabViewer.setCurrentTabIndex((revHistorySize - getRevTimelineTabIndex(m_Revision)));
                // On reuse, the viewer is resized only when the active count has changed, for
                // example after a new revision was checked in.
                if (m_RevisionTabViewer.getTotalTabCount() != revHistorySize) {
                    m_RevisionTabViewer.setTotalTabCount(revHistorySize);
                }
            }
        }

        updateRevHistory();
        m_IsFavoriteFlag = m_Revision.isFavorite();
        m_IsFiled = (m_Revision.getOwnerFilePath() != null && !m_Revision.getOwnerFilePath().isEmpty());
        m_ParsedPath = new ParsedPath(m_Revision);

        // The expression string must match the managed bean name and the getMetadataFormBean
        // property for the dynamic form to bind back to this bean.
        if (m_MetadataFormBean == null) {
            m_MetadataFormBean = new DynamicFormBean();
            m_MetadataFormBean.setDynamicFormBeanExpression("wccDocInfoBean.metadataFormBean");
        }

        // An absent key and a FALSE value both count as no update right, and either one drops the
        // tab out of edit mode before the form is loaded.
        if (!m_Capabilities.containsKey(CapabilitiesManager.Capability.UPDATE_METADATA.toString()) ||
                !(m_Capabilities.get(CapabilitiesManager.Capability.UPDATE_METADATA.toString()).booleanValue())) {
            m_IsMetaDataTabInEditModeFlag = false;
        }

        // Runs after the edit flag is settled, so the form type (display or update) matches the
        // final mode.
        setupMetaDataTabFields(m_IsMetaDataTabInEditModeFlag, m_displayStandardFields);
        setupSecurityTabLovs();

        // If this revision is not checked out, take the checkout state from the latest revision

        m_IsCheckOutIconFlag = m_Revision.getDIsCheckedOut();
        m_CheckOutByUserName = m_Revision.getDCheckoutUser();

        // Takes effect only when this revision is not checked out and there is more than one entry
        // in the history. Entry 0 is taken as the latest; it is fetched again by DID only when it
        // differs from the current revision. For example, viewing revision 3 of 5 shows the
        // checkout user of revision 5.
        if (!m_IsCheckOutIconFlag && revHistory != null && revHistory.size() > 1) {
            latestRevision = revHistory.get(0);
            if (!m_Revision.getDID().equals(latestRevision.getDID())) {
                latestRevision = DocumentManager.getInstance().findByDID(null, latestRevision.getDID());
                m_IsCheckOutIconFlag = latestRevision.getDIsCheckedOut();
                m_CheckOutByUserName = latestRevision.getDCheckoutUser();
            }
        }

        // Clears any pending upload document from an earlier revision.
        m_Document = null;
        // Depends on m_IsExistingParentAccessible having been reset to false above, because
        // checkParentAccess only ever sets it to true.
        checkParentAccess();
        setupDocumentShortcuts();
        setCoaoValidExtn();
        setWorkFlowCheckInType();
        setWorkFlowStepType();
        determineWorkflowContributionUser();
        try {
            // Error 12495 is reported once (only if no message is registered yet), then the
            // revision is dropped and the error page is shown. Any other WccException propagates
            // to the caller.
            storeHiddenExcludedSecurityTabFields(m_displayStandardFields);
        } catch (WccException wccException) {
            if (wccException.getErrorNumber() == 12495) {
                if (!GlobalMessageBean.getCurrentInstance().isMessageRegistered()) {
                    MessageUtils.addWccErrorMessage(wccException);
                }
                m_Revision = null;
                displayDocErrorPage(true);
            } else {
                throw wccException;
            }
        }

    }

    /**
     * With no parent GUID, nothing is looked up and the flag keeps its earlier value. Error 12418
     * counts as not accessible, and every other WccException propagates.
     */
    private void checkParentAccess() {
        Folder parent = null;
        String parentGUID = m_Revision.getFParentGUID();
        if (parentGUID != null) {
            try {
                FolderManager folderManager = FolderManager.getInstance();
                parent = folderManager.findByGuid(m_Revision.getWccInstanceName(), parentGUID);
                if (parent != null) {
                    m_IsExistingParentAccessible = true;
                }
            } catch (WccException wccException) {
                if (wccException.getErrorNumber() == 12418) {
                    m_IsExistingParentAccessible = false;
                } else {
                    throw wccException;
                }
            }
        }
    }

    /**
     * Builds new helpers and LOV beans on every run, which discards any unsaved security edits.
     * The account helper and account LOV are created only when accounts are enabled; otherwise the
     * earlier objects, or null, remain.
     */
    private void setupSecurityTabLovs() {
        m_SecurityGroupHelper = new RestrictedSecurityGroupHelper(m_Revision.getDSecurityGroup());
        if (isAccountsEnabled()) {
            m_AccountLovBean = new LovLargeSingleSelectBean(RecentItemType.ACCOUNT);
            m_AccountHelper = new RestrictedAccountHelper(m_Revision.getDDocAccount());
            m_AccountLovBean.setValue(m_AccountHelper.getAccount());
        }

        m_UsersLovBean = new LovLargeMultiSelectBean(RecentItemType.USER);
        m_RolesLovBean = new LovLargeMultiSelectBean(RecentItemType.ROLE);
        m_DisplayedPermissions = new ArrayList<Privilege.Permission>();
        m_DisplayedPermissions.add(Privilege.Permission.READ);
        m_DisplayedPermissions.add(Privilege.Permission.WRITE);
        m_DisplayedPermissions.add(Privilege.Permission.DELETE);
        m_DisplayedPermissions.add(Privilege.Permission.ADMIN);
        m_DisplayedAnnotationPermissions = new ArrayList<Privilege.Permission>();
        m_DisplayedAnnotationPermissions.add(Privilege.Permission.STANDARD);
        m_DisplayedAnnotationPermissions.add(Privilege.Permission.RESTRICTED);
        m_DisplayedAnnotationPermissions.add(Privilege.Permission.HIDDEN);
        m_UserHelper = new UserHelper();
        // The same permission list instances are shared by the user, role and alias ACLs, so
        // changing one of these lists affects all three.
        AccessControlList userAclList =
            new AccessControlList(AccessControlList.Type.USER, m_Revision.getXClbraUserList(), getDisplayedPermissions(),
                                  getDisplayedAnnotationPermissions());
        m_UsersLovBean.setAccessControlList(userAclList);
        m_RoleHelper = new RoleHelper("");
        AccessControlList roleAclList =
            new AccessControlList(AccessControlList.Type.ROLE, m_Revision.getXClbraRoleList(), getDisplayedPermissions(),
                                  getDisplayedAnnotationPermissions());
        m_RolesLovBean.setAccessControlList(roleAclList);
        m_AliasesLovBean = new LovLargeMultiSelectBean(RecentItemType.ALIAS);
        m_AliasHelper = new AliasHelper();
        AccessControlList aliasAclList =
            new AccessControlList(AccessControlList.Type.ALIAS, m_Revision.getXClbraAliasList(), getDisplayedPermissions(),
                                  getDisplayedAnnotationPermissions());
        m_AliasesLovBean.setAccessControlList(aliasAclList);

    }

    /**
     * Returns at once unless UPDATE_METADATA is granted, which leaves both restricted lists as
     * they were. The containsKey test short-circuits before get, avoiding an unboxing
     * NullPointerException.
     */
    private void setRestrictedSecurityLists() {
        if (!(m_Capabilities.containsKey(CapabilitiesManager.Capability.UPDATE_METADATA.toString())) ||(!m_Capabilities.get(CapabilitiesManager.Capability.UPDATE_METADATA.toString()).booleanValue()))
            return;
        Collection<Serializable> secGrpNames = null;
        Collection<Serializable> docAcct = null;

        FormManager fm = FormManager.getInstance();
        Form form = fm.getUpdatePropertiesForm(m_Revision);

        // The security-group list is created or cleared on every call. The account list is cleared
        // here but created only later, when accounts are enabled.
        if (m_RestrictedSecurityGroups == null) {
            m_RestrictedSecurityGroups = new ArrayList<String>();
        } else {
            m_RestrictedSecurityGroups.clear();
        }

        if (m_RestrictedAccounts != null) {
            m_RestrictedAccounts.clear();
        }
        Field field = form.getField("dSecurityGroup");
        ListOfValues lovs = (field == null) ? null : field.getListOfValues();
        if (lovs != null ) {
            // Only the keys of the value map are used. Null keys are skipped, and each key is
            // stored by its toString().
            secGrpNames = lovs.getValues().keySet();
            if (secGrpNames != null) {
                for (Object name : secGrpNames) {
                    if (name != null) {
                        m_RestrictedSecurityGroups.add(name.toString());
                    }

                }

            }
        }

        // When accounts are disabled, m_RestrictedAccounts stays null or empty from the clear
        // above.
        if (isAccountsEnabled()) {

            if (m_RestrictedAccounts == null) {
                m_RestrictedAccounts = new ArrayList<String>();
            }
               field = form.getField("dDocAccount");
               lovs = (field == null) ? null : field.getListOfValues();
            
                if (lovs != null) {
                    docAcct = lovs.getValues().keySet();
                    if (docAcct != null) {
                        for (Object name : docAcct) {
                            if (name != null) {
                                m_RestrictedAccounts.add(name.toString());
                            }
                        }
                    }
                }
            

        }
    }

    /**
     * Chooses the read-only display form or the editable update form. The mode flag is stored only
     * after the form is set, so a failure while loading the form leaves the earlier mode in place.
     */
    private void setupMetaDataTabFields(boolean isEditMode, boolean showStandradFields) {
        Form form = null;
        FormManager formManager = FormManager.getInstance();
        if (isEditMode == false) {
            form = formManager.getDisplayPropertiesForm(m_Revision, showStandradFields);
        } else {
            form = formManager.getUpdatePropertiesForm(m_Revision, showStandradFields);
        }
        if (m_HiddenFieldNames != null && !m_HiddenFieldNames.isEmpty()) {
            form.hideFields(m_HiddenFieldNames);
        }
        m_MetadataFormBean.setForm(form);
        m_IsMetaDataTabInEditModeFlag = isEditMode;
    }

    /**
     * The top component id depends on whether the page runs in a bounded task flow ("gDocInfo") or
     * not ("d1"), and the whole page area under it is re-rendered.
     */
    private void refreshPage(UIComponent component) {
        String topComponentId = TaskFlowBean.isBoundedTaskFlow() ? "gDocInfo" : "d1";
        UIComponent topComponent = JsfUtils.findComponentViaParent(component, topComponentId);
        AdfFacesContext.getCurrentInstance().addPartialTarget(topComponent);
    }

    /**
     * Re-renders three regions: the title bar, the revision links and the document tabs.
     */
    private void refreshDocPropertiesHeaderAndTabs(UIComponent component) {
        UIComponent docTitleBar = JsfUtils.findComponentViaParent(component, "pbl2");
        AdfFacesContext.getCurrentInstance().addPartialTarget(docTitleBar);
        UIComponent docRevisionLinks = JsfUtils.findComponentViaParent(component, "pgl4");
        AdfFacesContext.getCurrentInstance().addPartialTarget(docRevisionLinks);
        UIComponent docTabsLayout = JsfUtils.findComponentViaParent(component, "DOCTAB:tabs");
        AdfFacesContext.getCurrentInstance().addPartialTarget(docTabsLayout);
    }

    private void refreshMoreMenuItems(UIComponent component) {
        UIComponent menus = JsfUtils.findComponentViaParent(component, "m2");
        AdfFacesContext.getCurrentInstance().addPartialTarget(menus);
    }


    /**
     * The native rendition takes its size from the revision and its format from the upper-cased
     * extension. If the extension is null, the format is left unset. The URL points to this
     * specific revision, not the latest one.
     */
    private void setNativeRendition() {
        DocumentRendition nativeRendition = new DocumentRendition();

        nativeRendition.setRenditionName("NATIVE_RENDITION");
        nativeRendition.setFileSize(m_Revision.getDFileSize());
        if (m_Revision.getDExtension() != null) {
            nativeRendition.setFileFormat(m_Revision.getDExtension().toUpperCase());
        }
        nativeRendition.setDownloadUrl(UrlUtils.getNativeFileUrl(m_Revision,
                                                                 UrlUtils.RevisionSelection.SPECIFIC_REVISION,
                                                                 false));
        m_DocumentRenditions.add(nativeRendition);
    }

    /**
     * No file size is set for the web-viewable rendition, and the format is left unset when the
     * web extension is null.
     */
    private void setWebRendition() {
        DocumentRendition webRendition = new DocumentRendition();

        webRendition.setRenditionName("WEBVIEWABLE_RENDITION");
        if (m_Revision.getDWebExtension() != null) {
            webRendition.setFileFormat(m_Revision.getDWebExtension().toUpperCase());
        }
        webRendition.setDownloadUrl(UrlUtils.getWebViewableUrl(m_Revision,
                                                               UrlUtils.RevisionSelection.SPECIFIC_REVISION,
                                                               false));
        m_DocumentRenditions.add(webRendition);
    }

    /**
     * The format label comes from the localized bundle instead of a file extension, because this
     * rendition is produced by dynamic conversion.
     */
    private void setHtmlRendition() {
        DocumentRendition htmlRendition = new DocumentRendition();

        htmlRendition.setRenditionName("HTML_RENDITION");
        htmlRendition.setDownloadUrl(UrlUtils.getDynamicConversionUrl(m_Revision));
        htmlRendition.setFileFormat(LocalizationUtils.formatMessage(DocInfoBundle.class, "HTML_RENDITION_FORMAT"));
        m_DocumentRenditions.add(htmlRendition);
    }

    /**
     * Trashed revisions are skipped, so this list can be shorter than getRevisionHistory().
     */
    private void updateRevHistory() {
        m_RevisionHistory.clear();
        List<Revision> revisionHistory = m_Revision.getRevisionHistory();
        if (revisionHistory != null) {
            SelectableRevItem ri = null;
            for (Revision revision : revisionHistory) {
                if (revision.isTrashed()) {
                    continue;
                }

                ri = new SelectableRevItem(revision);
                m_RevisionHistory.add(ri);
            }
        }
    }

    /**
     * Passes null as the instance name argument, so whatever the session does for null decides
     * which instance's user is returned.
     */
    private String getLoggedInUserName() {
        return WccContext.getWccSession().getUsernameForWccInstance(null);
    }

    /**
     * tabValue 1 means the metadata tab and 2 means the security tab; any other value does
     * nothing. isDisbldOrRdOnly true disables save and reset. Buttons are added as partial targets
     * only when isDisMode() is true, but the tab container is always re-rendered.
     */
    private void toggleSaveResetButtonOnTab(UIComponent component, int tabValue, boolean isDisbldOrRdOnly) {
        String saveButtonId = null;
        String resetButtonId = null;
        String targetId = null;
        String editBtnText = null;
        String editButtonId = null;
        UIComponent parent = null;
        RichButton button = null;

        AdfFacesContext adfFacesContext = AdfFacesContext.getCurrentInstance();

        switch (tabValue) {
        case METADATA_TAB:
            saveButtonId = "savebtn";
            resetButtonId = "resetbtn";
            targetId = "pgmeta";
            editButtonId = "editbtn";
            if (isMetadataTabDisplayed()) {
                parent = JsfUtils.findComponentViaParent(component, targetId);
                if (parent != null) {

                    button = (RichButton)JsfUtils.findComponentViaParent(parent, saveButtonId);
                    if (button != null) {

                        button.setDisabled(isDisbldOrRdOnly);
                        if (isDisMode()) {
                            adfFacesContext.addPartialTarget(button);
                        }
                    }
                    button = (RichButton)JsfUtils.findComponentViaParent(parent, resetButtonId);
                    if (button != null) {

                        button.setDisabled(isDisbldOrRdOnly);
                        if (isDisMode()) {
                            adfFacesContext.addPartialTarget(button);
                        }

                    }
                    button = (RichButton)JsfUtils.findComponentViaParent(parent, editButtonId);
                    if (button != null) {
                        // A read-only tab shows BUTTON_EDIT and an editable one shows
                        // BUTTON_CANCEL. The capability check below can override this label.
                        editBtnText = (isDisbldOrRdOnly) ? "BUTTON_EDIT" : "BUTTON_CANCEL";
                        button.setText(LocalizationUtils.formatMessage(DocInfoBundle.class, editBtnText));
                        // Without UPDATE_METADATA, the edit button always reads BUTTON_EDIT and is
                        // disabled, whatever mode was requested.
                        boolean canEditMetadata =
                            (m_Capabilities.containsKey(CapabilitiesManager.Capability.UPDATE_METADATA.toString())) &&
                            m_Capabilities.get(CapabilitiesManager.Capability.UPDATE_METADATA.toString()).booleanValue();
                        if (!canEditMetadata) {
                            button.setText(LocalizationUtils.formatMessage(DocInfoBundle.class, "BUTTON_EDIT"));
                            button.setDisabled(true);
                        } else {
                            button.setDisabled(false);
                            
                        }
                        if (button != null) {
                            if (isDisMode())    adfFacesContext.addPartialTarget(button);
                        }
                    }
                    adfFacesContext.addPartialTarget(parent);
                }
            }
            break;
        case SECURITY_TAB:
            saveButtonId = "secsavebtn";
            resetButtonId = "secresetbtn";
            editButtonId = "edScbt1";
            targetId = "pgsec";
            if (isSecurityTabDisplayed()) {
                parent = JsfUtils.findComponentViaParent(component, targetId);

                if (parent != null) {
                    button = (RichButton)JsfUtils.findComponentViaParent(parent, saveButtonId);
                    if (button != null) {

                        button.setDisabled(isDisbldOrRdOnly);
                        if (isDisMode()) {
                            adfFacesContext.addPartialTarget(button);
                        }
                    }

                    button = (RichButton)JsfUtils.findComponentViaParent(parent, resetButtonId);
                    if (button != null) {

                        button.setDisabled(isDisbldOrRdOnly);
                        if (isDisMode()) {
                            adfFacesContext.addPartialTarget(button);
                        }
                    }

                    button = (RichButton)JsfUtils.findComponentViaParent(parent, editButtonId);
                    if (button != null) {
                        // Unlike the metadata tab, this label comes from m_IsSecurityTabModeEdit
                        // and not from the parameter, so callers must update that field before
                        // calling.
                        editBtnText = (m_IsSecurityTabModeEdit) ? "BUTTON_CANCEL" : "BUTTON_EDIT";
                        button.setText(LocalizationUtils.formatMessage(DocInfoBundle.class, editBtnText));
                        if (isDisMode()) {
                            adfFacesContext.addPartialTarget(button);
                        }
                    }
                    adfFacesContext.addPartialTarget(parent);
                }
            }
            break;
        default:
            break;
        }


    }

    /**
     * The security tab counts as changed if any of these is dirty: the account (only when accounts
     * are enabled), the security group, or the user, role or alias ACLs. Evaluation stops at the
     * first one that is dirty.
     */
    private boolean isSecurityAttributesModified() {
        boolean accountsDirty = isAccountsEnabled() ? this.getAccountHelper().isDirty() : false;
        return (accountsDirty ||
                this.getSecurityGroupHelper().isDirty() ||
                this.getUsersLovBean().getAccessControlList().isDirty() ||
                this.getRolesLovBean().getAccessControlList().isDirty() ||
                this.getAliasesLovBean().getAccessControlList().isDirty());
    }

    /**
     * A null or empty input gives an empty displayed list. The add-attachment model is always
     * replaced with a fresh Attachment, so a half-filled add form is discarded.
     */
    private void setupDocumentAttachments(List<Attachment> attachments) {
        ArrayList<SelectableAttachment> displayedAttachments = new ArrayList<SelectableAttachment>();

        if (attachments != null && !attachments.isEmpty()) {
            Iterator itr = attachments.iterator();
            Attachment attachment = null;
            while (itr.hasNext()) {
                attachment = (Attachment)itr.next();
                // Attachments that are external renditions are not listed
                if (attachment.getExtRenditionType() == null) {
                    SelectableAttachment sAtt = new SelectableAttachment(attachment, m_Revision);
                    displayedAttachments.add(sAtt);
                }
            }
        }
        m_DisplayedAttachments = displayedAttachments;
        m_AddedAttachment = new Attachment();
    }

    /**
     * Builds a fresh wrapper list and assigns it only at the end, so a null or empty input leaves
     * an empty list, not null, and a list handed out earlier is not modified.
     */
    private void setupDocumentRenditions(ArrayList<Rendition> renditions)
    {
      ArrayList<SelectableRendition> displayedRenditions =
          new ArrayList<SelectableRendition>();
      if (renditions != null && !renditions.isEmpty())
      {
        for (Rendition rendition : renditions)
        {
          SelectableRendition sRendition = new SelectableRendition(rendition);
          displayedRenditions.add(sRendition);
        }
      }
      m_DisplayedRenditions = displayedRenditions;
    }

    /**
     * Records the upload's name, type and size with an initial transfer status of 0 and the given
     * token; the asserts check the non-null preconditions only when assertions are enabled.
     */
    private void addDocument(UploadedFile file, String token) {
      assert file != null;
      assert token != null;

      m_Document = new UploadDocument();
      m_Document.setFileName(file.getFilename());
      m_Document.setFileType(file.getContentType());
      m_Document.setSize(file.getLength());
      m_Document.setTransferStatus(0);
      m_Document.setToken(token);
    }
    
    /**
     * Calculates the capabilities.
     * 
     * @return The Capabilities
     */
    protected HashMap<String, Boolean> calculateCapabilities() {
        // Asks CapabilitiesManager in one call for a fixed set of metadata, filing, check-out,
        // follow, security, revision and approval capabilities of getRevision(); the result is a
        // map keyed by capability name.
        CapabilitiesManager cm = CapabilitiesManager.getInstance();
        // get capabilities
        List<AbstractItem> items = new ArrayList<AbstractItem>();
        items.add(getRevision());
        
        HashSet<CapabilitiesManager.Capability> capabilities =
            new HashSet<CapabilitiesManager.Capability>();
        Collections.addAll(capabilities,
                           new CapabilitiesManager.Capability[] {
                                              CapabilitiesManager.Capability.UPDATE_METADATA,
                                              CapabilitiesManager.Capability.DELETE,
                                              CapabilitiesManager.Capability.FILE_DOCUMENT,
                                              CapabilitiesManager.Capability.UNFILE_DOCUMENT,
                                              CapabilitiesManager.Capability.CHECK_OUT,
                                              CapabilitiesManager.Capability.CANCEL_CHECK_OUT,
                                              CapabilitiesManager.Capability.CHECK_IN,
                                              CapabilitiesManager.Capability.FOLLOW,
                                              CapabilitiesManager.Capability.UNFOLLOW,
                                              CapabilitiesManager.Capability.UPDATE_SECURITY_GROUP,
                                              CapabilitiesManager.Capability.UPDATE_ACCOUNT,
                                              CapabilitiesManager.Capability.UPDATE_ACCESS_CONTROL_LIST,
                                              CapabilitiesManager.Capability.LATEST_REVISION,
                                              CapabilitiesManager.Capability.DELETE_REVISION,
                                              CapabilitiesManager.Capability.RESTORE_REVISION,
                                              CapabilitiesManager.Capability.APPROVE,
                                              CapabilitiesManager.Capability.REJECT,
                                              CapabilitiesManager.Capability.SIGN_AND_APPROVE
                         });
        return cm.getCapabilities(items, capabilities);
    }
 
    
    /**
     * Gets the capabilities for revision part operations on the given revision.
     * 
     * @return the capabilities of the revision
     */
    protected HashMap<String, Boolean> calculatePerRevisionPartCapabilities(Revision revision) {
        // Same lookup for any revision but limited to m_ChosenRevisionPartCapabilities, so that
        // set must be filled before a history revision is selected.
        CapabilitiesManager cm = CapabilitiesManager.getInstance();
        // get capabilities
        List<AbstractItem> items = new ArrayList<AbstractItem>();
        items.add(revision);
        return cm.getCapabilities(items, m_ChosenRevisionPartCapabilities);
    }
 

    /** 
     * Checks whether an attachment with given name is available
     * @param attachmentName 
     * @return true if attachment with given name is available
     * else false
     */
    private boolean isUniqueAttachmentName(String attachmentName) {
      // Compares with each displayed attachment's extended rendition name using case-sensitive
      // equals; an empty list gives true, and m_DisplayedAttachments must be non-null because the
      // loop dereferences it.
      boolean isUniqueFlag = true;
      for (SelectableAttachment da : m_DisplayedAttachments) {
        if (da.getAttachment().getExtRenditionName().equals(attachmentName)) {
          isUniqueFlag = false;
          break;
        }
      }
      return isUniqueFlag;
    }

    private void setupDocumentShortcuts() {
      // Does nothing without a current revision; when the query returns no links, the previous
      // shortcut list and count are left as they were.
      if (m_Revision != null) {
      DocumentShortcutQuery dsq = new DocumentShortcutQuery();
      dsq.setDDocName(m_Revision.getDDocName());
      // At most 50 links are fetched, while the stored count comes from getItemCount() below, not
      // from this list.
      dsq.setMaxItemCount(50);
      List<Link> docShortcuts = dsq.getShortcuts();
      if (!docShortcuts.isEmpty()) {
        if (m_ParsedShortcuts != null) {
          // for now clear the contents and reuse for memory efficiency
          m_ParsedShortcuts.clear();
        } else {
          m_ParsedShortcuts =
              new ArrayList<ParsedPath>(docShortcuts.size());
        }

        // parse the path strings into individual elements.
        for (Link docShortcut : docShortcuts) {
          String docPath = docShortcut.getPath();
          // Each path is tagged with the configuration name of the WCC instance returned for a
          // null argument and typed as a document.
          m_ParsedShortcuts.add(new ParsedPath(WccContext.getWccInstance(null).getWccInstanceConfiguration().getName(),
                                               docPath, null,
                                               ParsedPath.ItemType.DOCUMENT));
        }
        setShortcutsCount(dsq.getItemCount());
      }
      }
    }

    /**
     * Takes an Integer so a null count from the query can become 0 before it is unboxed into the
     * int field.
     */
    private void setShortcutsCount(java.lang.Integer count) {
      if (count == null) {
        count = 0;
      }
      m_ShortcutsCount = count;
    }

    /**
     * Checks whether the given extension is one of the extensions supported
     * for check out and open.
     * @param extension The file extension
     * @return true if the extension matches one of the supported patterns
     */
    private boolean validateCoaoExtension(String extension) {
      // Returns false when the configured list or the extension is null or empty. Otherwise the
      // list is lowercased, each '*' not already after a '.' becomes '.*', and the result is split
      // on '|' into regular expressions that must match the whole lowercased extension. For
      // example "doc*|pdf" becomes "doc.*" and "pdf", so "DOCX" matches as "docx" while "pdfa"
      // does not.
      boolean validCoaoExtn = false;
      String extensionLc = null;
      String supportedCoaoExtensions = DocumentOperationHelper.getCoaoSupportedExtensions();
      if (!StringUtils.isNullOrEmpty(supportedCoaoExtensions) && !StringUtils.isNullOrEmpty(extension)) {
        extensionLc = extension.toLowerCase();
        // turn the wildcards into regular expressions: every '*' gets a preceding '.'
        StringBuilder strBldr = new StringBuilder(supportedCoaoExtensions.toLowerCase());
        int idx = strBldr.indexOf("*");
        while (idx >= 0) {
          if (idx == 0 || strBldr.charAt(idx - 1) != '.') {
            // After the insert, idx points at the shifted '*', so the next search starts past it;
            // a '*' already written as '.*' is left alone.
            strBldr.insert(idx, '.');
            idx++;
          }
          idx = strBldr.indexOf("*", idx + 1);
        }
        // the supported extensions are separated by '|'
        String[] extnRegExps = strBldr.toString().split("[|]");
        for (String extnExpr : extnRegExps) {
          if (!extnExpr.isEmpty() && extensionLc.matches(extnExpr)) {
            validCoaoExtn = true;
            break;
          }
        }
      }
      return validCoaoExtn;
    }

    /**
    * Shows the add attachments dialog.
    *
    * @param actionEvent The ActionEvent instance
    */
    public void showAddAttachmentsDialog(ActionEvent actionEvent)
    {
        Profiler.captureEventHandler();
        UIComponent c = null;
        // Walks up from the component that fired the event to the enclosing RichForm; the assert
        // requires that one exists.
        for(c = actionEvent.getComponent(); c != null && !(c instanceof RichForm); c = c.getParent());
        RichForm form = (RichForm)c;
        assert form != null;
        // The popup is found by the id addatch relative to the event component, and the launch-id
        // hint ties the shown popup to the component that opened it.
        RichPopup popup = (RichPopup)JsfUtils.findComponentViaParent(actionEvent.getComponent(), "addatch");

        RichPopup.PopupHints hints = new RichPopup.PopupHints();
        hints.add(RichPopup.PopupHints.HintTypes.HINT_LAUNCH_ID, actionEvent.getComponent());
        popup.show(hints);


    }

    /**
     * Updates the revision shown in the document viewer, if the document is
     * previewed in the document viewer.
     *
     * @param dId The revision id
     * @param createdOn The creation time of the revision
     */
    public void updateViewerDocumentRevision(BigInteger dId, Long createdOn)
    {
        // Acts only when the document is previewed in document viewer mode; the viewer also
        // receives m_IsWorkflowInitialContribution, so setWorkFlowStepType should have run for the
        // current revision first.
        if (isPreviewDocument() && getPreviewMode() == ConfigurationManager.DocumentPreviewMode.DOCUMENT_VIEWER)
        {
            ViewerBean viewerBean = ObjectLocator.getViewerBean();
            viewerBean.updateDocumentRevision(dId, createdOn, m_IsWorkflowInitialContribution);
        }
    }
   
    private void setDefaultLibrary(FolderPickerBean folderLovBean) {
      // Only enterprise library paths set a default: the first breadcrumb is the library, looked
      // up by its path on the revision's WCC instance.
      ParsedPath path = getParsedPath();
      ParsedPath.PathType pathType = path.getPathType();
      if (ParsedPath.PathType.ENTERPRISE_LIBRARY.equals(pathType)) {
        List<ParsedPath.Breadcrumb> pathElements = path.getBreadcrumbs();
        // get the library part of the path
        ParsedPath.Breadcrumb libraryCrumb = pathElements.get(0);
        String librayPath = libraryCrumb.getItemPath();
        Library library = null;
        try {
          library =
              (Library)FolderManager.getInstance().findByPath(getRevision().getWccInstanceName(),
                                                              librayPath);
        } catch (WccException wcc) {
          // A failed lookup leaves library null whatever the error number, so no default library
          // is set on the folder picker.
          if (wcc.getErrorNumber() == 12418) {
            library = null;
          }
        }
        if (library != null) {
          folderLovBean.setDefaultLibrary(library);
        }
      }
    }
    
    private void setWorkFlowCheckInType() {

      // Reset first so a revision that left workflow does not keep the old value; the && order
      // keeps getWorkflow() from being dereferenced when it returns null.
      m_IsWorkflowCheckInEdit = false;

      if (m_Revision.isInWorkflow() && m_Revision.getWorkflow() != null && 
          m_Revision.getWorkflow().getCurrentStep().isCheckinEdit()) {
        m_IsWorkflowCheckInEdit = true;
      }
    }

    /**
     * Method to find whether the currently loaded revision of the document is first
     * contribution to the workflow.
     *
     */
    private void setWorkFlowStepType() {

      // A revision with no original name is treated as the first contribution to its workflow.
      m_IsWorkflowInitialContribution = false;
      //identify if document is the first contribution of the workflow
      if (m_Revision.getDOriginalName() == null) {
        m_IsWorkflowInitialContribution = true;
      }
    }
    /**
     * Method to find whether selected/chosen revision of the document is the first
     * contribution to the workflow.
     *
     * @param selectedRevision The selected revision
     */
    private void setWfStepForSelectedRevision(Revision selectedRevision) {

      // Reset first; for a non-null selection the revision is reloaded by dID into a local
      // variable and its trashed info updated, and the flag is set when the reloaded
      // revision has no original name.
      m_WfInitialContributionForSelectedRev = false;
      if (selectedRevision != null) {
        //search by id and set the revision
        BigInteger newDId = selectedRevision.getDID();
        Revision selRevision = DocumentManager.getInstance().findByDID(null, newDId);
        DocumentManager.getInstance().updateRevisionsWithTrashedInfo(false, selRevision);
        if (selRevision != null && selRevision.getDOriginalName() == null) {
          m_WfInitialContributionForSelectedRev = true;
        }
      }
    }

    private void determineWorkflowContributionUser() {
      // Needs m_Capabilities computed for m_Revision with a CHECK_IN entry; if the revision is not
      // in workflow or check-in is not allowed, the detail and contribution flag keep their
      // previous values.
      if (m_Revision.isInWorkflow() &&
           m_Capabilities.get(CapabilitiesManager.Capability.CHECK_IN.toString()).booleanValue()) {
        //get workflow details from Workflow Manager
        WorkflowManager workflowManager = WorkflowManager.getInstance();
        m_WorkflowDetail = workflowManager.getWorkflowDetail(m_Revision);
        m_IsWorkflowContributionUser =m_WorkflowDetail.getCurrentStepDetail().isAssignedToMe();
      }
    }

    /**
     *
     * Loads the profile information for the selected revision
     */
    private void loadProfileInfo() {

      Profile profile = ProfileManager.getInstance().getProfile(m_Revision);
      if (profile != null) {
        m_displayStandardFields = false; //disable the rendered property for standard fields
        m_profileName = profile.getDpDisplayLabel();
        // Falls back to the profile's internal name when the display label is null or empty.
        if (m_profileName == null || m_profileName.isEmpty()) {
          m_profileName = profile.getDpName();
        }
      } else {
        m_displayStandardFields = true;
        m_profileName = ""; // reset
      }
    }

    /**
     * Stores the hidden and excluded controls for the security tab from the doc profile.
     * @param isStandardProfile Whether current profile is Standard profile
     */
    private void storeHiddenExcludedSecurityTabFields(boolean isStandardProfile) {
      Form form = null;
      // Both maps must already exist because they are only cleared here, and each call replaces
      // all entries from the form built for m_Revision.
      m_HideSecTabCtrlsMap.clear();
      m_ExcludeSecTabCtrlsMap.clear();
      FormManager formManager = FormManager.getInstance();
      form = formManager.getDisplayPropertiesForm(m_Revision, isStandardProfile);
      assert form != null;
      if (form != null) {
        // Each of the five security fields gets two entries: hidden is true only when the form has
        // the field and marks it hidden, excluded is true only when the form lacks the field. For
        // example a missing dDocAccount gives hidden false and excluded true, while a hidden
        // dSecurityGroup gives hidden true and excluded false.
        Field field = form.getField("dSecurityGroup");
        m_HideSecTabCtrlsMap.put("dSecurityGroup",
                                 (field != null) && (field.isHidden()));
        m_ExcludeSecTabCtrlsMap.put("dSecurityGroup",
                                    (field == null ? true : false));
        field = form.getField("dDocAccount");
        m_HideSecTabCtrlsMap.put("dDocAccount",
                                 (field != null) && (field.isHidden()));
        m_ExcludeSecTabCtrlsMap.put("dDocAccount",
                                    (field == null ? true : false));

        field = form.getField("xClbraRoleList");
        m_HideSecTabCtrlsMap.put("xClbraRoleList",
                                 (field != null) && (field.isHidden()));
        m_ExcludeSecTabCtrlsMap.put("xClbraRoleList",
                                    (field == null ? true : false));

        field = form.getField("xClbraAliasList");
        m_HideSecTabCtrlsMap.put("xClbraAliasList",
                                 (field != null) && (field.isHidden()));
        m_ExcludeSecTabCtrlsMap.put("xClbraAliasList",
                                    (field == null ? true : false));
        field = form.getField("xClbraUserList");
        m_HideSecTabCtrlsMap.put("xClbraUserList",
                                 (field != null) && (field.isHidden()));
        m_ExcludeSecTabCtrlsMap.put("xClbraUserList",
                                    (field == null ? true : false));

      }
    }

    /**
     * Formats given file size into a human readable String.
     * The number is surrounded by left-to-right marks so that it
     * displays correctly in right-to-left text.
     * @param size The size of the file in Bytes
     * @return A String representing the file size
     */
    private String formatFileSize(double size) {
        String units = null;
        String fileSize = null;
        // Sizes below 1024000 bytes are divided by 1024 and shown in K, larger ones are divided by
        // 1024000 and shown in M, and the value is always rounded up. For example 2500 bytes gives
        // ceil(2.44) = 3 K, 500 bytes gives 1 K, 0 gives 0 K, and 3000000 bytes gives ceil(2.93) =
        // 3 M.
        if(size<1024000) { 
            size = size/1024;
            units = LocalizationUtils.formatMessage(UploadBundle.class, "K_BYTES");
        } else {
            size = size/1024000;
            units = LocalizationUtils.formatMessage(UploadBundle.class, "M_BYTES");
        }
        long roundedSize = (new Double(Math.ceil(size))).longValue();
        // The number is followed by a left-to-right mark, a space and another left-to-right mark
        // before the localized unit.
        fileSize = roundedSize+"\u200E "+"\u200E"+units;  
        return fileSize;
    }
    
    /**
     * Wraps one history revision with two independent flags, chosen and selected; setting either
     * to true first asks the bean to clear the previous holder of that flag, and selecting also
     * caches capabilities and workflow info for the revision.
     */
    public static class SelectableRevItem implements Serializable
    {
        //the document that can be selected/unselected
        private Revision m_InternalRevision;
        //whether the document is selected in the UI
        protected boolean m_Selected;
        /**
         * Tracked separately from m_Selected; setChosen(false) only resets this item and clears
         * nothing else.
         */
        private boolean m_Chosen;
        public SelectableRevItem(Revision revision)
        {
            m_InternalRevision = revision;
            m_Selected = false;
        }

        public Revision getRevision() {return m_InternalRevision;}

        public void setChosen(boolean chosen)
        {   //a revision can be chosen at a time
            //so if the revision is newly chosen, then
            //clear any exiting choice
           if (chosen)
           {
             //a revision is to be chosen so
             //clear already chosen revision if there is one.
             DocInfoBean.getCurrentInstance().clearRevHistoryChoice();
           }
           m_Chosen = chosen;
        }

        public boolean isChosen() {
            return m_Chosen;
        }

        public void setSelected(boolean selected)
        {  //when a revision is selected, then any previously
           //selected revisions has to be unflagged.
           //clearing of previous selection is to be done
           //only if a new revision is selected since
           //selectablerevitem is also used for display in a list
          if (selected)
          {
            // Clearing runs before m_Selected is set and only on selection; deselecting just
            // resets this item and leaves the cached capabilities in the map.
            DocInfoBean docInfoBean = DocInfoBean.getCurrentInstance();
            docInfoBean.clearRevHistorySelection();
            // When the displayed revision is picked, the bean's existing capability map and
            // workflow flag are reused instead of being computed and loaded again.
            if (docInfoBean.m_Revision.getDID().
                  equals(m_InternalRevision.getDID()))
            {//newly selected revision is the one which is being displayed on UI
              //so add the already computed capabilities
              docInfoBean.m_ChosenRevsCapabilitiesMap.
                      put(m_InternalRevision.getDID(),
                          docInfoBean.m_Capabilities);
              //for workflow initial contribution fetch wf step info from
              //the doc which is being displayed on UI
              docInfoBean.setWfInitialContributionForSelectedRev(
                docInfoBean.isWorkflowInitialContribution());
            } else {
              //calculate the capabilities of the newly chosen rev
               docInfoBean.m_ChosenRevsCapabilitiesMap.
                       put(m_InternalRevision.getDID(),
                           docInfoBean.calculatePerRevisionPartCapabilities(m_InternalRevision));
                 //read and populate wf step info for the newly chosen rev
                 //from DB
              docInfoBean.setWfStepForSelectedRevision(m_InternalRevision);
            }
          }
          m_Selected = selected;
        }

        public boolean isSelected() { return m_Selected; }

        public java.sql.Timestamp getCheckinDate()
        {
            return m_InternalRevision.getDInDate();
        }
    }

    /**
     * Gets the index for the specified revision on the Revision Timeline tab.
     *
     * The index is the number of non-trashed revisions that come before the revision
     * in its revision history. If the revision id is not positive or the revision is not
     * found, the number of non-trashed revisions in the history is returned.
     *
     * @param revision
     *
     * @return index of the tab
     */
    public int getRevTimelineTabIndex( Revision revision )
    {
      assert revision != null;

      int tabIdx = 0;
      //get revision related stuff
      List<Revision> revHist = revision.getRevisionHistory();
      // A null or empty history gives index 0.
      if ( revHist == null || revHist.isEmpty() || ( revHist == null && revHist.isEmpty() ) )
      {
        return tabIdx;
      }

      for ( Revision currRev : revHist )
      {
        // The target is matched before the trashed check, so a trashed target is still found, and
        // a non-positive dID never matches, so every non-trashed entry is counted. For example
        // with history [A trashed, B, C] and target C, A is skipped, B counts 1, and C returns 1;
        // with a dID of 0 the result is 2.
        if ( revision.getDID().signum() == 1 && revision.getDID().equals( currRev.getDID() ) )
        {
          // found the revision
          return tabIdx;
        }
        else if ( currRev.isTrashed() )
        {
          // trashed revisions are not counted
          continue;
        }

        else
        {
          tabIdx++;
        }
      }
      return tabIdx;
    }

    /**
     * Number of history entries that are not trashed; a null or empty history gives 0, and five
     * entries with two trashed give 3.
     */
    public int getActiveRevisionsCount( Revision revision )
    {
      assert revision != null;

      int activeRevsCount = 0;
      //get revision related stuff
      List<Revision> revHist = revision.getRevisionHistory();
      if ( revHist == null || revHist.isEmpty() )
      {
        return activeRevsCount;
      }

      activeRevsCount = revHist.size();
      for ( Revision rev : revHist )
      {
        if ( rev.isTrashed() )
        {
          activeRevsCount--;
        }

      }
      return activeRevsCount;
    }
    
    /**
     * Account picker whose suggestions come from the current bean's restricted accounts rather
     * than the inherited search.
     */
    public static class RestrictedAccountHelper extends AccountHelper {

      public RestrictedAccountHelper(String account) {
        super(account);
      }

      @Override
      public List<SelectItem> getInstantSearchResults(Integer count,
                                                      String searchTerm) {

        int currCount = 0;
        List<Account> filteredAutoSuggestResults = new ArrayList<Account>();

        ArrayList<String> restrictedAccounts =
          DocInfoBean.getCurrentInstance().getRestrictedAccounts();
        // The search term is quoted, so it matches as a literal, case-insensitive substring
        // anywhere in the account; a null term matches every entry, and a null entry never matches
        // a non-null term.
        Pattern pattern =
          searchTerm == null ? null : Pattern.compile(Pattern.quote(searchTerm), Pattern.CASE_INSENSITIVE |
                                                      Pattern.UNICODE_CASE);
        for (String acct : restrictedAccounts) {
          boolean matched;
          if (searchTerm == null) {
            matched = true;
          } else {
            matched = acct == null ? false : pattern.matcher(acct).find();
          }
          if (!matched) {
            continue;
          }

          // Matches are wrapped as Account objects with only dDocAccount set so the inherited
          // convertToSelectItems can build the options.
          Account acctMatched = new Account();
          acctMatched.setDDocAccount(acct);
          filteredAutoSuggestResults.add(acctMatched);
          ++currCount;

          if (currCount >= count) {
            break;
          }
        }

        return convertToSelectItems(filteredAutoSuggestResults);
      }
    }
    
    /**
     * Security group choices come from the bean's restricted groups; when there are none, the list
     * holds only the displayed revision's current group, or nothing if that is null or empty.
     */
    public static class RestrictedSecurityGroupHelper extends SecurityGroupHelper {

      public RestrictedSecurityGroupHelper(String securityGroup) {
        super(securityGroup);
      }

      @Override
      public List<SelectItem> getSecurityGroups() {
        String currSecGrp = null;
        List<SecurityGroup> filteredAutoSuggestResults = new ArrayList<SecurityGroup>();
        
        ArrayList<String> restrictedSecGroups = DocInfoBean.getCurrentInstance().getRestrictedSecurityGroups();
        if(restrictedSecGroups != null)
        {
            for(String secGrp : restrictedSecGroups)
            {
              SecurityGroup restrSecGrp = new SecurityGroup();
              restrSecGrp.setDGroupName(secGrp);
              filteredAutoSuggestResults.add(restrSecGrp);
            }
        }
        //if there are no restricted security groups and the current sec group is not null
        // get current sec group and return list with 1 item - current sec group
        if(filteredAutoSuggestResults.isEmpty()) {
            currSecGrp = DocInfoBean.getCurrentInstance().m_Revision.getDSecurityGroup();
            if(!StringUtils.isNullOrEmpty(currSecGrp))
            {
                SecurityGroup restrSecGrp = new SecurityGroup();
              restrSecGrp.setDGroupName(currSecGrp);
              filteredAutoSuggestResults.add(restrSecGrp);
            }
        }
        return convertToSelectItems(filteredAutoSuggestResults);
      }
    }

}
