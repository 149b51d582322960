/*
 * Backs the popups and dialogs that act on folders and documents: create, rename, copy, move,
 * delete, shortcuts, filing, workflow approval, adding renditions to the clipboard, and the
 * operations sent from a packaged-search frame. Fetch listeners and the initialize methods fill
 * this view-scoped bean's fields with a fresh FolderPickerBean per dialog, a conflict resolution
 * method, prompts, messages and a help context. The matching action or dialog listeners read those
 * fields with the current selection from DocumentsBean and run the operation through
 * FolderOperationHelper or DocumentOperationHelper. They then close and refresh the popup and have
 * MainBean rerun its query and update the main page. A dialog's fetch or initialize step must run
 * before its action listener, because the action listeners dereference the picker beans and values
 * set there.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;

import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.data.RichTree;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.event.PopupCanceledEvent;
import oracle.adf.view.rich.event.PopupFetchEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.wcc.adf.model.AbstractItem;
import oracle.wcc.adf.model.CapabilitiesManager;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.DocumentQuery;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.Library;
import oracle.wcc.adf.model.Link;
import oracle.wcc.adf.model.Rendition;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.vc.help.WccHelpDefinition;
import oracle.wcc.adf.vc.lov.FolderLovBean;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.message.GuidanceMessageBean;
import oracle.wcc.adf.vc.resource.DocumentsBundle;
import oracle.wcc.adf.vc.resource.FoldersBundle;
import oracle.wcc.adf.vc.search.SearchBarBean;
import oracle.wcc.adf.vc.search.SearchBean;
import oracle.wcc.adf.vc.upload.CheckInUploadBean;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.ParsedPath;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.myfaces.trinidad.component.UIXCollection;
import org.apache.myfaces.trinidad.model.RowKeyPropertyTreeModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.RowKeySetTreeImpl;

/**
 * The bean name is the key getCurrentInstance looks up in page flow scope and resolves through EL.
 * View scope keeps dialog state across postbacks of the same view, which is why the class is
 * Serializable.
 */
@ManagedBean(name = "wccDocumentSupportBean")
@ViewScoped
public class DocumentSupportBean implements Serializable {
  /**
   * One logger is shared by all instances and is used only for FINE and FINEST traces of listener
   * entry and tree refresh steps.
   */
  private static final WccLogger s_Logger = WccLogger.getLogger();

  /**
   * Chooses between an ordinary folder and a cloud folder in createFolderActionListener; only
   * CLOUD_FOLDER causes the cloud flags to be set on the new folder.
   */
  public enum FolderType {
    LOCAL_FOLDER,
    CLOUD_FOLDER
  };

  // ////////////////////////////////////
  // Javabean properties for create folder op. properties
  // ////////////////////////////////////
  private Folder m_CreateFolder;
  /**
   * Set to LOCAL_FOLDER by resetCreateFolder and to null by destroyCreateFolder.
   * createFolderActionListener calls equals on it, so the Create Folder fetch must have run before
   * the OK button is handled.
   */
  private FolderType m_CreateFolderType;
  /**
   * Takes effect only for cloud folders when the folder is created. It also picks the success
   * message key, CREATE_CLOUD_FOLDER_SHARE_SUCCESS versus CREATE_FOLDER_SUCCESS.
   */
  private boolean m_ShareWithMyDocsAccount;

  /**
   * Folder javabean property
   */
  private boolean m_LinkTargetFolder;

  // ////////////////////////////////////
  // Javabean properties for create shortcut op.
  // ////////////////////////////////////
  private String m_ShortcutName;
  /**
   * Replaced by a new FolderPickerBean on every fetch of the folder shortcut popup, so a
   * destination chosen earlier never carries over into a new dialog.
   */
  private FolderPickerBean m_FldShortcutLovBean;

  // /////////////////////////
  // Javabean properties for folder rename op.
  // /////////////////////////
  private String m_RenameFolderToName;

  // ////////////////////////////////////
  // Javabean properties for move folder op.
  // ////////////////////////////////////
  private FolderPickerBean m_FldMoveLovBean;

  /**
   * Assigned from the source component's rhsCtxAction attribute by the folder copy/move and delete
   * fetch listeners, and forced to true by the multi-item move and delete fetch listeners. It is
   * passed to the tree refresh and decides whether the main page is also rerun after a move or
   * delete.
   */
  private boolean m_rhsCtxAction; // indicates if the op was triggered from the RHS context menu

  // ////////////////////////////////////
  // Javabean properties for copy folder op.
  // ////////////////////////////////////
  private FolderPickerBean m_FldCopyLovBean;
  /**
   * Initialized from the configuration's duplicate-name setting when the folder copy popup is
   * fetched. It is then bound to the conflict radio buttons, but a cloud destination overrides it
   * at action time.
   */
  private FolderManager.CopyNameConflictResolution m_FldConflictResolutionMethod;
  /**
   * Shared by the folder and the document copy/move dialogs; whichever fetch ran last wins. Action
   * listeners and next/back handlers use it to choose between the copy and move picker beans.
   */
  private boolean m_CopyMode;
  /**
   * Set to the choose-destination context on fetch and switched to the options context by the
   * next/back handlers while the conflict panel is showing.
   */
  private WccHelpDefinition.HelpContext m_CopyDialogHelpContext;
  /**
   * Written by both deriveFldConflictResolutionPrompt and deriveConflictResolutionPrompt. It holds
   * the text for whichever dialog derived it last, and methods that match no branch leave the old
   * text in place.
   */
  private String m_ConflictResolutionDescription;

  /**
   * False on every copy fetch. The next/back handlers toggle it, and true means the Options panel
   * rather than the destination picker is showing.
   */
  private boolean m_ShowConflictResolution;

  // ////////////////////
  // Javabean properties for document workflow operation
  // ////////////////////
  private String m_WorkflowRejectReason;

  // ///////////////////////////////////////////
  // Javabean properties for create shortcut op.
  // ///////////////////////////////////////////
  private FolderPickerBean m_DocShortcutLovBean;

  // /////////////////////////
  // Javabean properties for document rename op.
  // /////////////////////////
  private String m_DocumentRenameToName;
  /**
   * Holds the extension including its leading dot, for example ".docx". It is null for shortcuts
   * and for original names without a dot, and renameDocumentActionListener treats null as "no
   * separate extension".
   */
  private String m_DocumentRenameExtension;

  // ////////////////////////////////////
  // Javabean properties for move document op.
  // ////////////////////////////////////
  private FolderPickerBean m_DocMoveLovBean;

  // ////////////////////////////////////
  // Javabean properties for copy document op.
  // ////////////////////////////////////
  private FolderPickerBean m_DocCopyLovBean;
  /**
   * Used by both the single-document copy dialog and the multi-item copy dialog, whose fetch
   * listeners each reset it from configuration.
   */
  private DocumentManager.CopyNameConflictResolution m_ConflictResolutionMethod;
  /**
   * Headline text above the conflict options, chosen from how many items are selected and whether
   * they are documents or shortcuts.
   */
  private String m_ConflictResolutionPrompt;
  /**
   * Starts true on each copy fetch and is turned off when shortcuts are involved, so the revise
   * option is offered only for real documents.
   */
  private boolean m_ConflictOptionReviseEnabled;


  // ////////////////////////////////////
  // Javabean properties for delete document op.
  // ////////////////////////////////////
  private String m_DeleteDocumentsInfoMessage;
  /**
   * Each delete message field is filled by initializeDeleteDocumentPopup according to whether the
   * selection is one or many, documents or shortcuts.
   */
  private String m_DeleteDocumentsConfirmMessage;
  private String m_TrashDeleteDocumentsConfirmMessage;

  // ///////////////////////////////////////////
  // Javabean properties for add document to library op.
  // ///////////////////////////////////////////
  private FolderPickerBean m_DocAddToLibraryLovBean;

  /** List of renditions selectable */
  private ArrayList<DocInfoBean.SelectableRendition> m_Renditions;

  /**
   * Only stored and returned through its accessors; none of the listeners in this class read it.
   */
  private FolderPickerBean m_FolderPickerBean;

  // ////////////////////////////////////
  // Javabean properties for move multi-items op.
  // ////////////////////////////////////
  private FolderPickerBean m_MultiMoveLovBean;

  // ////////////////////////////////////
  // Javabean properties for copy multi-items op.
  // ////////////////////////////////////
  private FolderPickerBean m_MultiCopyLovBean;
  /**
   * Used only by the multi-item copy dialog; it is false as soon as any folder is in the
   * selection.
   */
  private boolean m_ConflictOptionReplaceEnabled;

  // ////////////////////////////////////
  // Javabean properties for delete multi-items op.
  // ////////////////////////////////////

  private boolean m_RenderDeleteMultiInfoMessage;
  /**
   * Filled by deleteMultiPopupFetchListener; shown only while m_RenderDeleteMultiInfoMessage is
   * true.
   */
  private String m_DeleteMultiInfoMessage;
  private String m_DeleteMultiConfirmMessage;
  private String m_TrashDeleteMultiConfirmMessage;

  /**
   * Does no setup beyond a trace; every dialog field is filled later by its fetch listener or
   * initialize method.
   */
  public DocumentSupportBean() {
    s_Logger.log(Level.FINE, "constructor");
  }

  /**
   * Get the instance of DocumentSupportBean for the current viewId.
   * @return The DocumentSupportBean.
   */
  public static DocumentSupportBean getCurrentInstance() {
    // Page flow scope is checked first because a task flow can place an instance there. Otherwise
    // EL resolution returns the view-scoped instance, creating it if needed. If neither yields a
    // bean, a NullPointerException is thrown rather than returning null.
    AdfFacesContext afc = AdfFacesContext.getCurrentInstance();
    Map<String, Object> pageFlowScope = afc.getPageFlowScope();
    DocumentSupportBean docSupportBean =
      pageFlowScope == null ? null : (DocumentSupportBean)pageFlowScope.get("wccDocumentSupportBean");
    if (docSupportBean == null) {
      docSupportBean = (DocumentSupportBean)JsfUtils.resolveExpression("#{wccDocumentSupportBean}");
    }
    if (docSupportBean == null) {
      throw new NullPointerException("Could not find a DocumentSupportBean");
    }
    return docSupportBean;
  }

  // ////////////////////////////////////
  // Javabean properties for create folder op. properties
  // ////////////////////////////////////
  public void setCreateFolder(Folder folder) {
    m_CreateFolder = folder;
  }

  public Folder getCreateFolder() {
    return m_CreateFolder;
  }

  public void setCreateFolderType(FolderType folderType) {
    m_CreateFolderType = folderType;
  }

  public FolderType getCreateFolderType() {
    return m_CreateFolderType;
  }

  public void setShareWithMyDocsAccount(boolean share) {
    m_ShareWithMyDocsAccount = share;
  }

  public boolean getShareWithMyDocsAccount() {
    return m_ShareWithMyDocsAccount;
  }

  /**
   * @return The true value indicates the page element that is the drawer handle is a folder, while
   * the false value indicates the drawer handle is a shortcut that refers to a document.
   */
  public boolean isLinkTargetFolder() {
    // Set by popupFldLinkFetchListener from the source's isFolder attribute; it stays at its last
    // value until the next link drawer fetch.
    return m_LinkTargetFolder;
  }

  // ////////////////////////////////////
  // Javabean properties for create shortcut op.
  // ////////////////////////////////////
  public void setShortcutName(String name) {
    m_ShortcutName = name;
  }

  public String getShortcutName() {
    return m_ShortcutName;
  }

  public void setFldShortcutLovBean(FolderPickerBean shortcutLovBean) {
    m_FldShortcutLovBean = shortcutLovBean;
  }

  public FolderPickerBean getFldShortcutLovBean() {
    return m_FldShortcutLovBean;
  }

  // /////////////////////////
  // Javabean properties for folder rename op.
  // /////////////////////////
  public void setRenameFolderToName(String name) {
    m_RenameFolderToName = name;
  }

  /**
   * @return The String value, which represents the new name of the folder to be renamed. The value of this method is
   * bound to rename input text field of the rename dialog.
   */
  public String getRenameFolderToName() {
    return m_RenameFolderToName;
  }

  // ////////////////////////////////////
  // Javabean properties for move folder op.
  // ////////////////////////////////////
  public void setFldMoveLovBean(FolderPickerBean moveLovBean) {
    m_FldMoveLovBean = moveLovBean;
  }

  public FolderPickerBean getFldMoveLovBean() {
    return m_FldMoveLovBean;
  }

  // ////////////////////////////////////
  // Javabean properties for copy folder op.
  // ////////////////////////////////////
  public void setFldCopyLovBean(FolderPickerBean copyLovBean) {
    m_FldCopyLovBean = copyLovBean;
  }

  public FolderPickerBean getFldCopyLovBean() {
    return m_FldCopyLovBean;
  }

  public void setFldConflictResolutionMethod(FolderManager.CopyNameConflictResolution method) {
    m_FldConflictResolutionMethod = method;
  }

  public FolderManager.CopyNameConflictResolution getFldConflictResolutionMethod() {
    return m_FldConflictResolutionMethod;
  }

  public void setCopyMode(boolean copyMode) {
    m_CopyMode = copyMode;
  }

  public boolean getCopyMode() {
    return m_CopyMode;
  }

  /**
   * @return The HelpContext reference (enum value) for the Copy/Move Choose Destination dialog or its Options
   * panel.
   */
  public WccHelpDefinition.HelpContext getCopyDialogHelpContext() {
    return m_CopyDialogHelpContext;
  }

  public boolean getShowConflictResolution() {
    return m_ShowConflictResolution;
  }

  public String getConflictResolutionDescription() {
    return m_ConflictResolutionDescription;
  }

  // ////////////////////
  // Javabean properties for document workflow operation
  // ////////////////////

  public String getWorkflowRejectReason() {
    return m_WorkflowRejectReason;
  }

  public void setWorkflowRejectReason(String workflowRejectReason) {
    m_WorkflowRejectReason = workflowRejectReason;
  }

  // ////////////////////////////////////////////////////
  // Javabean properties for add shortcut from document op.
  // ////////////////////////////////////////////////////
  public void setDocShortcutLovBean(FolderPickerBean shortcutLovBean) {
    m_DocShortcutLovBean = shortcutLovBean;
  }

  public FolderPickerBean getDocShortcutLovBean() {
    return m_DocShortcutLovBean;
  }

  // /////////////////////////
  // Javabean properties for document rename op.
  // /////////////////////////
  public void setDocumentRenameToName(String name) {
    m_DocumentRenameToName = name;
  }

  public String getDocumentRenameToName() {
    return m_DocumentRenameToName;
  }

  public void setDocumentRenameExtension(String extension) {
    m_DocumentRenameExtension = extension;
  }

  public String getDocumentRenameExtension() {
    return m_DocumentRenameExtension;
  }

  // ///////////////////////////////////////////////
  // Javabean properties for move document op.
  // ///////////////////////////////////////////////
  public void setDocMoveLovBean(FolderPickerBean moveLovBean) {
    m_DocMoveLovBean = moveLovBean;
  }

  public FolderPickerBean getDocMoveLovBean() {
    return m_DocMoveLovBean;
  }

  // ///////////////////////////////////////////////
  // Javabean properties for copy document op.
  // ///////////////////////////////////////////////
  public void setDocCopyLovBean(FolderPickerBean copyLovBean) {
    m_DocCopyLovBean = copyLovBean;
  }

  public FolderPickerBean getDocCopyLovBean() {
    return m_DocCopyLovBean;
  }

  public void setConflictResolutionMethod(DocumentManager.CopyNameConflictResolution method) {
    m_ConflictResolutionMethod = method;
  }

  public DocumentManager.CopyNameConflictResolution getConflictResolutionMethod() {
    return m_ConflictResolutionMethod;
  }

  public String getConflictResolutionPrompt() {
    return m_ConflictResolutionPrompt;
  }

  public boolean getConflictOptionReviseEnabled() {
    return m_ConflictOptionReviseEnabled;
  }

  // ///////////////////////////////////////////////////////////////
  // Javabean properties for delete document op.
  // ///////////////////////////////////////////////////////////////
  public String getDeleteDocumentsInfoMessage() {
    return m_DeleteDocumentsInfoMessage;
  }

  public String getDeleteDocumentsConfirmMessage() {
    return m_DeleteDocumentsConfirmMessage;
  }

  // ////////////////////////////////////////////////////////
  // Javabean properties for add selected document to library
  // ////////////////////////////////////////////////////////
  public void setDocAddToLibraryLovBean(FolderPickerBean addToLibrary) {
    m_DocAddToLibraryLovBean = addToLibrary;
  }

  public FolderPickerBean getDocAddToLibraryLovBean() {
    return m_DocAddToLibraryLovBean;
  }

  // ///////////////////////////////////////////////
  // Javabean properties for move multi-items op.
  // ///////////////////////////////////////////////
  public void setMultiMoveLovBean(FolderPickerBean moveLovBean) {
    m_MultiMoveLovBean = moveLovBean;
  }

  public FolderPickerBean getMultiMoveLovBean() {
    return m_MultiMoveLovBean;
  }

  // ///////////////////////////////////////////////
  // Javabean properties for copy multi-items op.
  // ///////////////////////////////////////////////
  public void setMultiCopyLovBean(FolderPickerBean copyLovBean) {
    m_MultiCopyLovBean = copyLovBean;
  }

  public FolderPickerBean getMultiCopyLovBean() {
    return m_MultiCopyLovBean;
  }

  public boolean getConflictOptionReplaceEnabled() {
    return m_ConflictOptionReplaceEnabled;
  }

  // ///////////////////////////////////////////////////////////////
  // Javabean properties for delete multi-items op.
  // ///////////////////////////////////////////////////////////////

  public boolean isRenderDeleteMultiInfoMessage() {
    return m_RenderDeleteMultiInfoMessage;
  }

  public String getDeleteMultiInfoMessage() {
    return m_DeleteMultiInfoMessage;
  }

  public String getDeleteMultiConfirmMessage() {
    return m_DeleteMultiConfirmMessage;
  }

  public void setFolderPickerBean(FolderPickerBean bean) {
    m_FolderPickerBean = bean;
  }

  /**
   * @return The FolderPickerBean set by the last call to setFolderPickerBean.
   */
  public FolderPickerBean getFolderPickerBean() {
    return m_FolderPickerBean;
  }

  /**
   * This method determines whether any of the Renditions of the current document is currently selected.
   * @return returns a boolean value indicating whether any on the document's Renditions are selected.
   */
  public boolean isRenditionSelected() {
    // Stops at the first selected rendition. It returns false when the list is null or empty, so a
    // dialog bound to it can disable its OK button before any rendition is loaded.
    boolean retVal = false;
    if (getRenditions() != null) {
      for (DocInfoBean.SelectableRendition rendition : getRenditions()) {
        if (rendition.isSelected()) {
          retVal = true;
          break;
        }
      }
    }
    return retVal;
  }

  public void resetCreateFolder(PopupFetchEvent event) {
    // Runs on the Create Folder fetch. A fresh Folder is bound to the dialog fields so input from
    // a previous dialog does not carry over. The type defaults to local and sharing to off.
    m_CreateFolder = new Folder();
    m_CreateFolderType = FolderType.LOCAL_FOLDER;
    m_ShareWithMyDocsAccount = false;
  }

  public void destroyCreateFolder(PopupCanceledEvent event) {
    // Clears everything on cancel. An action handled after this without a new fetch would find a
    // null folder and type.
    m_CreateFolder = null;
    m_CreateFolderType = null;
    m_ShareWithMyDocsAccount = false;
  }

  public void setRenditions(ArrayList<DocInfoBean.SelectableRendition> renditions) {
    m_Renditions = renditions;
  }

  public ArrayList<DocInfoBean.SelectableRendition> getRenditions() {
    return m_Renditions;
  }

  // //////////////////////////////////////////////
  // ActionListeners
  // //////////////////////////////////////////////
  /**
   * This action listener method handles the ActionEvent for the OK, or create
   * folder button in the Create Folder dialog.
   * @param actionEvent
   */
  public void createFolderActionListener(ActionEvent actionEvent) {
    // The outer try sends any failure, including lookups before the create call, to
    // WccExceptionHandler; the inner try only classifies errors from the create itself.
    try {
      Profiler.captureEventHandler();
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      UIComponent component = actionEvent.getComponent();
      // The parent GUID and path are taken from the folder selected in the tree before anything is
      // created. The path can be null and is only resolved on the error path that needs it.
      String fParentGUID = docBean.getSelectedFolder().getFFolderGUID();
      String parentPath = docBean.getSelectedFolder().getPath();

      FolderManager fm = FolderManager.getInstance();
      Folder createFolder = getCreateFolder();
      createFolder.setFParentGUID(fParentGUID);

      // Only cloud folders get the cloud flags. For a local folder the share flag is ignored by
      // the create call, though it still picks the success message key.
      if (getCreateFolderType().equals(FolderType.CLOUD_FOLDER)) {
        createFolder.setCloudFolder(true);
        createFolder.setCloudFolderShared(getShareWithMyDocsAccount());
      }

      Folder newFolder = null;
      // The name is captured before create so the error path can rebuild the new folder's path
      // when the server reports an error after the folder exists.
      String newFolderName = createFolder.getFFolderName();
      try {
        // On success the message carries the new folder and the navigateToDestination expression,
        // so it can link to the created folder. The popup is then closed and refreshed.
        newFolder = fm.create(createFolder);
        // /////////
        // SUCCESS
        // /////////
        MessageUtils.addWccSuccessMessage(newFolder.getFFolderName(), "#{wccMainBean.navigateToDestination}", newFolder,
                                          DocumentsBundle.class, getShareWithMyDocsAccount() ? "CREATE_CLOUD_FOLDER_SHARE_SUCCESS"
                                                                                             : "CREATE_FOLDER_SUCCESS");
        closePopup(actionEvent);
        JsfUtils.refreshPopup(actionEvent);
      } catch (Exception e) {
        // getUserError can return null. In that case the failure goes to WccExceptionHandler and the
        // method returns without the tree refresh below.
        WccException userError = WccExceptionHandler.getUserError(e);
        if (userError != null) {
          /* For errors 12802 and 12805 the folder is looked up by its path and
           * reported with a cloud folder share message; any other error is shown
           * in the dialog.
           */
          if (userError.getErrorNumber() == 12802 || userError.getErrorNumber() == 12805) {
            String messageResId;
            // The parent path is fetched by GUID only when the selected folder had none, since the
            // lookup by path below needs it.
            if (parentPath == null) {
              Folder parentFolder = fm.findByGuid(null, fParentGUID);
              parentPath = parentFolder.getPath();
            }
            // The folder is looked up by joining parent path and name. For example, parent
            // "/Lib/Projects" and name "Q3" give "/Lib/Projects/Q3". Error 12802 and 12805 each
            // get their own message key.
            newFolder = fm.findByPath(null, parentPath + "/" + newFolderName);
            if (userError.getErrorNumber() == 12802) {
              messageResId = "CREATE_CLOUD_FOLDER_SHARE_ERROR";
            } else {
              messageResId = "CREATE_CLOUD_FOLDER_SHARE_ERROR_TWO";
            }
            // Reported through the success channel with a link to the folder found by path, since
            // for these two errors the code treats the folder as existing. The dialog closes as on
            // success.
            MessageUtils.addWccSuccessMessage(newFolder.getFFolderName(), "#{wccMainBean.navigateToDestination}",
                                              newFolder, DocumentsBundle.class, messageResId);
            closePopup(actionEvent);
            JsfUtils.refreshPopup(actionEvent);
          } else {
            // For any other user error the message is attached to the hidden component it31, so it
            // shows inside the dialog. The popup stays open, and the early return skips the tree
            // refresh and keeps m_CreateFolder so the user can correct the name.
            UIComponent invisible = JsfUtils.findComponentViaParent(component, "it31");
            String clientId = invisible.getClientId();

            // /////////
            // OTHER ERROR
            // /////////
            FacesMessage message =
              JsfUtils.addFacesErrorMessageForComponent(clientId, DocumentsBundle.class, "CREATE_FOLDER_ERROR",
                                                        new Object[] { createFolder.getFFolderName() });
            message.setDetail(userError.getErrorMessage());
            JsfUtils.refreshPopup(actionEvent);
            return;
          }
        } else {
          WccExceptionHandler.handleException(e);
          return;
        }
      }

      // The tree component id differs between a bounded task flow and a plain page; a null lookup
      // result simply skips the tree refresh.
      String treeId = TaskFlowBean.isBoundedTaskFlow() ? "DOCSV:tfTree" : "DOCSV:sf1:tree1";
      UIComponent treeComp = JsfUtils.findComponentViaParent(component, treeId, TaskFlowBean.isBoundedTaskFlow());

      if (treeComp != null) {
        RichTree tree = (RichTree)treeComp;
        RowKeyPropertyTreeModel treeBinding = (RowKeyPropertyTreeModel)tree.getValue();
        // Positions the tree model on the selected folder's row key. A negative row index means
        // that key is not in the current model, and then only the partial refresh is done.
        treeBinding.setRowKey(docBean.getSelectedRowKey());
        FolderTreeModel.Node parentNode = null;
        if (treeBinding.getRowIndex() >= 0) {
          parentNode = (FolderTreeModel.Node)treeBinding.getRowData();
          s_Logger.log(Level.FINEST, "parentNode name = " + parentNode.getName());
          RowKeySet collapseRKS = new RowKeySetTreeImpl();
          collapseRKS.setCollectionModel(docBean.getTreeModel());
          RowKeySet disclosedRKS = tree.getDisclosedRowKeys();
          // Collects every disclosed row key that contains all elements of the selected key, which
          // covers the selected node and its open descendants. They are gathered into a separate
          // set first so disclosedRKS is not modified while it is being iterated.
          for (Object x : disclosedRKS) {
            List<String> rk = (List<String>)x;
            if (rk.containsAll(docBean.getSelectedRowKey())) {
              collapseRKS.add(rk);
            }
          }
          s_Logger.log(Level.FINEST, "# of items in collapseRKS = " + collapseRKS.size());
          for (Object y : collapseRKS) {
            s_Logger.log(Level.FINEST, "rk to remove = " + y);
            disclosedRKS.remove(y);
          }
          // After collapsing, only the selected node is disclosed again. Together with the reset
          // of its children, this makes the tree reload the node's children and show the new
          // folder.
          disclosedRKS.add(docBean.getSelectedRowKey());
          tree.setDisclosedRowKeys(disclosedRKS);
          //reset the children to collapse
          parentNode.reset();
        }
        AdfFacesContext adfFacesContext = AdfFacesContext.getCurrentInstance();
        adfFacesContext.addPartialTarget(treeComp);
      }
      // Cleared only after a completed create, so the next Create Folder fetch starts from a new
      // Folder.
      m_CreateFolder = null;
      MainBean mainBean = MainBean.getCurrentInstance();
      // The rerun flag is set before updateMainPage so the content listing reloads and shows the
      // new folder. The same order is used after every operation in this class.
      mainBean.setRerunQuery();
      mainBean.updateMainPage(component);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /////////////////////////
  //Folder Link Drawer Handle Op Listeners
  /////////////////////////

  /**
   * The popup fetch listener for all the link drawer popups
   * @param popupFetchEvent
   */
  public void popupFldLinkFetchListener(PopupFetchEvent popupFetchEvent) {
    Profiler.captureEventHandler();
    // The attribute arrives as a String; Boolean.valueOf yields false for null or any text other
    // than "true". If the popup was not opened by a right click, the selected folder becomes the
    // context folder. A right click keeps the context folder already set.
    boolean isRightClick =
      Boolean.valueOf((String)JsfUtils.resolveExpression("#{source.attributes.isRightClick}")).booleanValue();
    if (!isRightClick) {
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      docBean.setCtxFolder(docBean.getSelectedFolder());
    }
    // Tells the link drawer whether its handle is a folder or a document shortcut, parsed with the
    // same false-by-default rule.
    m_LinkTargetFolder =
      Boolean.valueOf((String)JsfUtils.resolveExpression("#{source.attributes.isFolder}")).booleanValue();
  }

  /**
   * This method handles the PopupFetchEvent for the create folder shortcut popup.
   * @param popupFetchEvent
   */
  public void createFldShortcutPopupFetchListener(PopupFetchEvent popupFetchEvent) {
    Profiler.captureEventHandler();
    DocumentsBean docBean = DocumentsBean.getCurrentInstance();

    // The default shortcut name is SHORTCUT_FOR_TEXT formatted with the context folder's name. The
    // user can edit it in the dialog before creating.
    String shortcutName =
      LocalizationUtils.formatMessage(DocumentsBundle.class, "SHORTCUT_FOR_TEXT",
                                      new Object[] { docBean.getCtxFolder().getFFolderName() });
    setShortcutName(shortcutName);
    // A new picker per fetch discards any earlier selection. The typed variable selects the
    // FolderPickerBean overload of setDefaultLibrary.
    FolderPickerBean folderPicker = new FolderPickerBean();
    folderPicker.initFolderPicker(popupFetchEvent);
    setDefaultLibrary(folderPicker);
    setFldShortcutLovBean(folderPicker);
  }

  /**
   * This method handles the ActionEvent for the Create Shortcut button in the Create Shortcut dialog.
   * @param actionEvent
   */
  public void createFldShortcutActionListener(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      UIComponent component = actionEvent.getComponent();
      // Dereferences the picker bean set at fetch. A null selected folder means no destination was
      // chosen.
      Folder targetFolder = getFldShortcutLovBean().getSelectedFolder();
      if (targetFolder == null) {
        // The error is attached to the hidden fldShrctErr component when it exists, or added
        // without a client id otherwise. The return keeps the dialog open.
        UIComponent invisible = JsfUtils.findComponentViaParent(component, "fldShrctErr");
        String clientId = invisible == null ? null : invisible.getClientId();
        JsfUtils.addFacesErrorMessageForComponent(clientId, DocumentsBundle.class, "SHORTCUT_NO_PATH_SELECTED");
        return;
      }

      // Close popup
      closePopup(actionEvent);

      // Do operation
      FolderOperationHelper.createShortcut(docBean.getCtxFolder(), targetFolder, getShortcutName());

      // Refresh navigation tree; if the shortcut is in the current selected folder,
      // then make sure it appears in the tree.
      JsfUtils.refreshPopup(actionEvent);
      // The tree is refreshed only when the shortcut lands in the folder selected in the tree,
      // because only then must the new child appear under the visible node. Refreshing collapses
      // and re-discloses the node as in createFolderActionListener.
      if (targetFolder.getFFolderGUID().equals(docBean.getSelectedFolderGUID())) {
        String treeId = TaskFlowBean.isBoundedTaskFlow() ? "DOCSV:tfTree" : "DOCSV:sf1:tree1";
        UIComponent treeComp = JsfUtils.findComponentViaParent(component, treeId, TaskFlowBean.isBoundedTaskFlow());
        if (treeComp != null) {
          RichTree tree = (RichTree)treeComp;
          RowKeyPropertyTreeModel treeBinding = (RowKeyPropertyTreeModel)tree.getValue();
          treeBinding.setRowKey(docBean.getSelectedRowKey());
          FolderTreeModel.Node parentNode = (FolderTreeModel.Node)treeBinding.getRowData();
          s_Logger.log(Level.FINEST, "parentNode name = " + parentNode.getName());
          RowKeySet collapseRKS = new RowKeySetTreeImpl();
          collapseRKS.setCollectionModel(docBean.getTreeModel());
          RowKeySet disclosedRKS = tree.getDisclosedRowKeys();
          for (Object x : disclosedRKS) {
            List<String> rk = (List<String>)x;
            if (rk.containsAll(docBean.getSelectedRowKey())) {
              collapseRKS.add(rk);
            }
          }
          s_Logger.log(Level.FINEST, "# of items in collapseRKS = " + collapseRKS.size());
          for (Object y : collapseRKS) {
            s_Logger.log(Level.FINEST, "rk to remove = " + y);
            disclosedRKS.remove(y);
          }
          disclosedRKS.add(docBean.getSelectedRowKey());
          tree.setDisclosedRowKeys(disclosedRKS);
          //reset the childen to collapse
          parentNode.reset();
          AdfFacesContext adfFacesContext = AdfFacesContext.getCurrentInstance();
          adfFacesContext.addPartialTarget(treeComp);
        }
        MainBean mainBean = MainBean.getCurrentInstance();
        mainBean.setRerunQuery();
        mainBean.updateMainPage(component);
      }
    } catch (Exception e) {
      // Failures of the operation itself reach this handler after the popup is already closed, so
      // they are not shown inside the dialog.
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * This method handles the ActionEvent for the Create Shortcut Cancel ActionEvent for the create shortcut popup
   * @param actionEvent
   */
  public void closeFldShortcutPopup(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      UIComponent comp = actionEvent.getComponent();
      Map<String, Object> attrs = comp.getAttributes();
      // textFieldId is optional. When present, the named input has its value reset so cancelled
      // text is not submitted the next time the dialog opens.
      String textFieldId = (String)attrs.get("textFieldId");
      if (textFieldId != null) {
        RichInputText textField = (RichInputText)JsfUtils.findComponentViaParent(comp, textFieldId);
        textField.resetValue();
      }

      //reset the LOV
      getFldShortcutLovBean().resetLov(actionEvent.getComponent());
      // The LOV is reset before closing, so reopening starts with no destination selected.
      JsfUtils.closePopup(actionEvent);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * This method handles the ActionEvent for fetching the rename folder dialog.
   * @param popupFetchEvent
   */
  public void renameFolderPopupFetchListener(PopupFetchEvent popupFetchEvent) {
    Profiler.captureEventHandler();
    DocumentsBean docBean = DocumentsBean.getCurrentInstance();
    Folder folder = docBean.getCtxFolder();
    // Prefills the rename field with the context folder's current name.
    setRenameFolderToName(folder.getFFolderName());
  }

  /**
   * This method handles the ActionEvent for the Rename button in the Rename Folder dialog.
   * @param actionEvent
   */
  public void renameFolderActionListener(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      UIComponent component = actionEvent.getComponent();

      FolderOperationHelper.renameFolder(docBean.getCtxFolder(), getRenameFolderToName());

      closePopup(actionEvent);
      JsfUtils.refreshPopup(actionEvent);
      // Compares the renamed folder with the tree selection. The refresh method gets false when
      // the selected node itself was renamed and true when another node was.
      if (docBean.getCtxFolder().equals(docBean.getSelectedFolder())) {
        //rename the selected node.
        docBean.refreshTreeAfterRenameFolderOperation(component, docBean.getCtxFolder().getFFolderGUID(), false);
      } else {
        //rename a node other than the selected one
        docBean.refreshTreeAfterRenameFolderOperation(component, docBean.getCtxFolder().getFFolderGUID(), true);
      }
      MainBean mainBean = MainBean.getCurrentInstance();
      mainBean.setRerunQuery();
      mainBean.updateMainPage(component);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /////////////////////////
  //Folder Copy/Move Op Listeners
  /////////////////////////

  public void copyOrMoveFolderPopupFetchListener(PopupFetchEvent popupFetchEvent) {
    Profiler.captureEventHandler();
    // The copyMode and rhsCtxAction attributes are unboxed directly, so the component that opens
    // this popup must supply both as Booleans.
    boolean copyMode = (Boolean)JsfUtils.resolveExpression("#{source.attributes.copyMode}");
    m_rhsCtxAction = (Boolean)JsfUtils.resolveExpression("#{source.attributes.rhsCtxAction}");

    Folder sourceFolder = DocumentsBean.getCurrentInstance().getCtxFolder();

    // Cloud destinations are offered only for a copy, and only of a plain folder. Moving, or
    // copying a shortcut, cloud, query or retention folder, keeps the picker to non-cloud folders.
    boolean cloudFolderAllowed =
      copyMode && !sourceFolder.isShortcut() && !sourceFolder.isCloudFolder() && !sourceFolder.isQueryFolder() &&
      !sourceFolder.isRetentionFolder();

    FolderPickerBean folderPicker = new FolderPickerBean();
    folderPicker.initFolderPicker(popupFetchEvent);
    folderPicker.setCloudFolderAllowed(cloudFolderAllowed);
    setDefaultLibrary(folderPicker);
    // The same picker is stored in the copy or move slot according to mode. The action listener
    // reads the slot for the current m_CopyMode.
    if (copyMode) {
      setFldCopyLovBean(folderPicker);
    } else {
      setFldMoveLovBean(folderPicker);
    }

    setCopyMode(copyMode);
    if (getCopyMode()) {
      //set conflict resolution
      boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
      if (resolveDupName) {
        setFldConflictResolutionMethod(FolderManager.CopyNameConflictResolution.ResolveDuplicates);
      } else {
        setFldConflictResolutionMethod(FolderManager.CopyNameConflictResolution.FailDuplicates);
      }
      deriveFldConflictResolutionPrompt(getFldConflictResolutionMethod());
      m_ShowConflictResolution = false;
    }
    // A move has no Options panel, so only copy mode can later switch this to the options help
    // context.
    m_CopyDialogHelpContext =
        getCopyMode() ? WccHelpDefinition.HelpContext.WCC_COPY_CHOOSE_DESTINATION : WccHelpDefinition.HelpContext.WCC_MOVE_CHOOSE_DESTINATION;
  }

  /**
   * This method handles the PopupCanceledEvent for the Copy Folder dialog.
   * @param popupCanceledEvent
   */
  public void copyFolderPopupCanceledListener(PopupCanceledEvent popupCanceledEvent) {
    // Only the copy picker is cancelled. The null check covers a cancel that arrives before any
    // copy fetch created the bean.
    FolderPickerBean fpBean = getFldCopyLovBean();
    if (fpBean != null) {
      fpBean.cancelFolderPicker(popupCanceledEvent);
    }
  }

  /**
   * This method handles the ActionEvent for the OK button of the Copy/Move Folder dialog.
   * @param actionEvent
   */
  public void copyOrMoveFolderActionListener(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      // The picker is chosen by the mode recorded at fetch, so this listener must follow the
      // matching fetch.
      FolderPickerBean fpBean = getCopyMode() ? getFldCopyLovBean() : getFldMoveLovBean();
      UIComponent component = actionEvent.getComponent();

      Folder targetFolder = null;
      String targetDcsChildFolderGUID = null;
      String targetDcsChildFolderName = null;
      boolean copyToChildDcsFolder = false;
      FolderManager.CopyNameConflictResolution conflictResolution = getFldConflictResolutionMethod();
      if (getCopyMode()) {
        targetFolder = fpBean.getSelectedFolder();
        // Copy-only fallback: when nothing is selected but the picker's context folder is a cloud
        // folder, the target is that cloud folder, and the child cloud folder's GUID and name come
        // from the picker. For example, browsing inside a cloud folder and picking a child of it
        // takes this branch.
        if (targetFolder == null && fpBean.getContextFolder().isCloudFolder()) {
          targetFolder = fpBean.getContextFolder();
          targetDcsChildFolderGUID = fpBean.getSelectedDcsFolderGUID();
          targetDcsChildFolderName = fpBean.getSelectedDcsFolderName();
          copyToChildDcsFolder = true;
        }
        // Any cloud destination forces ResolveDuplicates, whatever option the user picked.
        if (targetFolder != null && targetFolder.isCloudFolder()) {
          conflictResolution = FolderManager.CopyNameConflictResolution.ResolveDuplicates;
        }
      } else {
        targetFolder = fpBean.getSelectedFolder();
      }
      // Rejects a missing target, and also the cloud fallback when no child folder GUID was
      // picked. In both cases a message is shown and the dialog stays open.
      if (targetFolder == null || (copyToChildDcsFolder && targetDcsChildFolderGUID == null)) {
        String componentId = getCopyMode() ? "fldCopyFolderErr" : "fldCopyMoveFolderErr";
        UIComponent invisible = JsfUtils.findComponentViaParent(component, componentId);
        String clientId = ((invisible == null) ? null : invisible.getClientId());
        // The message key depends on mode and on the kind of context folder. In copy mode, query
        // folders and ordinary folders share FLD_COPY_NO_DEST_SELECTED; move has a separate query
        // folder key.
        String messageName = "";
        if (getCopyMode()) {
          if (docBean.getCtxFolder().isShortcut()) {
            messageName = "SFL_COPY_NO_DEST_SELECTED";
          } else if (docBean.getCtxFolder().isQueryFolder()) {
            messageName = "FLD_COPY_NO_DEST_SELECTED";
          } else {
            messageName = "FLD_COPY_NO_DEST_SELECTED";
          }
        } else {
          if (docBean.getCtxFolder().isShortcut()) {
            messageName = "SFL_MOVE_NO_DEST_SELECTED";
          } else if (docBean.getCtxFolder().isQueryFolder()) {
            messageName = "QFL_MOVE_NO_DEST_SELECTED";
          } else {
            messageName = "FLD_MOVE_NO_DEST_SELECTED";
          }
        }
        JsfUtils.addFacesErrorMessageForComponent(clientId, FoldersBundle.class, messageName);
        return;
      }

      // The popup is closed before the operation runs, so an exception from the copy or move goes
      // to WccExceptionHandler rather than into the dialog.
      closePopup(actionEvent);
      FolderOperationHelper.copyOrMoveFolder(docBean.getCtxFolder(), targetFolder, targetDcsChildFolderGUID,
                                             targetDcsChildFolderName, getCopyMode(), conflictResolution);
      // refresh the popup; after a move, update the tree and, from the RHS context menu, the main page
      JsfUtils.refreshPopup(actionEvent);
      // A copy leaves the source untouched, so only a move refreshes the tree. The main page is
      // updated only when the move came from the right-hand context menu.
      if (!getCopyMode()) {
        docBean.refreshTreeAfterDeleteMoveFolderOperation(component, m_rhsCtxAction);
        if (m_rhsCtxAction) {
          MainBean mainBean = MainBean.getCurrentInstance();
          mainBean.setRerunQuery();
          mainBean.updateMainPage(component);
        }
      }
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * This method handles the VCE for the Conflict Resolution selection radio
   * buttons.
   * @param valueChangeEvent
   */
  public void fldConflictResolutionChanged(ValueChangeEvent valueChangeEvent) {
    try {
      // The radio group's new value is cast to the folder enum, and only the description text is
      // re-derived here. The chosen method itself reaches m_FldConflictResolutionMethod through
      // its binding.
      FolderManager.CopyNameConflictResolution method =
        (FolderManager.CopyNameConflictResolution)valueChangeEvent.getNewValue();
      deriveFldConflictResolutionPrompt(method);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * This method performs processing on the ActionEvents for the Next/Back buttons of the Copy Folder
   * dialog.
   * @param actionEvent
   */
  public void handleFldNextPrevButtons(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      UIComponent component = actionEvent.getComponent();

      // Toggles first and validates after. When moving to the Options panel without a destination,
      // the error is shown and the flag is toggled back, so the dialog stays on the destination
      // step.
      m_ShowConflictResolution = !getShowConflictResolution();
      if (m_ShowConflictResolution) {
        Folder targetFolder = null;
        if (getCopyMode()) {
          targetFolder = getFldCopyLovBean().getSelectedFolder();
        } else {
          targetFolder = getFldMoveLovBean().getSelectedFolder();
        }
        if (targetFolder == null) {
          // The hidden error component fldCopyFolderErr is used in both modes, unlike the action
          // listener, which picks an id by mode.
          UIComponent invisible = JsfUtils.findComponentViaParent(component, "fldCopyFolderErr");
          String clientId = ((invisible == null) ? null : invisible.getClientId());
          String messageName = "";
          if (getCopyMode()) {
            if (docBean.getCtxFolder().isShortcut()) {
              messageName = "SFL_COPY_NO_DEST_SELECTED";
            } else if (docBean.getCtxFolder().isQueryFolder()) {
              messageName = "FLD_COPY_NO_DEST_SELECTED";
            } else {
              messageName = "FLD_COPY_NO_DEST_SELECTED";
            }
          } else {
            if (docBean.getCtxFolder().isShortcut()) {
              messageName = "SFL_MOVE_NO_DEST_SELECTED";
            } else if (docBean.getCtxFolder().isQueryFolder()) {
              messageName = "QFL_MOVE_NO_DEST_SELECTED";
            } else {
              messageName = "FLD_MOVE_NO_DEST_SELECTED";
            }
          }
          JsfUtils.addFacesErrorMessageForComponent(clientId, FoldersBundle.class, messageName);
          m_ShowConflictResolution = !m_ShowConflictResolution;
          return;
        }
      }

      // Maps the panel state to a help context: options while the conflict panel shows,
      // choose-destination otherwise. Both are copy contexts.
      m_CopyDialogHelpContext =  m_ShowConflictResolution ? WccHelpDefinition.HelpContext.WCC_COPY_OPTIONS : WccHelpDefinition.HelpContext.WCC_COPY_CHOOSE_DESTINATION;

      //refresh the component
      UIComponent dialog = JsfUtils.findComponentViaParent(component, "popupFldCopyFolder");
      // Re-renders the whole popupFldCopyFolder dialog so the panel switch and the new help
      // context appear together.
      AdfFacesContext.getCurrentInstance().addPartialTarget(dialog);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * This method handles the ActionEvent for the Move Folder dialog Cancel button.
   * Resets the folder picker LOV and closes the popup.
   * @param actionEvent
   */
  public void closeFldMovePopup(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      //reset the LOV
      getFldMoveLovBean().resetLov(actionEvent.getComponent());
      // Resetting the move LOV before closing means reopening the dialog starts with no
      // destination.
      JsfUtils.closePopup(actionEvent);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * This method handles the ActionEvent for the Copy Folder dialog Cancel button.
   * Resets the folder picker LOV and closes the popup.
   * @param actionEvent
   */
  public void closeFldCopyPopup(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      //reset the LOV
      getFldCopyLovBean().resetLov(actionEvent.getComponent());
      JsfUtils.closePopup(actionEvent);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * This method handles the ActionEvent for fetching the Delete Folder confirmation dialog.
   * @param popupFetchEvent
   */
  public void deleteFolderPopupFetchListener(PopupFetchEvent popupFetchEvent) {
    // This fetch also captures where the delete was started from, for the tree refresh after
    // deletion.
    Profiler.captureEventHandler();
    //A selected broken shortcut becomes the context folder to delete.
    DocumentsBean docBean = DocumentsBean.getCurrentInstance();
    // A broken shortcut can only be reached through the tree selection, so it replaces whatever
    // context folder a previous action left.
    if (docBean.getSelectedFolder().isBrokenShortcut()) {
      docBean.setCtxFolder(docBean.getSelectedFolder());
    }
    m_rhsCtxAction = (Boolean)JsfUtils.resolveExpression("#{source.attributes.rhsCtxAction}");
  }

  /**
   * This method handles the DialogEvent for the delete Folder confirmation dialog, so that the folder is deleted if the
   * "Yes" button is clicked.
   * @param dialogEvent
   */
  public void deleteFolderDialogListener(DialogEvent dialogEvent) {
    DocumentsBean docBean = DocumentsBean.getCurrentInstance();
    UIComponent component = dialogEvent.getComponent();
    Folder deleteFolder = docBean.getCtxFolder();
    // Only a "yes" outcome deletes; any other outcome does nothing. There is no try block here, so
    // exceptions go to the framework. The single folder is wrapped in a list for the list-based
    // delete helper.
    if (DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome())) {
      List<Folder> folders = new ArrayList<Folder>();
      folders.add(deleteFolder);
      FolderOperationHelper.deleteFolders(folders);

      JsfUtils.refreshPopup(dialogEvent);

      // The tree is always refreshed after the delete. The main page is rerun only when the delete
      // started from the right-hand context menu, as recorded at fetch.
      docBean.refreshTreeAfterDeleteMoveFolderOperation(component, m_rhsCtxAction);
      if (m_rhsCtxAction) {
        MainBean mainBean = MainBean.getCurrentInstance();
        mainBean.setRerunQuery();
        mainBean.updateMainPage(component);
      }
    }
  }

  /**
   * The following action listener determines whether the approve popup, or
   * approve dialog is launched when the Approve button is pressed in
   * the Document Information menu.
   * @param actionEvent
   */

  public void approveDocActionListener(ActionEvent actionEvent) {
    try {
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      UIComponent comp = actionEvent.getComponent();
      // The capability map's values are cast to Boolean. APPROVE is checked first and opens the
      // simple approve popup. Otherwise SIGN_AND_APPROVE hands the revision's dID to
      // WorkflowApprovalBean. When neither is granted, nothing is shown.
      if (docBean.getDocumentMenuCapabilities().get(CapabilitiesManager.Capability.APPROVE.toString())) {
        RichPopup popup = (RichPopup)JsfUtils.findComponentViaParent(comp, "popupApproveDocument");
        popup.show(new RichPopup.PopupHints());
      } else if (docBean.getDocumentMenuCapabilities().get(CapabilitiesManager.Capability.SIGN_AND_APPROVE.toString())) {
        WorkflowApprovalBean wfBean = WorkflowApprovalBean.getCurrentInstance();
        wfBean.showApprovalPopup(docBean.getDocLink().getRevision().getDID(), comp);
      }
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * This method approves a document when the "OK" button is pressed
   * in the Approve Document dialog.
   * @see #approveDocActionListener
   * @param dialogEvent
   */
  public void workflowApproveDialogListener(DialogEvent dialogEvent) {
    try {
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      Profiler.captureEventHandler();
      // Only the OK outcome approves the current document's revision; cancel leaves everything
      // unchanged.
      if (DialogEvent.Outcome.ok.equals(dialogEvent.getOutcome())) {
        DocumentOperationHelper.approveDocument(docBean.getDocLink().getRevision());
        JsfUtils.refreshPopup(dialogEvent);
        MainBean mainBean = MainBean.getCurrentInstance();
        mainBean.setRerunQuery();
        mainBean.updateMainPage(dialogEvent.getComponent());
      }
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * This method handles the ActionEvent for
   * the Reject Document button in the Reject Document popup.
   * @param actionEvent
   */

  public void rejectDocumentActionListener(ActionEvent actionEvent) {
    try {
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      Profiler.captureEventHandler();
      // The popup is closed before rejecting. The reason is cleared only after a successful
      // reject, so a failed reject keeps the typed reason for the next attempt.
      closePopup(actionEvent);
      DocumentOperationHelper.rejectDocument(docBean.getDocLink().getRevision(), getWorkflowRejectReason());
      setWorkflowRejectReason("");
      JsfUtils.refreshPopup(actionEvent);
      MainBean mainBean = MainBean.getCurrentInstance();
      mainBean.setRerunQuery();
      mainBean.updateMainPage(actionEvent.getComponent());
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Based on the user's response in the Remove from Assignments dialog,
   * this method removes the document from the user's assignments list
   * when the "Yes" button is pressed.
   * @param dialogEvent
   */

  public void workflowRemoveFromAssignmentsListener(DialogEvent dialogEvent) {
    try {
      Profiler.captureEventHandler();
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      if (DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome())) {
        // Only a "yes" answer removes the current revision from the assignments list and reruns
        // the listing.
        DocumentOperationHelper.removeDocumentFromAssignments(docBean.getDocLink().getRevision());
        JsfUtils.refreshPopup(dialogEvent);
        MainBean mainBean = MainBean.getCurrentInstance();
        mainBean.setRerunQuery();
        mainBean.updateMainPage(dialogEvent.getComponent());
      }
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /////////////////////////
  //Document Upload/Check-in revision operation methods
  /////////////////////////
  
  public void showUploadPopup(ActionEvent event) {
    try {
      Profiler.captureEventHandler();
      // Delegates to the component overload; any failure there, such as a missing popup, goes to
      // WccExceptionHandler.
      showUploadPopup(event.getComponent());
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }
  
  public void showUploadPopup(UIComponent component) {
    DocumentsBean docBean = DocumentsBean.getCurrentInstance();
    
    // The default is the plain check-in popup. For example, revision ID 1 with an empty original
    // name opens popupChooseDestinationProfile, while revision ID 2 opens checkInUploadPopup.
    String popupId = "checkInUploadPopup";
    
    //A first revision without an original name starts with choosing the destination profile.
    if ((docBean.getDocLink().getRevision().getDOriginalName() == null ||
         docBean.getDocLink().getRevision().getDOriginalName().isEmpty()) &&
        docBean.getDocLink().getRevision().getDRevisionID().longValue() == 1) {
      popupId = "popupChooseDestinationProfile";
    }
    
    RichPopup popup = (RichPopup)JsfUtils.findComponentViaParent(component, popupId);
    RichPopup.PopupHints hints = new RichPopup.PopupHints();
    // No failure handling here, so callers other than the ActionEvent overload must handle a
    // missing popup themselves.
    popup.show(hints);
  }
  
  public void initializeUploadPopupForCheckIn(UIComponent component) {
    DocumentsBean docBean = DocumentsBean.getCurrentInstance();
    Revision revision = docBean.getDocLink().getRevision();
    
    // The revision, a cleared profile and the CheckInNewRevision type are set through EL on the
    // upload bean before initialize runs, so initialize sees the new values.
    JsfUtils.setExpressionValue("#{wccCheckInUploadBean.revision}", revision);
    JsfUtils.setExpressionValue("#{wccCheckInUploadBean.docProfile}", null);
    JsfUtils.setExpressionValue("#{wccCheckInUploadBean.uploadType}", "CheckInNewRevision");
    CheckInUploadBean.getCurrentInstance().initialize(null);
  }
  
  // Document URL drawer handle
  /** This method handles the PopupFetchEvent for the Get Document Links popup on a Right click.
   * @param popupFetchEvent
   */
  public void getDocumentUrlsPopupListener(PopupFetchEvent popupFetchEvent) {
    Profiler.captureEventHandler();
    // The fetched popup is passed on so the links bean can set up its links against it.
    RichPopup popup = (RichPopup)popupFetchEvent.getComponent();

    initializeGetDocumentUrlPopup(popup);
  }

  public void initializeGetDocumentUrlPopup(RichPopup popup) {
    DocumentsBean docBean = DocumentsBean.getCurrentInstance();

    // The right-clicked selection wins, and the current document link is the fallback. The same
    // order is used by every document dialog below.
    Link selectedLink = docBean.getSelectedLink();
    if (selectedLink == null) {
      selectedLink = docBean.getDocLink();
    }
    DocumentLinksInfoBean docLinksInfoBean = DocumentLinksInfoBean.getCurrentInstance();
    // dID and dDocName are set before setupLinks, which works from them.
    docLinksInfoBean.setDID(selectedLink.getRevision().getDID());
    docLinksInfoBean.setDDocName(selectedLink.getRevision().getDDocName());
    docLinksInfoBean.setupLinks(popup);
  }
  // Doc shortcut popup actions

  /**
   * This method handles the PopupFetchEvent for the create document shortcut popup from a Right Click.
   * @param popupFetchEvent
   */
  public void createDocShortcutPopupFetchListener(PopupFetchEvent popupFetchEvent) {
    Profiler.captureEventHandler();
    RichPopup popup = (RichPopup)popupFetchEvent.getComponent();
    initializeCreateDocShortcutPopup(popup);
  }

  public void initializeCreateDocShortcutPopup(RichPopup popup) {
    DocumentsBean docBean = DocumentsBean.getCurrentInstance();
    Link selectedLink = docBean.getSelectedLink();
    if (selectedLink == null) {
      selectedLink = docBean.getDocLink();
    }
    String shortcutName =
      LocalizationUtils.formatMessage(DocumentsBundle.class, "SHORTCUT_FOR_TEXT",
                                      new Object[] { selectedLink.getRevision().getDisplayName() });
    setShortcutName(shortcutName);
    FolderPickerBean folderPicker = new FolderPickerBean();
    // Each fetch builds a new picker against this popup, so a destination chosen in an earlier
    // dialog is not kept.
    folderPicker.initFolderPicker(popup);
    setDefaultLibrary(folderPicker);
    setDocShortcutLovBean(folderPicker);
  }

  /**
   * This method handles the ActionEvent for the Create Shortcut button in the
   * Create Document Shortcut dialog.
   * @param actionEvent
   */
  public void createDocShortcutActionListener(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      UIComponent component = actionEvent.getComponent();
      // Requires the picker created by the fetch or initialize step; a null folder means no
      // destination was picked.
      Folder targetFolder = getDocShortcutLovBean().getSelectedFolder();
      if (targetFolder == null) {
        UIComponent invisible = JsfUtils.findComponentViaParent(component, "docShrctErr");
        String clientId = invisible == null ? null : invisible.getClientId();
        JsfUtils.addFacesErrorMessageForComponent(clientId, DocumentsBundle.class, "SHORTCUT_NO_PATH_SELECTED");
        return;
      }

      Link selectedLink = docBean.getSelectedLink();
      if (selectedLink == null) {
        selectedLink = docBean.getDocLink();
      }
      // The name and target are held in locals before closeDocShortcutPopup resets the text field
      // and LOV, so the reset does not change what is created.
      String shortcutName = getShortcutName();
      MainBean mainBean = MainBean.getCurrentInstance();
      closeDocShortcutPopup(actionEvent);
      // The shortcut is made from the revision, so it points to that document in the chosen
      // folder.
      DocumentOperationHelper.createShortcut(selectedLink.getRevision(), targetFolder, shortcutName);
      JsfUtils.refreshPopup(actionEvent);
      mainBean.setRerunQuery();
      mainBean.updateMainPage(component);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * This method handles the ActionEvent for the Cancel button in the Create Document Shortcut dialog.
   * @param actionEvent
   */
  public void closeDocShortcutPopup(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      UIComponent comp = actionEvent.getComponent();
      Map<String, Object> attrs = comp.getAttributes();
      String textFieldId = (String)attrs.get("textFieldId");
      if (textFieldId != null) {
        RichInputText textField = (RichInputText)JsfUtils.findComponentViaParent(comp, textFieldId);
        textField.resetValue();
      }

      //reset the LOV
      getDocShortcutLovBean().resetLov(actionEvent.getComponent());
      JsfUtils.closePopup(actionEvent);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  // ////////////////////////////////////////////////////
  // Document Rename Action Listeners
  // ////////////////////////////////////////////////////

  /**
   * This method handles the PopupFetchEvent for the Rename Document dialog
   * from a Right Click.
   * @param popupFetchEvent
   */

  public void renameDocumentPopupFetchListener(PopupFetchEvent popupFetchEvent) {
    Profiler.captureEventHandler();
    // Shared with renameDocument, which runs the same initialization before showing the popup
    // itself.
    initializeRenameDocumentPopup();
  }

  public void initializeRenameDocumentPopup() {
    DocumentsBean docBean = DocumentsBean.getCurrentInstance();

    Link selectedLink = docBean.getSelectedLink();
    if (selectedLink == null) {
      selectedLink = docBean.getDocLink();
    }
    // Shortcuts are renamed by their whole file name with no extension split.
    if (selectedLink.isShortcut()) {
      setDocumentRenameToName(selectedLink.getFFileName());
      setDocumentRenameExtension(null);
    } else {
      String dOriginalName = selectedLink.getRevision().getDOriginalName();
      // Splits the original name at its last dot. For example, "report.final.docx" gives name
      // "report.final" and extension ".docx". "README" gives name "README" and extension null, and
      // a null original name gives null for both.
      int index =
        (dOriginalName == null ? -1 : dOriginalName.lastIndexOf("."));
      String name = index == -1 ? dOriginalName : dOriginalName.substring(0, index);
      String extension =
        index == -1 ? null : dOriginalName.substring(index);
      setDocumentRenameToName(name);
      setDocumentRenameExtension(extension);
    }
  }

  /**
   * This method handles the ActionEvent for the Rename button in the
   * Rename Document dialog.
   * @param actionEvent
   */

  public void renameDocumentActionListener(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      UIComponent component = actionEvent.getComponent();

      Link selectedLink = docBean.getSelectedLink();
      if (selectedLink == null) {
        selectedLink = docBean.getDocLink();
      }
      String name = getDocumentRenameToName();
      String extension = getDocumentRenameExtension();

      // Accepted when the item is a shortcut, when a separate extension exists, or when the new
      // name has no dot. For example, with extension null, "notes" is renamed but "notes.txt" gets
      // DOC_RENAME_EXTENSION_ERROR.
      if (selectedLink.isShortcut() || extension != null || !name.contains(".")) {
        DocumentOperationHelper.rename(selectedLink, name, extension);
        closePopup(actionEvent);
        JsfUtils.refreshPopup(actionEvent);
        MainBean mainBean = MainBean.getCurrentInstance();
        mainBean.setRerunQuery();
        mainBean.updateMainPage(component);
      } else {
        UIComponent invisible = JsfUtils.findComponentViaParent(component, "itRenameMsg");
        String clientId = invisible == null ? null : invisible.getClientId();
        String errorMessage = LocalizationUtils.formatMessage(DocumentsBundle.class, "DOC_RENAME_EXTENSION_ERROR");
        // The message is already localized, so no bundle class is passed. It is attached to the
        // hidden itRenameMsg component, and the dialog stays open.
        JsfUtils.addFacesErrorMessageForComponent(clientId, null, errorMessage);
      }
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /////////////////////////////
  // Document Copy/Move
  /////////////////////////////

  /**
   * This method handles the PopupFetchEvent for the Copy/Move Document dialog from a right click.
   * @param popupFetchEvent
   */
  public void copyOrMoveDocumentsPopupFetchListener(PopupFetchEvent popupFetchEvent) {
    Profiler.captureEventHandler();
    // The copyMode attribute must be present as a Boolean because it is unboxed directly.
    boolean copyMode = (boolean)((Boolean)JsfUtils.resolveExpression("#{source.attributes.copyMode}"));
    RichPopup popup = (RichPopup)popupFetchEvent.getComponent();
    initializeCopyOrMoveDocumentsPopup(popup, copyMode);
  }

  public void initializeCopyOrMoveDocumentsPopup(RichPopup popup, boolean copyMode) {
    // If copyMode is true, then the popup is invoked by the Copy Document Op menuItem
    // else, invoked by move document op menuItem.
    setCopyMode(copyMode);

    DocumentsBean docBean = DocumentsBean.getCurrentInstance();

    // Cloud destinations are offered only for a copy in which no selected link is a shortcut. When
    // nothing is selected, the current document link stands in for the selection.
    boolean cloudFolderAllowed = copyMode;
    if (cloudFolderAllowed) {
      List<Link> selectedLinks = docBean.getSelectedLinks();
      if (selectedLinks.size() == 0) {
        selectedLinks.add(docBean.getDocLink());
      }
      for (Link link : selectedLinks) {
        if (link.isShortcut()) {
          cloudFolderAllowed = false;
          break;
        }
      }
    }

    // A new picker per dialog, stored in the copy or move slot for the mode the action listener
    // will read.
    FolderPickerBean fpBean = new FolderPickerBean();
    fpBean.initFolderPicker(popup);
    fpBean.setCloudFolderAllowed(cloudFolderAllowed);
    setDefaultLibrary(fpBean);
    if (copyMode) {
      setDocCopyLovBean(fpBean);
    } else {
      setDocMoveLovBean(fpBean);
    }
    if (getCopyMode()) {
      //set conflict resolution
      boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
      // The default conflict method comes from configuration. The description is derived from it
      // before the prompt is chosen below, since the two are separate fields.
      if (resolveDupName) {
        m_ConflictResolutionMethod = DocumentManager.CopyNameConflictResolution.ResolveDuplicates;
      } else {
        m_ConflictResolutionMethod = DocumentManager.CopyNameConflictResolution.FailDuplicates;
      }
      deriveConflictResolutionPrompt(m_ConflictResolutionMethod);
      // Revise starts enabled and is switched off by the branches below wherever shortcuts are
      // involved.
      m_ConflictOptionReviseEnabled = true;
      m_ShowConflictResolution = false;
      List<Link> selectedLinks = docBean.getSelectedLinks();
      if (selectedLinks.size() == 0)
        selectedLinks.add(docBean.getDocLink());

      // Prompt choice: one shortcut gives the single shortcut prompt and turns revise off, and one
      // document gives the single document prompt. For several items: all shortcuts turns revise
      // off, all documents keeps it, and a mix gets the mixed prompt with revise still enabled.
      if (selectedLinks.size() == 1) {
        if (selectedLinks.get(0).isShortcut()) {
          m_ConflictResolutionPrompt =
              LocalizationUtils.formatMessage(DocumentsBundle.class, "CONFLICT_SINGLE_DOC_SC_PROMPT_TEXT");
          m_ConflictOptionReviseEnabled = false;
        } else {
          m_ConflictResolutionPrompt =
              LocalizationUtils.formatMessage(DocumentsBundle.class, "CONFLICT_SINGLE_DOC_PROMPT_TEXT");
        }
      } else {
        boolean allDocuments = true;
        boolean allShortcuts = true;
        for (Link link : selectedLinks) {
          if (link.isShortcut())
            allDocuments = false;
          else
            allShortcuts = false;
        }
        // The list is non-empty here, so the two flags cannot both stay true, and the two inner
        // branches cover the all-shortcut and all-document cases.
        if (allDocuments || allShortcuts) {
          if (!allDocuments && allShortcuts) {
            m_ConflictResolutionPrompt =
                LocalizationUtils.formatMessage(DocumentsBundle.class, "CONFLICT_MULTI_DOC_SC_PROMPT_TEXT");
            m_ConflictOptionReviseEnabled = false;
          } else if (allDocuments && !allShortcuts) {
            m_ConflictResolutionPrompt =
                LocalizationUtils.formatMessage(DocumentsBundle.class, "CONFLICT_MULTI_DOC_PROMPT_TEXT");
          }
        } else {
          m_ConflictResolutionPrompt = LocalizationUtils.formatMessage(DocumentsBundle.class, "CONFLICT_MULTI_MIX_PROMPT_TEXT");
        }
      }
    }

    // Move has no Options panel, so only copy mode later switches this to the options help
    // context.
    m_CopyDialogHelpContext =
        getCopyMode() ? WccHelpDefinition.HelpContext.WCC_COPY_CHOOSE_DESTINATION : WccHelpDefinition.HelpContext.WCC_MOVE_CHOOSE_DESTINATION;
  }

  /**
   * This method handles the PopupCanceledEvent for the Copy Document dialog.
   * @param popupCanceledEvent
   */

  public void copyDocumentsPopupCanceledListener(PopupCanceledEvent popupCanceledEvent) {
    // Only the copy picker is cancelled, with a null check for a cancel that comes before any copy
    // fetch.
    FolderPickerBean fpBean = getDocCopyLovBean();
    if (fpBean != null) {
      fpBean.cancelFolderPicker(popupCanceledEvent);
    }
  }

  /**
   * This method handles the ActionEvent for the Copy button in the Copy/Move Document dialog.
   * @param actionEvent
   */
  public void copyOrMoveDocumentsActionListener(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      // The picker slot is chosen by m_CopyMode, which the fetch or initialize step set.
      FolderPickerBean fpBean = getCopyMode() ? getDocCopyLovBean() : getDocMoveLovBean();
      UIComponent component = actionEvent.getComponent();

      Folder targetFolder = null;
      String targetDcsChildFolderGUID = null;
      String targetDcsChildFolderName = null;
      boolean copyToChildDcsFolder = false;
      DocumentManager.CopyNameConflictResolution conflictResolution = getConflictResolutionMethod();

      if (getCopyMode()) {
        targetFolder = fpBean.getSelectedFolder();
        // As for folders, the cloud child fallback applies only to a copy with no selected folder
        // while the picker's context is a cloud folder. Any cloud target then forces
        // ResolveDuplicates.
        if (targetFolder == null && fpBean.getContextFolder().isCloudFolder()) {
          targetFolder = fpBean.getContextFolder();
          targetDcsChildFolderGUID = fpBean.getSelectedDcsFolderGUID();
          targetDcsChildFolderName = fpBean.getSelectedDcsFolderName();
          copyToChildDcsFolder = true;
        }
        if (targetFolder != null && targetFolder.isCloudFolder())
          conflictResolution = DocumentManager.CopyNameConflictResolution.ResolveDuplicates;
      } else {
        targetFolder = fpBean.getSelectedFolder();
      }
      // A missing destination keeps the dialog open with a mode-specific message on the docCopyErr
      // or docCopyOrMoveErr component.
      if (targetFolder == null || (copyToChildDcsFolder && targetDcsChildFolderGUID == null)) {
        String componentId = getCopyMode() ? "docCopyErr" : "docCopyOrMoveErr";
        UIComponent invisible = JsfUtils.findComponentViaParent(component, componentId);
        String clientId = invisible == null ? null : invisible.getClientId();
        String messageName = getCopyMode() ? "COPY_DOC_NO_PATH_SELECTED" : "MOVE_DOC_NO_PATH_SELECTED";
        JsfUtils.addFacesErrorMessageForComponent(clientId, DocumentsBundle.class, messageName);
        return;
      }
      List<Link> selectedLinks = docBean.getSelectedLinks();
      // With no selection, the current document link becomes the only item to copy or move.
      if (selectedLinks == null || selectedLinks.size() == 0)
        selectedLinks.add(docBean.getDocLink());
      MainBean mainBean = MainBean.getCurrentInstance();
      // The popup closes before the operation, so failures are reported by WccExceptionHandler
      // outside the dialog.
      closePopup(actionEvent);
      DocumentOperationHelper.copyOrMoveDocuments(selectedLinks, targetFolder, targetDcsChildFolderGUID, targetDcsChildFolderName,
                                       getCopyMode(), conflictResolution);
      JsfUtils.refreshPopup(actionEvent);
      mainBean.setRerunQuery();
      mainBean.updateMainPage(component);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * This method handles the ValueChangeEvent for the Document Copy/Move Conflict Resolution Options.
   * @param valueChangeEvent
   */
  public void conflictResolutionChanged(ValueChangeEvent valueChangeEvent) {
    try {
      DocumentManager.CopyNameConflictResolution method =
        (DocumentManager.CopyNameConflictResolution)valueChangeEvent.getNewValue();
      // The new radio value is cast to the document enum, and the description is derived against
      // the current selection's size and kind.
      deriveConflictResolutionPrompt(method);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  public void handleNextPrevButtons(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      UIComponent component = actionEvent.getComponent();
      // Toggle first and roll back on a missing destination, as in the folder version, keeping the
      // dialog on the destination step.
      m_ShowConflictResolution = !getShowConflictResolution();

      if (m_ShowConflictResolution) {
        Folder targetFolder = null;
        if (getCopyMode()) {
          targetFolder = getDocCopyLovBean().getSelectedFolder();
        } else {
          targetFolder = getDocMoveLovBean().getSelectedFolder();
        }

        if (targetFolder == null) {
          // The error component docCopyErr is used in both modes; the message key still follows
          // the mode.
          UIComponent invisible = JsfUtils.findComponentViaParent(component, "docCopyErr");
          String clientId = invisible == null ? null : invisible.getClientId();
          String messageName = getCopyMode() ? "COPY_DOC_NO_PATH_SELECTED" : "MOVE_DOC_NO_PATH_SELECTED";
          JsfUtils.addFacesErrorMessageForComponent(clientId, DocumentsBundle.class, messageName);
          m_ShowConflictResolution = !m_ShowConflictResolution;
          return;
        }
      }
      // Re-renders popupCopyDocuments with either the options or the choose-destination copy help
      // context.
      m_CopyDialogHelpContext =  m_ShowConflictResolution ? WccHelpDefinition.HelpContext.WCC_COPY_OPTIONS : WccHelpDefinition.HelpContext.WCC_COPY_CHOOSE_DESTINATION;
      //refresh the component
      UIComponent dialog = JsfUtils.findComponentViaParent(component, "popupCopyDocuments");
      AdfFacesContext.getCurrentInstance().addPartialTarget(dialog);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * This method handles the ActionEvent for the Copy Document dialog Cancel button.
   * Resets the folder picker LOV and closes the popup.
   * @param actionEvent
   */
  public void closeDocCopyPopup(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      //reset the LOV
      getDocCopyLovBean().resetLov(actionEvent.getComponent());
      // The copy LOV is reset before closing, so reopening the dialog starts with no destination.
      JsfUtils.closePopup(actionEvent);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * This method handles the ActionEvent for the Move Document dialog Cancel button.
   * Resets the folder picker LOV and closes the popup.
   * @param actionEvent
   */
  public void closeDocMovePopup(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      //reset the LOV
      getDocMoveLovBean().resetLov(actionEvent.getComponent());
      // The move LOV is reset the same way for the Move Document dialog.
      JsfUtils.closePopup(actionEvent);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * This method handles the ActionEvent for fetching the delete Document confirmation dialog from a Right Click.
   * @param popupFetchEvent
   */
  public void deleteDocumentsPopupFetchListener(PopupFetchEvent popupFetchEvent) {
    Profiler.captureEventHandler();
    // Shared with deleteDocument, which runs the same initialization and then shows the popup
    // itself.
    initializeDeleteDocumentPopup();
  }

  public void initializeDeleteDocumentPopup() {
    DocumentsBean docBean = DocumentsBean.getCurrentInstance();
    List<Link> selectedLinks = docBean.getSelectedLinks();
    // With no selection, the current document link becomes the only item, so the single-item
    // messages apply.
    if (selectedLinks == null || selectedLinks.size() == 0)
      selectedLinks.add(docBean.getDocLink());
    // One item picks the shortcut or document message trio: info, confirm and the trash-specific
    // confirm.
    if (selectedLinks.size() == 1) {
      if (selectedLinks.get(0).isShortcut()) {
        m_DeleteDocumentsInfoMessage =
            LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_SHORTCUT_INFO_MESSAGE");
        m_DeleteDocumentsConfirmMessage =
            LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_SHORTCUT_CONFIRM_MESSAGE");
        m_TrashDeleteDocumentsConfirmMessage =
            LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_TRASH_SHORTCUT_CONFIRM_MESSAGE");
      } else {
        m_DeleteDocumentsInfoMessage =
            LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_DOCUMENT_INFO_MESSAGE");
        m_DeleteDocumentsConfirmMessage =
            LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_DOCUMENT_CONFIRM_MESSAGE");
        m_TrashDeleteDocumentsConfirmMessage =
            LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_TRASH_DOCUMENT_CONFIRM_MESSAGE");
      }
    } else {
      boolean allDocuments = true;
      boolean allShortcuts = true;
      // The loop stops once both flags are false, since the selection is then known to be mixed.
      // For example, a document followed by a shortcut stops after the second item.
      for (Link link : selectedLinks) {
        if (link.isShortcut())
          allDocuments = false;
        else
          allShortcuts = false;
        if (allDocuments == false && allShortcuts == false)
          break;
      }
      // Mixed selections get the doc-and-shortcut trio; all documents or all shortcuts get the
      // plural trio for that kind.
      if (allDocuments == false && allShortcuts == false) {
        m_DeleteDocumentsInfoMessage =
            LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_DOC_AND_SHORTCUT_INFO_MESSAGE");
        m_DeleteDocumentsConfirmMessage =
            LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_DOC_AND_SHORTCUT_CONFIRM_MESSAGE");
        m_TrashDeleteDocumentsConfirmMessage =
            LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_TRASH_DOC_AND_SHORTCUT_CONFIRM_MESSAGE");
      } else if (allDocuments && allShortcuts == false) {
        m_DeleteDocumentsInfoMessage =
            LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_DOCUMENT_INFO_MESSAGE");
        m_DeleteDocumentsConfirmMessage =
            LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_MULT_DOCUMENT_CONFIRM_MESSAGE");
        m_TrashDeleteDocumentsConfirmMessage =
                LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_TRASH_MULT_DOCUMENT_CONFIRM_MESSAGE");
        
      } else if (allDocuments == false && allShortcuts) {
        m_DeleteDocumentsInfoMessage =
            LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_SHORTCUT_INFO_MESSAGE");
        m_DeleteDocumentsConfirmMessage =
            LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_MULT_SHORTCUT_CONFIRM_MESSAGE");
        m_TrashDeleteDocumentsConfirmMessage =
                LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_TRASH_MULT_SHORTCUT_CONFIRM_MESSAGE");
      }
    }
  }

  /**
   * This method handles the DialogEvent for the delete document confirmation dialog, from a right click,
   * so that the document or shortcut is deleted if the "Yes" button is clicked.
   * @param dialogEvent
   */
  public void deleteDocuments(DialogEvent dialogEvent) {
    UIComponent component = dialogEvent.getComponent();
    DocumentsBean docBean = DocumentsBean.getCurrentInstance();
    SearchBean searchBean = SearchBean.getCurrentInstance();
    SearchBarBean sbb = searchBean.getSearchBarBean();
    
    // Only a "yes" answer deletes. With no selection, the current document link is deleted.
    if(DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome())) {
      List<Link> selectedLinks = docBean.getSelectedLinks();
      if (selectedLinks.size() == 0) {
        selectedLinks.add(docBean.getDocLink());
      }

      // FILE_DOCUMENT being false is read as "already filed". The capability value is unboxed, so
      // deleteDocument refreshes capabilities before showing this dialog.
      boolean isFiledDocument = !docBean.getDocumentMenuCapabilities().get("FILE_DOCUMENT");
      boolean isExpiredDocument = sbb.isExpiredContent();
      
      // Items go to the trash only when filed, trash is enabled and the search bar is not showing
      // expired content; this flag is passed to the delete helper as moveToTrash.
      boolean moveToTrash = isFiledDocument && ElFunctions.isTrashEnabled() && !isExpiredDocument;
      
      DocumentOperationHelper.deleteDocuments(moveToTrash, selectedLinks);
      
      JsfUtils.refreshPopup(dialogEvent);
      MainBean mainBean = MainBean.getCurrentInstance();
      mainBean.setRerunQuery();

      mainBean.updateMainPage(component);
    }
  }
  
  /////////////////////////
  //Add document to library Listeners
  /////////////////////////
  public void addToLibraryPopupFetchListener(PopupFetchEvent popupFetchEvent) {
    Profiler.captureEventHandler();
    RichPopup popup = (RichPopup)popupFetchEvent.getComponent();
    // Shares initialization with fileDocument, which then shows the popup itself.
    initializeAddToLibraryPopup(popup);
  }

  public void initializeAddToLibraryPopup(RichPopup popup) {
    FolderPickerBean folderPicker = new FolderPickerBean();
    // A new picker bound to this popup, with the default library chosen from the search bar's
    // folder or the start folder.
    folderPicker.initFolderPicker(popup);
    setDefaultLibrary(folderPicker);
    setDocAddToLibraryLovBean(folderPicker);
  }

  public void addToLibraryActionListener(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      UIComponent component = actionEvent.getComponent();
      // Depends on the picker from the fetch or initialize step; no destination gives
      // FILE_NO_LIBRARY_SELECTED on docAddtoLibErr and keeps the dialog open.
      Folder targetFolder = getDocAddToLibraryLovBean().getSelectedFolder();
      if (targetFolder == null) {
        UIComponent invisible = JsfUtils.findComponentViaParent(component, "docAddtoLibErr");
        String clientId = invisible == null ? null : invisible.getClientId();
        JsfUtils.addFacesErrorMessageForComponent(clientId, DocumentsBundle.class, "FILE_NO_LIBRARY_SELECTED");
        return;
      }

      Link selectedLink = docBean.getSelectedLink();
      if (selectedLink == null) {
        selectedLink = docBean.getDocLink();
      }
      MainBean mainBean = MainBean.getCurrentInstance();
      closePopup(actionEvent);
      // Files the chosen revision into the destination library, after the popup has already been
      // closed.
      DocumentOperationHelper.file(selectedLink.getRevision(), targetFolder);
      JsfUtils.refreshPopup(actionEvent);
      mainBean.setRerunQuery();
      mainBean.updateMainPage(component);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * This method handles the ActionEvent for the Cancel button in the Add to Library dialog.
   * @param actionEvent
   */
  public void closeDocAddToLibraryPopup(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      // Resetting the LOV on cancel keeps an abandoned destination from showing on the next open.
      getDocAddToLibraryLovBean().resetLov(actionEvent.getComponent());
      JsfUtils.closePopup(actionEvent);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /////////////////////////
  //Document Un-file/Unfiled operation Listeners
  /////////////////////////
  public void unfileDocument(DialogEvent dialogEvent) {
    DocumentsBean docBean = DocumentsBean.getCurrentInstance();
    UIComponent component = dialogEvent.getComponent();
    // Only "yes" unfiles; the selected link is used, or the current document when there is no
    // selection.
    if (DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome())) {
      Link selectedLink = docBean.getSelectedLink();
      if (selectedLink == null) {
        selectedLink = docBean.getDocLink();
      }
      DocumentOperationHelper.unfile(selectedLink.getRevision());
      JsfUtils.refreshPopup(dialogEvent);
      MainBean mainBean = MainBean.getCurrentInstance();
      mainBean.setRerunQuery();
      mainBean.updateMainPage(component);
    }
  }

  /////////////////////////
  // Add selected renditions to basket
  /////////////////////////
  // Add Renditions to Clipboard listeners
  public void showAddToRenditionPopup(ActionEvent actionEvent) {
    Profiler.captureEventHandler();
    UIComponent component = actionEvent.getComponent();
    // Looks up popAddToClipboard from the pressed component.
    RichPopup popup = (RichPopup)JsfUtils.findComponentViaParent(component, "popAddToClipboard");
    showAddToClipboardPopup(popup);
  }

  // Add Renditions to Clipboard listeners
  private void showAddToClipboardPopup(RichPopup popup) {
    // Clears the rendition selection and stamp state of the attTab table before showing, so
    // earlier checkboxes do not reappear. The reset walks m_Renditions, so the renditions must
    // already be loaded.
    resetAddToRenditionPopup("attTab", popup);
    RichPopup.PopupHints hints = new RichPopup.PopupHints();
    popup.show(hints);
  }

  public void addToClipBoardRenditionsFetchListener(PopupFetchEvent popupFetchEvent) {
    Profiler.captureEventHandler();
    // The popup comes from the event source and gets its rendition list reloaded on every fetch.
    RichPopup popup = (RichPopup)popupFetchEvent.getSource();
    initializeAddToClipboardPopup(popup);
  }

  //  Loads the selectable renditions of the selected document for the AddToClipboard dialog
  private void initializeAddToClipboardPopup(RichPopup popup) {
    try {
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();

      // Use the selected link, or the current document link if none is selected.
      Link selectedLink = docBean.getSelectedLink();
      if (selectedLink == null) {
        selectedLink = docBean.getDocLink();
      }

      Revision revision = selectedLink.getRevision();
      // A revision without a rendition list is rediscovered through DocumentManager. The
      // rediscovered revision is used only locally here.
      if (revision.getRenditions() == null) {

        // rehydrate is necessary to obtain list of renditions
        revision = DocumentManager.getInstance().rediscover(revision, null);
      }

      ArrayList<Rendition> renditions = revision.getRenditions();
      ArrayList<DocInfoBean.SelectableRendition> selectableRenditions =
        new ArrayList<DocInfoBean.SelectableRendition>();
      for (Rendition rendition : renditions) {
        // Dynamic conversions are not offered for the basket.
        if (!rendition.isDynamicConversion()) {
          // Each remaining rendition is wrapped so its selection state can be bound to a checkbox.
          DocInfoBean.SelectableRendition selectableRendition = new DocInfoBean.SelectableRendition(rendition);
          selectableRenditions.add(selectableRendition);
        }
      }
      setRenditions(selectableRenditions);
    } catch (Exception e) {
      // Upon failure, close popup.
      popup.cancel();
      WccExceptionHandler.handleException(e);
    }
  }

  public void addToClipBoardRenditionsListener(ActionEvent actionEvent) {
    Profiler.captureEventHandler();
    ArrayList<Rendition> renditions = new ArrayList<Rendition>();
    // Collects the checked renditions. If none are checked, nothing is added, but the popup still
    // closes and refreshes.
    for (DocInfoBean.SelectableRendition att : getRenditions()) {
      if (att.isSelected()) {
        renditions.add(att.getRendition());
      }
    }
    if (renditions.size() > 0) {
      AssetBasketHelper.addToBasket(renditions);
    }

    closePopup(actionEvent);
    JsfUtils.refreshPopup(actionEvent);
  }

  /////////////////////////////
  //Multi-Items Move Folders Listeners
  /////////////////////////////

  public void moveMultiPopupFetchListener(PopupFetchEvent popupFetchEvent) {
    Profiler.captureEventHandler();

    FolderPickerBean folderPicker = new FolderPickerBean();
    folderPicker.initFolderPicker(popupFetchEvent);
    setDefaultLibrary(folderPicker);
    setMultiMoveLovBean(folderPicker);
    // Multi-item operations start from the content list, so the tree refresh treats them as
    // context-menu actions.
    m_rhsCtxAction = true;
  }

  public void moveMultiItemsActionListener(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      UIComponent component = actionEvent.getComponent();

      Folder targetFolder = getMultiMoveLovBean().getSelectedFolder();
      if (targetFolder == null) {
        String componentId = "multiMoveErr";
        UIComponent invisible = JsfUtils.findComponentViaParent(component, componentId);
        String clientId = ((invisible == null) ? null : invisible.getClientId());
        JsfUtils.addFacesErrorMessageForComponent(clientId, DocumentsBundle.class, "MOVE_MULTI_ITEMS_NO_PATH_SELECTED");

        return;
      }

      // The selection is passed unchanged; unlike the single-document listeners there is no
      // fallback to the current document.
      List<AbstractItem> selectedItems = docBean.getSelectedItems();

      MainBean mainBean = MainBean.getCurrentInstance();

      closePopup(actionEvent);
      DocumentOperationHelper.moveMultiItems(selectedItems, targetFolder);

      // In SEARCH_DESCENDANTS mode the tree is not refreshed after the move; the listing is still
      // rerun.
      if (!isSearchMode()) {
        docBean.refreshTreeAfterDeleteMoveFolderOperation(component, m_rhsCtxAction);
      }
      JsfUtils.refreshPopup(actionEvent);
      mainBean.setRerunQuery();
      mainBean.updateMainPage(component);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  public void closeMultiMovePopup(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      //reset the LOV
      getMultiMoveLovBean().resetLov(actionEvent.getComponent());
      JsfUtils.closePopup(actionEvent);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /////////////////////////////
  //Multi-Items Copy Folders Listeners
  /////////////////////////////
  public void copyMultiPopupFetchListener(PopupFetchEvent popupFetchEvent) {
    Profiler.captureEventHandler();
    // Cloud destinations stay allowed unless a selected folder is a shortcut, cloud, query or
    // retention folder, or a selected link is a shortcut. The first such item ends the scan.
    boolean cloudFolderAllowed = true;
    List<AbstractItem> selectedItems = DocumentsBean.getCurrentInstance().getSelectedItems();
    for (AbstractItem item : selectedItems) {
      if (item instanceof Folder) {
        Folder sourceFolder = (Folder)item;
        if (sourceFolder.isShortcut() || sourceFolder.isCloudFolder() || sourceFolder.isQueryFolder() ||
            sourceFolder.isRetentionFolder()) {
          cloudFolderAllowed = false;
          break;
        }
      } else if (item instanceof Link) {
        Link sourceLink = (Link)item;
        if (sourceLink.isShortcut()) {
          cloudFolderAllowed = false;
          break;
        }
      }
    }

    FolderPickerBean folderPicker = new FolderPickerBean();
    folderPicker.initFolderPicker(popupFetchEvent);
    folderPicker.setCloudFolderAllowed(cloudFolderAllowed);
    setDefaultLibrary(folderPicker);
    setMultiCopyLovBean(folderPicker);

    // Multi copy always starts on the choose-destination step, with the conflict method from
    // configuration and the Options panel hidden.
    m_CopyDialogHelpContext = WccHelpDefinition.HelpContext.WCC_COPY_CHOOSE_DESTINATION;

    boolean resolveDupName = WccContext.getWccConfiguration().isHandleDuplicateFileFolderName();
    if (resolveDupName) {
      m_ConflictResolutionMethod = DocumentManager.CopyNameConflictResolution.ResolveDuplicates;
    } else {
      m_ConflictResolutionMethod = DocumentManager.CopyNameConflictResolution.FailDuplicates;
    }

    deriveConflictResolutionPrompt(m_ConflictResolutionMethod);

    // Both replace and revise start enabled and are narrowed below by the kinds of item selected.
    m_ConflictOptionReplaceEnabled = true;
    m_ConflictOptionReviseEnabled = true;
    m_ShowConflictResolution = false;

    boolean allDocuments = true;
    boolean allShortcuts = true;
    boolean allFolders = true;
    boolean anyDocShortcut = false;

    DocumentsBean docBean = DocumentsBean.getCurrentInstance();
    List<AbstractItem> items = docBean.getSelectedItems();
    // Links mark document shortcuts in anyDocShortcut, and any folder clears allDocuments. A
    // folder shortcut leaves allShortcuts unchanged through the empty statement.
    for (AbstractItem ai : items) {
      if (ai instanceof Link) {
        allFolders = false;
        if (((Link)ai).isShortcut()) {
          anyDocShortcut = true;
        } else {
          allShortcuts = false;
        }
      } else {
        allDocuments = false;
        if (((Folder)ai).isShortcut())
          ;
        else
          allShortcuts = false;
      }
    }
    m_ConflictResolutionPrompt =
        LocalizationUtils.formatMessage(DocumentsBundle.class, "COPY_MULTI_ITEMS_CONFLICT_PROMPT_TEXT");
    // Any folder in the selection disables replace and revise. All documents with at least one
    // shortcut disables only revise. For example, two documents and one document shortcut leave
    // replace on and revise off.
    if (!allDocuments) {
      m_ConflictOptionReplaceEnabled = false;
      m_ConflictOptionReviseEnabled = false;
    } else if (allDocuments && anyDocShortcut) {
      m_ConflictOptionReviseEnabled = false;
    }
  }

  public void copyMultiPopupCanceledListener(PopupCanceledEvent popupCanceledEvent) {
    // Only the multi copy picker is cancelled, with a null check for a cancel that comes before
    // its fetch.
    FolderPickerBean fpBean = getMultiCopyLovBean();
    if (fpBean != null) {
      fpBean.cancelFolderPicker(popupCanceledEvent);
    }
  }

  public void copyMultiItemsActionListener(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      FolderPickerBean fpBean = getMultiCopyLovBean();
      UIComponent component = actionEvent.getComponent();

      Folder targetFolder = null;
      String targetDcsChildFolderGUID = null;
      String targetDcsChildFolderName = null;
      boolean copyToChildDcsFolder = false;
      DocumentManager.CopyNameConflictResolution conflictResolution = getConflictResolutionMethod();

      targetFolder = fpBean.getSelectedFolder();
      // Same cloud child fallback and forced ResolveDuplicates as the single-item copy listeners.
      if (targetFolder == null && fpBean.getContextFolder().isCloudFolder()) {
        targetFolder = fpBean.getContextFolder();
        targetDcsChildFolderGUID = fpBean.getSelectedDcsFolderGUID();
        targetDcsChildFolderName = fpBean.getSelectedDcsFolderName();
        copyToChildDcsFolder = true;
      }

      if (targetFolder != null && targetFolder.isCloudFolder())
        conflictResolution = DocumentManager.CopyNameConflictResolution.ResolveDuplicates;

      // A missing destination, or a cloud fallback without a child GUID, shows
      // COPY_MULTI_ITEMS_NO_PATH_SELECTED on multiCopyErr and keeps the dialog open.
      if (targetFolder == null || (copyToChildDcsFolder && targetDcsChildFolderGUID == null)) {
        String componentId = "multiCopyErr";
        UIComponent invisible = JsfUtils.findComponentViaParent(component, componentId);
        String clientId = ((invisible == null) ? null : invisible.getClientId());
        JsfUtils.addFacesErrorMessageForComponent(clientId, DocumentsBundle.class,
                                                  "COPY_MULTI_ITEMS_NO_PATH_SELECTED");
        return;
      }

      List<AbstractItem> selectedItems = docBean.getSelectedItems();

      MainBean mainBean = MainBean.getCurrentInstance();

      // The popup closes before copying, and no tree refresh follows because a copy leaves the
      // source folders unchanged.
      closePopup(actionEvent);
      DocumentOperationHelper.copyMultiItems(selectedItems, targetFolder, targetDcsChildFolderGUID, targetDcsChildFolderName,
                                  conflictResolution);
      JsfUtils.refreshPopup(actionEvent);
      mainBean.setRerunQuery();
      mainBean.updateMainPage(component);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  public void handleMultiNextPrevButtons(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      // Toggles the Options panel and rolls back when no destination is picked, so the Next step
      // cannot be passed without one.
      m_ShowConflictResolution = !getShowConflictResolution();
      UIComponent component = actionEvent.getComponent();

      if (m_ShowConflictResolution) {
        Folder targetFolder = null;
        targetFolder = getMultiCopyLovBean().getSelectedFolder();

        if (targetFolder == null) {
          UIComponent invisible = JsfUtils.findComponentViaParent(component, "multiCopyErr");
          String clientId = invisible == null ? null : invisible.getClientId();
          JsfUtils.addFacesErrorMessageForComponent(clientId, DocumentsBundle.class,
                                                    "COPY_MULTI_ITEMS_NO_PATH_SELECTED");
          m_ShowConflictResolution = !m_ShowConflictResolution;
          return;
        }
      }

      m_CopyDialogHelpContext =  m_ShowConflictResolution ? WccHelpDefinition.HelpContext.WCC_COPY_OPTIONS : WccHelpDefinition.HelpContext.WCC_COPY_CHOOSE_DESTINATION;

      //refresh the component
      UIComponent dialog = JsfUtils.findComponentViaParent(component, "popupCopyMulti");
      // Re-renders popupCopyMulti so the panel switch and the new help context show together.
      AdfFacesContext.getCurrentInstance().addPartialTarget(dialog);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  public void closeMultiCopyPopup(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      //reset the LOV
      getMultiCopyLovBean().resetLov(actionEvent.getComponent());
      // The LOV is reset before closing so the next multi copy starts with no destination.
      JsfUtils.closePopup(actionEvent);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }

  /////////////////////////////
  //Multi-Items Delete Listeners
  /////////////////////////////
  public void deleteMultiPopupFetchListener(PopupFetchEvent popupFetchEvent) {
    Profiler.captureEventHandler();
    DocumentsBean docBean = DocumentsBean.getCurrentInstance();
    List<AbstractItem> selectedItems = docBean.getSelectedItems();

    boolean foundADocument = false;
    boolean foundAFolder = false;
    // Only non-shortcut items count. For example, a document and a folder shortcut give
    // foundADocument true and foundAFolder false. A selection of shortcuts only leaves both false,
    // and no info message is rendered.
    for (AbstractItem ai : selectedItems) {
      if (ai instanceof Link) {
        if (((Link)ai).isShortcut() == false) {
          foundADocument = true;
        }
      } else {
        if (((Folder)ai).isShortcut() == false) {
          foundAFolder = true;
        }
      }
      if (foundADocument == true && foundAFolder == true) {
        break;
      }
    }
    // Reset before the branches so an info message from an earlier fetch is hidden when no branch
    // applies.
    m_RenderDeleteMultiInfoMessage = false;
    if (foundADocument && !foundAFolder) {
      m_RenderDeleteMultiInfoMessage = true;
      m_DeleteMultiInfoMessage =
          LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_DOCUMENT_INFO_MESSAGE");
    } else if (!foundADocument && foundAFolder) {
      m_RenderDeleteMultiInfoMessage = true;
      m_DeleteMultiInfoMessage =
          LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_FOLDER_INFO_MESSAGE");
    } else if (foundADocument && foundAFolder) {
      m_RenderDeleteMultiInfoMessage = true;
      m_DeleteMultiInfoMessage =
        LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_MULTI_ITEMS_INFO_MESSAGE");
    }
    // Confirm texts do not depend on the selection; only the info message does.
    m_DeleteMultiConfirmMessage = LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_MULTI_ITEMS_CONFIRM_MESSAGE");
    m_TrashDeleteMultiConfirmMessage = LocalizationUtils.formatMessage(DocumentsBundle.class, "DELETE_TRASH_MULTI_ITEMS_CONFIRM_MESSAGE");
    m_rhsCtxAction = true;
  }

  public void deleteMultiDialogListener(DialogEvent dialogEvent) {
    UIComponent component = dialogEvent.getComponent();
    DocumentsBean docBean = DocumentsBean.getCurrentInstance();
    SearchBean searchBean = SearchBean.getCurrentInstance();
    SearchBarBean sbb = searchBean.getSearchBarBean();

    // Trash is used when enabled and the search bar is not showing expired content. Unlike
    // single-document delete, the filing capability is not consulted.
    boolean moveToTrash = ElFunctions.isTrashEnabled() && !sbb.isExpiredContent();
    
    if (DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome())) {
      List<AbstractItem> selectedItems = docBean.getSelectedItems();
      DocumentOperationHelper.deleteMultiItems(moveToTrash, selectedItems);

      // In SEARCH_DESCENDANTS mode the tree is not refreshed; otherwise it is, using the
      // context-menu flag set by the fetch.
      if (!isSearchMode()) {
        docBean.refreshTreeAfterDeleteMoveFolderOperation(component, m_rhsCtxAction);
      }
      JsfUtils.refreshPopup(dialogEvent);
      MainBean mainBean = MainBean.getCurrentInstance();
      mainBean.setRerunQuery();
      mainBean.updateMainPage(component);
    }
  }

  public void closePopup(ActionEvent actionEvent) {
    try {
      Profiler.captureEventHandler();
      // Failures while closing are reported here and not passed on, so the calling listener still
      // goes on to its operation and refresh.
      JsfUtils.closePopup(actionEvent);
    } catch (Exception e) {
      WccExceptionHandler.handleException(e);
    }
  }
  
  /**
   * Updates hashtag in PackagedSearch search frame
   * @param clientEvent client event containing new location hash to store
   * Parameters:  psLocationHash (required), value is full location hash of the PS frame to store
   */
  public void updatePsHash(ClientEvent clientEvent) {
    Profiler.captureEventHandler();
    // Stores the packaged-search frame's location hash in DocumentsBean, then restores the global
    // and guidance messages so they are shown again after the frame update.
    String psLocationHash = (String)clientEvent.getParameters().get("psLocationHash");

    DocumentsBean.getCurrentInstance().setPackagedSearchHash(psLocationHash);
    
    GlobalMessageBean.getCurrentInstance().restoreMessage();
    GuidanceMessageBean.getCurrentInstance().restoreMessage();
  }

  /**
   * Updates selected doc to match a document clicked in PackagedSearch search results
   * @param clientEvent client event containing identifier of selected document
   * Parameters:  dID (required), value is the internal unique dID for the doc
   *              dDocName (required), value is the name of the doc
   */
   
  public void selectDocument(ClientEvent clientEvent) {
    Profiler.captureEventHandler();
    String dIDString = (String)clientEvent.getParameters().get("dID");
    // dID must be a decimal string. A missing or non-numeric value throws from the BigInteger
    // constructor, and this method does not catch it.
    BigInteger dID = new BigInteger(dIDString);
    String dDocName = (String)clientEvent.getParameters().get("dDocName");
    
    DocumentsBean docsBean = DocumentsBean.getCurrentInstance();
    
    Link docLink = docsBean.getDocLink();
    // With no current document, -1 and null make the comparison below differ, so the clicked
    // document is always loaded.
    BigInteger currentDID = (docLink == null ? BigInteger.valueOf(-1) : docLink.getRevision().getDID());
    String currentDDocName = (docLink == null ? null : docLink.getRevision().getDDocName());

    // The document is reloaded only when the dID or the name differs from the current one, so
    // repeated clicks on the same result do no lookup.
    if (!dID.equals(currentDID) || !dDocName.equals(currentDDocName)) {
      Link psDocLink = DocumentManager.getInstance().getLinkByDID(null, dID);
      
      // The new link becomes the current document, its check-out extension state is updated, and
      // the pglpsintg layout is re-rendered.
      docsBean.setDocLink(psDocLink);
      docsBean.setCOAOCorrectExtension();
      
      UIComponent component = clientEvent.getComponent();
      UIComponent pgl = JsfUtils.findComponentViaParent(component, "pglpsintg");
      AdfFacesContext.getCurrentInstance().addPartialTarget(pgl);
    }
   }

  /**
   * Invokes selected ps document operation
   * @param clientEvent client event containing identifier of selected operation
   * Parameters:  operationId (required), value is the name of the operation
   */
   
  public void invokePsOperation(ClientEvent clientEvent)
   {
     Profiler.captureEventHandler();
     
     // The operation id picks the action. An id that matches nothing, or a null id, does nothing,
     // since each test calls equals on the literal.
     String operationId = (String)clientEvent.getParameters().get("operationId");
     
     if ("checkOut".equals(operationId))
       {
         UIComponent component = clientEvent.getComponent();
         DocumentsBean.getCurrentInstance().checkOutDocument(component);
       }
     else if ("cancelCheckout".equals(operationId))
       {
         UIComponent component = clientEvent.getComponent();
         DocumentsBean.getCurrentInstance().undoCheckoutDocument(component);
       }
     else if ("download".equals(operationId))
       downloadDocument(clientEvent);
     else if ("viewWebRendition".equals(operationId))
       viewWebRendition(clientEvent);
     else if ("viewDynamicConversion".equals(operationId))
       viewDynamicConversion(clientEvent);
     else if ("addToClipboard".equals(operationId))
       addToClipboard(clientEvent);
     else if ("getLink".equals(operationId))
       getDocumentLinks(clientEvent);
     else if ("follow".equals(operationId))
       {
         UIComponent component = clientEvent.getComponent();
         DocumentsBean.getCurrentInstance().followDocument(component);
       }
    else if ("unfollow".equals(operationId))
       {
         UIComponent component = clientEvent.getComponent();
         DocumentsBean.getCurrentInstance().unfollowDocument(component);
       }
     else if ("rename".equals(operationId))
       renameDocument(clientEvent);
     else if ("copy".equals(operationId))
       copyDocument(clientEvent);
     else if ("move".equals(operationId))
       moveDocument(clientEvent);
     else if ("delete".equals(operationId))
       deleteDocument(clientEvent);       
     else if ("createShortcut".equals(operationId))
       createDocShortcut(clientEvent);
     else if ("file".equals(operationId))
       fileDocument(clientEvent);
     else if ("unfile".equals(operationId))
       unfileDocument(clientEvent);
     else if ("checkInNewRev".equals(operationId))
       checkInRevision(clientEvent);
     else if ("uploadSimilar".equals(operationId))
       uploadSimilarDocument(clientEvent);
     else if ("properties-drilldown".equals(operationId))
       {
         launchDocPropertiesPage(clientEvent);
       }
   }
  
  public void launchDocPropertiesPage(ClientEvent clientEvent)
  {
    // Selects the document first so the current document matches the clicked one, then has the
    // frame's JavaScript instance launch document info.
    selectDocument(clientEvent);

    String dIDString = (String)clientEvent.getParameters().get("dID");
    BigInteger dID = new BigInteger(dIDString);
    String dDocName = (String)clientEvent.getParameters().get("dDocName");
    
    // Escaping lets a name containing quotes or backslashes sit inside the single-quoted
    // JavaScript literal; dID is written as its decimal digits.
    String escapedDDocName = StringEscapeUtils.escapeJavaScript(dDocName);
    String jsInstanceKey = DocumentsBean.getCurrentInstance().getPsFrame().getClientId();

    JsfUtils.invokeJavaScript("oracle.wcc.adf.instances.callInstanceMethod('" + jsInstanceKey + "', 'ps.launchDocInfo', '" + escapedDDocName + "', '" + dID + "');");
  }
  
  public void downloadDocument(ClientEvent clientEvent)
  {
    // Acts on the current document, so the frame's earlier selectDocument call determines which
    // file downloads. The URL opens in the same window.
    Revision revision = DocumentsBean.getCurrentInstance().getDocLink().getRevision();
    String downloadUrl = ElFunctions.getRevisionNativeFileExternalUrl(revision);
    String script = "window.open('" + downloadUrl + "', '_self');";
    JsfUtils.invokeJavaScript(script);
  }
  
  public void viewWebRendition(ClientEvent clientEvent)
  {
    Revision revision = DocumentsBean.getCurrentInstance().getDocLink().getRevision();
    // Opens the web-viewable rendition of the current document in a new window.
    String downloadUrl = ElFunctions.getRevisionWebViewableExternalUrl(revision);
    String script = "window.open('" + downloadUrl + "', '_blank');";
    JsfUtils.invokeJavaScript(script);
  }
  
  public void viewDynamicConversion(ClientEvent clientEvent)
  {
    Revision revision = DocumentsBean.getCurrentInstance().getDocLink().getRevision();
    // Opens the dynamic conversion of the current document in a new window.
    String downloadUrl = ElFunctions.getDynamicConversionUrl(revision);
    String script = "window.open('" + downloadUrl + "', '_blank');";
    JsfUtils.invokeJavaScript(script);
  }
  
  public void addToClipboard(ClientEvent clientEvent)
  {
    UIComponent component = clientEvent.getComponent();
    RichPopup popup = (RichPopup) JsfUtils.findComponentViaParent(component, "popAddToClipboard");
    // Loads the renditions before showing, because showAddToClipboardPopup resets their selection
    // and needs the list.
    initializeAddToClipboardPopup(popup);
    showAddToClipboardPopup(popup);
  }
  
  public void getDocumentLinks(ClientEvent clientEvent)
  {
    UIComponent component = clientEvent.getComponent();
    RichPopup linksPopup = (RichPopup)JsfUtils.findComponentViaParent(component, "popupGetUrl");
    // The links are set up on the popup before it is shown, for the current document since there
    // is no right-click selection.
    initializeGetDocumentUrlPopup(linksPopup);
    linksPopup.show(new RichPopup.PopupHints());
  }
  
  public void renameDocument(ClientEvent clientEvent)
  {
    UIComponent component = clientEvent.getComponent();
    RichPopup renamePopup = (RichPopup) JsfUtils.findComponentViaParent(component, "popDocRenameDocument");
    // Prefills the name and extension fields before showing popDocRenameDocument.
    initializeRenameDocumentPopup();
    renamePopup.show(new RichPopup.PopupHints());
  }
  
  public void copyDocument(ClientEvent clientEvent)
  {
    UIComponent component = clientEvent.getComponent();
    RichPopup copyPopup = (RichPopup)JsfUtils.findComponentViaParent(component, "popupCopyDocuments");
    // Runs copy-mode initialization for the current document, then shows popupCopyDocuments.
    initializeCopyOrMoveDocumentsPopup(copyPopup, true);
    copyPopup.show(new RichPopup.PopupHints());
  }
  
  public void moveDocument(ClientEvent clientEvent)
  {
    UIComponent component = clientEvent.getComponent();
    RichPopup movePopup = (RichPopup)JsfUtils.findComponentViaParent(component, "popupMoveDocuments");
    // Runs move-mode initialization for the current document, then shows popupMoveDocuments.
    initializeCopyOrMoveDocumentsPopup(movePopup, false);
    movePopup.show(new RichPopup.PopupHints());
  }
  
  public void deleteDocument(ClientEvent clientEvent)
  {
    UIComponent component = clientEvent.getComponent();
    RichPopup deletePopup = (RichPopup)JsfUtils.findComponentViaParent(component, "popupDeleteDocument");
    initializeDeleteDocumentPopup();
    
    // Capabilities are refreshed before showing because deleteDocuments reads the FILE_DOCUMENT
    // capability to decide about the trash.
    DocumentsBean.getCurrentInstance().updateDocumentCapabilities();
    
    deletePopup.show(new RichPopup.PopupHints());
  }
  
  public void createDocShortcut(ClientEvent clientEvent)
  {
    UIComponent component = clientEvent.getComponent();
    RichPopup popup = (RichPopup) JsfUtils.findComponentViaParent(component, "popupDocCreateShortcut");
    // The shortcut name and picker are set up for popupDocCreateShortcut before it is shown.
    initializeCreateDocShortcutPopup(popup);
    popup.show(new RichPopup.PopupHints());
  }
  
  public void fileDocument(ClientEvent clientEvent)
  {
    UIComponent component = clientEvent.getComponent();
    RichPopup popup = (RichPopup) JsfUtils.findComponentViaParent(component, "popupDocAddToLibrary");
    // The library picker is set up for popupDocAddToLibrary before it is shown.
    initializeAddToLibraryPopup(popup);
    popup.show(new RichPopup.PopupHints());
  }
  
  public void unfileDocument(ClientEvent clientEvent)
  {
    UIComponent component = clientEvent.getComponent();
    RichPopup unfilePopup = (RichPopup)JsfUtils.findComponentViaParent(component, "popupUnfileDocument");
    // Only shows the confirmation; unfileDocument(DialogEvent) does the work on "yes".
    unfilePopup.show(new RichPopup.PopupHints());
  }
  
  public void checkInRevision(ClientEvent clientEvent)
  {
    UIComponent component = clientEvent.getComponent();
    // The upload bean is initialized for a new revision before choosing which upload popup to
    // show.
    initializeUploadPopupForCheckIn(component);
    showUploadPopup(component);
  }
  
  public void uploadSimilarDocument(ClientEvent clientEvent)
  {
    UIComponent component = clientEvent.getComponent();
    // Delegates to DocumentsBean; the flag passed as true is interpreted there.
    DocumentsBean.getCurrentInstance().showUploadSimilarPopup(component, true);
  }

  // ////////////////////////////////////////////////////
  // Private methods
  // ////////////////////////////////////////////////////
  private void setDefaultLibrary(FolderLovBean folderLovBean) {

    // Overload for FolderLovBean; with navigation restricted the tree root moves to the start
    // folder instead.
    s_Logger.log(Level.FINEST, "TaskFlowBean.isRestrictNavigationOn() = " + TaskFlowBean.isRestrictNavigationOn());
    if (TaskFlowBean.isRestrictNavigationOn()) {
      setTreeRootAtStartFolder(folderLovBean);
    } else {
      SearchBean searchBean = SearchBean.getCurrentInstance();
      SearchBarBean sbb = searchBean.getSearchBarBean();
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();

      // Starts from the search bar's folder. A library folder is used through a writable copy; any
      // other folder uses the first breadcrumb of an enterprise library path.
      Folder folder = sbb.getFolder();
      if (folder != null) {
        Library parent = null;
        if (!folder.isLibrary()) {
          ParsedPath path = new ParsedPath(folder);
          if (path.getPathType() == ParsedPath.PathType.ENTERPRISE_LIBRARY) {
            String libPath = path.getBreadcrumbs().get(0).getItemPath();
            Folder library = null;
            try {
              // Any WccException from the lookup leaves library null, so no default library is
              // set.
              library = FolderManager.getInstance().findByPath(null, libPath);
            } catch (WccException wcc) {
              // Treat error 12418 as no library
              if (wcc.getErrorNumber() == 12418)
                library = null;
            }
            if (library != null)
              parent = (Library)library;
          }
        } else
          parent = (Library)folder.createWritableCopy();
        if (parent != null) {
          CapabilitiesManager cm = CapabilitiesManager.getInstance();

          // With no selection, the current document link or else the context folder stands in, so
          // the capability check has something to go on.
          List<AbstractItem> selectedItems = docBean.getSelectedItems();
          if (selectedItems.size() == 0) {
            if (docBean.getDocLink() != null)
              selectedItems.add(docBean.getDocLink());
            else if (docBean.getCtxFolder() != null)
              selectedItems.add(docBean.getCtxFolder());
          }
          boolean foundADocument = false;
          boolean foundAFolder = false;
          for (AbstractItem ai : selectedItems) {
            if (ai instanceof Link) {
              foundADocument = true;
            } else {
              foundAFolder = true;
            }
            if (foundADocument == true && foundAFolder == true) {
              break;
            }
          }
          // The capabilities asked for match the kinds of item selected: both kinds ask for child
          // folder and child document creation, documents only for child documents, folders only
          // for child folders.
          Set<CapabilitiesManager.Capability> capsToInquire = new HashSet<CapabilitiesManager.Capability>();
          if (foundADocument == true && foundAFolder == true) {
            Collections.addAll(capsToInquire, CapabilitiesManager.Capability.CREATE_CHILD_FOLDER,
                               CapabilitiesManager.Capability.CREATE_CHILD_DOCUMENT);
          } else if (foundADocument == true && foundAFolder == false) {
            capsToInquire = Collections.singleton(CapabilitiesManager.Capability.CREATE_CHILD_DOCUMENT);
          } else if (foundADocument == false && foundAFolder == true) {
            capsToInquire = Collections.singleton(CapabilitiesManager.Capability.CREATE_CHILD_FOLDER);
          }
          Map<String, Boolean> capsReturned = cm.getCapabilities(Collections.singletonList(parent), capsToInquire);
          // The library becomes the default only when every capability asked for is granted. For
          // example, with one document and one folder selected and only CREATE_CHILD_DOCUMENT
          // granted, no default is set. An empty selection matches no branch, so no default is set
          // either.
          if ((foundADocument == true && foundAFolder == true &&
               capsReturned.get(CapabilitiesManager.Capability.CREATE_CHILD_DOCUMENT.toString()).booleanValue() &&
               capsReturned.get(CapabilitiesManager.Capability.CREATE_CHILD_FOLDER.toString()).booleanValue()) ||
              ((foundADocument == true && foundAFolder == false &&
                capsReturned.get(CapabilitiesManager.Capability.CREATE_CHILD_DOCUMENT.toString()).booleanValue()) ||
               (foundADocument == false && foundAFolder == true &&
                capsReturned.get(CapabilitiesManager.Capability.CREATE_CHILD_FOLDER.toString()).booleanValue()))) {
            folderLovBean.setDefaultLibrary(parent);
          }
        }
      }
    }
  }

  /**
   * Picker overload: no capability check is made. The library from the first breadcrumb of an
   * enterprise library path becomes the default.
   */
  private void setDefaultLibrary(FolderPickerBean folderPickerBean) {
    if (TaskFlowBean.isRestrictNavigationOn()) {
      setFolderPickerAtStartFolder(folderPickerBean);
    } else {
      SearchBean searchBean = SearchBean.getCurrentInstance();
      SearchBarBean sbb = searchBean.getSearchBarBean();

      //Folder of the search bar
      Folder folder = sbb.getFolder();
      if (folder != null) {
        //determine initial library
        ParsedPath path = new ParsedPath(folder);

        if (ParsedPath.PathType.ENTERPRISE_LIBRARY.equals(path.getPathType())) {
          List<ParsedPath.Breadcrumb> pathElements = path.getBreadcrumbs();
          ParsedPath.Breadcrumb libraryCrumb = pathElements.get(0);
          String librayPath = libraryCrumb.getItemPath();

          Library library = null;
          try {
            // The found folder is cast to Library. A WccException leaves the picker with no
            // default library.
            library = (Library)FolderManager.getInstance().findByPath(null, librayPath);
          } catch (WccException wcc) {
            // Treat error 12418 as no library
            if (wcc.getErrorNumber() == 12418)
              library = null;
          }
          if (library != null) {
            folderPickerBean.setDefaultLibrary(library);
          }
        }
      }
    }
  }

  /**
   * Positions the picker on the task flow's start folder only when navigation is restricted and
   * the start folder allows child folder creation.
   */
  private void setFolderPickerAtStartFolder(FolderPickerBean folderPickerBean) {

    s_Logger.log(Level.FINEST, "ENTER ==>");
    boolean restrictNavigation = TaskFlowBean.isRestrictNavigationOn();
    if (restrictNavigation) {
      Folder startFolder = TaskFlowBean.getStartFolder();
      CapabilitiesManager cm;

      if (startFolder != null) {
        cm = CapabilitiesManager.getInstance();
        Set<CapabilitiesManager.Capability> capsToInquire = new HashSet<CapabilitiesManager.Capability>();
        capsToInquire = Collections.singleton(CapabilitiesManager.Capability.CREATE_CHILD_FOLDER);
        Map<String, Boolean> capsReturned = cm.getCapabilities(Collections.singletonList(startFolder), capsToInquire);
        // The returned value is unboxed, so the capability map must contain CREATE_CHILD_FOLDER
        // for the start folder.
        if (capsReturned.get(CapabilitiesManager.Capability.CREATE_CHILD_FOLDER.toString()).booleanValue()) {
          s_Logger.log(Level.FINE, "going to call folderPickerBean.setFolderPickerAtStartFolder()");
          folderPickerBean.setFolderPickerAtStartFolder(startFolder);
        }
      }
    }
  }


  /**
   * Tree-root counterpart for FolderLovBean. It runs the same selection-based capability check as
   * setDefaultLibrary, but against the start folder.
   */
  private void setTreeRootAtStartFolder(FolderLovBean folderLovBean) {

    s_Logger.log(Level.FINEST, "ENTER ==>");
    boolean restrictNavigation = TaskFlowBean.isRestrictNavigationOn();
    if (restrictNavigation) {
      Folder startFolder = TaskFlowBean.getStartFolder();
      CapabilitiesManager cm;
      DocumentsBean docBean = DocumentsBean.getCurrentInstance();
      if (startFolder != null) {
        cm = CapabilitiesManager.getInstance();
        List<AbstractItem> selectedItems = docBean.getSelectedItems();
        if (selectedItems.size() == 0) {
          if (docBean.getDocLink() != null)
            selectedItems.add(docBean.getDocLink());
          else if (docBean.getCtxFolder() != null)
            selectedItems.add(docBean.getCtxFolder());
        }
        boolean foundADocument = false;
        boolean foundAFolder = false;
        for (AbstractItem ai : selectedItems) {
          if (ai instanceof Link) {
            foundADocument = true;
          } else {
            foundAFolder = true;
          }
          if (foundADocument == true && foundAFolder == true)
            break;
        }
        Set<CapabilitiesManager.Capability> capsToInquire = new HashSet<CapabilitiesManager.Capability>();
        if (foundADocument == true && foundAFolder == true) {
          Collections.addAll(capsToInquire, CapabilitiesManager.Capability.CREATE_CHILD_FOLDER,
                             CapabilitiesManager.Capability.CREATE_CHILD_DOCUMENT);
        } else if (foundADocument == true && foundAFolder == false) {
          capsToInquire = Collections.singleton(CapabilitiesManager.Capability.CREATE_CHILD_DOCUMENT);
        } else if (foundADocument == false && foundAFolder == true) {
          capsToInquire = Collections.singleton(CapabilitiesManager.Capability.CREATE_CHILD_FOLDER);
        }
        // The start folder becomes the tree root only when all capabilities asked for are granted.
        // An empty selection asks for nothing and never qualifies.
        Map<String, Boolean> capsReturned = cm.getCapabilities(Collections.singletonList(startFolder), capsToInquire);
        if ((foundADocument == true && foundAFolder == true &&
             capsReturned.get(CapabilitiesManager.Capability.CREATE_CHILD_DOCUMENT.toString()).booleanValue() &&
             capsReturned.get(CapabilitiesManager.Capability.CREATE_CHILD_FOLDER.toString()).booleanValue()) ||
            ((foundADocument == true && foundAFolder == false &&
              capsReturned.get(CapabilitiesManager.Capability.CREATE_CHILD_DOCUMENT.toString()).booleanValue()) ||
             (foundADocument == false && foundAFolder == true &&
              capsReturned.get(CapabilitiesManager.Capability.CREATE_CHILD_FOLDER.toString()).booleanValue()))) {
          s_Logger.log(Level.FINE, "going to call folderLovBean.setTreeRootAsStartFolder()");
          folderLovBean.setTreeRootAtStartFolder(startFolder);
        }
      }
    }
  }

  /**
   * Fail maps to the stop-operation text and Resolve to the rename-copy text. Any other method
   * leaves the earlier description unchanged.
   */
  private void deriveFldConflictResolutionPrompt(FolderManager.CopyNameConflictResolution method) {
    if (FolderManager.CopyNameConflictResolution.FailDuplicates.equals(method)) {
      m_ConflictResolutionDescription =
          LocalizationUtils.formatMessage(FoldersBundle.class, "CONFLICT_SINGLE_FLD_STOP_OPERATION_DESC");
    } else if (FolderManager.CopyNameConflictResolution.ResolveDuplicates.equals(method)) {
      m_ConflictResolutionDescription =
          LocalizationUtils.formatMessage(FoldersBundle.class, "CONFLICT_SINGLE_FLD_RENAME_COPY_DESC");
    }
  }

  /**
   * Chooses the description by selection size and kind. A single shortcut has stop, rename and
   * replace texts; a single document adds revise; a single folder has only stop and rename;
   * several items have all four. With no selection, the current document or else the context
   * folder counts as the item.
   */
  private void deriveConflictResolutionPrompt(DocumentManager.CopyNameConflictResolution method) {
    DocumentsBean docBean = DocumentsBean.getCurrentInstance();

    List<AbstractItem> items = docBean.getSelectedItems();
    if (items.size() == 0) {
      if (docBean.getDocLink() != null)
        items.add(docBean.getDocLink());
      else if (docBean.getCtxFolder() != null)
        items.add(docBean.getCtxFolder());
    }

    if (items.size() == 1) {
      if (items.get(0) instanceof Link) {
        Link lk = (Link)items.get(0);
        if (lk.isShortcut()) {
          if (DocumentManager.CopyNameConflictResolution.FailDuplicates.equals(method)) {
            m_ConflictResolutionDescription =
                LocalizationUtils.formatMessage(DocumentsBundle.class, "CONFLICT_SINGLE_DOC_SC_STOP_OPERATION_DESC");
          } else if (DocumentManager.CopyNameConflictResolution.ResolveDuplicates.equals(method)) {
            m_ConflictResolutionDescription =
                LocalizationUtils.formatMessage(DocumentsBundle.class, "CONFLICT_SINGLE_DOC_SC_RENAME_COPY_DESC");
          } else if (DocumentManager.CopyNameConflictResolution.OverrideDuplicates.equals(method)) {
            m_ConflictResolutionDescription =
                LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                "CONFLICT_SINGLE_DOC_SC_REPLACE_EXISTING_DOC_DESC");
          }
        } else { // file (Link)
          if (DocumentManager.CopyNameConflictResolution.FailDuplicates.equals(method)) {
            m_ConflictResolutionDescription =
                LocalizationUtils.formatMessage(DocumentsBundle.class, "CONFLICT_SINGLE_DOC_STOP_OPERATION_DESC");
          } else if (DocumentManager.CopyNameConflictResolution.ResolveDuplicates.equals(method)) {
            m_ConflictResolutionDescription =
                LocalizationUtils.formatMessage(DocumentsBundle.class, "CONFLICT_SINGLE_DOC_RENAME_COPY_DESC");
          } else if (DocumentManager.CopyNameConflictResolution.OverrideDuplicates.equals(method)) {
            m_ConflictResolutionDescription =
                LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                "CONFLICT_SINGLE_DOC_REPLACE_EXISTING_DOC_DESC");
          } else if (DocumentManager.CopyNameConflictResolution.ReviseDuplicates.equals(method)) {
            m_ConflictResolutionDescription =
                LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                "CONFLICT_SINGLE_DOC_REVISE_EXISTING_DOC_DESC");
          }
        }
      } else { // folder
        if (DocumentManager.CopyNameConflictResolution.FailDuplicates.equals(method)) {
          m_ConflictResolutionDescription =
              LocalizationUtils.formatMessage(FoldersBundle.class, "CONFLICT_SINGLE_FLD_STOP_OPERATION_DESC");
        } else if (DocumentManager.CopyNameConflictResolution.ResolveDuplicates.equals(method)) {
          m_ConflictResolutionDescription =
              LocalizationUtils.formatMessage(FoldersBundle.class, "CONFLICT_SINGLE_FLD_RENAME_COPY_DESC");
        }
      }
    } else {
      if (DocumentManager.CopyNameConflictResolution.FailDuplicates.equals(method)) {
        m_ConflictResolutionDescription =
            LocalizationUtils.formatMessage(DocumentsBundle.class, "COPY_MULTI_ITEMS_CONFLICT_STOP_OPERATION_DESC");
      } else if (DocumentManager.CopyNameConflictResolution.ResolveDuplicates.equals(method)) {
        m_ConflictResolutionDescription =
            LocalizationUtils.formatMessage(DocumentsBundle.class, "COPY_MULTI_ITEMS_CONFLICT_RENAME_COPY_DESC");
      } else if (DocumentManager.CopyNameConflictResolution.OverrideDuplicates.equals(method)) {
        m_ConflictResolutionDescription =
            LocalizationUtils.formatMessage(DocumentsBundle.class,
                                            "COPY_MULTI_ITEMS_CONFLICT_REPLACE_EXISTING_DOC_DESC");
      } else if (DocumentManager.CopyNameConflictResolution.ReviseDuplicates.equals(method)) {
        m_ConflictResolutionDescription =
            LocalizationUtils.formatMessage(DocumentsBundle.class,
                                            "COPY_MULTI_ITEMS_CONFLICT_REVISE_EXISTING_DOC_DESC");
      }
    }
  }

  // Searches the component subtree for the stamped component with the given id; when found, resets its
  // stamp state, deselects all renditions and refreshes it.
  private boolean resetAddToRenditionPopup(String stampedCompId, UIComponent comp) {
    // Depth-first search from the popup for the first collection with the given id. A match resets
    // its stamp state, clears every rendition's selection and re-renders it, and returning true
    // ends the search.
    if (stampedCompId.equals(comp.getId()) && (comp instanceof UIXCollection)) {
      UIXCollection stampedComp = (UIXCollection)comp;
      stampedComp.resetStampState();
      for (DocInfoBean.SelectableRendition selRend : m_Renditions) {
        selRend.setSelected(false);
      }
      AdfFacesContext.getCurrentInstance().addPartialTarget(comp);
      return true;
    }
    if (comp.getChildCount() > 0) {
      List<UIComponent> children = comp.getChildren();
      for (UIComponent childComp : children) {
        if (resetAddToRenditionPopup(stampedCompId, childComp)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * This method determines whether or not we are in search mode by calling {@code getDocumentQuery()} on the
   * {@link SearchBarBean}; search mode means the {@code Mode} is equal to {@code SEARCH_DESCENDANTS}.
   * @return a {@code boolean} value indicating whether or not we are in "search mode."
   */
  private static boolean isSearchMode() {
    // Reads the search bar's current query. Only SEARCH_DESCENDANTS counts as search mode, and
    // callers skip tree refreshes then.
    SearchBean searchBean = SearchBean.getCurrentInstance();
    SearchBarBean searchBarBean = searchBean.getSearchBarBean();
    DocumentQuery docQuery = searchBarBean.getDocumentQuery();
    boolean retVal;
    if (DocumentQuery.Mode.SEARCH_DESCENDANTS.equals(docQuery.getMode())) {
      retVal = true;
    } else {
      retVal = false;
    }
    return retVal;
  }

  public String getTrashDeleteMultiConfirmMessage() {
    return m_TrashDeleteMultiConfirmMessage;
  }

  public String getTrashDeleteDocumentsConfirmMessage() {
    return m_TrashDeleteDocumentsConfirmMessage;
  }
}
