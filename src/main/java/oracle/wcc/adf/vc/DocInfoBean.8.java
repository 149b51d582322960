/*
 * Backs a view-scoped document information page for one Revision. It builds the page's rendition
 * list, its attachments, the non-trashed revision history and timeline, the metadata form, and the
 * security-tab access control lists, and it tracks checkout, favorite and filing state.
 * setupRevision is the central refresh path: it recomputes capabilities, resets per-revision
 * state, puts the metadata or security tab back into read-only button state, and then rebuilds
 * each piece in a fixed order. Most helpers read m_Revision and m_Capabilities directly, so those
 * must be set before the helpers run. UI updates go through ADF partial targets, found by
 * component id relative to a component passed in.
 */
package oracle.wcc.adf.vc;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import oracle.adf.view.rich.component.rich.nav.RichButton;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.wcc.adf.model.Attachment;
import oracle.wcc.adf.model.CapabilitiesManager;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.Privilege;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.form.Field;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.form.FormManager;
import oracle.wcc.adf.model.form.ListOfValues;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.vc.lov.LovLargeMultiSelectBean;
import oracle.wcc.adf.vc.lov.LovLargeSingleSelectBean;
import oracle.wcc.adf.vc.lov.RecentItemType;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.resource.DocInfoBundle;
import oracle.wcc.adf.vc.upload.UploadDocument;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.ParsedPath;
import oracle.wcc.adf.vc.util.UrlUtils;

/**
 * The bean name is also hard-coded in the EL expression "wccDocInfoBean.metadataFormBean" that
 * setupRevision gives to the metadata form, so renaming the bean means changing that string too.
 */
@ManagedBean(name = "wccDocInfoBean")
@ViewScoped
public class DocInfoBean implements Serializable {

    private static final WccLogger s_Logger = WccLogger.getLogger();
    /**
     * The revision shown on the page. setupRevision dereferences it without a null check, and it
     * is set to null only when the security-field step fails with error 12495.
     */
    private Revision m_Revision = null;
    /**
     * setupRevision clears this list on every run and the set*Rendition methods refill it, so it
     * must already be non-null when setupRevision runs.
     */
    private ArrayList<DocumentRendition> m_DocumentRenditions;

    /**
     * For the revision timeline of document
     */
    private TabViewer m_RevisionTabViewer = null;
    /**
     * Holds only non-trashed revisions, in the order of Revision.getRevisionHistory(), and is
     * rebuilt by updateRevHistory.
     */
    private ArrayList<SelectableRevItem> m_RevisionHistory = null;
    private boolean m_IsFavoriteFlag = false;

    private ParsedPath m_ParsedPath = null;
    private SecurityGroupHelper m_SecurityGroupHelper;
    private AccountHelper m_AccountHelper;
    private UserHelper m_UserHelper;
    private RoleHelper m_RoleHelper;
    private AliasHelper m_AliasHelper;
    private LovLargeSingleSelectBean m_AccountLovBean;
    private LovLargeMultiSelectBean m_UsersLovBean;
    private LovLargeMultiSelectBean m_RolesLovBean;
    private LovLargeMultiSelectBean m_AliasesLovBean;

    /**
     * The permission columns, in the order READ, WRITE, DELETE, ADMIN, that are passed to each
     * user, role and alias access control list.
     */
    private ArrayList<Privilege.Permission> m_DisplayedPermissions;
    private ArrayList<Privilege.Permission> m_DisplayedAnnotationPermissions;

    /**
     * When this list is non-empty, its names are hidden on whichever metadata form
     * setupMetaDataTabFields loads, in both display and edit mode.
     */
    private ArrayList<String> m_HiddenFieldNames;
    private boolean m_SystemMetadataDisclosed = false;

    /**
     * Starts from the current revision but can be overwritten by the checkout state of the latest
     * revision; see setupRevision.
     */
    private boolean m_IsCheckOutIconFlag = false;
    private String m_CheckOutByUserName = null;

    /**
     * Replaced with a new list on each setup, never changed in place. Attachments that have an
     * external rendition type are left out.
     */
    private ArrayList<SelectableAttachment> m_DisplayedAttachments = null;
    private Attachment m_AddedAttachment;

    private boolean m_IsFiled = false;
    /**
     * Stays true only when the parent folder lookup in checkParentAccess returns a folder;
     * setupRevision resets it to false beforehand.
     */
    private boolean m_IsExistingParentAccessible = false;

    /**
     * Created lazily on the first setupRevision and then reused, so only its form is swapped per
     * revision.
     */
    private DynamicFormBean m_MetadataFormBean;
    /**
     * Forced to false whenever the UPDATE_METADATA capability is missing or false, so the metadata
     * tab cannot stay editable without that right.
     */
    private boolean m_IsMetaDataTabInEditModeFlag = false;
    private UploadDocument m_Document;

    /**
     * Maps a capability name (CapabilitiesManager.Capability.toString()) to whether it is granted.
     * Callers treat an absent key as not granted and check containsKey before get, because
     * unboxing a missing value would throw.
     */
    private HashMap<String, Boolean> m_Capabilities;
    private boolean m_IsSecurityTabModeEdit;
    /**
     * Filled from the keys of the dSecurityGroup list of values on the update-properties form by
     * setRestrictedSecurityLists.
     */
    private ArrayList<String> m_RestrictedSecurityGroups;
    private ArrayList<String> m_RestrictedAccounts;
    private boolean m_displayStandardFields;

    /**
     * Reset to null for every revision so a previous zip destination is not reused.
     */
    private String m_DownloadZipDestination;


    /**
     * Pairs an attachment with its owning revision so the download URL can be built, and adds a
     * selection flag for table checkboxes.
     */
    public static class SelectableAttachment implements Serializable {
        private Attachment m_Attachment;
        private Revision m_Revision;
        private boolean m_Selected;

        /**
         * Leaves every field null; isAvailable then returns false.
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
            return (m_Attachment != null) && m_Attachment.isAvailable();
        }

        /**
         * Both the revision and the attachment are passed because the URL is built from the pair.
         */
        public String getDownloadUrl() {
            return UrlUtils.getAttachmentUrl(m_Revision, m_Attachment);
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
                toggleSaveResetButtonOnTab(editBtn, 2, !m_IsSecurityTabModeEdit);
            } else {
                s_Logger.log(Level.FINER, "Could not locate DOCTAB:edScbt1");
            }
        }

        else if (isMetadataTabDisplayed() && !m_IsMetaDataTabInEditModeFlag) {
            // When the metadata tab is shown and not in edit mode, its save and reset buttons are
            // disabled. When it is in edit mode, the buttons are left as they are here.
            editBtn = (pglDocTab == null) ? null : JsfUtils.findComponentViaParent(pglDocTab, "editbtn", true);
            if (editBtn != null) {
                toggleSaveResetButtonOnTab(editBtn, 1, !m_IsMetaDataTabInEditModeFlag);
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
        case 1:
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
        case 2:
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


}
