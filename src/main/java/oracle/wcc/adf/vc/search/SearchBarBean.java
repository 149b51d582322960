/*
 * Drives a content search bar. It keeps one long-lived query object for each kind of search
 * (documents, libraries, folders, favorites, assets) plus an instant-search query, and records
 * which kind is active. Typed text, folder navigation and filter clicks are routed into the active
 * query, and the Controller is then told through handleQueryChanged. executeQuery runs the active
 * query and rebuilds the applied filters and the filter groups. Each filter is an anonymous Filter
 * whose handlers change the bean's queries and notify the Controller again. Saving a search
 * follows a popup fetch, then an action or a cancel.
 */
package oracle.wcc.adf.vc.search;

import java.io.Serializable;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;

import oracle.adf.share.ADFContext;
import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.component.rich.layout.RichPanelGroupLayout;
import oracle.adf.view.rich.component.rich.output.RichSpacer;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.event.PopupCanceledEvent;
import oracle.adf.view.rich.event.PopupFetchEvent;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.wcc.adf.model.AbstractQuery;
import oracle.wcc.adf.model.AssetQuery;
import oracle.wcc.adf.model.CapabilitiesManager;
import oracle.wcc.adf.model.CapabilitiesManager.Capability;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.DocumentQuery;
import oracle.wcc.adf.model.DocumentQuery.AdditionalSearchExpression;
import oracle.wcc.adf.model.DocumentQuery.Facet;
import oracle.wcc.adf.model.DocumentQuery.FacetValue;
import oracle.wcc.adf.model.DocumentQuery.Mode;
import oracle.wcc.adf.model.FavoriteQuery;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.FolderQuery;
import oracle.wcc.adf.model.InstantSearchResultQuery;
import oracle.wcc.adf.model.Library;
import oracle.wcc.adf.model.LibraryQuery;
import oracle.wcc.adf.model.LibraryQuery.TypeFilter;
import oracle.wcc.adf.model.LocalizationPreferences;
import oracle.wcc.adf.model.Profile;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.Workflow;
import oracle.wcc.adf.model.WorkflowManager;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.form.FormManager;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.model.util.StringUtils;
import oracle.wcc.adf.model.util.UnmodifiableArrayList;
import oracle.wcc.adf.vc.DocumentsBean;
import oracle.wcc.adf.vc.DynamicFormBean;
import oracle.wcc.adf.vc.ElFunctions;
import oracle.wcc.adf.vc.FolderPickerBean;
import oracle.wcc.adf.vc.MainBean;
import oracle.wcc.adf.vc.PathInfoBean;
import oracle.wcc.adf.vc.PersonalizationBean;
import oracle.wcc.adf.vc.TaskFlowBean;
import oracle.wcc.adf.vc.WccExceptionHandler;
import oracle.wcc.adf.vc.lov.FolderLovBean;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.message.GuidanceMessageBean;
import oracle.wcc.adf.vc.resource.DocumentsBundle;
import oracle.wcc.adf.vc.resource.DynamicFormBundle;
import oracle.wcc.adf.vc.resource.SearchBarBundle;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.ParsedPath;
import oracle.wcc.adf.vc.util.ParsedPath.ItemType;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The RichInputText for the search text is not held in a field. getItSearchText and
 * setItSearchText keep it in a map on SearchBarBackingBean keyed by this instance, so any method
 * that needs it can get null before the page has bound it.
 */
public class SearchBarBean implements Serializable
  {
  // Enums
  public enum QueryType { DOCUMENT_QUERY, LIBRARY_QUERY, FOLDER_QUERY, FAVORITE_QUERY, ASSET_QUERY, PACKAGED_SEARCH_QUERY }
  /**
   * Style is derived on each call and never stored. getStyle returns SEARCH for packaged searches,
   * and for document queries that search descendants outside a system library; every other case is
   * BROWSE. Filters use it to pick plain or "_alt" icons and to decide whether library and folder
   * chips act as links.
   */
  public enum Style { BROWSE, SEARCH }
  
  // Private  
  private static final WccLogger s_Logger = WccLogger.getLogger();
  
  // Capabilities
  private static final Set<Capability> s_UpdateSavedSearchCapabilitiesRequired = Collections.unmodifiableSet(Collections.singleton(Capability.UPDATE_METADATA));
  
  // Controller
  private final Controller m_Controller;
   
  // Dynamic form
  private final DynamicFormBean m_DynamicFormBean;
  
  // State
  private final boolean m_ReadOnly;
  /**
   * Starts as DOCUMENT_QUERY. setQueryType and performSearch change it, and both reset query state
   * only when the type really changes. PACKAGED_SEARCH_QUERY has no query object of its own, so
   * executeQuery runs nothing for it.
   */
  private QueryType m_QueryType;
  /**
   * The query objects are created once and never replaced; resetQuery clears their state instead.
   * A caller holding a reference from getDocumentQuery or a sibling getter therefore keeps seeing
   * the current state.
   */
  private final DocumentQuery m_DocumentQuery;
  private final LibraryQuery m_LibraryQuery;
  private final FolderQuery m_FolderQuery;
  private final FavoriteQuery m_FavoriteQuery;
  private final AssetQuery m_AssetQuery;
  /**
   * Kept apart from the main queries, so typing into the search box never touches the executed
   * results. refreshInstantSearchResults reconfigures and runs it on each client event, and the
   * constructor caps it at five items.
   */
  private final InstantSearchResultQuery m_InstantSearchResultQuery;
  /**
   * Replaced wholesale by executeQuery and never edited in place. It holds the synthesized type,
   * library, folder, expiration and additional-expression chips first, then every applied filter
   * found in m_FilterGroups.
   */
  private ArrayList<Filter> m_AppliedFilters;
  private ArrayList<FilterGroup> m_FilterGroups;
  /**
   * The saved search that an update may overwrite. It is set only when a query folder is entered
   * with the UPDATE_METADATA capability, or after a save creates or updates one. resetQuery clears
   * it, and so do browse-mode or non-document executions and the removal of an additional search
   * expression.
   */
  private Folder m_CurrentQueryFolder;
  /**
   * The save-search fields hold values only between the popup fetch and the close. The fetch sets
   * name and description to empty strings and builds a fresh location picker, and the cancel sets
   * all three back to null.
   */
  private String m_SaveSearchName;
  private String m_SaveSearchDescription;
  private FolderPickerBean m_SaveSearchLocation;
  /**
   * Text that updateItSearchTextValue could not push because the text field was not yet bound
   * inside a bounded task flow. getRefresher pushes it on the next call, and a successful push
   * clears it.
   */
  private String m_DeferredSearchText;
  
  /**
   * controller and searchBarBeanExpression must be non-null. readOnly is fixed for the life of the
   * bean; it turns off search text, the filter button, save search and filter removal.
   */
  public SearchBarBean(Controller controller, String searchBarBeanExpression, boolean readOnly)
    {
    if (controller == null)
      throw new NullPointerException("controller");
    
    if (searchBarBeanExpression == null)
      throw new NullPointerException("searchBarBeanExpression");
    
    s_Logger.log(Level.FINE, "constructor");
    
    m_Controller = controller;
    
    m_DynamicFormBean = new DynamicFormBean();
    // The dynamic form bean gets the caller's expression with ".dynamicFormBean" appended, which
    // matches getDynamicFormBean. For example, "searchBean.searchBarBean" gives
    // "searchBean.searchBarBean.dynamicFormBean", and that resolves to m_DynamicFormBean only if
    // the caller's expression resolves to this bean.
    m_DynamicFormBean.setDynamicFormBeanExpression(searchBarBeanExpression + ".dynamicFormBean");
    
    m_ReadOnly = readOnly;
    m_QueryType = QueryType.DOCUMENT_QUERY;
    
    // Page sizes are read once, from the current PersonalizationBean, when the bean is built.
    // Later changes to the user's page sizes do not reach these queries through this class.
    PersonalizationBean pb = PersonalizationBean.getCurrentInstance();
    m_DocumentQuery = new DocumentQuery();
    m_DocumentQuery.setMaxItemCount(pb.getDocumentsContextPageSize());
    
    m_LibraryQuery = new LibraryQuery();
    m_LibraryQuery.setMaxItemCount(pb.getLibrariesContextPageSize());
    
    m_FolderQuery = new FolderQuery();
    m_FolderQuery.setMaxItemCount(pb.getFoldersContextPageSize());
    
    m_FavoriteQuery = new FavoriteQuery();
    m_FavoriteQuery.setMaxItemCount(pb.getFavoritesContextPageSize());
    
    m_AssetQuery = new AssetQuery();
    m_AssetQuery.setMaxItemCount(pb.getAssetsContextPageSize());
    
    
    m_InstantSearchResultQuery = new InstantSearchResultQuery();
    // Instant search returns at most five items, whatever the personalized page sizes are.
    m_InstantSearchResultQuery.setMaxItemCount(5);
    m_AppliedFilters = new ArrayList<Filter>(0);
    m_FilterGroups = new ArrayList<FilterGroup>(0);
    m_CurrentQueryFolder = null;
    m_SaveSearchName = null;
    m_SaveSearchDescription = null;
    m_SaveSearchLocation = null;
    m_DeferredSearchText = null;
    }
  
  // Properties
  public QueryType getQueryType()
    {
    return m_QueryType;
    }
  
  public Style getStyle()
    {
    // Example: a document query with no folder in SEARCH_DESCENDANTS gives SEARCH. The same query
    // constrained to a system library folder gives BROWSE, even though executeQuery always
    // searches there. Any BROWSE_CHILDREN query gives BROWSE.
    boolean b = (m_QueryType == QueryType.PACKAGED_SEARCH_QUERY) || (m_QueryType == QueryType.DOCUMENT_QUERY && m_DocumentQuery.getMode() == Mode.SEARCH_DESCENDANTS && (getFolder() == null || !getFolder().isInSystemLibrary()));
    return b ? Style.SEARCH : Style.BROWSE;
    }
  
  public void setQueryType(QueryType queryType)
    {
    if (queryType == null)
      throw new NullPointerException("queryType");
    
    // Every QueryType constant is listed, so today only null is rejected. A constant added to the
    // enum must also be listed here before it can be selected.
    if (queryType != QueryType.DOCUMENT_QUERY &&
        queryType != QueryType.LIBRARY_QUERY &&
        queryType != QueryType.FOLDER_QUERY &&
        queryType != QueryType.FAVORITE_QUERY &&
       
        queryType != QueryType.ASSET_QUERY &&
        queryType != QueryType.PACKAGED_SEARCH_QUERY)
      throw new IllegalArgumentException("Invalid query type: " + queryType);
    
    // Choosing the type that is already active changes nothing, so its folder, filters and search
    // text survive. A real change runs resetQuery(true), which clears all five queries and empties
    // the text field.
    if (queryType != m_QueryType)
      {
      m_QueryType = queryType;
      resetQuery();
      }
    }
  
  /**
   * The public reset always clears the visible search text too. performSearch uses
   * resetQuery(false) instead, so the text the user just typed survives a change of query type.
   */
  public void resetQuery()
    {  
    resetQuery(true);
    }
  
  /**
   * Only document queries carry a folder, so every other type reports null, even while
   * m_DocumentQuery still holds one.
   */
  public Folder getFolder()
    {
    return (m_QueryType == QueryType.DOCUMENT_QUERY) ? m_DocumentQuery.getFolder() : null;
    }
  
  /**
   * Mode and system-library filters are recomputed only when the folder changes. Callers such as
   * navigateToFolder run resetQuery first, which clears the old folder, so a new non-null folder
   * always counts as a change.
   */
  public void setFolder(Folder folder)
    {
    if (m_QueryType != QueryType.DOCUMENT_QUERY)
      throw new IllegalStateException(m_QueryType + " prohibits folder constraint");
    
    String folderGUID = (folder == null ? null : folder.getFFolderGUID());
    Folder existingFolder = m_DocumentQuery.getFolder();
    String existingFolderGUID = (existingFolder == null ? null : existingFolder.getFFolderGUID());
    
    m_DocumentQuery.setFolder(folder);
    
    // The block runs when the two GUID references differ, or when a non-null GUID fails equals.
    // Setting the same folder object again, or going from a null GUID to a null GUID, leaves mode
    // and filters untouched.
    if (folderGUID != existingFolderGUID || (folderGUID != null) && (!folderGUID.equals(existingFolderGUID)))
      {
      // Regular folders open in browse mode and list their children. No folder, or a folder inside
      // a system library, searches descendants instead.
      if (folder != null && !folder.isInSystemLibrary())
        m_DocumentQuery.setMode(Mode.BROWSE_CHILDREN);
      else
        m_DocumentQuery.setMode(Mode.SEARCH_DESCENDANTS);
      
      // Each system library GUID switches on its matching personal filter. These filters are only
      // switched on here, never off, so moving between system libraries without resetQuery keeps
      // the earlier one.
      if (FolderManager.getCheckedOutContentSystemLibraryGuid().equals(folderGUID))
        m_DocumentQuery.setCheckedOutByMeFilter(true);
      
      if (FolderManager.getWorkInProgressSystemLibraryGuid().equals(folderGUID))
        m_DocumentQuery.setAuthoredByMeFilter(true);
      
      if (FolderManager.getContentInWorkflowSystemLibraryGuid().equals(folderGUID))
        {  
        // folder cannot be null here, because folderGUID matched the library GUID and so came from
        // a non-null folder.
        WccInstance wccInstance = WccContext.getWccInstance(folder.getWccInstanceName());
        boolean assignedToMeAllowed = ConfigurationManager.getInstance().isWorkflowInQueueEnabled(wccInstance);
        
        // Assigned to me is switched on only when the instance's configuration enables workflow
        // queues. Any previous workflow name filter is dropped.
        m_DocumentQuery.setAssignedToMeFilter(assignedToMeAllowed);
        m_DocumentQuery.setWorkflowNameFilter(null);
        
        // The session workflow cache for this instance is invalidated on every entry into the
        // Content in Workflow library.
        WorkflowManager.getInstance().invalidateWorkflowSessionCache(wccInstance);
        }
      }
    }
  
  public boolean isSearchDescandantsAllowed()
    {
    // The folder is read from m_DocumentQuery directly rather than through getFolder. The type
    // test in the next step still makes the result false for every non-document type.
    Folder folder = m_DocumentQuery.getFolder();
    
    // Shortcuts, query folders, retention folders and cloud folders never allow a descendants
    // search.
    boolean allowed = (m_QueryType == QueryType.DOCUMENT_QUERY) && (folder == null || (!folder.isShortcut() && !folder.isQueryFolder() && !folder.isRetentionFolder() && !folder.isCloudFolder()));
    
    if (allowed)
      {      
      // No folder, or a library, always allows the search. For a plain folder the answer comes
      // from the WCC instance configuration; for example, a regular folder on an instance with
      // descendant queries disabled gives false.
      if (folder == null || folder.isLibrary())
        allowed = true;
      else
        {
        WccInstance wccInstance = WccContext.getWccInstance(folder.getWccInstanceName());
        allowed = ConfigurationManager.getInstance().isFolderDescendantsQueryEnabled(wccInstance);
        }
      }
    
    return allowed;
    }
  
  /**
   * Defaults to a full reset. The type becomes DOCUMENT_QUERY and every query is cleared before
   * the saved search is merged in.
   */
  public void enterQueryFolder(Folder queryFolder)
    {  
    enterQueryFolder(queryFolder, false);
    }
  
  public void enterQueryFolder(Folder queryFolder, boolean partialReset)
    {  
    if (queryFolder == null)
      throw new NullPointerException("queryFolder");
  
    if (queryFolder.isShortcut())
      throw new IllegalArgumentException("queryFolder must not be a shortcut");
    
    if (!queryFolder.isQueryFolder())
      throw new IllegalArgumentException("queryFolder must be a query folder");
    
    // A partial reset keeps the type, folder, mode, search text, personal filters, facets and
    // sort. It clears only paging, results and additional search expressions before the merge.
    if (partialReset)
      resetDocumentQueryForQueryFolder();
    else
      {
      // setQueryType resets only when the type actually changes. resetQuery is therefore called
      // again, so the query is clean even when the type was already DOCUMENT_QUERY.
      setQueryType(QueryType.DOCUMENT_QUERY);
      resetQuery();
      }
    
    // The merge runs after the reset, so the saved search's criteria are written onto an already
    // cleared query.
    DocumentManager.getInstance().mergeQueryFolderIntoDocumentQuery(queryFolder, m_DocumentQuery);
    
    // Query folder entered as update-capable, track it as the current query folder for enabling saves
    // Query folder entered as update-incapable, do not track it as the current query folder
    
    CapabilitiesManager cm = CapabilitiesManager.getInstance();
    // The capability map is keyed by the capability's string form. Only an UPDATE_METADATA grant
    // makes this the current query folder, which is the folder handleUpdateSavedSearchAction later
    // overwrites.
    Map<String,Boolean> capabilities = cm.getCapabilities(Collections.singletonList(queryFolder), s_UpdateSavedSearchCapabilitiesRequired);
    m_CurrentQueryFolder = ( capabilities.get(Capability.UPDATE_METADATA.toString()).booleanValue() ? queryFolder : null);
    }
  
  /**
   * The getters return the live query objects, so anything a caller sets on them takes effect on
   * the next executeQuery.
   */
  public DocumentQuery getDocumentQuery()
    {
    return m_DocumentQuery;
    }
  
  public LibraryQuery getLibraryQuery()
    {
    return m_LibraryQuery;
    }
  
  public FolderQuery getFolderQuery()
    {
    return m_FolderQuery;
    }
  
  public FavoriteQuery getFavoriteQuery()
    {
    return m_FavoriteQuery;
    }
  
  public AssetQuery getAssetQuery()
    {
      return m_AssetQuery;
     
    }
  
  // Operations
  public void executeQuery()
    {
    // The steps run in order. First the active query is picked and it is decided whether it may
    // run. Then saved-search context is cleared where it applies and the query executes. Finally
    // the filters are rebuilt, the text field is synced and the search bar is re-rendered.
    s_Logger.log(Level.FINE, "executeQuery " + m_QueryType);
    
    Object o = null;
    boolean executeQuery = true;
    
    switch (m_QueryType)
      {
      case DOCUMENT_QUERY:
        {
        DocumentQuery documentQuery = getDocumentQuery();
        o = documentQuery;
        
        Folder folder = documentQuery.getFolder();
        
        if (folder != null && folder.isInSystemLibrary())
          {
          // System libraries are always searched rather than browsed
          
          documentQuery.setMode(Mode.SEARCH_DESCENDANTS);
          }
        else if (folder != null && (folder.isShortcut() || folder.isQueryFolder() || folder.isRetentionFolder() || folder.isCloudFolder()))
          {
          // Shortcuts, query folders, retention folders and cloud folders are never queried here.
          // Their results are blanked to zero items and zero hits and the execution is skipped,
          // but the filter rebuild below still runs, so the chips describe the folder.
          documentQuery.setMode(Mode.BROWSE_CHILDREN);
          documentQuery.setItems(UnmodifiableArrayList.emptyList());
          documentQuery.setLinks(UnmodifiableArrayList.emptyList());
          documentQuery.setItemCount(0);
          documentQuery.setHitCount(0L);
          documentQuery.setChildFolders(UnmodifiableArrayList.<Folder>emptyList());
          documentQuery.setChildFolderHitCount(0L);
          
          executeQuery = false;
          }
        
        break;
        }
        
      case LIBRARY_QUERY:
        o = getLibraryQuery();
        break;
        
      case FOLDER_QUERY:
        o = getFolderQuery();
        break;
        
      case FAVORITE_QUERY:
        o = getFavoriteQuery();
        break;
      
        
      case ASSET_QUERY:
        o = getAssetQuery();
        break;
        
      // A packaged search has no query object to run. o stays null, which both the assertion and
      // the final over-limit check allow for.
      case PACKAGED_SEARCH_QUERY:      
        o = null;
        executeQuery = false;
        break;
        
      default:
        break;
      }
    // The assertion holds only for the cases handled above. A type with no case would leave o null
    // and trip it when assertions are enabled.
    assert(o != null || m_QueryType == QueryType.PACKAGED_SEARCH_QUERY);
    
    // Reset the current query folder and the saved search context where applicable
    
    DocumentsBean docBean = DocumentsBean.getCurrentInstance();
    
    // Browsing always drops the current query folder and the saved-search source context.
    // Searching keeps them while a query folder is current, so an entered saved search can still
    // be updated. Packaged searches have no case and change neither.
    switch (m_QueryType)
      {
      case DOCUMENT_QUERY:
        if (m_DocumentQuery.getMode() == Mode.BROWSE_CHILDREN)
          {
          resetCurrentQueryFolder();
          docBean.resetSavedSearchSourceFolderContext();
          }
        else if ((m_DocumentQuery.getMode() == Mode.SEARCH_DESCENDANTS) && (getCurrentQueryFolder() == null))
          docBean.resetSavedSearchSourceFolderContext();
        
        break;
        
      case LIBRARY_QUERY:
      case FOLDER_QUERY:
      case FAVORITE_QUERY:
      case ASSET_QUERY:
        resetCurrentQueryFolder();
        docBean.resetSavedSearchSourceFolderContext();
        break;
      }
    
    // Execute the query
    
    if (executeQuery)
      {
      ((AbstractQuery)o).setItemOffset(0);

      // The offset goes back to the first page, and the cache max age is zero for this one call
      // only. The old age is restored in finally, so it comes back even when executeQuery throws;
      // the offset is not restored.
      int oldCacheMaxAge = ((AbstractQuery)o).getCacheMaxAge();
      ((AbstractQuery)o).setCacheMaxAge(0);
      
      try
        {
        ((AbstractQuery)o).executeQuery();
        }
      finally
        {
        ((AbstractQuery)o).setCacheMaxAge(oldCacheMaxAge);
        } 
      }
    
    // Synthesize applied filters from the current query
    
    FilterGroup appliedFilters = new FilterGroup(this, null, false);
    // The list order is the group order: browse list, personal filters, expired content, library
    // type, facets, search forms, then workflow. Anonymous users get no personal, library type or
    // workflow groups.
    ArrayList<FilterGroup> filterGroups = new ArrayList<FilterGroup>();
    
    // These five builders add chips for what already constrains the query. Each adds nothing when
    // its case does not apply; for example, addLibraryFilter adds nothing for a null folder.
    addQueryTypeFilter(appliedFilters);
    addLibraryFilter(appliedFilters);
    addFolderFilter(appliedFilters);
    addAppliedExpirationDateFilter(appliedFilters);
    addAdditionalSearchExpressionFilters(appliedFilters);
    
    boolean authenticated = ADFContext.getCurrent().getSecurityContext().isAuthenticated();
    
    addBrowseListFilterGroup(filterGroups);
    if (authenticated)
      addSystemFilterGroup(filterGroups);
    addExpiredContentFilterGroups(filterGroups);
    
    if (authenticated)
      addLibraryTypeFilterGroup(filterGroups);
    
    addFacetedNavigationFilterGroups(filterGroups);
    addSearchFormFilterGroup(filterGroups);
    
    if (authenticated)
      addContentInWorkflowFilterGroups(filterGroups);
    
    // Collect the applied filters from the filter groups
    
    for (FilterGroup filterGroup : filterGroups)
      {
      // Only filters marked applied move into the applied list, and they come after the
      // synthesized chips. Example: browsing a regular library folder with Authored by you set
      // gives the library chip, the folder chip, then Belonging to you.
      for (Filter filter : filterGroup.getFilters())
        if (filter.isApplied())
          appliedFilters.getFilters().add(filter);
      }
    
    // Update the filters collections
    
    m_AppliedFilters = appliedFilters.getFilters();
    // Both fields are replaced only after the whole rebuild has finished. An exception in any
    // builder leaves the previous filters and groups in place.
    m_FilterGroups = filterGroups;
    
    // Retrieve the search text of the current query
    
    String searchText = null;
    
    // Each type keeps its text in a different property. Packaged searches have no case, so their
    // text is always null and the field is cleared.
    switch (m_QueryType)
      {
      case DOCUMENT_QUERY: 
        searchText = m_DocumentQuery.getSearchText();
        break;
        
      case LIBRARY_QUERY: 
        searchText = m_LibraryQuery.getNameSubstringFilter();
        break;
        
      case FOLDER_QUERY: 
        searchText = m_FolderQuery.getNameSubstringFilter();
        break;
        
      case FAVORITE_QUERY: 
        searchText = m_FavoriteQuery.getNameSubstringFilter();
        break;
      case ASSET_QUERY: 
        searchText = m_AssetQuery.getSearchText();
        break;
      }
    
    // Only a null text clears the field. Empty or blank strings count as present and leave the
    // field as the user sees it.
    if (searchText == null)
      {
      // No query text constraint, reset the text field
      
      resetItSearchTextValue();
      }
    
    // Partial page render the search bar
    
    pprSearchBarComponent();
    
    // The check is skipped for packaged searches, whose o is null. When it fires, the error is
    // both shown to the user and logged under the same code.
    if (o != null && ((AbstractQuery)o).isUserOverMaxAccountsForQuery())
      {
      WccException exp = WccException.getException("14001");
      MessageUtils.addWccErrorMessage(exp);
      s_Logger.log("14001", exp);
      }
    }
  
  /**
   * Only the link to the saved search is dropped; the document query keeps its criteria.
   */
  public void resetCurrentQueryFolder()
    {
    m_CurrentQueryFolder = null;
    }
  
  public DynamicFormBean getDynamicFormBean()
    {
    return m_DynamicFormBean;
    }
  
  /**
   * The component is looked up in the backing bean's map with this bean as the key. Until
   * setItSearchText has run for this bean the result is null. pprSearchBarComponent,
   * resetItSearchTextValue, getRefresher and updateItSearchTextValue all check for that.
   */
  public RichInputText getItSearchText()
    {
    SearchBarBackingBean sbbb = SearchBarBackingBean.getCurrentInstance();
    
    return (RichInputText)sbbb.getItSearchTexts().get(this);
    }
  
  public void setItSearchText(RichInputText itSearchText)
    {
    SearchBarBackingBean sbbb = SearchBarBackingBean.getCurrentInstance();
    // Stores the component under this bean, replacing any earlier entry.
    sbbb.getItSearchTexts().put(this, itSearchText);
    }
  
  public String getWindowTitle()
    {
    Folder f = getFolder();
    // Only a document query with a folder supplies a name; otherwise MainBean receives null.
    String fFolderName = f == null ? null : f.getFFolderName();
    
    return MainBean.getBrandedDynamicWindowTitle(fFolderName);
    }
  
  public String getRefresher()
    {
      // Always returns null; the work is in the side effects. Deferred text is pushed first. Then
      // the text field is collapsed to zero width and hidden, and the client gets the field's id
      // and the window title. setSearchTextWidth is the listener that restores a real width and
      // visibility.
      if(m_DeferredSearchText!=null)
        updateItSearchTextValue(m_DeferredSearchText); 
        
      RichInputText itSearchText = getItSearchText();
      if (itSearchText != null)
        {
        String s = itSearchText.getContentStyle();
        
        // Every " width:<n>px;" fragment is removed before the new one is appended, so repeated
        // calls never stack widths. Example: "color:red; width:240px;" becomes "color:red;
        // width:0px;". The pattern needs the leading space, and getContentStyle must not return
        // null.
        s = s.replaceAll(" width:[^;]*px;", "");
        s = s + " width:0px;";
        
        itSearchText.setContentStyle(s);
        itSearchText.setVisible(false);
        
        String windowTitle = getWindowTitle();
        
        if (windowTitle == null)
          {
          windowTitle = "";
          }
        else
          {
          // The title goes inside a single-quoted JavaScript string literal, so it is escaped. A
          // missing title becomes an empty string rather than "null".
          windowTitle = StringEscapeUtils.escapeJavaScript(windowTitle);
          }
        
          JsfUtils.invokeJavaScript("oracle.wcc.adf.searchBar.handleRendered('" + itSearchText.getClientId() + "','" + windowTitle + "');");
          
        }
 
      
   
    return null;
    }
  
  public List<Filter> getAppliedFilters()
    {
    return m_AppliedFilters;
    }
  
  public List<FilterGroup> getFilterGroups()
    {
    return m_FilterGroups;
    }
  
  public int getFilterGroupCount()
    {
    return m_FilterGroups.size();
    }
  
  public boolean isSearchTextEnabled()
    {
    boolean enabled = false;
    
    // Read-only bars never enable the text. For document queries, && binds tighter than ||, so the
    // test reads as: no folder, or the workflow library, or a folder that is not in a system
    // library and is not a shortcut, query, retention or cloud folder. Example: the Content in
    // Workflow library gives true although it is a system library; a retention folder gives false.
    if (!m_ReadOnly)
      {
      if (m_QueryType == QueryType.DOCUMENT_QUERY)
        {
        Folder folder = m_DocumentQuery.getFolder();
        enabled = (folder == null || FolderManager.getContentInWorkflowSystemLibraryGuid().equals(folder.getFFolderGUID()) || (!folder.isInSystemLibrary() && !folder.isShortcut() && !folder.isQueryFolder()) && !folder.isRetentionFolder() && !folder.isCloudFolder());
        }
      else
        {
        // Every non-document type except packaged search enables the text: libraries, folders,
        // favorites and assets.
        if(m_QueryType == QueryType.PACKAGED_SEARCH_QUERY)
           enabled = false;
        else
           enabled = true;
        }
      }
    
    return enabled;
    }
  
  public boolean isFilterButtonEnabled()
    {
    // The button needs at least one group from the last executeQuery. Before the first run the
    // list is empty, so the button starts disabled.
    return !m_ReadOnly && (m_FilterGroups.size() > 0);
    }
  
  public String getSearchButtonDescription()
    {
    String description = null;
    
    switch (m_QueryType)
      {
      case DOCUMENT_QUERY: 
        description = "SEARCH_FOR_DOCUMENTS";
        break;
      case LIBRARY_QUERY: 
        description = "SEARCH_FOR_LIBRARIES";
        break;
      case FOLDER_QUERY: 
        description = "SEARCH_FOR_FOLDERS";
        break;
      case FAVORITE_QUERY: 
        description = "SEARCH_FOR_FAVORITES";
        break;
      case ASSET_QUERY:
        description = "SEARCH_FOR_ASSETS";
        break;
      }
    
    // Packaged searches get an empty string and never reach formatMessage, where the bundle key
    // would be null.
    description = (m_QueryType == QueryType.PACKAGED_SEARCH_QUERY? "": LocalizationUtils.formatMessage(SearchBarBundle.class, description));
    
    return description;
    }
  
  public boolean isSearchButtonEnabled()
    {
    // The search button follows exactly the same rule as the text field.
    return isSearchTextEnabled();
    }
  
  public boolean isExpiredContent()
    {
    Folder folder = getFolder();
    String folderGUID = (folder == null ? null : folder.getFFolderGUID());
    // The constant GUID is the receiver of equals, so a null folder GUID simply gives false.
    return FolderManager.getExpiredContentSystemLibraryGuid().equals(folderGUID);
    }
  
  public boolean isSaveSearchEnabled()
    {
    Folder folder = getFolder();
    
    // Saving needs an editable document query in SEARCH_DESCENDANTS mode, with no folder or a
    // regular folder outside the system libraries. Browsing, or any special folder, turns it off.
    return (!m_ReadOnly) && (m_QueryType == QueryType.DOCUMENT_QUERY) && (m_DocumentQuery.getMode() == Mode.SEARCH_DESCENDANTS) && (folder == null || (!folder.isInSystemLibrary() && !folder.isShortcut() && !folder.isQueryFolder() && !folder.isRetentionFolder() && !folder.isCloudFolder()));
    }
  
  public InstantSearchResultQuery getInstantSearchResultQuery()
    {
    return m_InstantSearchResultQuery;
    }
  
  public Folder getCurrentQueryFolder()
    {
    return m_CurrentQueryFolder;
    }
  
  public String getSaveSearchName()
    {
    return m_SaveSearchName;
    }
  
  public void setSaveSearchName(String name)
    {
    m_SaveSearchName = name;
    }
  
  public String getSaveSearchDescription()
    {
    return m_SaveSearchDescription;
    }
  
  public void setSaveSearchDescription(String description)
    {
    m_SaveSearchDescription = description;
    }
  
  public FolderPickerBean getSaveSearchLocation()
    {
    return m_SaveSearchLocation;
    }
  
  // Listeners
  public void pathPopupMouseOver(ClientEvent event)
    {
    // The client event must carry "dID" as a decimal string. new BigInteger throws
    // NullPointerException when it is missing and NumberFormatException when it is not numeric.
    Profiler.captureEventHandler();
    
    // Retrieve the dID
    
    BigInteger dID = new BigInteger((String)event.getParameters().get("dID"));
    
    // Synthesize a value for the path information bean
    
    Revision revision = new Revision();
    // The Revision handed to PathInfoBean carries only the dID.
    revision.setDID(dID);
    
    PathInfoBean pathInfo = PathInfoBean.getCurrentInstance();
    pathInfo.setAbstractItem(revision);
    
    // Configure and display the path popup
    
    RichPanelGroupLayout pglpp = (RichPanelGroupLayout)JsfUtils.findComponentViaParent(event.getComponent(), "pglpp");
    // The path panel is hidden on the server and added as a partial target. The client then gets
    // two ids, the panel's and the hovered component's, to show the popup.
    pglpp.setVisible(false);
    
    AdfFacesContext.getCurrentInstance().addPartialTarget(pglpp);
    JsfUtils.invokeJavaScript("oracle.wcc.adf.searchBar.showPathPopup('" + pglpp.getClientId() + "', '" + event.getComponent().getClientId() + "');");
    }
  
  public void pathPopupMouseOverForFolder(ClientEvent event)
    {
    Profiler.captureEventHandler();
    
    // Retrieve the guid
    String fFolderGUID = (String)event.getParameters().get("fFolderGUID");
    
    // Synthesize a value for the path information bean
    Folder folder = new Folder();
    // Same flow as pathPopupMouseOver, but keyed by a folder GUID string. The GUID is used
    // unchecked, so a missing parameter yields a Folder with a null GUID.
    folder.setFFolderGUID(fFolderGUID);
    
    PathInfoBean pathInfo = PathInfoBean.getCurrentInstance();
    pathInfo.setAbstractItem(folder);
    
    // Configure and display the path popup
    
    RichPanelGroupLayout pglpp = (RichPanelGroupLayout)JsfUtils.findComponentViaParent(event.getComponent(), "pglpp");
    pglpp.setVisible(false);
    
    AdfFacesContext.getCurrentInstance().addPartialTarget(pglpp);
    JsfUtils.invokeJavaScript("oracle.wcc.adf.searchBar.showPathPopup('" + pglpp.getClientId() + "', '" + event.getComponent().getClientId() + "');");
    }
  
  public void setSearchTextWidth(ClientEvent event)
    {
    Profiler.captureEventHandler();
    
    // The client sends the width as a Double, and intValue truncates it, so 183.9 becomes 183px.
    int width = ((Double)event.getParameters().get("width")).intValue();
    
    RichInputText itSearchText = getItSearchText();
    String s = itSearchText.getContentStyle();
    
    // Same strip-and-append as in getRefresher, so the zero width set there is replaced by the
    // width reported here.
    s = s.replaceAll(" width:[^;]*px;", "");
    s = s + " width:" + width + "px;";
    
    itSearchText.setContentStyle(s);
    // The field reappears only when it is enabled, undoing the hiding done in getRefresher.
    itSearchText.setVisible(!itSearchText.isDisabled());
    
    AdfFacesContext.getCurrentInstance().addPartialTarget(itSearchText);
    
    // Restore global and guidance messages if necessary
    
    GlobalMessageBean.getCurrentInstance().restoreMessage();
    GuidanceMessageBean.getCurrentInstance().restoreMessage();
    }
  
  public void refreshInstantSearchResults(ClientEvent event)
    {
    Profiler.captureEventHandler();
    
    // Neutralize the event handler for the Content in Workflow library
    
    boolean withinContentInWorkflow = m_QueryType.equals(QueryType.DOCUMENT_QUERY) && (m_DocumentQuery.getFolder() != null) && m_DocumentQuery.getFolder().getFFolderGUID().equals(FolderManager.getContentInWorkflowSystemLibraryGuid());
    if (!withinContentInWorkflow)
      {
      // Retrieve the instant search popup
      
      RichInputText itSearchText = getItSearchText();
      // Both components are found relative to the text field. The spacer serves only as the
      // alignment anchor when the popup opens.
      RichPopup pInstantSearch = (RichPopup)itSearchText.findComponent("pInstantSearch");
      RichSpacer spEnd = (RichSpacer)itSearchText.findComponent("spEnd");
      
      // Retrieve the client-side event parameters
      
      boolean oldInstantSearchVisible = (Boolean)event.getParameters().get("oldInstantSearchVisible");
      // The client reports whether the popup was showing and whether it should show now. The
      // server then narrows the second value by what the query allows.
      boolean newInstantSearchVisible = (Boolean)event.getParameters().get("newInstantSearchVisible");
      // The text is the server-side component value, which may be null.
      String searchText = (String)itSearchText.getValue();
      
      // Determine which kinds of items the instant search covers
      
      String folderConstraintGUID = null;
      boolean revisionSearch = false;
      boolean librarySearch = false;
      boolean folderSearch = false;
      
      switch (m_QueryType)
        {
        case DOCUMENT_QUERY: // Search for revisions
        {
        Folder folderConstraint = m_DocumentQuery.getFolder();
        
        folderConstraintGUID = (folderConstraint == null ? null : folderConstraint.getFFolderGUID());
        
        // Any personal filter, a search form, an additional expression, the workflow library, or a
        // constrained facet value counts as another filter. Example: browsing a folder with
        // nothing else set gives folder results only. A global search with nothing else set gives
        // revisions, libraries and folders.
        boolean folderFilter = (folderConstraintGUID != null);
        boolean otherFilters = m_DocumentQuery.isAuthoredByMeFilter() || m_DocumentQuery.isCheckedOutByMeFilter() || m_DocumentQuery.isFavoritedByMeFilter() || m_DocumentQuery.isFollowedByMeFilter() || (m_DocumentQuery.getAdvancedSearchForm() != null) || (m_DocumentQuery.getAdditionalSearchExpressions().size() > 0) || FolderManager.getContentInWorkflowSystemLibraryGuid().equals(folderConstraintGUID);
        
        if (!otherFilters)
          {
          // The facet scan stops at the first constrained value, through the labelled break.
          FACETS:
            for (Facet facet : m_DocumentQuery.getFacets())
            {
            for (FacetValue facetValue : facet.getFacetValues())
              {
              if (facetValue.isConstraint())
                {
                otherFilters = true;
                break FACETS;
                }
              }
            }
          }
        
        revisionSearch = (m_DocumentQuery.getMode() == Mode.SEARCH_DESCENDANTS) && !otherFilters;
        librarySearch = !folderFilter && !otherFilters;
        folderSearch = !otherFilters;
        
        break;
        }
        
        case LIBRARY_QUERY: // Not enabled for instant search
        {
        revisionSearch = false;
        librarySearch = false;
        folderSearch = false;
        
        break;
        }
        
        case FOLDER_QUERY: // Search for folders unless favorited or followed filters apply
        {
        // Folder queries offer folder hits unless the favorited or followed filter is set.
        boolean otherFilters = m_FolderQuery.isFavoritedFilter() || m_FolderQuery.isFollowedFilter();
        revisionSearch = false;
        librarySearch = false;
        folderSearch = !otherFilters;
        
        break;
        }
        
        case FAVORITE_QUERY: // Not enabled for instant search
        {
        revisionSearch = false;
        librarySearch = false;
        folderSearch = false;
        
        break;
        }
          
        case ASSET_QUERY: // Not enabled for instant search
        {
        revisionSearch = false;
        librarySearch = false;
        folderSearch = false;
        break;  
        }
          
        }
      
      // Execute instant search query
      
      m_InstantSearchResultQuery.setFolderConstraintGUID(folderConstraintGUID);
      m_InstantSearchResultQuery.setRevisionSearch(revisionSearch);
      m_InstantSearchResultQuery.setFolderSearch(folderSearch);
      m_InstantSearchResultQuery.setIncludeFolderShortcuts(false);
      m_InstantSearchResultQuery.setLibrarySearch(librarySearch);
      m_InstantSearchResultQuery.setSearchText(searchText);
      
      // The query runs before visibility is decided, even when all three scopes are false.
      m_InstantSearchResultQuery.executeQuery();
      
      // Defensively guard against instant search being enabled when no search prohibiting filters exist
      
      newInstantSearchVisible = newInstantSearchVisible && (revisionSearch || librarySearch || folderSearch);
      
      // Show, update or hide the popup
      
      if (oldInstantSearchVisible && !newInstantSearchVisible) // Transition from showing to not showing
        pInstantSearch.hide();
      else if (!oldInstantSearchVisible && newInstantSearchVisible) // Transition from not showing to showing
        {
        // Visibility changes only on transitions. The popup is hidden when it was showing and
        // should no longer show. It is shown aligned after the spacer's end when it was hidden.
        // Its inner panel is re-rendered when it stays visible, and nothing happens when both
        // flags are false. newInstantSearchVisible is forced false when no scope is enabled.
        RichPopup.PopupHints hints = new RichPopup.PopupHints();
        hints.add(RichPopup.PopupHints.HintTypes.HINT_ALIGN_ID, spEnd.getClientId());
        hints.add(RichPopup.PopupHints.HintTypes.HINT_ALIGN, RichPopup.PopupHints.AlignTypes.ALIGN_AFTER_END);
        
        pInstantSearch.show(hints);
        }
      else if (oldInstantSearchVisible && newInstantSearchVisible) // Maintain showing
        {
        AdfFacesContext adfFacesContext = AdfFacesContext.getCurrentInstance();
        adfFacesContext.addPartialTarget(pInstantSearch.findComponent("pglInstantSearch"));
        }
      
      // Notify client-side to handle instant search result auto-hide
      
      String itSearchTextClientId = itSearchText.getClientId();
      // Sent after every refresh outside the workflow library, whatever happened to the popup.
      JsfUtils.invokeJavaScript("oracle.wcc.adf.searchBar.postRefreshInstantSearchResults('" + itSearchTextClientId + "')");
      }
    }
  
  public void performSearch(ClientEvent event)
    {
    Profiler.captureEventHandler();
    
    // Update the model search text by retrieving the display value from the text field
    // Retrieve the query type
    
    RichInputText itSearchText = getItSearchText();
    // The text is taken from the component, not from the query, so what the user typed is what
    // gets searched.
    String searchText = (String)itSearchText.getValue();
    
    String s = (String)event.getParameters().get("queryType");
    // The optional queryType parameter must be a QueryType constant name. An unknown name makes
    // valueOf throw IllegalArgumentException, and a missing one keeps the current type.
    QueryType queryType = (s == null ? m_QueryType : QueryType.valueOf(s));
    
    if (queryType != m_QueryType)
      {
      m_QueryType = queryType;
      // Unlike setQueryType, this assigns the type directly and resets without clearing the field.
      // The typed text therefore survives and is applied to the new type's query next.
      resetQuery(false);
      }
    
    // Packaged searches have no case, so their text is dropped. The other four types store it in
    // their search text or name-substring property.
    switch (m_QueryType)
      {
      case DOCUMENT_QUERY:
        m_DocumentQuery.setSearchText(searchText);
        break;
      case LIBRARY_QUERY:
        m_LibraryQuery.setNameSubstringFilter(searchText);
        break;
      case FOLDER_QUERY:
        m_FolderQuery.setNameSubstringFilter(searchText);
        break;
      case FAVORITE_QUERY:
        m_FavoriteQuery.setNameSubstringFilter(searchText);
        break;
      case ASSET_QUERY:
        m_AssetQuery.setSearchText(searchText);
        break;
      }
    
    // Handle the query as commanded
    
    handleQueryChanged();
    
    // Handle the display search text
    
    if (m_QueryType == QueryType.DOCUMENT_QUERY)
      {
      // The guidance text is read back from the query after the Controller has handled the change,
      // then trimmed and HTML-escaped. A blank text produces no message. Example: " a<b " becomes
      // "a&lt;b".
      searchText = m_DocumentQuery.getSearchText();
      searchText = (searchText == null ? null : searchText.trim());
      
      if (searchText != null && searchText.length() > 0)
        searchText = StringEscapeUtils.escapeHtml(searchText);
      
      if (searchText != null && searchText.length() > 0)
        {
        boolean withinContentInWorkflow = m_QueryType.equals(QueryType.DOCUMENT_QUERY) && (m_DocumentQuery.getFolder() != null) && m_DocumentQuery.getFolder().getFFolderGUID().equals(FolderManager.getContentInWorkflowSystemLibraryGuid());
        
        if (withinContentInWorkflow)
          {
          MessageUtils.addWccGuidanceMessage("GUIDANCE_MESSAGE_SEARCH_TEXT_IN_CIW", (Object)searchText);
          }
        else
          {
          switch (m_DocumentQuery.getMode())
            {
            case SEARCH_DESCENDANTS:
            {
            MessageUtils.addWccGuidanceMessage("GUIDANCE_MESSAGE_SEARCH_TEXT_IN_SEARCH_MODE", (Object)searchText);
            break;
            }
              
            case BROWSE_CHILDREN:
            {
            // In browse mode the message names the folder, with a separate key for the trash
            // folder.
            String folderName = StringEscapeUtils.escapeHtml(m_DocumentQuery.getFolder().getFFolderName());
            MessageUtils.addWccGuidanceMessage((m_DocumentQuery.getFolder().isTrashFolder() ? "GUIDANCE_MESSAGE_SEARCH_TEXT_IN_TRASH_BROWSE_MODE" : "GUIDANCE_MESSAGE_SEARCH_TEXT_IN_BROWSE_MODE"), folderName, searchText);
            break;
            }
            }
          }
        }
      }
    }
  
   
  
  public void resetPaginationState(ClientEvent clientEvent)
    {
    // Every group returns to its first page. The filters panel near the event's component is then
    // re-rendered, so its paging controls match.
    for (FilterGroup filterGroup : getFilterGroups())
      filterGroup.resetPaginationState();

    // Partial page render the panel holding the filters to reset the pagination controls
    
    UIComponent comp = JsfUtils.findComponentViaParent(clientEvent.getComponent(), "pglFilters");
    AdfFacesContext.getCurrentInstance().addPartialTarget(comp);
    }
  
  public void handleSearchFormActionEvent(ActionEvent actionEvent)
    {
    Profiler.captureEventHandler();
    
    // An invalid form leaves the popup open and the query untouched. A valid form becomes the
    // advanced search form, and the popup closes after the Controller has been notified.
    if (m_DynamicFormBean.validateForm())
      {
      m_DocumentQuery.setAdvancedSearchForm(m_DynamicFormBean.getForm());
      
      handleQueryChanged();
      closePopup(actionEvent);
      }
    }
  
  public void popupCancelListener(PopupCanceledEvent popupCanceledEvent)
    {
    Profiler.captureEventHandler();
    // Cancelling resets the dynamic form bean and leaves the form already applied to the query
    // untouched.
    m_DynamicFormBean.reset();
    }
  
  public void closePopup(ActionEvent actionEvent)
    {
    Profiler.captureEventHandler();
    JsfUtils.closePopup(actionEvent);
    }
  
  public void navigateToFolder(ActionEvent actionEvent)
    {
    Profiler.captureEventHandler();
    
    try
      {
      UIComponent component = actionEvent.getComponent();
      // The component must carry a "folder" attribute. Only its instance name and GUID are used;
      // the folder is re-read by GUID before use.
      Folder folder = (Folder) component.getAttributes().get("folder");
      
      String wccInstanceName = folder.getWccInstanceName();
      String fFolderGUID = folder.getFFolderGUID();
      
      folder = FolderManager.getInstance().findByGuid(wccInstanceName, fFolderGUID);
      
      // Reset the document query per the notion of enter query folder
      
      setQueryType(QueryType.DOCUMENT_QUERY);
      // The reset runs before setFolder, so the old folder is gone and the new one always counts
      // as a change, which recomputes mode and system-library filters. Any exception along the way
      // goes to WccExceptionHandler instead of propagating.
      resetQuery();
      
      setFolder(folder);
      
      // Execute the query
      
      handleQueryChanged();
      }
    catch (Exception exp)
      {
      WccExceptionHandler.handleException(exp);
      }
    }
  
  public void handleSaveSearchPopupFetch(PopupFetchEvent popupFetchEvent)
    {
    Profiler.captureEventHandler();
    
    // Create the depended upon bean;
    
    m_SaveSearchName = "";
    // Name and description start as empty strings, not null. handleSaveSearchActionEvent trims the
    // name and rejects an empty one.
    m_SaveSearchDescription = "";
    
    FolderPickerBean folderPicker = new FolderPickerBean();
    folderPicker.initFolderPicker(popupFetchEvent);
    // A new picker is built from the fetch event each time the popup opens. It then starts at a
    // default library, or at the start folder under restricted navigation.
    m_SaveSearchLocation = folderPicker;
    setDefaultLibrary(m_SaveSearchLocation);
    }
  
  public void handleSaveSearchPopupCancel(PopupCanceledEvent popupCanceledEvent)
    {
    Profiler.captureEventHandler();
    // Cancel sets all three save fields to null. handleSaveSearchActionEvent dereferences
    // m_SaveSearchLocation, so it is valid only after a fetch.
    m_SaveSearchName = null;
    m_SaveSearchDescription = null;
    m_SaveSearchLocation = null;
    }
  
  public void handleSaveSearchActionEvent(ActionEvent actionEvent)
    {
    Profiler.captureEventHandler();
    
    // Validate the state of the popup's UI
    
    UIComponent dSaveSearch = actionEvent.getComponent();
    UIComponent itSaveSearchError = JsfUtils.findComponentViaParent(dSaveSearch, "itSaveSearchError");
    
    String name = (m_SaveSearchName == null ? "" : m_SaveSearchName.trim());
    Folder location = m_SaveSearchLocation.getSelectedFolder();
    
    // A name is required unless the chosen location is itself a query folder, which is then
    // overwritten under its own name. Example: a blank name with a regular folder fails with
    // SAVE_SEARCH_NO_NAME. A blank name with no location also hits that message before
    // SAVE_SEARCH_NO_LOCATION is checked.
    if ((name.length() == 0) && (!(location != null && location.isQueryFolder())))
      {
      JsfUtils.addFacesErrorMessageForComponent(itSaveSearchError.getClientId(), SearchBarBundle.class, "SAVE_SEARCH_NO_NAME");
      return;
      }
    
    if (location == null)
      {
      JsfUtils.addFacesErrorMessageForComponent(itSaveSearchError.getClientId(), SearchBarBundle.class, "SAVE_SEARCH_NO_LOCATION");
      return;
      }
    
    // Perform the action
    
    try
      {
      DocumentManager documentManager = DocumentManager.getInstance();
      FolderManager folderManager = FolderManager.getInstance();
      
      Folder queryFolder = null;
      
      // Choosing a query folder as the location means updating that saved search, so its name
      // replaces the typed one.
      if (location.isQueryFolder())
        {
        queryFolder = location;
        name = queryFolder.getFFolderName();
        }
      else
        {
        String path = location.getPath();
        
        // A folder from the picker may lack a path; it is then re-read by GUID to obtain one.
        if (path == null)
          {
          Folder target = folderManager.findByGuid(location.getWccInstanceName(), location.getFFolderGUID());
          if (target != null)
            path = target.getPath();
          }
        
        // Exactly one separator goes before the name. "/Lib/Reports" and "/Lib/Reports/" both give
        // "/Lib/Reports/Q1" for the name "Q1".
        if (!path.endsWith("/"))
          path = path + "/";
        path = path + name;
        
        try
          {
          Folder folder = folderManager.findByPath(location.getWccInstanceName(), path);
          // An item already at that path is reused only if it is a query folder. Any other kind
          // leaves queryFolder null, so a create is attempted under the same name.
          if (folder.isQueryFolder())
            queryFolder = folder;
          }
        catch (WccException e)
          {
          // Only WccException error 12416 is swallowed; it leaves queryFolder null, so a new query
          // folder is created. Every other error goes on to the outer catch.
          if (e.getErrorNumber() != 12416)
            throw e;
          }
        }
      
      if (queryFolder == null) // Query folder does not exist, create one
        {
        queryFolder = new Folder();
        queryFolder.setFParentGUID(location.getFFolderGUID());
        queryFolder.setFFolderName(name);
        queryFolder.setFFolderDescription(m_SaveSearchDescription);
        
        // The new folder is parented at the location, then named and described, before the query
        // is merged in. The folder returned by FolderManager becomes the current query folder.
        documentManager.mergeDocumentQueryIntoQueryFolder(m_DocumentQuery, queryFolder);
        
        queryFolder = folderManager.create(queryFolder);
        m_CurrentQueryFolder = queryFolder;
        
        MessageUtils.addWccSuccessMessage(location.getFFolderName(), "#{wccMainBean.navigateToDestination}", location, SearchBarBundle.class, "SAVE_SEARCH_CREATE_SUCCESS");
        s_Logger.log(Level.FINE, "Created query folder ", queryFolder.getFParentGUID(), " ", location.getPath(), " ", name);
        }
      else // Query folder is updateable, update it
        {
        // The existing folder is copied before it is changed. Its name is kept; only its
        // description and query criteria are replaced.
        queryFolder = (Folder)queryFolder.createWritableCopy();
        queryFolder.setFFolderDescription(m_SaveSearchDescription);
        
        documentManager.mergeDocumentQueryIntoQueryFolder(m_DocumentQuery, queryFolder);
        
        queryFolder = folderManager.update(queryFolder);
        m_CurrentQueryFolder = queryFolder;
        
        MessageUtils.addWccSuccessMessage(queryFolder.getFFolderName(), "#{wccMainBean.navigateToDestination}", queryFolder, SearchBarBundle.class, "SAVE_SEARCH_UPDATE_SUCCESS");
        s_Logger.log(Level.FINE, "Updated query folder ", queryFolder.getPath());
        }
      }
    catch (Exception e)
      {
      // A failure that WccExceptionHandler maps to a user error is shown with the attempted name;
      // any other failure is passed to WccExceptionHandler. After success or failure the popup closes and the search bar
      // re-renders. The validation failures above return with the popup still open.
      WccException userError = WccExceptionHandler.getUserError(e);
      
      if (userError != null)
        {
        String message = LocalizationUtils.formatMessage(SearchBarBundle.class, "SAVE_SEARCH_ERROR", name);
        MessageUtils.addWccErrorMessage(message, userError);
        }
      else
        WccExceptionHandler.handleException(e);
      }
    
    // Close the popup
    
    JsfUtils.closePopup(actionEvent);
    
    // Perform a partial page render on the search bar component to reflect the change in capabilities
    
    pprSearchBarComponent();
    }
  
  public void updateItSearchTextValue(String newValue)
    {
    // Callers must pass a non-null value; the check is only an assertion.
    assert(newValue != null);

    RichInputText itSearchText = getItSearchText();
    // With a bound field, the value is set on the server component and, by script, on the client
    // display, without a partial render. With no field, the value is kept for getRefresher only
    // inside a bounded task flow; elsewhere it is dropped.
    if(itSearchText !=null){
      
        // Update the model search text value to that sent to server
        // Must not PPR component as this is caused by internal actions
        
        itSearchText.setValue(newValue);
        
        // Update the display value to that sent to server
        
        JsfUtils.invokeJavaScript("oracle.wcc.adf.searchBar.updateSearchText('" + itSearchText.getClientId() + "', '" + StringEscapeUtils.escapeJavaScript(newValue) + "');");
        m_DeferredSearchText = null;
        }
    else if(TaskFlowBean.isBoundedTaskFlow())
        {
        m_DeferredSearchText = newValue;
        }
     }
  
  public void handleUpdateSavedSearchAction(DialogEvent dialogEvent)
    {
    // Only a yes outcome acts. The update dereferences m_CurrentQueryFolder without a check, so
    // the dialog must only be reachable while a current query folder is set.
    if (DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome()))
      {
      Profiler.captureEventHandler();
      
      try
        {
        DocumentManager documentManager = DocumentManager.getInstance();
        FolderManager folderManager = FolderManager.getInstance();
        
        // The current query folder is copied, overwritten with the live document query's criteria
        // and saved. The returned folder replaces the current one, so later updates start from it.
        Folder queryFolder = (Folder)m_CurrentQueryFolder.createWritableCopy();
        
        documentManager.mergeDocumentQueryIntoQueryFolder(m_DocumentQuery, queryFolder);
        
        queryFolder = folderManager.update(queryFolder);
        m_CurrentQueryFolder = queryFolder;
        
        MessageUtils.addWccSuccessMessage(queryFolder.getFFolderName(), "#{wccMainBean.navigateToDestination}", queryFolder, SearchBarBundle.class, "SAVE_SEARCH_UPDATE_SUCCESS");
        s_Logger.log(Level.FINE, "Updated query folder ", queryFolder.getPath());
        }
      catch (Exception e)
        {
        WccException userError = WccExceptionHandler.getUserError(e);
        
        if (userError != null)
          {
          String message = LocalizationUtils.formatMessage(SearchBarBundle.class, "SAVE_SEARCH_ERROR", m_CurrentQueryFolder.getFFolderName());
          MessageUtils.addWccErrorMessage(message, userError);
          }
        }
      
      // The result of handling the update command is an update of the capabilities
      // Partial page render the search bar component to update them
      
      pprSearchBarComponent();
      }
    }
  
  // Methods
  public boolean isGlobalSearchMode()
    {
    // Global search mode means a document query searching descendants with no folder constraint,
    // which is the state resetQuery leaves behind.
    return (m_QueryType == QueryType.DOCUMENT_QUERY) && (m_DocumentQuery.getMode() == Mode.SEARCH_DESCENDANTS) && (getFolder() == null);
    }   
  
  // Implementation methods
  private boolean isReadOnly()
    {
    return m_ReadOnly;
    }
  
  private UIComponent getSearchBarComponent()
    {
    UIComponent itSearchText = getItSearchText();
    // The "sb" component is looked up relative to the text field. Without a bound text field there
    // is no search bar component, and null is returned.
    UIComponent searchBar = (itSearchText == null ? null : itSearchText.findComponent("sb"));
    return(searchBar);
    }
  
  private void pprSearchBarComponent()
    {
    UIComponent searchBar = getSearchBarComponent();
    // A missing component just skips the partial render.
    if (searchBar != null)
      {
      AdfFacesContext adfFacesContext = AdfFacesContext.getCurrentInstance();
      adfFacesContext.addPartialTarget(searchBar);
      }
    }
  
  /**
   * Clears every query, whatever the active type, and drops the current query folder. The query
   * type itself is left as it is, so callers pick the type before resetting.
   */
  private void resetQuery(boolean resetSearchText)
    {
    // Reset document query state
    
    m_DocumentQuery.setItemOffset(0);
    // A cleared document query searches descendants with no folder, the state isGlobalSearchMode
    // reports.
    m_DocumentQuery.setMode(DocumentQuery.Mode.SEARCH_DESCENDANTS);
    m_DocumentQuery.setFolder(null);
    m_DocumentQuery.setSearchText(null);
    m_DocumentQuery.setAssignedToMeFilter(false);
    m_DocumentQuery.setWorkflowNameFilter(null);
    m_DocumentQuery.setBrowseListFilter(null);
    m_DocumentQuery.setAuthoredByMeFilter(false);
    m_DocumentQuery.setCheckedOutByMeFilter(false);
    m_DocumentQuery.setFavoritedByMeFilter(false);
    m_DocumentQuery.setFollowedByMeFilter(false);
    m_DocumentQuery.setExpirationDate(null);
    m_DocumentQuery.setAdvancedSearchForm(null);
    m_DocumentQuery.getAdditionalSearchExpressions().clear();
    m_DocumentQuery.setSortField(null);
    m_DocumentQuery.setSortDirection(null);
    
    m_DocumentQuery.setItemCount(0);
    // Item counts become zero and hit counts become null, whereas the blanked results in
    // executeQuery set hit counts to zero.
    m_DocumentQuery.setHitCount(null);
    m_DocumentQuery.setItems(UnmodifiableArrayList.emptyList());
    m_DocumentQuery.setLinks(UnmodifiableArrayList.emptyList());
    // Facets are cleared in place, so facet chips built earlier no longer find their values
    // through getFacetValue.
    m_DocumentQuery.getFacets().clear();
    
    m_DocumentQuery.setChildFolderHitCount(null);
    m_DocumentQuery.setChildFolders(UnmodifiableArrayList.<Folder>emptyList());
    
    // Reset library query state
    
    m_LibraryQuery.setItemOffset(0);
    m_LibraryQuery.setNameSubstringFilter(null);
    m_LibraryQuery.setLibraryTypeFilter(null);
    m_LibraryQuery.setCreatedByMeFilter(false);
    m_LibraryQuery.setFavoritedFilter(false);
    m_LibraryQuery.setFollowedFilter(false);
    
    m_LibraryQuery.setItemCount(0);
    m_LibraryQuery.setHitCount(null);
    m_LibraryQuery.setLibraries(UnmodifiableArrayList.<Library>emptyList());
    
    // Reset folder query state
    
    m_FolderQuery.setItemOffset(0);
    m_FolderQuery.setNameSubstringFilter(null);
    m_FolderQuery.setFavoritedFilter(false);
    m_FolderQuery.setFollowedFilter(false);
    
    m_FolderQuery.setItemCount(0);
    m_FolderQuery.setHitCount(null);
    m_FolderQuery.setFolders(UnmodifiableArrayList.<Folder>emptyList());
    
    // Reset favorite query state
    
    m_FavoriteQuery.setItemOffset(0);
    m_FavoriteQuery.setNameSubstringFilter(null);
    
    m_FavoriteQuery.setItemCount(0);
    m_FavoriteQuery.setHitCount(null);
    m_FavoriteQuery.setFavorites(UnmodifiableArrayList.emptyList());
    
    // Reset asset query state
    
    m_AssetQuery.setSearchText(null);
    m_AssetQuery.setItemOffset(0);
      
    m_AssetQuery.setItemCount(0);
    m_AssetQuery.setHitCount(null);
    m_AssetQuery.setAssets(UnmodifiableArrayList.emptyList());
     
    // After this, no saved search is the target of an update.
    m_CurrentQueryFolder = null;
    
    // Reset the search text
    
    if (resetSearchText)
      resetItSearchTextValue();
    }
  
  private void resetDocumentQueryForQueryFolder()
    {
    // Reset document query state
    
    m_DocumentQuery.setItemOffset(0);
    // Only paging, results and additional expressions are cleared. Mode, folder, search text,
    // personal filters, facets, sort and search form stay as they are for the merge that follows
    // in enterQueryFolder.
    m_DocumentQuery.getAdditionalSearchExpressions().clear();
    
    m_DocumentQuery.setItemCount(0);
    m_DocumentQuery.setHitCount(null);
    m_DocumentQuery.setItems(UnmodifiableArrayList.emptyList());
    m_DocumentQuery.setLinks(UnmodifiableArrayList.emptyList());
    m_DocumentQuery.setChildFolderHitCount(null);
    m_DocumentQuery.setChildFolders(UnmodifiableArrayList.<Folder>emptyList());
    }
  
  private void resetItSearchTextValue()
    {
    RichInputText itSearchText = getItSearchText();
    if (itSearchText != null)
      {
      // Both the server-side value and, by script, the client display are emptied; no partial
      // render is requested.
      itSearchText.setValue("");
      JsfUtils.invokeJavaScript("oracle.wcc.adf.searchBar.clearSearchText('" + itSearchText.getClientId() + "');");
      }
    }
  
  private void handleQueryChanged()
    {
    // Every filter handler and search action funnels through here. The search bar component passed
    // along may be null when no text field is bound.
    m_Controller.handleQueryChanged(this, getSearchBarComponent());
    }
  
  private void addQueryTypeFilter(FilterGroup filterGroup)
    {
    assert (filterGroup != null);
    
    // Document queries get no type chip. Every other type, packaged searches included, gets one
    // applied, non-available chip, and removing it returns to an empty document query.
    if (m_QueryType != QueryType.DOCUMENT_QUERY)
      {
      String label = null;
      switch (m_QueryType)
        {
        case LIBRARY_QUERY:
        label = "LIBRARIES_TAG";
        break;
        case FOLDER_QUERY:
        label = "FOLDERS_TAG";
        break;
        case FAVORITE_QUERY:
        label = "FAVORITES_TAG";
        break;
        case ASSET_QUERY:
        label = "ASSETS_TAG";
        break;
        case PACKAGED_SEARCH_QUERY:
        label = "PACKAGED_SEARCH_TAG";
        break;
        }
      label = LocalizationUtils.formatMessage(SearchBarBundle.class, label);
      
      String description = label;
      // Only asset and packaged searches carry an icon; library, folder and favorite chips have
      // none.
      String icon = (m_QueryType == QueryType.ASSET_QUERY ? "/resources/wcc/images/clipboard.png" : (m_QueryType == QueryType.PACKAGED_SEARCH_QUERY ? "/resources/wcc/images/search_mode_icon.png" :  null));
      boolean applied = true;
      boolean available = false;
      
      Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {
        // Operations
        @Override
        public void handleRemove(ActionEvent event)
          {
          Profiler.captureEventHandler();
          
          try
            {
            // Reset the document query per the notion of enter query folder
            setQueryType(QueryType.DOCUMENT_QUERY);
            resetQuery();
            
            // Handle changes to the query
            
            handleQueryChanged();
            }
          catch (Exception exp)
            {
            WccExceptionHandler.handleException(exp);
            }
          }
      };
      
      filterGroup.getFilters().add(filter);
      }
    }
  
  private void addLibraryFilter(FilterGroup filterGroup)
    {
    assert (filterGroup != null);
    
    if (m_QueryType == QueryType.DOCUMENT_QUERY)
      {
      // Retrieve the folder
      
      Folder folder = m_DocumentQuery.getFolder();
      
      // The library chip needs a folder. A library supplies its own name, and a deeper folder
      // takes the library name from its parsed path; when that gives null, no chip is made.
      if (folder != null)
        {
        // Cache the style
        
        Style style = getStyle();
        
        // Cache the parsed path, if necessary
        
        final ParsedPath parsedPath = (folder.isLibrary() ? null : new ParsedPath(folder));
        
        // Retrieve the library name
        
        String libraryName = (folder.isLibrary() ? folder.getFFolderName() : parsedPath.getLibraryName());
        
        if (libraryName != null)
          {
          // The chip label is cut to 20 characters, while the description keeps the full library
          // name.
          final String label = ElFunctions.truncateAt(libraryName, 20);
          
          // The key depends on style and library kind. Example: browsing a folder of an enterprise
          // library gives ENTERPRISE_LIBRARY_X with the tree_library icon, while searching it
          // gives BROWSE_ENTERPRISE_LIBRARY_X with tree_library_alt. The assertion requires an
          // enterprise or system library.
          String description = (style == Style.BROWSE ? (folder.isInEnterpriseLibrary() ? "ENTERPRISE_LIBRARY_X" : (folder.isInSystemLibrary() ? "SYSTEM_LIBRARY_X" : null)) : folder.isInEnterpriseLibrary() ? "BROWSE_ENTERPRISE_LIBRARY_X" : (folder.isInSystemLibrary() ? "BROWSE_SYSTEM_LIBRARY_X" : null));
          assert (description != null);
          description = LocalizationUtils.formatMessage(SearchBarBundle.class, description, libraryName);
          
          String icon = (style == Style.BROWSE ? (folder.isInEnterpriseLibrary() ? "/resources/wcc/images/tree_library.png" : (folder.isInSystemLibrary() ? "/resources/wcc/images/tree_sys_library.png" : null)) : (folder.isInEnterpriseLibrary() ? "/resources/wcc/images/tree_library_alt.png" : folder.isInSystemLibrary() ? "/resources/wcc/images/tree_sys_library_alt.png" : null));
          
          // An effectively final copy of libraryName for the handlers' messages.
          final String libraryNameFF = libraryName;
          
          boolean applied = true;
          boolean available = false;
          
          Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {
            // Properties
            
            public boolean isLink()
              {
              // The chip links back to browsing its library only in SEARCH style. Under restricted
              // navigation it does so only when the task flow's start folder is itself a library.
              return ((style == Style.SEARCH) && !TaskFlowBean.isRestrictNavigationOn()) || ((style == Style.SEARCH) && TaskFlowBean.isRestrictNavigationOn() && TaskFlowBean.getStartFolder().isLibrary());
              }
            
            public boolean isRemovable()
              {
              // Under restricted navigation the library chip is never removable. Otherwise the
              // base rule applies: removable unless the bar is read-only.
              boolean results = !TaskFlowBean.isRestrictNavigationOn();
              if (!TaskFlowBean.isRestrictNavigationOn())
                  results = super.isRemovable();
              return results;
              }
            
            // Operations
            
            @Override
            public void handleLinkActivated(ActionEvent event)
              {
              Profiler.captureEventHandler();
              
              try
                {
                Library library = null;
                
                // Clicking resolves the library. A library folder is used directly; otherwise the
                // path of the first breadcrumb is looked up.
                if (folder.isLibrary())
                  {
                  library = (Library)folder;
                  }
                else
                  {
                  // Retrieve the library path
                  
                  assert (parsedPath.getBreadcrumbs().get(0).getItemType() == ItemType.LIBRARY);
                  String libraryPath = parsedPath.getBreadcrumbs().get(0).getItemPath();
                  
                  try
                    {
                    // Retrieve the library
                    
                    library = (Library)FolderManager.getInstance().findByPath(folder.getWccInstanceName(), libraryPath);
                    }
                  catch (WccException e)
                    {
                    // A failed lookup only shows an error; library stays null and the query is
                    // left unchanged.
                    MessageUtils.addWccErrorMessage(DocumentsBundle.class, "CANNOT_ACCESS_LIBRARY", libraryNameFF);
                    }
                  }
                
                if (library != null)
                  {
                  // Reset the document query per the notion of enter library
                  
                  resetQuery();
                  // After the reset the folder is null, so setFolder treats the library as a
                  // change. For a non-system library it then switches to browsing children. The
                  // query type is not reset here, but only document queries create this chip.
                  setFolder(library);
                  
                  // Handle changes to the query
                  
                  handleQueryChanged();
                  
                  // Handle browse mode changed
                  
                  MessageUtils.addWccGuidanceMessage("GUIDANCE_MESSAGE_ENTER_BROWSE_MODE", libraryNameFF);
                  }
                }
              catch (Exception e)
                {
                WccExceptionHandler.handleException(e);
                }
              }
            
            @Override
            public void handleRemove(ActionEvent event)
              {
              Profiler.captureEventHandler();
              
              try
                {
                // Reset the document query per the notion of enter query folder
                
                setQueryType(QueryType.DOCUMENT_QUERY);
                resetQuery();
                
                // Handle changes to the query
                
                handleQueryChanged();
                }
              catch (Exception exp)
                {
                WccExceptionHandler.handleException(exp);
                }
              }
          };
          
          filterGroup.getFilters().add(filter);
          }
        }
      }
    }
  
  private void addFolderFilter(FilterGroup filterGroup)
    {
    assert (filterGroup != null);
    
    if (m_QueryType == QueryType.DOCUMENT_QUERY)
      {
      // Retrieve the folder
      
      Folder folder = m_DocumentQuery.getFolder();
      
      // Libraries are covered by addLibraryFilter, so only deeper folders get a folder chip.
      if (folder != null && !folder.isLibrary())
        {
        // Cache the style
        
        Style style = getStyle();
        
        // Retrieve the folder name
        
        final String folderName = (folder.isTrashFolder() ? LocalizationUtils.formatMessage(SearchBarBundle.class, "TRASH") : folder.getFFolderName());
        // The trash is shown by its localized name, every other folder by its own name. The label
        // is cut to 20 characters.
        final String label = ElFunctions.truncateAt(folderName, 20);
        String description = null;
        String icon = null;
        
        // For a shortcut, the target is tested first: broken, enterprise library or system
        // library. A shortcut still without a description falls through to the folder's own kind,
        // ending with the generic folder-shortcut icon.
        if (folder.isShortcut()) // Folder is a shortcut
          {
          final Folder target = folder.getTarget();
          
          if (folder.isBrokenShortcut()) // Folder is a broken shortcut
            {
            description = "BROKEN_SHORTCUT_X";
            icon = "/resources/wcc/images/tree_blind_shortcut.png";
            }
          else if (target instanceof Library) // Target is a Library
            {
            Library targetLibrary = (Library)target;
            
            if (targetLibrary.isEnterpriseLibrary()) // Target is an enterprise library
              {
              description = "SHORTCUT_FOLDER_X";
              icon = "/resources/wcc/images/tree_library_shortcut.png";
              }
            else if (targetLibrary.isSystemLibrary()) // Target is a system library
              {
              description = "SHORTCUT_FOLDER_X";
              icon = "/resources/wcc/images/tree_sys_library_shortcut.png";
              }
            }
          
          if (description == null)
            {
            if (folder.isQueryFolder()) // Query folder
              {
              description = "SHORTCUT_FOLDER_X";
              icon = "/resources/wcc/images/tree_queryfolder_shortcut.png";
              }
            else if (folder.isRetentionFolder()) // Retention folder
              {
              description = "SHORTCUT_FOLDER_X";
              icon = "/resources/wcc/images/tree_retn_folder_shortcut.png";
              }
            else if (folder.isCloudFolder()) // Cloud folder
              {
              description = "SHORTCUT_FOLDER_X";
              icon = "/resources/wcc/images/tree_cloudfolder_shortcut.png";
              }
            else // Folder of unknown origin
              {
              description = "SHORTCUT_FOLDER_X";
              icon = "/resources/wcc/images/tree_folder_shortcut.png";
              }
            }
          }
        else // Folder is not a shortcut
          {
          if (folder.isQueryFolder()) // Query folder
            {
            description = "SAVED_SEARCH_X";
            icon = "/resources/wcc/images/tree_queryfolder.png";
            }
          else if (folder.isRetentionFolder()) // Retention folder
            {
            icon = "/resources/wcc/images/tree_retn_folder.png";
            description = "RETENTION_FOLDER_X";
            }
          else if (folder.isCloudFolder()) // Cloud folder
            {
            icon = "/resources/wcc/images/tree_cloudfolder.png";
            description = "CLOUD_FOLDER_X";
            }
          else if (folder.isTrashFolder()) // Trash
            {
            icon = "/resources/wcc/images/tree_trash.png";
            description = "TRASH";
            }
          else if (style == Style.BROWSE) // Folder of unknown origin
            {
            // Plain folders get FOLDER_X when browsing, and BROWSE_FOLDER_X with the alt icon when
            // searching, the same style rule the library chip uses.
            description = "FOLDER_X";
            icon = "/resources/wcc/images/tree_folder.png";
            }
          else
            {
            description = "BROWSE_FOLDER_X";
            icon = "/resources/wcc/images/tree_folder_alt.png";
            }
          }
        
        assert (description != null);
        assert (icon != null);
        // The TRASH key takes no argument, so the trash description is formatted without the
        // folder name.
        if (folder.isTrashFolder())
          description = LocalizationUtils.formatMessage(SearchBarBundle.class, description);
        else
          description = LocalizationUtils.formatMessage(SearchBarBundle.class, description, folderName);
        
        boolean applied = true;
        boolean available = false;
        
        Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {              
          // Properties
          public boolean isLink()
            {
            // Folder chips are links only in SEARCH style; activating one browses the folder
            // itself.
            return style == Style.SEARCH;
            }
          
          public boolean isRemovable()
            {
            // Under restricted navigation the folder chip is removable only when the start folder
            // is a library. Otherwise the base read-only rule applies.
            boolean results = (!TaskFlowBean.isRestrictNavigationOn() || TaskFlowBean.getStartFolder().isLibrary());
            if (!TaskFlowBean.isRestrictNavigationOn())
              results = super.isRemovable();
            return results;
            }
          
          // Operations
          public void handleLinkActivated(ActionEvent event)
            {
            Profiler.captureEventHandler();
            
            try
              {
              // Reset the document query per the notion of enter folder
              
              resetQuery();
              // The reset comes first, so setFolder sees a change and switches a regular folder to
              // BROWSE_CHILDREN.
              setFolder(folder);
              
              // Handle changes to the query
              
              handleQueryChanged();
              
              MessageUtils.addWccGuidanceMessage("GUIDANCE_MESSAGE_ENTER_BROWSE_MODE", folderName);
              }
            catch (Exception exp)
              {
              WccExceptionHandler.handleException(exp);
              }
            }
          
          public void handleRemove(ActionEvent event)
            {
            Profiler.captureEventHandler();
            
            try
              {
              // Is the current folder's top most parent a library
              // If so try to set the query, folder to that library
              
            
              ParsedPath parsedPath = new ParsedPath(folder);
              // Removal climbs to the enclosing library. A folder with no library in its path
              // resets to an empty document query instead.
              String libraryName = parsedPath.getLibraryName();
              
              if (libraryName == null)
                {
                // Reset the document query per the notion of enter query folder
                
                setQueryType(QueryType.DOCUMENT_QUERY);
                resetQuery();
                
                // Handle changes to the query
                
                handleQueryChanged();
                }
              else
                {
                assert (parsedPath.getBreadcrumbs().get(0).getItemType() == ItemType.LIBRARY);
                String libraryPath = parsedPath.getBreadcrumbs().get(0).getItemPath();
                
                try
                  {
                  Library library = (Library)FolderManager.getInstance().findByPath(folder.getWccInstanceName(), libraryPath);
                  
                  // Unlike the link handler, this sets the folder on the query directly rather
                  // than through setFolder. Mode and every other filter stay as they were; only
                  // the folder constraint widens to the library.
                  m_DocumentQuery.setFolder(library);
                  
                  // Handle changes to the query
                  
                  handleQueryChanged();
                  }
                catch (WccException e)
                  {
                  MessageUtils.addWccErrorMessage(DocumentsBundle.class, "CANNOT_ACCESS_LIBRARY", libraryName);
                  }
                }
              }
            catch (Exception exp)
              {
              WccExceptionHandler.handleException(exp);
              }
            }
          
        };
        
        filterGroup.getFilters().add(filter);
        }
      }
    }
  
  private void addAppliedExpirationDateFilter(FilterGroup filterGroup)
    {
    assert (filterGroup != null);
    
    if (m_QueryType == QueryType.DOCUMENT_QUERY)
      {
      // Retrieve the folder and its guid
      
      Folder folder = m_DocumentQuery.getFolder();
      String folderGUID = (folder == null ? null : folder.getFFolderGUID());
      
      // Show if the folder is the expired content library
      
      if (FolderManager.getExpiredContentSystemLibraryGuid().equals(folderGUID))
        {
        // Retrieve the expiration date
        
        final Long expirationDate = m_DocumentQuery.getExpirationDate();
        
        // Synthesize the label and description from the user-selected expiration date
        
        String label, description;
        
        // The stored date doubles as a selector. null or Long.MIN_VALUE means all expired, and
        // Long.MAX_VALUE means all expiring. A time at or before now means expired since that
        // moment, and a later time means expiring before it. Example: the 7-day expired option
        // stores a past time, so the chip uses EXPIRED_SINCE_X.
        if (expirationDate == null || expirationDate.longValue() == Long.MIN_VALUE)
          {
          label = LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRED_CONTENT_ALL");
          description = LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRED_CONTENT_ALL_DESC");
          }
        else if (expirationDate.longValue() == Long.MAX_VALUE)
          {
          label = LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRING_CONTENT_ALL");
          description = LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRING_CONTENT_ALL_DESC");
          }
        else if (expirationDate <= System.currentTimeMillis()) // Today or earlier
          {
          Timestamp t = new Timestamp(expirationDate);
          
          label = LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRED_SINCE_X", t);
          description = LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRED_SINCE_X_DESC", t);
          }
        else // Future
          {
          Timestamp t = new Timestamp(expirationDate);
          label = LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRING_BEFORE_X", t);
          description = LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRING_BEFORE_X_DESC", t);
          }
        
        // Display an expiration date filter
        
        String icon = (getStyle() == Style.BROWSE ? "/resources/wcc/images/filter_indicator.png" : "/resources/wcc/images/filter_indicator_alt.png");
        boolean applied = true;
        boolean available = false;
        
        Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {
          // Properties
          @Override
          public boolean isRemovable()
            {
            // The all-expired state, null or Long.MIN_VALUE, cannot be removed. Any other date
            // can, and removing it returns to that state by setting null.
            return (expirationDate != null) && (expirationDate.longValue() != Long.MIN_VALUE);
            }
          
          // Operations
          @Override
          public void handleRemove(ActionEvent event)
            {
            Profiler.captureEventHandler();
            
            try
              {
              // Handle changes to the query
              m_DocumentQuery.setExpirationDate(null);
              
              handleQueryChanged();
              }
            catch (Exception exp)
              {
              WccExceptionHandler.handleException(exp);
              }
            }
          
        };
        
        filterGroup.getFilters().add(filter);
        }
      }
    }
  
  private void addAdditionalSearchExpressionFilters(FilterGroup filterGroup)
    {
    assert (filterGroup != null);
    
    if (m_QueryType == QueryType.DOCUMENT_QUERY)
      {
      // Retrieve the additional search expressions
      
      final List<AdditionalSearchExpression> additionalSearchExpressions = m_DocumentQuery.getAdditionalSearchExpressions();
      
      // Display each applied additional search expression
      
      for (final AdditionalSearchExpression additionalSearchExpression : additionalSearchExpressions)
        {
        // Synthesize the label and description from the additional search expression's inbuilt displayName and description
        
        String label = additionalSearchExpression.getDisplayName();
        String description = additionalSearchExpression.getDescription();
        // A missing description falls back to the display name.
        description = (description == null ? label : description);
        
        // Display a document filter
        
        String icon = (getStyle() == Style.BROWSE ? "/resources/wcc/images/filter_indicator.png" : "/resources/wcc/images/filter_indicator_alt.png");
        boolean applied = true;
        boolean available = false;
        
        Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {
          // Properties
          @Override
          public boolean isRemovable()
            {
            // Same rule as the library chip: never removable under restricted navigation,
            // otherwise removable unless the bar is read-only.
            boolean results = !TaskFlowBean.isRestrictNavigationOn();
            if (!TaskFlowBean.isRestrictNavigationOn())
              results = super.isRemovable();
            return results;
            }
          // Operations
          @Override
          public void handleRemove(ActionEvent event)
            {
            Profiler.captureEventHandler();
            
            try
              {
              // Handle changes to the query
              
              additionalSearchExpressions.remove(additionalSearchExpression);
              // The expression is removed from the list obtained from m_DocumentQuery when the
              // chip was built. The current query folder is cleared only after the Controller has
              // been notified.
              handleQueryChanged();
              m_CurrentQueryFolder = null;
              }
            catch (Exception exp)
              {
              WccExceptionHandler.handleException(exp);
              }
            }
          
        };
        
        filterGroup.getFilters().add(filter);
        }
      }
    }
  
  private void addBrowseListFilterGroup(List<FilterGroup> filterGroups)
    {
    assert (filterGroups != null);
    
    // Retrieve the folder and its guid
    
    Folder folder = m_DocumentQuery.getFolder();
    boolean systemLibrary = folder != null && folder.isInSystemLibrary();
    boolean retentionFolder = !systemLibrary && (folder != null && folder.isRetentionFolder());
    boolean cloudFolder = !systemLibrary && (folder != null && folder.isCloudFolder());
    // The Enterprise Libraries folder is recognized by GUID, so a folder here must have a GUID.
    boolean enterpriseLibrariesFolder = (folder != null && folder.getFFolderGUID().equals(FolderManager.getEnterpriseLibrariesFolderGuid()));
    
    // Make available browse list filter group within non-system libraries
    
    if (m_QueryType == QueryType.DOCUMENT_QUERY && m_DocumentQuery.getMode() == Mode.BROWSE_CHILDREN && !systemLibrary && !retentionFolder && !cloudFolder && !enterpriseLibrariesFolder)
      {
      // Create the browse list filter group
      
      String filterGroupLabel = LocalizationUtils.formatMessage(SearchBarBundle.class, "BROWSE_LIST");
      // The browse list group exists only while browsing the children of a regular folder or
      // library. System libraries, retention folders, cloud folders and the Enterprise Libraries
      // folder get none.
      FilterGroup filterGroup = new FilterGroup(this, filterGroupLabel, false);
      
      // Document filter
      
      addBrowseListFilter(filterGroup, "BROWSE_LIST_DOCUMENTS", "BROWSE_LIST_DOCUMENTS_DESC", DocumentQuery.ListFilter.DOCUMENTS);
      
      // While Checked out by you is set, only the documents option is offered.
      if (!m_DocumentQuery.isCheckedOutByMeFilter())
        {
        // Folder filter
        
        addBrowseListFilter(filterGroup, "BROWSE_LIST_FOLDERS", "BROWSE_LIST_FOLDERS_DESC", DocumentQuery.ListFilter.FOLDERS);
        }

      // Add filter group to list
      
      filterGroups.add(filterGroup);
      }
    }
  
  private void addBrowseListFilter(FilterGroup filterGroup, String label, String description, final DocumentQuery.ListFilter listFilter)
    {
    assert (filterGroup != null);
    assert (label != null);
    assert (description != null);
    assert (listFilter != null);
    
    // Retrieve the browse list filter
    
    DocumentQuery.ListFilter currentListFilter = m_DocumentQuery.getBrowseListFilter();
    
    // When a list filter is set, only its own chip appears, as applied. When none is set, every
    // option appears, available and not applied. Example: with FOLDERS chosen, the DOCUMENTS call
    // adds nothing.
    if (currentListFilter == null || currentListFilter == listFilter)
      {
      // Localize the filter
      
      label = LocalizationUtils.formatMessage(SearchBarBundle.class, label);
      description = LocalizationUtils.formatMessage(SearchBarBundle.class, description);
      
      // Show the filter
      
      String icon = null;
      boolean applied = (listFilter == currentListFilter);
      boolean available = (currentListFilter == null);
      
      Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {
        // Operations
        @Override
        public void handleApply(ActionEvent event)
          {
          Profiler.captureEventHandler();
          
          try
            {
            // Handle changes to the query
            
            m_DocumentQuery.setBrowseListFilter(listFilter);
            handleQueryChanged();
            }
          catch (Exception exp)
            {
            WccExceptionHandler.handleException(exp);
            }
          }
        
        @Override
        public void handleRemove(ActionEvent event)
          {
          Profiler.captureEventHandler();
          
          try
            {
            // Handle changes to the query
            
            m_DocumentQuery.setBrowseListFilter(null);
            handleQueryChanged();
            }
          catch (Exception exp)
            {
            WccExceptionHandler.handleException(exp);
            }
          }
      };
      
      filterGroup.getFilters().add(filter);
      }
    }
  
  private void addSystemFilterGroup(List<FilterGroup> filterGroups)
    {
    assert (filterGroups != null);
    
    // Asset queries do not allow any filters
    // Packaged search queries do not allow any filters
    
    if (m_QueryType == QueryType.ASSET_QUERY || m_QueryType == QueryType.PACKAGED_SEARCH_QUERY)
      return;
    
    // Disable this filter group while in the trash folder
    
    if (m_QueryType == QueryType.DOCUMENT_QUERY && m_DocumentQuery.getFolder() != null && m_DocumentQuery.getFolder().isTrashFolder())
      return;
    
    // Synthesize flags for building suitable title and filters
    
    boolean documentQuery = (m_QueryType == QueryType.DOCUMENT_QUERY);
    boolean libraryQuery = (m_QueryType == QueryType.LIBRARY_QUERY);
    boolean folderQuery = (m_QueryType == QueryType.FOLDER_QUERY);
    // browseChildren can be true only for document queries.
    boolean browseChildren = (documentQuery && m_DocumentQuery.getMode() == Mode.BROWSE_CHILDREN);
    
    // Retrieve the folder and its guid
    
    Folder folder = m_DocumentQuery.getFolder();
    String folderGUID = (folder == null ? null : folder.getFFolderGUID());
    DocumentQuery.ListFilter listFilter = m_DocumentQuery.getBrowseListFilter();
    
    // Synthesize flags for handling branching
    
    boolean systemLibrary = (folder != null && folder.isInSystemLibrary());
    boolean checkedOutContentLibrary = systemLibrary && FolderManager.getCheckedOutContentSystemLibraryGuid().equals(folderGUID);
    boolean workInProgressLibrary = systemLibrary && FolderManager.getWorkInProgressSystemLibraryGuid().equals(folderGUID);
    boolean enterpriseLibrariesFolder = (folder != null && folder.getFFolderGUID().equals(FolderManager.getEnterpriseLibrariesFolderGuid()));
    // nonRegularFolder is true only for document queries on shortcuts, query folders, retention
    // folders or cloud folders outside system libraries. Such folders get no Authored, Favorited,
    // Followed or Checked out filter.
    boolean nonRegularFolder = (documentQuery && !systemLibrary && folder != null && (folder.isShortcut() || folder.isQueryFolder() || folder.isRetentionFolder() || folder.isCloudFolder()));
    
    // Read from the library query whatever the active type. While the library type filter is
    // SYSTEM, it blocks new Created by you and Followed by you filters.
    boolean isSystemFilter = (m_LibraryQuery.getLibraryTypeFilter() == TypeFilter.SYSTEM);
    
    // Synthesize a suitable title for the filter group
    
    String filterGroupLabel = null;
    
    switch (m_QueryType)
      {
      case DOCUMENT_QUERY:
        filterGroupLabel = "DOCUMENTS";
        break;
        
      case LIBRARY_QUERY:
        filterGroupLabel = "LIBRARIES";
        break;
        
      case FOLDER_QUERY:
        filterGroupLabel = "FOLDERS";
        break;
        
      case FAVORITE_QUERY:
        filterGroupLabel = "FAVORITES";
        break;
      }
    
    // Browsing a regular folder relabels the group ITEMS, and the Enterprise Libraries folder
    // relabels it LIBRARIES. Both overrides run after the type switch, and the later one wins.
    if (documentQuery && browseChildren && !nonRegularFolder)
      filterGroupLabel = "ITEMS";
    
    if (enterpriseLibrariesFolder)
      filterGroupLabel = "LIBRARIES";
    
    filterGroupLabel = LocalizationUtils.formatMessage(SearchBarBundle.class, filterGroupLabel);
    
    // Create the filter group
    
    FilterGroup filterGroup = new FilterGroup(this, filterGroupLabel, false);
    
    // Synthesize a suitable description and icon for each filter
    
    String description = null;
    String icon = (getStyle() == Style.BROWSE ? "/resources/wcc/images/filter_indicator.png" : "/resources/wcc/images/filter_indicator_alt.png");
    
    // Create the "Authored by you" filter if applicable
    
    String label;
    
    // Authored by you is offered for document queries outside special folders and the Enterprise
    // Libraries folder. Among system libraries it appears only in the work-in-progress one. In
    // browse mode it is labelled Belonging to you.
    if (documentQuery && !nonRegularFolder && !enterpriseLibrariesFolder && (!systemLibrary || workInProgressLibrary))
      {
      label = (browseChildren) ? "BELONGING_TO_YOU" : "AUTHORED_BY_YOU";
      label = LocalizationUtils.formatMessage(SearchBarBundle.class, label);
      description = label;
      
      boolean applied = m_DocumentQuery.isAuthoredByMeFilter();
      boolean available = !applied;
      
      Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {
        // Operations
        @Override
        public void handleApply(ActionEvent event)
          {
          Profiler.captureEventHandler();
          
          try
            {
            // Handle changes to the query
            
            m_DocumentQuery.setAuthoredByMeFilter(true);
            handleQueryChanged();
            }
          catch (Exception exp)
            {
            WccExceptionHandler.handleException(exp);
            }
          }
        
        @Override
        public void handleRemove(ActionEvent event)
          {
          Profiler.captureEventHandler();
          
          try
            {
            // Handle changes to the query
            
            m_DocumentQuery.setAuthoredByMeFilter(false);
            handleQueryChanged();
            }
          catch (Exception exp)
            {
            WccExceptionHandler.handleException(exp);
            }
          }
      };
      
      filterGroup.getFilters().add(filter);
      }
    
    // Create the "Created by you" filter if applicable
    
    if (libraryQuery || enterpriseLibrariesFolder)
      {
      // Created by you appears for library queries and in the Enterprise Libraries folder. In both
      // cases it toggles the library query's flag, even though in the folder case the active query
      // is the document query.
      label = LocalizationUtils.formatMessage(SearchBarBundle.class, "CREATED_BY_YOU");
      description = label;
      
      boolean applied = m_LibraryQuery.isCreatedByMeFilter();
      // While the library type filter is SYSTEM it cannot be newly applied, but an already applied
      // chip still shows and can be removed.
      boolean available = !applied && !isSystemFilter;
      
      Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {
        // Operations
        @Override
        public void handleApply(ActionEvent event)
          {
          Profiler.captureEventHandler();
          
          try
            {
            // Handle changes to the query
            m_LibraryQuery.setCreatedByMeFilter(true);
            
            handleQueryChanged();
            }
          catch (Exception exp)
            {
            WccExceptionHandler.handleException(exp);
            }
          }
        
        @Override
        public void handleRemove(ActionEvent event)
          {
          Profiler.captureEventHandler();
          
          try
            {
            // Handle changes to the query
            
            m_LibraryQuery.setCreatedByMeFilter(false);
            handleQueryChanged();
            }
          catch (Exception exp)
            {
            WccExceptionHandler.handleException(exp);
            }
          }
      };
      
      filterGroup.getFilters().add(filter);
      }
    
    // Create the "Favorited by you" filter if applicable
    
    if ((documentQuery && !nonRegularFolder && !systemLibrary) || libraryQuery || folderQuery)
      {
      // Favorited and Followed by you share their conditions. Each handler switches on m_QueryType
      // at click time to reach the right query's flag.
      label = LocalizationUtils.formatMessage(SearchBarBundle.class, "FAVORITED_BY_YOU");
      description = label;
      
      boolean applied = false;
      
      switch (m_QueryType)
        {
        case DOCUMENT_QUERY:
          applied = m_DocumentQuery.isFavoritedByMeFilter();
          break;
          
        case LIBRARY_QUERY: // Libraries can be favorited
          applied = m_LibraryQuery.isFavoritedFilter();
          break;
          
        case FOLDER_QUERY: // Folders can be favorited
          applied = m_FolderQuery.isFavoritedFilter();
          break;
        }
      
      boolean available = !applied;
      
      Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {
        // Operations
        @Override
        public void handleApply(ActionEvent event)
          {
          Profiler.captureEventHandler();
          
          try
            {
            // Handle changes to the query
            
            switch (m_QueryType)
              {
              case DOCUMENT_QUERY:
                m_DocumentQuery.setFavoritedByMeFilter(true);
                break;
                
              case LIBRARY_QUERY:
                m_LibraryQuery.setFavoritedFilter(true);
                break;
                
              case FOLDER_QUERY:
                m_FolderQuery.setFavoritedFilter(true);
                break;
              }
            
            handleQueryChanged();
            }
          catch (Exception exp)
            {
            WccExceptionHandler.handleException(exp);
            }
          }
        
        @Override
        public void handleRemove(ActionEvent event)
          {
          Profiler.captureEventHandler();
          
          try
            {
            // Handle changes to the query
            
            switch (m_QueryType)
              {
              case DOCUMENT_QUERY:
                m_DocumentQuery.setFavoritedByMeFilter(false);
                break;
                
              case LIBRARY_QUERY:
                m_LibraryQuery.setFavoritedFilter(false);
                break;
                
              case FOLDER_QUERY:
                m_FolderQuery.setFavoritedFilter(false);
                break;
              }
            
            handleQueryChanged();
            }
          catch (Exception exp)
            {
            WccExceptionHandler.handleException(exp);
            }
          }
      };
      
      filterGroup.getFilters().add(filter);
      }
    
    // Create the "Followed by you" filter if applicable
    
    if ((documentQuery && !nonRegularFolder && !systemLibrary) || libraryQuery || folderQuery)
      {
      label = LocalizationUtils.formatMessage(SearchBarBundle.class, "FOLLOWED_BY_YOU");
      description = label;
      
      boolean applied = false;
      
      switch (m_QueryType)
        {
        case DOCUMENT_QUERY:
          applied = m_DocumentQuery.isFollowedByMeFilter();
          break;
          
        case LIBRARY_QUERY:
          applied = m_LibraryQuery.isFollowedFilter();
          break;
          
        case FOLDER_QUERY:
          applied = m_FolderQuery.isFollowedFilter();
          break;
        }
      // Like Created by you, Followed by you cannot be newly applied while the library type filter
      // is SYSTEM.
      boolean available = !applied && !isSystemFilter; // no followed for system libraries.
      
      Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {
        // Operations
        @Override
        public void handleApply(ActionEvent event)
          {
          Profiler.captureEventHandler();
          
          try
            {
            // Handle changes to the query
            
            switch (m_QueryType)
              {
              case DOCUMENT_QUERY:
                m_DocumentQuery.setFollowedByMeFilter(true);
                break;
                
              case LIBRARY_QUERY:
                m_LibraryQuery.setFollowedFilter(true);
                break;
                
              case FOLDER_QUERY:
                m_FolderQuery.setFollowedFilter(true);
                break;
              }
            
            handleQueryChanged();
            }
          catch (Exception exp)
            {
            WccExceptionHandler.handleException(exp);
            }
          }
        
        @Override
        public void handleRemove(ActionEvent event)
          {
          Profiler.captureEventHandler();
          
          try
            {
            // Handle changes to the query
            
            switch (m_QueryType)
              {
              case DOCUMENT_QUERY:
                m_DocumentQuery.setFollowedByMeFilter(false);
                break;
                
              case LIBRARY_QUERY:
                m_LibraryQuery.setFollowedFilter(false);
                break;
                
              case FOLDER_QUERY:
                m_FolderQuery.setFollowedFilter(false);
                break;
              }
            
            handleQueryChanged();
            }
          catch (Exception exp)
            {
            WccExceptionHandler.handleException(exp);
            }
          }
      };
      
      filterGroup.getFilters().add(filter);
      }
    
    // Create the "Checked out by you" filter if applicable
    
    if (documentQuery && !nonRegularFolder && !enterpriseLibrariesFolder && ((browseChildren && listFilter != DocumentQuery.ListFilter.FOLDERS) || checkedOutContentLibrary))
      {
      // Offered while browsing children not limited to folders, or in the checked-out system
      // library. setFolder switches the filter on in that library, so there it appears as applied.
      label = LocalizationUtils.formatMessage(SearchBarBundle.class, "CHECKED_OUT_BY_YOU");
      description = label;
      
      boolean applied = m_DocumentQuery.isCheckedOutByMeFilter();
      boolean available = !applied;;
      
      Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {
        // Operations
        @Override
        public void handleApply(ActionEvent event)
          {
          Profiler.captureEventHandler();
          
          try
            {
            // Handle changes to the query
            
            m_DocumentQuery.setCheckedOutByMeFilter(true);
            handleQueryChanged();
            }
          catch (Exception exp)
            {
            WccExceptionHandler.handleException(exp);
            }
          }
        
        @Override
        public void handleRemove(ActionEvent event)
          {
          Profiler.captureEventHandler();
          
          try
            {
            // Handle changes to the query
            
            m_DocumentQuery.setCheckedOutByMeFilter(false);
            handleQueryChanged();
            }
          catch (Exception exp)
            {
            WccExceptionHandler.handleException(exp);
            }
          }
      };
      
      filterGroup.getFilters().add(filter);
      }
    
    // Only add the filter group if it holds any filters
    
    if (filterGroup.getFilters().size() > 0)
      filterGroups.add(filterGroup);
    }
  
  private void addExpiredContentFilterGroups(List<FilterGroup> filterGroups)
    {
    assert (filterGroups != null);
    
    if (m_QueryType == QueryType.DOCUMENT_QUERY)
      {
      // Retrieve the folder and its guid
      
      Folder folder = m_DocumentQuery.getFolder();
      String folderGUID = (folder == null ? null : folder.getFFolderGUID());
      
      // Only the Expired Content system library gets these two groups. Each group offers an all
      // option plus 1, 7 and 30 days, in the past for expired and in the future for expiring.
      if (FolderManager.getExpiredContentSystemLibraryGuid().equals(folderGUID)) // Browsing the expired content system library
        {
        // Create the expired content filter group
        
        FilterGroup filterGroup = new FilterGroup(this, LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRED_CONTENT"), false);
        
        // Create the "All" expired content filter
        
        addExpiredContentFilter(filterGroup, "EXPIRED_CONTENT_ALL", "EXPIRED_CONTENT_ALL_DESC", Integer.MIN_VALUE);
        
        // Create the "1 day ago" expired content filter
        
        addExpiredContentFilter(filterGroup, "EXPIRED_CONTENT_1", "EXPIRED_CONTENT_1_DESC", -1);
        
        // Create the "7 days ago" expired content filter
        
        addExpiredContentFilter(filterGroup, "EXPIRED_CONTENT_7", "EXPIRED_CONTENT_7_DESC", -7);
        
        // Create the "30 days ago" expired content filter
        
        addExpiredContentFilter(filterGroup, "EXPIRED_CONTENT_30", "EXPIRED_CONTENT_30_DESC", -30);
        
        // Add the expired content filter group to the filter groups list
        
        filterGroups.add(filterGroup);
        
        // Create the expiring content filter group
        
        filterGroup = new FilterGroup(this, LocalizationUtils.formatMessage(SearchBarBundle.class, "EXPIRING_CONTENT"), false);
        
        // Create the "All" expiring content filter
        
        addExpiredContentFilter(filterGroup, "EXPIRING_CONTENT_ALL", "EXPIRING_CONTENT_ALL_DESC", Integer.MAX_VALUE);
        
        // Create the "Within 1 day" expiring content filter
        
        addExpiredContentFilter(filterGroup, "EXPIRING_CONTENT_1", "EXPIRING_CONTENT_1_DESC", 1);
        
        // Create the "Within 7 days" expiring content filter
        
        addExpiredContentFilter(filterGroup, "EXPIRING_CONTENT_7", "EXPIRING_CONTENT_7_DESC", 7);
        
        // Create the "Within 30 days" expiring content filter
        
        addExpiredContentFilter(filterGroup, "EXPIRING_CONTENT_30", "EXPIRING_CONTENT_30_DESC", 30);
        
        // Add the expiring content filter group to the filter groups list
        
        filterGroups.add(filterGroup);
        }
      }
    }
  
  private void addExpiredContentFilter(FilterGroup filterGroup, String label, String description, final int expirationDateOffset)
    {
    assert (filterGroup != null);
    assert (label != null);
    assert (description != null);
    
    // Localize the filter
    
    label = LocalizationUtils.formatMessage(SearchBarBundle.class, label);
    // These chips are never marked applied themselves. The chosen date appears instead as the
    // applied chip from addAppliedExpirationDateFilter.
    description = LocalizationUtils.formatMessage(SearchBarBundle.class, description);
    
    // Create the filter
    
    String icon = (getStyle() == Style.BROWSE ? "/resources/wcc/images/filter_indicator.png" : "/resources/wcc/images/filter_indicator_alt.png");
    boolean applied = false;
    boolean available = true;
    
    Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {
      // Operations
      @Override
      public void handleApply(ActionEvent event)
        {
        Profiler.captureEventHandler();
        
        try
          {
          long expirationDate;
          
          // Integer.MIN_VALUE and Integer.MAX_VALUE are sentinels, mapped to the long extremes
          // that addAppliedExpirationDateFilter recognizes. Other offsets are calendar days from
          // now, in the user's time zone and locale. Example: -7 gives the same clock time seven
          // calendar days earlier, across month ends and daylight-saving shifts.
          if (expirationDateOffset == Integer.MIN_VALUE) // All expired
            expirationDate = Long.MIN_VALUE;
          else if (expirationDateOffset == Integer.MAX_VALUE) // All expiring
            expirationDate = Long.MAX_VALUE;
          else // Days into the future or past
            {
            // Create a Gregorian calendar in the user's time zone and locale
            
            LocalizationPreferences localizationPreferences = WccContext.getWccSession().getLocalizationPreferences();
            
            TimeZone timeZone = localizationPreferences.getTimeZone();
            Locale locale = localizationPreferences.getFormattingLocale();
            
            GregorianCalendar calendar = new GregorianCalendar(timeZone, locale);
            calendar.setTimeInMillis(System.currentTimeMillis());
            
            // Increment or decrement expiration date by the specified number of days
            
            calendar.add(GregorianCalendar.DATE, expirationDateOffset);
            
            // Retrieve the snapshotted expiration date
            
            expirationDate = calendar.getTimeInMillis();
            }
          
          // Handle changes to the query
          
          m_DocumentQuery.setExpirationDate(expirationDate);
          // The date is computed when the chip is clicked, not when it was built, so an old page
          // still measures from the current time.
          handleQueryChanged();
          }
        catch (Exception exp)
          {
          WccExceptionHandler.handleException(exp);
          }
        }
      
      @Override
      public void handleRemove(ActionEvent event)
        {
        Profiler.captureEventHandler();
        
        try
          {
          // Handle changes to the query
          
          m_DocumentQuery.setExpirationDate(null);
          handleQueryChanged();
          }
        catch (Exception exp)
          {
          WccExceptionHandler.handleException(exp);
          }
        }
    };
    
    filterGroup.getFilters().add(filter);
    }
  
  private void addContentInWorkflowFilterGroups(List<FilterGroup> filterGroups)
    {
    assert (filterGroups != null);
    
    if (m_QueryType == QueryType.DOCUMENT_QUERY)
      {
      // Retrieve the folder and its guid
      
      Folder folder = m_DocumentQuery.getFolder();
      String folderGUID = (folder == null ? null : folder.getFFolderGUID());
      
      // Only the Content in Workflow library gets these groups.
      if (FolderManager.getContentInWorkflowSystemLibraryGuid().equals(folderGUID)) // Browsing the content in workflow system library
        {
        // Retrieve the filter icon
        
        String icon = "/resources/wcc/images/filter_indicator.png";
        
        // Create the assigned to you filter group if the workflow queue is enabled
        
        WccInstance wccInstance = WccContext.getWccInstance(folder.getWccInstanceName());
        // Assigned to you exists only when the instance enables workflow queues. setFolder uses
        // the same condition when it applies the filter on entry.
        if (ConfigurationManager.getInstance().isWorkflowInQueueEnabled(wccInstance))
          {
          FilterGroup filterGroup = new FilterGroup(this, LocalizationUtils.formatMessage(SearchBarBundle.class, "DOCUMENTS"), false);
          String label = LocalizationUtils.formatMessage(SearchBarBundle.class, "ASSIGNED_TO_YOU");
          
          boolean applied = m_DocumentQuery.isAssignedToMeFilter();
          Filter filter = new Filter(filterGroup, label, label, icon, applied, !applied) {
            @Override
            public void handleApply(ActionEvent event)
              {
              Profiler.captureEventHandler();
              
              try
                {
                // Handle changes to the query
                
                m_DocumentQuery.setAssignedToMeFilter(true);
                handleQueryChanged();
                }
              catch (Exception exp)
                {
                WccExceptionHandler.handleException(exp);
                }
              }
            
            @Override
            public void handleRemove(ActionEvent event)
              {
              Profiler.captureEventHandler();
              
              try
                {
                // Handle changes to the query
                
                m_DocumentQuery.setAssignedToMeFilter(false);
                handleQueryChanged();
                }
              catch (Exception exp)
                {
                WccExceptionHandler.handleException(exp);
                }
              }
          };
          
          filterGroup.getFilters().add(filter);
          filterGroups.add(filterGroup);
          }
        
        // Create the workflow name filter group if there are active workflows
        
        ArrayList<Workflow> activeWorkflows = WorkflowManager.getInstance().getActiveWorkflows(wccInstance);
        // One chip per active workflow. The chip whose name equals the current filter is applied
        // and the rest are available. A blank description falls back to the workflow name.
        if (activeWorkflows.size() > 0)
          {
          // Retrieve the current workflow name filter
          
          String currentWorkflowNameFilter = m_DocumentQuery.getWorkflowNameFilter();
          
          // Create the workflow name filter group
          
          FilterGroup filterGroup = new FilterGroup(this, LocalizationUtils.formatMessage(SearchBarBundle.class, "WORKFLOW_NAME"), false);
          
          for (Workflow w : activeWorkflows)
            {
            final String wfName = w.getDWfName();
            boolean applied = wfName.equals(currentWorkflowNameFilter);
            String wfDesc = w.getDWfDescription();
            wfDesc =  StringUtils.trimAndNormalizeEmptyToNull(wfDesc) == null? wfName: wfDesc;
            
            Filter filter = new Filter(filterGroup, wfName, wfDesc, icon, applied, !applied) {
              @Override
              public void handleApply(ActionEvent event)
                {
                Profiler.captureEventHandler();
                
                try
                  {
                  // Handle changes to the query
                  
                  m_DocumentQuery.setWorkflowNameFilter(wfName);
                  handleQueryChanged();
                  }
                catch (Exception exp)
                  {
                  WccExceptionHandler.handleException(exp);
                  }
                }
              
              @Override
              public void handleRemove(ActionEvent event)
                {
                Profiler.captureEventHandler();
                
                try
                  {
                  // Handle changes to the query
                  
                  m_DocumentQuery.setWorkflowNameFilter(null);
                  handleQueryChanged();
                  }
                catch (Exception exp)
                  {
                  WccExceptionHandler.handleException(exp);
                  }
                }
            };
            
            filterGroup.getFilters().add(filter);
            }
          
          filterGroups.add(filterGroup);
          }
        }
      }
    }
  
  private void addLibraryTypeFilterGroup(List<FilterGroup> filterGroups)
    {
    assert (filterGroups != null);
    
    // Only library queries get the type group, with enterprise and system options, neither
    // indented.
    if (m_QueryType == QueryType.LIBRARY_QUERY)
      {
      // Create the filter group
      
      FilterGroup filterGroup = new FilterGroup(this, LocalizationUtils.formatMessage(SearchBarBundle.class, "LIBRARY_TYPE"), false);
      
      // Add the enterprise library filter
      
      addLibraryTypeFilter(filterGroup, "LIBRARY_TYPE_ENTERPRISE", 0, "LIBRARY_TYPE_ENTERPRISE_DESC", TypeFilter.ENTERPRISE);
      
      // Add the system library filter
      
      addLibraryTypeFilter(filterGroup, "LIBRARY_TYPE_SYSTEM", 0, "LIBRARY_TYPE_SYSTEM_DESC", TypeFilter.SYSTEM);
      
      // Add the filter group to the filter groups list
      
      filterGroups.add(filterGroup);
      }
    }
  
  private void addLibraryTypeFilter(FilterGroup filterGroup, String label, final int labelIndentation, String description, final TypeFilter typeFilter)
    {
    assert (filterGroup != null);
    assert (label != null);
    assert (description != null);
    assert (typeFilter != null);
    
    // Retrieve the library type filter
    
    TypeFilter currentTypeFilter = m_LibraryQuery.getLibraryTypeFilter();
    
    // Same pattern as the browse list: with a type set, only its chip appears, applied; with none
    // set, both appear.
    if (currentTypeFilter == null || currentTypeFilter == typeFilter)
      {
      // Localize the filter
      
      label = LocalizationUtils.formatMessage(SearchBarBundle.class, label);
      description = LocalizationUtils.formatMessage(SearchBarBundle.class, description);
      
      // Show the filter
      
      String icon = (getStyle() == Style.BROWSE ? "/resources/wcc/images/filter_indicator.png" : "/resources/wcc/images/filter_indicator_alt.png");
      boolean applied = (typeFilter == currentTypeFilter);
      // SYSTEM cannot be applied while Created by you or Followed by you is set, just as those two
      // are blocked while SYSTEM is set. Example: with Followed set and no type chosen, ENTERPRISE
      // is available and SYSTEM shows but is not available.
      boolean available = (currentTypeFilter == null && (typeFilter != TypeFilter.SYSTEM || !m_LibraryQuery.isCreatedByMeFilter() && !m_LibraryQuery.isFollowedFilter()));
      
      Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {
        // Properties
        @Override
        public int getLabelIndentation()
          {
          return labelIndentation;
          }
        
        // Operations
        @Override
        public void handleApply(ActionEvent event)
          {
          Profiler.captureEventHandler();
          
          try
            {
            // Handle changes to the query
            
            m_LibraryQuery.setLibraryTypeFilter(typeFilter);
            handleQueryChanged();
            }
          catch (Exception exp)
            {
            WccExceptionHandler.handleException(exp);
            }
          }
        
        @Override
        public void handleRemove(ActionEvent event)
          {
          Profiler.captureEventHandler();
          
          try
            {
            // Handle changes to the query
            
            m_LibraryQuery.setLibraryTypeFilter(null);
            handleQueryChanged();
            }
          catch (Exception exp)
            {
            WccExceptionHandler.handleException(exp);
            }
          }
      };
      
      filterGroup.getFilters().add(filter);
      }
    }
  
  private void addFacetedNavigationFilterGroups(List<FilterGroup> filterGroups)
    {
    assert (filterGroups != null);
    
    // One filter group is created for each document query facet
    
    if (m_QueryType == QueryType.DOCUMENT_QUERY)
      {
      // One group per facet, added only if it produced a chip, so a facet with no values adds
      // nothing.
      for (Facet facet : m_DocumentQuery.getFacets())
        {
        // Create the facet group
        
        FilterGroup filterGroup = new FilterGroup(this, facet.getDisplayName(), false);
        
        // Create a filter for each facet value
        
        for (FacetValue facetValue : facet.getFacetValues())
          {
          // Retrieve the facet and facet value name and value
          
          final String facetName = facet.getName();
          final String facetValueValue = facetValue.getValue();
          // The facet name and value string are captured instead of the FacetValue itself, and the
          // handlers look the value up again at click time.
          final Integer facetValueCount = facetValue.getCount();
          
          // Retrieve the facet value's name or default
          
          String label = facetValue.getDisplayName();
          
          // A value with no display name gets the dynamic form's no-selection label.
          if (label == null || label.length() == 0)
            label = LocalizationUtils.formatMessage(DynamicFormBundle.class, "NO_SELECTION_LABEL");
          
          // Localize the description
          
          String description = LocalizationUtils.formatMessage(SearchBarBundle.class, "FACETED_NAVIGATION", facet.getDisplayName(), label);
          String icon = (getStyle() == Style.BROWSE ? "/resources/wcc/images/filter_indicator.png" : "/resources/wcc/images/filter_indicator_alt.png");
          boolean applied = facetValue.isConstraint();
          boolean available = !applied;
          
          Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {
            // Properties
            @Override
            public Integer getCount()
              {
              return facetValueCount;
              }
            
            // Operations
            @Override
            public void handleApply(ActionEvent event)
              {
              Profiler.captureEventHandler();
              
              try
                {
                // If no matching value exists any more, nothing changes, but the Controller is
                // still notified.
                DocumentQuery.FacetValue facetValue = getFacetValue();
                if (facetValue != null)
                  {
                  // Handle changes to the query
                  
                  facetValue.setConstraint(true);
                  }
                
                handleQueryChanged();
                }
              catch (Exception exp)
                {
                WccExceptionHandler.handleException(exp);
                }
              }
            
            @Override
            public void handleRemove(ActionEvent event)
              {
              Profiler.captureEventHandler();
              
              try
                {
                DocumentQuery.FacetValue facetValue = getFacetValue();
                if (facetValue != null)
                  {
                  // Handle changes to the query
                  
                  facetValue.setConstraint(false);
                  }
                
                handleQueryChanged();
                }
              catch (Exception exp)
                {
                WccExceptionHandler.handleException(exp);
                }
              }
            
            // Scans the current facets for the first one with a matching name, and inside it for
            // the first value with an equal value string. Returns null when nothing matches.
            private DocumentQuery.FacetValue getFacetValue()
              {
              DocumentQuery.FacetValue facetValue = null;
              
              FACETS:
                for (DocumentQuery.Facet testFacet : m_DocumentQuery.getFacets())
                  {
                  if (testFacet.getName().equals(facetName))
                    {
                    for (DocumentQuery.FacetValue testFacetValue : testFacet.getFacetValues())
                      {
                      if (testFacetValue.getValue().equals(facetValueValue))
                        {
                        facetValue = testFacetValue;
                        break FACETS;
                        }
                      }
                    }
                  }
              
              return facetValue;
              }
          };
          
          filterGroup.getFilters().add(filter);
          }
        
        // Only add the filter group if it holds any filters
        
        if (filterGroup.getFilters().size() > 0)
          filterGroups.add(filterGroup);
        }
      }
    }
  
  private void addSearchFormFilterGroup(List<FilterGroup> filterGroups)
    {
    assert (filterGroups != null);
    
    // The notion of a search form generates either a filter per advanced search profile or a single filter
    
    Folder folder = m_DocumentQuery.getFolder();
    boolean systemLibrary = (folder != null && folder.isInSystemLibrary());
    
    // Search forms are offered only while searching descendants outside system libraries. The true
    // argument marks this group for getSearchFormFilterGroup.
    if ((m_QueryType == QueryType.DOCUMENT_QUERY) && (m_DocumentQuery.getMode() == DocumentQuery.Mode.SEARCH_DESCENDANTS) && !systemLibrary)
      {
      // Create the search form filter group
      
      FilterGroup filterGroup = new FilterGroup(this, LocalizationUtils.formatMessage(SearchBarBundle.class, "SEARCH_FORMS"), true);
      
      // Retrieve search form from model
      
      final Form form = m_DocumentQuery.getAdvancedSearchForm();
      
      // If no form model exists, display filter to toggle navigation to profile models
      
      if (form == null)
        {
        // Get the advanced search profile
        
        List<Profile> advancedSearchProfiles = FormManager.getInstance().getAdvancedSearchProfiles(null);
        
        // With no form applied, each advanced search profile gets a link chip that opens the
        // search form popup loaded with that profile's form. The query changes only when
        // handleSearchFormActionEvent accepts the form.
        for (final Profile profile : advancedSearchProfiles)
          {
          String label = profile.getDpDisplayLabel();
          String description = LocalizationUtils.formatMessage(SearchBarBundle.class, "SEARCH_FORM_X", label);
          String icon = (getStyle() == Style.BROWSE ? "/resources/wcc/images/search_indicator.png" : "/resources/wcc/images/toolbar_search.png");
          boolean applied = false;
          boolean available = true;
          
          Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {
            // Properties
            public boolean isLink()
              {
              return true;
              }
            
            // Operations
            @Override
            public void handleApply(ActionEvent event)
              {
              Profiler.captureEventHandler();
              
              try
                {
                // Retrieve the corresponding form from the profile
                
                Form form = FormManager.getInstance().getAdvancedSearchForm(profile);
                
                // Set the dynamic form into the dynamic form bean and pop up the search form panel
                
                m_DynamicFormBean.setForm(form);
                
                // The popup is found relative to the text field, which must be bound.
                RichPopup pSearchForm = (RichPopup)getItSearchText().findComponent("pSearchForm");
                pSearchForm.show(new RichPopup.PopupHints());
                }
              catch (Exception exp)
                {
                WccExceptionHandler.handleException(exp);
                }
              }
          };
          
          filterGroup.getFilters().add(filter);
          }
        }
      else
        {
        // Create the filter to toggle navigation to the corresponding form model
        
        String label = form.getDisplayName();
        String description = LocalizationUtils.formatMessage(SearchBarBundle.class, "SEARCH_FORM_X", label);
        String icon = (getStyle() == Style.BROWSE ? "/resources/wcc/images/search_indicator.png" : "/resources/wcc/images/toolbar_search.png");
        boolean applied = true;
        boolean available = false;
        
        Filter filter = new Filter(filterGroup, label, description, icon, applied, available) {
          // Properties
          @Override
          public boolean isLink()
            {
            return true;
            }
          
          // Operations
          @Override
          public void handleLinkActivated(ActionEvent event)
            {
            Profiler.captureEventHandler();
            
            // With a form applied, the chip edits the form returned by FormManager.getForm rather
            // than the applied instance. Edits therefore reach the query only through
            // handleSearchFormActionEvent, and removing the chip clears the form.
            try
              {
              // Retrieve a copy of the corresponding form
              
              Form copyForm = FormManager.getInstance().getForm(form);
              
              // Set the dynamic form into the dynamic form bean and pop up the search form panel
              
              m_DynamicFormBean.setForm(copyForm);
              
              RichPopup pSearchForm = (RichPopup)getItSearchText().findComponent("pSearchForm");
              pSearchForm.show(new RichPopup.PopupHints());
              }
            catch (Exception exp)
              {
              WccExceptionHandler.handleException(exp);
              }
            }
          
          @Override
          public void handleRemove(ActionEvent event)
            {
            Profiler.captureEventHandler();
            
            try
              {
              // Clear the search form filter and update the query
              
              m_DocumentQuery.setAdvancedSearchForm(null);
              handleQueryChanged();
              }
            catch (Exception exp)
              {
              WccExceptionHandler.handleException(exp);
              }
            }
        };
        
        filterGroup.getFilters().add(filter);
        }
      
      // Only add the filter group if it holds any filters
      
      if (filterGroup.getFilters().size() > 0) // Enqueue the filter group
        filterGroups.add(filterGroup);
      }
    }
    
    private void setDefaultLibrary(FolderLovBean folderLovBean) {
        
        s_Logger.log(Level.FINEST, "TaskFlowBean.isRestrictNavigationOn() = " + TaskFlowBean.isRestrictNavigationOn());
        // Under restricted navigation the tree is rooted at the start folder instead. Otherwise
        // the default comes from the folder of the search bar held by the current SearchBean,
        // which need not be this bean. It is set only when child folders may be created in that
        // library.
        if (TaskFlowBean.isRestrictNavigationOn()) {
            setTreeRootAtStartFolder(folderLovBean);
            return;

        
        }
        
       
    
    
        SearchBean searchBean = SearchBean.getCurrentInstance();
        SearchBarBean sbb = searchBean.getSearchBarBean();
    
        DocumentsBean.getCurrentInstance();
        Folder folder = sbb.getFolder();

        if (folder != null) {
            Library parent = null;

            if (!folder.isLibrary()) {

                ParsedPath path = new ParsedPath(folder);
                // For a plain folder, only a path of type ENTERPRISE_LIBRARY yields a default, and
                // its first breadcrumb is the library.
                if (path.getPathType() == ParsedPath.PathType.ENTERPRISE_LIBRARY) {
                    List<ParsedPath.Breadcrumb> pathElements = path.getBreadcrumbs();
                    ParsedPath.Breadcrumb libraryCrumb = pathElements.get(0);

                    String libPath = libraryCrumb.getItemPath();

                    Folder library = null;
                    try {
                        library = FolderManager.getInstance().findByPath(null, libPath);
                    } catch (WccException wcc) {
                        // Any WccException leaves library null, since it was null before the call,
                        // so no default is set.
                        if (wcc.getErrorNumber() == 12418)
                            library = null;
                    }

                    if (library != null)
                        parent = (Library) library;
                }

            } else
                parent = (Library) folder.createWritableCopy();

            if (parent != null) {
                CapabilitiesManager cm = CapabilitiesManager.getInstance();
                Set<Capability> capsToInquire = new HashSet<Capability>();
                capsToInquire = Collections.singleton(Capability.CREATE_CHILD_FOLDER);
                Map<String, Boolean> capsReturned = cm.getCapabilities(Collections.singletonList(parent), capsToInquire);
                // The capability map is keyed by the capability name. Unboxing the Boolean
                // requires that key to be present.
                if (capsReturned.get(Capability.CREATE_CHILD_FOLDER.toString()))
                    folderLovBean.setDefaultLibrary(parent);
            }

        }

    }
       
    
    private void setTreeRootAtStartFolder(FolderLovBean folderLovBean) {

        s_Logger.log(Level.FINEST, "ENTER ==>");
        boolean restrictNavigation = TaskFlowBean.isRestrictNavigationOn();
     
        if  (restrictNavigation){
            
         // The tree is rooted at the start folder only when child folders may be created there;
         // otherwise the LOV keeps its own root.
         Folder startFolder = TaskFlowBean.getStartFolder();   
            
            
            if (startFolder != null) {          
                
                CapabilitiesManager cm = CapabilitiesManager.getInstance();
                Set<Capability> capsToInquire = new HashSet<Capability>();
                capsToInquire = Collections.singleton(Capability.CREATE_CHILD_FOLDER);
                Map<String, Boolean> capsReturned = cm.getCapabilities(Collections.singletonList(startFolder), capsToInquire);
                if (capsReturned.get(Capability.CREATE_CHILD_FOLDER.toString())) {
                    s_Logger.log(Level.FINE, "going to call folderLovBean.setTreeRootAsStartFolder()");
                    folderLovBean.setTreeRootAtStartFolder(startFolder);
                }
            }
        }
    }
    
   
   

    private void setDefaultLibrary(FolderPickerBean folderPickerBean) {

        // Called from handleSaveSearchPopupFetch. Unlike the LOV variant it makes no capability
        // check: the library of an enterprise-library path becomes the picker's default, and a
        // failed lookup sets none.
        if (TaskFlowBean.isRestrictNavigationOn()) {
            setFolderPickerAtStartFolder(folderPickerBean);
            return;
        }

        SearchBean searchBean = SearchBean.getCurrentInstance();
        SearchBarBean sbb = searchBean.getSearchBarBean();

        Folder folder = sbb.getFolder();

        if (folder != null) {
            ParsedPath path = new ParsedPath(folder);
            if (ParsedPath.PathType.ENTERPRISE_LIBRARY.equals(path.getPathType())) {
            List<ParsedPath.Breadcrumb> pathElements = path.getBreadcrumbs();
            ParsedPath.Breadcrumb libraryCrumb = pathElements.get(0);

            String librayPath = libraryCrumb.getItemPath();

            Library library = null;
            try {
            library = (Library)FolderManager.getInstance().findByPath(null, librayPath);
            } catch (WccException wcc) {
            if (wcc.getErrorNumber() == 12418)
            library = null;
            }

            if (library != null)
            folderPickerBean.setDefaultLibrary(library);
            }
              

          }
    }
    
    private void setFolderPickerAtStartFolder(FolderPickerBean folderPickerBean) {

        s_Logger.log(Level.FINEST, "ENTER ==>");
        boolean restrictNavigation = TaskFlowBean.isRestrictNavigationOn();
     
        if  (restrictNavigation){
            
         Folder startFolder = TaskFlowBean.getStartFolder();   
            
            
            if (startFolder != null) {          
                
                CapabilitiesManager cm = CapabilitiesManager.getInstance();
                Set<Capability> capsToInquire = new HashSet<Capability>();
                capsToInquire = Collections.singleton(Capability.CREATE_CHILD_FOLDER);
                Map<String, Boolean> capsReturned = cm.getCapabilities(Collections.singletonList(startFolder), capsToInquire);
                // The picker starts at the start folder only when child folders may be created
                // there.
                if (capsReturned.get(Capability.CREATE_CHILD_FOLDER.toString())) {
                    s_Logger.log(Level.FINE, "going to call folderPickerBean.setFolderPickerAtStartFolder()");
                    folderPickerBean.setFolderPickerAtStartFolder(startFolder);
                }
            }
        }
    }
  
  // Filter group
  
  public static class FilterGroup implements Serializable
    {
    /**
     * Each group keeps its owning bean so that Filter.isRemovable can ask whether the bar is
     * read-only.
     */
    private final SearchBarBean m_SearchBarBean;
    private final String m_Label;
    private final ArrayList<Filter> m_Filters;
    private final boolean m_SearchFormFilterGroup;
    /**
     * Index of the first displayed filter. handleMore and handlePrevious step it by one, and
     * resetPaginationState sets it back to zero.
     */
    private int m_DisplayStartIndex;
    
    // Constructors
    
    private FilterGroup(SearchBarBean searchBarBean, String label, boolean searchFormFilterGroup)
      {
      // Only the outer class creates groups. The label may be null, as for the holder of applied
      // filters built in executeQuery.
      assert (searchBarBean != null);
      
      m_SearchBarBean = searchBarBean;
      m_Label = label;
      m_Filters = new ArrayList<Filter>();
      m_SearchFormFilterGroup = searchFormFilterGroup;
      m_DisplayStartIndex = 0;
      }
    
    // Properties
    
    private SearchBarBean getSearchBarBean()
      {
      return m_SearchBarBean;
      }
    
    public String getLabel()
      {
      return m_Label;
      }
    
    public ArrayList<Filter> getFilters()
      {
      return m_Filters;
      }
    
    public boolean getSearchFormFilterGroup()
      {
      return m_SearchFormFilterGroup;
      }
    
    public int getDisplayStartIndex()
      {
      return m_DisplayStartIndex;
      }
    
    public void handleMore(ActionEvent actionEvent)
      {
      // The index is not bounded here, so the page must offer More and Previous only when a step
      // stays within the filters. The enclosing "pgl3" panel is re-rendered after each step.
      m_DisplayStartIndex++;
      
      UIComponent comp = JsfUtils.findComponentViaParent(actionEvent.getComponent(), "pgl3");
      AdfFacesContext.getCurrentInstance().addPartialTarget(comp);
      }
    
    public void handlePrevious(ActionEvent actionEvent)
      {
      m_DisplayStartIndex--;
      
      UIComponent comp = JsfUtils.findComponentViaParent(actionEvent.getComponent(), "pgl3");
      AdfFacesContext.getCurrentInstance().addPartialTarget(comp);
      }
    
    // Operations
    
    public void resetPaginationState()
      {
      m_DisplayStartIndex = 0;
      }
    }
  
  // Filter
  
  public static abstract class Filter implements Serializable
    {
    /**
     * A filter is a snapshot: its label, applied and available values are fixed when executeQuery
     * builds it. Handlers change the query, not the filter, so new state appears only in the
     * filters built by the next executeQuery.
     */
    private final FilterGroup m_FilterGroup;
    private final String m_Label;
    private final String m_Description;
    private final String m_Icon;
    private final boolean m_Applied;
    private final boolean m_Available;
    
    private Filter(FilterGroup filterGroup, String label, String description, String icon, boolean applied, boolean available)
      {
      // The constructor is private, so filters exist only as anonymous subclasses inside
      // SearchBarBean. The label must be non-null; the description and icon may be null.
      assert (filterGroup != null);
      assert (label != null);
      
      m_FilterGroup = filterGroup;
      m_Label = label;
      m_Description = description;
      m_Icon = icon;
      m_Applied = applied;
      m_Available = available;
      }
    
    // Properties
    
    public FilterGroup getFilterGroup()
      {
      return m_FilterGroup;
      }
    
    public String getLabel()
      {
      return m_Label;
      }
    
    public int getLabelIndentation()
      {
      return 0;
      }
    
    public String getDescription()
      {
      return m_Description;
      }
    
    public String getIcon()
      {
      return m_Icon;
      }
    
    public boolean isApplied()
      {
      return m_Applied;
      }
    
    public boolean isLink()
      {
      return false;
      }
    
    public boolean isRemovable()
      {
      // By default every chip is removable unless the bar is read-only. Subclasses narrow this for
      // restricted navigation or sentinel states.
      return (!getFilterGroup().getSearchBarBean().isReadOnly());
      }
    
    public boolean isAvailable()
      {
      return m_Available;
      }
    
    public Integer getCount()
      {
      // null means no count. Only facet chips return one, taken from the facet value when the chip
      // was built.
      return null;
      }
    
    // Operations
    
    public void handleApply(ActionEvent event)
      {
      }
    
    /**
     * The default handlers do nothing, so a chip that overrides only some of them ignores the
     * other actions.
     */
    public void handleLinkActivated(ActionEvent event)
      {
      }
    
    public void handleRemove(ActionEvent event)
      {
      }
    }

  // Controller
  
  public static interface Controller extends Serializable
    {
    // Operations
    
    public void handleQueryChanged(SearchBarBean searchBarBean, UIComponent searchBarComponent);
    }
  }
