/*
 * Backs the document information view as a view-scoped JSF bean. It holds the displayed revision,
 * a separately loaded read-only revision, capability maps, workflow flags, profile-driven security
 * tab visibility, and wrapped renditions and attachments. Private setup methods read m_Revision
 * and fill these fields, and some depend on earlier ones: determineWorkflowContributionUser reads
 * m_Capabilities, and updateViewerDocumentRevision passes the flag set by setWorkFlowStepType. The
 * nested static classes hold no outer instance. These are the revision, attachment and rendition
 * wrappers, the viewer refresh listeners and the restricted account and security group helpers.
 * They reach the bean through DocInfoBean.getCurrentInstance() and read or write its fields
 * directly.
 */
package oracle.wcc.adf.vc;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

import oracle.adf.view.rich.component.rich.RichForm;
import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.imaging.viewer.bean.ViewerBean;
import oracle.imaging.viewer.utils.ObjectLocator;
import oracle.imaging.viewer.view.DocumentView;
import oracle.wcc.adf.model.AbstractItem;
import oracle.wcc.adf.model.Account;
import oracle.wcc.adf.model.Attachment;
import oracle.wcc.adf.model.CapabilitiesManager;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.DocumentShortcutQuery;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.Library;
import oracle.wcc.adf.model.Link;
import oracle.wcc.adf.model.Profile;
import oracle.wcc.adf.model.ProfileManager;
import oracle.wcc.adf.model.Rendition;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.SecurityGroup;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WorkflowDetail;
import oracle.wcc.adf.model.WorkflowManager;
import oracle.wcc.adf.model.form.Field;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.form.FormManager;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.message.GuidanceMessageBean;
import oracle.wcc.adf.vc.resource.UploadBundle;
import oracle.wcc.adf.vc.upload.UploadDocument;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.ParsedPath;
import oracle.wcc.adf.vc.util.UrlUtils;
import org.apache.myfaces.trinidad.model.UploadedFile;

/**
 * View scoped, so one instance serves repeated postbacks of the same view; it and its nested
 * wrappers implement Serializable so the view state holding them can be serialized.
 */
@ManagedBean(name = "wccDocInfoBean")
@ViewScoped
public class DocInfoBean implements Serializable
{
    // For file upload
    private UploadDocument m_Document;
    /**
     * Capability results for m_Revision, looked up by the capability's toString() value as
     * determineWorkflowContributionUser does for CHECK_IN; SelectableRevItem.setSelected reuses
     * this map when the displayed revision is picked.
     */
    private HashMap<String, Boolean> m_Capabilities;
    /**
     * Stays null until a shortcut query returns at least one link; after that the same list is
     * cleared and refilled rather than replaced.
     */
    private ArrayList<ParsedPath> m_ParsedShortcuts = null;
    /**
     * Count reported by the shortcut query, not the size of m_ParsedShortcuts; a null count from
     * the query is stored as 0.
     */
    private int m_ShortcutsCount;
    /**
     * True only while m_Revision is in workflow and its current step is a check-in edit;
     * setWorkFlowCheckInType recomputes it from false each time.
     */
    private boolean m_IsWorkflowCheckInEdit;
    // Indicates, whether the current revision is the first contribution to workflow
    private boolean m_IsWorkflowInitialContribution;

    /**
     * True when the revision has no profile, so standard fields are rendered; false when a profile
     * is found.
     */
    private boolean m_displayStandardFields;
    /**
     * Profile display label, else the profile name, else an empty string when there is no profile.
     */
    private String m_profileName;
    /**
     * Loaded only when the revision is in workflow and CHECK_IN is allowed; otherwise it keeps
     * whatever value it had.
     */
    private WorkflowDetail m_WorkflowDetail;
    //indicates whether the logged in user is a workflow contribution user
    private boolean m_IsWorkflowContributionUser;
    //Indicates whether currently selected revision is first contribution to the
    //workflow
    private boolean m_WfInitialContributionForSelectedRev;
    /**
     * Rebuilt as a new list on every setupDocumentRenditions call and never null after it.
     */
    private ArrayList<SelectableRendition> m_DisplayedRenditions;
    //capabilities to compute for a chosen revision other than the displayed one
    private HashSet<CapabilitiesManager.Capability> m_ChosenRevisionPartCapabilities;
    /**
     * Capability maps keyed by revision dID, filled when a revision is selected in the history
     * list; the map must exist before any selection, since setSelected writes to it directly.
     */
    private HashMap<BigInteger, HashMap<String, Boolean>> m_ChosenRevsCapabilitiesMap = null;
    //holds the revision to work with readonly information such as chosen revision from workflow
    // tab and revision history list
    private Revision m_ReadonlyRevision = null;
    //holds the selected revision for which various actions and operations are performed
    private Revision m_Revision = null;
    //security tab related - map that will be used to store field names and their visibility from the doc profile
    HashMap<String, Boolean> m_HideSecTabCtrlsMap = null;
    //security tab related - map that will be used to store field names and whether they are
    // missing from the doc profile
    HashMap<String, Boolean> m_ExcludeSecTabCtrlsMap = null;
    //holds the document's attachments that is displayed on the UI
    private ArrayList<SelectableAttachment> m_DisplayedAttachments = null;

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

    /**
     * Listener for annotation managers's listener for
     * annotations refresh.
     *
     */
    private static class AnnotationRefresher implements
                                                  oracle.imaging.viewer.bean.ViewerBean.AnnotationRefresher
    {

        /**
        * Reloads the revision and refreshes the document summary to reflect an annotation refresh.
        */
        public void handleAnnotationsRefresh()
        {
            // The listener is static and holds no bean, so it looks up the bean of the current
            // view each time it fires.
            DocInfoBean docInfoBean = DocInfoBean.getCurrentInstance();
            Revision revision = null;
            // Reloads the displayed revision by its dID so the summary shows the annotation
            // change; a null result keeps the existing revision.
            revision = UrlUtils.resolveRevision(docInfoBean.m_Revision.getDID(), null);
            if(revision != null)
            {
                docInfoBean.setRevision(revision);
            }
            // Only the pgSummary component under the document tab is re-rendered as a partial
            // target; if the tab or summary is not found, nothing is refreshed.
            UIComponent pglDocTab = docInfoBean.getPglRuiDocTab();
            UIComponent pgSumm = pglDocTab == null? null : JsfUtils.findComponentViaParent(pglDocTab, "pgSummary", true);
            if(pgSumm != null)
            {
                AdfFacesContext.getCurrentInstance().addPartialTarget(pgSumm);
            }
        }

        public void handleAnnotationViewRefresh()
        {
            // Restores the global and guidance messages after the viewer re-renders its annotation
            // view.
            GlobalMessageBean.getCurrentInstance().restoreMessage();
            GuidanceMessageBean.getCurrentInstance().restoreMessage();
        }

    }

    /**
     * Listener for document viewer bean's listener for view refresh.
     *
     */
    private static class ViewRefresher implements
                                       DocumentView.ViewRefresher
    {
        public void handleViewRefresh()
        {
            // Same message restore as the annotation view refresh, triggered by the document view
            // instead.
            GlobalMessageBean.getCurrentInstance().restoreMessage();
            GuidanceMessageBean.getCurrentInstance().restoreMessage();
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

      // Reset first; for a non-null selection the revision is reloaded by dID into
      // m_ReadonlyRevision and its trashed info updated, and the flag is set when the reloaded
      // revision has no original name.
      m_WfInitialContributionForSelectedRev = false;
      if (selectedRevision != null) {
        //search by id and set the revision
        BigInteger newDId = selectedRevision.getDID();
        m_ReadonlyRevision = DocumentManager.getInstance().findByDID(null, newDId);
        DocumentManager.getInstance().updateRevisionsWithTrashedInfo(false, m_ReadonlyRevision);
        if (m_ReadonlyRevision != null && m_ReadonlyRevision.getDOriginalName() == null) {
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
     * View bean for an attachment for a revision that can be selected/unselected.
     *
     */
    public static class SelectableAttachment implements Serializable
    {

        // the attachment to be viewed
        private Attachment m_Attachment;
        //the revision to which the attachment belongs to
        private Revision m_Revision;
        //whether the attachment is selected in the UI
        private boolean m_Selected;

        /**
        * Constructs SelectableAttachment instance.
        *
        */
        public SelectableAttachment()
        {
        }

        /**
        * Constructs SelectableAttachment instance.
        *
        * @param attachment attachment to be wrapped
        * @param revision revision to which attachment belongs
        */
        public SelectableAttachment(final Attachment attachment, final Revision revision)
        {
            // The owning revision is kept with the attachment so getDownloadUrl can build the URL
            // without the bean.
            m_Attachment = attachment;
            m_Revision = revision; //easier to hold on to revision to construct  url
            m_Selected = false;
        }

        /**
        * Returns the attachment represented by this instance.
        */
        public Attachment getAttachment()
        {
            return m_Attachment;
        }

        /**
        * Flags whether this attachment is selected or not.
        *
        * @param selected flag
        */
        public void setSelected(boolean selected)
        {
            m_Selected = selected;
        }

        /**
        * Returns whether the attachment is currently selected.
        */
        public boolean isSelected()
        {
            return m_Selected;
        }

        /**
        * Computes and returns whether the attachment is available.
        */
        public boolean isAvailable()
        {
            // A wrapper built with the no-argument constructor has no attachment and reports
            // unavailable.
            return m_Attachment != null && m_Attachment.isAvailable();
        }


        /**
        * Computes and returns corresponding download link for this attachment to be supplied to the UI.
        *
        * @return the computed URL for downloading the attachment
        */
        public String getDownloadUrl()
        {
            return UrlUtils.getAttachmentUrl(m_Revision, m_Attachment);
        }
    }

    /**
     * Rendition counterpart of SelectableAttachment; the one-argument constructor takes the
     * revision from the rendition itself, so the rendition must be non-null.
     */
    public static class SelectableRendition implements Serializable
    {

      // the rendition to be viewed
      private Rendition m_Rendition;
      //the revision to which the rendition belongs to
      private Revision m_Revision;
      //whether the rendition is selected in the UI
      private boolean m_Selected;

      /**
       * Constructs SelectableRendition instance.
       *
       */
      public SelectableRendition() {
      }

      /**
       * Constructs SelectableRendition instance.
       *
       * @param rendition rendition to be wrapped
       */
      public SelectableRendition(final Rendition rendition) {
        m_Rendition = rendition;
        m_Revision = rendition.getRevision(); //easier to hold on to revision to construct  url
        m_Selected = false;
      }

      /**
       * Returns the rendition represented by this instance.
       */
      public Rendition getRendition() {
        return m_Rendition;
      }

      /**
       * Flags whether this rendition is selected or not.
       *
       * @param selected flag
       */
      public void setSelected(boolean selected) {
        m_Selected = selected;
      }

      /**
       * Returns whether the rendition is currently selected.
       */
      public boolean isSelected() {
        return m_Selected;
      }

      /**
       * Computes and returns whether the rendition is available.
       */
      public boolean isAvailable()
      {
        // Available for download only when the rendition is available, its conversion has not
        // failed and it is not flagged as a dynamic conversion.
        return m_Rendition.isAvailable() && !m_Rendition.isConversionFail() && !m_Rendition.isDynamicConversion();
      }

        /**
        * Computes and returns corresponding download link for this rendition to be supplied to the UI.
        *
        * @return the computed URL for downloading renditions
        */
      public String getDownloadUrl() {
        return UrlUtils.getRenditionUrl(m_Revision, m_Rendition);
      }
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

          if (currCount > count) {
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
