/*
 * View-scoped JSF bean behind a document properties page, holding the working revision
 * (m_Revision) beside a read-only copy, the active tab, the security helpers and LOV beans, and
 * per-page rendition state. Page events such as dialogs, popup fetches, value changes and tab
 * disclosures act on m_Revision through helper classes. Most handlers then call
 * refreshDocPropertiesPageFromDB or refreshPage so the page shows the result. Renditions are
 * wrapped in SelectableRendition so that the zip-download, clipboard, delete and email handlers
 * all read the same checkbox state from getDisplayedRenditions.
 */
package oracle.wcc.adf.vc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.ValueChangeEvent;
import javax.faces.validator.ValidatorException;

import oracle.adf.view.rich.component.rich.RichForm;
import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.layout.RichPanelGroupLayout;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.event.PopupFetchEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.wcc.adf.model.Attachment;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Privilege;
import oracle.wcc.adf.model.Rendition;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.vc.dis.DisDocInfoBean;
import oracle.wcc.adf.vc.lov.LovLargeMultiSelectBean;
import oracle.wcc.adf.vc.lov.LovLargeSingleSelectBean;
import oracle.wcc.adf.vc.resource.AssetsBundle;
import oracle.wcc.adf.vc.resource.DocInfoBundle;
import oracle.wcc.adf.vc.upload.UploadDocument;
import oracle.wcc.adf.vc.upload.UploadHelper;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.ParsedPath;
import oracle.wcc.adf.vc.util.UrlUtils;
import org.apache.myfaces.trinidad.event.DisclosureEvent;

@ManagedBean(name = "wccDocInfoBean")
@ViewScoped
public class DocInfoBean implements Serializable {

   /**
    * Each constant carries the component id of its tab, and tabSelectedListener finds the constant
    * by comparing that id with the disclosed component's id; CUSTOM_TAB1 to CUSTOM_TAB5 map to
    * custom tab definition indices 0 to 4.
    */
   public enum DOC_PROPS_TABS {
      SUMMARY_TAB("summtab"), METADATA_TAB("metadatatab"), SECURITY_TAB("secTab1"), PREVIEW_TAB("previewtab"), CUSTOM_TAB1(
         "customtab1"), CUSTOM_TAB2("customtab2"), CUSTOM_TAB3("customtab3"), CUSTOM_TAB4(
         "customtab4"), CUSTOM_TAB5("customtab5");

      /**
       * Compared with String.equals against the component id, so renaming a tab component without
       * updating this value leaves that tab unrecognised.
       */
      final String TAB_ID;

      private DOC_PROPS_TABS(String tabID) {
         TAB_ID = tabID;
      }

      public String getTabId() {
         return TAB_ID;
      }
   };

   /**
    * Specifies which revision a page refresh should use.
    */
   public enum USE_REVISION {
      USE_CURRENT_REVISION,
      USE_LATEST_RELEASED_REVISION,
      USE_REVISION_TIP
   }

   // Tabs
   private DOC_PROPS_TABS m_CurrentlyActiveTab;
   /**
    * Unchanged revision kept so editMetaData can discard edits by taking a fresh writable copy of
    * it.
    */
   private Revision m_ReadonlyRevision = null;
   /**
    * Working revision that unfile, add and delete rendition, resubmit and the other operations act
    * on; it is replaced whenever metadata edit mode is left.
    */
   private Revision m_Revision = null;


   private boolean m_IsFavoriteFlag = false;
   private ParsedPath m_ParsedPath = null;

   private Revision m_SelectedRevision = null;

   private SecurityGroupHelper m_SecurityGroupHelper;
   private AccountHelper m_AccountHelper;
   private UserHelper m_UserHelper;
   private RoleHelper m_RoleHelper;
   private AliasHelper m_AliasHelper;

   private LovLargeSingleSelectBean m_AccountLovBean;
   private LovLargeMultiSelectBean m_UsersLovBean;
   private LovLargeMultiSelectBean m_RolesLovBean;
   private LovLargeMultiSelectBean m_AliasesLovBean;
   private FolderPickerBean m_FolderLovBean;

   private ArrayList<Privilege.Permission> m_DisplayedPermissions;
   private ArrayList<Privilege.Permission> m_DisplayedAnnotationPermissions;

   /**
    * Read together with m_CheckOutByUserName by isContentCheckedOutByCurrentUser; both must be set
    * for that check to return true.
    */
   private boolean m_IsCheckOutIconFlag = false;
   private String m_CheckOutByUserName = null;

   private Attachment m_AddedAttachment;
   /**
    * One list instance that getRevTimelineItemsList clears and refills on every call, rather than
    * creating a new one each time.
    */
   private ArrayList<HoveredRevisionItem> m_RevTimelineList;
   private boolean m_IsFiled = false;
   private boolean m_IsMetaDataTabInEditModeFlag = false;

   /**
    * Uploaded file waiting to be added as a rendition; set to null when the add-rendition popup
    * opens and again after each add attempt.
    */
   private UploadDocument m_Document;

   private static final WccLogger s_Logger = WccLogger.getLogger();

   private int m_ShortcutsCount;

   /**
    * Only set by setCoaoValidExtn, so it stays false until that method runs for the current
    * revision.
    */
   private boolean m_ValidCoaoExtn;
   private boolean m_IsSecurityTabModeEdit;

   private boolean m_displayStandardFields;

   private String m_RenditionName;
   /**
    * Parameters of the rendition shown in the properties popup; a TreeMap so they come back sorted
    * by key, and cleared rather than replaced on each showRenditionProperties call.
    */
   private TreeMap<String, String> m_ExtRenditionParams;
   private boolean m_ConversionFail;
   private String m_RenditionParams;

   /**
    * Bundle URL for the selected renditions, or null when none are selected.
    */
   private String m_DownloadZipDestination;

   /**
    * Simple inner class used to not only hold the rendition but also to store
    * whether a given rendition is selected or not.
    */
   public static class SelectableRendition implements Serializable {

      /**
       * The wrapped rendition; the constructor requires it non-null because it reads its revision
       * at once.
       */
      private Rendition m_Rendition;
      private Revision m_Revision;
      private boolean m_Selected;

      /**
       * Lets the class be created without a rendition, leaving all fields null or false.
       */
      public SelectableRendition() {
         // no-arg constructor
      }

      /**
       * Takes the revision from the rendition so getDownloadUrl can build a URL without asking the
       * rendition again; starts unselected.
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

      /**
       * A rendition counts as available only when it exists, its conversion has not failed, and it
       * is not produced by dynamic conversion; all three must hold.
       */
      public boolean isAvailable() {
         return m_Rendition.isAvailable() && !m_Rendition.isConversionFail()
                && !m_Rendition.isDynamicConversion();
      }

      public String getDownloadUrl() {
         return UrlUtils.getRenditionUrl(m_Revision, m_Rendition);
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
               String[] pair = keyValueSplitter.split(keyValuePair);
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
      toggleSaveResetButtonOnTab(actionEvent.getComponent(), 1, !m_IsMetaDataTabInEditModeFlag);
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

         String compId = ((UIComponent) discEvt.getComponent()).getId();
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
                  toggleSaveResetButtonOnTab(editBtn, 2, !m_IsSecurityTabModeEdit);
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
            (HashMap<String, Serializable>) getCustomTabDefinitions().get(customTabIndex);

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
}
