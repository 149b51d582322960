/*
 * Backs the document information page: it tracks the revision being shown, the active tab, and one
 * pending upload for an attachment or a rendition. For uploads, getAddAttchSetup or
 * getAddRendSetup queues client script that wires a browse button and the upload and delete URLs.
 * The client then calls handleUploadEvent, which builds m_Document, and later updateAddAttchToken
 * or updateAddRendToken, which stores the server token on that same object. showError and
 * showMessage report failures against the attachment or rendition message component, chosen by the
 * "Attch" upload type. Revision state is a read-only revision plus a writable copy, loaded by
 * setRevisionByID or reloaded by refreshDocPropertiesPageFromDB; when no revision is found,
 * displayDocErrorPage sets m_UserError.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.resource.DocInfoBundle;
import oracle.wcc.adf.vc.resource.UploadBundle;
import oracle.wcc.adf.vc.upload.UploadDocument;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.UrlUtils;
import org.apache.myfaces.trinidad.render.ExtendedRenderKitService;
import org.apache.myfaces.trinidad.util.Service;

/**
 * Because the bean is view-scoped, one instance lives per JSF view, so every field below keeps its
 * value across postbacks of that view.
 */
@ManagedBean(name = "wccDocInfoBean")
@ViewScoped
public class DocInfoBean implements Serializable {
  /**
   * <p> Enumeration that stores tabs in the Document Information page </p>
   */
  public enum DOC_PROPS_TABS {
    /**
     * Each constant carries the id string of its tab. setInitialTab turns custom tabs back into
     * constants with valueOf on a stored name, so renaming a constant breaks that lookup.
     */
    SUMMARY_TAB("summtab"), METADATA_TAB("metadatatab"), SECURITY_TAB("secTab1"),
    PREVIEW_TAB("previewtab"), CUSTOM_TAB1("customtab1"), CUSTOM_TAB2("customtab2"),
    CUSTOM_TAB3("customtab3"), CUSTOM_TAB4("customtab4"), CUSTOM_TAB5("customtab5");

    DOC_PROPS_TABS(String tabID) {
      TAB_ID = tabID;
    }

    public String getTabId() {
      return TAB_ID;
    }
    
    final String TAB_ID;
  }

  /**
   * Tells refreshDocPropertiesPageFromDB how to reload: by the current dID, by the content name
   * resolved through UrlUtils with no dID, or by the tip through findByDDocName.
   */
  public enum USE_REVISION {
    USE_CURRENT_REVISION,
    USE_LATEST_RELEASED_REVISION,
    USE_REVISION_TIP,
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
   * Set by setInitialTab.
   */
  private DOC_PROPS_TABS m_CurrentlyActiveTab;
  /**
   * Nested Boolean flag maps keyed by BigInteger; init replaces this with an empty map.
   */
  private HashMap<BigInteger, HashMap<String, Boolean>> m_ChosenRevsCapabilitiesMap = null;
  /**
   * The revision as loaded; m_Revision is its writable copy. init nulls both together when no
   * revision is given.
   */
  private Revision m_ReadonlyRevision = null;
  private Revision m_Revision = null;

  private ArrayList<DocumentRendition> m_DocumentRenditions;
  private ArrayList<SelectableRevItem> m_RevisionHistory = null;

  /**
   * Cleared after each successful reload in refreshDocPropertiesPageFromDB.
   */
  private Revision m_SelectedRevision = null;

  private ArrayList<String> m_HiddenFieldNames;

  /**
   * Set by displayDocErrorPage and cleared when init loads a revision.
   */
  private boolean m_UserError = false;

  private DynamicFormBean m_MetadataFormBean;

  /**
   * Null until handleUploadEvent runs; the upload filename and button getters read it.
   */
  private UploadDocument m_Document;

  private boolean m_IsSecurityTabModeEdit;
  /**
   * Sent unchanged to the client setup scripts and converted to KB for the MAX_FILE_SIZE_ERROR
   * message.
   */
  private long m_MaxUploadFileSize;

  /**
   * Package-private; init recreates both maps empty.
   */
  HashMap<String, Boolean> m_HideSecTabCtrlsMap = null;
  HashMap<String, Boolean> m_ExcludeSecTabCtrlsMap = null;

  private static final WccLogger s_Logger = WccLogger.getLogger();
}
