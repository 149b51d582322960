/*
 * Holds the view-scoped state of the Documents page: the open document library, its folder tree
 * model and row keys, the breadcrumb items, sort choices, the listed items with their selection,
 * and the capability maps that enable menu entries. setDocumentLibrary leads into
 * setDocumentLibraryGUID, which rebuilds the tree model, the root selection, the breadcrumbs and
 * the folder capabilities. Tree clicks, breadcrumbs and folder links end in updateTreeSelection,
 * navigateToFolder, navigateToTargetFolder or executeSavedSearch; each points the shared
 * SearchBarBean at a folder and asks MainBean to rerun the query. When the QueryPager finishes a
 * query, QueryExecutedListener calls updateItems to rewrap the results as Item objects. UI
 * components are not stored on this bean but in DocumentsBackingBean maps keyed by this instance,
 * and nested Item instances reach back to the bean through getCurrentInstance.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.el.PropertyNotFoundException;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;

import oracle.adf.share.ADFContext;
import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.RichPopup.PopupHints;
import oracle.adf.view.rich.component.rich.data.RichTree;
import oracle.adf.view.rich.component.rich.layout.RichPanelBorderLayout;
import oracle.adf.view.rich.component.rich.layout.RichPanelGroupLayout;
import oracle.adf.view.rich.component.rich.layout.RichPanelStretchLayout;
import oracle.adf.view.rich.component.rich.nav.RichCommandImageLink;
import oracle.adf.view.rich.component.rich.output.RichInlineFrame;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.PopupCanceledEvent;
import oracle.adf.view.rich.event.PopupFetchEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.wcc.adf.model.AbstractItem;
import oracle.wcc.adf.model.CapabilitiesManager;
import oracle.wcc.adf.model.CapabilitiesManager.Capability;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.DocumentQuery;
import oracle.wcc.adf.model.DocumentQuery.SortField;
import oracle.wcc.adf.model.FavoriteManager;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.InstantSearchResultQuery;
import oracle.wcc.adf.model.Library;
import oracle.wcc.adf.model.Link;
import oracle.wcc.adf.model.LocalizationPreferences;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.SortDirection;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.WorkflowManager;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.vc.FolderTreeModel.Node;
import oracle.wcc.adf.vc.MainBean.PageType;
import oracle.wcc.adf.vc.PersonalizationBean.ViewType;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.message.GuidanceMessageBean;
import oracle.wcc.adf.vc.resource.DocumentsBundle;
import oracle.wcc.adf.vc.resource.FavoritesBundle;
import oracle.wcc.adf.vc.resource.LibrariesBundle;
import oracle.wcc.adf.vc.search.SearchBarBean;
import oracle.wcc.adf.vc.search.SearchBean;
import oracle.wcc.adf.vc.upload.CheckInUploadBean;
import oracle.wcc.adf.vc.util.CollectionUtils;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.ParsedPath;
import oracle.wcc.adf.vc.util.ParsedPath.Breadcrumb;
import oracle.wcc.adf.vc.util.UrlUtils;

import org.apache.myfaces.trinidad.context.RequestContext;
import org.apache.myfaces.trinidad.context.RequestContext.Accessibility;
import org.apache.myfaces.trinidad.event.FocusEvent;
import org.apache.myfaces.trinidad.event.RowDisclosureEvent;
import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.RowKeyPropertyTreeModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.model.RowKeySetTreeImpl;

/**
 * The backing bean for the Documents page.
 *
 */
@ManagedBean(name="wccDocumentsBean")
@ViewScoped
public class DocumentsBean
  implements Serializable, SearchBarBean.Controller
{
  /**
   * Static, so the nested FolderItem and Item classes log through the same logger as the bean.
   */
  private static final WccLogger s_Logger = WccLogger.getLogger();


  /**
   * Enumeration that defines the possible item types that
   * we are interested in distinguishing.
   */
  public enum ItemType {
    /**
     * Item's constructor picks DOCUMENT for a Link, LIBRARY for a Library and FOLDER for any other
     * folder, and getTypeString spells the choice back for the page. popupTableMenuFetchListener
     * parses the itemType component attribute with valueOf, so that attribute must match one of
     * these names exactly.
     */
    DOCUMENT, LIBRARY, FOLDER;
  }

  /**
   * The WCC document library.
   */
  private Folder m_DocumentLibrary;

  /**
   * The GUID of the WCC document library.
   */
  private String m_DocumentLibraryGUID;

  /**
   * The folder tree model.
   */
  private transient FolderTreeModel m_TreeModel;

  /**
   * A boolean value for whether to expand the folder tree.
   */
  private boolean m_ExpandTree;

  /**
   * A boolean value for whether the context menu for the currently
   * selected folder should be suppressed or not.
   */
  private boolean m_SuppressTreeFolderContextMenu;

  /**
   * The tree row key identifying the selected folder in the tree.
   */
  private ArrayList<String> m_SelectedRowKey;

  /**
   * The GUID of the selected folder.
   */
  private String m_SelectedFolderGUID;

  /**
   * The currently selected folder.
   */
  private Folder m_SelectedFolder;

  /**
   * The parsed path of the document library.
   */
  private ParsedPath m_LibraryParsedPath;

  /**
   * Folder items which represent breadcrumb links.
   *
   * m_AncestorFolderPathItems holds the ancestor path, which is not shown
   * as part of the folder tree, and m_TreeFolderPathItems holds the path
   * of the current selected folder as displayed in the folder tree.
   */
  private ArrayList<FolderItem> m_SelectedFolderPathItems;
  /**
   * Filled by setDocumentLibraryGUID from every breadcrumb except the last; these items carry a
   * null row key, which folderBreadcrumbActionListener reads as a folder outside the tree that
   * must be looked up by path.
   */
  private ArrayList<FolderItem> m_AncestorFolderPathItems;
  /**
   * Holds one item per row-key prefix from the library root to the selected node;
   * updateTreeSelection rebuilds it on each selection and
   * refreshPageNoTreeAfterRenameFolderOperation replaces its last entry after a rename.
   */
  private ArrayList<FolderItem> m_TreeFolderPathItems;

  /**
   * A parsed path of the folder shortcut target that is referred by folder.
   */
  private ParsedPath m_FolderShortcutTargetParsedPath;

  /**
   * A list of available sort fields for the user to choose from.
   */
  private ArrayList<SortField> m_AvailableSortFields;

  /**
   * The sort field that the user has selected.
   */
  private SortField m_SelectedSortField;

  /**
   * The sort direction that the user has selected.
   */
  private SortDirection m_SelectedSortDirection;

  /**
   * The view type that the user has selected.
   */
  private ViewType m_SelectedView;

  /**
   * The QueryPager that can be used for executing document queries as
   * well as for paging through query results.
   */
  private QueryPager m_QueryPager;

  /**
   * The value that the user has entered to search for
   * matching folders in the folder tree.
   */
  private String m_FolderSearchText;

  /**
   * A boolean value indicating whether the application is
   * in folder search mode or not.
   *
   * The application is in folder search mode when the user
   * has entered search text and has clicked the Search button
   * in the folder search input box, and has not yet clicked the
   * Cancel button to exit folder search mode.
   */
  private boolean m_InFolderSearchMode;

  /**
   * The result folders obtained by searching all folders
   * in the tree (based on m_FolderSearchText).
   */
  private ArrayList<Folder> m_FolderSearchResults;

  /**
   * The row index of the row that is currently
   * expanded in the TABULAR_VIEW.
   */
  private int m_ExpandedRow;

  /**
   * The DID of the document for which the document info panel
   * is currently being shown in the TABULAR_VIEW.
   */
  private BigInteger m_DocInfoRevisionID;

  /**
   * The revision which represents the revision info for the document
   * for which the document info panel is currently being shown
   * in the THUMBNAIL_VIEW.
   */
  private Revision m_DocInfoRevision;

  /**
   * The GUID of the folder for which the folder info panel is
   * currently being shown in the TABULAR_VIEW.
   */
  private String m_FldInfoGUID;

  /**
   * The folder for which the folder info panel is
   * currently being shown in the TABULAR_VIEW.
   */
  private Folder m_FldInfo;

  /**
   * The latest revision.
   */
  private Revision m_DocInfoLatestRevision;

  /**
   * The Link for which the actions menu is currently
   * being shown in any of the views.
   */
  private Link m_DocLink;

  /**
   * The Folder/Library for which the context menu actions menu is currently
   * being shown in any of the views.
   */
  private Folder m_CtxFolder;

  /**
   * The item type of the item for which the actions menu is currently
   * being shown in the TABULAR_VIEW.
   */
  private ItemType m_SelectedItemType;

  /**
   * The list of Links/Folders that are to be shown in the current view.
   * This content depends on whether or not the query is for "browse"
   * or "search", and whether the query retrieved items from the
   * document library root or from a folder therein.
   */
  private ArrayList<Item> m_Items;

  /**
   * A boolean value that indicates whether all
   * the items are selected or not.
   */
  private boolean m_SelectAll;

  /**
   * Determine if document is with correct extension type
   */
  private boolean m_CorrectExtension;

  /**
   * A boolean value that indicates whether we are running
   * in DIS mode or not.
   */
  private boolean m_DisMode;

  /**
   * A boolean value that indicates whether multiple selection
   * is disabled.
   */
  private boolean m_MultiSelectDisabled;
  
  /**
   * The action capabilities associated with a folder.
   */
  private HashMap<String,Boolean> m_FolderCapabilities;

  /**
   * The action capabilities associated with the folder 
   * selected by right click from the context menu.
   */
  private HashMap<String,Boolean> m_CtxFolderCapabilities;

  /**
   * The folder capability parameters that we are to inquire
   * about from the server.
   */
  private HashSet<Capability> m_FolderCapabilitiesToInquire;

  /**
   * The action capabilities associated with a revision.
   */
  private HashMap<String,Boolean> m_DocumentCapabilities;

  /**
   * The document capability parameters that we are to inquire
   * about from the server.
   */
  private HashSet<Capability> m_DocumentCapabilitiesToInquire;

  /**
   * The action capabilities associated with a multiple selection.
   */
  private HashMap<String,Boolean> m_MultiItemCapabilities;

  /**
   * The multi item capability parameters that we are to inquire
   * about from the server.
   */
  private HashSet<Capability> m_MultiItemCapabilitiesToInquire;

  /**
   * A boolean value indicating whether to show the global
   * actions menu or not.
   */
  private boolean m_RenderToolbarMenu;

  /**
   * Used for capturing the source folder GUID when a saved search
   * is executed on WCC browse mode.
   */
  private String m_SourceFolderGUID;

  /**
   * The app link URL for the current folder.
   *
   */
  private String m_CloudFolderAppLinkUrl;

  /**
   * Folder representing the app link for the current cloud folder.
   *
   */
  private Folder m_CloudFolder;

  /**
   * The list of broken cloud folders currently selected.
   */
  private ArrayList<Item> m_SelectedBrokenCloudFolders;

  /**
   * A boolean value for whether the context cloud folder is broken.
   */
  private boolean m_CtxBrokenCloudFolder;

  /**
   * The hash of the packaged search.
   *
   */
  private String m_PackagedSearchHash;

  /**
   * Set true when the tree context menu is fetched or stopTreeRefresh runs; set false again by
   * tree model creation, node selection, disclosure, focus and menu cancel. Only the getter
   * exposes it to the page.
   */
  private boolean m_FolderTreeRightClickContextMenu = false;

  /**
   * Read once in the constructor from the configuration of the current WCC instance and never
   * changed afterwards.
   */
  private ConfigurationManager.DocumentPreviewMode m_PreviewMode;


  /**
   * Enumeration that defines the possible select modes of
   * the component
   */
  public enum SelectionType {
    /**
     * Values of the "selection" attribute that selectionListener parses with valueOf: ALL leads to
     * selectAll and NONE to selectNone.
     */
    ALL, NONE;
  }


  /**
   * Constructor.
   */
  public DocumentsBean()
  {
    // Initialize.
    s_Logger.log(Level.FINE, "constructor");
    // A null search text keeps the folder search bar hidden; enterFolderSearchMode turns null into
    // an empty string to show it.
    m_FolderSearchText = null;
    m_InFolderSearchMode = false;
    m_FolderSearchResults = new ArrayList<>();

    // Pick up the view type that the user may have set on the
    // Personalization page.
    final PersonalizationBean pb = PersonalizationBean.getCurrentInstance();
    // The view type starts from the personalization setting; selectView and setViewFromPin write
    // later changes back to it.
    m_SelectedView = pb.getDocumentsContextViewType();

    // Initialize the select all variable
    m_SelectAll = false;

    // Initialize the toolbar menu variable
    m_RenderToolbarMenu = true;

    // Initialize the tree right-click context menu variable
    m_FolderTreeRightClickContextMenu = false;

    // Initialize the source folder GUID variable
    m_SourceFolderGUID = null;

    // Set up the query pager on the document query of the search bar.
    final SearchBean searchBean = SearchBean.getCurrentInstance();
    // The pager is given the document query of the search bar; getDocumentQuery later reads that
    // query back from the pager, so sorting and listing use the query the search bar runs.
    final DocumentQuery documentQuery =
      searchBean.getSearchBarBean().getDocumentQuery();
    m_QueryPager = new QueryPager();
    m_QueryPager.setItemsPerPageChoices(PersonalizationBean.ITEMS_PER_PAGE_CHOICES);
    m_QueryPager.setQuery(documentQuery);
    // The listener runs after every execution through the pager, including next and previous page,
    // and rebuilds m_Items from the query results.
    m_QueryPager.setQueryExecutedListener(new QueryExecutedListener());

    // Initialize the container for items that will be managed by
    // the MMV component
    m_Items = new ArrayList<>();

    // Initialize the container for broken shortcut cloud folders
    m_SelectedBrokenCloudFolders = new ArrayList<>();

    // Not in DIS mode by default.
    m_DisMode = false;
    // Multi-selection starts enabled; together with DIS mode this flag switches Item.setSelected
    // and resetSingleSelectState into single-select handling.
    m_MultiSelectDisabled = false;

    // Get the preview mode
    WccInstance wccInstance = WccContext.getWccInstance(null);
    // The preview mode is fetched for the WCC instance returned by WccContext and is fixed for the
    // life of this bean.
    m_PreviewMode = ConfigurationManager.getInstance().getDocumentPreviewMode(
      wccInstance);

    // The tree is not expanded by default.
    m_ExpandTree = false;

    // Set up the sorting criteria.
    setupSortingCriteria();

    // The folder capability parameters that we need to inquire about.
    m_FolderCapabilitiesToInquire = new HashSet<>();
    // With DCS integration enabled, the folder capability set also asks for creating and removing
    // a share; the same set serves setFolderCapabilities for the tree folder and
    // getFolderCapabilities for context folders.
    if (ElFunctions.isDcsIntegrationEnabled())
    {
      Collections.addAll(
        m_FolderCapabilitiesToInquire,
        Capability.FOLLOW,
        Capability.UNFOLLOW,
        Capability.CREATE_CHILD_FOLDER,
        Capability.UPDATE_METADATA,
        Capability.COPY,
        Capability.MOVE,
        Capability.DELETE,
        Capability.PROPAGATE_METADATA,
        Capability.CREATE_CHILD_DOCUMENT,
        Capability.CREATE_DOCS_SHARE,
        Capability.REMOVE_DOCS_SHARE
      );
    }
    else
    {
      // Without DCS integration the share capabilities are left out, so the resulting map has no
      // entries for them.
      Collections.addAll(
        m_FolderCapabilitiesToInquire,
        Capability.FOLLOW,
        Capability.UNFOLLOW,
        Capability.CREATE_CHILD_FOLDER,
        Capability.UPDATE_METADATA,
        Capability.COPY,
        Capability.MOVE,
        Capability.DELETE,
        Capability.PROPAGATE_METADATA,
        Capability.CREATE_CHILD_DOCUMENT
      );
    }

    // The document capability parameters that we need to inquire about.
    m_DocumentCapabilitiesToInquire = new HashSet<>();
    // Capabilities asked for a single document, either through CapabilitiesManager for shortcuts
    // or through DocumentManager.rediscover for regular links; the answers become
    // m_DocumentCapabilities for the document action menus.
    Collections.addAll(
      m_DocumentCapabilitiesToInquire,
      Capability.CHECK_IN,
      Capability.CHECK_OUT,
      Capability.CANCEL_CHECK_OUT,
      Capability.UPDATE_METADATA,
      Capability.LATEST_REVISION,
      Capability.MOVE,
      Capability.COPY,
      Capability.DELETE,
      Capability.FOLLOW,
      Capability.UNFOLLOW,
      Capability.FILE_DOCUMENT,
      Capability.UNFILE_DOCUMENT,
      Capability.APPROVE,
      Capability.SIGN_AND_APPROVE,
      Capability.REJECT
    );

    // The multi item capability parameters that we need to inquire about.
    m_MultiItemCapabilitiesToInquire = new HashSet<>();
    // Two or more selected items are only asked about copy, move and delete, so the
    // multi-selection menu can offer nothing more than these.
    Collections.addAll(
      m_MultiItemCapabilitiesToInquire,
      Capability.COPY,
      Capability.MOVE,
      Capability.DELETE
    );

    // Both resets push JavaScript through InstanceBean, so the bean must be built inside a JSF
    // request where InstanceBean is available.
    resetExpandoState();
    resetSingleSelectState();

    // Null until a packaged search sets a hash through setPackagedSearchHash.
    m_PackagedSearchHash = null;
  }

  /**
   * Obtain the DocumentsBean associated with the current JSF page.
   *
   * @return the DocumentsBean associated with the current JSF page.
   */
  public static DocumentsBean getCurrentInstance()
  {
    // Obtain the DocumentsBean.
    final AdfFacesContext afc = AdfFacesContext.getCurrentInstance();
    // The page flow scope is checked first, then the EL name is resolved; the bean is looked up
    // this way because the nested Item and listener classes hold no reference to it.
    Map<String,Object> pageFlowScope = afc.getPageFlowScope();
    DocumentsBean docBean = (pageFlowScope == null ? null
      : (DocumentsBean)pageFlowScope.get("wccDocumentsBean"));
    if (docBean == null)
    {
      docBean = (DocumentsBean)JsfUtils.
        resolveExpression("#{wccDocumentsBean}");
    }
    // Neither lookup found a bean, so a NullPointerException is thrown; callers therefore never
    // receive null.
    if (docBean == null)
    {
      throw new NullPointerException("Could not find a DocumentsBean");
    }

    return docBean;
  }

  /**
   * Set the WCC document library.
   *
   * @param documentLibrary   WCC document library.
   */
  public void setDocumentLibrary(final Folder documentLibrary)
  {
    // Callers must pass a non-null folder; the assert only checks this when assertions are
    // enabled, and the next statement dereferences the argument either way.
    assert documentLibrary != null;
    m_DocumentLibrary = documentLibrary;
    
    // Guidance messages are added only for system libraries, matched by GUID against the four
    // system library GUIDs of FolderManager; enterprise libraries and ordinary folders get none.
    if (documentLibrary.isLibrary() && documentLibrary.isInSystemLibrary())
    {
      // We only display guidance messages for System Libraries.
      if (documentLibrary.getFFolderGUID().equals(
        FolderManager.getCheckedOutContentSystemLibraryGuid()
      ))
      {
        MessageUtils.addWccGuidanceMessage(
          "GUIDANCE_MESSAGE_CHECKED_OUT_CONTENT_SYSTEM_LIBRARY");
      }
      else if (documentLibrary.getFFolderGUID().equals(
        FolderManager.getExpiredContentSystemLibraryGuid()
      ))
      {
        MessageUtils.addWccGuidanceMessage(
          "GUIDANCE_MESSAGE_EXPIRED_CONTENT_SYSTEM_LIBRARY");
      }
      else if (documentLibrary.getFFolderGUID().equals(
        FolderManager.getWorkInProgressSystemLibraryGuid()
      ))
      {
        MessageUtils.addWccGuidanceMessage(
          "GUIDANCE_MESSAGE_WORK_IN_PROGRESS_SYSTEM_LIBRARY");
      }
      else if (documentLibrary.getFFolderGUID().equals(
        FolderManager.getContentInWorkflowSystemLibraryGuid()
      ))
      {
        // Only display the Workflow system library guidance message when
        // in the appropriate filter mode.
        if (this.isAssignedToMeFilterApplied())
        {
          // The workflow library message also needs the assigned-to-me filter, checked against the
          // search bar folder and query by isAssignedToMeFilterApplied.
          MessageUtils.addWccGuidanceMessage(
            "GUIDANCE_MESSAGE_CONTENT_IN_WORKFLOW_SYSTEM_LIBRARY"
          );
        }
      }
    }

    // Reset the folder search parameters.
    setFolderSearchText(null);
    // The folder search of the previous library is closed, since its results belong to the old
    // tree.
    setFolderSearchResults(new ArrayList<Folder>());
    // Sorting is set up again before setDocumentLibraryGUID runs, and that call comes last because
    // it builds the tree model from the m_DocumentLibrary stored above.
    setInFolderSearchMode(false);
    
    // Reset the sorting criteria for the new document library.
    setupSortingCriteria();
    
    // Need to update the folder tree model
    setDocumentLibraryGUID(documentLibrary.getFFolderGUID());
  }

  /**
   * Get the WCC document library.
   *
   * @return  WCC document library.
   */
  public Folder getDocumentLibrary()
  {
    return m_DocumentLibrary;
  }

  /**
   * Set the GUID of the WCC document library, and rebuild the folder
   * tree model and the breadcrumb items for it.
   */
  public void setDocumentLibraryGUID(final String documentLibraryGUID)
  {
    // m_DocumentLibrary must already hold the folder with this GUID, because createTreeModel
    // builds the tree from it and throws IllegalStateException when it is null.
    m_DocumentLibraryGUID = documentLibraryGUID;

    // Initialize the folder tree model corresponding to the WCC document
    // library.
    createTreeModel();

    // Initialize the managed bean corresponding to the currently selected
    // folder tree node.  When the tree is first loaded, we will just select
    // the root node (WCC document library node).
    final List<String> rowKey = new ArrayList<>(1);
    // A row key is the list of folder GUIDs from the root to a node; the root alone is
    // [libraryGUID], and folder B inside folder A of that library would be [libraryGUID, A, B].
    rowKey.add(m_DocumentLibraryGUID);
    setSelectedRowKey(rowKey);

    // Collapses the tree to the root and clears the focus row; when no tree component is bound
    // yet, m_ExpandTree is set so getRefresher expands the root on the client later.
    collapseTreeToOnlyRootNode(rowKey, true);
    
    // Initialize the library parsed path.
    m_LibraryParsedPath = new ParsedPath(m_DocumentLibrary);
    // The parsed path of the library supplies both the breadcrumb crumbs below and the path type
    // that updateTreeSelection tests when deciding whether to switch libraries.
    s_Logger.log(Level.FINEST, "m_LibraryParsedPath = "+m_LibraryParsedPath);
    
    // Initialize the ancestor and tree breadcrumb item list.
    m_AncestorFolderPathItems = new ArrayList<>();
    // Both breadcrumb lists are replaced, so getSelectedFolderPathItems can rely on them being
    // non-null once this method has run.
    m_TreeFolderPathItems = new ArrayList<>();

    // The tree item uses the row key of the library root only.
    FolderItem newItem = null;
    // Example: a library whose path yields the crumbs Root, Parent and Lib gives two ancestor
    // items, Root and Parent, with null row keys, and one tree item, Lib, with row key
    // [libraryGUID].
    final java.util.List<Breadcrumb> bCrumbs = getLibraryParsedPath().getBreadcrumbs();
    s_Logger.log(Level.FINEST, "bCrumbs # of items = "+bCrumbs.size());

    // All crumbs but the last are ancestor folder path items.
    // The last one is the tree folder path item.
    for(Breadcrumb crumb : bCrumbs)
    {
      s_Logger.log(Level.FINEST, "Adding crumb item = "+crumb.getItemName());
      s_Logger.log(Level.FINEST, "...crumb isLastItem = "+crumb.isLastItem());

      if (crumb.isLastItem())
      {
        // The row key is copied because setSelectedRowKey may have stored this same list as
        // m_SelectedRowKey, and the breadcrumb item must not change when the selection list does.
        newItem = new FolderItem(crumb.getItemName(), new ArrayList<>(rowKey), crumb);
        m_TreeFolderPathItems.add(newItem);
      }
      else 
      {
        // A null row key makes FolderItem start unresolved, which folderBreadcrumbActionListener
        // uses to decide whether to look the folder up by path.
        newItem = new FolderItem(crumb.getItemName(), null, crumb);
        m_AncestorFolderPathItems.add(newItem);
      }
    }

    // The loops below only write FINEST log lines and change no state.
    s_Logger.log(Level.FINEST, "m_AncestorFolderPathItems # of items = "+m_AncestorFolderPathItems.size());
    for(FolderItem a_item : m_AncestorFolderPathItems)
    {
      s_Logger.log(Level.FINEST, "a_item = "+a_item);
      s_Logger.log(Level.FINEST, "a_item.breadcrumb.getItemName() = "+a_item.getBreadcrumb().getItemName());
      s_Logger.log(Level.FINEST, "a_item.breadcrumb.getItemPath() = "+a_item.getBreadcrumb().getItemPath());
      s_Logger.log(Level.FINEST, "a_item.breadcrumb.getDelimiter() = "+a_item.getBreadcrumb().getDelimiter());
    }
    
    s_Logger.log(Level.FINEST, "m_TreeFolderPathItems # of items = "+m_TreeFolderPathItems.size()); 
    for(FolderItem t_item : m_TreeFolderPathItems)
    {
      s_Logger.log(Level.FINEST, "t_item = "+t_item);
      s_Logger.log(Level.FINEST, "t_item.breadcrumb.getItemName() = "+t_item.getBreadcrumb().getItemName());
      s_Logger.log(Level.FINEST, "t_item.breadcrumb.getDelimiter() = "+t_item.getBreadcrumb().getDelimiter());
    }
    
    m_DocumentLibrary.getFFolderName();
    // The selection returns to the library root, matching the one-element row key set above.
    setSelectedFolderGUID(m_DocumentLibraryGUID);
    setSelectedFolder(m_DocumentLibrary);
    
    // Initialize the document library shortcut target parsed path.
    if (getSelectedFolder().isShortcut())
    {
      // For a library opened through a shortcut, the target's path is parsed so the page can show
      // where the shortcut leads.
      final Folder targetFolder = getSelectedFolder().getTarget();
      m_FolderShortcutTargetParsedPath = new ParsedPath(targetFolder);
    }
    else if (getSelectedFolder().isCloudFolder())
    {
      // For a cloud folder the app link is created now; on failure both the cloud folder and its
      // URL are left null.
      setupAppLinkForCloudFolder(getSelectedFolder());
    }

    // Initialize the folder capabilities for the selected folder.
    m_FolderCapabilities = setFolderCapabilities();

    // The listing is about to change, so any expanded row and any client-side single-select memory
    // are cleared.
    resetExpandoState();
    resetSingleSelectState();
  }

  /**
   * Get the GUID of the WCC document library.
   *
   * @return GUID of WCC document library.
   */
  public String getDocumentLibraryGUID()
  {
    return m_DocumentLibraryGUID;
  }

  /**
   * Get the folderTree model.
   *
   * @return folderTree model.
   */
  public FolderTreeModel getTreeModel()
  {
    // m_TreeModel is transient, so after the view state is restored it is null; it is rebuilt here
    // on demand from the document library whenever a library GUID is known.
    if (m_TreeModel == null && m_DocumentLibraryGUID != null)
    {
      createTreeModel();
      assert(m_TreeModel != null);
    }

    // Still null when no library has been set yet.
    return m_TreeModel;
  }

  /**
   * Set the folderTree model.
   *
   * @param model     folderTree model.
   */
  public void setTreeModel(FolderTreeModel model)
  {
    m_TreeModel = model;
  }

  /**
   * Return the the selected RKS of the tree in JSF EL.
   */
  public RowKeySet getSelectedRKS()
  {
    // A new set is built on every call, holding only the selected row key and bound to the tree
    // model, so the tree shows exactly one selected node.
    RowKeySet rks = new RowKeySetTreeImpl();
    rks.setCollectionModel(getTreeModel());
    rks.add(getSelectedRowKey());

    return rks;
  }

  /**
   * Set the tree row key identifying the selected folder in the tree.
   *
   * @param selectedRowKey    row key that identifies the selected folder.
   */
  public void setSelectedRowKey(final List<String> selectedRowKey)
  {
    // Convert selectedRowKey argument to an ArrayList if it isn't already,
    // but if it is already, then this will return the original argument.
    m_SelectedRowKey = CollectionUtils.asArrayList(selectedRowKey);
  }

  /**
   * Return the tree row key identifying the selected folder in the tree.
   *
   * @return tree row key identifying the selected folder in the tree.
   */
  public List<String> getSelectedRowKey()
  {
    return m_SelectedRowKey;
  }

  /**
   * Set the GUID of the selected folder.
   *
   * @param selectedFolderGUID    GUID of selected folder.
   */
  public void setSelectedFolderGUID(final String selectedFolderGUID)
  {
    m_SelectedFolderGUID = selectedFolderGUID;
  }

  /**
   * Return the GUID of the selected folder.
   *
   * @return GUID of selected folder.
   */
  public String getSelectedFolderGUID()
  {
    return m_SelectedFolderGUID;
  }

  /**
   * Set the currently selected folder.
   *
   * @param selectedFolder    Selected folder.
   */
  public void setSelectedFolder(final Folder selectedFolder)
  {
    m_SelectedFolder = selectedFolder;
  }

  /**
   * Return the currently selected folder.
   *
   * @return Selected folder.
   */
  public Folder getSelectedFolder()
  {
    return m_SelectedFolder;
  }

  /**
   * Set the folder items for the folder breadcrumb.
   *
   * @param selectedFolderPathItems   directory of selected folder.
   */
  public void setSelectedFolderPathItems(
    final ArrayList<FolderItem> selectedFolderPathItems)
  {
    m_SelectedFolderPathItems = selectedFolderPathItems;
  }

  /**
   * Return the folder items for the folder breadcrumb, which comprise the
   * ancestor folder path items followed by the tree folder path items.
   *
   * @return directory of selected folder.
   */
  public ArrayList<FolderItem> getSelectedFolderPathItems()
  {
    // Note that a new list will always be returned.
    ArrayList<FolderItem> newList = new ArrayList<>();
    // Ancestor items come first and tree items second, giving the full breadcrumb from the
    // outermost crumb to the selected folder; both lists must be non-null, which holds once
    // setDocumentLibraryGUID has run.
    if (m_AncestorFolderPathItems.size() > 0)
    {
      for (FolderItem item : m_AncestorFolderPathItems)
      {
        newList.add(item);
      }
    }
    
    if (m_TreeFolderPathItems.size() > 0)
    {
      for (FolderItem item : m_TreeFolderPathItems)
      {
        newList.add(item);
      }
    }
    
    // Adding items to this list leaves the two stored breadcrumb lists untouched, though the items
    // themselves are shared.
    return newList;
  }
  
  /**
   * Set the tree folder items for the folder breadcrumb, which comprise the
   * folder path from the root node of the document library to
   * the currently selected folder (inclusive).
   *
   * @param treeFolderPathItems   breadcrumb items.
   */
  public void setTreeFolderPathItems(
    final ArrayList<FolderItem> treeFolderPathItems)
  {
    m_TreeFolderPathItems = treeFolderPathItems;
  }

  /**
   * Set the folder items for the ancestor folders which are
   * not displayed in the folder tree.
   *
   * @param ancestorFolderPathItems   ancestor path items.
   */
  public void setAncestorFolderPathItems(
    final ArrayList<FolderItem> ancestorFolderPathItems)
  {
    m_AncestorFolderPathItems = ancestorFolderPathItems;
  }

  /**
   * Return whether the ancestor folder path items exists or not.
   *
   * @return true / false.
   */
  public boolean isAncestorFolderPathItemsAvailable() 
  {
    // Unlike getSelectedFolderPathItems, this check accepts a null ancestor list and then reports
    // false.
    boolean available = false;
    
    if (m_AncestorFolderPathItems != null && 
        m_AncestorFolderPathItems.size() > 0)
    {
      available = true;
    }
    
    return available;
  }
  
  /**
   * Return the library parsed path.
   *
   * @return library parsed path.
   */
  public ParsedPath getLibraryParsedPath()
  {
    return m_LibraryParsedPath;
  }

  /**
   * Return the folder shortcut target parsed path.
   *
   * @return folder shortcut target parsed path.
   */
  public ParsedPath getFolderShortcutTargetParsedPath()
  {
    return m_FolderShortcutTargetParsedPath;
  }

  /**
   * Get the name of the WCC document library.
   *
   * @return WCC document library name.
   */
  public String getDocumentLibraryName()
  {
    // Returns null before a document library has been set.
    String name = null;
    Folder docLib = getDocumentLibrary();
    if (docLib != null)
    {
      name = docLib.getFFolderName();
    }

    return name;
  }

  /**
   * Get the image icon for the current library/folder.
   *
   * @return a map containing the properties of the image.
   */
  public Map<String,String> getHeaderImageIcon()
  {
    // The map holds the image file under "src" and its localized text under "alt"; the selected
    // folder must be set.
    Map<String,String> properties = new HashMap<>();
    Folder folder = getSelectedFolder();
    
    // Tests run in order and the first match wins: library (system or enterprise), retention
    // folder, cloud folder, trash, then a plain folder.
    if (folder.isLibrary())
    {
      if (folder.isInSystemLibrary())
      {
        properties.put("src", "tree_sys_library.png");
        properties.put("alt", LocalizationUtils.formatMessage(
          LibrariesBundle.class, "SYSTEM_LIBRARY")
        );
      }
      else // enterprise library
      {
        properties.put("src", "tree_library.png");
        properties.put("alt", LocalizationUtils.formatMessage(
          LibrariesBundle.class, "ENTERPRISE_LIBRARY")
        );
      }
    }
    else if (folder.isRetentionFolder())
    {
      properties.put("src", "tree_retn_folder.png");
      properties.put("alt", LocalizationUtils.formatMessage(
        LibrariesBundle.class, "RETENTION_FOLDER")
      );
    }
    else if (folder.isCloudFolder())
    {
      properties.put("src", "tree_cloudfolder.png");
      properties.put("alt", LocalizationUtils.formatMessage(
        LibrariesBundle.class, "CLOUD_FOLDER")
      );
    }
    else if (folder.isTrashFolder())
    {
      properties.put("src", "tree_trash.png");
      properties.put("alt", LocalizationUtils.formatMessage(
        LibrariesBundle.class, "TRASH")
      );
    }
    else // just regular folder
    {
      properties.put("src", "tree_folder.png");
      properties.put("alt", LocalizationUtils.formatMessage(
        LibrariesBundle.class, "FOLDER")
      );
    }
    
    return properties;
  }

  /**
   * Return whether the document library is a system library whose
   * display name differs from its folder name.
   *
   * @return true / false.
   */
  public boolean getRenderSystemLibrarySpecial()
  {
    // True only when the library's path type is SYSTEM_LIBRARY and its display name differs from
    // its folder name, so the page can show both names.
    final ParsedPath parsedPath = getLibraryParsedPath();
    final boolean isSystemLibrary =
      (parsedPath.getPathType() == ParsedPath.PathType.SYSTEM_LIBRARY); 
    boolean displayLocalizedName = false;
    
    final Folder fld = getDocumentLibrary();
    if (fld.isLibrary())
    {
      // For a folder that is not a library the flag stays false, so the result is false.
      displayLocalizedName = !fld.getFFolderName().equals(fld.getDisplayName());
    }
    
    return (isSystemLibrary && displayLocalizedName);
  }

  /**
   * Return whether the current system library is the
   * Content In Workflow system library or not.
   *
   * @return true / false.
   */
  public boolean isInContentInWorkflowSystemLibrary()
  {
    // The test uses the search bar's folder rather than m_DocumentLibrary, so it follows the
    // folder the current query runs against.
    boolean result = false;
    
    final SearchBean searchBean = SearchBean.getCurrentInstance();
    final SearchBarBean searchBarBean = searchBean.getSearchBarBean();
    final Folder folder = searchBarBean.getFolder();
    if (folder != null)
    {
      result = folder.getFFolderGUID().equals(
        FolderManager.getContentInWorkflowSystemLibraryGuid()
      );
    }

    return result;
  }

  public boolean isAssignedToMeFilterApplied()
  {
    boolean result = false;
    
    final SearchBean searchBean = SearchBean.getCurrentInstance();
    final SearchBarBean sbb = searchBean.getSearchBarBean();
    final DocumentQuery docQuery = sbb.getDocumentQuery();
    // Both the workflow system library and the query's assigned-to-me filter are required;
    // setDocumentLibrary uses this to gate its workflow guidance message.
    result = isInContentInWorkflowSystemLibrary() && 
      docQuery.isAssignedToMeFilter();

    return result;
  }

  /**
   * Return the Files page header.
   *
   * @return Files page header.
   */
  public String getPageHeader()
  {
    // Precedence: a search bar folder gives the "search within folder" header, otherwise a current
    // query folder gives its own name, otherwise the packaged search page gives its header, and
    // the global search header is the default.
    final SearchBean searchBean = SearchBean.getCurrentInstance();
    final SearchBarBean searchBarBean = searchBean.getSearchBarBean();
    String header =
      LocalizationUtils.formatMessage(DocumentsBundle.class,
        "HEADER_SEARCH_GLOBAL_DOCUMENTS");

    final Folder folder = searchBarBean.getFolder();
    if (folder != null)
    {
      header =
        LocalizationUtils.formatMessage(DocumentsBundle.class,
          "HEADER_SEARCH_WITHIN_FOLDER", folder.getFFolderName());
    }
    else if (searchBarBean.getCurrentQueryFolder() != null)
    {
      // Query folder. Pass in query folder name to be used as page header.
      header = searchBarBean.getCurrentQueryFolder().getFFolderName();
    }
    else if (MainBean.getCurrentInstance().getPageType() ==
             PageType.PACKAGED_SEARCH_PAGE)
    {
      // Packaged search page.
      header =
        LocalizationUtils.formatMessage(DocumentsBundle.class,
          "PACKAGED_SEARCH");
    }

    return header;
  }


  /**
   * Set the list of available sort fields for the user to chose from.
   *
   * @param sortFields      List of available sort fields.
   */
  public void setAvailableSortField(final ArrayList<SortField> sortFields)
  {
    m_AvailableSortFields = sortFields;
  }

  /**
   * Return the available sort fields for the user to choose from.
   *
   * @return Available sort fields for the user to choose from.
   */
  public ArrayList<SortField> getAvailableSortFields()
  {
    return m_AvailableSortFields;
  }

  /**
   * Set the sort field selected by the user.
   *
   * @param sortField   Sort field selected by the user.
   */
  public void setSelectedSortField(final SortField sortField)
  {
    m_SelectedSortField = sortField;
  }

  /**
   * Return the sort field exposed on the Documents page for the user
   * to choose.
   *
   * @return Sort field for the Documents page.
   */
  public SortField getSelectedSortField()
  {
    return m_SelectedSortField;
  }

  /**
   * Set the sort direction selected by the user.
   *
   * @param sortDirection   Sort direction selected by the user.
   */
  public void setSelectedSortDirection(final SortDirection sortDirection)
  {
    m_SelectedSortDirection = sortDirection;
  }

  /**
   * Return the sort direction exposed on the Documents page for the user
   * to choose.
   *
   * @return Sort direction for the Documents page.
   */
  public SortDirection getSelectedSortDirection()
  {
    return m_SelectedSortDirection;
  }

  /**
   * Set the View type selected by the user.
   *
   * @param selectedView  View type selected by the user.
   */
  public void setSelectedView(final ViewType selectedView)
  {
    m_SelectedView = selectedView;
  }

  /**
   * Set the View type selected by the user from the "pin" button.
   *
   * @param viewFromPin  View type selected from a "pin" button in the
   *                     View menu.
   */
  public void setViewFromPin(final ViewType viewFromPin)
  {
    // We will only do an setting if the view type actually changed.
    if(getSelectedView() != viewFromPin)
    {
      // Save the selected view onto our variable.
      setSelectedView(viewFromPin);

      // Store this view type on the personalization bean as well.
      final PersonalizationBean pb = PersonalizationBean.getCurrentInstance();
      // The personalization setting is written only when the pinned view differs from the current
      // one.
      pb.setDocumentsContextViewType(viewFromPin);
    }
  }

  /**
   * View type selected for the Documents page for the user to choose.
   *
   * @return View type for the Documents page.
   */
  public ViewType getSelectedView()
  {
    return m_SelectedView;
  }

  /**
   * Return the document query executed on the Documents page.
   *
   * @return Document query executed during the Documents page request.
   */
  public DocumentQuery getDocumentQuery()
  {
    // The cast holds because the constructor gave the pager a DocumentQuery.
    return (DocumentQuery)m_QueryPager.getQuery();
  }

  /**
   * Return the query pager for the Documents page, that can be used for
   * executing document queries as well as for paging through query results.
   *
   * @return Query pager for the Documents page.
   */
  public QueryPager getQueryPager()
  {
    return m_QueryPager;
  }

  /**
   * Set the folder search text entered by the user.
   *
   * @param searchText    Folder search text.
   */
  public void setFolderSearchText(final String searchText)
  {
    m_FolderSearchText = searchText;
  }

  /**
   * Get the folder search text entered by the user.
   *
   * @return Folder search text.
   */
  public String getFolderSearchText()
  {
    return m_FolderSearchText;
  }

  /**
   * Set the boolean value that indicates whether we are in folder search mode.
   */
  public void setInFolderSearchMode(final boolean searchMode)
  {
    m_InFolderSearchMode = searchMode;
  }

  /**
   * Get the boolean value that indicates whether we are in folder search mode.
   *
   * @return True when in folder search mode, false when only in browse mode.
   */
  public boolean isInFolderSearchMode()
  {
    return m_InFolderSearchMode;
  }

  /**
   * Set the folder list obtained by searching folders in the tree.
   *
   * @param folders   Folders obtained from folder search.
   */
  public void setFolderSearchResults(final ArrayList<Folder> folders)
  {
    m_FolderSearchResults = folders;
  }

  /**
   * Get the folder list obtained by searching folders in the tree.
   *
   * @return List of folders obtained from folder search.
   */
  public ArrayList<Folder> getFolderSearchResults()
  {
    return m_FolderSearchResults;
  }

  /**
   * Get the number of folder search results.
   *
   * @return An integer representing the number of folder seach results.
   */
  public int getFolderSearchResultsSize()
  {
    // A null result list counts as zero results.
    int size = 0;
    if (m_FolderSearchResults != null)
    {
      size = m_FolderSearchResults.size();
    }
    return size;
  }

  /**
   * Get the item list for the Documents page against which the MMV
   * component can be directly bound to.
   *
   * @return Item list where each instance wraps an arbitrary object.
   */
  public List<Item> getItems()
  {
    return m_Items;
  }

  /**
   * Set the row index of the row to be expanded in the TABULAR_VIEW.
   *
   * @param expandedRow     Row index of row to be expanded.
   */
  public void setExpandedRow(final int expandedRow)
  {
    m_ExpandedRow = expandedRow;
  }

  /**
   * Get the row index of the row to be expanded in the TABULAR_VIEW.
   *
   * @return Row index of row to be expanded.
   */
  public int getExpandedRow()
  {
    return m_ExpandedRow;
  }

  /**
   * Set the DID of the document for which document info panel is
   * currently being shown in the TABULAR_VIEW.
   *
   * @param dID   DID of document for which document info panel is to be shown.
   */
  public void setDocInfoRevisionID(final BigInteger dID)
  {
    // Caches the revision shown in the document info panel: it is looked up through
    // DocumentManager when the given ID object differs from the stored one, and also when nothing
    // is cached yet. showHideDocInfo and resetExpandoState pass BigInteger.valueOf(-1) when there
    // is no document, and that value leaves the cached revision null.
    if (m_DocInfoRevisionID != dID)
    {
      m_DocInfoRevisionID = dID;
      if (dID == BigInteger.valueOf(-1))
      {
        m_DocInfoRevision = null;
      }
      else
      {
        m_DocInfoRevision =
          DocumentManager.getInstance().findByDID(null, dID);
      }
    }
    else if (m_DocInfoRevision == null && dID != BigInteger.valueOf(-1))
    {
      // The ID is unchanged but no revision is cached, so it is fetched now.
      m_DocInfoRevision =
        DocumentManager.getInstance().findByDID(null, dID);
    }
  }

  /**
   * Get the DID of the document for which document info panel is
   * currently being shown in the TABULAR_VIEW.
   *
   * @return DID of document for which document info panel is shown.
   */
  public BigInteger getDocInfoRevisionID()
  {
    return m_DocInfoRevisionID;
  }

  /**
   * Get the Revision for which document info panel is
   * currently being shown in the THUMBNAIL_VIEW.
   *
   * @return Revision of document for which document info panel is shown.
   */
  public Revision getDocInfoRevision()
  {
    return m_DocInfoRevision;
  }

  /**
   * Set the GUID of the folder for which folder info panel is
   * currently being shown in the TABULAR_VIEW.
   *
   * @param guid    GUID of folder for which folder info panel is to be shown.
   */
  public void setFldInfoGUID(final String guid)
  {
    // A non-empty GUID triggers a folder lookup only when it differs from the stored GUID; null or
    // an empty string clears the folder and stores the GUID as given.
    if ((guid != null) && !guid.equals(""))
    {
      if (!guid.equals(m_FldInfoGUID))
      {
        m_FldInfoGUID = guid;
        m_FldInfo = FolderManager.getInstance().findByGuid(null, guid);
      }
    }
    else
    {
      m_FldInfoGUID = guid;
      m_FldInfo = null;
    }
  }

  /**
   * Get the GUID of the folder for which folder info panel is
   * currently being shown in the TABULAR_VIEW.
   *
   * @return GUID of folder for which folder info panel is shown.
   */
  public String getFldInfoGUID()
  {
    return m_FldInfoGUID;
  }

  /**
   * Get the Folder for which folder info panel is
   * currently being shown in the TABULAR_VIEW.
   *
   * @return Folder for which folder info panel is shown.
   */
  public Folder getFldInfo()
  {
    return m_FldInfo;
  }

  /**
   * Set the Link for which actions menu is currently
   * being shown in any of the views.
   *
   * @param link    Link for which actions menu is to be shown.
   */
  public void setDocLink(final Link link)
  {
    m_DocLink = link;
  }

  /**
   * Get the Link for which actions menu is currently
   * being shown in any of the views.
   *
   * @return Link for which actions menu is shown.
   */
  public Link getDocLink()
  {
    return m_DocLink;
  }

  /**
   * Set the Folder/Library for which the context menu is currently
   * being shown in any of the views.
   *
   * @param folder  Folder/Library for which the context menu is to be shown.
   */
  public void setCtxFolder(final Folder folder)
  {
    m_CtxFolder = folder;
  }

  /**
   * Get the Folder/Library for which the context menu is currently
   * being shown in any of the views.
   *
   * @return Folder/Library for which the context menu is shown.
   */
  public Folder getCtxFolder()
  {
    return m_CtxFolder;
  }

  /**
   * Get the item type for the item for which actions menu is currently
   * being shown in the TABULAR_VIEW.
   *
   * @return Item type for the item for which actions menu is shown.
   */
  public ItemType getSelectedItemType()
  {
    return m_SelectedItemType;
  }

  /**
   * Get the number of selected items.
   *
   * @return The number of selected items.
   */
  public int getSelectedItemsCount()
  {
    return getSelectedItems().size();
  }

  /**
   * Get the boolean value indicating whether any items are selected.
   *
   * @return  true if any item is selected; otherwise false.
   */
  public boolean isSelected()
  {
    // Stops at the first selected item; an empty item list gives false.
    boolean selected = false;
    for (Item itm : m_Items)
    {
      if (itm.isSelected())
      {
        selected = true;
        break;
      }
    }

    return selected;
  }

  /**
   * Get the boolean value indicating whether only one item is selected.
   *
   * @return  true if and only if one item is selected; otherwise false.
   */
  public boolean isSingleSelected()
  {
    // Three states: null means no selected item seen yet, true means exactly one, false means a
    // second was found. Example: with items 2 and 5 selected, item 2 sets true and item 5 sets
    // false and ends the scan.
    Boolean singleSelected = null;
    for (Item itm : m_Items)
    {
      if (itm.isSelected())
      {
        if (singleSelected != null)
        {
          singleSelected = false;
          break;
        }

        singleSelected = true;
      }
    }

    // Null, when nothing is selected, also yields false.
    return (singleSelected != null && singleSelected);
  }

  /**
   * Get the boolean value indicating whether only a single document item 
   * is selected.
   *
   * @return  true if and only if single document item is selected; 
             otherwise false.
   */
  public boolean isSingleSelectedDocument()
  {
    // With exactly one item selected, "any selected document" tells whether that one item is a
    // Link.
    return isSingleSelected() && isAnySelectedDocumentObject();
  }

  /**
   * Get the boolean value indicating whether only a single folder item 
   * is selected.
   *
   * @return  true if and only if single folder item is selected; otherwise 
             false.
   */
  public boolean isSingleSelectedFolder()
  {
    // With exactly one item selected, "any selected folder" tells whether that one item is a
    // Folder.
    return isSingleSelected() && isAnySelectedFolderObject();
  }

  /**
   * Get the boolean value indicating whether multiple items are selected.
   *
   * @return  true if and only if multiple items are selected; otherwise false.
   */
  public boolean isMultipleSelected()
  {
    // Counting stops at two, so the scan ends early on large lists with many selected items.
    int count = 0;
    for (Item itm : m_Items)
    {
      if (itm.isSelected())
      {
        if (++count == 2)
        {
          break;
        }
      }
    }

    return (count >= 2);
  }

  /**
   * Get selected link.
   *
   * @return  Selected link, or null if no links are selected.
   */
  public Link getSelectedLink()
  {
    // The first selected item is cast to Link, so callers must only use this while the selection
    // holds documents; null means nothing is selected, and callers then fall back to getDocLink.
    Link link = null;
    for (Item itm : m_Items)
    {
      if (itm.isSelected())
      {
        link = (Link)itm.getAbstractItem();
        break;
      }
    }

    return link;
  }

  /**
   * Get selected item.
   *
   * @return  Selected item, or null if no item is selected.
   */
  public AbstractItem getSelectedItem()
  {
    // Returns the first selected item of any type, in m_Items order, or null.
    AbstractItem ai = null;
    for (Item itm : m_Items)
    {
      if (itm.isSelected())
      {
        ai = itm.getAbstractItem();
        break;
      }
    }

    return ai;
  }

  /**
   * Get selected links.
   *
   * @return  List of selected links; can be empty if no links are selected.
   */
  public List<Link> getSelectedLinks()
  {
    // Every selected item is cast to Link, so the selection must contain documents only.
    ArrayList<Link> links = new ArrayList<>();
    for (Item itm : m_Items)
    {
      if (itm.isSelected())
      {
        links.add((Link)itm.getAbstractItem());
      }
    }

    return links;
  }

  /**
   * Get selected items.
   *
   * @return  List of selected items; can be empty if no items are selected.
   */
  public List<AbstractItem> getSelectedItems()
  {
    // A new list in m_Items order on every call; empty, never null, when nothing is selected.
    ArrayList<AbstractItem> items = new ArrayList<>();
    for (Item itm : m_Items)
    {
      if (itm.isSelected())
      {
        items.add(itm.getAbstractItem());
      }
    }

    return items;
  }

  /**
   * Set the flag that indicates whether all the items are selected or not
   *
   * @param selectAll   The flag that indicates whether all the items 
   *                    are selected.
   */
  public void setSelectAll(final boolean selectAll)
  {
    m_SelectAll = selectAll;
  }

  /**
   * Get the boolean value indicating whether all the items are selected
   * or not.
   *
   * @return  true if all the items are selected; otherwise false.
   */
  public boolean isSelectAll()
  {
    return m_SelectAll;
  }

  /**
   * Set the boolean value indicating the value of DIS mode
   *
   * @param disMode   The flag that indicates the value of DIS mode
   */
  public void setDisMode(final boolean disMode)
  {
    m_DisMode = disMode;
  }

  /**
   * Get the boolean value indicating whether or not if in DIS mode
   *
   * @return  true if in DIS mode; otherwise false.
   */
  public boolean isDisMode()
  {
    return m_DisMode;
  }

  public void setMultiSelectDisabled(boolean multiSelectDisabled)
  {
    m_MultiSelectDisabled = multiSelectDisabled;
  }

  public boolean isMultiSelectDisabled()
  {
    return m_MultiSelectDisabled;
  }

  /**
   * Get the boolean value indicating whether or not to show rename menu item
   *
   * @return  true if the rename menu item is to be shown; otherwise false.
   */
  public boolean isRenderRenameMenu()
  {
    // The rename entry is hidden when the context folder is the current library root and that root
    // is a library, or when the context folder is any library; both the context folder and the
    // document library must be set.
    boolean okToRender = true;
    if((
         getCtxFolder().getFFolderGUID().equals(
           getDocumentLibrary().getFFolderGUID()
         ) && getDocumentLibrary().isLibrary()
       ) || getCtxFolder().isLibrary())
    {
      okToRender = false;
    }

    return okToRender;
  }


  /**
   * Get boolean value indicating if link is for latest revision or not
   * @return true if is latest revision
   */
  public boolean isLatestRevision()
  {
    // The selected link is used first and the menu's link otherwise; one of them must be set.
    Link selectedLink = getSelectedLink();
    if (selectedLink == null)
    {        
      selectedLink = getDocLink();
    }

    Revision revision = selectedLink.getRevision();
    if (revision != null)
    {
      final String dDocName = revision.getDDocName();
      // The latest revision is fetched by dDocName and kept in m_DocInfoLatestRevision.
      m_DocInfoLatestRevision =
        DocumentManager.getInstance().findByDDocName(null, dDocName, false);

      final BigInteger selectedRevisionDID = revision.getDID();
      final BigInteger latestRevisionDID = m_DocInfoLatestRevision.getDID();
      // Objects.equals compares the two dIDs and also handles null. Example: selected dID 101
      // against latest dID 105 gives false; 105 against 105 gives true.
      if (Objects.equals(selectedRevisionDID, latestRevisionDID))
        return true;
    }

    // A link without a revision also counts as not latest.
    return false;
  }


  /**
   * Set the COAO Correct Extension flag
   */
  public void setCOAOCorrectExtension()
  {
    // The flag is cleared first so the value computed for an earlier document never carries over.
    resetExtension(false);
    Link selectedLink = getSelectedLink();
    if (selectedLink == null)
    {        
      selectedLink = getDocLink();
    }

    // The revision's extension is tested against the supported list; an empty or null extension
    // leaves the flag false.
    String dextension = selectedLink.getRevision().getDExtension();
    if (!StringUtils.isNullOrEmpty(dextension) && validExtension(dextension ))
    {
      setCorrectExtension(true);
    }
  }

  /**
   * Validate extensions 
   * @param extension   Document extension.
   * @return true if the extension matches a supported COAO extension pattern.
   */
  private boolean validExtension(String extension)
  {
    // The supported extensions form one string of patterns separated by "|".
    String supportedCoaoExtensions = 
             DocumentOperationHelper.getCoaoSupportedExtensions();

    if( !StringUtils.isNullOrEmpty(supportedCoaoExtensions))
    {
      StringTokenizer supportedExtensions = 
                      new StringTokenizer(supportedCoaoExtensions, "|");

      while (supportedExtensions.hasMoreTokens())
      {
        String token = supportedExtensions.nextToken();
        // "*" becomes the regular expression ".*" and both sides are lowercased before
        // String.matches, which must match the whole extension. Example: the list "doc*|xls"
        // accepts "DOCX" through "doc.*" and rejects "pdf"; other characters keep their
        // regular-expression meaning.
        token = token.replace("*",".*");
        if (extension.toLowerCase().matches(token.toLowerCase()))
        {
          return true;
        }
      }
    }
    // An empty or null list, or no matching token, gives false.
    return false;
  }


  /**
   * Sets the boolean value 
   * @param correctExtension
   */
  private void setCorrectExtension(boolean correctExtension)
  {
    m_CorrectExtension = correctExtension;
  }

  /**
   * Resets the extension flag
   */
  private void resetExtension(boolean extension)
  {
    m_CorrectExtension = extension;
  }

  /**
   * Return the boolean value for the correct extension
   */
  public boolean isCorrectExtension()
  {
    return m_CorrectExtension;
  }

  public String getWebdavURL()
  {
    // Read from configuration on each call rather than cached.
    WccInstance wccInstance = WccContext.getWccInstance(null);
    ConfigurationManager cm = ConfigurationManager.getInstance();
  
    return cm.getWebdavbaseurl(wccInstance);
  }

  /* 
   * Returns the absolute HTTP CGI URL of the configured WCC server.
   *
   * @return String of the CGI URL for this WCC server instance.
   */
  public String getWebRootCGIPath()
  {
    // Read from configuration on each call for the current WCC instance.
    WccInstance wccInstance = WccContext.getWccInstance(null);
    ConfigurationManager cm = ConfigurationManager.getInstance();
  
    return cm.getHttpAbsoluteCgiUrl(wccInstance);
  }

  /**
   * Update the page bean.
   */
  public void updatePageBean()
  {
    // The items are rebuilt first so the expando and single-select resets apply to the new
    // listing; refreshPage calls this in DIS mode.
    updateItems();
    resetExpandoState();
    resetSingleSelectState();
  }

  /**
   * reset the folder tree to library root.
   */
  public void resetTreeToLibraryRoot()
  {
    // Returns the selection, row key and tree breadcrumb to the library root without building a
    // new tree model and without changing the ancestor breadcrumb items.
    setSelectedFolderGUID(getDocumentLibraryGUID());
    setSelectedFolder(getDocumentLibrary());
    List<String> rowKey = new ArrayList<>(1);
    rowKey.add(getDocumentLibraryGUID());
    setSelectedRowKey(rowKey);
    
    // Reset the folder path breadcrumb
    ParsedPath folderPath = new ParsedPath(getDocumentLibrary());
    // The first breadcrumb of the library's parsed path is the one attached to the single tree
    // item.
    Breadcrumb br = folderPath.getBreadcrumbs().get(0);
    
    ArrayList<FolderItem> folderItems = new ArrayList<>();
    FolderItem item = new FolderItem(
      getDocumentLibrary().getFFolderName(), new ArrayList<>(rowKey), br);
    
    // The new tree breadcrumb holds only the root item, named after the library folder, with a
    // copy of the root row key.
    folderItems.add(item);
    setTreeFolderPathItems(folderItems);
    
    // Collapse back to one level
    collapseTreeToOnlyRootNode(rowKey, true);
    
    // Reset/update the capabilities for the new folder
    m_FolderCapabilities = setFolderCapabilities();
  }
  
  /**
   * Return the folder capability values for the folder,
   * suitable for use by the folder action UI popup menu.
   *
   * @return Folder capability values.
   */
  public Map<String,Boolean> getFolderMenuCapabilities()
  {
    // If the folder capabilities not already set, then set them now.
    
    if (m_FolderCapabilities == null)
    {
      // Computed once on first use; tree selection and library changes replace the map afterwards.
      m_FolderCapabilities = setFolderCapabilities();
    }

    // Return the capabilities in the value that is suitable for use by
    // the folder action UI popup menu (which is a Map<String,Boolean>).
    return m_FolderCapabilities;
  }

  /**
   * Return the folder capability values for the folder selected by 
   * right click from a folder pane.
   *
   * @return Folder capability values.
   */
  public Map<String,Boolean> getCtxFolderMenuCapabilities()
  {
    // If the folder capabilities for the selected folder not already set, 
    // then set them now.
    if (m_CtxFolderCapabilities == null && getCtxFolder() != null)
    {
      // Computed only when missing and only when a context folder is set; the popup fetch
      // listeners and the follow, unfollow and share handlers overwrite it directly.
      List<AbstractItem> folders = new ArrayList<>();
      folders.add(getCtxFolder());
      m_CtxFolderCapabilities = getFolderCapabilities(folders);
    }

    // Return the capabilities in the value that is suitable for use by
    // the folder action UI popup menu (which is a Map<String,Boolean>).
    return m_CtxFolderCapabilities;
  }

  /**
   * Return the revision capability values for the selected revision,
   * suitable for use by any UI action menu.
   *
   * @return Document capability values.
   */
  public Map<String,Boolean> getDocumentMenuCapabilities()
  {
    // Null until a document popup menu, a single selection or selectAll has filled it.
    return m_DocumentCapabilities;
  }

  /**
   * Return the capability values for selected items, suitable for use by any
   * UI action menu.
   *
   * @return Multiple item capability values.
   */
  public Map<String,Boolean> getMultiItemMenuCapabilities()
  {
    // Null until two or more items have been selected through Item.setSelected or selectAll.
    return m_MultiItemCapabilities;
  }
  
  /**
   * Return true or false depending on whether any of the selected items is 
   * a broken shortcut.
   *
   * @return boolean
   */
  public boolean isAnySelectedBrokenShortcut()
  {
    // Links are checked directly; any other item is treated as a Folder and is checked only when
    // it is a shortcut.
    boolean result = false;
    final List<AbstractItem> selectedItems = getSelectedItems();
    if (selectedItems != null && selectedItems.size() > 0)
    {
      for (AbstractItem ai : selectedItems)
      {
        if (ai instanceof Link)
        {
          if (((Link)ai).isBrokenShortcut()) 
          {
            result = true;
            break;
          }
        }
        else
        {
          final Folder fld = (Folder)ai;
          if (fld.isShortcut())
          {
            if (fld.isBrokenShortcut()) 
            {
              result = true;
              break;
            }
          }
        }
      }
    }
    
    return result;
  }

  /**
   * Return true or false depending on whether any of the selected items is 
   * a folder object.
   *
   * @return boolean
   */
  public boolean isAnySelectedFolderObject()
  {
    // True as soon as one selected item is a Folder, which includes libraries.
    boolean result = false;
    final List<AbstractItem> selectedItems = getSelectedItems();
    if (selectedItems != null && selectedItems.size() > 0)
    {
      for (AbstractItem ai : selectedItems)
      {
        if (ai instanceof Folder)
        {
          result = true;
          break;
        }
      }
    }
    
    return result;
  }

  /**
   * Return true or false depending on whether any of the selected items is 
   * a document object.
   *
   * @return boolean
   */
  public boolean isAnySelectedDocumentObject()
  {
    // True as soon as one selected item is a Link.
    boolean result = false;
    final List<AbstractItem> selectedItems = getSelectedItems();
    if (selectedItems != null && selectedItems.size() > 0)
    {
      for (AbstractItem ai : selectedItems)
      {
        if (ai instanceof Link)
        {
          result = true;
          break;
        }
      }
    }
    
    return result;
  }
  
  /**
   * Get the right icon for the folder in the folder tree.
   *
   * @return right icon file name
   */
  public String getTreeFolderTypeIcon()
  {
    // The EL variable node is the tree row being rendered; the plain folder icon is the default
    // when no other case applies.
    String fileName = "tree_folder.png";
    
    Node node = (Node) JsfUtils.resolveExpression("#{node}");
    // For shortcuts the broken case is checked first, then query folders, retention folders, cloud
    // folders and enterprise library shortcuts, and anything else gets the generic shortcut icon.
    if (node.isShortcut())
    {
      if (node.isBrokenShortcut())
      {
        fileName = "tree_blind_shortcut.png";
      }
      else if (node.isQueryFolder())
      {
        // A query folder shortcut gets the system library shortcut icon when it points into a
        // system library and the query folder shortcut icon otherwise.
        if (!node.isSystemLibraryShortcut())
        {
          fileName = "tree_queryfolder_shortcut.png";
        }
        else if (node.isSystemLibraryShortcut())
        {
          fileName = "tree_sys_library_shortcut.png";
        }
      }
      else if (node.isRetentionFolder())
      {
        fileName = "tree_retn_folder_shortcut.png";
      }
      else if (node.isCloudFolder())
      {
        fileName = "tree_cloudfolder_shortcut.png";
      }
      else if (node.isEnterpriseLibraryShortcut())
      {
        fileName = "tree_library_shortcut.png";
      }
      else
      {
        fileName = "tree_folder_shortcut.png";
      }
    }
    else if (node.isLibrary())
    {
      if(node.getLibraryType() == FolderTreeModel.Node.LibraryType.ENTERPRISE)
      {
        fileName = "tree_library.png";
      }
      else
      {
        fileName = "tree_sys_library.png";
      }
    }
    else if (node.isQueryFolder())
    {
      fileName = "tree_queryfolder.png";
    }
    else if (node.isRetentionFolder())
    {
      fileName = "tree_retn_folder.png";
    }
    else if (node.isCloudFolder())
    {
      fileName = "tree_cloudfolder.png";
    }
    
    return fileName;
  }

  /**
   * Get the right icon for the folder in the folder search results list.
   *
   * @return right icon file name
   */
  public String getFolderSearchFolderTypeIcon()
  {
    String fileName = "tree_folder.png";
    
    // The EL variable folder is the current row of the folder search results; any shortcut gets
    // the generic shortcut icon, and libraries and trash are not told apart here.
    Folder folder = (Folder) JsfUtils.resolveExpression("#{folder}");
    if (folder.isShortcut())
    {
      fileName = "tree_folder_shortcut.png";
    }
    else if (folder.isQueryFolder())
    {
      fileName = "tree_queryfolder.png";
    }
    else if (folder.isRetentionFolder())
    {
      fileName = "tree_retn_folder.png";
    }
    else if (folder.isCloudFolder())
    {
      fileName = "tree_cloudfolder.png";
    }

    return fileName;
  }

  /**
   * Return the rightPaneDisplayMode for DocumentsPage.
   * This parameter will be used to determine which pane in DocumentsPage
   * needs to be displayed on the right hand side.
   * This parameter is always recalculated by just look at the selected 
   * folder in context.
   *
   * @return rightPaneDisplayMode
   */
  public String getRightPaneDisplayMode()
  {
    // Returns one of "None", "BrokenShortcut", "RetentionFolder", "CloudFolder" or
    // "PackagedSearch"; the selected folder is only examined while the search bar has a folder.
    String mode = "None";
    final SearchBean searchBean = SearchBean.getCurrentInstance();
    if (searchBean.getSearchBarBean().getFolder() != null)
    {
      Folder folder = getSelectedFolder();
      // A shortcut counts as a retention folder when its target is one; a working shortcut to any
      // other kind of folder leaves "None".
      if (folder.isShortcut())
      {
        if (folder.isBrokenShortcut())
        {
          mode = "BrokenShortcut";
        }
        else if (folder.getTarget().isRetentionFolder())
        {
          mode = "RetentionFolder";
        }
      }
      else if (folder.isRetentionFolder())
      {
        mode = "RetentionFolder";
      }
      else if (folder.isCloudFolder())
      {
        mode = "CloudFolder";
      }
    }
    else if (MainBean.getCurrentInstance().getPageType() == 
        PageType.PACKAGED_SEARCH_PAGE )
    {
      mode = "PackagedSearch";
    }
    
    return mode;
  }
  
  /**
   * Do we need to render the Go menu item
   *
   * @return true/false
   */
  public boolean getRenderGoMenuItem()
  {
    // special case is when we have a query folder shortcut
    // inside the enterprise library that points to the query folder
    // inside a system library. The default is false.
    
    boolean render = false;
    // True only for a working query folder, or a shortcut to one resolved to its target, that lies
    // outside a system library; broken shortcuts always give false.
    Folder folder = getSelectedFolder();
    if (!folder.isBrokenShortcut())
    {
      if (folder.isQueryFolder())
      {
        if (folder.isShortcut())
        {
          folder = folder.getTarget();
        }
        if (!folder.isInSystemLibrary())
        {
          render = true;
        }
      }
    }
    
    return render;
  }

  /**
   * Do we need to render the breadcrumbs.
   * The default is true.
   *
   * @return true/false
   */
  public boolean getRenderBreadcrumbs()
  {
    // Breadcrumbs are hidden in search style, for a system library query folder used as the search
    // bar folder, and on the trash page.
    boolean render = true;
    final SearchBarBean searchBarBean = 
      SearchBean.getCurrentInstance().getSearchBarBean();
    
    // No breadcrumb links when in search mode
    if (searchBarBean.getStyle() == SearchBarBean.Style.SEARCH)
    {
      render = false;
    }
    // No breadcrumbs when in query folder mode
    else if (searchBarBean.getFolder() != null && 
             getDocumentLibrary().isInSystemLibrary() && 
             getDocumentLibrary().isQueryFolder())
    {
      render = false;
    }
    // Suppress breadcrumbs when in Trash mode
    else if (MainBean.getCurrentInstance().getPageType() == 
              PageType.TRASH_LIST_PAGE)
    {
      render = false;
    }
    
    return render;
  }

  public boolean isIncludeSubfolders()
  {
    // True only for a document query running in SEARCH_DESCENDANTS mode; other query types give
    // false.
    boolean b = false;
    final SearchBarBean searchBarBean = 
      SearchBean.getCurrentInstance().getSearchBarBean();
    if (searchBarBean.getQueryType() == SearchBarBean.QueryType.DOCUMENT_QUERY)
    {
      b = searchBarBean.getDocumentQuery().getMode() == 
        DocumentQuery.Mode.SEARCH_DESCENDANTS;
    } 
    
    return b;
  }

  /**
   * Return boolean for whether we should render dynamic conversion related
   * graphics or not.
   *
   */
  public boolean isDynamicConversionEnabled()
  {
    // Read from configuration on each call.
    WccInstance wccInstance = WccContext.getWccInstance(null);
    ConfigurationManager cm = ConfigurationManager.getInstance();
    
    return cm.isDynamicConversionEnabled(wccInstance);
  }


  /**
   * Return boolean for whether accounts are enabled.
   *
   */
  public boolean isAccountsEnabled()
  {
    return ElFunctions.isAccountsEnabled();
  }

  /**
   * Depending on whether it is a Blind Shortcut or Normal document,
   * return a message.
   *
   */
  public String getDocImageShortDesc()
  {
    // The current row's item must be a Link, since it is cast directly.
    Link link = (Link)JsfUtils.resolveExpression("#{item.abstractItem}");
    String filename = link.getFFileName();
    
    // Set default short description
    String shortDesc = "";
    String stdDocShortcutAlt = null;
    String stdDoctAlt = null;

    // The base text is the shortcut text, with the broken-shortcut tooltip appended in brackets
    // for a broken one, or else the plain document text.
    if (link.isShortcut())
    {
      stdDocShortcutAlt =
        LocalizationUtils.formatMessage(
          DocumentsBundle.class, "DOCUMENT_SHORTCUT_ALT", filename);
      if (link.isBrokenShortcut())
      {
        //Blind shortcut
        String brokenDocShortcutMsg = 
          LocalizationUtils.formatMessage(
            DocumentsBundle.class, "BLIND_SHORTCUT_DOCUMENT_TOOLTIP");
        shortDesc = stdDocShortcutAlt + " (" + brokenDocShortcutMsg + ")";
      }
      else
      {
        shortDesc = stdDocShortcutAlt;
      }
    }
    else
    {
      stdDoctAlt =
        LocalizationUtils.formatMessage(
          DocumentsBundle.class, "DOCUMENT_ALT", filename);
      shortDesc = stdDoctAlt;
    }
    
    // In screen reader mode, add the title and any asset indication
    if (RequestContext.getCurrentInstance().getAccessibilityMode() == 
        Accessibility.SCREEN_READER)
    {
      String thumbnailUrl = UrlUtils.getThumbnailImageUrl(link.getRevision());
      String dDocTitle = 
        (link.getRevision().getDDocTitle() != null) 
          ? link.getRevision().getDDocTitle() : "";
      // When a revision is both an image and a video asset, the video note is the one kept because
      // it is set second.
      String damIndication = "";
      if (link.getRevision().isImageAsset())
      {
        damIndication = " (" + LocalizationUtils.formatMessage(
          DocumentsBundle.class, "IMAGE_ASSET_INDICATION") + ")";
      }
      if (link.getRevision().isVideoAsset())
      {
        damIndication = " (" + LocalizationUtils.formatMessage(
          DocumentsBundle.class, "VIDEO_ASSET_INDICATION") + ")";
      }
      // The title is left out when it equals the file name, so the text does not repeat it.
      String title = (filename.equals(dDocTitle) ? "" : dDocTitle);
      if (link.isShortcut())
      {
        // A broken shortcut keeps the base text built above, even in screen reader mode.
        if (!link.isBrokenShortcut())
        {
          // Outside the tabular view and with a thumbnail URL, the thumbnail text with file name
          // and title is used; otherwise the base text plus the asset note.
          if (getSelectedView() != 
              PersonalizationBean.ViewType.TABULAR_VIEW && thumbnailUrl != null)
          {
            shortDesc = LocalizationUtils.formatMessage(
              DocumentsBundle.class, "DOCUMENT_SHORTCUT_THUMB_ALT", 
                filename, title) + damIndication;
          }
          else 
          {
            shortDesc = stdDocShortcutAlt + damIndication;
          }
        }
      }
      else 
      {
        if (getSelectedView() != 
          PersonalizationBean.ViewType.TABULAR_VIEW && thumbnailUrl != null)
        {
          shortDesc = LocalizationUtils.formatMessage(
            DocumentsBundle.class, "DOCUMENT_THUMB_ALT", 
              filename, title) + damIndication;
        }
        else 
        {
          shortDesc = stdDoctAlt + damIndication;
        }
      }
    }
    
    return shortDesc;
  }


  /**
   * Return the workflow step type status for the current item's revision,
   * localized from DocumentsBundle.
   */
  public String getWfStepTypeStatus()
  {
    // Resolves the revision of the row being rendered and maps it through the private helper.
    final Revision rev = (Revision)JsfUtils.
      resolveExpression("#{item.abstractItem.revision}");
    return getWfStepTypeStatus(rev);
  }


  /**
   * Return the workflow step type status for the currently seleted revision
   * in the ThumbNail View.
   *
   */
  public String getWfStepTypeStatusForThumbnailView()
  {
    // The thumbnail view uses the revision cached for the info panel instead of a row variable.
    final Revision rev = getDocInfoRevision();
    return getWfStepTypeStatus(rev);
  }

  /**
   * Set true by every Item.setSelected call and false when the single selected document turns out
   * to be stale.
   */
  public boolean getRenderToolbarMenu()
  {
    return m_RenderToolbarMenu;
  }

  /**
   * Set the GUID of the source folder.
   *
   * @param sourceFolderGUID    GUID of source folder.
   */
  public void setSourceFolderGUID(final String sourceFolderGUID)
  {
    m_SourceFolderGUID = sourceFolderGUID;
  }

  /**
   * Get the GUID of the source folder.
   *
   * @return GUID of source folder.
   */
  public String getSourceFolderGUID()
  {
    return m_SourceFolderGUID;
  }
  
  /**
   * Get the folder icons based upon its item type Link/Folder.
   *
   * @return icon file name
   */
  public Map<String,String> getFolderTypeIcon()
  {
    // The map holds a small icon under "src_sm", a large icon under "src_lg" and localized text
    // under "alt"; the current row's item must be a Folder.
    Map<String,String> properties = new HashMap<>(2);
    Folder folder = (Folder)JsfUtils.resolveExpression("#{item.abstractItem}");
    
    String folderName = folder.getFFolderName();
    
    if (folder.isShortcut())
    {
      properties.put("src_sm", "folder_shortcut.png");

      // In the thumbnail view shortcuts use the plain large folder icon rather than the shortcut
      // variant; the same pattern repeats for each kind of shortcut below.
      properties.put(
        "src_lg", 
        getSelectedView() == PersonalizationBean.ViewType.THUMBNAIL_VIEW ?
          "folder_lg.png" :
          "folder_shortcut_lg.png");

      properties.put("alt", LocalizationUtils.formatMessage(
        DocumentsBundle.class, "FOLDER_SHORTCUT_ALT", folderName));

      // A broken shortcut overrides all three entries with the broken shortcut icons and a text
      // that adds the broken-shortcut tooltip.
      if (folder.isBrokenShortcut())
      {
        properties.put("src_sm", "blind_folder_shortcut.png"); 
        properties.put("src_lg", "blind_folder_shortcut_lg.png");
        String shortDesc = LocalizationUtils.formatMessage(
            DocumentsBundle.class, "GENERIC_SHORTCUT_ALT", folderName) + 
          " (" + LocalizationUtils.formatMessage(
            DocumentsBundle.class, "BLIND_SHORTCUT_ITEM_TOOLTIP") + ")";

        properties.put("alt", shortDesc);
      }
      else if (folder.isQueryFolder())
      {
        // A query folder shortcut without a target keeps the generic shortcut entries set above.
        if (folder.getTarget() != null)
        {
          final Folder targetFolder = folder.getTarget();
          // A target inside a system library gets system library shortcut icons; any other target
          // gets query folder shortcut icons.
          if (targetFolder.isInSystemLibrary())
          {
            properties.put("src_sm", "system_library_shortcut.png");
            properties.put(
              "src_lg", 
              getSelectedView() == PersonalizationBean.ViewType.THUMBNAIL_VIEW ?
                "system_library_lg.png" :
                "system_library_shortcut_lg.png");

            properties.put("alt", LocalizationUtils.formatMessage(
              DocumentsBundle.class, "SYSTEM_LIBRARY_SHORTCUT_ALT", 
                folderName));
          }
          else
          {
            properties.put("src_sm", "queryfolder_shortcut.png");
            properties.put(
              "src_lg", 
              getSelectedView() == PersonalizationBean.ViewType.THUMBNAIL_VIEW ?
                "queryfolder_lg.png" :
                "queryfolder_shortcut_lg.png");

            properties.put("alt", LocalizationUtils.formatMessage(
              DocumentsBundle.class, "QUERY_FOLDER_SHORTCUT_ALT", folderName));
          }
        }  
      }
     else if (folder.isRetentionFolder())
      {
        properties.put("src_sm", "retnfolder_shortcut.png");
        properties.put(
          "src_lg", 
          getSelectedView() == PersonalizationBean.ViewType.THUMBNAIL_VIEW ?
            "retnfolder_lg.png" : "retnfolder_shortcut_lg.png");

        properties.put(
          "alt", 
          LocalizationUtils.formatMessage(
            DocumentsBundle.class, "RETENTION_FOLDER_SHORTCUT_ALT", 
              folderName));
      }
      else if (folder.isCloudFolder())
      {
        properties.put("src_sm", "cloudfolder_shortcut.png");
        properties.put(
          "src_lg",
          getSelectedView() == PersonalizationBean.ViewType.THUMBNAIL_VIEW ?
            "cloudfolder_lg.png" : "cloudfolder_shortcut_lg.png");

        properties.put("alt", LocalizationUtils.formatMessage(
          DocumentsBundle.class, "CLOUD_FOLDER_SHORTCUT_ALT", folderName));
      }
      else if (folder.getTarget() != null)
      {
        final Folder targetFolder = folder.getTarget();
        // Only a target that is a library inside the enterprise library gets library shortcut
        // icons; other targets keep the generic shortcut entries.
        if (targetFolder.isLibrary()&& targetFolder.isInEnterpriseLibrary())
        {
          properties.put("src_sm", "library_shortcut.png");
          properties.put(
            "src_lg", 
            getSelectedView() == PersonalizationBean.ViewType.THUMBNAIL_VIEW ?
              "library_lg.png" :
              "library_shortcut_lg.png");

          properties.put("alt", LocalizationUtils.formatMessage(
            DocumentsBundle.class, "ENTERPRISE_LIBRARY_SHORTCUT_ALT", 
              folderName));
        }
      }
    }
    else if (folder.isLibrary())
    {
      // Non-shortcut libraries are split into system and enterprise libraries by
      // isInSystemLibrary.
      if (folder.isInSystemLibrary())
      {
        properties.put("src_sm", "system_library.png");
        properties.put("src_lg", "system_library_lg.png");
        properties.put("alt", LocalizationUtils.formatMessage(
          DocumentsBundle.class, "SYSTEM_LIBRARY_ALT", folderName));
      }
      else // enterprise library
      {
        properties.put("src_sm", "library.png");
        properties.put("src_lg", "library_lg.png");
        properties.put("alt", LocalizationUtils.formatMessage(
          DocumentsBundle.class, "ENTERPRISE_LIBRARY_ALT", folderName));
      }
    }
    else if (folder.isQueryFolder())
    {
      properties.put("src_sm", "queryfolder.png");
      properties.put("src_lg", "queryfolder_lg.png");
      properties.put("alt", LocalizationUtils.formatMessage(
        DocumentsBundle.class, "QUERY_FOLDER_ALT", folderName));
    }
    else if (folder.isRetentionFolder())
    {
      properties.put("src_sm", "retnfolder.png");
      properties.put("src_lg", "retnfolder_lg.png");
      properties.put("alt", LocalizationUtils.formatMessage(
        DocumentsBundle.class, "RETENTION_FOLDER_ALT", folderName));
    }
    else if (folder.isCloudFolder())
    {
      properties.put("src_sm", "cloudfolder.png");
      properties.put("src_lg", "cloudfolder_lg.png");
      properties.put("alt", LocalizationUtils.formatMessage(
        DocumentsBundle.class, "CLOUD_FOLDER_ALT", folderName));
    }
    else // just regular folder
    {
      properties.put("src_sm", "folder.png");
      properties.put("src_lg", "folder_lg.png");
      properties.put("alt", LocalizationUtils.formatMessage(
        DocumentsBundle.class, "FOLDER_ALT", folderName));
    }
    
    return properties;
  }
  
  /**
   * Initialize the client-side click handling for the List View,
   * using the client id of the list view row CSS component.
   *
   * @return null
   */
  public String getListViewRefresher()
  {
    // A getter called while the page renders, used for its side effect of pushing client
    // JavaScript; it returns null so nothing is written to the page.
    s_Logger.log(Level.FINER, "Inside method getListViewRefresher");
    final MainBean mb = MainBean.getCurrentInstance(); 
    final InstanceBean ib = InstanceBean.getCurrentInstance();
    String wccListViewRowCssId = null;
    
    // When MainBean or its component is missing, the id stays null and is concatenated into the
    // script as the text null.
    if (mb!=null && mb.getWccListViewRowCss() != null)
    {
      wccListViewRowCssId = mb.getWccListViewRowCss().getClientId();
      s_Logger.log(Level.FINER, "Inside condition mb.getWccListViewRowCss()!=null, It's not null; the value of clientId is" + wccListViewRowCssId);
    }
    
    // The instance key from InstanceBean makes the client call act on this page instance's script
    // object, in list mode.
    JsfUtils.invokeJavaScript(
      "oracle.wcc.adf.instances.callInstanceMethod('" + ib.getInstanceKey() + "', 'revisionResults.initClientBehaviorHandling', 'documents', 'list', '" + wccListViewRowCssId + "');");
    return null;
  }
  
  /**
   * Initialize the client-side click handling for the Thumbnail View,
   * using the client id of the thumbnail view border CSS component.
   *
   * @return null
   */
  public String getThumbnailViewRefresher()
  {
    // Same pattern as the list view refresher, passing the thumbnail border component's client id
    // and the thumbnail mode.
    s_Logger.log(Level.FINER, "Inside method getThumbnailViewRefresher");
    final MainBean mb = MainBean.getCurrentInstance();
    final InstanceBean ib = InstanceBean.getCurrentInstance();
    String wccThumbnailViewBorderCssId = null;
    if (mb!=null && mb.getWccThumbnailViewBorderCss() != null)
    {
      wccThumbnailViewBorderCssId = mb.getWccThumbnailViewBorderCss().getClientId();
      s_Logger.log(Level.FINER, "Inside condition mb.getWccThumbnailViewBorderCss()!=null; It's not null, the value of clientId is"+wccThumbnailViewBorderCssId); 
    }
    
    JsfUtils.invokeJavaScript(
      "oracle.wcc.adf.instances.callInstanceMethod('" + ib.getInstanceKey() + "', 'revisionResults.initClientBehaviorHandling', 'documents', 'thumbnail', '" + wccThumbnailViewBorderCssId + "');");
    return null;
  }

  /**
   * Initialize the client-side behavior handling for the Tabular View.
   *
   * Since this API is instance based (and not application / JVM global),
   * this method is called for each Tabular View rendered.
   *
   * @return null
   */
  public String getTabularViewRefresher()
  {
    // Tabular mode passes no component id, only the instance key and the mode.
    final InstanceBean ib = InstanceBean.getCurrentInstance();

    JsfUtils.invokeJavaScript(
      "oracle.wcc.adf.instances.callInstanceMethod(" +
        "'" + ib.getInstanceKey() + "'," +
        " 'revisionResults.initClientBehaviorHandling'," +
        " 'documents', 'tabular');"
    );

    return null;
  }

  /**
   * Programmatically set the toolbar local to the current page.
   */
  public void setToolBar(RichPanelBorderLayout toolBar)
  {
    // Components are stored in DocumentsBackingBean maps keyed by this bean instead of in fields
    // here, so every bean instance keeps its own component; selectAll, selectNone and
    // Item.setSelected refresh the toolbar found this way.
    DocumentsBackingBean dbb = DocumentsBackingBean.getCurrentInstance();
    dbb.getToolBars().put(this, toolBar);
  }
  
  /**
   * Programmatically return the toolbar local to the current page.
   */
  public RichPanelBorderLayout getToolBar()
  {
    DocumentsBackingBean dbb = DocumentsBackingBean.getCurrentInstance();
    // Returns whatever the map holds for this bean, so the cast result is null until setToolBar
    // has run.
    return (RichPanelBorderLayout) dbb.getToolBars().get(this);
  }

  /**
   * Programmatically set the tree for the current page.
   */
  public void setLhsFolderTree(RichTree tree)
  {
    DocumentsBackingBean dbb = DocumentsBackingBean.getCurrentInstance();
    // The left-hand folder tree used outside bounded task flows; getFolderTree picks it in that
    // case.
    dbb.getLhsFolderTrees().put(this, tree);
  }
  
  /**
   * Programmatically return the tree for the current page.
   */
  public RichTree getLhsFolderTree()
  {
    DocumentsBackingBean dbb = DocumentsBackingBean.getCurrentInstance();
    // Returns the entry kept for this bean, null if no tree has been bound.
    return (RichTree) dbb.getLhsFolderTrees().get(this);
  }

  /**
   * Programmatically set the tree for the current page in TaskFlow.
   */
  public void setRuiFolderTree(RichTree tree)
  {
    DocumentsBackingBean dbb = DocumentsBackingBean.getCurrentInstance();
    // The folder tree used inside a bounded task flow; getFolderTree picks it in that case.
    dbb.getRuiFolderTrees().put(this, tree);
  }
  
  /**
   * Programmatically return the tree for the current page in TaskFlow.
   */
  public RichTree getRuiFolderTree()
  {
    final DocumentsBackingBean dbb = 
      DocumentsBackingBean.getCurrentInstance();
    // Returns the entry kept for this bean, null if no tree has been bound.
    return (RichTree)dbb.getRuiFolderTrees().get(this);
  }

  /**
   * Programmatically return the inline frame for the current page.
   */
  public RichInlineFrame getInlineFrame()
  {
    final DocumentsBackingBean dbb =
      DocumentsBackingBean.getCurrentInstance();
    // Read from the backing bean map keyed by this instance; getFrameRefresher uses its client id
    // as the script instance key.
    final RichInlineFrame inlineFrame = 
      (RichInlineFrame)dbb.getInlineFrames().get(this);
    return inlineFrame;
  }
  
  /**
   * Programmatically set the inline frame for the current page.
   */
  public void setInlineFrame(RichInlineFrame inlineFrame)
  {
    final DocumentsBackingBean dbb =
      DocumentsBackingBean.getCurrentInstance();
    // Stored in the backing bean map under this bean.
    dbb.getInlineFrames().put(this, inlineFrame);
  }

  /**
   * Programmatically return the PS inline frame for the current page.
   */
  public RichInlineFrame getPsFrame()
  {
    final DocumentsBackingBean dbb =
      DocumentsBackingBean.getCurrentInstance();
    // Read from the backing bean map; getPsFrameRefresher calls methods on it, so it must be bound
    // first.
    final RichInlineFrame psFrame =
      (RichInlineFrame)dbb.getPsFrames().get(this);
    return psFrame;
  }
  
  /**
   * Programmatically set the PS inline frame into DocumentBackingBean.
   */
  public void setPsFrame(RichInlineFrame psFrame)
  {
    final DocumentsBackingBean dbb =
      DocumentsBackingBean.getCurrentInstance();
    // Stored in the backing bean map under this bean.
    dbb.getPsFrames().put(this, psFrame);
  }

  /**
   * Programmatically return the NoDcs MessageBox for the current page.
   */ 
  public RichPanelGroupLayout getNoDcsMsgBox()
  {
    final DocumentsBackingBean dbb =
      DocumentsBackingBean.getCurrentInstance();
    // Read from the backing bean map; getFrameRefresher uses it when the inline frame is not
    // rendered.
    final RichPanelGroupLayout noDcsMsgBox =
      (RichPanelGroupLayout)dbb.getNoDcsMsgBoxes().get(this);
    return noDcsMsgBox;
  }

  /**
   * Programmatically set the NoDcs MessageBox into DocumentBackingBean.
   */
  public void setNoDcsMsgBox(RichPanelGroupLayout noDcsMsgBox)
  {
    final DocumentsBackingBean dbb =
      DocumentsBackingBean.getCurrentInstance();
    // Stored in the backing bean map under this bean.
    dbb.getNoDcsMsgBoxes().put(this, noDcsMsgBox);
  }

  /**
   * Programmatically return the listingTitle HBox for the current page.
   */
  public RichPanelStretchLayout getListingTitle()
  {
    final DocumentsBackingBean dbb =
      DocumentsBackingBean.getCurrentInstance();
    // Read from the backing bean map; its client id is passed to the DCS client setup.
    final RichPanelStretchLayout listingTitle =
      (RichPanelStretchLayout)dbb.getListingTitles().get(this);
    return listingTitle;
  }

  /**
   * Programmatically set the listingTitle HBox into DocumentBackingBean.
   */
  public void setListingTitle(RichPanelStretchLayout listingTitle)
  {
    final DocumentsBackingBean dbb = 
      DocumentsBackingBean.getCurrentInstance();
    // Stored in the backing bean map under this bean.
    dbb.getListingTitles().put(this, listingTitle);
  }

  /**
   * Programmatically return the listingBreadcrumb HBox for the current page.
   */
  public RichPanelStretchLayout getListingBreadcrumb()
  {
    final DocumentsBackingBean dbb =
      DocumentsBackingBean.getCurrentInstance();
    // Read from the backing bean map; its client id is passed to the DCS client setup.
    final RichPanelStretchLayout listingBreadcrumb =
      (RichPanelStretchLayout)dbb.getListingBreadcrumbs().get(this);
    return listingBreadcrumb;
  }

  /**
   * Programmatically set the listingBreadcrumb HBox into DocumentBackingBean.
   */
  public void setListingBreadcrumb(RichPanelStretchLayout listingBreadcrumb)
  {
    final DocumentsBackingBean dbb =
      DocumentsBackingBean.getCurrentInstance();
    // Stored in the backing bean map under this bean.
    dbb.getListingBreadcrumbs().put(this, listingBreadcrumb);
  }

  /**
   * Initialize the DCS client in the inline frame.
   *
   * Since this API is instance based (and not application / JVM global),
   * this method is called for each Document Library instance rendered.
   *
   * @return null
   */
  public String getFrameRefresher()
  {
    // Collects the client ids the DCS client script needs; the inline frame id is used when it is
    // rendered and the no-DCS message box id otherwise.
    final MainBean mb = MainBean.getCurrentInstance();
    final String brandingBarClientId = mb.getBrandingBar().getClientId();
    final String tabBarClientId = mb.getTabBar().getClientId();
    final String inlineFrameClientId = getInlineFrame().isRendered()
      ? getInlineFrame().getClientId() : getNoDcsMsgBox().getClientId();
    
    final String listingTitleClientId = getListingTitle().getClientId();
    final String listingBreadcrumbClientId = getListingBreadcrumb().getClientId();
    // Obtain the DCS server URL.
    final String dcsServerUrl = ElFunctions.getDcsServerUrl();
    // The inline frame's client id serves as the script instance key, so each library instance
    // drives its own frame.
    final String jsInstanceKey = getInlineFrame().getClientId();

    Folder cloudFolder = getCloudFolder();
    // Only a cloud folder with an app link gets the message listener and the token update, and
    // this happens before the DCS client is set up below.
    if (cloudFolder != null)
    {
      // Register the DCS message listener and update the app link tokens.
      JsfUtils.invokeJavaScript(
        "oracle.wcc.adf.instances.callInstanceMethod('" +
          jsInstanceKey + "', 'dcs.registerMessageListener');"
      );

      String script =
        "oracle.wcc.adf.instances.callInstanceMethod('" +
          jsInstanceKey + "', 'dcs.updateAppLink', '" +
          cloudFolder.getDAppLinkRefreshToken() + "', '" +
          cloudFolder.getDAppLinkAccessToken() + "', '" +
          cloudFolder.getDRoleName() + "');";

      // Logs the selected folder's name, which may differ from the app link folder used in the
      // script.
      s_Logger.log(
        Level.FINEST, "Invoke script for cloud folder '",
        getSelectedFolder().getFFolderName(), "'");

      JsfUtils.invokeJavaScript(script);
    }

    // Inside a bounded task flow the DCS client is set up only when the branding bar sits in an
    // ADF region, and the region's id is passed in place of the tab bar id.
    if (TaskFlowBean.isBoundedTaskFlow())
    {
      // Only when the naming container is an ADF region.
      final UIComponent taskflowParent =
        mb.getBrandingBar().getNamingContainer();
      // The region is recognized by the simple class name RichRegion rather than by a type check.
      if (taskflowParent != null &&
          taskflowParent.getClass().getSimpleName().equals("RichRegion"))
      {
        final String taskflowParentClientId = taskflowParent.getClientId();
        JsfUtils.invokeJavaScript(
          "oracle.wcc.adf.instances.callInstanceMethod(" +
            "'" + jsInstanceKey + "', " +
            "'dcs.initializeDcsInTaskflow'," +
            " '" + dcsServerUrl + "'," +
            " '" + inlineFrameClientId + "'," +
            " '" + brandingBarClientId + "'," +
            " '" + listingTitleClientId + "'," +
            " '" + listingBreadcrumbClientId + "'," +
            " '" + taskflowParentClientId + "');"
          );
      }
    }
    else
    {
      // Outside a task flow the tab bar's client id is passed instead of a region id.
      JsfUtils.invokeJavaScript(
        "oracle.wcc.adf.instances.callInstanceMethod(" +
          "'" + jsInstanceKey + "'," +
          " 'dcs.initializeDcs'," +
          " '" + dcsServerUrl + "'," +
          " '" + inlineFrameClientId + "'," +
          " '" + brandingBarClientId + "'," +
          " '" + tabBarClientId + "'," +
          " '" + listingTitleClientId + "'," +
          " '" + listingBreadcrumbClientId + "');"
        );
    }

    return null;
  }

  public void setCloudFolderAppLinkUrl(String appLinkUrl)
  {
    m_CloudFolderAppLinkUrl = appLinkUrl;
  }

  public String getCloudFolderAppLinkUrl()
  {
    return m_CloudFolderAppLinkUrl;
  }

  public void setCloudFolder(Folder cloudFolder)
  {
    m_CloudFolder = cloudFolder;
  }

  public Folder getCloudFolder()
  {
    return m_CloudFolder;
  }

  public ArrayList<Item> getSelectedBrokenCloudFolders()
  {
    return m_SelectedBrokenCloudFolders;
  }

  /**
   * Determine whether the context folder is a broken cloud folder, by
   * trying to create its app link.
   *
   * @param fld   The context folder.
   */
  public void setCtxBrokenCloudFolder(Folder fld)
  {
    // Starts false, so only a failure on this call can mark the folder broken.
    m_CtxBrokenCloudFolder = false;
    // Only cloud folders are tested, and only for an authenticated user; everyone else leaves the
    // flag false.
    if (fld.isCloudFolder() &&
        ADFContext.getCurrent().getSecurityContext().isAuthenticated())
    {
      try
      {
        // A successful app link means the folder works; the created link itself is not kept.
        FolderManager.getInstance().createAppLink(fld);
      }
      catch (Exception exp)
      {
        WccException userError = WccExceptionHandler.getUserError(exp);
        // Only errors that WccExceptionHandler turns into a user error post a message and mark the
        // folder broken; other failures leave the flag false.
        if (userError != null)
        {
          MessageUtils.addWccErrorMessage(userError);
          m_CtxBrokenCloudFolder = true;
        }
      }
    }
  }

  public boolean isCtxBrokenCloudFolder()
  {
    return m_CtxBrokenCloudFolder;
  }

  public void setPackagedSearchHash(String packagedSearchHash)
  {
    m_PackagedSearchHash = packagedSearchHash;
  }

  public String getPackagedSearchHash()
  {
    return m_PackagedSearchHash;
  }

  public void setFolderTreeRightClickContextMenu(boolean folderTreeRightClick)
  {
    m_FolderTreeRightClickContextMenu = folderTreeRightClick;
  }

  public boolean getFolderTreeRightClickContextMenu()
  {
    return m_FolderTreeRightClickContextMenu;
  }

  /**
   * Initialize the PS client in the PS inline frame.
   *
   * @return null
   */
  public String getPsFrameRefresher()
  {
    // The PS frame's client id doubles as the script instance key.
    final String psFrameClientId = getPsFrame().getClientId();
    final String jsInstanceKey = psFrameClientId;
    final String serverUrl = UrlUtils.getBaseApplicationUrl();
    // The "bpsintg" button is found through the frame's parent and must exist, since its client id
    // is read at once.
    final UIComponent psintgButton =
      JsfUtils.findComponentViaParent(getPsFrame(), "bpsintg");
    final String psintgButtonClientId = psintgButton.getClientId();
    JsfUtils.invokeJavaScript(
      "oracle.wcc.adf.instances.callInstanceMethod(" +
        "'" + jsInstanceKey + "'," +
        " 'ps.initialize'," +
        " '" + serverUrl + "'," +
        " '" + psFrameClientId + "'," +
        " '" + psintgButtonClientId + "');"
      );
    return null;
  }

  public ConfigurationManager.DocumentPreviewMode getPreviewMode()
  {
    return m_PreviewMode;
  }

  /**
   * Selection Listener
   * @param actionEvent
   */
  public void selectionListener(ActionEvent actionEvent)
  {
    // Any failure, including a selection value that is not an enum name, ends in
    // WccExceptionHandler instead of propagating.
    try
    {
      Profiler.captureEventHandler();
      final UIComponent component = actionEvent.getComponent();
      final String selection = (String)component.getAttributes().get("selection");
      if (selection != null)
      {
        final SelectionType selectionType = 
          SelectionType.valueOf(selection);
        switch (selectionType)
        {
          case ALL:
            selectAll();
            break;
          case NONE:
            selectNone();
            break;
          default:
        }
      }
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * setSelectedOnly is used so no per-item capability lookups, stale checks or messages run while
   * clearing.
   */
  public void selectNone()
  {
    // Unselect all items
    for (Item itm : m_Items)
    {
      // Every item is cleared, not only the selected ones.
      itm.setSelectedOnly(false);
    }

    setSelectAll(false);

    // Reset any broken cloud folders
    m_SelectedBrokenCloudFolders.clear();

    // Update the toolbar menu
    AdfFacesContext.getCurrentInstance().addPartialTarget(getToolBar());
  }

  /**
   * Parses the "view" attribute with valueOf; an unknown value ends in WccExceptionHandler.
   */
  public void selectView(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      UIComponent component = actionEvent.getComponent();
      final String view = (String)component.getAttributes().get("view");
      if (view != null)
      {
        ViewType newView = ViewType.valueOf(view);
        // Nothing happens when the chosen view is already the current one.
        if (newView != getSelectedView())
        {
          setSelectedView(newView);
          // Switching to the thumbnail or tabular view closes any expanded row, since the expando
          // state belongs to the old view.
          if (newView == ViewType.THUMBNAIL_VIEW ||
              newView == ViewType.TABULAR_VIEW)
          {
            resetExpandoState();
          }
          // In single-select mode, either DIS mode with multi-select disabled or a bounded task
          // flow with an override mode other than Off and multi-select disabled, a single
          // selection is cleared when the view changes.
          if ((isDisMode() && isMultiSelectDisabled() && isSingleSelected()) ||
              TaskFlowBean.isBoundedTaskFlow() && 
              !TaskFlowBean.OverrideMode.Off.toString().equals(
                TaskFlowBean.getOverrideMode()) && 
              TaskFlowBean.isDisableMultiSelect())
          {
            selectNone();
            resetSingleSelectState();
          }
          final PersonalizationBean pb = 
            PersonalizationBean.getCurrentInstance();
          // The new view is stored in the personalization bean so it is used on the next visit.
          pb.setDocumentsContextViewType(newView);
        }
      }
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Sort button event handler.
   */
  public void changeSortField(ActionEvent actionEvent)
  {
    // The chosen field arrives as the "sortBy" attribute; picking the current field again does
    // nothing.
    try
    {
      Profiler.captureEventHandler();
      UIComponent component = actionEvent.getComponent();
      // Get the current sort field
      final SortField userSelectField = (SortField)
        component.getAttributes().get("sortBy");
      assert userSelectField != null;
      s_Logger.log(Level.FINEST, "user select sort field = "+userSelectField);
    
      // Get viable sort field
      SortField sf = null;
      DocumentManager docManager = DocumentManager.getInstance();
      if (userSelectField != getSelectedSortField())
      {
        // DocumentManager may return a field other than the one clicked, one that the current
        // query supports, and that returned field is what gets stored.
        sf = docManager.selectAvailableSortField(getDocumentQuery(), 
              userSelectField);
        s_Logger.log(Level.FINEST, "final change sort field = "+sf);
        // Set the selected field and its default sort direction.
        setSelectedSortField(sf);
        // The direction resets to the chosen field's default, or to null when no field is
        // available, and the page is then refreshed.
        setSelectedSortDirection(sf != null ? sf.getDefaultSortDirection() : null);       
        // Refresh
        refreshPage(actionEvent);
      }
    }
    catch (Exception e) 
    {
      WccExceptionHandler.handleException(e);
    }
  }
  
  /**
   * Sort Order button event handler.
   */
  public void changeSortDirection(ActionEvent actionEvent)
  {
    // The "sortOrder" attribute must name a SortDirection constant; a different name ends in
    // WccExceptionHandler.
    try
    {
      Profiler.captureEventHandler();
      UIComponent component = actionEvent.getComponent();
      // Get the current sort order
      final String order = (String)component.getAttributes().get("sortOrder");
      s_Logger.log(Level.FINEST, "user select sort order = "+order);
      assert order != null;
      final SortDirection sortDir = SortDirection.valueOf(order);
  
      if (sortDir != getSelectedSortDirection())
      {
        setSelectedSortDirection(sortDir);
        // The direction is written both to this bean and to the query itself, so the refresh runs
        // with the new order.
        getDocumentQuery().setSortDirection(sortDir);
        refreshPage(actionEvent);
      }
    }
    catch (Exception e) 
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Information icon event handler.
   */
  public void showHideDocInfo(final ClientEvent clientEvent)
  {
    // The client sends numeric parameters that are read here as Double and converted below.
    Profiler.captureEventHandler();
    final UIComponent component = clientEvent.getComponent();
    Double ri = (Double)clientEvent.getParameters().get("rowIndex");
    final String itemType = (String)clientEvent.getParameters().get("itemType");
    final Boolean brokenShortcut = (Boolean)clientEvent.getParameters().get("brokenShortcut");
    final String eventType = clientEvent.getType();
    Double id = null;
    String folderGUID = null;
    
    // Documents carry a dID and every other item type carries a folder GUID.
    if ("DOCUMENT".equals(itemType))
    {
      id = (Double)clientEvent.getParameters().get("dID");
    }
    else
    {
      folderGUID = (String)clientEvent.getParameters().get("fFolderGUID");
    }

    // Missing values become -1. Example: rowIndex 2.0 becomes 2 and dID 4711.0 becomes BigInteger
    // 4711.
    final Integer rowIndex = (ri == null) ? -1 : ri.intValue();
    final BigInteger dID =  (id == null) ? BigInteger.valueOf(-1) : BigInteger.valueOf(id.longValue());

    // Ignored unless the row index is non-negative and there is either a positive dID or a folder
    // GUID.
    if (rowIndex < 0 || !(dID.signum() == 1 || folderGUID != null))
      return;

    // Clicking the already expanded row collapses it by setting -1; any other row replaces the
    // expanded one, so only one row is open at a time.
    if (getExpandedRow() == rowIndex)
    {
      // Collapse the row.
      setExpandedRow(-1);
    }
    else
    {
      // Expand the specified row.
      setExpandedRow(rowIndex);
      // The client must send brokenShortcut, since it is unboxed here; a broken shortcut expands
      // the row without loading any info.
      if (!brokenShortcut)
      {
        UIComponent pgl = null, exp = null;

        if ("DOCUMENT".equals(itemType))
        {
          // Show the document info.
          setDocInfoRevisionID(dID);
          // Document and folder rows use different container and panel ids, which are looked up
          // relative to the clicked component.
          pgl = component.findComponent("pglDRow");
          exp = component.findComponent("pslDExp");
        }
        else
        {
          setFldInfoGUID(folderGUID);
          pgl = component.findComponent("pglFRow");
          exp = component.findComponent("pslFExp");
        }

        // Without the row container neither the partial refresh nor the client callback runs.
        if (pgl != null)
        {
          AdfFacesContext.getCurrentInstance().addPartialTarget(pgl);
          final InstanceBean ib = InstanceBean.getCurrentInstance();
          JsfUtils.invokeJavaScript(
            "oracle.wcc.adf.instances.callInstanceMethod('" +
              ib.getInstanceKey() + "'," +
              " 'revisionResults.expandoChangeCallback', '" + pgl.getClientId() +
              "', '" + eventType + "', '" + exp.getClientId() + "');"
            );
        }   
      }
    }
  }

  /**
   * Close button event handler.
   */
  public void collapseRow(final ClientEvent clientEvent)
  {
    // Refreshes the closing component and tells the client to update the expando state for it,
    // passing the event type through.
    Profiler.captureEventHandler();
    final UIComponent component = clientEvent.getComponent();
    final String eventType = clientEvent.getType();
    AdfFacesContext.getCurrentInstance().addPartialTarget(component);
    final InstanceBean ib = InstanceBean.getCurrentInstance();
    JsfUtils.invokeJavaScript(
      "oracle.wcc.adf.instances.callInstanceMethod('" +
        ib.getInstanceKey() + "'," +
        " 'revisionResults.expandoChangeCallback', '" + component.getClientId() + "',"+
        " '" + eventType + "');"
      );   
  }


  /**
   * Uncheck checkbox event handler.
   */
  public void uncheckCheckbox(final ClientEvent clientEvent)
  {
    // A partial refresh of the checkbox so its rendered state matches the server.
    Profiler.captureEventHandler();
    final UIComponent component = clientEvent.getComponent();
    AdfFacesContext.getCurrentInstance().addPartialTarget(component);
  }

  /**
   * Document popup flyout fetch listener.
   */
  public void popupFetchListener(PopupFetchEvent popupFetchEvent)
  {
    // The popup's source component carries the item type and either a dID or a folder GUID as
    // attributes.
    Profiler.captureEventHandler();
    String itemType = 
      (String)JsfUtils.resolveExpression("#{source.attributes.itemType}");
    if ("DOCUMENT".equals(itemType))
    {
      BigInteger dID = 
        (BigInteger)JsfUtils.resolveExpression("#{source.attributes.dID}");
      // Loads the revision into the info panel cache, reusing it when the same dID is already
      // loaded.
      setDocInfoRevisionID(dID);
    }
    else
    {
      String fFolderGUID = 
        (String)JsfUtils.resolveExpression("#{source.attributes.fFolderGUID}");
      // Loads the folder into the info panel, reusing it when the same GUID is already loaded.
      setFldInfoGUID(fFolderGUID);
    }
  }

  /**
   * Document/Folder popup menu fetch listener.
   */
  public void popupMenuFetchListener(PopupFetchEvent popupFetchEvent)
  {
    // Opening a document menu on a row makes that row's link the action target.
    Profiler.captureEventHandler();
    UIComponent component = popupFetchEvent.getComponent();

    // The row's item must be a Link for this listener.
    Link link = (Link)JsfUtils.resolveExpression("#{item.abstractItem}");
    setDocLink(link);

    // Select only the current document for document action.
    if (isSingleSelected() || isMultipleSelected())
    {
      // No items should be selected for
      // document action.
      selectNone();
      UIComponent pComponent = 
        JsfUtils.findComponentViaParent(component, "pglMV");
      AdfFacesContext.getCurrentInstance().addPartialTarget(pComponent);
    }

    // Obtain the single-link document capabilities for document action.
    s_Logger.log(Level.FINEST, "link = "+link);

    // Obtain the document COAO correct extension
    setCOAOCorrectExtension();

    // Stays null for shortcuts, which skips the stale check below.
    Revision newRev = null;
    if (link.isShortcut())
    {
      // Shortcuts are asked through CapabilitiesManager; regular links are rediscovered, which
      // returns a fresh revision that carries its capabilities.
      final List<AbstractItem> links = new ArrayList<>();
      links.add(link);
      m_DocumentCapabilities = getDocumentCapabilities(links);
    }
    else
    {
      DocumentManager dm = DocumentManager.getInstance();
      newRev = dm.rediscover(link.getRevision(), m_DocumentCapabilitiesToInquire);
      m_DocumentCapabilities = newRev.getCapabilities();
    }

    // check if the document we are trying to view is stale or not and
    // display appropriate error message.
    final SearchBarBean searchBarBean = 
      SearchBean.getCurrentInstance().getSearchBarBean();

    // Only applicable to regular browse mode
    if (searchBarBean.getStyle() == SearchBarBean.Style.BROWSE)
    {
      // If not in workflow
      if (newRev != null && !newRev.isInWorkflow())
      {
        // A stale revision posts a warning whose link calls refreshPage, and the menu is cancelled
        // so no action runs on old data.
        if (link.getRevision().isStale(newRev))
        {
          s_Logger.log(Level.FINEST, "The document is stale.");
          LocalizationPreferences preferences =
            WccContext.getWccSession().getLocalizationPreferences();
          String linkText =
            LocalizationUtils.formatMessage(
              preferences, DocumentsBundle.class, "REFRESH");

          MessageUtils.addWccWarningMessage(
            linkText, "#{wccDocumentsBean.refreshPage}", null, 
            DocumentsBundle.class, "REVISION_STALE_ERROR", 
             link.getRevision().getDisplayName());

          // The popup id depends on the view: the tabular view uses "tablePopupMenu" and the
          // others "popupMenu".
          String popupMenuId = 
            getSelectedView() == PersonalizationBean.ViewType.TABULAR_VIEW ? 
            "tablePopupMenu" : "popupMenu" ;

          RichPopup popup = 
            (RichPopup)JsfUtils.findComponentViaParent(component, popupMenuId);
          popup.cancel();
        }
        else
        {
          s_Logger.log(Level.FINEST, "The document is NOT stale.");
        }
      }
    }
  }
  
  /**
   * Folder popup menu fetch listener.
   */
  public void popupFldMenuFetchListener(final PopupFetchEvent popupFetchEvent)
  {
    // Opening a folder menu on a row makes that row's folder the context folder.
    Profiler.captureEventHandler();
    Folder fld = (Folder)JsfUtils.resolveExpression("#{item.abstractItem}");
    setCtxFolder(fld);

    // Select only the current folder for folder action.
    if (isSingleSelected() || isMultipleSelected())
    {
      // No items should be selected for folder action.
      selectNone();
      UIComponent component = popupFetchEvent.getComponent();
      UIComponent pComponent = 
        JsfUtils.findComponentViaParent(component, "pglMV");
      AdfFacesContext.getCurrentInstance().addPartialTarget(pComponent);
    }

    List<AbstractItem> folders = new ArrayList<>();
    folders.add(fld);
    // Context capabilities are recomputed on every menu fetch, replacing any earlier map.
    m_CtxFolderCapabilities = getFolderCapabilities(folders);

    // Also tests whether a cloud folder's app link can be created, posting an error and setting
    // the broken flag when it cannot.
    setCtxBrokenCloudFolder(fld);
  }

  /**
   * FolderTree popup menu fetch listener.
   */
  public void popupTreeFldMenuFetchListener(PopupFetchEvent popupFetchEvent)
  {
    // Marks that the tree context menu is open; discloseNode, focusNode and the cancel listener
    // clear it again.
    Profiler.captureEventHandler();
    
    m_FolderTreeRightClickContextMenu = true;
    Folder fld = getSelectedFolder();
    s_Logger.log(Level.FINEST, "fld = "+fld);
    
    // The selected folder is fetched again by instance name and GUID so the menu works on current
    // server data.
    Folder selectedFolder = 
      FolderManager.getInstance()
      .findByGuid(fld.getWccInstanceName(), fld.getFFolderGUID());
    s_Logger.log(Level.FINEST, "selectedFolder = "+selectedFolder);

    setCtxFolder(selectedFolder);

    List<AbstractItem> folders = new ArrayList<>();
    folders.add(getCtxFolder());
    // Capabilities come from the fresh folder, while the broken cloud folder test below uses the
    // tree's stored folder.
    m_CtxFolderCapabilities = getFolderCapabilities(folders);

    setCtxBrokenCloudFolder(fld);

    popupFetchEvent.getComponent();
    
    // Suppress the context menu when the last tree selection
    // navigated away from the tree (shortcut or saved search).
    if (m_SuppressTreeFolderContextMenu)
    {
      s_Logger.log(Level.FINEST, "Need to suppress tree folder context menu... ");
      RichPopup popup = (RichPopup)popupFetchEvent.getSource();
      popup.hide();
      m_SuppressTreeFolderContextMenu = false;
    }
  }


  /**
   * Stop the tree refresh, once right-click context menu is canceled.
   */

  public void popupTreeFldMenuCanceledListener(final PopupCanceledEvent popupCancelEvent)
  {
    Profiler.captureEventHandler();
    m_FolderTreeRightClickContextMenu = false;
  }

  /**
   * Document/Folder table view popup menu fetch listener.
   */
  public void popupTableMenuFetchListener(PopupFetchEvent popupFetchEvent)
  {
    // The table view serves documents and folders with one popup, so the item type is recorded and
    // the call is forwarded by the row item's class.
    Profiler.captureEventHandler();
    popupFetchEvent.getComponent();

    final String itemTypeString = (String)JsfUtils.
      resolveExpression("#{source.attributes.itemType}");
    // The attribute must name an ItemType constant.
    ItemType itemType = ItemType.valueOf(itemTypeString);
    m_SelectedItemType = itemType;
    
    final AbstractItem ai = (AbstractItem)JsfUtils
      .resolveExpression("#{item.abstractItem}");
    // Links go to the document listener and every other item to the folder listener.
    if (ai instanceof Link)
    {
      popupMenuFetchListener(popupFetchEvent);
    }
    else
    {
      popupFldMenuFetchListener(popupFetchEvent);
    }
  }

  /**
   * Toggle the selected item's (document/folder) favorite setting.
   */
  public void toggleFavorite(ActionEvent actionEvent)
  {
    // The row's Item arrives as the "currentItem" attribute.
    try
    {
      Profiler.captureEventHandler();
      UIComponent component = actionEvent.getComponent();
      Item itm = (Item)component.getAttributes().get("currentItem");
      assert itm != null;
      final AbstractItem ai = itm.getAbstractItem();
      // For documents the revision's favorite flag is toggled: favorite ones are unfavorited and
      // others favorited.
      if (ai instanceof Link)
      {
        final Link link = (Link)ai;
        final Revision revision = link.getRevision();
        final boolean isFavorite = revision.isFavorite();
        
        try
        {
          if (isFavorite)
          {
            FavoriteManager.getInstance().unfavorite(revision);
          }
          else
          {
            FavoriteManager.getInstance().favorite(revision, null);
          }
        }
        catch (final WccException wcc)
        {
          // Only errors that map to a user error produce a message naming the file; otherwise the
          // failure is dropped without a message.
          final WccException userError =
            WccExceptionHandler.getUserError(wcc);
          if (userError != null)
          {
            // The message key follows the attempted action, which is the opposite of the original
            // flag.
            final String messageName = isFavorite ?
              "UNFAVORITE_ERROR" : "FAVORITE_ERROR";
            final String message = LocalizationUtils.formatMessage(
              FavoritesBundle.class, messageName, link.getFFileName());
            MessageUtils.addWccErrorMessage(message, userError);
          }
        }
      }
      else 
      {
        Folder folder = (Folder)ai;
        if (folder.isShortcut())
        {
          // A folder shortcut is resolved to its target, so the favorite applies to the target
          // folder.
          folder = folder.getTarget();
        }
        
        final boolean isFavorite = folder.isFavorite();
        
        try
        {
          if (isFavorite)
          {
            FavoriteManager.getInstance().unfavorite(folder);
          }
          else
          {
            FavoriteManager.getInstance().favorite(folder, null);
          }
        }
        catch (final WccException wcc)
        {
          final WccException userError =
            WccExceptionHandler.getUserError(wcc);
          if (userError != null)
          {
            final String messageName = isFavorite ?
              "UNFAVORITE_ERROR" : "FAVORITE_ERROR";
            final String message = LocalizationUtils.formatMessage(
              FavoritesBundle.class, messageName, folder.getFFolderName());
            MessageUtils.addWccErrorMessage(message, userError);
          }
        }
      }
      // The clicked component is refreshed whether or not the toggle succeeded.
      AdfFacesContext.getCurrentInstance().addPartialTarget(component);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Check out the selected document.
   */
  public void checkOutDocument(final ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      UIComponent component = actionEvent.getComponent();
      // The package-private overload does the work so other code can run a check-out with only a
      // component.
      checkOutDocument(component);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Handle check out document operation.
   *
   * @param component         The component to which this handler is attached.
   */
  void checkOutDocument(UIComponent component)
  {
    // Check out the document.
    Link selectedLink = getSelectedLink();
    // The selected link is used when there is one, otherwise the link of the open menu.
    if (selectedLink == null)
    {        
      selectedLink = getDocLink();
    }
    // After the check-out, MainBean reruns the query because the document's state in the listing
    // has changed.
    DocumentOperationHelper.checkOut(selectedLink.getRevision(), true);
    // check-out caused changes that affect the listing
    final MainBean mainBean = MainBean.getCurrentInstance();
    mainBean.setRerunQuery();
    mainBean.updateMainPage(component);
  }

  /**
   * Callback from client-side JavaScript that is invoked after the
   * document check out and edit operation is complete.
   */
  public void checkOutAndEditCallback(ClientEvent clientEvent)
  {
    Profiler.captureEventHandler();

    final UIComponent component = clientEvent.getComponent();
    // The revision comes from the "currentRevision" component attribute.
    final Revision revision = (Revision)
      component.getAttributes().get("currentRevision");
    final Double rc = (Double)clientEvent.getParameters().get("retCode");
    // The client's return code is read as Double and converted; a missing code becomes -1.
    final Integer retCode = (rc == null) ? -1 : rc.intValue();
        
    // Only 0 posts the success message; every other code is ignored, and the query is rerun in
    // every case.
    switch (retCode)
    {
      case 0:
        // Success.
        MessageUtils.addWccSuccessMessage(
          DocumentsBundle.class, "DOC_CHECKOUT_SUCCESSFUL", 
          revision.getDisplayName());
        break;
      default:
        // Ignore other return codes.
    }

    // check-out caused changes that affect the listing
    final MainBean mainBean = MainBean.getCurrentInstance();
    mainBean.setRerunQuery();
    mainBean.updateMainPage(component);
  }

  /**
   * Undo checkout the selected document.
   */
  public void undoCheckoutDocument(final ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      UIComponent component = actionEvent.getComponent();
      undoCheckoutDocument(component);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Handle undo checkout document operation.
   *
   * @param component         The component to which this handler is attached.
   */
  void undoCheckoutDocument(UIComponent component)
  {
    // Undo checkout the document.
    Link selectedLink = getSelectedLink();
    // Falls back to the open menu's link when nothing is selected.
    if (selectedLink == null)
    {        
      selectedLink = getDocLink();
    }
    
    // The listing is rerun afterwards because the check-out state shown in it has changed.
    DocumentOperationHelper.undoCheckout(selectedLink.getRevision(), true);
    // check-out caused changes that affect the listing
    final MainBean mainBean = MainBean.getCurrentInstance();
    mainBean.setRerunQuery();
    mainBean.updateMainPage(component);
  }

  /**
   * Refresh button event handler.
   */
  public void refreshPage(ActionEvent actionEvent)
  {
    // Forwards to the private refresh with the event's component.
    refreshPage(actionEvent.getComponent());
  }

  /**
   * Refresh button event handler.
   */
  public void refreshPage(final Serializable payload, UIComponent component)
  {
    // The payload is ignored; this form accepts a payload plus a component, as a message link
    // action does.
    refreshPage(component);
  }

  /**
   * "i" button/link (flyout panel) event handler for getting
   * document associated item path.
   */
  public void popupPathFetchListener(PopupFetchEvent popupFetchEvent)
  {
    Profiler.captureEventHandler();
    // A bare Revision holding only the dID is passed to PathInfoBean.
    final BigInteger dID = (BigInteger)JsfUtils.
      resolveExpression("#{source.attributes.dID}");
    final Revision revision = new Revision();
    revision.setDID(dID);
    final PathInfoBean pathInfoBean = PathInfoBean.getCurrentInstance();

    try
    {
      // On failure the popup is cancelled and the error handled; messages are restored in both
      // cases.
      pathInfoBean.setAbstractItem(revision);
    }
    catch (Exception e)
    {
      final RichPopup popup = (RichPopup)popupFetchEvent.getSource();
      popup.cancel();
      WccExceptionHandler.handleException(e);
    }

    // restore any message (if any messages were preserved)
    GlobalMessageBean.getCurrentInstance().restoreMessage();
    GuidanceMessageBean.getCurrentInstance().restoreMessage();
  }

  /**
   * Follow button event handler.
   */
  public void followDocument(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      UIComponent component = actionEvent.getComponent();
      followDocument(component);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Handle Follow Document operation.
   *
   * @param component         The component to which this handler is attached.
   */
  void followDocument(UIComponent component)
  {
    // Follow the document.
    Revision revision =
      getSelectedLink() != null ? 
      getSelectedLink().getRevision() : getDocLink().getRevision();

    // The revision comes from the selected link or, with no selection, from the open menu's link;
    // the page is refreshed afterwards.
    DocumentOperationHelper.followDocument(revision, true);

    refreshPage(component);
  }

  /**
   * Unfollow button event handler.
   */
  public void unfollowDocument(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      UIComponent component = actionEvent.getComponent();
      unfollowDocument(component);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Handle Unfollow Document operation.
   *
   * @param component         The component to which this handler is attached.
   */
  void unfollowDocument(UIComponent component)
  {
    // Unfollow the document.
    Revision revision =
      getSelectedLink() != null ? 
      getSelectedLink().getRevision() : getDocLink().getRevision();
      
    // Same choice of revision as followDocument, followed by a page refresh.
    DocumentOperationHelper.unfollowDocument(revision);

    refreshPage(component);
  }
    
  /**
   * Click the "Check and Upload Similar" menu item event handler. 
   * Currently this will perform a check if the user has upload permission 
   * for the parent container folder of the selected document.
   */
  public void checkUploadSimilarMenuItem(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      // false marks a call from the menu, so the revision is fetched again to obtain its parent
      // folder GUID.
      showUploadSimilarPopup(actionEvent.getComponent(), false);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Show upload similar popup.
   *
   * @param component         The component to which this handler is attached.
   * @param psIntegration     Whether this is called from the PS integration.
   */
  public void showUploadSimilarPopup(
    final UIComponent component, final boolean psIntegration)
  {
    // Works on the menu's link rather than on the selection; with no link nothing happens.
    boolean launchPopup = false;
    final Link selectedLink = getDocLink();
    if (selectedLink != null)
    {
      // In PS integration the link's own revision is used; otherwise it is fetched again by dID to
      // pick up its parent folder GUID.
      final Revision rev = psIntegration ? selectedLink.getRevision() :
        // Re-discover the revision to get the parent folder guid.
        DocumentManager.getInstance().findByDID(
          null, selectedLink.getRevision().getDID());

      // Set the gathered data into the check-in/upload backing bean.
      JsfUtils.setExpressionValue("#{wccCheckInUploadBean.revision}", rev);
      // The check-in bean is set to upload a similar document for this revision with no document
      // profile.
      JsfUtils.setExpressionValue("#{wccCheckInUploadBean.docProfile}", null);
      JsfUtils.setExpressionValue("#{wccCheckInUploadBean.uploadType}",
        "UploadSimilarDocument");

      // Check for capabilities of the parent folder container.
      // Display upload popup if capability is valid. Else, render error 
      // message. Unfiled documents always get the popup.

      final String parentGUID = rev.getFParentGUID();

      // A filed document needs the create-child-document capability on its parent folder; an
      // unfiled one always gets the popup.
      if (parentGUID != null)
      {
        final Folder parentFolder = new Folder();
        parentFolder.setFFolderGUID(parentGUID);

        final ParsedPath path = new ParsedPath(rev);
        final List<Breadcrumb> crumbs = path.getBreadcrumbs();
        final int totalCrumbs = crumbs.size();
        // The second-to-last crumb names the parent folder. Example: crumbs Lib, Reports and
        // q1.pdf give size 3, so index 1, Reports.
        final Breadcrumb cr = crumbs.get(totalCrumbs - 2); // Get the 2nd to the last crumb

        String parentFolderName = "";
        if (cr != null)
        {
          parentFolderName = cr.getItemName();
        }

        final CapabilitiesManager cm = CapabilitiesManager.getInstance();
        final List<AbstractItem> items = new ArrayList<>();
        items.add(parentFolder);

        // Only the one capability is asked about, for a Folder object that carries nothing but the
        // parent GUID.
        final HashSet<Capability> capToInquire = new HashSet<>();
        Collections.addAll(
          capToInquire,
          Capability.CREATE_CHILD_DOCUMENT
        );

        final Map<String,Boolean> results = cm.getCapabilities(items, capToInquire);

        // The result map must contain this key, since the Boolean is unboxed directly.
        if (!results.get("CREATE_CHILD_DOCUMENT"))
        {
          MessageUtils.addWccErrorMessage(
            DocumentsBundle.class, "CANNOT_UPLOAD_SIMILAR",
            parentFolderName);
        }
        else
        {
          launchPopup = true;
        }
      }
      else
      {
        // Document is unfiled.
        s_Logger.log(Level.FINEST, "Document "+selectedLink.getFFileName()+" is unfiled.");
        launchPopup = true;
      }

      if (launchPopup)
      {
        // From PS integration the check-in bean is also initialized before the popup opens.
        if (psIntegration)
        {
          CheckInUploadBean.getCurrentInstance().initialize(null);
        }

        // Launch upload similar popup.

        final UIComponent popup =
          JsfUtils.findComponentViaParent(component, "checkInUploadPopup");
        // The popup is looked up through the component's parent and shown with default hints.
        final PopupHints hints = new PopupHints();
        ((RichPopup)popup).show(hints);
      }
    }
  }

  /**
   * Folder tree node selection event handler.
   */
  public void selectNode(SelectionEvent event)
  {
    // Handles a click on a tree node.
    Profiler.captureEventHandler();
    final UIComponent tree = event.getComponent();
    final RowKeySet selectedRKS = event.getAddedSet();
    s_Logger.log(Level.FINEST, "Added: " + selectedRKS);
    s_Logger.log(Level.FINEST, "selectedRKS.getSize() = "+selectedRKS.getSize());
    
    // Only the first added row key is used; the handler reads one key without checking the set's
    // size.
    Iterator iter = selectedRKS.iterator();

    // Only the first added row key is used.
    final List<String> rowKey = (List<String>)iter.next();
    // Not a breadcrumb action and no ancestor expansion, since a node clicked in the tree is
    // already visible.
    updateTreeSelection(tree, rowKey, false, false);
  }

  /**
   * Folder tree node disclose event handler.
   */
  public void discloseNode(RowDisclosureEvent event)
  {
    Profiler.captureEventHandler();
    // Any disclosure ends the context menu state set by the tree popup fetch.
    m_FolderTreeRightClickContextMenu = false;
  }

  /***
   * Focus node select event handler.
   */
  public void focusNode(FocusEvent event)
  {
    Profiler.captureEventHandler();
    // Moving focus ends the context menu state set by the tree popup fetch.
    m_FolderTreeRightClickContextMenu = false;
  }

  /***
   * Navigate to a non-tree folder breadcrumb event handler.
   */
  public void folderBreadcrumbActionListener(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      UIComponent component = actionEvent.getComponent();
      // The breadcrumb item arrives as the "currentFolderItem" attribute.
      final FolderItem fi = 
        (FolderItem)component.getAttributes().get("currentFolderItem");
      final List<String> rowKey = fi.getRowKey();
      // A tree breadcrumb has a row key and moves the tree selection, with breadcrumb handling and
      // ancestor expansion turned on.
      if (rowKey != null)
      {
        updateTreeSelection(component, rowKey, true, true);
      }
      else
      {
        boolean showError = true;
        // An ancestor breadcrumb is looked up by path only while unresolved; once a lookup has
        // failed, later clicks go straight to the error message.
        if (!fi.isItemResolved())
        {
          Folder folder = null;
          try
          {
            folder = 
              FolderManager.getInstance().
              findByPath(null, fi.getBreadcrumb().getItemPath());  
            
            showError = false;
            
            // m_DocumentLibrary is assigned directly, so the guidance message, folder search and
            // sort resets of setDocumentLibrary are skipped, while setDocumentLibraryGUID still
            // rebuilds the tree and breadcrumbs for the new library.
            m_DocumentLibrary = folder;
            setDocumentLibraryGUID(folder.getFFolderGUID());
            
            MainBean mainBean = MainBean.getCurrentInstance();
            final SearchBarBean searchBarBean = 
              SearchBean.getCurrentInstance().getSearchBarBean();
            searchBarBean.setFolder(folder);
            // The query switches to browsing the folder's children before MainBean reruns it.
            searchBarBean.getDocumentQuery().setMode(
              DocumentQuery.Mode.BROWSE_CHILDREN);
            mainBean.setRerunQuery();
            mainBean.updateMainPage(actionEvent.getComponent());    
          }
          catch (WccException wcce)
          {
            // Marks the item resolved after a failed lookup so it is not looked up again.
            fi.setItemResolved(true);
          }
        }
        if (showError)
        {
          // The error text names a library or a folder according to the breadcrumb's item type.
          if (fi.getBreadcrumb().getItemType() == ParsedPath.ItemType.LIBRARY)
          {
            MessageUtils.addWccErrorMessage(
              DocumentsBundle.class, "CANNOT_ACCESS_LIBRARY", fi.getName());
          }
          else
          {
            MessageUtils.addWccErrorMessage(
              DocumentsBundle.class, "CANNOT_ACCESS_FOLDER", fi.getName());
          }
        }
      }
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }


  /**
   * Navigate a folder on the right-hand side event handler
   *
   * This method handles RHS folder click action at a given folder level.
   * It updates the corresponding list of displayed folders and documents
   * under the folder path being navigated.
   *
   * @param actionEvent ActionEvent from navigateRhsFolder command link.
   */
  public void navigateRhsFolderActionListener(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      final UIComponent component = actionEvent.getComponent();
      // The clicked folder arrives as the "currentFolder" attribute.
      Folder fld = (Folder)component.getAttributes().get("currentFolder");

      // Get the selected folder GUID.
      String fldGUID = fld.getFFolderGUID();
      s_Logger.log(Level.FINEST, "fldGUID = "+fldGUID);

      // Get the current row key that 
      // reflects the currently selected tree folder node.
      List<String> currentRowKey = getSelectedRowKey();
      // The folder clicked in the listing is a child of the folder selected in the tree.
      s_Logger.log(Level.FINEST, "currentRowKey = "+currentRowKey);

      // The RHS folder row key is the currently selected (tree) folder
      // row key plus the selected RHS folder GUID.
      List<String> rhsFldRowKey = new ArrayList<>(currentRowKey.size()+1);
      for(String key:currentRowKey)
      {
        rhsFldRowKey.add(key);
      }
      rhsFldRowKey.add(fldGUID);
      s_Logger.log(Level.FINEST, "rhsFldRowKey = "+rhsFldRowKey);

      if (rhsFldRowKey != null)
      {
        // Navigate to the selected RHS folder.
        updateTreeSelection(component, rhsFldRowKey, false, true);
      }      
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Include subfolders search option event handler.
   */
  public void searchSubFolders(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      final UIComponent component = actionEvent.getComponent();
      // The "includeSubfolders" attribute must be set, since it is unboxed below.
      final Boolean includeSubfolders = 
        (Boolean)component.getAttributes().get("includeSubfolders");
      final SearchBarBean searchBarBean = 
        SearchBean.getCurrentInstance().getSearchBarBean();
      final boolean subfolders = 
        searchBarBean.getDocumentQuery().getMode() == 
          DocumentQuery.Mode.SEARCH_DESCENDANTS;
      
      // Only a change of the option updates the query mode and reruns it.
      if (includeSubfolders.booleanValue() != subfolders)
      {
        // Value is different, update and rerun the query
        
        searchBarBean.getDocumentQuery().setMode(
            includeSubfolders.booleanValue() ? 
              DocumentQuery.Mode.SEARCH_DESCENDANTS : 
              DocumentQuery.Mode.BROWSE_CHILDREN
          );
        
        // Entering subfolder search posts guidance naming the selected folder, passed for both
        // message placeholders.
        if (includeSubfolders)
        {
          final String folderName = getSelectedFolder().getFFolderName();
          MessageUtils.addWccGuidanceMessage(
            "GUIDANCE_MESSAGE_ENTER_SEARCH_MODE", folderName, folderName
          );
        }
        
        // Reset the sorting criteria, since they depend on the query mode
        setupSortingCriteria();

        // Collapse any expanded folder search options
        setFolderSearchText(null);
        setFolderSearchResults(new ArrayList<Folder>());
        setInFolderSearchMode(false);
        // The panel "sf1:pbl1" is refreshed so the closed folder search no longer shows.
        findAndRefreshComponent(component, "sf1:pbl1");
        
        final MainBean mainBean = MainBean.getCurrentInstance();
        mainBean.setRerunQuery();
        mainBean.updateMainPage(component);
      }
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Toggle the selected folder's favorite setting.
   */
  public void toggleFavoriteFolder(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      actionEvent.getComponent();
      // Works on the context folder; a shortcut is resolved to its target first.
      Folder folder = getCtxFolder();
      if (folder.isShortcut())
      {
        folder = folder.getTarget();
      }
      
      final boolean isFavorite = folder.isFavorite();
      
      try
      {
        if (isFavorite)
        {
          FavoriteManager.getInstance().unfavorite(folder);
        }
        else
        {
          FavoriteManager.getInstance().favorite(folder, null);
        }
      }
      catch (final WccException wcc)
      {
        // Only user errors produce a message naming the folder; other failures add nothing.
        final WccException userError =
          WccExceptionHandler.getUserError(wcc);
        if (userError != null)
        {
          final String messageName = isFavorite ?
            "UNFAVORITE_ERROR" : "FAVORITE_ERROR";
          final String message = LocalizationUtils.formatMessage(
            FavoritesBundle.class, messageName, folder.getFFolderName());
          MessageUtils.addWccErrorMessage(message, userError);
        }
      }

      // Refresh folder tree.
      final UIComponent treeComp = getFolderTree();
      if (treeComp != null)
      {
        AdfFacesContext.getCurrentInstance().addPartialTarget(treeComp);
      }
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Close popup event handler.
   */
  public void closePopup(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      // JsfUtils closes the popup tied to the event.
      JsfUtils.closePopup(actionEvent);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Navigate to the folder listing of the given folder.
   *
   * @param payload  Folder object, with at least the FFolderGUID property
   *                 of the folder that must be navigated to set on it.
   * @param component    The component to which this method is attached.
   */
  public void navigateToDestination(Serializable payload, UIComponent component)
  {
    final SearchBean searchBean = SearchBean.getCurrentInstance();
    final MainBean mainBean = MainBean.getCurrentInstance();
    // The payload must be a Folder that carries at least its GUID.
    Folder folder = (Folder)payload;

    // Resolve the folder if its path is not set.
    if (folder.getPath() == null)
    {
      final String wccInstanceName = folder.getWccInstanceName();
      final String fFolderGUID = folder.getFFolderGUID();
      folder = FolderManager.getInstance().findByGuid(wccInstanceName, fFolderGUID); 
    }

    final SearchBarBean searchBarBean = searchBean.getSearchBarBean();
    // The search bar is switched to a document query browsing the folder's children.
    searchBarBean.setQueryType(SearchBarBean.QueryType.DOCUMENT_QUERY);
    searchBarBean.setFolder(folder);
    searchBarBean.getDocumentQuery().setMode(DocumentQuery.Mode.BROWSE_CHILDREN);
    final DocumentsBean documentsBean = DocumentsBean.getCurrentInstance();
    // Called on the current bean found by lookup, which rebuilds its tree and breadcrumbs for this
    // folder.
    documentsBean.setDocumentLibrary(folder);
    // Switches MainBean to the document list page before the query reruns.
    mainBean.setPageType(PageType.DOCUMENT_LIST_PAGE);
    mainBean.setRerunQuery();
    mainBean.updateMainPage(component);
  }

  /**
   * Follow folder button event handler.
   */
  public void followFolder(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      // Follow changes which of follow and unfollow apply, so the context capabilities are fetched
      // again.
      FolderOperationHelper.followFolder(getCtxFolder());

      // Reset/update the capabilities for the selected folder.
      List<AbstractItem> folders = new ArrayList<>();
      folders.add(getCtxFolder());
      m_CtxFolderCapabilities = getFolderCapabilities(folders);

      refreshPage(actionEvent);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Unfollow folder button event handler.
   */
  public void unfollowFolder(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      // Unfollow changes which of follow and unfollow apply, so the context capabilities are
      // fetched again.
      FolderOperationHelper.unfollowFolder(getCtxFolder());

      // Reset/update the capabilities for the selected folder.
      List<AbstractItem> folders = new ArrayList<>();
      folders.add(getCtxFolder());
      m_CtxFolderCapabilities = getFolderCapabilities(folders);

      refreshPage(actionEvent);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Navigate to target folder event handler.
   *
   * @param actionEvent ActionEvent from gototarget command link.
   */
  public void navigateToTargetFolderActionListener(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      final UIComponent component = actionEvent.getComponent();
  
      // Uses the folder selected in the tree; navigateToTargetFolder does nothing unless it is a
      // shortcut.
      final Folder shortcutFolder = getSelectedFolder();
      navigateToTargetFolder(component, shortcutFolder);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  public void handleDoubleClickFolderTreeNode(final ClientEvent clientEvent)
  {
    Profiler.captureEventHandler();
    final UIComponent component = clientEvent.getComponent();
    final Folder folder = getSelectedFolder();

    // A query folder, or a shortcut to one resolved to its target, is navigated into when it lies
    // in a system library and run as a saved search otherwise; other shortcuts are navigated;
    // plain folders do nothing.
    String actionType = "none";
    if (folder.isQueryFolder())
    {
      Folder targetFolder = folder;
      if (folder.isShortcut())
      {
        targetFolder = folder.getTarget();
      }
      if (targetFolder.isInSystemLibrary())
      {
        actionType = "navigate";
      }
      else 
      {
        actionType = "search";
      }
    }
    else if (folder.isShortcut())
    {
      actionType = "navigate";
    }
    else
    {
      actionType = "none";
    }
    
    if (actionType.equals("navigate"))
    {
      navigateToTargetFolder(component, folder);
    }
    else if (actionType.equals("search"))
    {
      executeSavedSearch(component, folder);
    }
  }

  /**
   * ExecuteSavedSearch event handler.
   *
   * @param actionEvent ActionEvent from executesavedsearch command link.
   */
  public void executeSavedSearchActionListener(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      final UIComponent component = actionEvent.getComponent();
  
      // Uses the folder selected in the tree as the saved search.
      final Folder searchFolder = getSelectedFolder();
      executeSavedSearch(component, searchFolder);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Client event listener to handle when the folder search option
   * should display.
   *
   * @param clientEvent  Client event
   */
  public void enterFolderSearchMode(ClientEvent clientEvent)
  {
    Profiler.captureEventHandler();
    // Existing text is kept, so opening the search again does not erase what the user typed.
    if (getFolderSearchText() == null)
    {
      // Displays the search bar when folder search is triggered from
      // the folder tree
      setFolderSearchText("");
      setFolderSearchResults(new ArrayList<Folder>());
    }
  }
  
  /**
   * Client event listener to reset the folder search state.
   *
   * @param clientEvent  Client event
   */
  public void exitFolderSearchMode(ClientEvent clientEvent)
  {
    Profiler.captureEventHandler();
    // Closes the folder search state and refreshes the panel "pgl28" that shows it.
    final UIComponent component = clientEvent.getComponent();
    
    // Reset the folder search state and refresh the folder search panel.
    setFolderSearchText(null);
    setFolderSearchResults(new ArrayList<Folder>());
    setInFolderSearchMode(false);
    
    findAndRefreshComponent(component, "pgl28");
  }

  /**
   * Cancel button action listener that clears the folder search text
   * entered by the user and disables the Cancel button.
   */
  public void exitFolderSearchModeActionListener(final ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      // The event source must be the cancel link, since it is cast before use.
      RichCommandImageLink cancelBtn = (RichCommandImageLink)actionEvent.getComponent();
      
      setFolderSearchText(null);
      setFolderSearchResults(new ArrayList<Folder>());
      setInFolderSearchMode(false);

      findAndRefreshComponent(cancelBtn, "pgl28");

      // The cancel link is disabled once search mode has ended.
      changeFolderSearchCancelBtnState(cancelBtn, false);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Enable the Cancel button.
   *
   * @param clientEvent ClientEvent from RichCommandImageLink
   */
  public void enableFolderSearchCancelBtn(final ClientEvent clientEvent)
  {
    // The event source must be the cancel link.
    RichCommandImageLink cancelBtn = (RichCommandImageLink)clientEvent.getComponent();
    changeFolderSearchCancelBtnState(cancelBtn, true);
  }

  /**
   * Disable the Cancel button.
   *
   * @param clientEvent ClientEvent from RichCommandImageLink
   */
   public void disableFolderSearchCancelBtn(final ClientEvent clientEvent)
   {
     // The event source must be the cancel link.
     RichCommandImageLink cancelBtn = (RichCommandImageLink)clientEvent.getComponent();
     changeFolderSearchCancelBtnState(cancelBtn, false);
   }

  private void changeFolderSearchCancelBtnState(
    RichCommandImageLink cancelBtn, boolean enable)
  {
    try
    {
      // The new disabled state reaches the client through the partial refresh.
      cancelBtn.setDisabled(!enable);
      AdfFacesContext.getCurrentInstance().addPartialTarget(cancelBtn);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }
  
  /**
   * Folder search service method.
   *
   * @param actionEvent ActionEvent from a command button or link
   */
  public void folderSearchActionListener(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      UIComponent component = actionEvent.getComponent();

      // Only non-empty text runs a search; empty or null text just leaves search mode.
      if (getFolderSearchText() != null && getFolderSearchText().length() > 0)
      {
        // Execute instant search to get matching folders
        InstantSearchResultQuery isrq = new InstantSearchResultQuery();

        // The instant search is limited to the current library, returns at most 50 items, searches
        // folders and includes folder shortcuts.
        isrq.setFolderConstraintGUID(getDocumentLibraryGUID());
        isrq.setMaxItemCount(50);
        isrq.setFolderSearch(true);
        isrq.setIncludeFolderShortcuts(true);

        isrq.setSearchText(getFolderSearchText());
        
        isrq.executeQuery();
        
        // Set folder search results
        ArrayList<Folder> folders = isrq.getFolders();
        // The folders returned by the instant search become the result list, and the mode is
        // switched on so the results show.
        setFolderSearchResults(folders);
        setInFolderSearchMode(true);

        // Refresh the results
        findAndRefreshComponent(component, "pgl25");
        // Panels "pgl25" and "pgl6" are refreshed in both branches.
        findAndRefreshComponent(component, "pgl6");
      }
      else
      {
        // Leaving search mode does not clear the earlier result list.
        setInFolderSearchMode(false);

        // Refresh the results
        findAndRefreshComponent(component, "pgl25");
        findAndRefreshComponent(component, "pgl6");
      }
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  public void navigateToFolderActionListener(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      UIComponent component = actionEvent.getComponent();
  
      // The folder comes from the "currentFolder" attribute, or is looked up through the
      // "folderGuid" attribute when that is missing.
      Folder folder = 
        (Folder)component.getAttributes().get("currentFolder");
      
      if (folder == null)
      {
        String folderGUID = (String)component.getAttributes().get("folderGuid");
        folder = FolderManager.getInstance().findByGuid(null, folderGUID);
      }
      
      // A folder without a path is fetched again, since navigation needs the path.
      if (folder.getPath() == null)
      {
        String wccInstanceName = folder.getWccInstanceName();
        String fFolderGUID = folder.getFFolderGUID();
        folder = FolderManager.getInstance().findByGuid(wccInstanceName, fFolderGUID);
      }
      
      if (folder.isShortcut())
      {
        if (!folder.isBrokenShortcut())
        {
          // A working shortcut to a query folder outside a system library runs its saved search,
          // with the tree's selected folder recorded as the source.
          if (folder.getTarget().isQueryFolder() && 
              !folder.getTarget().isInSystemLibrary())
          {
            executeSavedSearch(component, folder, getSelectedFolder().getFFolderGUID());
            s_Logger.log(Level.FINEST, "Need to hide the poupFldPath pop-up... ");
            JsfUtils.findAndClosePopup(component, "DOCSV:popupFldPath");
            return;
          }
          else if (!folder.getTarget().isRetentionFolder())
          {
            navigateToTargetFolder(component, folder);
            s_Logger.log(Level.FINEST, "Need to hide the poupFldPath pop-up... ");
            JsfUtils.findAndClosePopup(component, "DOCSV:popupFldPath");
            return;
          }
        }
      }
      else if (folder.isQueryFolder() && !folder.isInSystemLibrary()) 
      {
        executeSavedSearch(component, folder, getSelectedFolder().getFFolderGUID());
        s_Logger.log(Level.FINEST, "Need to hide the poupFldPath pop-up... ");
        JsfUtils.findAndClosePopup(component, "DOCSV:popupFldPath");
        return;
      }

      // Everything else, including ordinary folders, is opened as the new document library; each
      // path closes "DOCSV:popupFldPath".
      navigateToFolder(component, folder);
      s_Logger.log(Level.FINEST, "Need to hide the poupFldPath pop-up... ");
      JsfUtils.findAndClosePopup(component, "DOCSV:popupFldPath");
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  public void navigateToPreviousFolderActionListener(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      UIComponent component = actionEvent.getComponent();
  
      Folder folder = null;
      // The "folderGUID" attribute must be set; without it the folder stays null and the path
      // check below fails, ending in WccExceptionHandler.
      String guid = (String)component.getAttributes().get("folderGUID");
      
      if (guid != null)
      {
        folder = FolderManager.getInstance().findByGuid(null, guid);
      }
      
      if (folder.getPath() == null)
      {
        String wccInstanceName = folder.getWccInstanceName();
        String fFolderGUID = folder.getFFolderGUID();
        folder = FolderManager.getInstance().findByGuid(wccInstanceName, fFolderGUID);
      }

      // The folder opens as the new document library and the path popup is closed.
      navigateToFolder(component, folder);
      s_Logger.log(Level.FINEST, "Need to hide the poupFldPath pop-up... ");
      JsfUtils.findAndClosePopup(component, "DOCSV:popupFldPath");
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }


  /**
   * Recomputes the sort fields and the default field and direction from the current document
   * query; it runs whenever the query's folder or mode changes.
   */
  public void setupSortingCriteria()
  {
    DocumentManager docManager = DocumentManager.getInstance();
    m_AvailableSortFields = docManager.getAvailableSortFields(getDocumentQuery());
    // Passing null asks DocumentManager for its default field for this query.
    m_SelectedSortField = docManager.selectAvailableSortField(getDocumentQuery(), null);
    m_SelectedSortDirection = getDocumentQuery().getSortDirection();

  }


  /**
   * Folder popup flyout fetch listener.
   */
  public void popupFldPathFetchListener(PopupFetchEvent popupFetchEvent)
  {
    Profiler.captureEventHandler();

    String guid = null;
    try
    {
      // The popup's source gives the folder GUID; if the property is missing the popup is hidden
      // and the method returns without restoring messages.
      guid = 
        (String)JsfUtils.resolveExpression("#{source.attributes.fFolderGuid}");
    }
    catch (PropertyNotFoundException pnfe)
    {
      RichPopup popup = (RichPopup)popupFetchEvent.getSource();
      popup.hide();    
      return;
    }

    // Only a GUID is set on the Folder passed to PathInfoBean; a null GUID hides the popup
    // instead.
    if (guid != null)
    {
      final Folder folder = new Folder();
      folder.setFFolderGUID(guid);
      final PathInfoBean pathInfoBean = PathInfoBean.getCurrentInstance();
      
      try
      {
        pathInfoBean.setAbstractItem(folder); 
      }
      catch (Exception e)
      {
        RichPopup popup = (RichPopup)popupFetchEvent.getSource();
        popup.hide();
        WccExceptionHandler.handleException(e);
      }    
    }
    else
    {
      RichPopup popup = (RichPopup)popupFetchEvent.getSource();
      popup.hide();
    }

    // restore any message (if any messages were preserved)
    GlobalMessageBean.getCurrentInstance().restoreMessage();
    GuidanceMessageBean.getCurrentInstance().restoreMessage();
  }

  /**
   * Folder popup flyout cancelled listener.
   * Clears the AbstractItem of pathInfoBean.
   */
  public void popupFldPathCanceledListener(PopupCanceledEvent popupCanceledEvent)
  {
    Profiler.captureEventHandler();
    final PathInfoBean pathInfoBean = PathInfoBean.getCurrentInstance();
    // A failure while clearing the item is ignored, since the popup is already closing.
    try
    {
      pathInfoBean.setAbstractItem(null);
    }
    catch (Exception e)
    {
      // Ignore any failure when clearing the item.
    }
    // restore any message (if any messages were preserved)
    GlobalMessageBean.getCurrentInstance().restoreMessage();
    GuidanceMessageBean.getCurrentInstance().restoreMessage();
  }


  /**
   * The event handler for when the action is in a saved search mode.
   * This method will switch the application back into the browse mode.
   *
   * @param actionEvent ActionEvent from returnToBrowsing command link.
   */
  public void returnToBrowsingActionHandler(ActionEvent actionEvent)
  {
    // The "folder" attribute is only used to name the folder in the guidance message; navigation
    // itself goes through the search bar with the same event.
    UIComponent component = actionEvent.getComponent();
    final Folder folder = (Folder)component.getAttributes().get("folder");
    final SearchBean searchBean = SearchBean.getCurrentInstance();
    searchBean.getSearchBarBean().navigateToFolder(actionEvent);
    
    // Adding guidance message.
    MessageUtils.addWccGuidanceMessage("GUIDANCE_MESSAGE_ENTER_BROWSE_MODE", 
      folder.getFFolderName());
  }


  /**
   * Reset the source folder context.  
   */
  public void resetSavedSearchSourceFolderContext()
  {
    // Clears the folder recorded when a saved search started.
    m_SourceFolderGUID = null;
  }
  

  /**
   * Share cloud folder button event handler.
   */
  public void shareCloudFolder(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      // Sharing changes the share capabilities, so the context folder's map is fetched again
      // before the refresh.
      FolderOperationHelper.shareCloudFolder(getCtxFolder());

      // Reset/update the capabilities for the selected folder.
      List<AbstractItem> folders = new ArrayList<>();
      folders.add(getCtxFolder());
      m_CtxFolderCapabilities = getFolderCapabilities(folders);

      refreshPage(actionEvent);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Unshare cloud folder button event handler.
   */
  public void unshareCloudFolder(ActionEvent actionEvent)
  {
    try
    {
      Profiler.captureEventHandler();
      // Removing a share changes the share capabilities, so the context folder's map is fetched
      // again before the refresh.
      FolderOperationHelper.unshareCloudFolder(getCtxFolder());

      // Reset/update the capabilities for the selected folder.
      List<AbstractItem> folders = new ArrayList<>();
      folders.add(getCtxFolder());
      m_CtxFolderCapabilities = getFolderCapabilities(folders);

      refreshPage(actionEvent);
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }
  
  // //////////////////////////////////////////////////////////
  // Private methods.
  // //////////////////////////////////////////////////////////

  /**
   * Create and set the tree model from the document library fldr.
   */
  private void createTreeModel()
  {
    // A new model drops every node the old model had loaded, so the tree loads its children again
    // from the server.
    m_FolderTreeRightClickContextMenu = false;
    // The tree is always built from m_DocumentLibrary, which must be set first.
    if (m_DocumentLibrary == null)
    {
      throw new IllegalStateException("Document library is null");
    }

    s_Logger.log(Level.FINE, "Creating tree model for document library ",
      m_DocumentLibrary.getFFolderName());
    FolderTreeModel treeModel = new FolderTreeModel(m_DocumentLibrary);
    setTreeModel(treeModel);
  }
  
  /**
   * Update the backing bean that corresponds to the selected tree node.
   *
   * @param component    The component to which this handler is attached.
   * @param rowKey       The selected node row key.
   * @param breadcrumbAction  Tree navigated via breadcrumb.
   * @param checkTreeExpansion  Whether or not to expand the tree based on
   *                            the current RKS.
   */
  private void updateTreeSelection(
    UIComponent component,
    final List<String> rowKey,
    boolean breadcrumbAction,
    boolean checkTreeExpansion)
  {
    // Central handler for tree and breadcrumb navigation: stores the row key, fetches the folder,
    // may redirect to a saved search, a shortcut target or a new library, and otherwise updates
    // the tree, breadcrumbs, search bar and capabilities before rerunning the query.
    m_FolderTreeRightClickContextMenu = false;
    // Set the selected row key.
    setSelectedRowKey(rowKey);
    s_Logger.log(Level.FINEST, "selected row key = "+getSelectedRowKey());

    // Obtain selected folder information from wcc.
    final String selectedGUID = rowKey.get(rowKey.size() - 1);
    s_Logger.log(Level.FINEST, "selected folder GUID = "+selectedGUID);
    setSelectedFolderGUID(selectedGUID);
    // The folder is fetched fresh by GUID instead of read from the tree node.
    Folder selectedFolder =
      FolderManager.getInstance().findByGuid(null, selectedGUID);
    setSelectedFolder(selectedFolder);

    // Obtain the selected folder's parsed path, so that we can determine
    // its parent path (corresponding to the folder in which it resides).
    ParsedPath folderPath = new ParsedPath(selectedFolder);
    for (Breadcrumb br : folderPath.getBreadcrumbs())
    {
      s_Logger.log(Level.FINEST, "br = "+br);
      s_Logger.log(Level.FINEST, "br.getItemName() = "+br.getItemName());
      s_Logger.log(Level.FINEST, "br.getDelimiter() = "+br.getDelimiter());
    }

    // Cleared on each selection and set only by the redirects below, so the next tree context menu
    // fetch hides itself after the tree has been left.
    m_SuppressTreeFolderContextMenu = false;

    // A non-broken shortcut is followed to its target: a saved search is
    // executed, any other target folder is navigated to.
    if (selectedFolder.isShortcut())
    {
      // Non-broken shortcut
      if (!selectedFolder.isBrokenShortcut())
      {
        // Traverse to saved search (query folder shortcut)
        if (selectedFolder.getTarget().isQueryFolder() && 
            !selectedFolder.getTarget().isInSystemLibrary())
        {
          // A working shortcut to a query folder outside a system library runs the saved search
          // and returns before the tree is updated.
          m_SuppressTreeFolderContextMenu = true;
          executeSavedSearch(component, selectedFolder);
          return;
        }
        // Traverse to folder (real folder, including retention folder)
        else 
        {
          // Any other working shortcut, a retention folder target included, opens its target;
          // broken shortcuts go on as ordinary selections.
          m_SuppressTreeFolderContextMenu = true;
          navigateToTargetFolder(component, selectedFolder);
          return;
        }
      }
    }
    // This is a non-shortcut folder.
    else
    {
      // Traverse to saved search (query folder)
      if (!selectedFolder.isShortcut() && selectedFolder.isQueryFolder() && 
          !selectedFolder.isInSystemLibrary())
      {
        // A query folder outside a system library runs as a saved search instead of being browsed.
        m_SuppressTreeFolderContextMenu = true;
        executeSavedSearch(component, selectedFolder);
        return;
      }
      else if (selectedFolder.isCloudFolder())
      {
        // Selecting a cloud folder creates its app link, which getFrameRefresher later passes to
        // the client.
        setupAppLinkForCloudFolder(selectedFolder);
      }
    }

    // When the current document library is not a library root path, and
    // the selected folder is not the document library itself, switch the
    // document library if the selected folder is a library or lies in an
    // enterprise library.
    if (getLibraryParsedPath().getPathType() != 
          ParsedPath.PathType.ENTERPRISE_LIBRARY && 
        getLibraryParsedPath().getPathType() != 
          ParsedPath.PathType.SYSTEM_LIBRARY &&
        !getDocumentLibraryGUID().equals(selectedGUID) &&
        ((!selectedFolder.isShortcut() && selectedFolder.isLibrary()) ||
         folderPath.getPathType() == 
           ParsedPath.PathType.ENTERPRISE_LIBRARY))
    {
      navigateToFolder(component, selectedFolder);
      return;
    }
    
    final UIComponent treeComp = getFolderTree();
    if (treeComp != null)
    {
      RichTree tree = ((RichTree)treeComp);
  
      // For breadcrumb moves, going to the root clears the focus row, and a focus row that holds
      // every GUID of the new key is moved to the new node.
      if (breadcrumbAction)
      {
        tree.getFocusRowKey();
        List<String> focusRowKey = (List<String>)tree.getFocusRowKey();
        s_Logger.log(Level.FINEST, "selectedRowKey = "+getSelectedRowKey());
        s_Logger.log(Level.FINEST, "focusRowKey = "+focusRowKey);
        if (focusRowKey != null)
        {
          if (getSelectedRowKey().size() == 1)
          {
            tree.setFocusRowKey(null);
          }
          else if (focusRowKey.containsAll(getSelectedRowKey()))
          {
            tree.setFocusRowKey(getSelectedRowKey());
          }
        }
      }
  
      // The tree's own disclosed set is changed and then set back on the tree.
      RowKeySet disclosedRKS = tree.getDisclosedRowKeys();
      s_Logger.log(Level.FINEST, "orig disclosedRKS = "+disclosedRKS);
      
      // Expand the ancestors of the selected node
      if (checkTreeExpansion)
      {
        List<String> trk = new ArrayList<>(rowKey);
        s_Logger.log(Level.FINEST, "trk (rowKey) = "+trk);
        
        // Removes the last GUID each pass and discloses every ancestor that is not yet disclosed.
        // Example: [lib, A, B] checks [lib, A] and then [lib]; the selected node itself is not
        // disclosed.
        while (trk.size() > 1)
        {
          trk.remove(trk.size()-1);
          s_Logger.log(Level.FINEST, "trk = "+trk);
          boolean trk_expandedAlready = false;
          
          for(Object d : disclosedRKS)
          {
            List<String> dx = (List<String>)d;
            s_Logger.log(Level.FINEST, "dx = "+dx);
            if (dx.equals(trk))
            {
              trk_expandedAlready = true;
              break;
            }
          }
          
          // If the trk (which is not the selected node) is not expanded
          // already, we should added it to the disclosedRKS
          if (!trk_expandedAlready)
          {
            s_Logger.log(Level.FINEST, "Adding trk to be expanded...");
            // A copy is added because trk keeps shrinking in later passes.
            disclosedRKS.add(new ArrayList<>(trk));
            s_Logger.log(Level.FINEST, "updated disclosedRKS = "+disclosedRKS);
          }
        }
      }
      
      s_Logger.log(Level.FINEST, "disclosedRKS to set to tree = "+disclosedRKS);
      tree.setDisclosedRowKeys(disclosedRKS);
    }
    
    // Rebuild the tree breadcrumb items from the nodes along the row key.
    FolderTreeModel treeModel = getTreeModel();
    List<String> rk = new ArrayList<>(rowKey);
    ArrayList<FolderItem> folderItems = new ArrayList<>();
    // Tree breadcrumbs are built from the end: each row-key prefix is paired with the crumb at the
    // same distance from the end of the folder's parsed path.
    int brSize = folderPath.getBreadcrumbs().size();
    
    // Example: row key [lib, A, B] and crumbs Root, Lib, A, B: B takes crumb 3, A crumb 2 and lib
    // crumb 1, so the ancestor crumb Root is never paired.
    while (rk.size() > 0)
    {
      Node node = null;
      try
      {
        // A failed lookup rebuilds the tree model once and retries; a second failure propagates.
        node = (Node) treeModel.getRowData(rk);
      }
      catch (Exception nraExc)
      {
        // The tree model is out of sync; recreate it and retry.
        createTreeModel();
        treeModel = getTreeModel();
        node = (Node) treeModel.getRowData(rk);
      }
      String folderName = node.getName();
      FolderItem item = new FolderItem(folderName, new ArrayList<>(rk),
          folderPath.getBreadcrumbs().get(brSize - 1));
      brSize--;
      // Items are inserted at the front, so the finished list runs from the root to the selected
      // folder.
      folderItems.add(0, item);
      rk.remove(rk.size() - 1);
    }
  
    setTreeFolderPathItems(folderItems);
    // Initialize the document library shortcut target parsed path.
    if (getSelectedFolder().isShortcut() && 
        !getSelectedFolder().isBrokenShortcut())
    {
      final Folder targetFolder = getSelectedFolder().getTarget();
      m_FolderShortcutTargetParsedPath = new ParsedPath(targetFolder);
    }

    // Point the search bar at the selected folder and rerun the query.
    final SearchBean searchBean = SearchBean.getCurrentInstance();
    final MainBean mainBean = MainBean.getCurrentInstance();
    searchBean.getSearchBarBean().setFolder(getSelectedFolder());
    // Breadcrumb moves return the query to browsing children; tree clicks keep the current mode,
    // such as subfolder search.
    if (breadcrumbAction)
    {
      getDocumentQuery().setMode(DocumentQuery.Mode.BROWSE_CHILDREN);
    }
    // Sorting and folder capabilities are recomputed only after the search bar points at the new
    // folder, since both depend on it.
    setupSortingCriteria();
    m_FolderCapabilities = setFolderCapabilities();

    mainBean.setRerunQuery();
    mainBean.updateMainPage(component);
  }

  private void setupAppLinkForCloudFolder(Folder f)
  {
    // Both values stay null when the app link cannot be created.
    Folder appLinkFolder = null;
    String dLinkUrl = null;
    try 
    {
      appLinkFolder = 
        FolderManager.getInstance().createAppLink(f);
      dLinkUrl = appLinkFolder.getDLinkUrl();
      s_Logger.log(Level.FINEST, "app link URL = ", dLinkUrl);
    }
    catch (Exception exp)
    {
      WccExceptionHandler.handleException(exp);
    }
    finally
    {
      // The finally block always overwrites both fields, so a failure never leaves the previous
      // cloud folder's app link in place.
      setCloudFolder(appLinkFolder);
      setCloudFolderAppLinkUrl(dLinkUrl);
    }
  }

  /**
   * Automatic navigation to the target service method.
   */
  private void navigateToTargetFolder(UIComponent component, 
    Folder shortcutFolder)
  {
    // Does nothing for a folder that is not a shortcut.
    assert shortcutFolder != null;
    s_Logger.log(Level.FINEST, "ENTER");
    
    if (shortcutFolder.isShortcut())
    {
      Folder temp = shortcutFolder.getTarget();
      // The target is fetched again by GUID so its path and type are current.
      Folder targetFolder =  
        FolderManager.getInstance().findByGuid(null, temp.getFFolderGUID());

      s_Logger.log(Level.FINEST, "shortcutFolder path = "+shortcutFolder.getPath());
      s_Logger.log(Level.FINEST, "targetFolder path = "+targetFolder.getPath());
      
      // Make sure we are not navigating out of our start folder.
      if (TaskFlowBean.isRestrictNavigationOn())
      {
        // If target folder is library, suppress navigation as well
        if (targetFolder.isLibrary())
        {
          MessageUtils.addWccErrorMessage(
            DocumentsBundle.class, "RESTRICT_FOLDER_NAV_ACCESS_ERROR");
          return;
        }
        else
        {
          String startFolderPath = TaskFlowBean.getStartFolder().getPath();
          s_Logger.log(Level.FINEST, "startFolder path = "+startFolderPath);
          String startPrefix = startFolderPath.endsWith("/") ? startFolderPath : startFolderPath + "/";
          if (!(targetFolder.getPath() + "/").startsWith(startPrefix))
          {
            MessageUtils.addWccErrorMessage(
              DocumentsBundle.class, "RESTRICT_FOLDER_NAV_ACCESS_ERROR");
            return;
          }
        }
      }

      // The target becomes the new document library, which rebuilds the tree and breadcrumbs
      // around it.
      setDocumentLibrary(targetFolder);
      
      // Provide a "RETURN_TO_PREVIOUS" link that goes
      // back to the shortcut folder's parent container.
      Folder parentFolder =
        FolderManager.getInstance().findByGuid(
          null, shortcutFolder.getFParentGUID());
      
      final LocalizationPreferences preferences = 
        WccContext.getWccSession().getLocalizationPreferences();
      final String linkText =
        LocalizationUtils.formatMessage(
          preferences, DocumentsBundle.class, "RETURN_TO_PREVIOUS");
      
      // Adding success message.
      MessageUtils.addWccSuccessMessage(
        linkText, "#{wccMainBean.navigateToDestination}", parentFolder,
        DocumentsBundle.class, "SHORTCUT_TRAVERSE_SUCCESS", 
        shortcutFolder.getFFolderName());
      
      final MainBean mainBean = MainBean.getCurrentInstance();
      final SearchBarBean searchBarBean =
        SearchBean.getCurrentInstance().getSearchBarBean();
      // The search bar is pointed at the target before MainBean reruns the query.
      searchBarBean.setFolder(targetFolder);
      mainBean.setRerunQuery();
      mainBean.updateMainPage(component);
    }
  }
  
  /**
   * Navigate to the specified folder
   * Note: the folder passed in must have its path attribute
   * already set.
   */
  private void navigateToFolder(UIComponent component, Folder folder)
  {
    // The folder needs its path set, since setDocumentLibrary parses it for breadcrumbs.
    assert folder != null;
    
    // Open the folder in the tree
    setDocumentLibrary(folder);

    final MainBean mainBean = MainBean.getCurrentInstance();
    final SearchBarBean searchBarBean =
      SearchBean.getCurrentInstance().getSearchBarBean();
    // Search bar and query follow the new library, and MainBean reruns the query.
    searchBarBean.setFolder(folder);
    mainBean.setRerunQuery();
    mainBean.updateMainPage(component);
  }
  
  /**
   * Execute the saved search of the given query folder.
   */
  private void executeSavedSearch(UIComponent component, Folder searchFolder)
  {
    assert searchFolder != null;
    
    // The source folder is the parent of the folder or shortcut clicked, recorded before a
    // shortcut is resolved to its target.
    m_SourceFolderGUID = searchFolder.getFParentGUID();

    // A shortcut is resolved so the saved search of the target runs.
    if (searchFolder.isShortcut())
    {
      searchFolder= searchFolder.getTarget();
      assert searchFolder != null;
    }

    // Display "Saved Search" message.
    // if user is anonymous, use shorter message
    String messageKey = 
      ADFContext.getCurrent().getSecurityContext().isAuthenticated() ?
        "GUIDANCE_MESSAGE_SAVED_SEARCH" : 
        "GUIDANCE_MESSAGE_SAVED_SEARCH_FOR_ANONYMOUS_USER";
    
    MessageUtils.addWccGuidanceMessage(
      messageKey, searchFolder.getFFolderName());

    // Execute saved search.

    final SearchBean searchBean = SearchBean.getCurrentInstance();
    final MainBean mainBean = MainBean.getCurrentInstance();

    // The search bar enters the query folder, and sorting is set up again afterwards because the
    // query has changed.
    searchBean.getSearchBarBean().enterQueryFolder(searchFolder);

    // Reset the sorting criteria 
    setupSortingCriteria();
      
    // MainBean reruns the query with the saved search criteria.
    mainBean.setRerunQuery();
    mainBean.updateMainPage(component);
  }

  /**
   * Execute the saved search of the given query folder.
   * @param component Calling component
   * @param searchFolder A query folder (saved search)
   * @param previousFolderGUID : the guid of the folder that was being
   * traversed when the saved search was triggered.
   */
  private void executeSavedSearch(
    UIComponent component, 
    Folder searchFolder, 
    String previousFolderGUID)
  {
    // This form records the folder that was open when the search started instead of the search
    // folder's parent; both arguments must be non-null.
    assert searchFolder != null;
    assert previousFolderGUID != null;
    
    m_SourceFolderGUID = previousFolderGUID;

    // A shortcut is resolved so the saved search of the target runs.
    if (searchFolder.isShortcut())
    {
      searchFolder= searchFolder.getTarget();
      assert searchFolder != null;
    }
    
    // Display "Saved Search" message.
    // if user is anonymous, use shorter message
    String messageKey = 
      ADFContext.getCurrent().getSecurityContext().isAuthenticated() ?
        "GUIDANCE_MESSAGE_SAVED_SEARCH" : 
        "GUIDANCE_MESSAGE_SAVED_SEARCH_FOR_ANONYMOUS_USER";

    MessageUtils.addWccGuidanceMessage(
      messageKey, searchFolder.getFFolderName());
    
    // Execute saved search.
    final SearchBean searchBean = SearchBean.getCurrentInstance();
    final MainBean mainBean = MainBean.getCurrentInstance();
    // The search bar enters the query folder before sorting is set up again and the query reruns.
    searchBean.getSearchBarBean().enterQueryFolder(searchFolder);
    // Reset the sorting critera 
    setupSortingCriteria();

    mainBean.setRerunQuery();
    mainBean.updateMainPage(component);
  }

  /**
   * Update the item list for the Documents page to reflect the content of
   * the current document query.
   */
  private void updateItems()
  {
    // Selection state is cleared with the old items, so no selection or broken-folder entry
    // outlives the listing it came from.
    m_Items.clear();
    setSelectAll(false);
    m_SelectedBrokenCloudFolders.clear();    

    DocumentQuery documentQuery = getDocumentQuery();
    // Subfolder search lists only documents through getLinks; every other mode lists folders and
    // documents through getItems.
    if (documentQuery.getMode() == DocumentQuery.Mode.SEARCH_DESCENDANTS)
    {
      List<Link> links = documentQuery.getLinks();
      if (links != null)
      {
        for (Link link : links)
        {
          // Each Item reads the search bar style when built to choose its ID.
          Item itm = new Item(link);
          m_Items.add(itm);
        }
      }
    }
    else
    {
      List<AbstractItem> items = documentQuery.getItems();
      if (items != null)
      {
        for (AbstractItem ai : items)
        {
          Item itm = new Item(ai);
          m_Items.add(itm);
        }
      }
    }
  }

  /**
   * Reset the states involving the expando functionality
   */
  private void resetExpandoState()
  {
    // Closes any expanded row, clears the document info selection, and tells the client to clear
    // its expando state.
    setExpandedRow(-1);
    setDocInfoRevisionID(BigInteger.valueOf(-1));
    final InstanceBean ib = InstanceBean.getCurrentInstance();
    JsfUtils.invokeJavaScript(
      "oracle.wcc.adf.instances.callInstanceMethod(" +
        "'" + ib.getInstanceKey() + "', 'revisionResults.clearExpandoState');"
      );
  }

  /**
   * Reset the states involving the single select processing functionality
   */
  private void resetSingleSelectState()
  {
   // Runs only in single-select mode: DIS mode with multi-select disabled, or a bounded task flow
   // with an override mode other than Off and multi-select disabled.
   if(
        (isDisMode() && isMultiSelectDisabled()) ||
        (
          TaskFlowBean.isBoundedTaskFlow() &&
          !TaskFlowBean.OverrideMode.Off.toString().equals(
            TaskFlowBean.getOverrideMode()) &&
          TaskFlowBean.isDisableMultiSelect())
       )

    {
      // Clears the client's memory of the last single-selected row and value.
      StringBuilder sb = new StringBuilder();
      sb.append("oracle.wcc.adf.revisionResults.lastSingleSelectedRowIndex = -1;");
      sb.append("oracle.wcc.adf.revisionResults.lastSingleSelected = ");
      sb.append("null;");
      JsfUtils.invokeJavaScript(sb.toString());
    }
  }

  /**
   * Select all items
   */
  private void selectAll()
  {
    // setSelectedOnly skips the per-item side effects; capabilities are computed once below for
    // the whole selection.
    for (Item itm : m_Items)
    {
      itm.setSelectedOnly(true);
    }

    setSelectAll(true);

    final List<AbstractItem> allItems = getSelectedItems();
    if (allItems != null && allItems.size() > 0)
    {
      // One item gives document or folder capabilities by its type; the folder case writes
      // m_FolderCapabilities. Two or more give the multi-item map.
      if (allItems.size() == 1)
      {
        if (allItems.get(0) instanceof Link)
        {
          m_DocumentCapabilities = getDocumentCapabilities(allItems);
        }
        else
        {
          m_FolderCapabilities = getFolderCapabilities(allItems);
        }
      }
      else
      {
        m_MultiItemCapabilities = getMultiItemCapabilities(allItems);
      }
    }

    // Select-all does not test cloud folders, so the broken cloud folder list is simply emptied.
    m_SelectedBrokenCloudFolders.clear();
    
    // This causes the toolbar to refresh.
    AdfFacesContext.getCurrentInstance().addPartialTarget(getToolBar());
  }

  /**
   * Change the folder tree to display only the root node
   *
   * @param rowKey One-element row key representing the library root node
   * @param resetFocusRowKey true / false.
   */
  private void collapseTreeToOnlyRootNode(
    final List<String> rowKey, boolean resetFocusRowKey)
  {
    // Shows only the root node: the disclosed set holds just the root key, and the root's children
    // are reset so they load again.
    s_Logger.log(Level.FINEST, "ENTER");
    assert (rowKey != null);

    final UIComponent treeComp = getFolderTree();
    if (treeComp != null)
    {
      m_ExpandTree = false;
  
      final RichTree tree = (RichTree)treeComp;
      
      // Reuse the existing disclosed row key set if there is one.
      RowKeySet rks = tree.getDisclosedRowKeys();
      // An existing disclosed set is cleared and reused; otherwise a new set bound to the tree
      // model is made.
      if (rks != null)
      {
        rks.clear();
      }
      // Otherwise create a new one.
      else 
      {
        rks = new RowKeySetTreeImpl();
        rks.setCollectionModel(getTreeModel());  
      }
      
      rks.add(rowKey);
      tree.setDisclosedRowKeys(rks);
      // Focus is reset only on request; a root rename keeps it.
      if (resetFocusRowKey)
      {
        tree.setFocusRowKey(null);
      }
  
      final FolderTreeModel treeModel = getTreeModel();
      final Node rootNode = (Node)treeModel.getRowData(rowKey);
      // Resetting the root's children makes the tree fetch them again.
      if (rootNode != null)
      {
        // Must reset the children which should force them to be reloaded.
        rootNode.reset();
      }
    }
    else
    {
      // Without a bound tree, m_ExpandTree defers the expansion to getRefresher on the client.
      s_Logger.log(Level.FINE, "Cannot find tree component");
      m_ExpandTree = true;
    }
  }

  public String getRefresher()
  {
    // A render-time getter used for its client script side effects; it returns null and needs the
    // folder tree to be bound.
    s_Logger.log(Level.FINE, "ENTER");
    final UIComponent tree = getFolderTree();
    
    // These tree specific javascript functions need the client id
    // of the specific folder tree.
    if (m_ExpandTree)
    {
      m_ExpandTree = false;
      JsfUtils.invokeJavaScript(
        "oracle.wcc.adf.folderTree.handleExpandRootNode('" + 
          tree.getClientId() + "');");
    }
    
    // In the task flow tree, disable the tree context menu on the client.
    if ("tfTree".equals(tree.getId()))
    {
      JsfUtils.invokeJavaScript(
        "oracle.wcc.adf.folderTree.killTfTreeContextMenu('" + 
          tree.getClientId() + "');");
    }

    return null;
  }

  /**
   * In the task flow tree with a selection below the root, expand the
   * ancestors of the selected node; otherwise reset the selection to the
   * library root and collapse the tree to the root node.
   *
   * @param event Client Event
   */
  public void handleExpandTree(ClientEvent event)
  {
    s_Logger.log(Level.FINE, "ENTER");
    Profiler.captureEventHandler();
    final UIComponent treeComp = event.getComponent();

    final String treeId = treeComp.getClientId();
    s_Logger.log(Level.FINEST, "==> tree id = "+treeId);

    // Only the task flow tree with a selection below the root keeps that selection; in every other
    // case selection and tree return to the library root.
    if (treeId.contains("tfTree") && getSelectedRowKey().size() > 1)
    {
      final RichTree tree = (RichTree)treeComp;
      RowKeySet disclosedRKS = tree.getDisclosedRowKeys();
      // A tree without a disclosed set gets a new one bound to the tree model.
      if (disclosedRKS == null)
      {
        disclosedRKS = new RowKeySetTreeImpl();
        disclosedRKS.setCollectionModel(getTreeModel());
      }
      s_Logger.log(Level.FINEST, "==> orig disclosedRKS = "+disclosedRKS);

      List<String> trk = new ArrayList<>(getSelectedRowKey());
      s_Logger.log(Level.FINEST, "==> trk (rowKey) = "+trk);
      
      // As in updateTreeSelection, every ancestor of the selected node is disclosed. Example:
      // [lib, A, B] discloses [lib, A] and [lib].
      while (trk.size() > 1)
      {
        trk.remove(trk.size()-1);
        boolean trk_expandedAlready = false;
        
        for(Object d : disclosedRKS)
        {
          List<String> dx = (List<String>)d;
          if (dx.equals(trk))
          {
            trk_expandedAlready = true;
            break;
          }
        }
        
        // If the trk (which is not the selected node) is not expanded
        // already, we should added it to the disclosedRKS
        if (!trk_expandedAlready)
        {
          disclosedRKS.add(new ArrayList<>(trk));
        }
      }
      
      s_Logger.log(Level.FINEST, "==> final disclosed rks = "+disclosedRKS);
      tree.setDisclosedRowKeys(disclosedRKS);
    }
    else
    {
      final List<String> rowKey = new ArrayList<>(1);
      rowKey.add(m_DocumentLibraryGUID);
      setSelectedRowKey(rowKey);
      collapseTreeToOnlyRootNode(rowKey, true);
    }

    // Refresh the folder tree.
    AdfFacesContext.getCurrentInstance().addPartialTarget(treeComp);
    
    GlobalMessageBean.getCurrentInstance().restoreMessage();
    GuidanceMessageBean.getCurrentInstance().restoreMessage();
  }

  /** Refresh the current library tree view after renaming folder.
   *
   * When there is no tree, only the breadcrumb of the renamed folder
   * is updated.
   *
   * @param component - component of enclosing page
   *                    (needed if RKS is stale because you
   *                    need to do tree selection change which
   *                    will then recreate RKS entries)
   *
   * @param updatedFolderGUID - GUID of the renamed folder
   *
   * @param rhsCtxAction - Indicates that rename action is from
   *                       picking from the right hand side listing.
   */
  public void refreshTreeAfterRenameFolderOperation(
      UIComponent component, String updatedFolderGUID, boolean rhsCtxAction)
  {
    // Without a tree, only a rename done from the tree side updates the breadcrumb; a rename from
    // the listing needs nothing more.
    final UIComponent treeComp = getFolderTree();
    if (treeComp == null)
    {
      // No tree
      if (!rhsCtxAction)
      {
        refreshPageNoTreeAfterRenameFolderOperation(updatedFolderGUID);
      }
      return;
    }

    // The renamed folder is the root node of the tree
    if (updatedFolderGUID.equals(getDocumentLibraryGUID()))
    {
      s_Logger.log(Level.FINEST, "Editing root node of the tree...");
      createTreeModel();
      collapseTreeToOnlyRootNode(getSelectedRowKey(), false);
    }
    else
    {
      if (rhsCtxAction)
      {
        s_Logger.log(Level.FINEST, "Editing a folder on the right-hand side...");
      }
      else
      {
        s_Logger.log(Level.FINEST, "Editing a non-root node of the tree...");
      }

      final RichTree tree = (RichTree)treeComp;
      final RowKeyPropertyTreeModel treeBinding =
        (RowKeyPropertyTreeModel)tree.getValue();
  
      // The tree binding is moved to the selected row to find the nodes to refresh.
      treeBinding.setRowKey(getSelectedRowKey());
      Node currentNode = (Node)treeBinding.getRowData();
      s_Logger.log(Level.FINEST, "currentNode name = "+currentNode.getName());
      List<String> currentRowKey = (List<String>)treeBinding.getRowKey();
      s_Logger.log(Level.FINEST, "currentRowKey = "+currentRowKey);

      Node parentNode = null;
      // From the listing the renamed folder is a child of the selected node, so that node is the
      // one to refresh; from the tree the selected node itself was renamed, so its parent is used.
      if (rhsCtxAction)
      {
        parentNode = currentNode;
      }
      else
      {
        treeBinding.exitContainer();
        parentNode = (Node)treeBinding.getRowData();
      }
      s_Logger.log(Level.FINEST, "parentNode name = "+parentNode.getName());
      List<String> parentRowKey = (List<String>)treeBinding.getRowKey();
      s_Logger.log(Level.FINEST, "parentRowKey = "+parentRowKey);

      RowKeySet collapseRKS = new RowKeySetTreeImpl();
      collapseRKS.setCollectionModel(getTreeModel());
      RowKeySet disclosedRKS = tree.getDisclosedRowKeys();

      // Remove all disclosed entries under the parent node so that they
      // get re-discovered, then disclose the parent node again.
      for(Object x : disclosedRKS)
      {
        List<String> rk = (List<String>)x;
        // containsAll picks every disclosed key that holds all of the parent's GUIDs, the parent
        // itself included. Example: parent [lib, A] collects [lib, A] and [lib, A, C] but not
        // [lib, D].
        if (rk.containsAll(parentRowKey))
        {
          collapseRKS.add(rk);
        }
      }

      s_Logger.log(Level.FINEST, "# of items in collapseRKS = "+ 
                   collapseRKS.size());

      // Keys are collected first and removed in a second loop so the disclosed set is not changed
      // while being read.
      for(Object y : collapseRKS)
      {
        s_Logger.log(Level.FINEST, "rk to remove = "+ y);
        disclosedRKS.remove(y);
      }

      // The parent stays open, and resetting its children below makes them load again.
      disclosedRKS.add(parentRowKey);
      tree.setDisclosedRowKeys(disclosedRKS);

      if (parentNode != null)
      {
        // Must reset parent node's children which should 
        // force them to be reloaded.
        parentNode.reset();
      }
    }

    if (!rhsCtxAction)
    {
      // A tree-side rename reselects the same row key to rebuild breadcrumbs and rerun the query.
      updateTreeSelection(
          component, getSelectedRowKey(), false, false);
    }
  }


  /**
   * Update the selected folder and its breadcrumb after a rename
   * when there is no folder tree.
   */
  public void refreshPageNoTreeAfterRenameFolderOperation(
      String folderGUID)
  {
    // Without a tree only the name changed, so the folder is fetched, the search bar updated, and
    // only the last breadcrumb replaced.
    Folder selectedFolder =
      FolderManager.getInstance().findByGuid(null, folderGUID);

    setSelectedFolder(selectedFolder);

    final SearchBarBean searchBarBean =
      SearchBean.getCurrentInstance().getSearchBarBean();
    searchBarBean.setFolder(selectedFolder);

    //Name is the only thing changed, and we have the
    //renamed folder's guid, so we can just recreate
    //the FolderItem rather than doing an expensive
    //directory traversal
    ArrayList<FolderItem> breadcrumbs = m_TreeFolderPathItems;
    // The tree breadcrumb must hold at least one item.
    int numItems = breadcrumbs.size();
    FolderItem origItem = breadcrumbs.get(numItems - 1);
    // The new item keeps the old row key and crumb and carries the new folder name.
    FolderItem newItem = new FolderItem(selectedFolder.getFFolderName(),
      (ArrayList<String>)origItem.getRowKey(), origItem.getBreadcrumb());
    breadcrumbs.set(numItems - 1, newItem);
    setTreeFolderPathItems(breadcrumbs);
  }


  /** Refresh the current library tree view after deleting/moving folders.
   *  Nothing is done when there is no tree.
   *
   * @param component - component of enclosing page
   *                    (needed if RKS is stale because you
   *                    need to do tree selection change which
   *                    will then recreate RKS entries)
   *
   * @param rhsCtxAction - Indicates that the action is from
   *                       picking from the right hand side listing.
   */
  public void refreshTreeAfterDeleteMoveFolderOperation(
      UIComponent component, boolean rhsCtxAction)
  {
    // The log text only records where the action came from.
    if (rhsCtxAction)
    {
      s_Logger.log(Level.FINEST, "Editing a folder on the right-hand side...");
    }
    else
    {
      s_Logger.log(Level.FINEST, "Editing a non-root node of the tree...");
    }

    // Without a bound tree nothing is refreshed.
    final UIComponent treeComp = getFolderTree();
    if (treeComp == null)
    {
      return;
    }
    final RichTree tree = (RichTree)treeComp;
    final RowKeyPropertyTreeModel treeBinding = 
      (RowKeyPropertyTreeModel)tree.getValue();

    // The selected row is the deleted or moved folder for a tree action, or the folder that held
    // it for a listing action.
    treeBinding.setRowKey(getSelectedRowKey());
    Node deletedNode = (Node)treeBinding.getRowData();
    s_Logger.log(Level.FINEST, "deletedNode name = "+deletedNode.getName());
    List<String> deletedRowKey = (List<String>)treeBinding.getRowKey();
    s_Logger.log(Level.FINEST, "deletedRowKey = "+deletedRowKey);
    
    Node parentNode = null;
    // From the listing the affected folder was a child of the selected node; from the tree the
    // selected node itself is gone, so its parent is used.
    if (rhsCtxAction)
    {
      parentNode = deletedNode;
    }
    else
    {
      treeBinding.exitContainer();
      parentNode = (Node)treeBinding.getRowData();
    }
    s_Logger.log(Level.FINEST, "parentNode name = "+parentNode.getName());
    List<String> parentRowKey = (List<String>)treeBinding.getRowKey();
    s_Logger.log(Level.FINEST, "parentRowKey = "+parentRowKey);

    RowKeySet collapseRKS = new RowKeySetTreeImpl();
    collapseRKS.setCollectionModel(getTreeModel());
    RowKeySet disclosedRKS = tree.getDisclosedRowKeys();

    // Remove all disclosed entries under the parent node so that they
    // get re-discovered, then disclose the parent node again.
    for(Object x : disclosedRKS)
    {
      List<String> rk = (List<String>)x;
      // Same containsAll test as after a rename: the parent and every disclosed key under it are
      // collapsed.
      if (rk.containsAll(parentRowKey))
      {
        collapseRKS.add(rk);
      }
    }

    s_Logger.log(Level.FINEST, "# of items in collapseRKS = "+ 
                 collapseRKS.size());

    for(Object y : collapseRKS)
    {
      s_Logger.log(Level.FINEST, "rk to remove = "+ y);
      disclosedRKS.remove(y);
    }

    // The parent stays open, and its children are reset so they load again.
    disclosedRKS.add(parentRowKey);
    tree.setDisclosedRowKeys(disclosedRKS);

    // Must reset parent node's children which should 
    // force them to be reloaded.
    parentNode.reset();

    if (!rhsCtxAction)
    {
      // A tree-side delete or move selects the parent as a breadcrumb move, which also returns the
      // query to browsing children.
      updateTreeSelection(component, parentRowKey, true, false);
    }
  }

  /** Refresh the current library tree view after a page refresh.
   *  Nothing is done when there is no tree.
   *
   * @param component - component of enclosing page
   *
   */
  public void refreshTreeAfterPageRefresh(UIComponent component)
  {

    // Without a bound tree nothing is refreshed.
    final UIComponent treeComp = getFolderTree();
    if (treeComp == null)
    {
      return;
    }
    final RichTree tree = (RichTree)treeComp;
    final RowKeyPropertyTreeModel treeBinding =
      (RowKeyPropertyTreeModel)tree.getValue();

    treeBinding.setRowKey(getSelectedRowKey());
    Node parentNode = null;

    // Only do this if we have something selected
    if (treeBinding.getRowIndex() >= 0)
    {
      parentNode = (Node)treeBinding.getRowData();
      s_Logger.log(Level.FINEST, "parentNode name = "+parentNode.getName());
      List<String> parentRowKey = (List<String>)treeBinding.getRowKey();
      s_Logger.log(Level.FINEST, "parentRowKey = "+parentRowKey);

      RowKeySet collapseRKS = new RowKeySetTreeImpl();
      collapseRKS.setCollectionModel(getTreeModel());
      RowKeySet disclosedRKS = tree.getDisclosedRowKeys();

      // Remove all disclosed entries under the selected node so that they
      // get re-discovered, then disclose the selected node again.
      for(Object x : disclosedRKS)
      {
        List<String> rk = (List<String>)x;
        // The selected node and every disclosed key under it are collapsed, then the node itself
        // is disclosed again.
        if (rk.containsAll(parentRowKey))
        {
          collapseRKS.add(rk);
        }
      }

      s_Logger.log(Level.FINEST, "# of items in collapseRKS = "+
                   collapseRKS.size());

      for(Object y : collapseRKS)
      {
        s_Logger.log(Level.FINEST, "rk to remove = "+ y);
        disclosedRKS.remove(y);
      }

      disclosedRKS.add(parentRowKey);
      tree.setDisclosedRowKeys(disclosedRKS);
    }

    if (parentNode != null)
    {
      // Must reset parent node's children which should 
      // force them to be reloaded.
      parentNode.reset();
    }
  }


  public void stopTreeRefresh(ClientEvent event)
  {
    // Sets the context menu flag from a client event.
    m_FolderTreeRightClickContextMenu = true;
  }


  /**
   * Return the folder capability values for the selected folder.
   * Since this method returns a HashMap<String,Boolean>,
   * it can be directly used to disable/enable menu entries.
   *
   * @return Folder capability values.
   */
  private HashMap<String,Boolean> setFolderCapabilities()
  {
    // Determine which capabilities we need to inquire about.
    final CapabilitiesManager cm = CapabilitiesManager.getInstance();
    // Despite its name this method only returns the map for the selected tree folder; callers
    // store it in m_FolderCapabilities.
    final List<AbstractItem> items = new ArrayList<>();
    items.add(getSelectedFolder());
    return cm.getCapabilities(items, m_FolderCapabilitiesToInquire);
  }

  /**
   * Return the document capability values for the given links, suitable for
   * use by a UI action menu.
   * Since this method returns a HashMap<String,Boolean>,
   * it can be directly used to disable/enable menu entries.
   *
   * @param links List of selected links.
   *
   * @return Document capability values.
   */
  private HashMap<String,Boolean> getDocumentCapabilities(
    List<AbstractItem> links)
  {
    // The list must be non-empty; the assert checks this only when assertions are enabled.
    assert(links != null && links.size() > 0);
    
    // Determine which capabilities we need to inquire about.
    final CapabilitiesManager cm = CapabilitiesManager.getInstance();
    return cm.getCapabilities(links, m_DocumentCapabilitiesToInquire); 
  }

  /**
   * Return the folder capability values for a the specified folders, suitable for
   * use by a folder UI action menu.
   * Since this method returns a HashMap<String,Boolean>,
   * it can be directly used to disable/enable menu entries.
   *
   * @param folders List of folder items.
   *
   * @return Capability values.
   */
  private HashMap<String,Boolean> getFolderCapabilities(List<AbstractItem> folders)
  {
    // Asks the folder capability set chosen in the constructor, with or without the share
    // capabilities.
    final CapabilitiesManager cm = CapabilitiesManager.getInstance();
    assert(folders != null && folders.size() > 0);
    return cm.getCapabilities(folders, m_FolderCapabilitiesToInquire);
  }

  /**
   * Return the capability values for a the selected items(documents or folders), 
   * suitable for use by any UI action menu.
   * Since this method returns a HashMap<String,Boolean>,
   * it can be directly used to disable/enable menu entries.
   *
   * @param items List of selected items.
   *
   * @return Multiple item capability values.
   */
  private HashMap<String,Boolean> getMultiItemCapabilities(List<AbstractItem> items)
  {
    // Determine which capabilities we need to inquire about.
    final CapabilitiesManager cm = CapabilitiesManager.getInstance();
    assert(items != null && items.size() > 0);
    
    // Asks only copy, move and delete for the whole selection.
    return cm.getCapabilities(items, m_MultiItemCapabilitiesToInquire);
  }


  private void findAndRefreshComponent(UIComponent component, String compId)
  {
    // The component is found through the given component's parent and added as a partial target.
    final UIComponent foundComp = JsfUtils.findComponentViaParent(component, compId);
    AdfFacesContext.getCurrentInstance().addPartialTarget(foundComp);
  }


  /*
   * Updates the document capabilities for the selected document.
   *
   */
  void updateDocumentCapabilities()
  {
    // Package-private; requires a menu link and stores the capabilities of a freshly rediscovered
    // revision.
    final Link link = getDocLink();
    DocumentManager dm = DocumentManager.getInstance();
    Revision newRev = dm.rediscover(link.getRevision(), m_DocumentCapabilitiesToInquire);
    m_DocumentCapabilities = newRev.getCapabilities();
  }


  private String getWfStepTypeStatus(Revision rev)
  {
    String resourceKey = null;
    String stepType = null;
    // Workflow state "P" maps to WF_STATE_P; other states use the current step's type, so a step
    // type T gives the key WF_STEP_STATUS_T.
    final String wfState = rev.getDWorkflowState();
    if (wfState.equals("P"))
    {
      resourceKey = "WF_STATE_P";
    }
    else
    {
      stepType = rev.getWorkflow().getCurrentStep().getDWfStepType();
      if (stepType != null)
      {
        resourceKey = "WF_STEP_STATUS_" + stepType;
      }
    }
    
    String statusString = null;
    if (resourceKey != null)
    {
      // A missing key fails the assert when assertions are enabled; otherwise it is logged.
      try
      {
        s_Logger.log(Level.FINEST, "resourceKey = "+resourceKey);
        statusString = 
          LocalizationUtils.formatMessage(DocumentsBundle.class, resourceKey);
      }
      catch (MissingResourceException mre)
      {
        assert false : "Localization key " + resourceKey + 
          " not found in " + DocumentsBundle.class.getName();
        s_Logger.log("10200", resourceKey, DocumentsBundle.class.getName());
      }
    }
    
    // Fall back to returning the step type immediately.
    return (statusString == null) ? stepType : statusString;
  }

  /**
   * Refresh button event handler.
   *
   * @param component    The component to which this handler is attached.
   */
  private void refreshPage(UIComponent component)
  {
    // Private form shared by the public refresh handlers, follow handlers and sort changes; every
    // failure ends in WccExceptionHandler.
    try
    {
      // Get current WccInstance and invalidate the session cache for it
      Profiler.captureEventHandler();
      final WccInstance wccInstance = WccContext.getWccInstance(null);      
      WorkflowManager wfManager = WorkflowManager.getInstance();
      // The workflow session cache is cleared first so the rerun shows current workflow states.
      wfManager.invalidateWorkflowSessionCache(wccInstance);
      
      // Get SearchBarBean and execute the query.
      final SearchBarBean searchBarBean = SearchBean.getCurrentInstance().
        getSearchBarBean();
    
      // DIS mode runs the query directly, rebuilds the items and refreshes the "pglPP" panel
      // instead of going through MainBean.
      if (isDisMode())
      {
        // We are running in DIS mode. 
        // Re-execute the entire query via the searchBarBean.
        // Also update the page bean.
        searchBarBean.executeQuery();
        updatePageBean();
        final UIComponent uic =
          JsfUtils.findComponentViaParent(component, "pglPP");
        AdfFacesContext.getCurrentInstance().addPartialTarget(uic);
      }
      else
      {
        // In browse mode, refresh the tree before rerunning the query.
        if (searchBarBean.getStyle() == SearchBarBean.Style.BROWSE)
        {
          // In browse style the selected tree node's children are reset before the query reruns,
          // so tree and listing agree.
          refreshTreeAfterPageRefresh(component);
        }
        final MainBean mainBean = MainBean.getCurrentInstance();
        mainBean.setRerunQuery();
        mainBean.updateMainPage(component);
      }
    }
    catch (Exception e)
    {
      WccExceptionHandler.handleException(e);
    }
  }

  /**
   * Return the Folder tree component on Document page
   *
   */
  private UIComponent getFolderTree()
  {
    // Bounded task flows use the RUI tree and other pages the left-hand tree; either may be null
    // when not bound.
    return TaskFlowBean.isBoundedTaskFlow() ?
      getRuiFolderTree() : getLhsFolderTree();
  }


  /**
   * Folder item class.
   */
  public static class FolderItem
    implements Serializable
  {
    /**
     * Private, so only DocumentsBean builds breadcrumb items; an item with a row key starts
     * resolved.
     */
    private FolderItem(String name, ArrayList<String> rowKey, 
      Breadcrumb brc)
    {
      m_Name = name;
      m_RowKey = rowKey;
      m_Breadcrumb = brc; 
      m_ItemResolved = (rowKey != null);
    }

    public String getName()
    {
      return m_Name;
    }
    
    public List<String> getRowKey()
    {
      return m_RowKey;
    }

    public void setItemResolved(boolean value)
    {
      m_ItemResolved = value;
    }
    
    public boolean isItemResolved()
    {
      return m_ItemResolved;
    }
    
    public boolean isDisplayLink()
    {
      // Recomputed on every call: with restricted navigation the link shows only when the crumb's
      // path starts with the start folder's path.
      m_DisplayLink = true;
      boolean restrictNavOn = TaskFlowBean.isRestrictNavigationOn();
      DocumentsBean.getCurrentInstance();
      s_Logger.log(Level.FINEST, "restrictNavOn = "+restrictNavOn);
      
      if (restrictNavOn)
      {
        String brcPath = getBreadcrumb().getItemPath();
        s_Logger.log(Level.FINEST, "brcPath = "+brcPath);
        s_Logger.log(Level.FINEST, "startFolderPath = "+TaskFlowBean.getStartFolder().getPath());
        if (!brcPath.startsWith(TaskFlowBean.getStartFolder().getPath()))
        {
          m_DisplayLink = false;
        }
      }
      return m_DisplayLink;
    }
    
    public Breadcrumb getBreadcrumb()
    {
      return m_Breadcrumb;
    }
    
    /**
     * Equality and hashCode use only the display name, not the row key or the breadcrumb.
     */
    public boolean equals(Object obj)
    {
      return obj instanceof FolderItem && 
        getName().equals(((FolderItem)obj).getName());
    }

    public int hashCode()
    {
      return getName() == null ? 0 : getName().hashCode();
    }

    /**
     * Display name of the crumb.
     */
    private String m_Name;
    /**
     * Null for ancestor crumbs outside the tree; otherwise the tree row key of the crumb's node.
     */
    private ArrayList<String> m_RowKey;
    /**
     * Set false for items without a row key and set true after a failed path lookup in
     * folderBreadcrumbActionListener.
     */
    private boolean m_ItemResolved;
    /**
     * Only written by isDisplayLink, which returns it at once.
     */
    private boolean m_DisplayLink;
    
    /**
     * The crumb from ParsedPath, whose path is used for lookups and the restriction test.
     */
    private Breadcrumb m_Breadcrumb;
  }


  /**
   * Item class for the Documents page to wrap an AbstractItem object and
   * to contain a selection property.
   */
  public static class Item
    implements Serializable
  {
    /**
     * Constructor.
     *
     * @param item    AbstractItem to be wrapped.
     */
    public Item(AbstractItem item)
    {
      // The type and ID are fixed here; setAbstractItem later replaces the item but not these two.
      m_AbstractItem = item;
      if (item instanceof Link)
      {
        m_Type = ItemType.DOCUMENT;
        final SearchBarBean searchBarBean =
          SearchBean.getCurrentInstance().getSearchBarBean();
        // In search style documents are identified by dDocName, in browse style by file GUID;
        // folders and libraries always by folder GUID.
        if (searchBarBean.getStyle() == SearchBarBean.Style.SEARCH)
        {
          m_ItemID = ((Link)item).getRevision().getDDocName();
        }
        else
        {
          m_ItemID = ((Link)item).getFFileGUID();
        }
      }
      else if (item instanceof Library)
      {
        m_Type = ItemType.LIBRARY;
        m_ItemID = ((Folder)item).getFFolderGUID();
      }
      else 
      {
        m_Type = ItemType.FOLDER;
        m_ItemID = ((Folder)item).getFFolderGUID();
      }
      
      m_Selected = false;
    }

    /**
     * Set the AbstractItem wrapped by this object.
     *
     * @param item  AbstractItem wrapped by this object.
     */
    public void setAbstractItem(AbstractItem item)
    {
      m_AbstractItem = item;
    }
  
    /**
     * Get the AbstractItem wrapped by this object.
     *
     * @return  AbstractItem wrapped by this object.
     */
    public AbstractItem getAbstractItem()
    {
      return m_AbstractItem;
    }

    /**
     * Get the item type wrapped by this object.
     *
     * @return  ItemType wrapped by this object.
     */
    public ItemType getType()
    {
      return m_Type;
    }

    /**
     * Get the item type string wrapped by this object.
     *
     * @return  String representing ItemType wrapped by this object.
     */
    public String getTypeString()
    {
      // Maps the stored type back to its name.
      String typeString = "DOCUMENT";
      if (m_Type == ItemType.FOLDER)
      {
        typeString = "FOLDER";
      }
      else if (m_Type == ItemType.LIBRARY)
      {
        typeString = "LIBRARY";
      }

      return typeString;
    }

    /**
     * Get the item ID wrapped by this object.
     *
     * @return  String representing ItemID wrapped by this object.
     */
    public String getItemID()
    {
      return m_ItemID;
    }

    /**
     * Equals method for DocumentsBean Item.
     *
     * @param obj      An object to test if this instance is equal to.
     *
     * @return true if the specified object is equal to this instance,
     *         otherwise false.
     */
    public boolean equals(Object obj)
    {
      // Equal when type name and item ID match; the ID must not be null.
      return obj instanceof Item && 
        getTypeString().equals(((Item)obj).getTypeString()) &&
        getItemID().equals(((Item)obj).getItemID());
    }
  
    /**
     * Hashcode method for DocumentsBean Item.
     *
     * @return  Hash code for this Item object.
     */
    public int hashCode()
    {
      // Adds the hashes of ID and type name, matching the fields used by equals.
      return
        ((getItemID() == null ? 0 : getItemID().hashCode()) +
         (getTypeString() == null ? 0 : getTypeString().hashCode()));
    }

    /**
     * Set the selection property.
     *
     * @param selected    Value of selection property
     */
    public void setSelected(boolean selected)
    {
      try
      {
        // The flag is set before any lookup so the selection queries below already see the new
        // state.
        m_Selected = selected;
        final DocumentsBean documentsBean = DocumentsBean.getCurrentInstance();
        // The toolbar menu is shown again on every change; the stale check below can hide it.
        documentsBean.m_RenderToolbarMenu = true;
        
        // Normal mode, meaning not DIS mode and either no bounded task flow or an override mode of
        // Off, updates menu targets and capabilities; otherwise the single-select branch below
        // runs.
        if (!documentsBean.isDisMode() &&
            (!TaskFlowBean.isBoundedTaskFlow() ||
             TaskFlowBean.OverrideMode.Off.toString().equals(
               TaskFlowBean.getOverrideMode())))
        {      
          // With exactly one item now selected, it becomes the menu target: this item when it was
          // just selected, or the other remaining item when this one was just cleared.
          if (documentsBean.isSingleSelected())
          {
            // Single document/folder is being selected here.
            boolean docOp = true;
            if (selected)
            {
              // Set the document/folder to process according to the actual
              // type.
              if (m_AbstractItem instanceof Link)
              {
                documentsBean.setDocLink((Link)m_AbstractItem);
              }
              else
              {
                docOp = false;
                documentsBean.setCtxFolder((Folder)m_AbstractItem);
              }
            }
            else
            {
              // Use the one item that remains selected.
              AbstractItem ai = documentsBean.getSelectedItem();
              if (ai instanceof Link)
              {
                documentsBean.setDocLink((Link)ai);
              }
              else
              {
                docOp = false;
                documentsBean.setCtxFolder((Folder)ai);
              }
            }
            // A document target gets its extension flag, its capabilities and a stale check; a
            // folder target gets context folder capabilities.
            if (docOp)
            {
              // Setup document's correct extension
              documentsBean.setCOAOCorrectExtension();
              
              Link link = documentsBean.getDocLink();
              Revision newRev = null;
              // Shortcuts are asked through CapabilitiesManager and skip the stale check; regular
              // links are rediscovered.
              if (link.isShortcut())
              {
                List<AbstractItem> items = new ArrayList<>();
                items.add(link);
                documentsBean.m_DocumentCapabilities = 
                  documentsBean.getDocumentCapabilities(items);
              }
              else
              {
                DocumentManager dm = DocumentManager.getInstance();
                newRev = dm.rediscover(link.getRevision(), 
                           documentsBean.m_DocumentCapabilitiesToInquire);
                documentsBean.m_DocumentCapabilities = newRev.getCapabilities();
              }
              
              // Check if the document is stale or not and
              // display appropriate error message.
              final SearchBarBean searchBarBean = 
                SearchBean.getCurrentInstance().getSearchBarBean();
              
              // If in regular browse mode, and the document
              // we are trying to view is stale, display error message.
              if (searchBarBean.getStyle() == SearchBarBean.Style.BROWSE)
              {
                // If not in workflow
                if (newRev != null && !newRev.isInWorkflow())
                {
                  if (link.getRevision().isStale(newRev))
                  {
                    s_Logger.log(Level.FINEST, "The document is stale.");
                    
                    // A stale document hides the toolbar menu and posts a warning whose link calls
                    // refreshPage.
                    documentsBean.m_RenderToolbarMenu = false;
                    
                    LocalizationPreferences preferences =
                      WccContext.getWccSession().getLocalizationPreferences();
                    String linkText =
                      LocalizationUtils.formatMessage(
                        preferences, DocumentsBundle.class, "REFRESH");
                    
                    
                    MessageUtils.addWccWarningMessage(
                      linkText, 
                      "#{wccDocumentsBean.refreshPage}", 
                      null, 
                      DocumentsBundle.class, 
                      "REVISION_STALE_ERROR", 
                      link.getRevision().getDisplayName());
                  }
                  else
                  {
                    s_Logger.log(Level.FINEST, "The document is NOT stale.");
                  }
                }
              }
            }
            else
            {
              // Folder target: context folder capabilities are fetched for the one selected
              // folder.
              List<AbstractItem> folders = new ArrayList<>();
              folders.add(documentsBean.getCtxFolder());
              documentsBean.m_CtxFolderCapabilities = 
                documentsBean.getFolderCapabilities(folders);
            }
          }
          else if (documentsBean.isMultipleSelected())
          {
            // Multiple documents/folders are being selected here.
            documentsBean.m_MultiItemCapabilities = 
              documentsBean.getMultiItemCapabilities(
                documentsBean.getSelectedItems());
          }
          // A selected cloud folder whose app link cannot be created is
          // marked as broken; an unselected one is removed from that list.
          if (m_AbstractItem instanceof Folder)
          {
            Folder thisFolder = (Folder)m_AbstractItem;
            if (thisFolder.isCloudFolder())
            {
              if (selected)
              {
                try
                {
                  FolderManager.getInstance().createAppLink(thisFolder); 
                }
                catch (Exception exp)
                {
                  WccException userError = 
                    WccExceptionHandler.getUserError(exp);
                  if (userError != null)
                  {
                    MessageUtils.addWccErrorMessage(userError);
                    // contains and remove on this list use Item.equals, matching by type and ID.
                    documentsBean.m_SelectedBrokenCloudFolders.add(this);
                  }
                }
              }
              else 
              {
                // Only removed when present.
                if (documentsBean.m_SelectedBrokenCloudFolders.contains(this))
                {
                  documentsBean.m_SelectedBrokenCloudFolders.remove(this);
                }
              }
            }
          }

          // This causes the toolbar to refresh.
          AdfFacesContext.getCurrentInstance().addPartialTarget(
              documentsBean.getToolBar());
        } // End !m_DisMode
        else if (selected &&
                 (
                   (documentsBean.isDisMode() && documentsBean.isMultiSelectDisabled()) ||
                   (TaskFlowBean.isBoundedTaskFlow() && TaskFlowBean.isDisableMultiSelect())
                 )
                )
        {
          // Unselect all other items
          for (Item itm : documentsBean.getItems())
          {
            if (itm.isSelected())
            {
              itm.m_Selected = false;
            }
          }
          m_Selected = selected;
        }
      }
      catch (Exception exp)
      {
        // Any failure ends in WccExceptionHandler, so a JSF setter call never throws.
        WccExceptionHandler.handleException(exp);
      }
    }

    /**
     * Set only the selection property, without any further processing.
     * 
     * @param selected true/fale
     */
    public void setSelectedOnly(boolean selected)
    {
      // Changes only the flag; selectAll, selectNone and popup handlers use it to avoid the side
      // effects of setSelected.
      m_Selected = selected;
    }

    /**
     * Get the selection property.
     *
     * @return  Value of selection property.
     */
    public boolean isSelected()
    {
      return m_Selected;
    }
    
    /**
     * AbstractItem object.
     */
    private AbstractItem m_AbstractItem;

    /**
     * Type and ID are fixed by the constructor and drive equals, hashCode and getTypeString.
     */
    private ItemType m_Type;
    private String m_ItemID;

    /**
     * Selection property.
     */
    private boolean m_Selected;
  }


  /**
   * Query executed listener.
   *
   * This listener will get invoked on completion of queries that are
   * executed via the DocumentsBean's QueryPager, which includes queries
   * that are executed via next/previous page paging navigation in the QueryPager.
   *
   * We use this opportunity to update the item list to reflect the current
   * document query.
   */
  private static class QueryExecutedListener
    implements QueryPager.QueryExecutedListener
  {
    /**
     * Constructor.
     */
    public QueryExecutedListener()
    {
    }

    /**
     * Invoked on completion of a query execution.
     *
     * @param component UIComponent for which the query was executed
     *                  via the QueryPager.
     */
    public void queryExecuted(UIComponent component)
    {
      // Update the page against which the MMV component is bound.
      DocumentsBean documentsBean = DocumentsBean.getCurrentInstance();
      // The bean is looked up on each call instead of being held, then the items are rebuilt and
      // the expando and single-select states reset for the new results.
      documentsBean.updateItems();
      documentsBean.resetExpandoState();
      documentsBean.resetSingleSelectState();
      
      final AdfFacesContext adfFacesContext = AdfFacesContext.getCurrentInstance();
      // DIS mode refreshes the "pglPP" panel and other modes the "pglMV" listing, found through
      // the component that ran the query.
      String compId = (documentsBean.isDisMode() ? "pglPP" : "pglMV");
      final UIComponent uic = JsfUtils.findComponentViaParent(component, compId);
      adfFacesContext.addPartialTarget(uic);
    }
  }


  /**
   * Part of the SearchBarBean.Controller contract; a changed query needs no action here, since the
   * QueryPager listener rebuilds the items once it runs.
   */
  @Override
  public void handleQueryChanged(SearchBarBean searchBarBean, 
    UIComponent searchBar)
  {
    // Nothing to do.
  }
}
