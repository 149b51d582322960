/*
 * Lets a view-scoped JSF bean restore or permanently delete trashed documents, shortcuts, folders
 * and libraries, restore or delete single trashed revisions of one document, and empty the whole
 * trash. Action handlers read the action flag and selection mode from attributes on the clicked
 * component. They then gather the chosen items from DocumentsBean or from the bean's own list of
 * selectable revisions. Restore calls FolderManager or DocumentManager at once, while delete only
 * fills popup texts and shows a confirmation popup whose dialog listener later acts on the
 * selection kept in the bean's fields, so the handler must run before its listener. After each
 * change MainBean is told to rerun its query and update the page, and the revisions dialog gets
 * partial-page refreshes of its components.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;

import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.event.PopupCanceledEvent;
import oracle.wcc.adf.model.AbstractItem;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.Library;
import oracle.wcc.adf.model.Link;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.message.WccOutcomeMessage;
import oracle.wcc.adf.vc.resource.DocInfoBundle;
import oracle.wcc.adf.vc.resource.DocumentsBundle;
import oracle.wcc.adf.vc.resource.FoldersBundle;
import oracle.wcc.adf.vc.resource.LibrariesBundle;
import oracle.wcc.adf.vc.resource.MainBundle;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;

/**
 * Registered under the EL name wccTrashSupportBean, which getCurrentInstance resolves; view scope
 * keeps the selection and popup texts alive between the handler that opens a confirmation popup
 * and the dialog listener that acts on it in a later request.
 */
@ManagedBean(name = "wccTrashSupportBean")
@ViewScoped
public class TrashSupportBean
  implements Serializable
{
  /**
   * One logger shared by all instances, used for constructor tracing and for logging the error
   * number seen during a delete from trash.
   */
  private final static WccLogger s_Logger = WccLogger.getLogger();

  /**
   * Looks the bean up through its EL name, so JSF creates it on first use in the view; a missing
   * bean surfaces as NullPointerException rather than a null return, so callers need no null
   * check.
   */
  public static TrashSupportBean getCurrentInstance()
  {
    TrashSupportBean trashSupportBean = (TrashSupportBean)JsfUtils.resolveExpression("#{wccTrashSupportBean}");
    if (trashSupportBean == null)
    {
      throw new NullPointerException("Could not find a TrashSupportBean");
    }

    return trashSupportBean;
  }


  /**
   * Set true only while clearAllTrashContents runs emptyTrash and reset in its finally block; both
   * the item handler and the revision handler throw IllegalArgumentException while it is set.
   * Being transient, it comes back false if the view scope is serialized and restored.
   */
  private transient boolean m_IsBusyState = false; // Lock out concurrent ops

  /**
   * Items the pending delete or restore acts on, in the order built by
   * deleteOrRestoreFromTrashHandler; deleteFromTrashPopupAction reads it again after confirmation
   * and clears it there.
   */
  private List<AbstractItem> m_SelectedTrashItems;
  /**
   * Mode recorded when m_SelectedTrashItems was built; it decides which message set
   * prepareDeleteFromTrashMessages and prepareRestoreFromTrashMessages produce, and it is reset to
   * NO_SELECTION after a delete dialog closes.
   */
  private TrashItemSelections m_TrashItemSelectionMode;

  /**
   * Success text prepared together with the delete popup's texts and published only if the user
   * confirms; it also feeds the cloud-folder message when the delete ends in error 12800, 12801 or
   * 12416.
   */
  private String m_DeleteFromTrashOutComeMsg;
  /**
   * Popup texts read through the getPopup getters; each show method sets them just before showing
   * its popup, and the revision delete listener clears the title and confirm text after a
   * confirmed dialog.
   */
  private String m_DeleteFromTrashDlgTitle;
  private String m_PopupDetailMsg;
  private String m_PopupInfoMsg;
  private String m_PopupConfirmMsg;
  /**
   * Revisions of one trashed document offered for selection in the revisions popup;
   * refreshTrashedRevisionsList rebuilds it from DocumentManager, and the revision handlers scan
   * it for selected entries.
   */
  private ArrayList<TrashSelectableRevItem>m_SelectableTrashRevList = null;
  /**
   * Owner link of the document whose trashed revisions are listed; revisionsInTrash sets it, every
   * revision restore or delete reuses it to reload the list, and cancelling the revisions popup
   * clears it.
   */
  private Link m_ChosenTrashedDocRevsOwnerLink = null;

  /**
   * TrashSupportBean constructor.
   */
  public TrashSupportBean()
  {
    s_Logger.log(Level.FINE, "constructor", new Object[]{});
    // Both lists start empty rather than null, so handlers can clear and iterate them before any
    // selection exists.
    m_SelectedTrashItems = new ArrayList<AbstractItem>();
    m_SelectableTrashRevList = new ArrayList<TrashSelectableRevItem>();
  }

  /**
   * Token getters expose the enum constants to EL; because toString returns the short text, a page
   * can use them for the attribute keys and selection-mode values the handlers read.
   */
  public TrashItemSelections getTrashMultiSelectToken()
  {
    return TrashItemSelections.MULTI_SELECT;
  }

  public TrashItemSelections getTrashSingleSelectToken()
  {
    return TrashItemSelections.SINGLE_SELECT;
  }
  public TrashItemSelections getTrashSingleSelectDrsToken()
   {
     return TrashItemSelections.SINGLE_SELECT_DOCUMENT_REVISION_SHORTCUT;
   }
 
   public TrashItemSelections getTrashSingleSelectLfsToken()
   {
     return TrashItemSelections.SINGLE_SELECT_LIBRARY_FOLDER_SHORTCUT;
   }

  public TrashItemSelections getTrashNoSelection()
  {
    return TrashItemSelections.NO_SELECTION;
  }

  public TrashItemSelections getTrashSelectionMode()
  {
    return TrashItemSelections.SELECTION_MODE;
  }

  /**
   * Action-name getters expose the keys of the string attributes that mark a button as delete or
   * restore; handlers parse them with Boolean.parseBoolean, so a missing attribute or any value
   * other than true (ignoring case) counts as false.
   */
  public TrashItemSelections getDeleteFromTrashActionName()
  {
    return TrashItemSelections.PERMANENT_DELETE_FROM_TRASH;
  }
  public TrashItemSelections getRestoreFromTrashActionName()
  {
    return TrashItemSelections.RESTORE_FROM_TRASH;
  }

  public TrashItemSelections getDeleteRevisionsFromTrashActionName()
  {
    return TrashItemSelections.PERMANENT_DELETE_REVISIONS_FROM_TRASH;
  }

  public TrashItemSelections getRestoreRevisionsFromTrashActionName()
  {
    return TrashItemSelections.RESTORE_REVISIONS_FROM_TRASH;
  }

  public String getPopupDialogTitle()
  {
    return m_DeleteFromTrashDlgTitle;
  }

  public String getPopupDetailMsg()
  {
    return m_PopupDetailMsg;
  }

  public String getPopupInfoMsg()
  {
    return m_PopupInfoMsg;
  }

  public String getPopupConfirmMsg()
  {
    return m_PopupConfirmMsg;
  }

  /**
   * Stores the given list itself, not a copy; the handlers iterate whatever list is set here
   * without a null check, so callers should pass a non-null list.
   */
  public void setTrashedRevisionItems(ArrayList<TrashSelectableRevItem> selTrashRevList)
   {
     m_SelectableTrashRevList = selTrashRevList;
   }

  public ArrayList<TrashSelectableRevItem>getTrashedRevisionItems()
  {
    return m_SelectableTrashRevList;
  }


  /**
   * Each constant carries a short text used as a component attribute key and, for the selection
   * constants, as a value of the selectionMode attribute; toString returns that text so EL output
   * and the handlers' string comparisons agree.
   */
  public enum TrashItemSelections
  {
    MULTI_SELECT("multSel"),
    SINGLE_SELECT("snglSel"),
    SINGLE_SELECT_DOCUMENT_REVISION_SHORTCUT("snglSelDrs"),
    SINGLE_SELECT_LIBRARY_FOLDER_SHORTCUT("snglSelLfs"),
    NO_SELECTION("noSel"),
    SELECTION_MODE("selectionMode"),
    PERMANENT_DELETE_FROM_TRASH("permDelFromTrash"),
    RESTORE_FROM_TRASH("restFromTrash"),
    PERMANENT_DELETE_REVISIONS_FROM_TRASH("permDelRevsFromTrash"),
    RESTORE_REVISIONS_FROM_TRASH("restRevsFromTrash");

    private final String m_Text;

    TrashItemSelections(final String text)
    {
      m_Text = text;
    }

    public String getText()
    {
      return m_Text;
    }

    @Override
    public String toString()
    {
      return m_Text;
    }

  }

  /**
   * Both count getters return the list size, or 0 when the list is null or empty; with three
   * loaded revisions each returns 3.
   */
  public int getTotalTrashedRevisionsAvailable()
  {
    return (m_SelectableTrashRevList !=null && !m_SelectableTrashRevList.isEmpty() 
            ? m_SelectableTrashRevList.size() : 0);
  }

  public int getTrashedRevisionItemsCount()
  {
    return (m_SelectableTrashRevList !=null && !m_SelectableTrashRevList.isEmpty() 
            ? m_SelectableTrashRevList.size() : 0);
  }

  /**
   * Stops at the first selected entry, so the count never exceeds 1 and the result is true exactly
   * when some entry is selected; an empty list yields false.
   */
  public boolean isAtleastOneRevisionSelected()
  {
    TrashSelectableRevItem revItem = null;
    int selectCount = 0;
    Iterator iter = m_SelectableTrashRevList.iterator();
    while( iter.hasNext())
    {
      revItem = (TrashSelectableRevItem)iter.next();
      if (revItem.isSelected())
      {
        ++selectCount;
        break;
      }
    }
    
    return (selectCount > 0? true : false);
  }

  /**
   * Empties the trash once the user confirms the dialog.
   *
   * @param dialogEvent
   */
  public void clearAllTrashContents(DialogEvent dialogEvent)
  {
    // The component is assigned inside the try and later passed to MainBean.updateMainPage
    // whatever the outcome of emptyTrash.
    UIComponent component = null;

    // Only a yes outcome does anything; any other outcome leaves the trash and the page untouched.
    if (DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome()))
    {
      try
      {
        // Raised before the emptyTrash call so the item and revision handlers refuse to start
        // while it runs; the finally block lowers it even when emptyTrash throws.
        m_IsBusyState = true;
        component = dialogEvent.getComponent();

        FolderManager folderManager = FolderManager.getInstance();
        folderManager.emptyTrash();

        MessageUtils.addWccSuccessMessage(MainBundle.class, "EMPTY_TRASH_SUCCESS_MSG",
                                          new Object[]{});
      }
      catch (Exception e)
      {
        // Only exceptions that WccExceptionHandler maps to a user error produce a message here;
        // when it returns null no message is added, and the page is still refreshed below.
        WccException userError = WccExceptionHandler.getUserError(e);
        if (userError != null)
        {
          // Error number 11420 is reported as information with the EMPTY_TRASH_TIMEOUT_MSG text,
          // not as an error.
          if (userError.getErrorNumber() == 11420)
          {
            MessageUtils.addWccInformationMessage(MainBundle.class,
                                                  "EMPTY_TRASH_TIMEOUT_MSG",
                                                  new Object[]{});
          }
          else if ((userError.getErrorNumber() == 12800) || (userError.getErrorNumber() == 12801) ||
                  (userError.getErrorNumber() == 12416))
          {
            // Error numbers 12800, 12801 and 12416 still end in a success message, the variant
            // keyed EMPTY_TRASH_SUCCESS_CLOUD_FOLDER_NO_ACCESS_MSG.
            MessageUtils.addWccSuccessMessage(MainBundle.class,
                                              "EMPTY_TRASH_SUCCESS_CLOUD_FOLDER_NO_ACCESS_MSG",
                                              new Object[]{});
          }
          else
          {
            // Any other user error shows the generic empty-trash error together with the details
            // carried by userError.
            String errorMsg =
                    LocalizationUtils.formatMessage(MainBundle.class,
                                                    "EMPTY_TRASH_ERROR_MSG",
                                                    new Object[]{});
            MessageUtils.addWccErrorMessage(errorMsg, userError);
          }
        }
      }
      finally
      {
        m_IsBusyState = false;
      }

      // Runs after the try whether or not emptyTrash succeeded, so the popup and the main page are
      // refreshed after every confirmed attempt.
      JsfUtils.refreshPopup(dialogEvent);

      MainBean mainBean = MainBean.getCurrentInstance();
      // The rerun flag is set before updateMainPage; the same pair of calls follows every trash
      // change in this bean.
      mainBean.setRerunQuery();
      mainBean.updateMainPage(component);
    }
  }

/**
   * Handles permanently deleting or restoring revisions that are in the trash folder.
   * 
   * @param actionEvent
   */
  public void deleteOrRestoreRevisionsFromTrashHandler(ActionEvent actionEvent)
  {
   // Number of revisions DocumentManager reports as restored; 0 or an exception means no success
   // message.
   int processedRevCnt = 0;
    boolean isDeleteTrashedRevAction = false;
    boolean isRestoreTrashedRevAction = false;
    Revision firstRev = null;

    // Refused while clearAllTrashContents is emptying the trash.
    if (m_IsBusyState)
    {
      throw new IllegalArgumentException("Operation not allowed in between ongoing "
                                         + " Empty Trash operation");
    }

    UIComponent component = (UIComponent) actionEvent.getSource();
    // The button declares its action through a string attribute keyed by the enum text; the
    // restore attribute is only consulted when the delete attribute is not true, so delete wins if
    // both are set.
    isDeleteTrashedRevAction =
        Boolean.parseBoolean((String) component.getAttributes().get(TrashItemSelections.PERMANENT_DELETE_REVISIONS_FROM_TRASH.getText()));

    if (!isDeleteTrashedRevAction)
    {

      isRestoreTrashedRevAction =
          Boolean.parseBoolean((String) component.getAttributes().get(TrashItemSelections.RESTORE_REVISIONS_FROM_TRASH.getText()));

    }
    
    // A button with neither attribute set to true is rejected before any selection is read.
    if (!isDeleteTrashedRevAction && !isRestoreTrashedRevAction)
    {
      throw new IllegalArgumentException("Invalid action on trashed revision!");
    }
    // Selected revisions are collected in list order; firstRev keeps the first one for the label
    // used in single-revision texts.
    List<Revision> trashedRevsSelList = new ArrayList<Revision>();
    TrashSelectableRevItem selItem = null;
    
    // Get the list of all selected revisions
    Iterator iter = m_SelectableTrashRevList.iterator();
    while (iter.hasNext())
    {
      selItem =  (TrashSelectableRevItem) iter.next();
      if (selItem.isSelected())
      {
        trashedRevsSelList.add(selItem.getRevision());
        if (firstRev == null)
        {
          firstRev = selItem.getRevision();
        }
      }
    }

    // Assumes at least one revision is selected; this is checked only when assertions are enabled.
    assert !(trashedRevsSelList.isEmpty());

    // Revision messages are attached to the client id of component it171, looked up from the
    // clicked button's parents, rather than added through MessageUtils like the page-wide trash
    // messages.
    UIComponent hiddenTxt = JsfUtils.findComponentViaParent(component, "it171");
    assert (hiddenTxt != null);
    String messagesClientId = hiddenTxt.getClientId();


    if (isDeleteTrashedRevAction)
    {
      String dlgTitle = null;
      String confirmMsg = null;

      // One selected revision is named by its label in the title; several use the count, so 3
      // selected revisions give DELETE_REVISIONS_TITLE with argument 3.
      if (trashedRevsSelList.size() == 1)
      {
        dlgTitle = LocalizationUtils.formatMessage(DocInfoBundle.class, "DELETE_REVISION_TITLE",
                                                   new Object[]{firstRev.getDRevLabel()});
        confirmMsg = LocalizationUtils.formatMessage(DocInfoBundle.class,
                                                     "DELETE_REVISION_CONFIRM_MESSAGE",
                                                     new Object[]{});

      }
      else
      {
        dlgTitle = LocalizationUtils.formatMessage(DocInfoBundle.class, "DELETE_REVISIONS_TITLE",
                                                   new Object[]{trashedRevsSelList.size()});
        confirmMsg = LocalizationUtils.formatMessage(DocInfoBundle.class,
                                                     "DELETE_REVISIONS_CONFIRM_MESSAGE",
                                                     new Object[]{});
      }
      
      // Deleting only opens confirmation popup delRevFtP2; the revisions are removed later in
      // deleteRevisionsFromTrashPopupAction, which re-reads the selection flags from
      // m_SelectableTrashRevList instead of using trashedRevsSelList.
      showDeleteRevisionFromTrashPopupAction("delRevFtP2", dlgTitle, confirmMsg, component);

    } // Delete revision from trash
    else if (isRestoreTrashedRevAction)
    {

      try
      {
        // Initiate restore operation
        processedRevCnt =
            DocumentManager.getInstance().restoreRevisionsFromTrash(trashedRevsSelList);

        // A count of 1 names the first selected revision by its label; a larger count is reported
        // as the number returned by the manager rather than the number selected.
        if (processedRevCnt > 0)
        {
          if (processedRevCnt == 1)
          {
            JsfUtils.addFacesSuccessMessageForComponent(messagesClientId, DocumentsBundle.class,
                                                        "TRASH_SINGLE_REVISION_RESTORE_SUCCESS",
                                                        new Object[]{firstRev.getDRevLabel()});
          }
          else
          {
            
            JsfUtils.addFacesSuccessMessageForComponent(messagesClientId, DocumentsBundle.class,
                                                        "TRASH_MULTI_REVISION_RESTORE_SUCCESS",
                                                        new Object[]{processedRevCnt});
          }
        
          // Restored revisions leave the trash, so the list is rebuilt in full from the remembered
          // owner link instead of removing entries one by one.
          if (trashedRevsSelList != null && !trashedRevsSelList.isEmpty())
          {
            DocumentsBean docsBean = DocumentsBean.getCurrentInstance();
            assert (docsBean !=null);
            Revision rev = trashedRevsSelList.get(0);
            assert (rev != null);
            refreshTrashedRevisionsList(true, m_ChosenTrashedDocRevsOwnerLink, null);
          }

        } // non-zero trashed revisions restored
        else
        {
            // A zero count without an exception is reported with the generic restore error on
            // it171.
            JsfUtils.addFacesErrorMessageForComponent(messagesClientId, MainBundle.class, "RESTORE_FROM_TRASH_ERROR_MSG",
                                                      new Object[]{});

        }

      }
      catch (Exception e)
      {
        // As elsewhere, only a mapped user error yields a message; the refreshes below still run.
        WccException userError = WccExceptionHandler.getUserError(e);
        if (userError != null)
        {

            JsfUtils.addFacesErrorMessageForComponent(messagesClientId, MainBundle.class, "RESTORE_FROM_TRASH_ERROR_MSG", 
                        new Object[]{});
        }
      }


      // Rerun the query and refresh the main page
      MainBean mainBean = MainBean.getCurrentInstance();
      // The main listing and the revisions dialog are refreshed after every restore attempt,
      // successful or not.
      mainBean.setRerunQuery();
      mainBean.updateMainPage(actionEvent.getComponent());


      refreshTrashedRevsChanges(component);
    } // restore revision from trash

  }

  /**
   * Prepares a delete or restore of trashed items. The button's attributes give the action and a
   * selection mode: a single-select mode finds one item among DocumentsBean.getItems() by the
   * fileGUID or folderGUID attribute, while MULTI_SELECT takes DocumentsBean.getSelectedItems().
   * Restore happens at once through FolderManager; delete only fills the popup texts and the
   * outcome message and shows popup delFtP1, leaving m_SelectedTrashItems and
   * m_TrashItemSelectionMode for deleteFromTrashPopupAction.
   */
  public void deleteOrRestoreFromTrashHandler(ActionEvent actionEvent)
  {
    boolean isDeleteAction = false;
    boolean isRestoreAction = false;
    // Multi-selected items are sorted into these four buckets so they can be appended to
    // m_SelectedTrashItems in a fixed order.
    List<AbstractItem> shortcuts = new ArrayList<AbstractItem>();
    List<AbstractItem> docOwnerLinks = new ArrayList<AbstractItem>();
    List<AbstractItem> folders = new ArrayList<AbstractItem>();
    List<AbstractItem> libraries = new ArrayList<AbstractItem>();

    if (m_IsBusyState)
    {
      throw new IllegalArgumentException("Operation not allowed in between ongoing "
                                         + " Empty Trash operation");
    }

    UIComponent component = (UIComponent) actionEvent.getSource();
    // As in the revision handler, restore is only checked when the delete attribute is not true.
    isDeleteAction =
        Boolean.parseBoolean((String) component.getAttributes().get(TrashItemSelections.PERMANENT_DELETE_FROM_TRASH.getText()));

    if (!isDeleteAction)
    {

      isRestoreAction =
          Boolean.parseBoolean((String) component.getAttributes().get(TrashItemSelections.RESTORE_FROM_TRASH.getText()));

    }


    String isSingleSelect =
      (String) component.getAttributes().get(TrashItemSelections.SINGLE_SELECT.getText());

    String selectionMode =
      (String) component.getAttributes().get(TrashItemSelections.SELECTION_MODE.getText());

    // The assertions state the preconditions: one of the two actions is set and selectionMode is
    // non-empty.
    assert (isDeleteAction || isRestoreAction);
    assert (!StringUtils.isNullOrEmpty(selectionMode));

    // Each call starts from an empty selection and NO_SELECTION, discarding whatever an earlier
    // unconfirmed delete left behind.
    m_SelectedTrashItems.clear();
    m_TrashItemSelectionMode = TrashItemSelections.NO_SELECTION;

    DocumentsBean docsBean = DocumentsBean.getCurrentInstance();
    assert (docsBean != null);

    if (!selectionMode.equals(TrashItemSelections.MULTI_SELECT.getText()))
    {
      // Single-select searches all listed items, not only the checked ones, because the item is
      // identified by the GUID on the clicked component.
      List<DocumentsBean.Item> allSelectedItems = docsBean.getItems();

      if (selectionMode.equals(TrashItemSelections.SINGLE_SELECT_DOCUMENT_REVISION_SHORTCUT.getText()))
      {

        // The first Link whose file GUID equals the attribute is taken; if none matches, the
        // selection stays empty and the mode stays NO_SELECTION.
        String guid = (String) component.getAttributes().get("fileGUID");
        assert guid != null;

        Iterator iterator = allSelectedItems.iterator();
        while (iterator.hasNext())
        {
          DocumentsBean.Item item = (DocumentsBean.Item) iterator.next();
          AbstractItem absItem = item.getAbstractItem();
          if (absItem instanceof Link)
          {
            Link link = (Link) item.getAbstractItem();
            if (guid.equals(link.getFFileGUID()))
            {
              m_SelectedTrashItems.add(link);
              m_TrashItemSelectionMode = TrashItemSelections.SINGLE_SELECT_DOCUMENT_REVISION_SHORTCUT;
              break;
            }
          }
        }

      }
      else if (selectionMode.equals(TrashItemSelections.SINGLE_SELECT_LIBRARY_FOLDER_SHORTCUT.getText()))
     {
        // Folders and libraries are both matched by folder GUID through the Folder type; the first
        // match wins, and no match leaves NO_SELECTION.
        String guid = (String) component.getAttributes().get("folderGUID");
        Iterator iterator = allSelectedItems.iterator();
        while (iterator.hasNext())
        {
          DocumentsBean.Item item = (DocumentsBean.Item) iterator.next();
          AbstractItem absItem = item.getAbstractItem();
          if ((absItem instanceof Folder)
            || (absItem instanceof Library))
          {
            Folder folder = (Folder) item.getAbstractItem();
            if (guid.equals(folder.getFFolderGUID()))
            {
              m_SelectedTrashItems.add(folder);
              m_TrashItemSelectionMode = TrashItemSelections.SINGLE_SELECT_LIBRARY_FOLDER_SHORTCUT;
              break;
            }
          }
        }
      }
      else
      {
        // Any other selectionMode text, including the plain SINGLE_SELECT text, is rejected here.
        throw new IllegalArgumentException("Invalid parameter for delete from trash");
      }
    }
    else
    {
      // Links split into shortcuts and document owner links by isShortcut; a folder counts as a
      // library when isLibrary is true or the object is a Library; anything else goes straight
      // into m_SelectedTrashItems.
      List<AbstractItem> selectedItems = docsBean.getSelectedItems();
      for (AbstractItem item : selectedItems)
      {
        if (item instanceof Link)
        {
          Link link = (Link) item;
          if (link.isShortcut())
          {
            shortcuts.add(item);
          }
          else
          {
            docOwnerLinks.add(item);
          }
        }
        else if ((item instanceof Folder)
          || (item instanceof Library))
        {
          Folder folder = (Folder) item;
          if( folder.isLibrary()
            || (folder instanceof Library))
          {
            libraries.add(folder);
          }
          else
          {
            folders.add(folder);
          }
          
        }
        else
        {
          m_SelectedTrashItems.add(item);
        }
      }

      m_TrashItemSelectionMode = TrashItemSelections.MULTI_SELECT;
    }


    // At this point m_SelectedTrashItems holds only multi-selected items that fell into none of
    // the buckets, so the size test and the type checks below look at that one item alone.
    if ((m_TrashItemSelectionMode == TrashItemSelections.MULTI_SELECT)
      && (m_SelectedTrashItems.size() == 1))
    {
      // A 'MULTI SELECT' item has only a single selected item
      // Set the type of the trash item accordingly

      AbstractItem absItem = m_SelectedTrashItems.get(0);
      if (absItem instanceof Link)
      {
        // Reset mode
        m_TrashItemSelectionMode = TrashItemSelections.SINGLE_SELECT_DOCUMENT_REVISION_SHORTCUT;
      }
      else if ((absItem instanceof Library)
              || (absItem instanceof Folder))
      {
        // Set the right mode
        m_TrashItemSelectionMode = TrashItemSelections.SINGLE_SELECT_LIBRARY_FOLDER_SHORTCUT;
      }
    }

    // Ensure internal validity characteristics of the trash item

    assert ((m_TrashItemSelectionMode != TrashItemSelections.NO_SELECTION)
            || (m_SelectedTrashItems.isEmpty()
              && (shortcuts.isEmpty()
                || docOwnerLinks.isEmpty()
                && folders.isEmpty()
                && libraries.isEmpty())));

    // Each addAll inserts at the current size, which is an append in both branches of the ternary;
    // the result is ordered other items, shortcuts, document links, folders, libraries. For a
    // selection of folder F, shortcut S and document D the list becomes [S, D, F].
    m_SelectedTrashItems.addAll(m_SelectedTrashItems.isEmpty() ? 0 : m_SelectedTrashItems.size(), shortcuts);
    m_SelectedTrashItems.addAll(m_SelectedTrashItems.isEmpty() ? 0 : m_SelectedTrashItems.size(), docOwnerLinks);
    m_SelectedTrashItems.addAll(m_SelectedTrashItems.isEmpty() ? 0 : m_SelectedTrashItems.size(), folders);
    m_SelectedTrashItems.addAll(m_SelectedTrashItems.isEmpty() ? 0 : m_SelectedTrashItems.size(), libraries);

    assert ((m_TrashItemSelectionMode != TrashItemSelections.NO_SELECTION)
            || m_SelectedTrashItems.isEmpty());

    if (isDeleteAction)
    {

      // Indexes 0 to 2 hold the detail, info and confirm texts for the popup; index 3 holds the
      // success text, kept until the user confirms.
      String[] messages =
        prepareDeleteFromTrashMessages(m_TrashItemSelectionMode, m_SelectedTrashItems);
      assert ((messages != null)
              && (messages[0] != null)
              && (messages[1] != null)
              && (messages[2] != null)
              && (messages[3] != null));

      // Popup delFtP1 is looked up from the clicked component's parents; the actual delete waits
      // for deleteFromTrashPopupAction.
      showDeleteFromTrashPopup("delFtP1", "ph3", messages[0], messages[1], messages[2], component);
      
      m_DeleteFromTrashOutComeMsg = messages[3];
    }
    else if (isRestoreAction)
    {

      try
      {
        // Reverse the order of the selected items before restoring
        Collections.reverse(m_SelectedTrashItems);
        // Initiate restore from trash operation
        FolderManager folderManager = FolderManager.getInstance();
        // Because of the reversal, libraries are passed first and loose items last, so for [S, D,
        // F] the manager receives [F, D, S]; the reversed list also stays in the field and feeds
        // the restore messages.
        folderManager.restoreFromTrash(m_SelectedTrashItems);

        // Set success message
        prepareRestoreFromTrashMessages(m_TrashItemSelectionMode, m_SelectedTrashItems
                                      );


      }
      catch (Exception exp)
      {
        // Error number 11420 gives the restore timeout information message; any other user error
        // shows the generic restore error with its details.
        WccException userError = WccExceptionHandler.getUserError(exp);
        if (userError != null)
        {
          String errorMsg = null;

          if (userError.getErrorNumber() == 11420)
          {
            MessageUtils.addWccInformationMessage(MainBundle.class, 
                                                  "RESTORE_FROM_TRASH_TIMEOUT_MSG",
                                                  new Object[]{});
          }
          else
          {
            errorMsg =
                  LocalizationUtils.formatMessage(MainBundle.class, "RESTORE_FROM_TRASH_ERROR_MSG",
                                                  new Object[]{});


            MessageUtils.addWccErrorMessage(errorMsg, userError);
            
          }
        }
      }

      // Rerun the query and refresh the main page
      MainBean mainBean = MainBean.getCurrentInstance();
      // Rerun and refresh follow every restore attempt; the selection fields keep the restored
      // items until the next handler call clears them.
      mainBean.setRerunQuery();
      mainBean.updateMainPage(actionEvent.getComponent());
    }


  }
   
    /**
     * Dialog listener for popup delFtP1. On yes it deletes m_SelectedTrashItems through
     * FolderManager and posts the stored outcome text through GlobalMessageBean; on every outcome
     * it then clears the outcome text, selection and mode, so a later dialog cannot act on an old
     * selection.
     */
    public void deleteFromTrashPopupAction(DialogEvent dialogEvent)
    {
      int deletedItemCount = 0;
      UIComponent component = null;
    
      if (DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome()))
      {
        try
        {
          component = dialogEvent.getComponent();

          // Initiate delete from trash operation
          FolderManager folderManager = FolderManager.getInstance();
          deletedItemCount = folderManager.deleteFromTrash(m_SelectedTrashItems);

          // The success message reuses the text prepared with the popup, such as the multi-select
          // text built with the item count.
          WccOutcomeMessage message =
            new WccOutcomeMessage(WccOutcomeMessage.MessageType.SUCCESS,
                                  m_DeleteFromTrashOutComeMsg);
          GlobalMessageBean gmb = GlobalMessageBean.getCurrentInstance();
          assert (gmb != null);
          gmb.setMessage(message);

        }
        catch (Exception e)
        {
          WccException userError = WccExceptionHandler.getUserError(e);
          if (userError != null)
          {
            // Logs the error number at FINEST before choosing which message to show.
            s_Logger.log(Level.FINEST, "error number = " + userError.getErrorNumber(), new Object[]{});
            if (userError.getErrorNumber() == 11420)
            {
              MessageUtils.addWccInformationMessage(MainBundle.class,
                                                    "DELETE_FROM_TRASH_TIMEOUT_MSG",
                                                    new Object[]{});
            }
            else if ((userError.getErrorNumber() == 12800) || (userError.getErrorNumber() == 12801) ||
                    (userError.getErrorNumber() == 12416))
            {
                // A null list counts as 2 and so picks the multi-item wording, while a single item
                // picks the single wording; either is combined with the prepared outcome text into
                // one success message.
                int numDeleteItems = (m_SelectedTrashItems == null ? 2 : m_SelectedTrashItems.size());
                String deleteCloudFolderNoAccessMsg = "";
                if (numDeleteItems > 1)
                {
                    deleteCloudFolderNoAccessMsg = 
                    LocalizationUtils.formatMessage(
                      FoldersBundle.class, "DELETE_TRASHED_MULTI_CLOUD_FOLDER_NO_ACCESS_MSG", new Object[]{});
                }   
                else
                {
                    deleteCloudFolderNoAccessMsg = 
                    LocalizationUtils.formatMessage(
                      FoldersBundle.class, "DELETE_TRASHED_SINGLE_CLOUD_FOLDER_NO_ACCESS_MSG", new Object[]{});
                }
                
                MessageUtils.addWccSuccessMessage(           
                    FoldersBundle.class, "DELETE_TRASHED_CLOUD_FOLDER_DETAIL_MSG", 
                    new Object[]{m_DeleteFromTrashOutComeMsg, deleteCloudFolderNoAccessMsg});
            }
            else
            {
              String errorMsg =
                      LocalizationUtils.formatMessage(MainBundle.class,
                                                      "DELETE_FROM_TRASH_ERROR_MSG",
                                                      new Object[]{});
              MessageUtils.addWccErrorMessage(errorMsg, userError);
            
            }
           }
        }
        // Only a yes outcome reaches this refresh, and it runs after success or failure alike.
        JsfUtils.refreshPopup(dialogEvent);

        // Rerun the query and refresh the main page
        MainBean mainBean = MainBean.getCurrentInstance();
        mainBean.setRerunQuery();
        mainBean.updateMainPage(component);
      }

      // This reset happens for every outcome, including No or a closed dialog.
      m_DeleteFromTrashOutComeMsg = null;
      m_TrashItemSelectionMode = TrashItemSelections.NO_SELECTION;
      m_SelectedTrashItems.clear();

    }

  /**
   * Dialog listener for popup delRevFtP2. On yes it collects the revisions still flagged in
   * m_SelectableTrashRevList, deletes them through DocumentManager, attaches the result to
   * component it171, reloads the list from the remembered owner link and refreshes the revisions
   * dialog.
   */
  public void deleteRevisionsFromTrashPopupAction(DialogEvent dialogEvent)
  {
    int deletedItemCount = 0;
    Revision firstSelRev = null;
    UIComponent component = null;
  
    if (DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome()))
    {
      component = dialogEvent.getComponent();
      UIComponent hiddenTxt = JsfUtils.findComponentViaParent(component, "it171");
      assert (hiddenTxt != null);
      String messagesClientId = hiddenTxt.getClientId();

      try
      {
        // The selection is re-read here from the list's flags, so it reflects the state at the
        // time of confirmation.
        List<Revision> trashedRevsSelList = new ArrayList<Revision>();
        TrashSelectableRevItem selItem = null;
    
        // Get the list of selected revisions to delete
        Iterator iter = m_SelectableTrashRevList.iterator();
        while (iter.hasNext())
        {
          selItem =  (TrashSelectableRevItem) iter.next();
          if (selItem.isSelected())
          {
            trashedRevsSelList.add(selItem.getRevision());
            if (firstSelRev == null)
            {
              firstSelRev = selItem.getRevision();
            }
          }
        }


        // Initiate delete trashed revisions operation
        deletedItemCount =
            DocumentManager.getInstance().deleteRevisionsFromTrash(trashedRevsSelList);

        // One deleted revision is named by its label; more are reported by the returned count.
        if (deletedItemCount > 0)
        {
          if (deletedItemCount == 1)
          {

            JsfUtils.addFacesSuccessMessageForComponent(messagesClientId, DocumentsBundle.class,
                                                        "TRASHED_SINGLE_REVISION_DELETE_SUCCESS",
                                                        new Object[]{firstSelRev.getDRevLabel()});
          }
          else
          {

            JsfUtils.addFacesSuccessMessageForComponent(messagesClientId, DocumentsBundle.class,
                                                        "TRASHED_MULTI_REVISION_DELETE_SUCCESS_MSG",
                                                        new Object[]{deletedItemCount});

          }
          
          DocumentsBean docsBean = DocumentsBean.getCurrentInstance();
          assert (docsBean != null);

          Revision rev = trashedRevsSelList.get(0);
          assert (rev !=null);
          // A full reload from the owner link drops the deleted revisions from the list and
          // rebuilds every entry.
          refreshTrashedRevisionsList(true, m_ChosenTrashedDocRevsOwnerLink, null);

        } // non-zero trashed revisions deleted
        else
        {
            JsfUtils.addFacesErrorMessageForComponent(messagesClientId, MainBundle.class, "DELETE_FROM_TRASH_ERROR_MSG", 
                        new Object[]{});

        }
      }
      catch (Exception e)
      {
        WccException userError = WccExceptionHandler.getUserError(e);
        if (userError != null )
        {
          // Error number 12416 adds no message; any other user error shows the generic delete
          // error on it171.
          if (!(userError.getErrorNumber() == 12416))
          {  
            JsfUtils.addFacesErrorMessageForComponent(messagesClientId, MainBundle.class, "DELETE_FROM_TRASH_ERROR_MSG", new Object[]{});
          }
        }
      }
      
      // Title and confirm text are cleared only after a yes outcome, before the popup is
      // refreshed.
      m_DeleteFromTrashDlgTitle = null;
      m_PopupConfirmMsg = null;

      JsfUtils.refreshPopup(dialogEvent);

      refreshTrashedRevsChanges(component);

    }

  }

  /**
   * Stores the three texts in the fields behind getPopupDetailMsg, getPopupInfoMsg and
   * getPopupConfirmMsg before showing the popup, so it renders the texts for the current
   * selection; the popup is found by id from the component's parents.
   */
  public void showDeleteFromTrashPopup(String popupId,
                                       String alignId,
                                       String topMsg,
                                       String midMsg,
                                       String bottMsg,
                                       UIComponent component)
  {
    assert ((popupId != null) && (component != null));
    RichPopup popup = (RichPopup) JsfUtils.findComponentViaParent(component, popupId);
    assert popup != null;
    
    m_PopupDetailMsg = topMsg;
    m_PopupInfoMsg = midMsg;
    m_PopupConfirmMsg = bottMsg;

    RichPopup.PopupHints hints = new RichPopup.PopupHints();
    popup.show(hints);

  }

  /**
   * Same pattern for the revision delete popup: the title and confirm text are stored first, then
   * the popup is shown with default hints.
   */
  public void showDeleteRevisionFromTrashPopupAction(String popupId,
                                       String dlgTitle, 
                                       String confirmMsg,
                                       UIComponent component)
  {
    assert ((popupId != null) && (component != null));
    RichPopup popup = (RichPopup) JsfUtils.findComponentViaParent(component, popupId);
    assert popup != null;
    

    m_DeleteFromTrashDlgTitle = dlgTitle;
    m_PopupConfirmMsg = confirmMsg;

    RichPopup.PopupHints hints = new RichPopup.PopupHints();
    popup.show(hints);

  }

  /**
   * Opens popup popupRevsInTrash for the revision DocumentsBean currently shows. The owner link
   * found here is remembered in m_ChosenTrashedDocRevsOwnerLink and drives every later reload of
   * the list.
   */
  public void revisionsInTrash(ActionEvent actionEvent)
  {
    DocumentsBean docsBean = DocumentsBean.getCurrentInstance();
    assert (docsBean != null);
    Revision chosenTrashedDocRevision = docsBean.getDocLink().getRevision();
    assert (chosenTrashedDocRevision != null);
    Link linkToTrashFolder = chosenTrashedDocRevision.getOwnerLink();
    // If the owner link is missing, reload the revision by its ID and take the owner link from there
    if (linkToTrashFolder == null){
       // When the loaded revision has no owner link, it is fetched again by WCC instance name and
       // dID, and the owner link is taken from that copy.
       DocumentManager documentManager = DocumentManager.getInstance();
       String wccInstanceName = chosenTrashedDocRevision.getWccInstanceName();
       chosenTrashedDocRevision =
           documentManager.findByDID(wccInstanceName, chosenTrashedDocRevision.getDID());
       linkToTrashFolder = chosenTrashedDocRevision.getOwnerLink();     
    }
    // Assumes an owner link was found and the revision is trashed.
    assert (linkToTrashFolder != null) && (chosenTrashedDocRevision.isTrashed());

    m_ChosenTrashedDocRevsOwnerLink = linkToTrashFolder;

    // A full refresh rebuilds the list from DocumentManager before the popup shows.
    refreshTrashedRevisionsList(true, m_ChosenTrashedDocRevsOwnerLink, null);

    UIComponent comp = (UIComponent) actionEvent.getSource();
    RichPopup popup =
      (RichPopup) JsfUtils.findComponentViaParent(comp, "popupRevsInTrash");

    
    popup.show(new RichPopup.PopupHints());
  }


  /**
   * Custom listener to handle the popup cancelled event.
   *
   * @param cancelEvent
   */
  public void handleRevsInTrashPopupCancelled(PopupCanceledEvent cancelEvent)
  {

    // Clearing the owner link ends the revisions session; refreshTrashedRevisionsList asserts a
    // non-null link, so the list is only reloaded after revisionsInTrash runs again.
    m_ChosenTrashedDocRevsOwnerLink = null;
    // Rebuild the main page
    MainBean mainBean = MainBean.getCurrentInstance();
    mainBean.updateMainPage(cancelEvent.getComponent());
  }


  /**
   * Closes the popup that raised the event; any failure goes to WccExceptionHandler instead of
   * propagating.
   */
  public void closePopup(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      JsfUtils.closePopup(actionEvent);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }


  /**
   * The return type of the function is array of strings of the form:
   * {top_detail_msg, mid_info_msg, bottom_confirm_msg, outcome_msg}
   *
   * @param itemSelectMode
   * @param tbDelTrashItems
   */
  private String[] prepareDeleteFromTrashMessages(TrashItemSelections itemSelectMode,
                                                  List<AbstractItem> tbDelTrashItems)
  {

    // Every handled branch sets generated, and the default throws.
    boolean generated = false;
    String param = null;
    String[] messages = new String[4];

    switch (itemSelectMode)
    {
    case MULTI_SELECT:
      {
        // For 3 items param is "3", used in both the detail text and the success text.
        param = String.valueOf(tbDelTrashItems.size());

        messages[0] =
            LocalizationUtils.formatMessage(MainBundle.class, "DELETE_TRASHED_MULTI_DETAIL_MSG",
                                            new Object[]{param});

        messages[1] =
            LocalizationUtils.formatMessage(MainBundle.class, "DELETE_TRASHED_MULTI_INFO_MSG",
                                            new Object[]{});

        messages[2] =
            LocalizationUtils.formatMessage(MainBundle.class, "DELETE_TRASHED_MULTI_CONFIRM_MSG",
                                            new Object[]{});

        messages[3] =
            LocalizationUtils.formatMessage(MainBundle.class, "TRASHED_MULTI_DELETE_SUCCESS_MSG",
                                            new Object[]{param});

        generated = true;
        break;
      }
    case SINGLE_SELECT_DOCUMENT_REVISION_SHORTCUT:
      {
        // Single modes read only the first item, so an empty list throws from get(0).
        AbstractItem item = tbDelTrashItems.get(0);
        assert (item instanceof Link);

        Link link = (Link) item;
        
        // A shortcut link is named by its file name; a document link by the revision's original
        // name, or by its title when that is null or empty.
        if (link.isShortcut())
        {
          param = link.getFFileName();

          messages[0] =
              LocalizationUtils.formatMessage(DocumentsBundle.class,
                                              "DELETE_TRASHED_SHORTCUT_DETAIL",
                                              new Object[]{param});

          
          messages[1] =
              LocalizationUtils.formatMessage(DocumentsBundle.class,
                                              "DELETE_SHORTCUT_INFO_MESSAGE",
                                              new Object[]{});

          messages[2] =
              LocalizationUtils.formatMessage(DocumentsBundle.class,
                                              "DELETE_SHORTCUT_CONFIRM_MESSAGE",
                                              new Object[]{});


          messages[3] =
              LocalizationUtils.formatMessage(DocumentsBundle.class,
                                              "SHORTCUT_SINGLE_DELETE_SUCCESS",
                                              new Object[]{param});

        }
        else
        { // Revision

          param = link.getRevision().getDOriginalName();
          if (StringUtils.isNullOrEmpty(param))
          {
            param = link.getRevision().getDDocTitle();
          }

          messages[0] =
              LocalizationUtils.formatMessage(DocumentsBundle.class,
                                              "DELETE_TRASHED_DOCUMENT_DETAIL",
                                              new Object[]{param});

          messages[1] =
              LocalizationUtils.formatMessage(DocumentsBundle.class,
                                              "DELETE_DOCUMENT_INFO_MESSAGE",
                                              new Object[]{});

          messages[2] =
              LocalizationUtils.formatMessage(DocumentsBundle.class,
                                              "DELETE_DOCUMENT_CONFIRM_MESSAGE",
                                              new Object[]{});


          messages[3] =
              LocalizationUtils.formatMessage(DocumentsBundle.class,
                                              "REVISION_SINGLE_DELETE_SUCCESS",
                                              new Object[]{param});

        }

        generated = true;
        break;
      }
    case SINGLE_SELECT_LIBRARY_FOLDER_SHORTCUT:
    {
      AbstractItem item = tbDelTrashItems.get(0);
      assert ((item instanceof Library) || (item instanceof Folder));

      // Library is tested before Folder, so a Library always takes the library wording.
      if (item instanceof Library)
      {
        Library library = (Library) item;
        param = library.getFFolderName();
        
        // A real library gets library texts; a library shortcut gets shortcut texts, with the info
        // line chosen by whether its target is a library.
        if (!library.isShortcut())
        {
          
            messages[0] =
                LocalizationUtils.formatMessage(LibrariesBundle.class,
                                                "DELETE_TRASHED_LIBRARY_DETAIL",
                                                new Object[]{param});

            messages[1] =
                LocalizationUtils.formatMessage(LibrariesBundle.class,
                                                "DELETE_LIBRARY_INFO_MESSAGE",
                                                new Object[]{});

            messages[2] =
                LocalizationUtils.formatMessage(LibrariesBundle.class,
                                                "DELETE_LIBRARY_CONFIRM_MESSAGE",
                                                new Object[]{});

            messages[3] =
                LocalizationUtils.formatMessage(LibrariesBundle.class,
                                                "LIBRARY_SINGLE_DELETE_SUCCESS",
                                                new Object[]{param});

        }
        else
        {
          
          messages[0] =
              LocalizationUtils.formatMessage(DocumentsBundle.class,
                                              "DELETE_TRASHED_SHORTCUT_DETAIL",
                                              new Object[]{param});
          Folder targetFolder = library.getTarget();
          if (targetFolder != null && targetFolder.isLibrary())
          {
            messages[1] =
                LocalizationUtils.formatMessage(LibrariesBundle.class,
                                                "DELETE_SHORTCUT_LIBRARY_INFO_MESSAGE",
                                                new Object[]{});
          }
          else
          {
            messages[1] =
                LocalizationUtils.formatMessage(FoldersBundle.class,
                                                "DELETE_SHORTCUT_FOLDER_INFO_MESSAGE",
                                                new Object[]{});

          }
          
          messages[2] =
              LocalizationUtils.formatMessage(DocumentsBundle.class,
                                              "DELETE_SHORTCUT_CONFIRM_MESSAGE",
                                              new Object[]{});

          messages[3] =
              LocalizationUtils.formatMessage(DocumentsBundle.class,
                                              "SHORTCUT_SINGLE_DELETE_SUCCESS",
                                              new Object[]{param});
                                              
                                
       }

       generated = true;
       break;
      
      }
        
      else if (item instanceof Folder)
      {
        Folder folder = (Folder) item;
        param = folder.getFFolderName();

        // A folder shortcut whose target is unknown falls back to the document shortcut info text;
        // a library or folder target picks the matching bundle.
        if (folder.isShortcut())
        {
          messages[0] =
              LocalizationUtils.formatMessage(DocumentsBundle.class,
                                              "DELETE_TRASHED_SHORTCUT_DETAIL",
                                              new Object[]{param});
          Folder targetFolder = folder.getTarget();

          if (targetFolder != null)
          {
            if (targetFolder.isLibrary())
            {
               messages[1] =
                LocalizationUtils.formatMessage(LibrariesBundle.class,
                                                "DELETE_SHORTCUT_LIBRARY_INFO_MESSAGE",
                                                new Object[]{});
             }
             else
             {
                messages[1] =
                LocalizationUtils.formatMessage(FoldersBundle.class,
                                                "DELETE_SHORTCUT_FOLDER_INFO_MESSAGE",
                                                new Object[]{});
             }
          }
          else
          {
            messages[1] =
                LocalizationUtils.formatMessage(DocumentsBundle.class,
                                                "DELETE_SHORTCUT_INFO_MESSAGE",
                                                new Object[]{});
           }

          messages[2] =
              LocalizationUtils.formatMessage(DocumentsBundle.class,
                                              "DELETE_SHORTCUT_CONFIRM_MESSAGE",
                                              new Object[]{});

          messages[3] =
              LocalizationUtils.formatMessage(DocumentsBundle.class,
                                              "SHORTCUT_SINGLE_DELETE_SUCCESS",
                                              new Object[]{param});
   
    
        }
        else
        {
            
            messages[0] =
                LocalizationUtils.formatMessage(FoldersBundle.class,
                                                "DELETE_TRASHED_FOLDER_DETAIL",
                                                new Object[]{param});

            messages[1] =
                LocalizationUtils.formatMessage(FoldersBundle.class,
                                                "DELETE_FOLDER_INFO_MESSAGE",
                                                new Object[]{});

            messages[2] =
                LocalizationUtils.formatMessage(FoldersBundle.class,
                                                "DELETE_FOLDER_CONFIRM_MESSAGE",
                                                new Object[]{});

            messages[3] =
                LocalizationUtils.formatMessage(FoldersBundle.class,
                                                "FOLDER_SINGLE_DELETE_SUCCESS",
                                                new Object[]{param});


        }

        generated = true;
      }

      // An item that is neither a Library nor a Folder leaves generated false, which only the
      // assertion reports.
      break;
      }
    // NO_SELECTION and the non-selection constants land here, for example after a single-select
    // click whose GUID matched no item.
    default:
      {
        throw new IllegalArgumentException("Invalid Selection Mode" + itemSelectMode);
      }
    } // Switch

    assert generated == true;

    return messages;

  }

  /**
   * Adds a success message for a finished restore. A document uses the revision's display name
   * along with the expression #{wccMainBean.navigateToDestination} and the revision; folders and
   * libraries use their display name, or their target's for shortcuts; multi-select uses the item
   * count.
   */
  private void prepareRestoreFromTrashMessages(TrashItemSelections itemSelectMode,
                                                  List<AbstractItem> restoreTrashItems)
  {
    String param = null;
    Folder folder = null;
    Library library = null;
    
    switch (itemSelectMode)
    {
    case SINGLE_SELECT_DOCUMENT_REVISION_SHORTCUT:
      {

        AbstractItem item = restoreTrashItems.get(0);
        assert (item instanceof Link);

        Link link = (Link) item;
        
        // The restore message uses the revision's display name, unlike the delete texts, which use
        // the original name or title.
        param = link.getRevision().getDisplayName();

        MessageUtils.addWccSuccessMessage(param, "#{wccMainBean.navigateToDestination}", link.getRevision(), MainBundle.class, "TRASH_SINGLE_RESTORE_SUCCESS", 
                         new Object[]{});

      break;
      }
      case SINGLE_SELECT_LIBRARY_FOLDER_SHORTCUT:
      {
        AbstractItem item = restoreTrashItems.get(0);
        assert((item instanceof Library) || (item instanceof Folder));

        if (item instanceof Library)
        {
            library = (Library)item;
            param = library.getDisplayName();
            // For a shortcut the message names its target rather than the shortcut itself.
            if (library.isShortcut())
            {
                Folder targetFolder = library.getTarget();
                
                param = targetFolder.getDisplayName();            
            }
        }
        else if (item instanceof Folder)
        {
            folder = (Folder)item;
            param = folder.getDisplayName();
            if (folder.isShortcut())
               {
                   Folder targetFolder = folder.getTarget();
                   
                   param = targetFolder.getDisplayName();
               }     
         }
        
          
         MessageUtils.addWccSuccessMessage(MainBundle.class, "TRASH_SINGLE_RESTORE_SUCCESS", 
                         new Object[]{param});
        
           break;
      }
      case MULTI_SELECT:
      { 
         // For example, 4 restored items give TRASH_MULTIPLE_RESTORE_SUCCESS with "4".
         param = String.valueOf(restoreTrashItems.size());
         MessageUtils.addWccSuccessMessage(MainBundle.class, "TRASH_MULTIPLE_RESTORE_SUCCESS", 
                         new Object[]{param});
        
        break;
    }

    // Reached for NO_SELECTION; the restore call has already returned by then, and the exception
    // goes to the caller's catch.
    default:
    {
      throw new IllegalArgumentException("Invalid Selection Mode" + itemSelectMode);
    }
     
    } // Switch

  }
  /**
   * Keeps m_SelectableTrashRevList in step with the trash. A full refresh, or an empty list,
   * clears it and reloads all trashed revisions of the owner link from DocumentManager, one
   * TrashSelectableRevItem per revision. Otherwise nothing is loaded: with no affected revisions
   * every entry is deselected, and with affected revisions the matching entries are removed by
   * dID. Every call in this bean passes fullRefresh true.
   */
  private void refreshTrashedRevisionsList(boolean fullRefresh, Link trashedRevOwnerLink,
                                          List<Revision> affectedRevs)
  {
    assert (trashedRevOwnerLink != null);
    Revision currRev = null;

    // Determine if a full list refresh has to be done
    if (fullRefresh == true
      || (m_SelectableTrashRevList == null || m_SelectableTrashRevList.isEmpty()))
    {
      if (m_SelectableTrashRevList != null )
      {
        m_SelectableTrashRevList.clear();
      }
    }
    else
    {
      // On the partial path, an empty list of affected revisions only clears all selection flags.
      if ((affectedRevs == null || affectedRevs.isEmpty()))
      {
        Iterator iterator = m_SelectableTrashRevList.iterator();
        while (iterator.hasNext())
        {
          TrashSelectableRevItem selItem = (TrashSelectableRevItem) iterator.next();
          selItem.setSelected(false);
        }
      }
      else
      {
        // Remove the revisions that were rendered non-trashed from the list 
        TrashSelectableRevItem selRevItem = null;

        // Check if each item in the current list is present in the list of
        // modified revision
        int itemCnt = m_SelectableTrashRevList.size() ;
        // A local copy is consumed as matches are found, so the caller's list stays unchanged.
        List<Revision> lclAffectedRevs = new ArrayList<Revision>();
        
        lclAffectedRevs.addAll(affectedRevs);
        int goneRevsCnt = lclAffectedRevs.size();
        Revision goneRev = null;


        // Both loops run backwards so remove(i) and remove(j) do not shift indexes still to be
        // visited. Trace with entries A, B, C and affected [B]: C is deselected, B is removed from
        // both lists, and A keeps its flag because the affected copy is then empty.
        for( int i = itemCnt -1; i >= 0; i--)
        {
          selRevItem = m_SelectableTrashRevList.get(i);
          currRev = selRevItem.getRevision();
          goneRevsCnt = lclAffectedRevs.size();
          for (int j = goneRevsCnt - 1; j >= 0; j--)
          {

            goneRev = lclAffectedRevs.get(j);
            if (goneRev.getDID().equals(currRev.getDID()))
            {
              // Remove the revision from the list of selectable trashed revisions
              m_SelectableTrashRevList.remove(i);
              // Remove the corresponding entity from the list of affected revisions
              lclAffectedRevs.remove(j);
            }
            else
            {
              selRevItem.setSelected(false);
            }
          } // For each revision entity that was rendered non-trashed
        } // for each revision item in the current selectable trashed revisions
      }
      // The partial path never reloads from DocumentManager.
      return;

    }

    // The fetch runs after the clear above; a null result leaves the list empty.
    List<Revision> trashedRevisions = 
        DocumentManager.getInstance().getTrashedRevisionsList(trashedRevOwnerLink);

    TrashSelectableRevItem selTrashRevItem = null;
    m_SelectableTrashRevList.clear();
    if (trashedRevisions != null)  
    {
      // calculate trashed revisions
      Iterator iter = trashedRevisions.iterator();
      while (iter.hasNext())
      {
        Revision rev = (Revision) iter.next();
        selTrashRevItem = new TrashSelectableRevItem(rev); 
        m_SelectableTrashRevList.add(selTrashRevItem);
      }
    }
  }


  /**
   * Marks the revisions dialog's components for partial refresh after a revision change and sets
   * MainBean to rerun its query. Component vmrTab2 is searched with the extra true argument, and
   * when it is absent nothing is refreshed; otherwise pg99, db99, rb99 and cb98 are added
   * directly, and okb100 only if found.
   */
  private void refreshTrashedRevsChanges(UIComponent component)
  {
    MainBean mainBean = MainBean.getCurrentInstance();
    mainBean.setRerunQuery();
    UIComponent trashRevDlgComp =
    JsfUtils.findComponentViaParent(component, "vmrTab2", true);
    if (trashRevDlgComp != null)
    {
        AdfFacesContext.getCurrentInstance().addPartialTarget(trashRevDlgComp);
    
        trashRevDlgComp =
          JsfUtils.findComponentViaParent(component, "pg99");
        AdfFacesContext.getCurrentInstance().addPartialTarget(trashRevDlgComp);
        trashRevDlgComp =
          JsfUtils.findComponentViaParent(component, "db99");
        AdfFacesContext.getCurrentInstance().addPartialTarget(trashRevDlgComp);
        trashRevDlgComp =
          JsfUtils.findComponentViaParent(component, "rb99");
        AdfFacesContext.getCurrentInstance().addPartialTarget(trashRevDlgComp);
        trashRevDlgComp =
          JsfUtils.findComponentViaParent(component, "cb98");
        AdfFacesContext.getCurrentInstance().addPartialTarget(trashRevDlgComp);
        
        trashRevDlgComp =
          JsfUtils.findComponentViaParent(component, "okb100", true);
        if (trashRevDlgComp != null)
        {
        	AdfFacesContext.getCurrentInstance().addPartialTarget(trashRevDlgComp);
        }
        
        
        
    }
    
  }
  
  /**
   * Revision entry for the trash popup; setSelected assigns the inherited m_Selected field
   * directly, and those flags are what the revision handlers read when collecting the selection.
   */
  public static class TrashSelectableRevItem extends DocInfoBean.SelectableRevItem 
  {
      public TrashSelectableRevItem(Revision revision)
      {
        super(revision);
      }

      @Override
      public void setSelected (boolean selected)
      {
        m_Selected = selected;
      }
  }
  

}
